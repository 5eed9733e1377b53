/*
 * Defines a yes/no quest task whose only setting is the target rank held in the rank field. The
 * rank is saved to NBT and sent over the network by its enum name, and it is edited through an
 * enum selector in the quest config screen. canSubmit compares enum ordinals, so the tier order it
 * uses is the declaration order of AdventureRank.
 */
package com.lanbetro.tensuraalltheadventure.compat.ftbquests;

import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;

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

/**
 * A TATA-native FTB task: completes once the player's adventurer rank reaches a
 * configured tier (the player's {@link AdventureRank#ordinal()} is greater than
 * or equal to the target). It is checked on login and every 20 player ticks.
 */
public final class AdventurerRankTask extends AbstractBooleanTask {
	private static final String RANK_KEY = "rank";

	/**
	 * Default target for a new task until readData, readNetData or the config editor replaces it.
	 */
	private AdventureRank rank = AdventureRank.B;

	public AdventurerRankTask(long id, Quest quest) {
		super(id, quest);
	}

	@Override
	public TaskType getType() {
		return FtbQuestTaskTypes.ADVENTURER_RANK;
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
		// The comparison is inclusive, so a player who holds exactly the configured rank already
		// passes.
		return AdventurePlayerData.adventurerRank(player).ordinal() >= rank.ordinal();
	}

	@Override
	public void writeData(CompoundTag tag, HolderLookup.Provider registries) {
		super.writeData(tag, registries);
		tag.putString(RANK_KEY, rank.name());
	}

	@Override
	public void readData(CompoundTag tag, HolderLookup.Provider registries) {
		super.readData(tag, registries);
		// Reads back the enum name written by writeData. How an absent or unrecognised name is
		// handled is left to AdventureRank.fromSerialized.
		rank = AdventureRank.fromSerialized(tag.getString(RANK_KEY));
	}

	@Override
	public void writeNetData(RegistryFriendlyByteBuf buffer) {
		super.writeNetData(buffer);
		buffer.writeUtf(rank.name());
	}

	@Override
	public void readNetData(RegistryFriendlyByteBuf buffer) {
		super.readNetData(buffer);
		// readUtf(16) rejects strings longer than 16 characters, so a rank name written by
		// writeNetData must fit that limit or the read fails.
		rank = AdventureRank.fromSerialized(buffer.readUtf(16));
	}

	@Override
	public void fillConfigGroup(ConfigGroup config) {
		super.fillConfigGroup(config);
		// The setter lambda writes straight into the field when the editor saves. NameMap labels
		// each option with Component.literal, so rank labels are shown untranslated.
		config.addEnum(RANK_KEY, rank, value -> rank = value,
				NameMap.of(rank, AdventureRank.values()).name(r -> Component.literal(r.displayName())).create())
				.setNameKey("config.tensura_all_the_adventure.ftbquests.adventurer_rank.rank");
	}

	@Override
	public Component getAltTitle() {
		// The rank's display name is passed as a plain argument into the translated title.
		return Component.translatable("ftbquests.task.tensura_all_the_adventure.adventurer_rank.title", rank.displayName());
	}
}
