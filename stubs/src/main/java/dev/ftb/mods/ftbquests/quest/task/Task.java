// Stand-in for FTB Quests' Task: one goal of a quest whose progress each team keeps.
package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.QuestObjectBase;
import dev.ftb.mods.ftbquests.quest.TeamData;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public abstract class Task extends QuestObjectBase {
    private final Quest quest;

    public Task(long id, Quest quest) {
        super(id);
        this.quest = quest;
    }

    public abstract TaskType getType();

    public Quest getQuest() {
        return quest;
    }

    public long getMaxProgress() {
        return 1L;
    }

    public String formatMaxProgress() {
        return Long.toUnsignedString(getMaxProgress());
    }

    public String formatProgress(TeamData teamData, long progress) {
        return Long.toUnsignedString(progress);
    }

    /** Every how many player ticks FTB Quests submits this task by itself; 0 never. */
    public int autoSubmitOnPlayerTick() {
        return 0;
    }

    public boolean checkOnLogin() {
        return false;
    }

    public final void submitTask(TeamData teamData, ServerPlayer player) {
        submitTask(teamData, player, ItemStack.EMPTY);
    }

    public void submitTask(TeamData teamData, ServerPlayer player, ItemStack craftedItem) {
    }

    /** True unless the quest wants its tasks in order and an earlier task is not completed. */
    protected boolean checkTaskSequence(TeamData teamData) {
        if (!quest.getRequireSequentialTasks()) return true;
        for (Task task : quest.getTasks()) {
            if (task == this) return true;
            if (!teamData.isCompleted(task)) return false;
        }
        return true;
    }

    @Override
    public Component getAltTitle() {
        return getType().getDisplayName();
    }
}
