/*
 * Runs a player's multi-wave rank promotion trial. It spawns tagged, strengthened mobs around the
 * arena origin stored in the player's RankTrialState, keeps them aimed at their owner, and tears
 * everything down when the trial completes, fails or is cancelled. maintain is the driver: it
 * checks the dimension, re-aims the wave that is still alive, counts calls in which some wave mobs
 * cannot be found and cancels after a configured count, and spawns the next wave once the stored
 * game time is reached. Wave makeup comes from fixed per-rank tables scaled by config, and
 * createTrialMob places, tags, buffs and adds each mob. Persistent-data tags written by mark let
 * matchesTrial tie a mob to one owner, rank and wave. The trial state itself is read and changed
 * only through AdventurePlayerData.
 */
package com.lanbetro.tensuraalltheadventure.encounter;

import com.lanbetro.tensuraalltheadventure.TensuraAllTheAdventure;
import com.lanbetro.tensuraalltheadventure.config.GameplayConfig;
import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;
import com.lanbetro.tensuraalltheadventure.data.RankTrialState;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.joml.Vector3f;

public final class RankTrialManager {
    /**
     * Name of the scoreboard team that createTrialMob puts every spawned trial mob into;
     * addToHologramTeam creates the team on first use.
     */
    public static final String HOLOGRAM_TEAM_NAME = "taa_trial_holo";

    /**
     * Persistent-data keys written by mark and read back by isTrialMob, isTrialBoss, matchesTrial
     * and ownerUuid, so renaming a key leaves already-spawned mobs unrecognised.
     */
    private static final String TRIAL_MOB_KEY = "tensura_all_the_adventure:rank_trial_mob";
    private static final String TRIAL_BOSS_KEY = "tensura_all_the_adventure:rank_trial_boss";
    private static final String OWNER_KEY = "tensura_all_the_adventure:rank_trial_owner";
    private static final String RANK_KEY = "tensura_all_the_adventure:rank_trial_rank";
    private static final String WAVE_KEY = "tensura_all_the_adventure:rank_trial_wave";
    /**
     * Random ring positions tried per placement in findSpawnPosition; each try also scans up to
     * SPAWN_VERTICAL_SEARCH blocks above and below the origin height.
     */
    private static final int SPAWN_ATTEMPTS_PER_MOB = 30;
    private static final int SPAWN_VERTICAL_SEARCH = 24;
    /**
     * Light-blue dust drawn around each trial mob by emitHologramParticles.
     */
    private static final DustParticleOptions HOLOGRAM_DUST =
            new DustParticleOptions(new Vector3f(0.20F, 0.70F, 1.00F), 1.05F);
    /**
     * Per-owner count of maintain calls in which some bound wave mob was not found loaded and
     * alive; held only in memory, shared by all players, and reset whenever all targets are found,
     * the wave is empty or the trial ends.
     */
    private static final Map<UUID, Integer> MISSING_TARGET_SECONDS = new HashMap<>();

    private RankTrialManager() {
    }

    /**
     * Advances one owner's trial by one step and returns the result of the action taken: false
     * when nothing happened, otherwise the result of fail, PromotionTrialArena.recoverStranded,
     * cancelUnavailable or spawnWave.
     */
    public static boolean maintain(ServerPlayer owner) {
        RankTrialState state = AdventurePlayerData.rankTrialState(owner);
        if (!state.active()) {
            MISSING_TARGET_SECONDS.remove(owner.getUUID());
            return false;
        }
        // The state stores the arena dimension as a resource-location string, so being in any
        // other dimension fails the trial at once, whatever the wave.
        if (!state.dimensionId().equals(owner.level().dimension().location().toString())) {
            return fail(owner,
                    Component.translatable("message.tensura_all_the_adventure.rank_trial.reason_dimension"));
        }

        // A non-empty UUID list means a wave is in progress; every loaded member is re-protected,
        // re-aimed at the owner and marked with particles on each call, so a target that lost
        // aggro is pulled back onto the owner.
        if (!state.entityUuids().isEmpty()) {
            List<Mob> loaded = loadedTargets(owner, state);
            loaded.forEach(mob -> {
                GuildEncounterProtection.prepare(mob);
                mob.setTarget(owner);
                emitHologramParticles(owner.serverLevel(), mob);
            });
            // The missing count is reset only when every bound UUID resolves to a live, matching
            // mob in the owner's level; a mob in another level, in an unloaded chunk, or dead but
            // not yet recorded counts as missing.
            if (loaded.size() == state.entityUuids().size()) {
                MISSING_TARGET_SECONDS.remove(owner.getUUID());
                return PromotionTrialArena.recoverStranded(owner, state, loaded);
            }
            // Each incomplete call adds one; with a configured limit of 30, for example, the 30th
            // incomplete call in a row cancels the deployment, while any complete call resets the
            // count to zero.
            int missing = MISSING_TARGET_SECONDS.merge(owner.getUUID(), 1, Integer::sum);
            if (missing < GameplayConfig.PROMOTION_MISSING_SECONDS.get()) return false;
            return cancelUnavailable(owner);
        }

        // An empty list means the previous wave was cleared; the next wave waits until the game
        // time reaches nextWaveAt, and nothing spawns past TOTAL_WAVES.
        MISSING_TARGET_SECONDS.remove(owner.getUUID());
        if (owner.serverLevel().getGameTime() < state.nextWaveAt()) return false;
        int wave = state.wave() + 1;
        return wave <= RankTrialState.TOTAL_WAVES && spawnWave(owner, state, wave);
    }

    /**
     * The arena begins only after the player data accepted the new trial, so a refused start
     * leaves no arena behind.
     */
    public static boolean start(ServerPlayer player) {
        if (!AdventurePlayerData.startRankTrial(player)) return false;
        PromotionTrialArena.begin(player);
        return true;
    }

