/*
 * Progress task that reports the player's total completed-contract count to the shared
 * TataLongProgressTask logic. That base class owns the target value, and this class supplies only
 * the live count, the config label and the title.
 */
package com.lanbetro.tensuraalltheadventure.compat.ftbquests;

import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.task.TaskType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Progress task backed by the player's completed-contract count. */
public final class CompletedContractsTask extends TataLongProgressTask {
	public CompletedContractsTask(long id, Quest quest) {
		super(id, quest);
	}

	@Override
	public TaskType getType() {
		return FtbQuestTaskTypes.COMPLETED_CONTRACTS;
	}

	@Override
	protected long currentValue(ServerPlayer player) {
		// Counts contracts of every rank, unlike RankedContractsTask, which filters by one rank.
		return AdventurePlayerData.completedContractCount(player);
	}

	@Override
	protected String targetNameKey() {
		return "config.tensura_all_the_adventure.ftbquests.contracts.target";
	}

	@Override
	public Component getAltTitle() {
		// The configured target from the base class is filled into the translated title.
		return Component.translatable("ftbquests.task.tensura_all_the_adventure.completed_contracts.title", target());
	}
}
