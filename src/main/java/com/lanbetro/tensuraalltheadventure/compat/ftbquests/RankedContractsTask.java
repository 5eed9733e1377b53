/*
 * Progress task that counts completed contracts of one configured rank only. The count is fed to
 * the shared TataLongProgressTask logic, and the rank is stored alongside the base class's target.
 * Rank persistence, network sync and the config selector mirror AdventurerRankTask, using the same
 * rank key.
 */
package com.lanbetro.tensuraalltheadventure.compat.ftbquests;

import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;

import dev.ftb.mods.ftblibrary.config.ConfigGroup;
import dev.ftb.mods.ftblibrary.config.NameMap;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.task.TaskType;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Counts completed contracts for a selected adventurer rank. */
public final class RankedContractsTask extends TataLongProgressTask {
	private static final String RANK_KEY = "rank";
	/**
	 * Default rank until it is loaded, synced or edited. Changing it changes which contracts
	 * currentValue counts.
	 */
	private AdventureRank rank = AdventureRank.B;

	public RankedContractsTask(long id, Quest quest) {
		super(id, quest);
	}

	@Override
	public TaskType getType() {
		return FtbQuestTaskTypes.RANKED_CONTRACTS;
	}

	@Override
	protected long currentValue(ServerPlayer player) {
		// Passes the configured rank to the per-rank overload instead of counting all contracts.
		return AdventurePlayerData.completedContractCount(player, rank);
	}

	@Override
	protected String targetNameKey() {
		return "config.tensura_all_the_adventure.ftbquests.ranked_contracts.target";
	}

	@Override
	public void writeData(CompoundTag tag, HolderLookup.Provider registries) {
		super.writeData(tag, registries);
		tag.putString(RANK_KEY, rank.name());
	}

	@Override
	public void readData(CompoundTag tag, HolderLookup.Provider registries) {
		super.readData(tag, registries);
		// The base class reads its own fields first, then this class reads the rank from the same
		// tag.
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
		// Must read in the same order writeNetData wrote: base fields first, then the rank string,
		// capped at 16 characters.
		rank = AdventureRank.fromSerialized(buffer.readUtf(16));
	}

	@Override
	public void fillConfigGroup(ConfigGroup config) {
		super.fillConfigGroup(config);
		// The setter lambda updates the field directly when the config screen saves.
		config.addEnum(RANK_KEY, rank, value -> rank = value,
				NameMap.of(rank, AdventureRank.values()).name(r -> Component.literal(r.displayName())).create())
				.setNameKey("config.tensura_all_the_adventure.ftbquests.ranked_contracts.rank");
	}

	@Override
	public Component getAltTitle() {
		// The title takes two arguments in order: the target count, then the rank's display name.
		return Component.translatable("ftbquests.task.tensura_all_the_adventure.ranked_contracts.title", target(), rank.displayName());
	}
}
