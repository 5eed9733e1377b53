// Stand-in for FTB Quests' Quest: its tasks, rewards, dependencies and whether tasks go in sequence.
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.quest.reward.Reward;
import dev.ftb.mods.ftbquests.quest.task.Task;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class Quest extends QuestObjectBase {
    final List<Task> tasks = new ArrayList<>();
    final List<Reward> rewards = new ArrayList<>();
    final List<Quest> dependencies = new ArrayList<>();
    boolean requireSequentialTasks;

    Quest(long id) {
        super(id);
    }

    public List<Task> getTasks() {
        return tasks;
    }

    public boolean getRequireSequentialTasks() {
        return requireSequentialTasks;
    }

    @Override
    public Component getAltTitle() {
        return tasks.isEmpty() ? Component.literal("Quest") : tasks.get(0).getTitle();
    }
}
