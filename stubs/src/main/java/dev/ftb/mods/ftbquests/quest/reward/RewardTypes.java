// Stand-in for FTB Quests' RewardTypes: the registry of reward types by id.
package dev.ftb.mods.ftbquests.quest.reward;

import dev.ftb.mods.ftblibrary.icon.Icon;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RewardTypes {
    public static final Map<ResourceLocation, RewardType> TYPES = new LinkedHashMap<>();

    private RewardTypes() {
    }

    public static RewardType register(ResourceLocation name, RewardType.Provider provider, Supplier<Icon> iconSupplier) {
        return TYPES.computeIfAbsent(name, id -> new RewardType(id, provider, iconSupplier));
    }
}
