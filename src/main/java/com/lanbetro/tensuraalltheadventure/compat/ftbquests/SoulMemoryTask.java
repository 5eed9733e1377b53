/*
 * Adds a quest task that is done as soon as any ability the player remembers satisfies the
 * configured requirement, which can name one specific ability id. The requirement and id are kept
 * in quest NBT, sent to clients in the network buffer, and edited in the quest config screen. Each
 * of these paths passes the id through normalizeAbilityId, so stored, sent and checked ids share
 * one lowercase resource-location form. The task is submitted automatically on a 20-tick interval
 * and also checked on login.
 */
package com.lanbetro.tensuraalltheadventure.compat.ftbquests;

import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;

import dev.ftb.mods.ftblibrary.config.ConfigGroup;
import dev.ftb.mods.ftblibrary.config.NameMap;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.AbstractBooleanTask;
import dev.ftb.mods.ftbquests.quest.task.TaskType;

import java.util.Locale;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class SoulMemoryTask extends AbstractBooleanTask {
    private static final String REQUIREMENT_KEY = "requirement";
    private static final String ABILITY_ID_KEY = "ability_id";

    /**
     * These defaults stay in place until readData, readNetData or the config screen replaces them.
     */
    private MemoryRequirement requirement = MemoryRequirement.ANY;
    private String abilityId = "";

    public SoulMemoryTask(long id, Quest quest) {
        super(id, quest);
    }

    @Override
    public TaskType getType() {
        return FtbQuestTaskTypes.SOUL_MEMORY;
    }

    @Override
    public int autoSubmitOnPlayerTick() {
        return 20;
    }

    @Override
    public boolean checkOnLogin() {
        return true;
    }

    @Override
    public boolean canSubmit(TeamData teamData, ServerPlayer player) {
        // The id is normalized once per check, not once per memory; an id that fails to parse
        // becomes an empty string before it is matched.
        String requiredAbilityId = normalizeAbilityId(abilityId);
        return AdventurePlayerData.rememberedAbilities(player).stream().anyMatch(memory ->
                requirement.matches(memory, requiredAbilityId));
    }

    @Override
    public void writeData(CompoundTag nbt, HolderLookup.Provider registries) {
        super.writeData(nbt, registries);
        nbt.putString(REQUIREMENT_KEY, requirement.serializedName());
        nbt.putString(ABILITY_ID_KEY, normalizeAbilityId(abilityId));
    }

    @Override
    public void readData(CompoundTag nbt, HolderLookup.Provider registries) {
        super.readData(nbt, registries);
        // A missing key reads as an empty string, which is then passed to fromSerialized and
        // normalizeAbilityId.
        requirement = MemoryRequirement.fromSerialized(nbt.getString(REQUIREMENT_KEY));
        abilityId = normalizeAbilityId(nbt.getString(ABILITY_ID_KEY));
    }

    @Override
    public void writeNetData(RegistryFriendlyByteBuf buffer) {
        super.writeNetData(buffer);
        buffer.writeUtf(requirement.serializedName());
        buffer.writeUtf(normalizeAbilityId(abilityId));
    }

    @Override
    public void readNetData(RegistryFriendlyByteBuf buffer) {
        super.readNetData(buffer);
        // The read order must match writeNetData. readUtf rejects strings longer than 32 or 256
        // characters with a decoding error.
        requirement = MemoryRequirement.fromSerialized(buffer.readUtf(32));
        abilityId = normalizeAbilityId(buffer.readUtf(256));
    }

    @Override
    public void fillConfigGroup(ConfigGroup config) {
        super.fillConfigGroup(config);
        config.addEnum(REQUIREMENT_KEY, requirement, value -> requirement = value,
                        NameMap.of(requirement, MemoryRequirement.values())
                                .name(MemoryRequirement::displayName)
                                .create())
                .setNameKey("config.tensura_all_the_adventure.ftbquests.soul_memory.requirement");
        // The setter normalizes the edited value, so " Tensura:Fly " is stored as "tensura:fly"
        // and a bare "fly" as "minecraft:fly".
        config.addString(ABILITY_ID_KEY, abilityId, value -> abilityId = normalizeAbilityId(value), "")
                .setNameKey("config.tensura_all_the_adventure.ftbquests.soul_memory.ability_id");
    }

    @Override
    public Component getAltTitle() {
        // Only the specific-ability mode shows the id in the title; a blank id shows as "?".
        if (requirement == MemoryRequirement.SPECIFIC_ABILITY) {
            String normalizedId = normalizeAbilityId(abilityId);
            return Component.translatable(
                    "ftbquests.task.tensura_all_the_adventure.soul_memory.specific_title",
                    normalizedId.isBlank() ? "?" : normalizedId);
        }
        return Component.translatable(
                "ftbquests.task.tensura_all_the_adventure.soul_memory.title",
                requirement.displayName());
    }

    /**
     * Null or blank input gives "". Other input is trimmed and lowercased, then parsed; a bare
     * path gets the default "minecraft" namespace, and unparsable text also gives "".
     */
    private static String normalizeAbilityId(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        ResourceLocation parsed = ResourceLocation.tryParse(value.trim().toLowerCase(Locale.ROOT));
        return parsed == null ? "" : parsed.toString();
    }
}