    /**
     * Returns the owner when this death was counted for their current wave, and null for non-trial
     * mobs, non-server levels, unparsable owner tags, offline owners, or mobs from a stale wave or
     * trial.
     */
    public static ServerPlayer recordTrialMobDeath(LivingEntity victim) {
        if (!isTrialMob(victim) || !(victim.level() instanceof ServerLevel level)) {
            return null;
        }
        UUID ownerUuid = ownerUuid(victim);
        if (ownerUuid == null) {
            return null;
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerUuid);
        if (owner == null) {
            return null;
        }
        RankTrialState state = AdventurePlayerData.rankTrialState(owner);
        if (!matchesTrial(victim, owner, state)) {
            return null;
        }
        if (AdventurePlayerData.recordRankTrialMobDeath(owner, victim.getUUID())) {
            // State is read again after recording because this death may have completed the trial;
            // only then are the arena, the missing count and all promotion phase keys cleared.
            if (!AdventurePlayerData.rankTrialState(owner).active()) {
                PromotionTrialArena.close(owner);
                MISSING_TARGET_SECONDS.remove(owner.getUUID());
                GuildEncounterSpawns.clearPrefix(owner, "promotion/");
            }
            return owner;
        }
        return null;
    }

    /**
     * Discards the wave using UUIDs read before the state is failed, clears the shared tracking
     * and the arena, and returns what failRankTrial returns; with no active trial it does nothing
     * and returns false.
     */
    public static boolean fail(ServerPlayer owner, Component reason) {
        RankTrialState state = AdventurePlayerData.rankTrialState(owner);
        if (!state.active()) return false;
        removeTrialMobs(owner, state.entityUuids());
        MISSING_TARGET_SECONDS.remove(owner.getUUID());
        GuildEncounterSpawns.clearPrefix(owner, "promotion/");
        PromotionTrialArena.close(owner);
        return AdventurePlayerData.failRankTrial(owner, reason);
    }

    /**
     * Same teardown as fail, but it works on the state passed in and never calls
     * AdventurePlayerData to end the trial.
     */
    public static void clearForReincarnation(ServerPlayer owner, RankTrialState state) {
        if (!state.active()) return;
        removeTrialMobs(owner, state.entityUuids());
        MISSING_TARGET_SECONDS.remove(owner.getUUID());
        GuildEncounterSpawns.clearPrefix(owner, "promotion/");
        PromotionTrialArena.close(owner);
    }

    /**
     * True only for a tagged trial mob that belongs to the owner's active trial, rank and current
     * wave.
     */
    public static boolean isCurrentTrialMob(Entity entity, ServerPlayer owner) {
        return isTrialMob(entity) && matchesTrial(entity, owner, AdventurePlayerData.rankTrialState(owner));
    }

    public static boolean isTrialMob(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(TRIAL_MOB_KEY);
    }

    /**
     * The boss flag counts only on mobs that also carry the trial flag.
     */
    public static boolean isTrialBoss(Entity entity) {
        return isTrialMob(entity) && entity.getPersistentData().getBoolean(TRIAL_BOSS_KEY);
    }

    /**
     * Same teardown as fail, but it ends with cancelRankTrialDeployment instead of a failure;
     * maintain calls it after too many incomplete checks, and deploymentFailed calls it after a
     * failed spawn.
     */
    public static boolean cancelUnavailable(ServerPlayer owner) {
        RankTrialState state = AdventurePlayerData.rankTrialState(owner);
        if (!state.active()) return false;
        removeTrialMobs(owner, state.entityUuids());
        MISSING_TARGET_SECONDS.remove(owner.getUUID());
        GuildEncounterSpawns.clearPrefix(owner, "promotion/");
        PromotionTrialArena.close(owner);
        return AdventurePlayerData.cancelRankTrialDeployment(owner);
    }

    /**
     * Compares the attacker with the owner tag, so only the owning player counts, and a mob with
     * an absent or malformed tag matches nobody.
     */
    public static boolean isOwnerAttack(Entity trialMob, Entity attacker) {
        UUID ownerUuid = ownerUuid(trialMob);
        return ownerUuid != null
                && attacker instanceof ServerPlayer player
                && ownerUuid.equals(player.getUUID());
    }

    /**
     * Spawns a whole wave or none: any failure discards the mobs already added, and only a fully
     * spawned wave is bound to the player's state.
     */
    private static boolean spawnWave(ServerPlayer owner, RankTrialState state, int wave) {
        // The phase key is built from the rank's string form and the wave number under the
        // promotion/ prefix, which every teardown path clears.
        String wavePhaseKey = "promotion/" + state.challengedRank() + "/" + wave;
        // GuildEncounterSpawns gates each attempt by phase key; when it is not ready, nothing
        // spawns and the call returns false.
        if (!GuildEncounterSpawns.ready(owner, wavePhaseKey)) {
            return false;
        }

        List<TrialGroup> groups = scaledGroups(state.challengedRank(), wave);
        int waveAmount = groups.stream().mapToInt(TrialGroup::amount).sum();
        // Rejects waves that would spawn nothing or exceed the entity budget the state can hold,
        // such as waves past the tables in groups, which yield an empty list.
        if (groups.isEmpty() || waveAmount <= 0 || waveAmount > RankTrialState.MAX_TRIAL_ENTITIES) {
            return false;
        }
        List<Mob> spawned = new ArrayList<>(waveAmount);
        // The arena origin stored in the state is the centre of every spawn ring for this wave.
        BlockPos center = new BlockPos(state.originX(), state.originY(), state.originZ());
        for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
            TrialGroup group = groups.get(groupIndex);
            // groupIndex feeds the randomized pick, so each group in a wave gets its own stable
            // choice.
            EntityType<?> entityType = resolveEntityType(owner, state, wave, groupIndex, group);
            if (entityType == null) {
                // Mobs already spawned for this wave are discarded, so a partial wave never stays
                // in the world.
                spawned.forEach(Entity::discard);
                return deploymentFailed(owner, state, wavePhaseKey);
            }
            for (int index = 0; index < group.amount(); index++) {
                Mob mob = createTrialMob(owner, state.challengedRank(), wave,
                        entityType, center, group.boss());
                if (mob == null) {
                    spawned.forEach(Entity::discard);
                    return deploymentFailed(owner, state, wavePhaseKey);
                }
                spawned.add(mob);
            }
        }

