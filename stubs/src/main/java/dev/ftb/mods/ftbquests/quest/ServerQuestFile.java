// Stand-in for FTB Quests' ServerQuestFile: the server's quest book, read from config/ftbquests/quests.json.
package dev.ftb.mods.ftbquests.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import dev.ftb.mods.ftbquests.quest.reward.Reward;
import dev.ftb.mods.ftbquests.quest.reward.RewardType;
import dev.ftb.mods.ftbquests.quest.reward.RewardTypes;
import dev.ftb.mods.ftbquests.quest.task.Task;
import dev.ftb.mods.ftbquests.quest.task.TaskType;
import dev.ftb.mods.ftbquests.quest.task.TaskTypes;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The quest file is JSON: {"quests": [{"id"?: hex, "title"?, "dependencies"?: [hex ids], "sequential"?: bool,
 * "tasks": [{"type": "ns:path", "id"?: hex, field: value...}], "rewards": [same]}]}. Each task's and reward's
 * other fields become the CompoundTag its readData reads (whole numbers as int, or long if too large).
 * Objects without "id" get the next free id.
 */
public class ServerQuestFile extends BaseQuestFile {
    private static final Logger LOGGER = LoggerFactory.getLogger("FTB Quests");
    private static final Set<String> STRUCTURE_KEYS = Set.of("id", "type", "dependencies", "sequential", "tasks", "rewards");
    public static ServerQuestFile INSTANCE;

    public final MinecraftServer server;
    private long lastId;

