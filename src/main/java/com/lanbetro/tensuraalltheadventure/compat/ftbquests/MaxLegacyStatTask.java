/*
 * Defines a yes/no quest task tied to one chosen legacy stat. It passes when the player's level in
 * that stat is at least LegacyStat.MAX_LEVEL. The stat is saved and sent as its serialized name,
 * falls back to POWER when that name cannot be resolved, and is chosen in the config screen from
 * every LegacyStat value.
 */
package com.lanbetro.tensuraalltheadventure.compat.ftbquests;

import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.data.LegacyStat;

import dev.ftb.mods.ftblibrary.config.ConfigGroup;
import dev.ftb.mods.ftblibrary.config.NameMap;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.AbstractBooleanTask;
import dev.ftb.mods.ftbquests.quest.task.TaskType;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Completes when the selected legacy stat reaches level 35. */
public final class MaxLegacyStatTask extends AbstractBooleanTask {
	private static final String STAT_KEY = "stat";

	/**
	 * Default stat for a new task and the fallback whenever a stored name is unrecognised.
	 */
	private LegacyStat stat = LegacyStat.POWER;

	public MaxLegacyStatTask(long id, Quest quest) {
		super(id, quest);
	}

	@Override
	public TaskType getType() {
		return FtbQuestTaskTypes.MAX_LEGACY_STAT;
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
	public boolean canSubmit(TeamData data, ServerPlayer player) {
		// Uses >= so a level already at the cap, or anything reported above it, counts as done.
		return AdventurePlayerData.legacyLevel(player, stat) >= LegacyStat.MAX_LEVEL;
	}

	@Override
	public void writeData(CompoundTag tag, HolderLookup.Provider registries) {
		super.writeData(tag, registries);
		tag.putString(STAT_KEY, stat.serializedName());
	}

	@Override
	public void readData(CompoundTag tag, HolderLookup.Provider registries) {
		super.readData(tag, registries);
		// An absent key or an unknown name resolves to an empty Optional, which falls back to
		// POWER rather than failing the load.
		stat = LegacyStat.fromSerialized(tag.getString(STAT_KEY)).orElse(LegacyStat.POWER);
	}

	@Override
	public void writeNetData(RegistryFriendlyByteBuf buffer) {
		super.writeNetData(buffer);
		buffer.writeUtf(stat.serializedName());
	}

	@Override
	public void readNetData(RegistryFriendlyByteBuf buffer) {
		super.readNetData(buffer);
		// Strings longer than 32 characters are rejected by readUtf(32), so serialized stat names
		// must stay within that limit.
		stat = LegacyStat.fromSerialized(buffer.readUtf(32)).orElse(LegacyStat.POWER);
	}

	@Override
	public void fillConfigGroup(ConfigGroup config) {
		super.fillConfigGroup(config);
		// Unlike the rank tasks, option labels here are translated through each stat's nameKey.
		config.addEnum(STAT_KEY, stat, value -> stat = value,
				NameMap.of(stat, LegacyStat.values()).name(s -> Component.translatable(s.nameKey())).create())
				.setNameKey("config.tensura_all_the_adventure.ftbquests.max_legacy_stat.stat");
	}

	@Override
	public Component getAltTitle() {
		// The title embeds the translated stat name as a nested component.
		return Component.translatable("ftbquests.task.tensura_all_the_adventure.max_legacy_stat.title", Component.translatable(stat.nameKey()));
	}
}