        List<UUID> entityUuids = spawned.stream().map(Entity::getUUID).toList();
        // Binding stores the new UUIDs and wave number in the player data; if it is refused, the
        // mobs are removed and the phase is not marked as succeeded.
        if (!AdventurePlayerData.bindRankTrialWave(owner, wave, entityUuids)) {
            spawned.forEach(Entity::discard);
            return false;
        }
        GuildEncounterSpawns.succeeded(owner, wavePhaseKey);
        // On the last wave, the first mob flagged as boss is handed to the arena; bossGroups
        // yields one group with a count of 1, so there is at most one boss.
        if (wave == RankTrialState.TOTAL_WAVES) {
            spawned.stream().filter(RankTrialManager::isTrialBoss).findFirst()
                    .ifPresent(boss -> PromotionTrialArena.summonBoss(owner, boss));
        }

        ServerLevel level = owner.serverLevel();
        // Particle counts scale with the configured effect strength, with at least one each; for
        // example, 0.5 gives 35 fireworks and 45 crits, and 0 or less skips the particles but not
        // the horn.
        double effects = GameplayConfig.PROMOTION_EFFECTS.get();
        if (effects > 0) {
            level.sendParticles(ParticleTypes.FIREWORK,
                    center.getX() + 0.5D, center.getY() + 1.0D, center.getZ() + 0.5D,
                    Math.max(1, (int) Math.round(70.0D * effects)), 7.0D, 1.5D, 7.0D, 0.12D);
            level.sendParticles(ParticleTypes.CRIT,
                    center.getX() + 0.5D, center.getY() + 1.0D, center.getZ() + 0.5D,
                    Math.max(1, (int) Math.round(90.0D * effects)), 8.0D, 2.00D, 8.0D, 0.18D);
        }
        // Horn pitch rises with the wave as 0.88 + 0.05 × wave, so wave 1 plays at 0.93 and wave 4
        // at 1.08.
        level.playSound(null, center, SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE,
                1.80F, 0.88F + wave * 0.05F);
        owner.sendSystemMessage(Component.translatable(
                "message.tensura_all_the_adventure.rank_trial.wave_started",
                wave, RankTrialState.TOTAL_WAVES, waveAmount)
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        return true;
    }

    /**
     * Builds, places, tags, buffs and adds one trial mob, and returns null after discarding it on
     * any failure. Placement is redone after the dragon resize and after enhance, because both can
     * change the hitbox and the earlier spot may no longer fit inside the arena or be free of
     * collisions.
     */
    private static Mob createTrialMob(ServerPlayer owner, AdventureRank rank, int wave,
                                      EntityType<?> entityType, BlockPos center, boolean bossForm) {
        ServerLevel level = owner.serverLevel();
        Entity created = entityType.create(level);
        // Entity types that are not Mobs cannot be aimed or buffed this way, so they count as a
        // failed spawn.
        if (!(created instanceof Mob mob)) return null;
        BlockPos spawnPos = findSpawnPosition(level, owner, mob, center);
        if (spawnPos == null) {
            mob.discard();
            return null;
        }
        mob.moveTo(spawnPos.getX() + 0.5D, spawnPos.getY(), spawnPos.getZ() + 0.5D,
                owner.getRandom().nextFloat() * 360.0F, 0.0F);
        // The owner, rank, wave and boss tags set here are what matchesTrial later compares with
        // the state, so they must match the wave being spawned.
        mark(mob, owner, rank, wave, bossForm);
        if (!GuildEncounterSpawns.initialize(mob, level, spawnPos)) {
            mob.discard();
            return null;
        }
        if (configureOptionalBossForm(mob, bossForm)) {
            BlockPos resizedSpawn = findSpawnPosition(level, owner, mob, center);
            if (resizedSpawn == null) {
                mob.discard();
                return null;
            }
            mob.moveTo(resizedSpawn.getX() + 0.5D, resizedSpawn.getY(), resizedSpawn.getZ() + 0.5D,
                    mob.getYRot(), 0.0F);
        }
        // Stops piglins and hoglins from zombifying outside the Nether.
        preventDimensionalConversion(mob);
        enhance(mob, rank, wave, bossForm);
        // enhance can raise the SCALE attribute, so the hitbox is refreshed before the bounds and
        // collision check below.
        mob.refreshDimensions();
        if (!PromotionArenaBounds.of(AdventurePlayerData.rankTrialState(owner))
                .contains(mob.position(), mob.getBbWidth(), mob.getBbHeight())
                || !level.noCollision(mob)) {
            BlockPos finalPosition = findSpawnPosition(level, owner, mob, center);
            if (finalPosition == null) {
                mob.discard();
                return null;
            }
            mob.moveTo(finalPosition.getX() + 0.5D, finalPosition.getY(), finalPosition.getZ() + 0.5D,
                    mob.getYRot(), 0.0F);
        }
        // Runs after the last placement: the Tensura existence data is set so the mob drops no EP,
        // and a boss gets its spirit-health and EP floors.
        configureTrialExistence(mob, rank, bossForm);
        // Persistence keeps the mob from despawning, which would otherwise leave a bound UUID that
        // maintain counts as missing.
        mob.setPersistenceRequired();
        mob.setCanPickUpLoot(false);
        mob.setTarget(owner);
        // Collision is checked again because the mob may have been moved; addFreshEntity can also
        // refuse the entity, and either case discards it.
        if (!level.noCollision(mob) || !level.addFreshEntity(mob)) {
            mob.discard();
            return null;
        }
        addToHologramTeam(level, mob);
        emitHologramParticles(level, mob);
        return mob;
    }

