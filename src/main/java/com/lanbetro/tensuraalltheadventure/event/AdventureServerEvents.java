/*
 * Routes NeoForge server events into the mod's trial, guild encounter and player-data managers,
 * and sends a guild sync to the player whenever a call reports a change. Player lifecycle events
 * copy, initialise or clear per-player state and end any rank trial that a logout, respawn or
 * dimension change interrupts. The tick handler runs trial upkeep every tick and the heavier
 * refreshes once per 20 ticks. Damage, drop, experience, totem, death, block and explosion
 * handlers protect trials and keep trial dimensions unchanged, while kills and block breaks
 * elsewhere are recorded as progress. Handlers that cancel run at HIGHEST priority, and handlers
 * that adjust values or read the final outcome run at LOWEST.
 */
package com.lanbetro.tensuraalltheadventure.event;

import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.encounter.GuildEncounterSpawns;
import com.lanbetro.tensuraalltheadventure.encounter.GuildExpeditionManager;
import com.lanbetro.tensuraalltheadventure.encounter.GuildThreatManager;
import com.lanbetro.tensuraalltheadventure.encounter.PromotionTrialArena;
import com.lanbetro.tensuraalltheadventure.encounter.RankTrialManager;
import com.lanbetro.tensuraalltheadventure.encounter.ReincarnationTrialManager;
import com.lanbetro.tensuraalltheadventure.network.GuildNetworking;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingUseTotemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensura_all_the_adventure")
public final class AdventureServerEvents {
    /**
     * Entity-type tags checked by isCountedBoss before it falls back to inspecting class names:
     * the common "c:bosses" tag and the "tensura:boss_for_hero" tag.
     */
    private static final TagKey<EntityType<?>> COMMON_BOSSES = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("c", "bosses"));
    private static final TagKey<EntityType<?>> TENSURA_HERO_BOSSES = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("tensura", "boss_for_hero"));

    private AdventureServerEvents() {
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Clone gives the player a new entity, so the adventure data is copied across to keep the
        // replacement's progress the same as the original's.
        AdventurePlayerData.copy(event.getOriginal(), event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Initialisation runs before the sync so the first packet the client gets already
            // holds initialised data.
            AdventurePlayerData.initialize(player);
            GuildNetworking.syncTo(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A logout ends the rank trial with the disconnect reason and drops the spawn
            // tracking, profile sync state and trial bar held for this player.
            RankTrialManager.fail(player, Component.translatable(
                    "message.tensura_all_the_adventure.rank_trial.reason_disconnect"));
            GuildEncounterSpawns.clear(player.getUUID());
            AdventurePlayerData.clearProfileSyncState(player);
            ReincarnationTrialManager.removeTrialBar(player);
        }
    }

    /**
     * LOWEST priority makes this run after other respawn listeners have finished. Respawning means
     * the player died, so both trials fail with the defeat reason before legacy resources are
     * restored and the client is synced.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ReincarnationTrialManager.fail(player, Component.translatable(
                    "message.tensura_all_the_adventure.reincarnation.trial_reason_defeat"));
            RankTrialManager.fail(player, Component.translatable(
                    "message.tensura_all_the_adventure.rank_trial.reason_defeat"));
            AdventurePlayerData.restoreLegacyResourcesAfterRespawn(player);
            GuildNetworking.syncTo(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Checked against the destination level: an active reincarnation trial fails with the
            // escape reason if the player ends up outside a trial dimension, and arriving in a
            // trial dimension runs maintain instead. The rank trial fails on every dimension
            // change, whichever way the player moves.
            if (AdventurePlayerData.reincarnationTrialState(player).active()
                    && !ReincarnationTrialManager.isTrialDimension(player.level())) {
                ReincarnationTrialManager.fail(player, Component.translatable(
                        "message.tensura_all_the_adventure.reincarnation.trial_reason_escape"));
            } else if (ReincarnationTrialManager.isTrialDimension(player.level())) {
                ReincarnationTrialManager.maintain(player);
            }
            RankTrialManager.fail(player, Component.translatable(
                    "message.tensura_all_the_adventure.rank_trial.reason_dimension"));
            GuildNetworking.syncTo(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Because `|=` evaluates its right side every time, each upkeep call runs even after
            // an earlier one has already reported a change.
            var changed = ReincarnationTrialManager.maintain(player);
            changed |= PromotionTrialArena.tickOwner(player);
            // Full refresh only when tickCount is a multiple of 20. For example, tick 40 runs
            // every refresh below, while tick 41 syncs only if the two per-tick calls above
            // changed something, then returns.
            if (player.tickCount % 20 != 0) {
                if (changed) {
                    GuildNetworking.syncTo(player);
                }
                return;
            }

            changed |= AdventurePlayerData.refreshMarketIfNeeded(player);
            changed |= AdventurePlayerData.refreshLegacyProgress(player);
            changed |= AdventurePlayerData.memoryProfileChanged(player);
            changed |= AdventurePlayerData.updateRankTrialReadyNotification(player);
            changed |= AdventurePlayerData.refreshReincarnationProgress(player);
            changed |= RankTrialManager.maintain(player);
            // Pending threats and expeditions advance only while neither trial is active, so they
            // never start during a trial.
            if (!AdventurePlayerData.rankTrialState(player).active()
                    && !AdventurePlayerData.reincarnationTrialState(player).active()) {
                changed |= GuildThreatManager.spawnPendingThreat(player);
                changed |= GuildExpeditionManager.maintain(player);
            }
            if (changed) {
                GuildNetworking.syncTo(player);
            }
        }
    }

    /**
     * HIGHEST priority lets these cancellations happen before other listeners see the damage. The
     * checks run in order, and the first match cancels: a trial participant outside its combat
     * phase takes no damage; a player in an active reincarnation trial takes entity-caused damage
     * only from an authorised mirror attack, while damage with no source entity passes; trial
     * enemies and rank trial mobs take damage only from their owner.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTrialMobIncomingDamage(LivingIncomingDamageEvent event) {
        if (ReincarnationTrialManager.isTrialParticipant(event.getEntity())
                && !ReincarnationTrialManager.isCombatActive(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player
                && AdventurePlayerData.reincarnationTrialState(player).active()
                && event.getSource().getEntity() != null
                && !ReincarnationTrialManager.isAuthorizedMirrorAttack(player, event.getSource().getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (ReincarnationTrialManager.isTrialEnemy(event.getEntity())
                && !ReincarnationTrialManager.isOwnerAttack(event.getEntity(), event.getSource().getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (RankTrialManager.isTrialMob(event.getEntity())
                && !RankTrialManager.isOwnerAttack(event.getEntity(), event.getSource().getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * LOWEST priority applies the multiplier after other listeners have set the amount. Self-hits,
     * non-positive amounts and multipliers of 1 or less are skipped. For example, 8 damage with a
     * multiplier of 1.5 becomes 12.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLegacyOutgoingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)
                || event.getEntity() == attacker
                || event.getAmount() <= 0.0F) {
            return;
        }
        double multiplier = AdventurePlayerData.legacyOutgoingDamageMultiplier(attacker);
        if (multiplier <= 1.0D) {
            return;
        }
        double adjusted = event.getAmount() * multiplier;
        // The product is clamped in double precision before the narrowing cast, so a huge result
        // becomes Float.MAX_VALUE rather than infinity.
        event.setAmount((float) Math.min(Float.MAX_VALUE, adjusted));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTrialMobDrops(LivingDropsEvent event) {
        // Mobs from either trial drop no items, so trials cannot be farmed for loot.
        if (RankTrialManager.isTrialMob(event.getEntity()) || ReincarnationTrialManager.isTrialEnemy(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTrialMobExperience(LivingExperienceDropEvent event) {
        if (RankTrialManager.isTrialMob(event.getEntity()) || ReincarnationTrialManager.isTrialEnemy(event.getEntity())) {
            // The experience amount is also set to zero, in addition to cancelling the event, so
            // nothing drops for a trial mob.
            event.setDroppedExperience(0);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Order matters. First, a player death that the reincarnation trial intercepts is
        // cancelled, so the player lives. Next, a mirror death completes that trial and is
        // cancelled too.
        if (event.getEntity() instanceof ServerPlayer player
                && ReincarnationTrialManager.interceptPlayerDeath(player)) {
            event.setCanceled(true);
            return;
        }
        if (ReincarnationTrialManager.completeFromMirror(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        // Trial enemy deaths are left to the trial manager and are never recorded as kills.
        if (ReincarnationTrialManager.isTrialEnemy(event.getEntity())) {
            return;
        }
        if (RankTrialManager.isTrialMob(event.getEntity())) {
            // A rank trial mob's death is credited to its trial, and only the owner the trial
            // manager returns is synced.
            var owner = RankTrialManager.recordTrialMobDeath(event.getEntity());
            if (owner != null) {
                GuildNetworking.syncTo(owner);
            }
            return;
        }
        if (GuildExpeditionManager.isExpeditionMob(event.getEntity())) {
            // Expedition kills count for the expedition's owner, whoever landed the blow. Nothing
            // is recorded when the owner UUID is missing or the level is not a server level.
            UUID ownerUuid = GuildExpeditionManager.ownerUuid(event.getEntity());
            if (ownerUuid == null || !(event.getEntity().level() instanceof ServerLevel level)) {
                return;
            }
            // If the owner is not online, the player list returns null and the kill is not
            // recorded.
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerUuid);
            if (owner != null && AdventurePlayerData.recordKill(owner, event.getEntity())) {
                GuildNetworking.syncTo(owner);
            }
            return;
        }
        if (GuildThreatManager.isGuildThreat(event.getEntity())) {
            // Threat kills are credited to the owner in the same way as expedition kills.
            UUID ownerUuid = GuildThreatManager.ownerUuid(event.getEntity());
            if (ownerUuid == null || !(event.getEntity().level() instanceof ServerLevel level)) {
                return;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerUuid);
            if (owner != null && AdventurePlayerData.recordKill(owner, event.getEntity())) {
                GuildNetworking.syncTo(owner);
            }
            return;
        }
        // Every other death counts only when a server player caused it. That player gets the kill,
        // plus a reincarnation boss kill if the victim qualifies.
        if (event.getSource().getEntity() instanceof ServerPlayer player) {
            boolean changed = AdventurePlayerData.recordKill(player, event.getEntity());
            if (isCountedBoss(event.getEntity())) {
                changed |= AdventurePlayerData.recordReincarnationBossKill(player);
            }
            if (changed) {
                GuildNetworking.syncTo(player);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPromotionOwnerDefeat(LivingDeathEvent event) {
        // A death cancelled earlier, such as one the reincarnation trial intercepted, is skipped,
        // so it does not also fail the rank trial. The client is synced only when fail reports
        // that a trial actually ended.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (RankTrialManager.fail(player, Component.translatable(
                "message.tensura_all_the_adventure.rank_trial.reason_defeat"))) {
            GuildNetworking.syncTo(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTrialTotem(LivingUseTotemEvent event) {
        // Totems are blocked for trial participants, so a lethal hit goes on to onLivingDeath,
        // where the trial decides the outcome.
        if (ReincarnationTrialManager.isTrialParticipant(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTrialBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Players cannot place blocks in a trial dimension. Together with the griefing, explosion
        // and break handlers below, this keeps the arena unchanged.
        if (event.getEntity() instanceof ServerPlayer player
                && ReincarnationTrialManager.isTrialDimension(player.level())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTrialMobGriefing(EntityMobGriefingEvent event) {
        // Mob griefing is turned off for any entity inside a trial dimension.
        if (ReincarnationTrialManager.isTrialDimension(event.getEntity().level())) {
            event.setCanGrief(false);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTrialExplosion(ExplosionEvent.Start event) {
        // Explosions in a trial dimension are cancelled at the start, before they affect any
        // blocks or entities.
        if (ReincarnationTrialManager.isTrialDimension(event.getLevel())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // Block breaks in a trial dimension are cancelled and never recorded as progress.
        if (ReincarnationTrialManager.isTrialDimension(player.level())) {
            event.setCanceled(true);
            return;
        }
        // The block's registry key, such as "minecraft:stone", is the ID that is recorded for
        // block-break progress.
        String blockId = BuiltInRegistries.BLOCK.getKey(event.getState().getBlock()).toString();
        if (AdventurePlayerData.recordBlockBreak(player, blockId)) {
            GuildNetworking.syncTo(player);
        }
    }

    /**
     * Trial mobs, guild threats and expedition mobs are excluded first, so encounter bosses never
     * add to the reincarnation boss count. A victim then counts if it carries one of the two boss
     * tags. Otherwise the class and every superclass are checked for "Boss" in the simple name, or
     * for an interface named IArenaBoss.
     */
    private static boolean isCountedBoss(LivingEntity victim) {
        if (victim == null || RankTrialManager.isTrialMob(victim) || ReincarnationTrialManager.isTrialEnemy(victim)
                || GuildThreatManager.isGuildThreat(victim) || GuildExpeditionManager.isExpeditionMob(victim)) {
            return false;
        }
        if (victim.getType().builtInRegistryHolder().is(COMMON_BOSSES)
                || victim.getType().builtInRegistryHolder().is(TENSURA_HERO_BOSSES)) {
            return true;
        }
        // Untagged bosses are recognised by class name or an IArenaBoss interface
        for (Class<?> type = victim.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getSimpleName().contains("Boss") || hasArenaBossInterface(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recurses through superinterfaces as well, so IArenaBoss is found even when it is inherited
     * indirectly. The match is on the simple name only, so an interface with that name in any
     * package counts.
     */
    private static boolean hasArenaBossInterface(Class<?> type) {
        for (Class<?> implementedInterface : type.getInterfaces()) {
            if (implementedInterface.getSimpleName().equals("IArenaBoss") || hasArenaBossInterface(implementedInterface)) {
                return true;
            }
        }
        return false;
    }
}
