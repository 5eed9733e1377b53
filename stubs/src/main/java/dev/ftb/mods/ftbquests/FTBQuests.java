// Stand-in for FTB Quests' mod entry: loads the server quest file and auto-submits tasks for players, as FTB Quests does.
package dev.ftb.mods.ftbquests;

import dev.ftb.mods.ftbquests.quest.QuestObjectBase;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.Task;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@Mod("ftbquests")
public class FTBQuests {
    public FTBQuests() {
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            // The quest book is read when the server's first player joins.
            if (ServerQuestFile.INSTANCE == null || ServerQuestFile.INSTANCE.server != player.server) {
                ServerQuestFile.INSTANCE = new ServerQuestFile(player.server);
                ServerQuestFile.INSTANCE.load();
            }
            submitTasks(player, Task::checkOnLogin);
        });
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player && ServerQuestFile.INSTANCE != null) {
                submitTasks(player, task -> task.autoSubmitOnPlayerTick() > 0
                        && player.tickCount % task.autoSubmitOnPlayerTick() == 0);
            }
        });
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> ServerQuestFile.INSTANCE = null);
    }

    /** Submits the matching tasks the player's team has not completed and can start, unless the team is locked. */
    private static void submitTasks(ServerPlayer player, Predicate<Task> due) {
        ServerQuestFile file = ServerQuestFile.INSTANCE;
        TeamData data = file.getTeamData(player).orElseThrow();
        if (data.isLocked()) return;
        file.withPlayerContext(player, () -> {
            for (QuestObjectBase object : List.copyOf(file.getAllObjects())) {
                if (object instanceof Task task && due.test(task) && !data.isCompleted(task)
                        && data.canStartTasks(task.getQuest())) {
                    task.submitTask(data, player);
                }
            }
        });
    }
}