    /**
     * Tries random points on a ring 10 to 22 blocks from the centre, in loaded chunks and inside
     * the world border, whose open ground fits the whole hitbox inside the arena bounds. The mob
     * is moved to each candidate it tests, so on failure it is left at the last tested spot.
     */
    private static BlockPos findSpawnPosition(ServerLevel level, ServerPlayer owner, Mob mob,
                                              BlockPos center) {
        for (int attempt = 0; attempt < SPAWN_ATTEMPTS_PER_MOB; attempt++) {
            double angle = owner.getRandom().nextDouble() * Math.PI * 2.0D;
            // For example, a roll of 0.5 at angle 0 puts the column 16 blocks east of the centre
            // block's middle.
            double distance = 10.0D + owner.getRandom().nextDouble() * 12.0D;
            int x = Mth.floor(center.getX() + 0.5D + Math.cos(angle) * distance);
            int z = Mth.floor(center.getZ() + 0.5D + Math.sin(angle) * distance);
            // Unloaded columns are skipped, not loaded.
            if (!level.hasChunkAt(new BlockPos(x, center.getY(), z))) continue;
            BlockPos candidate = findOpenGround(level, x, z, center.getY(), SPAWN_VERTICAL_SEARCH);
            if (candidate == null || !level.getWorldBorder().isWithinBounds(candidate)) continue;
            mob.moveTo(candidate.getX() + 0.5D, candidate.getY(), candidate.getZ() + 0.5D);
            // Arena bounds are read from the player state on every try; the full hitbox must fit
            // inside them and collide with nothing.
            if (PromotionArenaBounds.of(AdventurePlayerData.rankTrialState(owner))
                    .contains(mob.position(), mob.getBbWidth(), mob.getBbHeight())
                    && level.noCollision(mob)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Moves a current-wave mob to a fresh spot around the owner's block position, not the arena
     * origin. When no spot is found, the earlier position is restored, because findSpawnPosition
     * moved the mob while testing.
     */
    public static boolean recoverStrandedTarget(ServerPlayer owner, Mob mob) {
        if (!isCurrentTrialMob(mob, owner)) return false;
        Vec3 previous = mob.position();
        BlockPos position = findSpawnPosition(owner.serverLevel(), owner, mob, owner.blockPosition());
        if (position == null) {
            mob.setPos(previous);
            return false;
        }
        mob.teleportTo(position.getX() + 0.5D, position.getY(), position.getZ() + 0.5D);
        // Clearing velocity, fall distance and pathing keeps the mob from carrying momentum or a
        // pending fall into the new spot; hurtMarked makes the server send the motion change to
        // clients.
        mob.setDeltaMovement(Vec3.ZERO);
        mob.fallDistance = 0.0F;
        mob.getNavigation().stop();
        mob.setTarget(owner);
        mob.hurtMarked = true;
        return true;
    }

    /**
     * Scans one column outward from the origin height, one step up then one step down. For
     * example, origin 64 tests 64, 65, 63, 66, 62 and so on to ±24, skipping heights outside the
     * clamped range, and returns the first valid spot.
     */
    private static BlockPos findOpenGround(ServerLevel level, int x, int z, int originY,
                                           int verticalSearch) {
        int minimumY = level.getMinBuildHeight() + 2;
        int maximumY = GuildSpawnPlacement.maximumSpawnY(level);
        // Clamping keeps an origin above or below the allowed range from making every candidate
        // invalid.
        int clampedOriginY = Mth.clamp(originY, minimumY, maximumY);

        for (int offset = 0; offset <= verticalSearch; offset++) {
            int upwardY = clampedOriginY + offset;
            if (upwardY <= maximumY) {
                BlockPos candidate = new BlockPos(x, upwardY, z);
                BlockPos result = validOpenGround(level, candidate);
                if (result != null) return result;
            }
            // Offset 0 is the origin itself, already tested as the upward candidate, so downward
            // tests start one block below.
            if (offset == 0) continue;
            int downwardY = clampedOriginY - offset;
            if (downwardY >= minimumY) {
                BlockPos candidate = new BlockPos(x, downwardY, z);
                BlockPos result = validOpenGround(level, candidate);
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * Accepts a position as feet height when the block below has a sturdy top face and both the
     * feet and head blocks are free of collision and fluid; only two blocks of headroom are
     * checked here, and taller mobs rely on the later noCollision test.
     */
    private static BlockPos validOpenGround(ServerLevel level, BlockPos position) {
        BlockPos floor = position.below();
        if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) return null;
        if (!level.getFluidState(position).isEmpty() || !level.getFluidState(position.above()).isEmpty()) return null;
        if (!level.getBlockState(position).getCollisionShape(level, position).isEmpty()) return null;
        if (!level.getBlockState(position.above()).getCollisionShape(level, position.above()).isEmpty()) return null;
        return position;
    }

    /**
     * Buffs base attributes from the rank ordinal and wave number. For example, with ordinal 2 at
     * wave 3 and not a boss, health is multiplied by 1.08 + 0.32 + 0.30 = 1.70, damage by 1 + 0.16
     * + 0.18 = 1.34, and speed by 1 + min(0.22, 0.06) = 1.06.
     */
    private static void enhance(Mob mob, AdventureRank rank, int wave, boolean bossForm) {
        double rankFactor = rank.ordinal();
        multiplyAttribute(mob, Attributes.MAX_HEALTH,
                bossForm ? 4.0D + rankFactor * 0.75D : 1.08D + rankFactor * 0.16D + wave * 0.10D,
                1024.0D);
        multiplyAttribute(mob, Attributes.ATTACK_DAMAGE,
                (1.0D + rankFactor * 0.08D + wave * 0.06D) * (bossForm ? 1.45D : 1.0D), 2048.0D);
        // The 1.15 here caps the resulting base speed itself, not the multiplier.
        multiplyAttribute(mob, Attributes.MOVEMENT_SPEED,
                1.0D + Math.min(0.22D, rankFactor * 0.015D + wave * 0.01D), 1.15D);
        // These steps only raise values: follow range to at least 80, plus knockback, armour and
        // toughness floors. For ordinal 2 at wave 3 these are 0.24, 8.5 and 3.5, each stopping at
        // its own cap.
        setAttributeMinimum(mob, Attributes.FOLLOW_RANGE, 80.0D);
        setAttributeMinimum(mob, Attributes.KNOCKBACK_RESISTANCE,
                Math.min(0.68D, rankFactor * 0.06D + wave * 0.04D));
        setAttributeMinimum(mob, Attributes.ARMOR,
                Math.min(24.0D, rankFactor * 2.0D + wave * 1.5D));
        setAttributeMinimum(mob, Attributes.ARMOR_TOUGHNESS,
                Math.min(16.0D, rankFactor + wave * 0.5D + (bossForm ? 4.0D : 0.0D)));
        // Boss floors come after the multiplier, so even a weak base mob reaches, for example, 220
        // + 115 × 2 = 450 health at ordinal 2; the 1024 cap applies from ordinal 7 and the 1.42
        // scale cap from ordinal 8.
        if (bossForm) {
            setAttributeMinimum(mob, Attributes.MAX_HEALTH, Math.min(1024.0D, 220.0D + rankFactor * 115.0D));
            setAttributeMinimum(mob, Attributes.SCALE, Math.min(1.42D, 1.16D + rankFactor * 0.035D));
            setAttributeMinimum(mob, Attributes.KNOCKBACK_RESISTANCE,
                    Math.min(0.92D, 0.62D + rankFactor * 0.04D));
        }
        // Config multipliers keyed by rank.next() are applied last; they may lower the value, keep
        // a floor of 0.1 and are not held to the 1024 cap.
        scaleConfiguredAttribute(mob, Attributes.MAX_HEALTH, GameplayConfig.PROMOTION_HEALTH.get(rank.next()).get());
        scaleConfiguredAttribute(mob, Attributes.ATTACK_DAMAGE, GameplayConfig.PROMOTION_DAMAGE.get(rank.next()).get());
        applyWaveSkills(mob, rank, wave);
        GuildEncounterProtection.prepare(mob);
        // Max health has changed, so current health is filled up to it; otherwise the mob would
        // keep its spawn-time health.
        mob.setHealth(mob.getMaxHealth());
    }

    /**
     * Potion effects unlock by wave and grow with combinedTier = rank ordinal + wave − 1. For
     * example, ordinal 3 at wave 4 gives tier 6: Speed amplifier 1, resistance level 1 + min(2, 4
     * / 4) = 2 (so amplifier 1 if config allows 2), and Strength amplifier (6 − 3) / 4 = 0.
     */
    private static void applyWaveSkills(Mob mob, AdventureRank rank, int wave) {
        int rankTier = rank.ordinal();
        int combinedTier = rankTier + Math.max(0, wave - 1);
        if (wave >= 2) {
            addPermanentEffect(mob, MobEffects.MOVEMENT_SPEED, Math.min(2, combinedTier / 4));
        }
        // A configured resistance of 0 turns the effect off; otherwise the config caps the level.
        int resistanceLevel = Math.min(
                GameplayConfig.PROMOTION_RESISTANCE.get(rank.next()).get(),
                1 + Math.min(2, Math.max(0, combinedTier - 2) / 4));
        if (wave >= 3 && resistanceLevel > 0) {
            addPermanentEffect(mob, MobEffects.DAMAGE_RESISTANCE, resistanceLevel - 1);
        }
        if (wave >= 4) {
            addPermanentEffect(mob, MobEffects.DAMAGE_BOOST, Math.min(2, Math.max(0, combinedTier - 3) / 4));
        }
        if (wave >= 5) {
            addPermanentEffect(mob, MobEffects.REGENERATION, Math.min(1, rankTier / 3));
        }
    }

    /**
     * Duration -1 makes the effect infinite; it is marked ambient and shows neither particles nor
     * an icon.
     */
    private static void addPermanentEffect(Mob mob, Holder<MobEffect> effect, int amplifier) {
        mob.addEffect(new MobEffectInstance(
                effect, -1, amplifier, true, false, false));
    }

    /**
     * Writes the tags that matchesTrial and ownerUuid read, plus a bold aqua custom name: the boss
     * form names the rank and type, and other mobs also show the wave. Glowing, combined with the
     * team colour, gives an aqua outline.
     */
    private static void mark(Mob mob, ServerPlayer owner, AdventureRank rank, int wave,
                             boolean bossForm) {
        mob.getPersistentData().putBoolean(TRIAL_MOB_KEY, true);
        mob.getPersistentData().putBoolean(TRIAL_BOSS_KEY, bossForm);
        mob.getPersistentData().putString(OWNER_KEY, owner.getUUID().toString());
        mob.getPersistentData().putString(RANK_KEY, rank.name());
        mob.getPersistentData().putInt(WAVE_KEY, wave);
        Component name = bossForm
                ? Component.translatable("entity.tensura_all_the_adventure.rank_trial_boss",
                rank.displayName(), mob.getType().getDescription())
                : Component.translatable("entity.tensura_all_the_adventure.rank_trial_target",
                rank.displayName(), wave, mob.getType().getDescription());
        mob.setCustomName(name.copy().withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
        mob.setCustomNameVisible(true);
        mob.setGlowingTag(true);
    }

    /**
     * Creates the shared team with aqua colour and friendly fire off if it does not exist yet,
     * then adds the mob by its scoreboard name, which for a non-player entity is its UUID string.
     */
    private static void addToHologramTeam(ServerLevel level, Mob mob) {
        Scoreboard scoreboard = level.getScoreboard();
        PlayerTeam team = scoreboard.getPlayerTeam(HOLOGRAM_TEAM_NAME);
        if (team == null) {
            team = scoreboard.addPlayerTeam(HOLOGRAM_TEAM_NAME);
            team.setColor(ChatFormatting.AQUA);
            team.setAllowFriendlyFire(false);
            team.setSeeFriendlyInvisibles(false);
        }
        scoreboard.addPlayerToTeam(mob.getScoreboardName(), team);
    }

    /**
     * Particle spread grows with hitbox size, with small floors so tiny mobs still get visible
     * spread; for example, width 0.6 gives a horizontal dust spread of 0.21.
     */
    private static void emitHologramParticles(ServerLevel level, Mob mob) {
        level.sendParticles(HOLOGRAM_DUST,
                mob.getX(), mob.getY() + mob.getBbHeight() * 0.55D, mob.getZ(),
                5, Math.max(0.15D, mob.getBbWidth() * 0.35D), Math.max(0.20D, mob.getBbHeight() * 0.35D),
                Math.max(0.15D, mob.getBbWidth() * 0.35D), 0.015D);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                mob.getX(), mob.getY() + 0.10D, mob.getZ(),
                1, Math.max(0.10D, mob.getBbWidth() * 0.20D), 0.15D,
                Math.max(0.10D, mob.getBbWidth() * 0.20D), 0.005D);
    }

    /**
     * All five conditions must hold; a leftover mob from an earlier wave of the same owner fails
     * on the wave tag or UUID list even though owner and rank match.
     */
    private static boolean matchesTrial(Entity entity, ServerPlayer owner, RankTrialState state) {
        return state.active()
                && state.entityUuids().contains(entity.getUUID().toString())
                && owner.getUUID().toString().equals(entity.getPersistentData().getString(OWNER_KEY))
                && state.challengedRank().name().equals(entity.getPersistentData().getString(RANK_KEY))
                && state.wave() == entity.getPersistentData().getInt(WAVE_KEY);
    }

    /**
     * An absent or malformed owner tag makes the parse throw, which yields null.
     */
    public static UUID ownerUuid(Entity entity) {
        try {
            return UUID.fromString(entity.getPersistentData().getString(OWNER_KEY));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Searches only the owner's current level; dead, unloaded, non-Mob or non-matching entries and
     * unparsable UUID strings are left out, and the returned list cannot be modified.
     */
    private static List<Mob> loadedTargets(ServerPlayer owner, RankTrialState state) {
        List<Mob> result = new ArrayList<>();
        for (String serializedUuid : state.entityUuids()) {
            try {
                Entity entity = owner.serverLevel().getEntity(UUID.fromString(serializedUuid));
                if (entity instanceof Mob mob && mob.isAlive() && matchesTrial(mob, owner, state)) {
                    result.add(mob);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return List.copyOf(result);
    }

    /**
     * Unlike loadedTargets, this searches every level and discards the first tagged trial mob
     * found per UUID; entities that are not loaded cannot be found, so they are not discarded.
     * Nothing happens without a server.
     */
    private static void removeTrialMobs(ServerPlayer owner, List<String> entityUuids) {
        MinecraftServer server = owner.getServer();
        if (server == null) return;
        for (String serializedUuid : entityUuids) {
            UUID uuid;
            try {
                uuid = UUID.fromString(serializedUuid);
            } catch (IllegalArgumentException exception) {
                continue;
            }
            for (ServerLevel level : server.getAllLevels()) {
                Entity entity = level.getEntity(uuid);
                if (isTrialMob(entity)) {
                    entity.discard();
                    break;
                }
            }
        }
    }

    private static void preventDimensionalConversion(Mob mob) {
        if (mob instanceof AbstractPiglin piglin) piglin.setImmuneToZombification(true);
        if (mob instanceof Hoglin hoglin) hoglin.setImmuneToZombification(true);
    }

    /**
     * Returns true only when a boss-form Ice and Fire dragon was aged by reflection, which tells
     * createTrialMob to find a new spot for the larger hitbox. Any other mob returns false, as
     * does a failed reflective call, which also logs a warning.
     */
    private static boolean configureOptionalBossForm(Mob mob, boolean bossForm) {
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        if (!bossForm
                || !"iceandfire".equals(entityId.getNamespace())
                || !entityId.getPath().endsWith("_dragon")) {
            return false;
        }
        // The optional dragon class is only reachable reflectively.
        try {
            mob.getClass().getMethod("setAgeInDays", int.class).invoke(mob, 125);
            mob.refreshDimensions();
            return true;
        } catch (ReflectiveOperationException exception) {
            TensuraAllTheAdventure.LOGGER.warn(
                    "Could not promote optional trial dragon {} to stage five", entityId, exception);
            return false;
        }
    }

    /**
     * Spirit health is raised on both the maximum attribute and the current value, and EP is only
     * ever raised to the per-rank boss floor; markDirty is called for every mob, boss or not.
     */
    private static void configureTrialExistence(Mob mob, AdventureRank rank, boolean bossForm) {
        IExistence existence = TensuraStorages.getExistenceFrom(mob);
        existence.setSkippingEPDrop(true);
        if (bossForm) {
            double minimumSpiritualHealth = bossSpiritualHealth(rank);
            setAttributeMinimum(mob, TensuraAttributes.MAX_SPIRITUAL_HEALTH, minimumSpiritualHealth);
            existence.setSpiritualHealth(Math.max(existence.getSpiritualHealth(), minimumSpiritualHealth));
            existence.setEP(Math.max(existence.getEP(), bossEp(rank)));
        }
        existence.markDirty();
    }

    /**
     * Per-rank minimum spirit health for bosses; S and SS share the top value.
     */
    private static double bossSpiritualHealth(AdventureRank rank) {
        return switch (rank) {
            case RANKLESS -> 500.0D;
            case F -> 900.0D;
            case E -> 1_500.0D;
            case D -> 3_000.0D;
            case C -> 6_000.0D;
            case B -> 12_000.0D;
            case A -> 25_000.0D;
            case S -> 50_000.0D;
            case SS -> 50_000.0D;
        };
    }

    /**
     * Per-rank minimum EP for bosses; S and SS share the top value.
     */
    private static double bossEp(AdventureRank rank) {
        return switch (rank) {
            case RANKLESS -> 10_000.0D;
            case F -> 25_000.0D;
            case E -> 60_000.0D;
            case D -> 120_000.0D;
            case C -> 250_000.0D;
            case B -> 500_000.0D;
            case A -> 1_000_000.0D;
            case S -> 4_000_000.0D;
            case SS -> 4_000_000.0D;
        };
    }

    /**
     * Picks the concrete type for one group, or returns null, which fails the whole wave. The
     * steps run in order: daylight troll swap, dropping unregistered ids, narrowing random boss
     * pools to Ice and Fire entries, then taking the first entry or a seeded pick.
     */
    private static EntityType<?> resolveEntityType(ServerPlayer owner, RankTrialState state,
                                                   int wave, int groupIndex,
                                                   TrialGroup group) {
        // Sunlit arenas swap the troll for its fallback.
        if (group.entityIds().contains("iceandfire:troll")
                && owner.level().isDay()
                && owner.level().canSeeSky(new BlockPos(state.originX(), state.originY(), state.originZ()))) {
            EntityType<?> daylightFallback = registeredType("tensura:armorsaurus");
            if (daylightFallback != null) return daylightFallback;
        }
        // Listed order is kept, so a non-randomized group uses its first registered id; for
        // example, B wave 1 uses the troll when it is registered and armorsaurus otherwise.
        List<EntityType<?>> registered = group.entityIds().stream()
                .map(RankTrialManager::registeredType)
                .filter(Objects::nonNull)
                .toList();
        if (registered.isEmpty()) return null;
        // For a randomized boss pool, any registered Ice and Fire entries replace the whole pool;
        // the B pool becomes just the dragons, or keeps only the warden when none of them is
        // registered.
        if (group.boss() && group.randomized()) {
            List<EntityType<?>> optionalDragons = new ArrayList<>();
            for (String candidateId : group.entityIds()) {
                ResourceLocation id = ResourceLocation.tryParse(candidateId);
                if (id == null || !"iceandfire".equals(id.getNamespace())) continue;
                EntityType<?> optionalDragon = registeredType(candidateId);
                if (optionalDragon != null) optionalDragons.add(optionalDragon);
            }
            if (!optionalDragons.isEmpty()) registered = List.copyOf(optionalDragons);
        }
        // A single candidate is returned directly, with no seeded pick.
        if (!group.randomized() || registered.size() == 1) return registered.get(0);
        // Stable pick per owner, arena, rank, wave and group.
        long seed = owner.getUUID().getMostSignificantBits()
                ^ Long.rotateLeft(owner.getUUID().getLeastSignificantBits(), 17)
                ^ state.originX() * 73_428_767L
                ^ state.originZ() * 912_931L
                ^ ((long) state.challengedRank().ordinal() << 32)
                ^ ((long) wave << 16)
                ^ groupIndex;
        // The seed mixes the owner UUID, arena x and z, rank ordinal, wave and group index, so a
        // retry of the same wave picks the same type; floorMod keeps the index in range when the
        // hash is negative.
        return registered.get(Math.floorMod(Long.hashCode(seed), registered.size()));
    }

    /**
     * A malformed id gives null from tryParse and an unknown id gives an empty lookup; both are
     * returned as null.
     */
    private static EntityType<?> registeredType(String entityId) {
        ResourceLocation id = ResourceLocation.tryParse(entityId);
        return id == null ? null
                : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
    }

    /**
     * Raises the base value by the multiplier, never above maximum and never below its current
     * value. For example, base 20 health × 1.70 becomes 34, base 900 × 4 clamps to 1024, and a
     * base already above the maximum stays as it is. Absent attributes and non-finite results are
     * skipped.
     */
    private static void multiplyAttribute(Mob mob, Holder<Attribute> attribute,
                                          double multiplier, double maximum) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance == null) return;
        double current = Math.max(0.0D, instance.getBaseValue());
        double value = Math.max(current, Math.min(maximum, current * multiplier));
        if (Double.isFinite(value)) instance.setBaseValue(value);
    }

    /**
     * Only ever raises the base value; attributes the mob lacks are skipped.
     */
    private static void setAttributeMinimum(Mob mob,
                                            Holder<Attribute> attribute,
                                            double minimum) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance != null && Double.isFinite(minimum)) {
            instance.setBaseValue(Math.max(instance.getBaseValue(), minimum));
        }
    }

    /**
     * Cancels the trial only when GuildEncounterSpawns.failed returns true; otherwise it returns
     * false and the trial stays active.
     */
    private static boolean deploymentFailed(ServerPlayer owner, RankTrialState state,
                                            String wavePhaseKey) {
        if (!GuildEncounterSpawns.failed(owner, wavePhaseKey, "Wave initialization could not complete")) {
            return false;
        }
        return cancelUnavailable(owner);
    }

    /**
     * Applies a config multiplier that may raise or lower the base, keeping it at least 0.1; for
     * example, 20 health × 0.5 gives 10, and × 0.001 gives 0.1.
     */
    private static void scaleConfiguredAttribute(
            Mob mob, Holder<Attribute> attribute, double multiplier) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance != null) {
            double value = instance.getBaseValue() * multiplier;
            if (Double.isFinite(value)) instance.setBaseValue(Math.max(0.1D, value));
        }
    }

    /**
     * Applies the configured count multiplier for rank.next() and the shared entity budget. Bosses
     * stay at 1; other groups become floor(amount × multiplier) but at least 1, so 4 × 1.5 gives 6
     * and 4 × 0.2 gives 1. Groups draw from MAX_TRIAL_ENTITIES in order, and a group that finds
     * the budget spent is dropped.
     */
    private static List<TrialGroup> scaledGroups(AdventureRank rank, int wave) {
        List<TrialGroup> original = groups(rank, wave);
        double multiplier = GameplayConfig.PROMOTION_COUNT.get(rank.next()).get();
        int remaining = RankTrialState.MAX_TRIAL_ENTITIES;
        List<TrialGroup> result = new ArrayList<>();
        for (TrialGroup group : original) {
            int count = group.boss()
                    ? 1
                    : Math.max(1, (int) Math.floor(group.amount() * multiplier));
            count = Math.min(remaining, count);
            if (count <= 0) continue;
            result.add(new TrialGroup(group.entityIds(), count, group.randomized(), group.boss()));
            remaining -= count;
        }
        return List.copyOf(result);
    }

    /**
     * Fixed wave tables per challenged rank. Wave TOTAL_WAVES always comes from bossGroups; other
     * waves outside 1 to 4, and rank SS, give an empty list, which makes spawnWave refuse the
     * wave.
     */
    private static List<TrialGroup> groups(AdventureRank rank, int wave) {
        if (wave == RankTrialState.TOTAL_WAVES) return bossGroups(rank);
        return switch (rank) {
            case RANKLESS -> switch (wave) {
                case 1 -> List.of(group("minecraft:zombie", 3));
                case 2 -> List.of(group("minecraft:skeleton", 3));
                case 3 -> List.of(group("minecraft:spider", 4));
                case 4 -> List.of(group("minecraft:creeper", 2), group("minecraft:husk", 2));
                default -> List.of();
            };
            case F -> switch (wave) {
                case 1 -> List.of(group("minecraft:pillager", 4));
                case 2 -> List.of(group("minecraft:witch", 3));
                case 3 -> List.of(group("minecraft:vindicator", 4));
                case 4 -> List.of(group("minecraft:vex", 5));
                default -> List.of();
            };
            case E -> switch (wave) {
                case 1 -> List.of(group("minecraft:wither_skeleton", 4));
                case 2 -> List.of(group("minecraft:blaze", 4));
                case 3 -> List.of(group("minecraft:magma_cube", 4));
                case 4 -> List.of(group("minecraft:piglin_brute", 4));
                default -> List.of();
            };
            case D -> switch (wave) {
                case 1 -> List.of(group("tensura:lizardman", 4));
                case 2 -> List.of(group("tensura:barghest", 5));
                case 3 -> List.of(group("tensura:slime", 4), group("tensura:direwolf", 2));
                case 4 -> List.of(group("tensura:leech_lizard", 4), group("tensura:hover_lizard", 2));
                default -> List.of();
            };
            case C -> switch (wave) {
                case 1 -> List.of(group("tensura:giant_ant", 6));
                case 2 -> List.of(group("tensura:black_spider", 4), group("tensura:knight_spider", 2));
                case 3 -> List.of(group("tensura:salamander", 2), group("tensura:aqua_frog", 2),
                        group("tensura:beast_gnome", 2));
                case 4 -> List.of(group("tensura:war_gnome", 1), group("tensura:sylphide", 1),
                        group("tensura:undine", 1));
                default -> List.of();
            };
            // Each rank B group lists an Ice and Fire mob first and a Tensura fallback second;
            // resolveEntityType uses the first one that is registered.
            case B -> switch (wave) {
                case 1 -> List.of(fallbackGroup(4,
                        "iceandfire:troll", "tensura:armorsaurus"));
                case 2 -> List.of(fallbackGroup(4,
                        "iceandfire:cockatrice", "tensura:basilisk"));
                case 3 -> List.of(fallbackGroup(3,
                        "iceandfire:gorgon", "tensura:blade_tiger"));
                case 4 -> List.of(fallbackGroup(2,
                        "iceandfire:cyclops", "tensura:tempest_serpent"));
                default -> List.of();
            };
            case A -> switch (wave) {
                case 1 -> List.of(group("tensura:lesser_daemon", 6));
                case 2 -> List.of(group("tensura:greater_daemon", 4));
                case 3 -> List.of(group("tensura:greater_daemon", 3), group("tensura:lesser_daemon", 4));
                case 4 -> List.of(group("tensura:arch_daemon", 2), group("tensura:greater_daemon", 3));
                default -> List.of();
            };
            case S -> switch (wave) {
                case 1 -> List.of(group("tensura:kirara_mizutani", 3));
                case 2 -> List.of(group("tensura:shogo_taguchi", 2), group("tensura:kirara_mizutani", 2));
                case 3 -> List.of(group("tensura:kyoya_tachibana", 2), group("tensura:shogo_taguchi", 2));
                case 4 -> List.of(group("tensura:shin_ryusei", 2), group("tensura:mai_furuki", 2),
                        group("tensura:shinji_tanimura", 2));
                default -> List.of();
            };
            case SS -> List.of();
        };
    }

    /**
     * One boss group per rank: priorityBoss takes the first registered id, and bossPool takes a
     * seeded random registered one; SS has none.
     */
    private static List<TrialGroup> bossGroups(AdventureRank rank) {
        return switch (rank) {
            case RANKLESS -> List.of(priorityBoss("minecraft:iron_golem", "minecraft:ravager"));
            case F -> List.of(bossPool("minecraft:evoker", "minecraft:ravager"));
            case E -> List.of(bossPool("minecraft:ghast", "minecraft:hoglin"));
            case D -> List.of(bossPool("tensura:direwolf", "tensura:blade_tiger", "tensura:barghest"));
            case C -> List.of(bossPool("tensura:war_gnome", "tensura:sylphide", "tensura:undine"));
            case B -> List.of(bossPool("iceandfire:fire_dragon", "iceandfire:ice_dragon",
                    "iceandfire:lightning_dragon", "minecraft:warden"));
            case A -> List.of(priorityBoss("tensura:arch_daemon", "tensura:greater_daemon"));
            case S -> List.of(priorityBoss("tensura_neb:luminous_valentine",
                    "tensura:shizu", "tensura:hinata_sakaguchi"));
            case SS -> List.of();
        };
    }

    /**
     * Builds a single-id group that is neither randomized nor a boss.
     */
    private static TrialGroup group(String entityId, int amount) {
        return new TrialGroup(List.of(entityId), amount, false, false);
    }

    /**
     * Builds the same kind of group as group, but with several ids whose order sets priority.
     */
    private static TrialGroup fallbackGroup(int amount, String... entityIds) {
        return new TrialGroup(List.of(entityIds), amount, false, false);
    }

    private static TrialGroup priorityBoss(String... entityIds) {
        return new TrialGroup(List.of(entityIds),
                1, false, true);
    }

    private static TrialGroup bossPool(String... entityIds) {
        return new TrialGroup(List.of(entityIds),
                1, true, true);
    }

    /**
     * Wave entry holding candidate ids, a count, whether resolveEntityType picks at random, and
     * whether the mob gets boss form; the compact constructor stores an unmodifiable copy of the
     * ids, which also rejects null entries.
     */
    private record TrialGroup(List<String> entityIds, int amount,
                              boolean randomized, boolean boss) {
        private TrialGroup {
            entityIds = List.copyOf(entityIds);
        }
    }
}
