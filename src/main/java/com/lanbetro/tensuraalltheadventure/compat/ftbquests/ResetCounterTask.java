/*
 * Progress task whose live value is the player's reset count. The target, and how progress is
 * compared with it, come from the shared TataLongProgressTask base class.
 */
package com.lanbetro.tensuraalltheadventure.compat.ftbquests;

import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.task.TaskType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Completes when the player's reset count reaches the target. */
public final class ResetCounterTask extends TataLongProgressTask {
	public ResetCounterTask(long id, Quest quest) {
		super(id, quest);
	}

	@Override
	public TaskType getType() {
		return FtbQuestTaskTypes.RESET_COUNTER;
	}

	@Override
	protected long currentValue(ServerPlayer player) {
		// The count is read from the player's adventure data each time the base class asks for it.
		return AdventurePlayerData.resetCount(player);
	}

	@Override
	protected String targetNameKey() {
		return "config.tensura_all_the_adventure.ftbquests.reset_counter.target";
	}

	@Override
	public Component getAltTitle() {
		// The configured target is inserted into the translated title.
		return Component.translatable("ftbquests.task.tensura_all_the_adventure.reset_counter.title", target());
	}
}
