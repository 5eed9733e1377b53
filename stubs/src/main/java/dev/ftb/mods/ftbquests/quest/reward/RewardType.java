// Stand-in for FTB Quests' RewardType: a registered kind of reward that creates its rewards.
package dev.ftb.mods.ftbquests.quest.reward;

import dev.ftb.mods.ftblibrary.icon.Icon;
import dev.ftb.mods.ftbquests.quest.Quest;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class RewardType {
    private final ResourceLocation typeId;
    private final Provider provider;
    public final Supplier<Icon> iconSupplier;
    private final Component displayName;

    RewardType(ResourceLocation typeId, Provider provider, Supplier<Icon> iconSupplier) {
        this.typeId = typeId;
        this.provider = provider;
        this.iconSupplier = iconSupplier;
        this.displayName = Component.translatable("ftbquests.reward." + typeId.getNamespace() + "." + typeId.getPath());
    }

    public ResourceLocation getTypeId() {
        return typeId;
    }

    public Reward createReward(long id, Quest quest) {
        return provider.create(id, quest);
    }

    public Component getDisplayName() {
        return displayName;
    }

    @FunctionalInterface
    public interface Provider {
        Reward create(long id, Quest quest);
    }
}
