/*
 * Runs a per-player wave-survival trial in a separate dimension that ends in a fight against a
 * clone of the player. start records the player's resources, builds an arena at a cell derived
 * from the UUID, and seeds phase and wave counters in the player's persistent data. maintain, when
 * called repeatedly, then enforces arena rules, runs the center-sigil countdown, drives the boss
 * bar and spawns waves after intermissions. Every spawned or adopted enemy is tagged with the
 * owner's UUID, and cleanup, targeting and completion find it through that tag. completeFromMirror
 * and fail end the session, clear the counters and send the player back.
 */
package com.lanbetro.tensuraalltheadventure.encounter;

import com.lanbetro.tensuraalltheadventure.TensuraAllTheAdventure;
import com.lanbetro.tensuraalltheadventure.config.GameplayConfig;
import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.data.ReincarnationProgress;
import com.lanbetro.tensuraalltheadventure.data.ReincarnationTrialState;
import com.lanbetro.tensuraalltheadventure.network.GuildNetworking;
import com.mojang.authlib.GameProfile;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ReincarnationTrialManager {
    public static final ResourceKey<Level> TRIAL_DIMENSION = ResourceKey.create(Registries.DIMENSION, id("reincarnation_trial"));

    /**
     * Keys on entity persistent data: MIRROR_KEY marks the clone, OWNER_KEY holds the owning
     * player's UUID, and TRIAL_ENEMY_KEY marks every entity that belongs to some player's trial.
     */
    private static final String MIRROR_KEY = "tensura_all_the_adventure:reincarnation_mirror";
    private static final String OWNER_KEY = "tensura_all_the_adventure:reincarnation_owner";
    private static final String TRIAL_ENEMY_KEY = "tensura_all_the_adventure:reincarnation_trial_enemy";
    /**
     * ARENA_Y fixes the floor height for every arena cell. ARENA_RADIUS sizes the boxes used to
     * find and remove enemies, while COMBAT_RADIUS is the walkable circle that enforceArenaRules
     * keeps entities inside. START_PLATFORM_Z is the Z offset of the starting platforms; the
     * mirror appears on the north side, while the player enters at +30.
     */
    private static final int ARENA_Y = 72;
    private static final int ARENA_RADIUS = 50;
    private static final double COMBAT_RADIUS = 32.25D;
    private static final double START_PLATFORM_Z = 18.0D;
    /**
     * One boss bar per player UUID, created on first use by updateTrialBar and dropped by
     * removeTrialBar; it lives only in memory and is recreated by computeIfAbsent when missing.
     */
    private static final Map<UUID, ServerBossEvent> TRIAL_BARS = new HashMap<>();
    /**
     * Number of enemies a wave started with; updateTrialBar divides the remaining count by it to
     * fill the bar.
     */
    private static final String WAVE_SIZE_KEY = "tensura_all_the_adventure:wave_size";

    /**
     * Distance in blocks between neighboring arena centers; arenaCenter multiplies a cell index by
     * it.
     */
    private static final int CELL_SPACING = 192;
    /**
     * Per-entity flag that isCombatActive reports for trial enemies; the wave, mirror and adoption
     * paths all set it to true when they tag an enemy.
     */
    private static final String COMBAT_ACTIVE_KEY = "tensura_all_the_adventure:reincarnation_combat_active";
    /**
     * The countdown keys live on the player during the center countdown and on the mirror in
     * maintainStaging. An end tick of 0 means no countdown is running, and the last-shown value
     * lets each second be announced once; Integer.MAX_VALUE forces the next second to display.
     */
    private static final String COUNTDOWN_END_KEY = "tensura_all_the_adventure:reincarnation_countdown_end";
    private static final String COUNTDOWN_LAST_KEY = "tensura_all_the_adventure:reincarnation_countdown_last";
    /**
     * Phase 0 is waiting or counting down on the sigil; phase 1 is combat.
     */
    private static final String TRIAL_PHASE_KEY = "tensura_all_the_adventure:reincarnation_trial_phase";
    /**
     * Wave counter: 0 before the first wave, 1 to total for mob waves, and total + 1 once the
     * mirror has spawned.
     */
    private static final String CURRENT_WAVE_KEY = "tensura_all_the_adventure:reincarnation_current_wave";
    private static final String TOTAL_WAVES_KEY = "tensura_all_the_adventure:reincarnation_total_mob_waves";
    /**
     * Game tick at which the next wave spawns; 0 means no intermission is scheduled yet.
     */
    private static final String NEXT_WAVE_AT_KEY = "tensura_all_the_adventure:reincarnation_next_wave_at";
    /**
     * Wave number recorded on each spawned or adopted enemy.
     */
    private static final String TRIAL_WAVE_KEY = "tensura_all_the_adventure:reincarnation_trial_wave";
    /**
     * Earliest game tick at which the mirror may start another skill cast.
     */
    private static final String NEXT_CAST_AT_KEY = "tensura_all_the_adventure:reincarnation_next_cast";
    /**
     * Upper bound on how many of the player's skills the mirror keeps, stored under
     * SELECTED_SKILL_ID_PREFIX plus an index from 0 to 2.
     */
    private static final int MIRROR_COMBAT_SKILL_LIMIT = 3;
    /**
     * Set once the mirror's skill selection has run, so selectedMirrorCombatSkills triggers it
     * only once per mirror.
     */
    private static final String SKILL_SELECTION_READY_KEY = "tensura_all_the_adventure:reincarnation_skill_selection_ready";
    private static final String SELECTED_SKILL_COUNT_KEY = "tensura_all_the_adventure:reincarnation_selected_skill_count";
    private static final String SELECTED_SKILL_ID_PREFIX = "tensura_all_the_adventure:reincarnation_selected_skill_id_";
    /**
     * The two bypass ids are added to the player for the session and removed by the return paths.
     * The MIRROR_ and WAVE_ ids name the scaling modifiers that setEffectiveAttributeValue puts on
     * enemies, each replacing an earlier modifier with the same id.
     */
    private static final ResourceLocation RESISTANCE_BYPASS_MODIFIER = id("reincarnation_trial_resistance_bypass");
    private static final ResourceLocation LAW_BYPASS_MODIFIER = id("reincarnation_trial_law_bypass");
    private static final ResourceLocation MIRROR_HEALTH_SCALING = id("reincarnation_mirror_health");
    private static final ResourceLocation MIRROR_DAMAGE_SCALING = id("reincarnation_mirror_damage");
    private static final ResourceLocation MIRROR_SPEED_SCALING = id("reincarnation_mirror_speed");
    private static final ResourceLocation MIRROR_SHP_SCALING = id("reincarnation_mirror_shp");
    private static final ResourceLocation MIRROR_MAGICULE_SCALING = id("reincarnation_mirror_magicules");
    private static final ResourceLocation MIRROR_AURA_SCALING = id("reincarnation_mirror_aura");
    private static final ResourceLocation MIRROR_RESISTANCE_BYPASS = id("reincarnation_mirror_resistance_bypass");
    private static final ResourceLocation MIRROR_LAW_BYPASS = id("reincarnation_mirror_law_bypass");
    private static final ResourceLocation WAVE_HEALTH_SCALING = id("reincarnation_wave_health");
    private static final ResourceLocation WAVE_DAMAGE_SCALING = id("reincarnation_wave_damage");
    private static final ResourceLocation WAVE_SPEED_SCALING = id("reincarnation_wave_speed");
    /**
     * Last position each player had outside the trial dimension while no trial was active; players
     * found in the dimension without a session are sent back here.
     */
    private static final Map<UUID, ReturnPoint> LAST_SAFE_LOCATIONS = new ConcurrentHashMap<>();
    /**
     * Skill casts being held, keyed by mirror UUID; an entry leaves when the cast is released or
     * when this class discards the mirror.
     */
    private static final Map<UUID, MirrorCast> ACTIVE_MIRROR_CASTS = new ConcurrentHashMap<>();
    /**
     * Set after the first reflective skill-bridge failure so that warning is logged once.
     */
    private static volatile boolean mirrorSkillBridgeWarningLogged;

    // Tensura entity paths per wave tier; later waves use the last tier.
    private static final List<List<String>> MOB_WAVE_POOLS = List.of(
            List.of("direwolf", "giant_ant", "black_spider", "giant_bear"),
            List.of("blade_tiger", "basilisk", "armorsaurus", "evil_centipede"),
            List.of("greater_daemon", "feathered_serpent", "hell_caterpillar"));
    /**
     * Boss waves draw a single entity from this pool instead of the tiered pools.
     */
    private static final List<String> BOSS_POOL = List.of("ifrit", "arch_daemon");

    private ReincarnationTrialManager() {
    }

    /**
     * Opens a trial, refusing with a red message if prerequisites are not ready, the trial is
     * already complete or running, a cooldown is pending, a rank trial is active, or the trial
     * dimension is not loaded. Returns true only after the session state is stored and the player
     * has been moved into the arena.
     */
    public static boolean start(ServerPlayer player) {
        ReincarnationProgress progress = AdventurePlayerData.reincarnationProgress(player);
        long now = player.serverLevel().getGameTime();

        if (!progress.prerequisitesReady() || progress.trialComplete()) {
            player.sendSystemMessage(Component.translatable("message.tensura_all_the_adventure.reincarnation.trial_not_ready")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (progress.trialActive()) {
            player.sendSystemMessage(Component.translatable("message.tensura_all_the_adventure.reincarnation.trial_already_active")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (progress.trialCooldownEndsAt() > now) {
            // Remaining ticks are rounded up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2
            // seconds, while exactly 20 gives 1.
            long seconds = (progress.trialCooldownEndsAt() - now + 19L) / 20L;
            player.sendSystemMessage(Component.translatable("message.tensura_all_the_adventure.reincarnation.trial_cooldown", seconds)
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (AdventurePlayerData.rankTrialState(player).active()) {
            player.sendSystemMessage(Component.translatable("message.tensura_all_the_adventure.reincarnation.trial_rank_active")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        ServerLevel trialLevel = player.server.getLevel(TRIAL_DIMENSION);
        if (trialLevel == null) {
            player.sendSystemMessage(Component.translatable("message.tensura_all_the_adventure.reincarnation.trial_dimension_missing")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // The arena is built, and this owner's leftover enemies and session keys are cleared,
        // before the new session begins, so a previous run leaves no enemies or counters behind.
        BlockPos center = arenaCenter(player.getUUID());
        buildArena(trialLevel, center);
        cleanupTrialEnemies(trialLevel, player.getUUID(), center);
        clearSessionState(player);

        // Records current health, spiritual health, magicules, aura and food; returnToSpawn writes
        // these back when the session ends.
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        ReincarnationTrialState state = new ReincarnationTrialState(
                true,
                progress.resetCount(),
                null,
                center.getX(),
                center.getY(),
                center.getZ(),
                player.getHealth(),
                existence.getSpiritualHealth(),
                existence.getMagicule(),
                existence.getAura(),
                player.getFoodData().getFoodLevel(),
                player.getHealth(),
                existence.getSpiritualHealth());
        // If the data layer refuses to begin the trial, the player is neither given counters nor
        // teleported.
        if (!AdventurePlayerData.beginReincarnationTrial(player, state)) {
            return false;
        }

        // Seeds the counters maintain reads: phase 0, no wave yet, no countdown and no
        // intermission.
        player.getPersistentData().putInt(TRIAL_PHASE_KEY, 0);
        player.getPersistentData().putInt(CURRENT_WAVE_KEY, 0);
        // Mob waves grow by one per reset up to the configured maximum. With a base of 5, 3 resets
        // and a maximum of 10, this stores min(10, 8) = 8, and the mirror then comes as wave 9.
        player.getPersistentData().putInt(TOTAL_WAVES_KEY, (int) Math.min(
                GameplayConfig.TRIAL_MAX_WAVES.get(),
                (long) GameplayConfig.TRIAL_BASE_WAVES.get() + progress.resetCount()));
        player.getPersistentData().putLong(COUNTDOWN_END_KEY, 0L);
        player.getPersistentData().putInt(COUNTDOWN_LAST_KEY, Integer.MAX_VALUE);
        player.getPersistentData().putLong(NEXT_WAVE_AT_KEY, 0L);

        player.stopRiding();
        // Places the player 30 blocks south of the center at floor height plus a small lift, with
        // yaw 180 so they face the center.
        player.teleportTo(trialLevel,
                center.getX() + 0.5D,
                center.getY() + 1.05D,
                center.getZ() + 30.0D,
                Set.of(),
                180.0F,
                0.0F);
        player.setDeltaMovement(Vec3.ZERO);
        // The player receives the resistance and law bypass modifiers for the fight; returnToSpawn
        // and returnToLastSafeLocation remove them.
        applyBypassModifiers(player);
        player.sendSystemMessage(Component.translatable("message.tensura_all_the_adventure.reincarnation.trial_started",
                progress.nextResetNumber()).withStyle(ChatFormatting.GOLD));
        trialLevel.playSound(null, center, SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 0.8F, 1.15F);

        return true;
    }

    /**
     * Advances one player's trial per call. Without an active session it only removes the bar,
     * expels non-creative players standing in the trial dimension, and records the position as
     * safe when the player is elsewhere. Returns true when the player was expelled or the trial
     * failed here, false otherwise.
     */
    public static boolean maintain(ServerPlayer player) {
        ReincarnationTrialState state = AdventurePlayerData.reincarnationTrialState(player);
        if (!state.active()) {
            removeTrialBar(player);
            if (isTrialDimension(player.level()) && !isCreative(player)) {
                expelUnauthorized(player);
                return true;
            }
            if (!isTrialDimension(player.level())) {
                rememberSafeLocation(player);
            }
            return false;
        }
        // Being in any other dimension during an active session counts as escaping and fails the
        // trial.
        if (!isTrialDimension(player.level())) {
            return fail(player, Component.translatable("message.tensura_all_the_adventure.reincarnation.trial_reason_escape"));
        }

        ServerLevel level = player.serverLevel();
        // Arena rules apply to the player in both phases, so flight, levitation and healing
        // effects are stripped during the countdown too.
        enforceArenaRules(player, state);
        long now = level.getGameTime();
        if (player.getPersistentData().getInt(TRIAL_PHASE_KEY) == 0) {
            maintainCenterCountdown(player, state, now);
            updateTrialBar(player, List.of(), now);
            return false;
        }

        // Hostile mobs that spawned naturally inside the combat area are adopted before the enemy
        // list is built, so they must be cleared with the wave.
        adoptHostileArenaSpawns(player, state);
        List<Mob> enemies = activeTrialEnemies(level, player.getUUID(), state);
        updateTrialBar(player, enemies, now);
        // Every living enemy is kept in the arena and retargeted at the owner on each call; only
        // the mirror runs its special-attack tick.
        for (Mob enemy : enemies) {
            enforceArenaRules(enemy, state);
            enemy.setTarget(player);
            if (isMirror(enemy)) {
                maintainMirrorSpecialAttacks(enemy, player, now);
            }
        }

        // While any enemy lives, the intermission timer stays cleared, so the wait for the next
        // wave starts only when the field is empty.
        if (!enemies.isEmpty()) {
            player.getPersistentData().putLong(NEXT_WAVE_AT_KEY, 0L);
            return false;
        }

        long nextWaveAt = player.getPersistentData().getLong(NEXT_WAVE_AT_KEY);
        // The first call with an empty field schedules the next wave after the configured
        // intermission in seconds; with 5 seconds at tick 1000, it spawns at tick 1100. After the
        // countdown this key already holds the start tick, so the first wave does not wait.
        if (nextWaveAt <= 0L) {
            player.getPersistentData().putLong(NEXT_WAVE_AT_KEY,
                    now + GameplayConfig.TRIAL_INTERMISSION.get() * 20L);
            return false;
        }
        if (now < nextWaveAt) {
            return false;
        }
        player.getPersistentData().putLong(NEXT_WAVE_AT_KEY, 0L);

        // With 3 mob waves, currentWave 0 to 2 spawns waves 1 to 3 and currentWave 3 spawns the
        // mirror as wave 4. A higher value means the mirror wave emptied without
        // completeFromMirror ending the session, which fails it. A missing total is treated as 1.
        int currentWave = player.getPersistentData().getInt(CURRENT_WAVE_KEY);
        int totalMobWaves = Math.max(1, player.getPersistentData().getInt(TOTAL_WAVES_KEY));
        if (currentWave < totalMobWaves) {
            spawnMobWave(player, state, currentWave + 1, totalMobWaves);
        } else if (currentWave == totalMobWaves) {
            spawnFinalMirror(player, state, totalMobWaves + 1);
        } else {
            return fail(player, Component.literal("The mirror disappeared. Your trial can be retried."));
        }
        return false;
    }

    /**
     * Ends the trial as a victory when the entity is a mirror whose owner is online with an active
     * session. The mirror and its pending cast are removed before the data layer records
     * completion; if that recording returns false, the other enemies and counters stay in place
     * and false is returned.
     */
    public static boolean completeFromMirror(LivingEntity victim) {
        if (!isMirror(victim) || !(victim.level() instanceof ServerLevel level)) {
            return false;
        }
        UUID ownerUuid = ownerUuid(victim);
        ServerPlayer owner = ownerUuid == null ? null : level.getServer().getPlayerList().getPlayer(ownerUuid);
        if (owner == null) {
            return false;
        }
        ReincarnationTrialState state = AdventurePlayerData.reincarnationTrialState(owner);
        if (!state.active() || !owner.getUUID().equals(ownerUuid(victim))) {
            return false;
        }
        ACTIVE_MIRROR_CASTS.remove(victim.getUUID());
        victim.discard();
        if (!AdventurePlayerData.completeReincarnationTrial(owner)) {
            return false;
        }
        cleanupTrialEnemies(level, owner.getUUID(), new BlockPos(state.arenaX(), state.arenaY(), state.arenaZ()));
        clearSessionState(owner);
        // Teleport, victory message and sync are queued as a later server task instead of running
        // inside this call.
        owner.server.execute(() -> {
            returnToSpawn(owner, state);
            owner.sendSystemMessage(Component.translatable("message.tensura_all_the_adventure.reincarnation.trial_victory")
                    .withStyle(ChatFormatting.GREEN));
            GuildNetworking.syncTo(owner);
        });
        return true;
    }

    /**
     * Ends an active session as a loss: removes the owner's enemies if the trial dimension is
     * loaded, clears counters and bar, has the data layer record the failure, then returns the
     * player to spawn with pre-trial resources and sends the reason and retry delay. With no
     * active session it returns false and changes nothing, so repeated calls have no further
     * effect.
     */
    public static boolean fail(ServerPlayer player, Component reason) {
        ReincarnationTrialState state = AdventurePlayerData.reincarnationTrialState(player);
        if (!state.active()) {
            return false;
        }

        ServerLevel trialLevel = player.server.getLevel(TRIAL_DIMENSION);
        if (trialLevel != null) {
            cleanupTrialEnemies(trialLevel, player.getUUID(), new BlockPos(state.arenaX(), state.arenaY(), state.arenaZ()));
        }
        clearSessionState(player);
        AdventurePlayerData.failReincarnationTrial(player);
        returnToSpawn(player, state);
        player.sendSystemMessage(reason.copy().withStyle(ChatFormatting.RED));
        player.sendSystemMessage(Component.translatable("message.tensura_all_the_adventure.reincarnation.trial_retry",
                GameplayConfig.TRIAL_RETRY.get()).withStyle(ChatFormatting.GOLD));
        GuildNetworking.syncTo(player);
        return true;
    }

    /**
     * Keeps a player who would die during an active trial alive at 1 health and fails the trial
     * instead; returnToSpawn then restores the pre-trial health. A true result tells the caller
     * the death was taken over here.
     */
    public static boolean interceptPlayerDeath(ServerPlayer player) {
        if (!AdventurePlayerData.reincarnationTrialState(player).active()) {
            return false;
        }
        player.setHealth(1.0F);
        fail(player, Component.translatable("message.tensura_all_the_adventure.reincarnation.trial_reason_defeat"));
        return true;
    }

    public static boolean isMirror(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(MIRROR_KEY);
    }

    public static boolean isTrialEnemy(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(TRIAL_ENEMY_KEY);
    }

    /**
     * True only when the attacker is a server player whose UUID the mirror carries as its owner.
     */
    public static boolean isOwnerAttack(Entity mirror, Entity attacker) {
        UUID owner = ownerUuid(mirror);
        return owner != null && attacker instanceof ServerPlayer player && owner.equals(player.getUUID());
    }

    public static boolean isTrialDimension(Level level) {
        return level != null && level.dimension().equals(TRIAL_DIMENSION);
    }

    /**
     * Players count only while in the trial dimension with an active session; other entities need
     * the trial-enemy tag and must be in the dimension.
     */
    public static boolean isTrialParticipant(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            return isTrialDimension(player.level()) && AdventurePlayerData.reincarnationTrialState(player).active();
        }
        return isTrialEnemy(entity) && isTrialDimension(entity.level());
    }

    /**
     * Server authority for trial combat. Trial enemies carry their own combat flag; a player
     * only counts as fighting once the countdown phase has ended.
     */
    public static boolean isCombatActive(LivingEntity entity) {
        if (isTrialEnemy(entity)) {
            return entity.getPersistentData().getBoolean(COMBAT_ACTIVE_KEY);
        }
        if (entity instanceof ServerPlayer player) {
            ReincarnationTrialState state = AdventurePlayerData.reincarnationTrialState(player);
            return state.active() && player.getPersistentData().getInt(TRIAL_PHASE_KEY) == 1;
        }
        return false;
    }

    /**
     * Any trial enemy owned by the victim qualifies, not only the mirror, and only while the
     * victim's session is active.
     */
    public static boolean isAuthorizedMirrorAttack(ServerPlayer victim, Entity attacker) {
        ReincarnationTrialState state = AdventurePlayerData.reincarnationTrialState(victim);
        return state.active() && isTrialEnemy(attacker) && victim.getUUID().equals(ownerUuid(attacker));
    }

    /**
     * Builds the clone entity from the registry, tags it as owned mirror and trial enemy, and
     * places it 18 blocks north of the center, opposite the player's entry. Returns null if the
     * type is missing, is not a Mob, or cannot be added to the level. Profile and stats are copied
     * only after it is in the level, scaling is applied after the stat copy, and health is then
     * filled to the scaled maximum.
     */
    private static Mob createMirror(ServerPlayer player, ServerLevel level, BlockPos center, int resetCount) {
        EntityType<?> cloneType = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.fromNamespaceAndPath("tensura", "clone")).orElse(null);
        Entity created = cloneType == null ? null : cloneType.create(level);
        if (!(created instanceof Mob mirror)) {
            return null;
        }
        mirror.getPersistentData().putBoolean(TRIAL_ENEMY_KEY, true);
        mirror.getPersistentData().putBoolean(MIRROR_KEY, true);
        mirror.getPersistentData().putUUID(OWNER_KEY, player.getUUID());
        mirror.getPersistentData().putBoolean(COMBAT_ACTIVE_KEY, true);
        mirror.setPos(center.getX() + 0.5D, center.getY() + 1.05D, center.getZ() - START_PLATFORM_Z);
        mirror.setCustomName(Component.translatable("entity.tensura_all_the_adventure.reincarnation_mirror",
                player.getDisplayName()));
        mirror.setCustomNameVisible(false);
        if (!level.addFreshEntity(mirror)) {
            return null;
        }
        copyProfile(player, mirror);
        copyStatsWithoutSkills(player, mirror);
        // Copy every slot but the main hand, which gets the strongest hotbar weapon.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot != EquipmentSlot.MAINHAND) {
                mirror.setItemSlot(slot, player.getItemBySlot(slot).copy());
                mirror.setDropChance(slot, 0.0F);
            }
        }
        // The main hand takes the best attack-damage item from the hotbar rather than whatever the
        // player holds.
        mirror.setItemSlot(EquipmentSlot.MAINHAND, strongestHotbarWeapon(player));
        mirror.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        applyMirrorScaling(player, mirror, resetCount);
        mirror.setHealth(mirror.getMaxHealth());
        IExistence mirrorExistence = TensuraStorages.getExistenceFrom(mirror);
        // The mirror is marked to skip its EP drop, is left without a target until maintain
        // retargets it, and hands its combat state to MirrorBossCombat along with the spawn tick.
        mirrorExistence.setSkippingEPDrop(true);
        mirrorExistence.markDirty();
        mirror.setTarget(null);
        mirror.getNavigation().stop();
        MirrorBossCombat.initialize(mirror, level.getGameTime());
        return mirror;
    }

    /**
     * Starts from the held item and scans hotbar slots 0 to 8, switching only on a strictly higher
     * score, so ties keep the held item. A copy is returned so the mirror never holds the player's
     * own stack.
     */
    private static ItemStack strongestHotbarWeapon(ServerPlayer player) {
        ItemStack best = player.getMainHandItem();
        double bestScore = weaponScore(best);
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            double score = weaponScore(stack);
            if (score > bestScore) {
                best = stack;
                bestScore = score;
            }
        }
        return best.copy();
    }

    /**
     * Scores an item by its main-hand attack-damage modifiers: additive amounts and base
     * multipliers are each summed, and total multipliers are chained. A single +6 additive
     * modifier scores (1 + 6) × 1 × 1 = 7. Enchanted items get 0.001 extra to break ties. Empty
     * stacks and items without any attack-damage modifier score negative infinity, so they never
     * win.
     */
    private static double weaponScore(ItemStack stack) {
        if (stack.isEmpty()) {
            return Double.NEGATIVE_INFINITY;
        }
        // One-element arrays let the lambda below accumulate, since locals it captures must be
        // effectively final.
        double[] addValue = {0.0D};
        double[] addBase = {0.0D};
        double[] multiplyTotal = {1.0D};
        boolean[] weapon = {false};
        stack.getAttributeModifiers().forEach(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
            if (!attribute.equals(Attributes.ATTACK_DAMAGE)) {
                return;
            }
            weapon[0] = true;
            switch (modifier.operation()) {
                case ADD_VALUE -> addValue[0] += modifier.amount();
                case ADD_MULTIPLIED_BASE -> addBase[0] += modifier.amount();
                case ADD_MULTIPLIED_TOTAL -> multiplyTotal[0] *= 1.0D + modifier.amount();
            }
        });
        if (!weapon[0]) {
            return Double.NEGATIVE_INFINITY;
        }
        double score = (1.0D + addValue[0]) * (1.0D + addBase[0]) * multiplyTotal[0];
        return score + (stack.isEnchanted() ? 1.0E-3D : 0.0D);
    }


    /**
     * Runs the phase 0 countdown. Stepping off the sigil resets the countdown and any scheduled
     * wave; a cancellation notice shows once if a countdown was running, otherwise a waiting hint
     * shows once per second. Staying on the sigil for the configured seconds switches to phase 1
     * and schedules the first wave at the current tick.
     */
    private static void maintainCenterCountdown(ServerPlayer player, ReincarnationTrialState state, long now) {
        if (!isOnCenterPad(player, state)) {
            boolean wasCounting = player.getPersistentData().getLong(COUNTDOWN_END_KEY) > 0L;
            player.getPersistentData().putLong(COUNTDOWN_END_KEY, 0L);
            player.getPersistentData().putInt(COUNTDOWN_LAST_KEY, Integer.MAX_VALUE);
            player.getPersistentData().putLong(NEXT_WAVE_AT_KEY, 0L);
            if (wasCounting) {
                player.displayClientMessage(Component.literal("Countdown canceled. Stay on the center sigil to begin.")
                        .withStyle(ChatFormatting.GOLD), true);
            } else if (player.tickCount % 20 == 0) {
                player.displayClientMessage(Component.translatable(
                                "message.tensura_all_the_adventure.reincarnation.trial_waiting_center")
                        .withStyle(ChatFormatting.GOLD), true);
            }
            return;
        }

        long countdownEnd = player.getPersistentData().getLong(COUNTDOWN_END_KEY);
        if (countdownEnd <= 0L) {
            countdownEnd = now + GameplayConfig.TRIAL_COUNTDOWN.get() * 20L;
            player.getPersistentData().putLong(COUNTDOWN_END_KEY, countdownEnd);
            player.getPersistentData().putInt(COUNTDOWN_LAST_KEY, Integer.MAX_VALUE);
        }
        if (now < countdownEnd) {
            // Remaining ticks are rounded up and floored at 1, so 100 ticks show 5 and a single
            // tick shows 1; the message and tick sound fire only when that number changes.
            int seconds = Math.max(1, (int) ((countdownEnd - now + 19L) / 20L));
            int last = player.getPersistentData().getInt(COUNTDOWN_LAST_KEY);
            if (seconds != last) {
                player.getPersistentData().putInt(COUNTDOWN_LAST_KEY, seconds);
                player.displayClientMessage(Component.translatable(
                                "message.tensura_all_the_adventure.reincarnation.trial_countdown", seconds)
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
                // Pitch rises by 0.1 per elapsed second from 0.9, capped at 2.0; with a 5-second
                // countdown the last second plays at 0.9 + 4 × 0.1 = 1.3.
                player.serverLevel().playSound(null, player.blockPosition(),
                        SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.PLAYERS, 0.9F,
                        Math.min(2.0F, 0.9F + (GameplayConfig.TRIAL_COUNTDOWN.get() - seconds) * 0.1F));
            }
            return;
        }

        // Entering phase 1 with NEXT_WAVE_AT set to now lets maintain spawn the first wave as soon
        // as it finds the field empty, without an intermission.
        player.getPersistentData().putInt(TRIAL_PHASE_KEY, 1);
        player.getPersistentData().putLong(COUNTDOWN_END_KEY, 0L);
        player.getPersistentData().putLong(NEXT_WAVE_AT_KEY, now);
        player.displayClientMessage(Component.translatable(
                        "message.tensura_all_the_adventure.reincarnation.trial_fight")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), true);
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 0.9F, 1.3F);
    }

    /**
     * Horizontal distance from the arena block center must be within the pad radius, and the feet
     * must be between 0.5 and 2.5 above the arena Y, so standing at +1.05 or jumping counts.
     */
    private static boolean isOnCenterPad(ServerPlayer player, ReincarnationTrialState state) {
        double dx = player.getX() - (state.arenaX() + 0.5D);
        double dz = player.getZ() - (state.arenaZ() + 0.5D);
        return dx * dx + dz * dz <= MirrorArenaBuilder.START_PAD_RADIUS * MirrorArenaBuilder.START_PAD_RADIUS
                && player.getY() >= state.arenaY() + 0.5D
                && player.getY() <= state.arenaY() + 2.5D;
    }

    /**
     * A boss wave is the last mob wave or any multiple of 4, and spawns one entity from BOSS_POOL.
     * Other waves spawn min(6, 3 + (wave - 1) / 2) mobs: 3 for waves 1 and 2, 4 for wave 3, 5 for
     * waves 5 and 6, 6 from wave 7. Tier pools advance every three waves, with waves 1 to 3 on the
     * first. If nothing could be created the trial fails; otherwise the owner is refilled and the
     * counters advanced.
     */
    private static void spawnMobWave(ServerPlayer owner, ReincarnationTrialState state, int wave, int totalMobWaves) {
        boolean bossWave = wave == totalMobWaves || wave % 4 == 0;
        int amount = bossWave ? 1 : Math.min(6, 3 + (wave - 1) / 2);
        List<String> pool = bossWave
                ? BOSS_POOL
                : MOB_WAVE_POOLS.get(Math.min(MOB_WAVE_POOLS.size() - 1, (wave - 1) / 3));
        List<Mob> spawned = new ArrayList<>();
        for (int index = 0; index < amount; index++) {
            String entityId = pool.get(owner.getRandom().nextInt(pool.size()));
            // A mob that cannot be created just leaves its slot empty rather than aborting the wave.
            Mob mob = createWaveMob(owner, state, wave, entityId, index, amount);
            if (mob != null) {
                spawned.add(mob);
                emitWaveArrival(owner.serverLevel(), mob, bossWave);
            }
        }
        if (spawned.isEmpty()) {
            fail(owner, Component.translatable("message.tensura_all_the_adventure.reincarnation.trial_reason_missing"));
            return;
        }
        restoreOwnerForWave(owner);
        owner.getPersistentData().putInt(CURRENT_WAVE_KEY, wave);
        owner.getPersistentData().putInt(WAVE_SIZE_KEY, spawned.size());
        announceWave(owner, wave, totalMobWaves + 1, spawned.size());
    }

    /**
     * Two entity paths are refused outright. Mobs are spaced evenly around the center with up to
     * 0.35 radians of jitter: with 4 mobs the base angles are 0, π/2, π and 3π/2, each at a random
     * radius of 14 to 21 blocks, while a lone mob stands at exactly 16. Tags, persistence, the
     * zero main-hand drop chance and wave scaling are all set before the mob is added to the
     * level.
     */
    private static Mob createWaveMob(ServerPlayer owner, ReincarnationTrialState state, int wave, String entityPath, int index, int amount) {
        if ("charybdis".equals(entityPath) || "elemental_colossus".equals(entityPath)) {
            return null;
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.fromNamespaceAndPath("tensura", entityPath)).orElse(null);
        Entity created = type == null ? null : type.create(owner.serverLevel());
        if (!(created instanceof Mob mob)) {
            return null;
        }
        double angle = (Math.PI * 2.0D * index / Math.max(1, amount)) + owner.getRandom().nextDouble() * 0.35D;
        double radius = amount == 1 ? 16.0D : 14.0D + owner.getRandom().nextDouble() * 7.0D;
        BlockPos spawnPos = BlockPos.containing(state.arenaX() + 0.5D + Math.cos(angle) * radius,
                state.arenaY() + 1.05D,
                state.arenaZ() + 0.5D + Math.sin(angle) * radius);
        mob.moveTo(spawnPos.getX() + 0.5D, spawnPos.getY(), spawnPos.getZ() + 0.5D,
                owner.getRandom().nextFloat() * 360.0F, 0.0F);
        mob.finalizeSpawn(owner.serverLevel(), owner.serverLevel().getCurrentDifficultyAt(spawnPos),
                MobSpawnType.EVENT, null);
        mob.getPersistentData().putBoolean(TRIAL_ENEMY_KEY, true);
        mob.getPersistentData().putUUID(OWNER_KEY, owner.getUUID());
        mob.getPersistentData().putBoolean(COMBAT_ACTIVE_KEY, true);
        mob.getPersistentData().putInt(TRIAL_WAVE_KEY, wave);
        mob.setPersistenceRequired();
        mob.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        applyWaveScaling(mob, wave, state.resetCount());
        if (!owner.serverLevel().addFreshEntity(mob)) {
            return null;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(mob);
        existence.setSkippingEPDrop(true);
        existence.markDirty();
        mob.setTarget(owner);
        return mob;
    }

    /**
     * Multiplies the mob's current health, damage and speed by factors that grow with wave and
     * reset count. At wave 5 after 2 resets: health 1 + 0.72 + 0.16 = 1.88, damage 1 + 0.48 + 0.08
     * = 1.56, speed 1 + 0.10 + 0.02 = 1.12, with the speed factor never above 1.35. Health is
     * refilled to the new maximum.
     */
    private static void applyWaveScaling(Mob mob, int wave, int resetCount) {
        double health = 1.0D + (0.18D * (wave - 1)) + (0.08D * resetCount);
        double damage = 1.0D + (0.12D * (wave - 1)) + (0.04D * resetCount);
        double speed = Math.min(1.35D, 1.0D + (0.025D * (wave - 1)) + (0.01D * resetCount));
        setEffectiveAttributeValue(mob, Attributes.MAX_HEALTH,
                mob.getAttributeValue(Attributes.MAX_HEALTH) * health, WAVE_HEALTH_SCALING);
        setEffectiveAttributeValue(mob, Attributes.ATTACK_DAMAGE,
                mob.getAttributeValue(Attributes.ATTACK_DAMAGE) * damage, WAVE_DAMAGE_SCALING);
        setEffectiveAttributeValue(mob, Attributes.MOVEMENT_SPEED,
                mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speed, WAVE_SPEED_SCALING);
        mob.setHealth(mob.getMaxHealth());
    }

    /**
     * Spawns the mirror as the final wave, failing the trial if it cannot be created. The wave
     * counter becomes finalWave, which maintain reads as total + 1, so an empty field afterward
     * fails the session.
     */
    private static void spawnFinalMirror(ServerPlayer owner, ReincarnationTrialState state, int finalWave) {
        Mob mirror = createMirror(owner, owner.serverLevel(),
                new BlockPos(state.arenaX(), state.arenaY(), state.arenaZ()), state.resetCount());
        if (mirror == null) {
            fail(owner, Component.translatable("message.tensura_all_the_adventure.reincarnation.trial_mirror_failed"));
            return;
        }
        restoreOwnerForWave(owner);
        owner.getPersistentData().putInt(CURRENT_WAVE_KEY, finalWave);
        emitWaveArrival(owner.serverLevel(), mirror, true);
        owner.getPersistentData().putInt(WAVE_SIZE_KEY, 1);
        announceWave(owner, finalWave, finalWave, 1);
    }

    /**
     * Refills the owner at the start of every wave: health to maximum, food to 20, and spiritual
     * health, magicules and aura to their attribute maximums.
     */
    private static void restoreOwnerForWave(ServerPlayer owner) {
        owner.setHealth(owner.getMaxHealth());
        owner.getFoodData().setFoodLevel(20);
        IExistence existence = TensuraStorages.getExistenceFrom(owner);
        // Non-finite or negative maximums are restored as zero.
        existence.setSpiritualHealth(safeResourceMaximum(owner.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)));
        existence.setMagicule(safeResourceMaximum(owner.getAttributeValue(TensuraAttributes.MAX_MAGICULE)));
        existence.setAura(safeResourceMaximum(owner.getAttributeValue(TensuraAttributes.MAX_AURA)));
        existence.markDirty();
        owner.serverLevel().sendParticles(ParticleTypes.HAPPY_VILLAGER,
                owner.getX(), owner.getY() + 1.0D, owner.getZ(),
                24, 0.65D, 0.9D, 0.65D, 0.08D);
        owner.displayClientMessage(Component.translatable(
                        "message.tensura_all_the_adventure.reincarnation.trial_wave_restored")
                .withStyle(ChatFormatting.AQUA), true);
    }

    /**
     * NaN and infinite values become 0, negative values are raised to 0, and 150.0 stays 150.0.
     */
    private static double safeResourceMaximum(double maximum) {
        return Double.isFinite(maximum) ? Math.max(0.0D, maximum) : 0.0D;
    }

    /**
     * Boss arrivals use more and wider particles plus a thunder sound: 110 portal and 55 flame
     * particles against 45 and 18 for ordinary mobs.
     */
    private static void emitWaveArrival(ServerLevel level, Mob mob, boolean boss) {
        level.sendParticles(ParticleTypes.PORTAL,
                mob.getX(), mob.getY() + 1.0D, mob.getZ(),
                boss ? 110 : 45, boss ? 1.8D : 0.8D, boss ? 1.8D : 0.9D, boss ? 1.8D : 0.8D, 0.18D);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                mob.getX(), mob.getY() + 0.4D, mob.getZ(),
                boss ? 55 : 18, boss ? 1.25D : 0.55D, 0.50D, boss ? 1.25D : 0.55D, 0.06D);
        if (boss) {
            level.playSound(null, mob.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.HOSTILE, 1.25F, 0.72F);
        }
    }

    /**
     * Horn pitch rises 0.04 per wave from 0.85, capped at 1.4; wave 5 plays at 1.05.
     */
    private static void announceWave(ServerPlayer owner, int wave, int total, int enemies) {
        owner.sendSystemMessage(Component.translatable(
                        "message.tensura_all_the_adventure.reincarnation.trial_wave_started",
                        wave, total, enemies)
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        owner.serverLevel().playSound(null, owner.blockPosition(), SoundEvents.RAID_HORN.value(),
                SoundSource.HOSTILE, 1.5F, Math.min(1.4F, 0.85F + wave * 0.04F));
    }

    /**
     * Finds living, tagged mobs owned by this player in a box reaching 4 blocks past ARENA_RADIUS
     * on each side, 4 below and 36 above the arena Y. The box is wider than the combat circle, so
     * an enemy that has strayed outside it still counts while enforceArenaRules brings it back.
     */
    private static List<Mob> activeTrialEnemies(ServerLevel level, UUID ownerUuid, ReincarnationTrialState state) {
        AABB bounds = new AABB(state.arenaX() - ARENA_RADIUS - 4.0D, state.arenaY() - 4.0D,
                state.arenaZ() - ARENA_RADIUS - 4.0D, state.arenaX() + ARENA_RADIUS + 4.0D,
                state.arenaY() + 36.0D, state.arenaZ() + ARENA_RADIUS + 4.0D);
        return level.getEntitiesOfClass(Mob.class, bounds,
                mob -> mob.isAlive() && isTrialEnemy(mob) && ownerUuid.equals(ownerUuid(mob)));
    }

    /**
     * Each live hostile mob inside the combat box that is not yet a trial enemy is tagged as this
     * owner's enemy with the current wave number, scaled as that wave, kept from despawning and
     * aimed at the owner. Before the first wave the wave counts as 1. Tagged mobs are excluded by
     * the filter, so each mob is adopted and scaled once.
     */
    private static void adoptHostileArenaSpawns(ServerPlayer owner, ReincarnationTrialState state) {
        AABB bounds = combatBounds(state, 3.0D);
        int wave = Math.max(1, owner.getPersistentData().getInt(CURRENT_WAVE_KEY));
        for (Mob mob : owner.serverLevel().getEntitiesOfClass(Mob.class, bounds,
                candidate -> candidate.isAlive() && !isTrialEnemy(candidate) && candidate instanceof Enemy)) {
            mob.getPersistentData().putBoolean(TRIAL_ENEMY_KEY, true);
            mob.getPersistentData().putUUID(OWNER_KEY, owner.getUUID());
            mob.getPersistentData().putBoolean(COMBAT_ACTIVE_KEY, true);
            mob.getPersistentData().putInt(TRIAL_WAVE_KEY, wave);
            mob.setPersistenceRequired();
            mob.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
            applyWaveScaling(mob, wave, state.resetCount());
            IExistence existence = TensuraStorages.getExistenceFrom(mob);
            existence.setSkippingEPDrop(true);
            existence.markDirty();
            mob.setTarget(owner);
        }
    }

    /**
     * Square box around the combat circle: COMBAT_RADIUS plus the margin horizontally, from 3
     * below to 12 above the arena Y; a margin of 3 reaches ±35.25.
     */
    private static AABB combatBounds(ReincarnationTrialState state, double margin) {
        return new AABB(state.arenaX() - COMBAT_RADIUS - margin, state.arenaY() - 3.0D,
                state.arenaZ() - COMBAT_RADIUS - margin, state.arenaX() + COMBAT_RADIUS + margin,
                state.arenaY() + 12.0D, state.arenaZ() + COMBAT_RADIUS + margin);
    }

    /**
     * Discards every tagged mob of this owner within ARENA_RADIUS plus 8 horizontally and from 8
     * below to 32 above the center, also dropping any held mirror cast so no stale entry remains.
     */
    private static void cleanupTrialEnemies(ServerLevel level, UUID ownerUuid, BlockPos center) {
        AABB bounds = new AABB(center.getX() - ARENA_RADIUS - 8.0D, center.getY() - 8.0D, center.getZ() - ARENA_RADIUS - 8.0D,
                center.getX() + ARENA_RADIUS + 8.0D, center.getY() + 32.0D, center.getZ() + ARENA_RADIUS + 8.0D);
        level.getEntitiesOfClass(Mob.class, bounds,
                        mob -> isTrialEnemy(mob) && ownerUuid.equals(ownerUuid(mob)))
                .forEach(mob -> {
                    ACTIVE_MIRROR_CASTS.remove(mob.getUUID());
                    mob.discard();
                });
    }

    /**
     * Detaches all viewers and forgets the bar; does nothing when the player has none.
     */
    public static void removeTrialBar(ServerPlayer player) {
        ServerBossEvent bar = TRIAL_BARS.remove(player.getUUID());
        if (bar != null) {
            bar.removeAllPlayers();
        }
    }

    /**
     * Refreshes the bar every 10 ticks, creating it for the player on first use. In phase 0 it
     * shows the countdown; in phase 1 it tracks the mirror's health while the mirror lives,
     * otherwise the wave number out of total + 1 and either the enemies left or the intermission
     * seconds. During phase 0 it also draws a ring of 12 enchant particles at radius 2.5 around
     * the sigil once a second, sent only to this player.
     */
    private static void updateTrialBar(ServerPlayer player, List<Mob> enemies, long now) {
        if (player.tickCount % 10 != 0) return;
        ServerBossEvent bar = TRIAL_BARS.computeIfAbsent(player.getUUID(), uuid -> {
            ServerBossEvent created = new ServerBossEvent(Component.literal("Mirror Trial"), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
            created.addPlayer(player);
            return created;
        });
        CompoundTag data = player.getPersistentData();
        if (data.getInt(TRIAL_PHASE_KEY) == 0) {
            long end = data.getLong(COUNTDOWN_END_KEY);
            bar.setName(Component.literal(end <= 0L ? "Mirror Trial | Stand on the center sigil"
                    : "Mirror Trial | Stay on sigil: " + Math.max(0L, (end - now + 19L) / 20L) + "s"));
            bar.setColor(BossEvent.BossBarColor.PURPLE);
            // Countdown fill: with a 5-second countdown of 100 ticks and 40 ticks left, progress
            // is 1 - 40 / 100 = 0.6.
            bar.setProgress(end <= 0L ? 0.0F
                    : 1.0F - Math.clamp((end - now) / (GameplayConfig.TRIAL_COUNTDOWN.get() * 20.0F), 0.0F, 1.0F));
        } else {
            int wave = data.getInt(CURRENT_WAVE_KEY);
            int total = data.getInt(TOTAL_WAVES_KEY);
            Mob mirror = enemies.stream().filter(ReincarnationTrialManager::isMirror).findFirst().orElse(null);
            if (mirror != null) {
                bar.setName(Component.literal("Mirror | " + MirrorBossCombat.status(mirror)));
                bar.setColor(BossEvent.BossBarColor.RED);
                bar.setProgress(Math.clamp(mirror.getHealth() / Math.max(1.0F, mirror.getMaxHealth()), 0.0F, 1.0F));
            } else {
                long next = data.getLong(NEXT_WAVE_AT_KEY);
                String status = enemies.isEmpty()
                        ? "Next wave in " + Math.max(0L, (next - now + 19L) / 20L) + "s"
                        : enemies.size() + " remaining";
                bar.setName(Component.literal("Mirror Trial | Wave " + Math.max(1, wave)
                        + " / " + (total + 1) + " | " + status));
                bar.setColor(BossEvent.BossBarColor.PURPLE);
                // Wave fill is the cleared share: 2 of 5 enemies left gives 1 - 2 / 5 = 0.6; a
                // missing wave size counts as 1, and an empty field shows full.
                bar.setProgress(enemies.isEmpty()
                        ? 1.0F
                        : 1.0F - Math.clamp((float) enemies.size()
                        / Math.max(1, data.getInt(WAVE_SIZE_KEY)), 0.0F, 1.0F));
            }
        }
        if (data.getInt(TRIAL_PHASE_KEY) == 0 && player.tickCount % 20 == 0) {
            ReincarnationTrialState state = AdventurePlayerData.reincarnationTrialState(player);
            for (int i = 0; i < 12; i++) {
                // Particles sit 30 degrees (π/6) apart, and the ring turns by 0.025 radians per
                // game tick.
                double angle = now * 0.025D + i * Math.PI / 6.0D;
                player.serverLevel().sendParticles(player, ParticleTypes.ENCHANT, false,
                        state.arenaX() + 0.5D + Math.cos(angle) * 2.5D,
                        state.arenaY() + 1.2D,
                        state.arenaZ() + 0.5D + Math.sin(angle) * 2.5D,
                        1, 0.0D, 0.12D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Drops the bar and all per-session player keys; start calls it before a trial begins, and
     * completeFromMirror and fail call it when one ends.
     */
    private static void clearSessionState(ServerPlayer player) {
        removeTrialBar(player);
        player.getPersistentData().remove(WAVE_SIZE_KEY);
        player.getPersistentData().remove(TRIAL_PHASE_KEY);
        player.getPersistentData().remove(CURRENT_WAVE_KEY);
        player.getPersistentData().remove(TOTAL_WAVES_KEY);
        player.getPersistentData().remove(NEXT_WAVE_AT_KEY);
        player.getPersistentData().remove(COUNTDOWN_END_KEY);
        player.getPersistentData().remove(COUNTDOWN_LAST_KEY);
    }

    private static void maintainMirrorSpecialAttacks(Mob mirror, ServerPlayer target, long now) {
        MirrorBossCombat.tick(mirror, target, now);
    }

    /**
     * Pulls a point horizontally back onto a circle of radius COMBAT_RADIUS - 1.5 = 30.75 around
     * the arena center, keeping its height; a point 40 blocks east becomes 30.75 east, and one
     * inside is returned unchanged.
     */
    static Vec3 clampCombatPoint(ServerPlayer owner, Vec3 point) {
        ReincarnationTrialState state = AdventurePlayerData.reincarnationTrialState(owner);
        Vec3 center = new Vec3(state.arenaX() + 0.5D, point.y, state.arenaZ() + 0.5D);
        Vec3 offset = point.subtract(center);
        double radius = COMBAT_RADIUS - 1.5D;
        return offset.horizontalDistanceSqr() > radius * radius
                ? center.add(offset.normalize().scale(radius))
                : point;
    }

    /**
     * Holds the mirror still on its starting platform while a countdown stored on the mirror runs.
     * The countdown starts only once the player stands on their own starting platform; until then
     * a waiting hint shows once per second. When it ends, the mirror's combat flag is set, its
     * first cast is allowed 20 ticks later, and it targets the player.
     */
    private static void maintainStaging(ServerPlayer player, Mob mirror, ReincarnationTrialState state, long now) {
        mirror.setTarget(null);
        mirror.getNavigation().stop();
        lockAtStartingPlatform(mirror, state, false);

        long countdownEnd = mirror.getPersistentData().getLong(COUNTDOWN_END_KEY);
        if (countdownEnd <= 0L) {
            if (!isOnPlayerStartingPlatform(player, state)) {
                if (player.tickCount % 20 == 0) {
                    player.displayClientMessage(Component.translatable(
                                    "message.tensura_all_the_adventure.reincarnation.trial_waiting")
                            .withStyle(ChatFormatting.GOLD), true);
                }
                return;
            }
            countdownEnd = now + GameplayConfig.TRIAL_COUNTDOWN.get() * 20L;
            mirror.getPersistentData().putLong(COUNTDOWN_END_KEY, countdownEnd);
            mirror.getPersistentData().putInt(COUNTDOWN_LAST_KEY, Integer.MAX_VALUE);
        }
        if (now < countdownEnd) {
            int seconds = Math.max(1, (int) ((countdownEnd - now + 19L) / 20L));
            int last = mirror.getPersistentData().getInt(COUNTDOWN_LAST_KEY);
            if (seconds != last) {
                mirror.getPersistentData().putInt(COUNTDOWN_LAST_KEY, seconds);
                player.displayClientMessage(Component.translatable(
                                "message.tensura_all_the_adventure.reincarnation.trial_countdown", seconds)
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
                player.serverLevel().playSound(null, player.blockPosition(),
                        SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.PLAYERS, 0.9F,
                        Math.min(2.0F, 0.9F + (GameplayConfig.TRIAL_COUNTDOWN.get() - seconds) * 0.1F));
            }
            return;
        }
        mirror.getPersistentData().putBoolean(COMBAT_ACTIVE_KEY, true);
        mirror.getPersistentData().putLong(COUNTDOWN_END_KEY, 0L);
        mirror.getPersistentData().putLong(NEXT_CAST_AT_KEY, now + 20L);
        player.displayClientMessage(Component.translatable(
                        "message.tensura_all_the_adventure.reincarnation.trial_fight")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), true);
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 0.9F, 1.3F);
        mirror.setTarget(player);
    }

    /**
     * The player platform is a rectangle extending 4.25 blocks either side in X and 2.75 in Z
     * around the point 18 blocks south of center, capped at 2.25 above the arena Y.
     */
    private static boolean isOnPlayerStartingPlatform(ServerPlayer player, ReincarnationTrialState state) {
        double dx = player.getX() - (state.arenaX() + 0.5D);
        double dz = player.getZ() - (state.arenaZ() + 0.5D + START_PLATFORM_Z);
        return Math.abs(dx) <= 4.25D && Math.abs(dz) <= 2.75D && player.getY() <= state.arenaY() + 2.25D;
    }

    /**
     * Teleports to the platform 18 blocks south (player side) or north (mirror side) of center,
     * facing across the arena: yaw 180 for the player side and 0 for the mirror side, level pitch,
     * with head and body turned to match.
     */
    private static void lockAtStartingPlatform(LivingEntity entity, ReincarnationTrialState state, boolean playerSide) {
        double z = state.arenaZ() + 0.5D + (playerSide ? START_PLATFORM_Z : -START_PLATFORM_Z);
        entity.teleportTo(state.arenaX() + 0.5D, state.arenaY() + 1.05D, z);
        entity.setDeltaMovement(Vec3.ZERO);
        float yaw = playerSide ? 180.0F : 0.0F;
        entity.setYRot(yaw);
        entity.setXRot(0.0F);
        entity.setYHeadRot(yaw);
        entity.yBodyRot = yaw;
    }

    /**
     * Drives reflective skill casts for the mirror. A held cast keeps the mirror facing the target
     * and standing still until its release tick, after which the next cast waits 50 to 90 ticks.
     * Otherwise, once the cast delay has passed and the target is visible, it tries the selected
     * skills and their modes in random order and starts the first mode that can activate and is
     * not cooling down. Without skill storage it waits 100 ticks; if nothing started, 40.
     */
    private static void maintainMirrorCombatCasting(Mob mirror, ServerPlayer target, long now) {
        MirrorCast active = ACTIVE_MIRROR_CASTS.get(mirror.getUUID());
        if (active != null) {
            faceTarget(mirror, target);
            mirror.getNavigation().stop();
            if (now >= active.releaseAt()) {
                releaseMirrorSkill(active);
                ACTIVE_MIRROR_CASTS.remove(mirror.getUUID());
                mirror.getPersistentData().putLong(NEXT_CAST_AT_KEY,
                        now + 50L + mirror.getRandom().nextInt(41));
            }
            return;
        }
        if (now < mirror.getPersistentData().getLong(NEXT_CAST_AT_KEY)
                || !mirror.hasLineOfSight(target)) {
            return;
        }
        Object storage = mirrorSkillStorage(mirror);
        if (storage == null) {
            mirror.getPersistentData().putLong(NEXT_CAST_AT_KEY, now + 100L);
            return;
        }
        List<MirrorCombatSkill> candidates = selectedMirrorCombatSkills(storage, mirror, target);
        Collections.shuffle(candidates, new Random(mirror.getRandom().nextLong()));
        for (MirrorCombatSkill selected : candidates) {
            Object instance = selected.instance();
            int modes = Math.max(1, invokeInt(instance, "getModes", 1));
            List<Integer> modeOrder = new ArrayList<>(modes);
            for (int mode = 0; mode < modes; mode++) modeOrder.add(mode);
            Collections.shuffle(modeOrder, new Random(mirror.getRandom().nextLong()));

            for (int mode : modeOrder) {
                boolean canActivate = invokeBoolean(instance, "canActivateSkill", new Class<?>[]{LivingEntity.class, int.class}, new Object[]{mirror, mode});
                boolean cooling = invokeBoolean(instance, "onCoolDown", new Class<?>[]{int.class}, new Object[]{mode});
                if (!canActivate || cooling) continue;
                faceTarget(mirror, target);
                if (!startMirrorSkill(storage, instance, selected.keyNumber(), mode)) continue;
                int maxHeld = invokeInt(instance, "getMaxHeldTime", new Class<?>[]{LivingEntity.class}, new Object[]{mirror}, 1);
                // Hold time follows the skill's maximum, capped at 40 ticks; a maximum of zero or
                // less, or one that cannot be read, gives 1 tick.
                int holdTicks = maxHeld <= 0 ? 1 : Math.min(maxHeld, 40);
                ACTIVE_MIRROR_CASTS.put(mirror.getUUID(),
                        new MirrorCast(storage, instance, selected.keyNumber(), mode, now + holdTicks));
                return;
            }
        }
        mirror.getPersistentData().putLong(NEXT_CAST_AT_KEY, now + 40L);
    }

    /**
     * Looks up the entity's skill storage through the skills API by reflection; any failure logs
     * the bridge warning once and yields null.
     */
    private static Object mirrorSkillStorage(LivingEntity entity) {
        try {
            Class<?> apiClass = Class.forName("io.github.manasmods.manascore.skill.api.SkillAPI");
            return apiClass.getMethod("getSkillsFrom", LivingEntity.class).invoke(null, entity);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            warnMirrorSkillBridgeOnce(exception);
            return null;
        }
    }

    /**
     * Collects the player's learned skills whose id can be read, whose tier is not sealed and
     * which declare a combat activation, shuffles them with the mirror's random, then learns them
     * onto the mirror until three are kept. A learned skill that the trial rules seal on the
     * mirror is not recorded and takes no slot. Earlier selection keys are cleared first; ids go
     * under consecutive indices, with the count and ready flag written last.
     */
    private static void selectAndLearnMirrorCombatSkills(ServerPlayer player, Mob mirror) {
        Object playerStorage = mirrorSkillStorage(player);
        Object mirrorStorage = mirrorSkillStorage(mirror);
        List<MirrorCombatCandidate> candidates = new ArrayList<>();
        for (Object instance : learnedSkillInstances(playerStorage)) {
            ResourceLocation id = skillInstanceId(instance);
            // Skip sealed skill tiers and skills without a combat activation.
            if (id != null && !ReincarnationTrialRules.isSealedSkillTier(instance)
                    && hasCombatActivation(instance)) {
                candidates.add(new MirrorCombatCandidate(id, instance));
            }
        }
        Collections.shuffle(candidates, new Random(mirror.getRandom().nextLong()));
        for (int index = 0; index < MIRROR_COMBAT_SKILL_LIMIT; index++) {
            mirror.getPersistentData().remove(SELECTED_SKILL_ID_PREFIX + index);
        }
        List<ResourceLocation> selectedIds = new ArrayList<>();
        for (MirrorCombatCandidate candidate : candidates) {
            if (selectedIds.size() >= MIRROR_COMBAT_SKILL_LIMIT) {
                break;
            }
            Object learned = learnMirrorSkill(mirrorStorage, candidate.instance(), candidate.id());
            if (learned != null && !ReincarnationTrialRules.sealsActiveSkill(learned, mirror)) {
                int index = selectedIds.size();
                mirror.getPersistentData().putString(SELECTED_SKILL_ID_PREFIX + index, candidate.id().toString());
                selectedIds.add(candidate.id());
            }
        }
        mirror.getPersistentData().putInt(SELECTED_SKILL_COUNT_KEY, selectedIds.size());
        mirror.getPersistentData().putBoolean(SKILL_SELECTION_READY_KEY, true);
        if (selectedIds.isEmpty()) {
            TensuraAllTheAdventure.LOGGER.warn("Reincarnation mirror for {} found no transferable active combat skills.",
                    player.getGameProfile().getName());
        } else {
            TensuraAllTheAdventure.LOGGER.info("Reincarnation mirror for {} learned combat skills: {}",
                    player.getGameProfile().getName(), selectedIds);
        }
    }

    /**
     * Runs the one-time selection if needed, then resolves the stored ids against the mirror's
     * current skills. The count is clamped to 0 to 3, and ids that no longer parse or resolve, or
     * whose skill is now sealed, are skipped. Each result's key number is its selection index, so
     * it stays the same when earlier entries are skipped.
     */
    private static List<MirrorCombatSkill> selectedMirrorCombatSkills(Object storage, Mob mirror, ServerPlayer owner) {
        if (!mirror.getPersistentData().getBoolean(SKILL_SELECTION_READY_KEY)) {
            selectAndLearnMirrorCombatSkills(owner, mirror);
        }
        Map<ResourceLocation, Object> learned = learnedSkillsById(storage);
        int count = Math.min(MIRROR_COMBAT_SKILL_LIMIT,
                Math.max(0, mirror.getPersistentData().getInt(SELECTED_SKILL_COUNT_KEY)));
        List<MirrorCombatSkill> result = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            ResourceLocation id = ResourceLocation.tryParse(
                    mirror.getPersistentData().getString(SELECTED_SKILL_ID_PREFIX + index));
            Object instance = id == null ? null : learned.get(id);
            if (instance != null && !ReincarnationTrialRules.sealsActiveSkill(instance, mirror)) {
                result.add(new MirrorCombatSkill(instance, index));
            }
        }
        return result;
    }

    /**
     * Returns a mutable copy of the storage's learned-skill collection, or an empty list when
     * storage is null, the call fails or the result is not a collection.
     */
    private static List<Object> learnedSkillInstances(Object storage) {
        if (storage == null) return List.of();
        try {
            Object learned = storage.getClass().getMethod("getLearnedSkills").invoke(storage);
            return learned instanceof Collection<?> collection ? new ArrayList<>(collection) : List.of();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            warnMirrorSkillBridgeOnce(exception);
            return List.of();
        }
    }

    /**
     * Returns the mirror's existing instance if that id is already learned. Otherwise it copies
     * the source instance, zeroes the cooldown of each mode, and calls the first public
     * two-argument learnSkill that accepts the copy and a Component, passing an empty component.
     * The result is looked up again by id, so null means no matching method was found or the skill
     * did not appear.
     */
    private static Object learnMirrorSkill(Object storage, Object source, ResourceLocation id) {
        if (storage == null || source == null || id == null) return null;
        Object existing = learnedSkillsById(storage).get(id);
        if (existing != null) return existing;
        try {
            Object copy = source.getClass().getMethod("copy").invoke(source);
            int modes = Math.max(1, invokeInt(copy, "getModes", 1));
            var clearCooldown = copy.getClass().getMethod("setCoolDown", int.class, int.class);
            for (int mode = 0; mode < modes; mode++) clearCooldown.invoke(copy, mode, 0);
            Object silentSource = Component.empty();
            for (var method : storage.getClass().getMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                if (!method.getName().equals("learnSkill") || parameters.length != 2
                        || !parameters[0].isInstance(copy) || !parameters[1].isInstance(silentSource)) {
                    continue;
                }
                method.invoke(storage, copy, silentSource);
                return learnedSkillsById(storage).get(id);
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            TensuraAllTheAdventure.LOGGER.debug("Could not transfer combat skill {} to a Reincarnation mirror.", id, exception);
            return null;
        }
    }

    /**
     * True when the instance or its underlying skill overrides one of the activation hooks; if
     * getSkill fails, the skill counts as having none.
     */
    private static boolean hasCombatActivation(Object instance) {
        try {
            Object skill = instance.getClass().getMethod("getSkill").invoke(instance);
            return declaresCombatActivation(instance) || declaresCombatActivation(skill);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            return false;
        }
    }

    /**
     * Scans public methods for onPressed, onHeld, onRelease or canBeToggled and ignores those
     * declared on the two base API types, so only a class that overrides one of them counts.
     */
    private static boolean declaresCombatActivation(Object target) {
        if (target == null) return false;
        for (var method : target.getClass().getMethods()) {
            String name = method.getName();
            if (name.equals("onPressed") || name.equals("onHeld")
                    || name.equals("onRelease") || name.equals("canBeToggled")) {
                String owner = method.getDeclaringClass().getName();
                if (owner.equals("io.github.manasmods.manascore.skill.api.ManasSkill")
                        || owner.equals("io.github.manasmods.manascore.skill.api.ManasSkillInstance")) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each learned instance by its skill id; instances whose id cannot be read are left out,
     * and a later instance with the same id replaces an earlier one.
     */
    private static Map<ResourceLocation, Object> learnedSkillsById(Object storage) {
        if (storage == null) return Map.of();
        try {
            Object learned = storage.getClass().getMethod("getLearnedSkills").invoke(storage);
            if (!(learned instanceof Collection<?> instances)) return Map.of();
            Map<ResourceLocation, Object> result = new HashMap<>();
            for (Object instance : instances) {
                ResourceLocation id = skillInstanceId(instance);
                if (id != null && instance != null) {
                    result.put(id, instance);
                }
            }
            return result;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            warnMirrorSkillBridgeOnce(exception);
            return Map.of();
        }
    }

    /**
     * Null when getSkillId is missing, throws, or does not return a ResourceLocation.
     */
    private static ResourceLocation skillInstanceId(Object instance) {
        try {
            Object id = instance.getClass().getMethod("getSkillId").invoke(instance);
            return id instanceof ResourceLocation resourceLocation ? resourceLocation : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Calls the first public three-argument startHoldSkill whose first parameter accepts the
     * instance, passing key number and mode; only a Boolean true result counts as started.
     */
    private static boolean startMirrorSkill(Object storage, Object instance, int keyNumber, int mode) {
        try {
            for (var method : storage.getClass().getMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                if (method.getName().equals("startHoldSkill") && parameters.length == 3
                        && parameters[0].isInstance(instance)) {
                    return Boolean.TRUE.equals(method.invoke(storage, instance, keyNumber, mode));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            warnMirrorSkillBridgeOnce(exception);
        }
        return false;
    }

    /**
     * Calls the first public four-argument handleSkillRelease whose first parameter accepts the
     * instance, with false as the last argument; failures only log the one-time warning.
     */
    private static void releaseMirrorSkill(MirrorCast cast) {
        try {
            for (var method : cast.storage().getClass().getMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                if (method.getName().equals("handleSkillRelease") && parameters.length == 4
                        && parameters[0].isInstance(cast.instance())) {
                    method.invoke(cast.storage(), cast.instance(), cast.keyNumber(), cast.mode(), false);
                    return;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            warnMirrorSkillBridgeOnce(exception);
        }
    }

    private static int invokeInt(Object target, String method, int fallback) {
        return invokeInt(target, method, new Class<?>[0], new Object[0], fallback);
    }

    /**
     * Calls a public method by name and parameter types; a Number result is truncated with
     * intValue, and any other result or a thrown exception yields the fallback.
     */
    private static int invokeInt(Object target, String method, Class<?>[] parameterTypes, Object[] arguments, int fallback) {
        try {
            Object result = target.getClass().getMethod(method, parameterTypes).invoke(target, arguments);
            return result instanceof Number number ? number.intValue() : fallback;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Only a Boolean true result counts; null, other values and exceptions give false.
     */
    private static boolean invokeBoolean(Object target, String method, Class<?>[] parameterTypes, Object[] arguments) {
        try {
            return Boolean.TRUE.equals(target.getClass().getMethod(method, parameterTypes).invoke(target, arguments));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Turns the mirror's look control toward the target with limits of 90 degrees of yaw and pitch
     * per update.
     */
    private static void faceTarget(Mob mirror, LivingEntity target) {
        mirror.getLookControl().setLookAt(target, 90.0F, 90.0F);
    }

    /**
     * The flag is static, so after the first warning later bridge failures are not logged again
     * while the server keeps running.
     */
    private static void warnMirrorSkillBridgeOnce(Throwable exception) {
        if (!mirrorSkillBridgeWarningLogged) {
            mirrorSkillBridgeWarningLogged = true;
            TensuraAllTheAdventure.LOGGER.warn("Could not operate the Reincarnation mirror's combat-skill AI.", exception);
        }
    }

    /**
     * Finds the first public one-parameter setProfile on the mirror and builds its argument
     * through that parameter type's constructor taking the player's GameProfile. If no such method
     * exists nothing happens, and reflective failures are logged without stopping mirror creation.
     */
    private static void copyProfile(ServerPlayer player, Mob mirror) {
        try {
            Method setter = null;
            for (Method method : mirror.getClass().getMethods()) {
                if (method.getName().equals("setProfile") && method.getParameterCount() == 1) {
                    setter = method;
                    break;
                }
            }
            if (setter == null) {
                return;
            }
            Class<?> profileType = setter.getParameterTypes()[0];
            Constructor<?> constructor = profileType.getConstructor(GameProfile.class);
            setter.invoke(mirror, constructor.newInstance(player.getGameProfile()));
        } catch (ReflectiveOperationException | LinkageError exception) {
            TensuraAllTheAdventure.LOGGER.warn("Could not copy the Reincarnation Trial player's skin.", exception);
        }
    }

    /**
     * Calls the clone's non-public copyStatsAndSkills with the player, the NONE constant of its
     * copy-skill enum and true. A failure is logged and the mirror keeps whatever stats it had.
     */
    private static void copyStatsWithoutSkills(ServerPlayer player, Mob mirror) {
        try {
            Class<?> copyEnum = Class.forName("io.github.manasmods.tensura.entity.human.CloneEntity$CopySkill");
            Object noSkills = Enum.valueOf((Class<Enum>) copyEnum.asSubclass(Enum.class), "NONE");
            Method copyStats = mirror.getClass().getDeclaredMethod("copyStatsAndSkills", LivingEntity.class, copyEnum, boolean.class);
            copyStats.setAccessible(true);
            copyStats.invoke(mirror, player, noSkills, true);
        } catch (ReflectiveOperationException | LinkageError exception) {
            TensuraAllTheAdventure.LOGGER.warn("Could not copy the Reincarnation Trial player's stats and race.", exception);
        }
    }

    /**
     * Sets the mirror's attributes from the player's current values times reset-based multipliers,
     * with damage also multiplied by the player's outgoing damage multiplier from
     * AdventurePlayerData. Both degradation attributes are set to 1. The mirror's EP is the
     * player's times the resource multiplier, and its spiritual health, magicules and aura are
     * filled to the new maximums. With 0 resets every multiplier is 1, so the mirror matches the
     * player.
     */
    private static void applyMirrorScaling(ServerPlayer player, Mob mirror, int resetCount) {
        double health = healthMultiplier(resetCount);
        double spiritual = spiritualMultiplier(resetCount);
        double damage = damageMultiplier(resetCount);
        double speed = speedMultiplier(resetCount);
        double resources = resourceMultiplier(resetCount);

        setEffectiveAttributeValue(mirror, Attributes.MAX_HEALTH,
                player.getAttributeValue(Attributes.MAX_HEALTH) * health, MIRROR_HEALTH_SCALING);
        setEffectiveAttributeValue(mirror, Attributes.ATTACK_DAMAGE,
                player.getAttributeValue(Attributes.ATTACK_DAMAGE) * AdventurePlayerData.legacyOutgoingDamageMultiplier(player) * damage,
                MIRROR_DAMAGE_SCALING);
        setEffectiveAttributeValue(mirror, Attributes.MOVEMENT_SPEED,
                player.getAttributeValue(Attributes.MOVEMENT_SPEED) * speed, MIRROR_SPEED_SCALING);
        setEffectiveAttributeValue(mirror, TensuraAttributes.MAX_SPIRITUAL_HEALTH,
                player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * spiritual, MIRROR_SHP_SCALING);
        setEffectiveAttributeValue(mirror, TensuraAttributes.MAX_MAGICULE,
                player.getAttributeValue(TensuraAttributes.MAX_MAGICULE) * resources, MIRROR_MAGICULE_SCALING);
        setEffectiveAttributeValue(mirror, TensuraAttributes.MAX_AURA,
                player.getAttributeValue(TensuraAttributes.MAX_AURA) * resources, MIRROR_AURA_SCALING);
        setEffectiveAttributeValue(mirror, TensuraAttributes.RESISTANCE_DEGRADATION, 1.0D, MIRROR_RESISTANCE_BYPASS);
        setEffectiveAttributeValue(mirror, TensuraAttributes.LAW_DEGRADATION, 1.0D, MIRROR_LAW_BYPASS);

        IExistence playerExistence = TensuraStorages.getExistenceFrom(player);
        IExistence mirrorExistence = TensuraStorages.getExistenceFrom(mirror);
        mirrorExistence.setEP(playerExistence.getEP() * resources);
        mirrorExistence.setSpiritualHealth(mirror.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        mirrorExistence.setMagicule(mirror.getAttributeValue(TensuraAttributes.MAX_MAGICULE));
        mirrorExistence.setAura(mirror.getAttributeValue(TensuraAttributes.MAX_AURA));
        mirrorExistence.markDirty();
    }

    /**
     * Brings the attribute to the target value with a transient total-multiplier modifier
     * relative to its current value; when the current value is zero, the base value is set instead.
     */
    private static void setEffectiveAttributeValue(Mob mob, Holder<Attribute> attribute, double targetValue,
                                                   ResourceLocation modifierId) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance == null || !Double.isFinite(targetValue)) {
            return;
        }
        // Removing the earlier modifier first makes the current value exclude it, so repeated
        // calls do not compound. With current 20 and target 30, the modifier is 30 / 20 - 1 = 0.5,
        // giving 20 × 1.5 = 30; negative targets become 0.
        if (instance.getModifier(modifierId) != null) {
            instance.removeModifier(modifierId);
        }
        double target = Math.max(0.0D, targetValue);
        double current = instance.getValue();
        // A near-zero current value cannot be scaled by a ratio, so the base value is set directly
        // and no modifier is added.
        if (current <= 1.0E-9D) {
            instance.setBaseValue(target);
            return;
        }
        instance.addTransientModifier(new AttributeModifier(modifierId, target / current - 1.0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Adds 1 to both degradation attributes on the entity, replacing an earlier modifier with the
     * same id.
     */
    private static void applyBypassModifiers(LivingEntity entity) {
        replaceTransientModifier(entity, TensuraAttributes.RESISTANCE_DEGRADATION, RESISTANCE_BYPASS_MODIFIER, 1.0D);
        replaceTransientModifier(entity, TensuraAttributes.LAW_DEGRADATION, LAW_BYPASS_MODIFIER, 1.0D);
    }

    /**
     * The existing modifier with this id is removed first, so the entity ends up with exactly one.
     */
    private static void replaceTransientModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double amount) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        if (instance.getModifier(id) != null) {
            instance.removeModifier(id);
        }
        instance.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    private static void removeBypassModifiers(LivingEntity entity) {
        removeModifier(entity, TensuraAttributes.RESISTANCE_DEGRADATION, RESISTANCE_BYPASS_MODIFIER);
        removeModifier(entity, TensuraAttributes.LAW_DEGRADATION, LAW_BYPASS_MODIFIER);
    }

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null && instance.getModifier(id) != null) {
            instance.removeModifier(id);
        }
    }

    /**
     * Adds 5% per reset for the first ten resets and 2% per reset after that: 12 resets give 1 +
     * 0.50 + 0.04 = 1.54. Negative counts act as 0.
     */
    private static double healthMultiplier(int resetCount) {
        int capped = Math.min(10, Math.max(0, resetCount));
        return 1.0D + (capped * 0.05D) + (Math.max(0, resetCount - 10) * 0.02D);
    }

    /**
     * Adds 3% per reset for the first ten resets and 2% per reset after that: 12 resets give 1.34.
     */
    private static double spiritualMultiplier(int resetCount) {
        int capped = Math.min(10, Math.max(0, resetCount));
        return 1.0D + (capped * 0.03D) + (Math.max(0, resetCount - 10) * 0.02D);
    }

    /**
     * Adds 1% per reset with no cap; 12 resets give 1.12.
     */
    private static double damageMultiplier(int resetCount) {
        return 1.0D + (Math.max(0, resetCount) * 0.01D);
    }

    /**
     * Adds 3% per reset for the first ten resets and 1% per reset after that: 12 resets give 1.32.
     */
    private static double resourceMultiplier(int resetCount) {
        int capped = Math.min(10, Math.max(0, resetCount));
        return 1.0D + (capped * 0.03D) + (Math.max(0, resetCount - 10) * 0.01D);
    }

    /**
     * Adds 1% per reset, counting at most ten resets, so the result never exceeds 1.10.
     */
    private static double speedMultiplier(int resetCount) {
        return 1.0D + Math.min(10, Math.max(0, resetCount)) * 0.01D;
    }

    /**
     * Applied each call to the player and every enemy. Gravity is restored and levitation and slow
     * falling are removed, except that a mirror in a MirrorBossCombat leap keeps its gravity
     * setting. Healing effects and absorption are stripped, and players lose elytra gliding and
     * flight.
     */
    private static void enforceArenaRules(LivingEntity entity, ReincarnationTrialState state) {
        boolean choreographedLeap = entity instanceof Mob mob
                && isMirror(mob)
                && MirrorBossCombat.isLeaping(mob, entity.level().getGameTime());
        if (!choreographedLeap) {
            entity.setNoGravity(false);
        }
        entity.removeEffect(MobEffects.LEVITATION);
        entity.removeEffect(MobEffects.SLOW_FALLING);

        // Keep ordinary and TenSura-scaled healing closed for the whole arena fight.
        entity.removeEffect(MobEffects.ABSORPTION);
        entity.removeEffect(MobEffects.REGENERATION);
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_REGENERATION));
        entity.setAbsorptionAmount(0.0F);

        if (entity instanceof ServerPlayer player) {
            player.stopFallFlying();
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }

        // An entity beyond COMBAT_RADIUS is teleported inward to 30.25 blocks along its own
        // bearing. One above the height limit (2.65 above arena Y, or 7 during a leap) drops to
        // the floor at min(30.25, its distance): 40 east lands 30.25 east, while 10 east and too
        // high lands 10 east. The 0.001 length floor avoids dividing by zero at the exact center.
        double dx = entity.getX() - (state.arenaX() + 0.5D);
        double dz = entity.getZ() - (state.arenaZ() + 0.5D);
        boolean outsideFloor = dx * dx + dz * dz > COMBAT_RADIUS * COMBAT_RADIUS;
        boolean climbedWall = entity.getY() > state.arenaY() + (choreographedLeap ? 7.0D : 2.65D);
        if (outsideFloor || climbedWall) {
            double length = Math.max(0.001D, Math.sqrt(dx * dx + dz * dz));
            double radius = outsideFloor ? COMBAT_RADIUS - 2.0D : Math.min(COMBAT_RADIUS - 2.0D, length);
            entity.teleportTo(state.arenaX() + 0.5D + dx / length * radius,
                    state.arenaY() + 1.05D,
                    state.arenaZ() + 0.5D + dz / length * radius);
            entity.setDeltaMovement(Vec3.ZERO);
            entity.fallDistance = 0.0F;
            if (entity instanceof Mob mob) {
                mob.getNavigation().stop();
            }
            return;
        }
        Vec3 movement = entity.getDeltaMovement();
        // Within the bounds, an entity more than 1.25 above arena Y, or rising faster than 0.08
        // per tick, is pushed down at 0.35 per tick and its fall distance reset, which cuts off
        // jumps and ascents without building up fall damage.
        if (!choreographedLeap && (entity.getY() > state.arenaY() + 1.25D || movement.y > 0.08D)) {
            entity.setDeltaMovement(movement.x, -0.35D, movement.z);
            entity.fallDistance = 0.0F;
        }
    }

    private static void buildArena(ServerLevel level, BlockPos center) {
        MirrorArenaBuilder.build(level, center);
    }

    /**
     * Each UUID half is folded to an int with Long.hashCode and mapped with floorMod to a cell
     * index from -6000 to 5999, so centers lie on multiples of 192 between -1,152,000 and
     * 1,151,808 on X and Z, at Y 72. A given UUID always gets the same center.
     */
    private static BlockPos arenaCenter(UUID uuid) {
        long least = uuid.getLeastSignificantBits();
        long most = uuid.getMostSignificantBits();
        int cellX = Math.floorMod(Long.hashCode(most), 12000) - 6000;
        int cellZ = Math.floorMod(Long.hashCode(least), 12000) - 6000;
        return new BlockPos(cellX * CELL_SPACING, ARENA_Y, cellZ * CELL_SPACING);
    }

    private static UUID ownerUuid(Entity entity) {
        return entity != null && entity.getPersistentData().hasUUID(OWNER_KEY)
                ? entity.getPersistentData().getUUID(OWNER_KEY) : null;
    }

    private static boolean isCreative(ServerPlayer player) {
        return player.gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    /**
     * Clears any session data, removes the bypass modifiers, and sends the player to the last
     * recorded position, or to spawn without restoring resources when none is known.
     */
    private static void expelUnauthorized(ServerPlayer player) {
        AdventurePlayerData.clearReincarnationTrialSession(player);
        returnToLastSafeLocation(player);
        player.sendSystemMessage(Component.translatable(
                        "message.tensura_all_the_adventure.reincarnation.trial_unauthorized")
                .withStyle(ChatFormatting.RED));
    }

    private static void rememberSafeLocation(ServerPlayer player) {
        LAST_SAFE_LOCATIONS.put(player.getUUID(), new ReturnPoint(
                player.level().dimension(), player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot()));
    }

    /**
     * A saved point is used only if its dimension is loaded; otherwise the player goes to spawn
     * with an inactive state, so no pre-trial values are written back.
     */
    private static void returnToLastSafeLocation(ServerPlayer player) {
        removeBypassModifiers(player);
        ReturnPoint point = LAST_SAFE_LOCATIONS.get(player.getUUID());
        ServerLevel destinationLevel = point == null ? null : player.server.getLevel(point.dimension());
        if (destinationLevel != null && point != null) {
            player.teleportTo(destinationLevel, point.x(), point.y(), point.z(),
                    Set.of(), point.yaw(), point.pitch());
            player.setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Fall back to spawn when no safe location is known.
        returnToSpawn(player, ReincarnationTrialState.inactive());
    }

    /**
     * Uses the player's respawn dimension and position when both exist, else the overworld's
     * shared spawn at angle 0. Pre-trial health (capped at the current maximum), food, spiritual
     * health, magicules and aura are written back only when the given state is active.
     */
    private static void returnToSpawn(ServerPlayer player, ReincarnationTrialState state) {
        removeBypassModifiers(player);
        MinecraftServer server = player.server;
        ServerLevel destination = server.getLevel(player.getRespawnDimension());
        BlockPos position = player.getRespawnPosition();
        float angle = player.getRespawnAngle();
        if (destination == null || position == null) {
            destination = server.overworld();
            position = destination.getSharedSpawnPos();
            angle = 0.0F;
        }
        player.teleportTo(destination, position.getX() + 0.5D, position.getY() + 0.25D,
                position.getZ() + 0.5D, Set.of(), angle, 0.0F);
        player.setDeltaMovement(Vec3.ZERO);
        if (state.active()) {
            player.setHealth(Math.min(player.getMaxHealth(), state.preTrialHealth()));
            player.getFoodData().setFoodLevel(state.preTrialFood());
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            existence.setSpiritualHealth(state.preTrialSpiritualHealth());
            existence.setMagicule(state.preTrialMagicules());
            existence.setAura(state.preTrialAura());
            existence.markDirty();
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("tensura_all_the_adventure", path);
    }

    /**
     * Dimension, position and rotation captured by rememberSafeLocation.
     */
    private record ReturnPoint(ResourceKey<Level> dimension, double x, double y, double z,
                               float yaw, float pitch) {
    }

    /**
     * A started hold cast: the storage and instance it began on, its key number and mode, and the
     * game tick at which it is released.
     */
    private record MirrorCast(Object storage, Object instance, int keyNumber, int mode, long releaseAt) {
    }

    /**
     * A player skill eligible for the mirror, kept with its id.
     */
    private record MirrorCombatCandidate(ResourceLocation id, Object instance) {
    }

    /**
     * keyNumber is the skill's index in the mirror's stored selection and is passed to the start
     * and release calls.
     */
    private record MirrorCombatSkill(Object instance, int keyNumber) {
    }
}