    public ServerQuestFile(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public boolean isServerSide() {
        return true;
    }

    public void withPlayerContext(ServerPlayer player, Runnable toDo) {
        toDo.run();
    }

    public Path getQuestFilePath() {
        // The book is one JSON file under the server folder, unlike FTB Quests, which reads it
        // from SNBT files (data.snbt and one file per chapter) in config/ftbquests/quests.
        return server.getServerDirectory().resolve("config/ftbquests/quests.json");
    }

    /** (Re)reads the quest file; team progress is kept by object id. A missing file is an empty quest book. */
    public void load() {
        objects.clear();
        lastId = 0;
        Path path = getQuestFilePath();
        if (Files.isRegularFile(path)) {
            JsonObject root;
            try {
                root = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            Map<Quest, List<JsonElement>> dependencies = new HashMap<>();
            for (JsonElement element : root.getAsJsonArray("quests")) {
                JsonObject json = element.getAsJsonObject();
                Quest quest = add(json, (id, none) -> new Quest(id), null);
                quest.requireSequentialTasks = json.has("sequential") && json.get("sequential").getAsBoolean();
                if (json.has("dependencies")) dependencies.put(quest, json.getAsJsonArray("dependencies").asList());
                if (json.has("tasks")) for (JsonElement task : json.getAsJsonArray("tasks")) {
                    TaskType type = TaskTypes.TYPES.get(typeId(task));
                    if (type == null) LOGGER.warn("Unknown task type {} in {}", typeId(task), path);
                    else quest.tasks.add(add(task.getAsJsonObject(), type::createTask, quest));
                }
                if (json.has("rewards")) for (JsonElement reward : json.getAsJsonArray("rewards")) {
                    RewardType type = RewardTypes.TYPES.get(typeId(reward));
                    if (type == null) LOGGER.warn("Unknown reward type {} in {}", typeId(reward), path);
                    else quest.rewards.add(add(reward.getAsJsonObject(), type::createReward, quest));
                }
            }
            dependencies.forEach((quest, ids) -> ids.forEach(id -> {
                if (objects.get(parseId(id)) instanceof Quest dependency) quest.dependencies.add(dependency);
                else LOGGER.warn("Quest {} depends on unknown quest {}", Long.toHexString(quest.id), id.getAsString());
            }));
        } else {
            LOGGER.info("No quest file at {}, the quest book is empty", path);
        }
        clearCachedData();
        LOGGER.info("Loaded {} quest objects from {}", objects.size(), path);
    }

    private <T extends QuestObjectBase> T add(JsonObject json, BiFunction<Long, Quest, T> factory, Quest quest) {
        long id;
        if (json.has("id")) {
            id = parseId(json.get("id"));
        } else {
            // Ids made here count up from 1 in file order, skipping ids already taken; FTB Quests
            // itself gives a new object a random unused 64-bit id.
            do id = ++lastId; while (objects.containsKey(id));
        }
        if (objects.containsKey(id)) throw new IllegalStateException("Duplicate quest object id " + Long.toHexString(id));
        T object = factory.apply(id, quest);
        object.readData(toTag(json), server.registryAccess());
        objects.put(id, object);
        return object;
    }

    private static ResourceLocation typeId(JsonElement json) {
        return ResourceLocation.tryParse(json.getAsJsonObject().get("type").getAsString());
    }

    private static long parseId(JsonElement json) {
        return Long.parseUnsignedLong(json.getAsString(), 16);
    }

    private static CompoundTag toTag(JsonObject json) {
        CompoundTag tag = new CompoundTag();
        json.entrySet().forEach(entry -> {
            if (STRUCTURE_KEYS.contains(entry.getKey())) return;
            if (entry.getValue().isJsonObject()) {
                tag.put(entry.getKey(), toTag(entry.getValue().getAsJsonObject()));
            } else if (entry.getValue() instanceof JsonPrimitive value) {
                if (value.isBoolean()) tag.putBoolean(entry.getKey(), value.getAsBoolean());
                else if (value.isString()) tag.putString(entry.getKey(), value.getAsString());
                else if (value.getAsDouble() != Math.rint(value.getAsDouble())) tag.putDouble(entry.getKey(), value.getAsDouble());
                else if (value.getAsLong() == (int) value.getAsLong()) tag.putInt(entry.getKey(), value.getAsInt());
                else tag.putLong(entry.getKey(), value.getAsLong());
            }
        });
        return tag;
    }

    // ---- Host API (for the example console and tests) ----

    /** One line per quest, task and reward with this player's progress, e.g. "  task 2 [...] 1/3". */
    public List<String> describe(ServerPlayer player) {
        TeamData data = getTeamData(player).orElseThrow();
        List<String> lines = new ArrayList<>();
        for (QuestObjectBase object : objects.values()) {
            if (!(object instanceof Quest quest)) continue;
            String state = data.isCompleted(quest) ? "completed" : data.canStartTasks(quest) ? "open" : "locked";
            lines.add("quest " + Long.toHexString(quest.id) + " \"" + quest.getTitle().getString() + "\" " + state);
            for (Task task : quest.tasks) {
                lines.add("  task " + Long.toHexString(task.id) + " [" + task.getType().getTypeId() + "] \""
                        + task.getTitle().getString() + "\" " + task.formatProgress(data, data.getProgress(task))
                        + "/" + task.formatMaxProgress() + (data.isCompleted(task) ? " done" : ""));
            }
            for (Reward reward : quest.rewards) {
                String claim = data.isRewardClaimed(player.getUUID(), reward) ? "claimed"
                        : data.isCompleted(quest) ? "claimable" : "not yet";
                lines.add("  reward " + Long.toHexString(reward.id) + " [" + reward.getType().getTypeId() + "] \""
                        + reward.getTitle().getString() + "\" " + claim);
            }
        }
        return lines;
    }

    /** Claims the reward with this id as the quest book's claim button does; false if it cannot be claimed. */
    public boolean claimReward(ServerPlayer player, long rewardId) {
        TeamData data = getTeamData(player).orElseThrow();
        if (!(get(rewardId) instanceof Reward reward) || data.isLocked() || !data.isCompleted(reward.getQuest())
                || data.isRewardClaimed(player.getUUID(), reward)) return false;
        withPlayerContext(player, () -> data.claimReward(player, reward, true));
        return true;
    }
}
