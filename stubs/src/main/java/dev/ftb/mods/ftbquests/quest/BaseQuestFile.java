// Stand-in for FTB Quests' BaseQuestFile: the quest book's objects by id and each team's data.
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.events.ClearFileCacheEvent;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public abstract class BaseQuestFile {
    final Map<Long, QuestObjectBase> objects = new LinkedHashMap<>();
    private final Map<UUID, TeamData> teams = new HashMap<>();

    public abstract boolean isServerSide();

    public QuestObjectBase get(long id) {
        return objects.get(id);
    }

    public Collection<QuestObjectBase> getAllObjects() {
        return objects.values();
    }

    /** Every player is in a team of their own, as FTB Teams' default party-less players are. */
    public Optional<TeamData> getTeamData(Player player) {
        return Optional.of(teams.computeIfAbsent(player.getUUID(), id -> new TeamData()));
    }

    public void clearCachedData() {
        ClearFileCacheEvent.EVENT.invoker().accept(this);
    }
}
