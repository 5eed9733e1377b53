// Stand-in for FTB Quests' TeamData: one team's task progress, lock and claimed rewards.
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.quest.reward.Reward;
import dev.ftb.mods.ftbquests.quest.task.Task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class TeamData {
    private final Map<Long, Long> taskProgress = new HashMap<>();
    private final Set<String> claimedRewards = new HashSet<>();
    private boolean locked;

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public long getProgress(Task task) {
        return taskProgress.getOrDefault(task.id, 0L);
    }

    public void setProgress(Task task, long progress) {
        taskProgress.put(task.id, Math.max(0L, Math.min(progress, task.getMaxProgress())));
    }

    /** A task is completed at its max progress; a quest once it can start and all its tasks are completed. */
    public boolean isCompleted(QuestObjectBase object) {
        if (object instanceof Task task) return getProgress(task) >= task.getMaxProgress();
        return object instanceof Quest quest && canStartTasks(quest) && quest.tasks.stream().allMatch(this::isCompleted);
    }

    public boolean canStartTasks(Quest quest) {
        return quest.dependencies.stream().allMatch(this::isCompleted);
    }

    public boolean isRewardClaimed(UUID player, Reward reward) {
        return claimedRewards.contains(player + ":" + reward.id);
    }

    public void claimReward(ServerPlayer player, Reward reward, boolean notify) {
        if (claimedRewards.add(player.getUUID() + ":" + reward.id)) reward.claim(player, notify);
    }
}
