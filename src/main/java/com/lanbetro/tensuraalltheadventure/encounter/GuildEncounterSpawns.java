/*
 * Owns the spawn lifecycle of Guild encounter mobs. initialize runs finalizeSpawn while a
 * thread-local marks the mob being set up, and the join listener cancels and discards any other
 * mob joining on that thread in that window. Once per 20 ticks, each live trial, threat or
 * expedition mob is discarded if its owner is unknown or its binding no longer holds. A per-player
 * retry ledger keyed by "playerUUID/encounter" holds failure counts and the next allowed game
 * time. Callers check ready, then report failed or succeeded, and clear or clearPrefix reset it.
 */
package com.lanbetro.tensuraalltheadventure.encounter;

import com.lanbetro.tensuraalltheadventure.TensuraAllTheAdventure;
import com.lanbetro.tensuraalltheadventure.config.GameplayConfig;
import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Exact-entity initialization and bounded retry ledger. */
@EventBusSubscriber(modid = "tensura_all_the_adventure")
public final class GuildEncounterSpawns {
    /**
     * Holds the mob currently being initialized on this thread. Nested initialize calls save and
     * restore the outer value.
     */
    private static final ThreadLocal<Mob> INITIALIZING = new ThreadLocal<>();
    /**
     * Entries live in memory only, until succeeded, clearPrefix or clear removes them. Reaching
     * the attempt limit does not remove an entry.
     */
    private static final Map<String, Attempt> ATTEMPTS = new HashMap<>();

    /**
     * nextTry is a game time in ticks.
     */
    private record Attempt(int failures, long nextTry, String detail) {
    }

    private GuildEncounterSpawns() {
    }

    /** Finalizes the spawn while any other mob joining the level during it is cancelled. */
    public static boolean initialize(Mob mob, ServerLevel level, BlockPos position) {
        Mob previous = INITIALIZING.get();
        INITIALIZING.set(mob);
        try {
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(position),
                    MobSpawnType.MOB_SUMMONED, null);
            // finalizeSpawn may remove the mob itself, which is reported as failure.
            return !mob.isRemoved();
        } catch (RuntimeException exception) {
            TensuraAllTheAdventure.LOGGER.error("Could not initialize Guild encounter {}", mob.getType(), exception);
            // Discarding prevents a partly initialized mob from staying in the level.
            mob.discard();
            return false;
        } finally {
            if (previous == null) {
                INITIALIZING.remove();
            } else {
                INITIALIZING.set(previous);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInitializationSpawn(EntityJoinLevelEvent event) {
        // Any other Mob joining while an initialization is in progress on this thread is cancelled
        // and discarded. This includes mobs that finalizeSpawn creates.
        Mob expected = INITIALIZING.get();
        if (!event.getLevel().isClientSide()
                && expected != null
                && event.getEntity() instanceof Mob extra
                && extra != expected) {
            event.setCanceled(true);
            extra.discard();
        }
    }

    /** Discards Guild-owned mobs whose owner or encounter binding no longer holds. */
    @SubscribeEvent
    public static void onEncounterTick(EntityTickEvent.Post event) {
        // The check runs once every 20 ticks, and dead mobs are skipped.
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)
                || mob.tickCount % 20 != 0 || !mob.isAlive()) {
            return;
        }
        boolean trial = RankTrialManager.isTrialMob(mob);
        boolean threat = GuildThreatManager.isGuildThreat(mob);
        boolean expedition = GuildExpeditionManager.isExpeditionMob(mob);
        if (!trial && !threat && !expedition) {
            return;
        }
        // When a mob matches more than one manager, trial is checked first, then threat, then
        // expedition.
        UUID uuid = trial ? RankTrialManager.ownerUuid(mob) : threat ? GuildThreatManager.ownerUuid(mob) : GuildExpeditionManager.ownerUuid(mob);
        if (uuid == null) {
            mob.discard();
            return;
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(uuid);
        // An offline owner discards trial mobs immediately. Threat and expedition mobs are kept
        // until the owner is online to check the binding.
        if (owner == null) {
            if (trial) {
                mob.discard();
            }
            return;
        }
        boolean bound = trial
                ? RankTrialManager.isCurrentTrialMob(mob, owner)
                : AdventurePlayerData.hasBoundEncounter(owner, mob.getUUID(), expedition);
        if (!bound) {
            mob.discard();
        }
    }

    private static String key(ServerPlayer player, String encounter) {
        return player.getUUID() + "/" + encounter;
    }

    public static boolean ready(ServerPlayer player, String encounter) {
        Attempt attempt = ATTEMPTS.get(key(player, encounter));
        // Ready when there is no record or the player's level game time has reached nextTry.
        return attempt == null || player.serverLevel().getGameTime() >= attempt.nextTry;
    }

    /** Records a failure; returns true once the configured attempt limit is reached. */
    public static boolean failed(ServerPlayer player, String encounter, String detail) {
        String key = key(player, encounter);
        Attempt previous = ATTEMPTS.get(key);
        // The delay is fixed, not growing. For example, with 30 retry seconds, nextTry is now plus
        // 600 ticks. With a maximum of 3, the third failure returns true.
        int failures = previous == null ? 1 : previous.failures + 1;
        ATTEMPTS.put(key, new Attempt(failures,
                player.serverLevel().getGameTime() + GameplayConfig.SPAWN_RETRY_SECONDS.get() * 20L, detail));
        TensuraAllTheAdventure.LOGGER.warn(
                "Guild deployment failed for {}: {} ({}/{}) - {}",
                player.getGameProfile().getName(), encounter, failures,
                GameplayConfig.SPAWN_MAX_ATTEMPTS.get(), detail);
        return failures >= GameplayConfig.SPAWN_MAX_ATTEMPTS.get();
    }

    public static void succeeded(ServerPlayer player, String encounter) {
        ATTEMPTS.remove(key(player, encounter));
    }

    /** Clears the player's failures whose encounter starts with the given prefix. */
    public static void clearPrefix(ServerPlayer player, String prefix) {
        // Plain string prefix match on the composite key, so prefix "a" clears both "a1" and "ab"
        // for this player.
        String start = key(player, prefix);
        ATTEMPTS.keySet().removeIf(key -> key.startsWith(start));
    }

    public static void clear(UUID player) {
        ATTEMPTS.keySet().removeIf(key -> key.startsWith(player + "/"));
    }

    public static List<String> diagnostics(UUID player) {
        return ATTEMPTS.entrySet().stream()
                .filter(e -> e.getKey().startsWith(player + "/"))
                .map(e -> e.getKey().substring(37) + ": " + e.getValue().failures
                        + " failures; " + e.getValue().detail)
                .toList();
    }
}
