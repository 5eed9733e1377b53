/*
 * Registers the six task types with FTB Quests when the class initialises. initialize then hooks a
 * player-tick listener and a cache-clear listener exactly once. Each server player triggers a
 * check every 20 of their own ticks. The check pulls a cached list of this mod's tasks from the
 * server quest file and submits each one the player's team has not finished. The cache is rebuilt
 * when the quest file instance changes, when an FTB cache-clear event empties it, or after a
 * configurable period. Reads go through volatile fields, and rebuilds happen under the class lock.
 */
package com.lanbetro.tensuraalltheadventure.compat.ftbquests;

import com.lanbetro.tensuraalltheadventure.TensuraAllTheAdventure;
import com.lanbetro.tensuraalltheadventure.config.GuildServerConfig;

import dev.ftb.mods.ftblibrary.icon.ItemIcon;
import dev.ftb.mods.ftbquests.events.ClearFileCacheEvent;
import dev.ftb.mods.ftbquests.quest.BaseQuestFile;
import dev.ftb.mods.ftbquests.quest.QuestObjectBase;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.Task;
import dev.ftb.mods.ftbquests.quest.task.TaskType;
import dev.ftb.mods.ftbquests.quest.task.TaskTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Registers TATA-native quest tasks with FTB Quests and periodically submits
 * incomplete ones for players on the server, using a cached task list. */
public final class FtbQuestTaskTypes {
	/**
	 * Guards against adding the listeners twice if initialize runs more than once.
	 */
	private static boolean liveVerifierRegistered;
	/**
	 * Immutable snapshot of the discovered tasks. It is replaced wholesale, never mutated, so
	 * readers can iterate it without the lock.
	 */
	private static volatile List<Task> cachedTataTasks = List.of();
	/**
	 * Quest file that the snapshot was built from. Null means the cache must be rebuilt on the
	 * next check.
	 */
	private static volatile ServerQuestFile cachedServerFile;
	/**
	 * Long.MIN_VALUE marks a cache that has never been refreshed. The null cachedServerFile forces
	 * a rebuild regardless.
	 */
	private static volatile long lastTaskCacheRefreshGameTime = Long.MIN_VALUE;

	/**
	 * Static fields initialise in textual order, so the cache fields above are set before these
	 * register calls. Loading this class registers all six types.
	 */
	public static final TaskType RESET_COUNTER = register("reset_counter", ResetCounterTask::new, Items.NETHER_STAR);
	public static final TaskType ADVENTURER_RANK = register("adventurer_rank", AdventurerRankTask::new, Items.NAME_TAG);
	public static final TaskType SOUL_MEMORY = register("soul_memory", SoulMemoryTask::new, Items.ENCHANTED_BOOK);
	public static final TaskType COMPLETED_CONTRACTS = register("completed_contracts", CompletedContractsTask::new, Items.WRITABLE_BOOK);
	public static final TaskType RANKED_CONTRACTS = register("ranked_contracts", RankedContractsTask::new, Items.GOLDEN_SWORD);
	public static final TaskType MAX_LEGACY_STAT = register("max_legacy_stat", MaxLegacyStatTask::new, Items.EXPERIENCE_BOTTLE);

	private FtbQuestTaskTypes() {
	}

	public static void initialize() {
		// Runs on every call, unlike the listener setup below it.
		TataRewards.initialize();
		if (!liveVerifierRegistered) {
			liveVerifierRegistered = true;
			NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class, FtbQuestTaskTypes::verifyActiveTasks);
			ClearFileCacheEvent.EVENT.register(FtbQuestTaskTypes::invalidateTaskCache);
		}
		TensuraAllTheAdventure.LOGGER.info("Registered six TATA task types and live verification for FTB Quests.");
	}

	@SuppressWarnings("UnstableApiUsage")
	private static void verifyActiveTasks(PlayerTickEvent.Post event) {
		// Each player uses their own tickCount, so checks for different players fall on different
		// ticks.
		if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0)
			return;
		ServerQuestFile file = ServerQuestFile.INSTANCE;
		if (file == null) return;
		List<Task> tasks = cachedTasks(file, player.serverLevel().getGameTime());
		// An empty list skips the team lookup. This happens when the file has none of these tasks,
		// or after an invalidation that the next rebuild still finds empty.
		if (tasks.isEmpty()) return;
		// Submit the remaining incomplete TATA tasks for teams that are not locked.
		file.getTeamData(player).ifPresent(data -> {
			// Locked teams are skipped. withPlayerContext wraps the submissions in the player's
			// context within the quest file.
			if (!data.isLocked())
				file.withPlayerContext(player, () -> verifyActiveTasks(tasks, data, player));
		});
	}

	private static void verifyActiveTasks(List<Task> tasks, TeamData data, ServerPlayer player) {
		for (Task task : tasks) {
			// Completed tasks and tasks whose quest cannot start yet are filtered out, so
			// submitTask only runs for open tasks.
			if (!data.isCompleted(task) && data.canStartTasks(task.getQuest()))
				task.submitTask(data, player);
		}
	}

	private static List<Task> cachedTasks(ServerQuestFile file, long gameTime) {
		int refreshSeconds = GuildServerConfig.ftbTaskCacheRefreshSeconds();
		// Converts seconds to ticks with a floor of 20. For example, 30 seconds gives 600 ticks,
		// so a cache built at game time 1000 stays fresh until 1600.
		long refreshTicks = Math.max(20L, (long) refreshSeconds * 20L);
		boolean sameFile = file == cachedServerFile;
		// A period of 0 or less turns off time-based refresh, leaving only a file change or an
		// invalidation to trigger a rebuild. A game time earlier than the last refresh also forces
		// one.
		boolean refreshDue = refreshSeconds > 0
				&& (gameTime < lastTaskCacheRefreshGameTime
				|| gameTime - lastTaskCacheRefreshGameTime >= refreshTicks);
		// Lock-free fast path for the usual case.
		if (sameFile && !refreshDue) return cachedTataTasks;
		synchronized (FtbQuestTaskTypes.class) {
			// Re-checks under the lock, because another thread may have rebuilt the cache since
			// the unlocked check.
			sameFile = file == cachedServerFile;
			refreshDue = refreshSeconds > 0
					&& (gameTime < lastTaskCacheRefreshGameTime
					|| gameTime - lastTaskCacheRefreshGameTime >= refreshTicks);
			if (sameFile && !refreshDue) return cachedTataTasks;
			List<Task> discovered = new ArrayList<>();
			for (QuestObjectBase object : file.getAllObjects()) {
				if (object instanceof Task task && isTataTask(task))
					discovered.add(task);
			}
			// Warns only when the file is unchanged yet the task set differs, meaning the timer
			// caught a change that no cache-clear event reported.
			if (sameFile && !sameTaskSet(cachedTataTasks, discovered)) {
				TensuraAllTheAdventure.LOGGER.warn(
						"TATA's periodic FTB task refresh found a changed task set without an FTB cache-clear event ({} -> {} tasks). The cache was repaired, but FTB quest invalidation should be checked.",
						cachedTataTasks.size(), discovered.size());
			}
			// List.copyOf produces the immutable snapshot that unlocked readers rely on.
			cachedTataTasks = List.copyOf(discovered);
			cachedServerFile = file;
			lastTaskCacheRefreshGameTime = gameTime;
			return cachedTataTasks;
		}
	}

	private static boolean sameTaskSet(List<Task> cached, List<Task> discovered) {
		// The size check is a cheap shortcut. The set comparison then ignores order.
		return cached.size() == discovered.size()
				&& new HashSet<>(cached).equals(new HashSet<>(discovered));
	}

	private static void invalidateTaskCache(BaseQuestFile file) {
		// Cache-clear events for client-side quest files leave the server cache alone.
		if (file == null || !file.isServerSide()) return;
		synchronized (FtbQuestTaskTypes.class) {
			cachedTataTasks = List.of();
			cachedServerFile = null;
			lastTaskCacheRefreshGameTime = Long.MIN_VALUE;
		}
	}

	private static boolean isTataTask(Task task) {
		TaskType type = task.getType();
		// Identity comparison works because each type is registered once and held in these static
		// fields.
		return type == RESET_COUNTER
				|| type == ADVENTURER_RANK
				|| type == SOUL_MEMORY
				|| type == COMPLETED_CONTRACTS
				|| type == RANKED_CONTRACTS
				|| type == MAX_LEGACY_STAT;
	}

	private static TaskType register(String path, TaskType.Provider provider, Item icon) {
		// The path becomes both the registry id and the suffix of the display-name key; for
		// example, adventurer_rank becomes tensura_all_the_adventure:adventurer_rank.
		ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura_all_the_adventure", path);
		return TaskTypes.register(id, provider, () -> ItemIcon.getItemIcon(icon)).setDisplayName(Component.translatable("ftbquests.task.tensura_all_the_adventure." + path));
	}
}
