/*
 * Manages the server side of a promotion rank trial arena. It checks whether the ground around a
 * player can hold the arena, keeps the owner and the trial mobs inside its bounds by cancelling
 * escapes and teleporting them back, shows the countdown and boss bar, and sends arena payloads to
 * nearby players. Each owner has a Session in a static map keyed by owner UUID. begin and close
 * create and remove a session, while ticks and events recreate one on demand. Callers are expected
 * to run canStart before the trial, begin once the state is active, tickOwner each tick,
 * recoverStranded with the live mobs, summonBoss for the final wave and close at the end.
 */
package com.lanbetro.tensuraalltheadventure.encounter;

import com.lanbetro.tensuraalltheadventure.config.GameplayConfig;
import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.data.RankTrialState;
import com.lanbetro.tensuraalltheadventure.network.GuildNetworking;
import com.lanbetro.tensuraalltheadventure.network.PromotionArenaPayload;
import com.lanbetro.tensuraalltheadventure.registry.ModSounds;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "tensura_all_the_adventure")
public final class PromotionTrialArena {
    /**
     * Holds one session per trial owner UUID until close or server stop. Most accessors use
     * computeIfAbsent, so a session can reappear after close if a tick or event still sees the
     * trial.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Dust particle shown where something meets the barrier, shifting between the two given
     * colours at scale 1.3.
     */
    private static final DustColorTransitionOptions BARRIER_SPARK = new DustColorTransitionOptions(
            new Vector3f(0.60F, 0.34F, 0.96F), new Vector3f(0.95F, 0.80F, 1.0F), 1.3F);

    /**
     * Runs its checks in a fixed order: the owner's own state, the world border, overlap with
     * other trials, then ground sampling. The first failure sends its translated reason and
     * returns false.
     */
    public static boolean canStart(ServerPlayer owner) {
        ServerLevel level = owner.serverLevel();
        BlockPos start = owner.blockPosition();
        double radius = GameplayConfig.PROMOTION_RADIUS.get();
        // The centre sits in the middle of the owner's block horizontally, at foot height.
        PromotionArenaBounds candidate = new PromotionArenaBounds(new Vec3(
                start.getX() + 0.5D, start.getY(), start.getZ() + 0.5D), radius);
        // Rejects a dead or spectating owner, an owner who is colliding or not fully inside the
        // candidate bounds, an owner above the ceiling, or a start within two blocks of the
        // minimum build height.
        if (!owner.isAlive() || owner.isSpectator() || !level.noCollision(owner)
                || !candidate.contains(owner.position(), owner.getBbWidth(), owner.getBbHeight())
                || GuildSpawnPlacement.isAboveCeiling(owner) || start.getY() <= level.getMinBuildHeight() + 2) {
            return reject(owner, "area_unsuitable");
        }
        // Tests the four corners at centre ± radius on x and z. Any corner outside the world
        // border rejects the spot.
        for (int xSign : new int[]{-1, 1}) {
            for (int zSign : new int[]{-1, 1}) {
                Vec3 corner = candidate.center().add(xSign * radius, 0.0D, zSign * radius);
                if (!level.getWorldBorder().isWithinBounds(BlockPos.containing(corner))) {
                    return reject(owner, "area_border");
                }
            }
        }
        // Only active trials of other players in the same level can block the spot through
        // overlapping bounds.
        for (ServerPlayer other : level.getServer().getPlayerList().getPlayers()) {
            if (other == owner || other.serverLevel() != level) {
                continue;
            }
            RankTrialState active = AdventurePlayerData.rankTrialState(other);
            if (active.active() && candidate.overlaps(PromotionArenaBounds.of(active))) {
                return reject(owner, "area_overlap");
            }
        }
        // Takes 16 samples: eight directions 45° apart, each at 14 and 20 blocks out. For example,
        // direction 2 gives angle π/2, so the samples land at z+14 and z+20 on the centre's x.
        int openSamples = 0;
        for (int direction = 0; direction < 8; direction++) {
            double angle = direction * Math.PI / 4.0D;
            for (int distance : new int[]{14, 20}) {
                int x = Mth.floor(candidate.center().x + Math.cos(angle) * distance);
                int z = Mth.floor(candidate.center().z + Math.sin(angle) * distance);
                if (openSample(level, candidate, x, z, start.getY())) {
                    openSamples++;
                }
            }
        }
        // With four or more open samples this returns true and sends no message; otherwise reject
        // supplies the false result.
        return openSamples >= 4 || reject(owner, "area_unsuitable");
    }

    /**
     * Always returns false, so callers can return it directly. The reason becomes the key suffix,
     * for example "...rank_trial.area_border".
     */
    private static boolean reject(ServerPlayer owner, String reason) {
        owner.sendSystemMessage(Component.translatable(
                "message.tensura_all_the_adventure.rank_trial." + reason));
        return false;
    }

    /**
     * Searches one column for a standing spot 2 wide and 3 tall. It probes originY first, then +1,
     * -1, +2, -2 and so on out to ±24. Heights below min+2 or above the spawn maximum are skipped,
     * and so are positions in unloaded chunks.
     */
    private static boolean openSample(ServerLevel level, PromotionArenaBounds bounds, int x, int z, int originY) {
        for (int offset = 0; offset <= 24; offset++) {
            for (int sign : new int[]{1, -1}) {
                BlockPos feet = new BlockPos(x, originY + offset * sign, z);
                if (feet.getY() < level.getMinBuildHeight() + 2
                        || feet.getY() > GuildSpawnPlacement.maximumSpawnY(level) || !level.hasChunkAt(feet)) {
                    continue;
                }
                BlockPos ground = feet.below();
                Vec3 bottom = Vec3.atBottomCenterOf(feet);
                // A spot needs all of these: it lies inside the bounds, the block below has a
                // sturdy top face, there is no fluid at the feet or the block above, and a 2×2×3
                // box is free. That box starts 0.02 above the floor so the ground block itself
                // does not count as a collision.
                if (bounds.contains(bottom, 2.0D, 3.0D)
                        && level.getBlockState(ground).isFaceSturdy(level, ground, Direction.UP)
                        && level.getFluidState(feet).isEmpty() && level.getFluidState(feet.above()).isEmpty()
                        && level.noCollision(new AABB(bottom.x - 1.0D, bottom.y + 0.02D, bottom.z - 1.0D,
                        bottom.x + 1.0D, bottom.y + 3.0D, bottom.z + 1.0D))) {
                    return true;
                }
                // At offset 0 both signs give the same block, so only one is tested.
                if (offset == 0) {
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing unless the owner's stored trial is active. Any earlier session is closed first,
     * so its shatter sound and hide payload go out before the new session starts.
     */
    public static void begin(ServerPlayer owner) {
        RankTrialState state = AdventurePlayerData.rankTrialState(owner);
        if (!state.active()) {
            return;
        }
        close(owner);
        Session session = new Session(state, owner.serverLevel());
        SESSIONS.put(owner.getUUID(), session);
        // Dismounting first keeps a vehicle from carrying the owner across the barrier.
        owner.stopRiding();
        PromotionArenaBounds bounds = PromotionArenaBounds.of(state);
        // Records the owner's current spot as a fallback return point if it passes safe.
        remember(owner, session, bounds);
        barrierSound(owner, session.sourceLevel, PromotionArenaBounds.of(state).center(),
                ModSounds.PROMOTION_BARRIER_FORM.get(), 0.85F);
        sync(owner, state, session, true);
    }

    /**
     * Returns false on a normal tick, or the result of RankTrialManager.fail or cancelUnavailable
     * when the trial must end. A trial that is no longer active only closes the session.
     */
    public static boolean tickOwner(ServerPlayer owner) {
        RankTrialState state = AdventurePlayerData.rankTrialState(owner);
        if (!state.active()) {
            close(owner);
            return false;
        }
        // Dimensions are compared by resource location string against the one stored in the trial
        // state.
        if (!state.dimensionId().equals(owner.level().dimension().location().toString())) {
            return RankTrialManager.fail(owner, Component.translatable(
                    "message.tensura_all_the_adventure.rank_trial.reason_dimension"));
        }
        // If no session exists, one is created with the current state as its initial state.
        Session session = SESSIONS.computeIfAbsent(owner.getUUID(), ignored ->
                new Session(state, owner.serverLevel()));
        if (!keepInside(owner, owner, state, session)) {
            return RankTrialManager.cancelUnavailable(owner);
        }
        long now = owner.serverLevel().getGameTime();
        if (state.wave() == 0 && now < state.sealedAt()) {
            // Converts remaining ticks to whole seconds, rounding up: 21 ticks gives (21+19)/20 =
            // 2, 20 gives 1 and 1 gives 1. The message and chime fire only when this number
            // changes.
            int seconds = (int) ((state.sealedAt() - now + 19L) / 20L);
            if (seconds != session.lastCountdown) {
                session.lastCountdown = seconds;
                owner.displayClientMessage(Component.translatable(
                        "message.tensura_all_the_adventure.rank_trial.sealing", seconds), true);
                // The chime pitch rises 0.005 per tick since the start, capped at +0.5. After 40
                // ticks it is 0.90, and from 100 ticks on it is 1.20.
                owner.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.25F,
                        0.70F + (float) Math.min(0.50D, (now - state.startedAt()) * 0.005D));
            }
        } else if (!session.sealed) {
            // This branch is reached once the wave is nonzero or the seal time has passed. The
            // flag latches, so the sealed message and beacon sound play once per session.
            session.sealed = true;
            owner.displayClientMessage(Component.translatable(
                    "message.tensura_all_the_adventure.rank_trial.sealed"), true);
            owner.playNotifySound(SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.35F, 1.15F);
        }
        // The boss bar refreshes every fifth owner tick, not every tick.
        if (owner.tickCount % 5 == 0) {
            updateBossBar(owner, state, session);
        }
        // This is an unforced sync, so it sends at most once every 20 ticks.
        sync(owner, state, session, false);
        return false;
    }

    /**
     * Handles only live trial mobs whose owner is online, in the same level, and running the trial
     * this mob belongs to. When such a mob cannot be returned and the trial is cancelled, the
     * owner's guild data is resynced.
     */
    @SubscribeEvent
    public static void onMobTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob) || !mob.isAlive() || !(mob.level() instanceof ServerLevel level)
                || !RankTrialManager.isTrialMob(mob)) {
            return;
        }
        UUID ownerId = RankTrialManager.ownerUuid(mob);
        ServerPlayer owner = ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null || owner.serverLevel() != level || !RankTrialManager.isCurrentTrialMob(mob, owner)) {
            return;
        }
        RankTrialState state = AdventurePlayerData.rankTrialState(owner);
        // A mob tick can create the owner's session before the owner's own tick does.
        Session session = SESSIONS.computeIfAbsent(ownerId, ignored -> new Session(state, level));
        if (!keepInside(mob, owner, state, session) && RankTrialManager.cancelUnavailable(owner)) {
            GuildNetworking.syncTo(owner);
        }
    }

    /**
     * LOWEST priority lets every other handler run first, so the check sees the final target. A
     * participant's teleport ending outside the bounds is cancelled and shown as a barrier contact
     * at that target.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTeleport(EntityTeleportEvent event) {
        ServerPlayer owner = participantOwner(event.getEntity());
        if (owner == null) {
            return;
        }
        RankTrialState state = AdventurePlayerData.rankTrialState(owner);
        Entity entity = event.getEntity();
        if (!PromotionArenaBounds.of(state).contains(event.getTarget(), entity.getBbWidth(), entity.getBbHeight())) {
            event.setCanceled(true);
            Session session = SESSIONS.computeIfAbsent(owner.getUUID(), ignored ->
                    new Session(state, owner.serverLevel()));
            contact(owner, state, session, event.getTarget(), entity == owner);
        }
    }

    /**
     * Travel to any dimension other than the trial's is cancelled. The contact is placed from the
     * entity's current position because the target lies elsewhere.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDimensionTravel(EntityTravelToDimensionEvent event) {
        ServerPlayer owner = participantOwner(event.getEntity());
        if (owner == null) {
            return;
        }
        RankTrialState state = AdventurePlayerData.rankTrialState(owner);
        if (!event.getDimension().location().toString().equals(state.dimensionId())) {
            event.setCanceled(true);
            Session session = SESSIONS.computeIfAbsent(owner.getUUID(), ignored ->
                    new Session(state, owner.serverLevel()));
            contact(owner, state, session, event.getEntity().position(), event.getEntity() == owner);
        }
    }

    /**
     * Returns a player with an active trial as its own owner. For a trial mob it returns the
     * online owner of the mob's current trial. Everything else yields null.
     */
    private static ServerPlayer participantOwner(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return null;
        }
        if (entity instanceof ServerPlayer player) {
            return AdventurePlayerData.rankTrialState(player).active() ? player : null;
        }
        if (!RankTrialManager.isTrialMob(entity)) {
            return null;
        }
        UUID ownerId = RankTrialManager.ownerUuid(entity);
        ServerPlayer owner = ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
        return owner != null && RankTrialManager.isCurrentTrialMob(entity, owner) ? owner : null;
    }

    /**
     * Returns true if the entity is inside, where its position is remembered, or if it was moved
     * back. Returns false when clamping rejects the entity or no safe spot exists. The fallbacks
     * go in order: the clamped position, then the last remembered safe position, then a searched
     * return point.
     */
    private static boolean keepInside(Entity entity, ServerPlayer owner, RankTrialState state, Session session) {
        PromotionArenaBounds bounds = PromotionArenaBounds.of(state);
        if (bounds.contains(entity.position(), entity.getBbWidth(), entity.getBbHeight())) {
            remember(entity, session, bounds);
            return true;
        }
        Vec3 attempted = entity.position();
        Vec3 target;
        try {
            target = bounds.clamp(attempted, entity.getBbWidth(), entity.getBbHeight());
        } catch (IllegalArgumentException invalid) {
            return false;
        }
        if (!safe(entity, bounds, target)) {
            target = session.safePositions.get(entity.getUUID());
        }
        if (target == null || !safe(entity, bounds, target)) {
            target = safeReturn(entity, bounds);
        }
        if (target == null) {
            return false;
        }
        entity.stopRiding();
        // The normal runs from the arena centre to the entity's mid-height at the attempted
        // position. Vec3.normalize yields zero for a near-zero length, and then velocity is left
        // unchanged.
        Vec3 normal = attempted.add(0.0D, entity.getBbHeight() * 0.5D, 0.0D)
                .subtract(bounds.center()).normalize();
        Vec3 velocity = entity.getDeltaMovement();
        double outward = Math.max(0.0D, velocity.dot(normal));
        // Removes only the outward part of the velocity and adds an inward push of 0.08. For
        // example, velocity (0.5,0,0) against normal (1,0,0) becomes (-0.08,0,0), while inward
        // motion is kept.
        entity.setDeltaMovement(velocity.subtract(normal.scale(outward)).subtract(normal.scale(0.08D)));
        // Resetting the fall distance stops a fall built up before the teleport from causing
        // damage on the next landing.
        entity.fallDistance = 0.0F;
        entity.teleportTo(target.x, target.y, target.z);
        // Marks the velocity change so the server sends it to clients.
        entity.hurtMarked = true;
        if (entity instanceof Mob mob) {
            // Stopping the current path keeps the mob from walking straight back into the barrier.
            mob.getNavigation().stop();
        }
        // The return point becomes the entity's next fallback.
        session.safePositions.put(entity.getUUID(), target);
        contact(owner, state, session, attempted, entity == owner);
        return true;
    }

    /**
     * Stores a position only when it passes safe, so a bad spot never replaces a good fallback.
     */
    private static void remember(Entity entity, Session session, PromotionArenaBounds bounds) {
        if (safe(entity, bounds, entity.position())) {
            session.safePositions.put(entity.getUUID(), entity.position());
        }
    }

    /**
     * The entity's box is moved to the target and shrunk by 0.01, so merely touching neighbouring
     * blocks is not a collision. The box must also lie within the world border. A target also
     * fails if it is outside the bounds, below min+1, or in an unloaded chunk.
     */
    private static boolean safe(Entity entity, PromotionArenaBounds bounds, Vec3 target) {
        if (!(entity.level() instanceof ServerLevel level) || target == null
                || !bounds.contains(target, entity.getBbWidth(), entity.getBbHeight())
                || target.y < level.getMinBuildHeight() + 1 || !level.hasChunkAt(BlockPos.containing(target))) {
            return false;
        }
        AABB box = entity.getBoundingBox().move(target.subtract(entity.position())).deflate(0.01D);
        return level.getWorldBorder().isWithinBounds(box) && level.noCollision(entity, box);
    }

    /**
     * Tries rings of radius 0, 3, 6 and 10 around the centre, eight directions each, at heights 0
     * to 11 above the centre. Radius 0 is the same point in every direction, so only one pass runs
     * there, giving 12 + 3×8×12 = 300 candidates at most.
     */
    private static Vec3 safeReturn(Entity entity, PromotionArenaBounds bounds) {
        for (int radius : new int[]{0, 3, 6, 10}) {
            for (int direction = 0; direction < 8; direction++) {
                double angle = direction * Math.PI / 4.0D;
                for (int height = 0; height < 12; height++) {
                    Vec3 candidate = bounds.center().add(Math.cos(angle) * radius, height,
                            Math.sin(angle) * radius);
                    if (safe(entity, bounds, candidate)) {
                        return candidate;
                    }
                }
                if (radius == 0) {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Places the contact point at the bounds radius from the centre, in the direction of the
     * attempt, defaulting to +x when the attempt is at the centre. The impact sound plays only
     * when the owner hit the barrier, at most once per 22 ticks.
     */
    private static void contact(ServerPlayer owner, RankTrialState state, Session session,
                                Vec3 attempted, boolean selfContact) {
        long now = owner.serverLevel().getGameTime();
        PromotionArenaBounds bounds = PromotionArenaBounds.of(state);
        Vec3 direction = attempted.subtract(bounds.center()).normalize();
        if (direction.lengthSqr() < 0.01D) {
            direction = new Vec3(1.0D, 0.0D, 0.0D);
        }
        Vec3 contactPoint = bounds.center().add(direction.scale(bounds.radius()));
        // The MIN_VALUE check comes first because now - Long.MIN_VALUE would overflow to a
        // negative number.
        if (selfContact && (session.lastImpactSoundAt == Long.MIN_VALUE
                || now - session.lastImpactSoundAt >= 22L)) {
            session.lastImpactSoundAt = now;
            barrierSound(owner, session.sourceLevel, contactPoint,
                    ModSounds.PROMOTION_BARRIER_IMPACT.get(), 0.75F);
        }
        // Contacts closer than 5 ticks apart skip the particles and the forced sync. A contactAt
        // of 0 means no contact has happened yet.
        if (session.contactAt > 0L && now - session.contactAt < 5L) {
            return;
        }
        session.contact = contactPoint;
        session.contactAt = now;
        // Scales 8 particles by the effects setting and rounds: 0.5 gives 4, and 0 gives none.
        int particleCount = (int) Math.round(8.0D * GameplayConfig.PROMOTION_EFFECTS.get());
        if (particleCount > 0) {
            owner.serverLevel().sendParticles(BARRIER_SPARK, session.contact.x, session.contact.y,
                    session.contact.z, particleCount, 0.60D, 0.60D, 0.60D, 0.10D);
        }
        sync(owner, state, session, true);
    }

    /**
     * The owner hears the sound directly. level.playSound excludes the owner, so others nearby
     * hear it at the position without the owner hearing it twice.
     */
    private static void barrierSound(ServerPlayer owner, ServerLevel level, Vec3 position,
                                     SoundEvent sound, float volume) {
        owner.playNotifySound(sound, SoundSource.PLAYERS, volume, 1.0F);
        level.playSound(owner, position.x, position.y, position.z, sound, SoundSource.PLAYERS,
                volume, 1.0F);
    }

    /**
     * Tracks each live mob's progress. Moving more than 2 blocks (squared distance 4), being
     * within 10 blocks of the owner, having line of sight to the owner, or having just been hurt
     * all reset the stall timer. A mob stalled for the configured seconds × 20 ticks gets a
     * recovery attempt. Once attempts reach the configured limit the trial is cancelled and that
     * result is returned; otherwise false.
     */
    public static boolean recoverStranded(ServerPlayer owner, RankTrialState state, List<Mob> liveMobs) {
        Session session = SESSIONS.computeIfAbsent(owner.getUUID(), ignored -> new Session(state, owner.serverLevel()));
        Set<UUID> live = new HashSet<>();
        long now = owner.serverLevel().getGameTime();
        for (Mob mob : liveMobs) {
            live.add(mob.getUUID());
            Recovery progress = session.recovery.computeIfAbsent(mob.getUUID(),
                    ignored -> new Recovery(mob.position(), now));
            boolean moved = mob.position().distanceToSqr(progress.position) > 4.0D;
            boolean fighting = mob.distanceToSqr(owner) < 100.0D || mob.hasLineOfSight(owner) || mob.hurtTime > 0;
            if (moved || fighting) {
                progress.position = mob.position();
                progress.lastProgress = now;
                continue;
            }
            long stalledForTicks = now - progress.lastProgress;
            if (stalledForTicks < GameplayConfig.PROMOTION_RECOVERY_SECONDS.get() * 20L) {
                continue;
            }
            if (progress.attempts >= GameplayConfig.PROMOTION_RECOVERY_ATTEMPTS.get()) {
                return RankTrialManager.cancelUnavailable(owner);
            }
            progress.attempts++;
            // The stall timer restarts on every attempt, even a failed one, so the next attempt
            // waits a full interval.
            progress.lastProgress = now;
            if (RankTrialManager.recoverStrandedTarget(owner, mob)) {
                progress.position = mob.position();
                session.safePositions.put(mob.getUUID(), mob.position());
                owner.displayClientMessage(Component.translatable(
                        "message.tensura_all_the_adventure.rank_trial.enemy_recovered"), true);
                int particleCount = (int) Math.round(18.0D * GameplayConfig.PROMOTION_EFFECTS.get());
                if (particleCount > 0) {
                    owner.serverLevel().sendParticles(ParticleTypes.PORTAL, mob.getX(), mob.getY() + 1.0D,
                            mob.getZ(), particleCount, 0.60D, 0.80D, 0.60D, 0.10D);
                }
            }
        }
        // Drops progress for mobs no longer live, and drops safe positions for them too while
        // keeping the owner's.
        session.recovery.keySet().retainAll(live);
        session.safePositions.keySet().removeIf(id -> !id.equals(owner.getUUID()) && !live.contains(id));
        return false;
    }

    /**
     * Records when and where the boss appeared for the payload. It shows a title (8 ticks fade in,
     * 35 stay, 12 fade out) with the boss name as subtitle and plays a summon sound at the boss.
     */
    public static void summonBoss(ServerPlayer owner, Mob boss) {
        RankTrialState state = AdventurePlayerData.rankTrialState(owner);
        if (!state.active()) {
            return;
        }
        Session session = SESSIONS.computeIfAbsent(owner.getUUID(), ignored -> new Session(state, owner.serverLevel()));
        session.bossSummonedAt = owner.serverLevel().getGameTime();
        session.bossPosition = boss.position();
        owner.connection.send(new ClientboundSetTitlesAnimationPacket(8, 35, 12));
        owner.connection.send(new ClientboundSetTitleTextPacket(Component.translatable(
                "hud.tensura_all_the_adventure.rank_trial.final_wave")));
        owner.connection.send(new ClientboundSetSubtitleTextPacket(boss.getDisplayName()));
        owner.serverLevel().playSound(null, boss.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON,
                SoundSource.HOSTILE, 1.2F, 0.75F);
        updateBossBar(owner, state, session);
        sync(owner, state, session, true);
    }

    /**
     * A boss is looked for only on the final wave with the boss bar enabled. The first live,
     * current trial boss among the state's stored UUIDs wins, and with none the bar is hidden and
     * emptied.
     */
    private static void updateBossBar(ServerPlayer owner, RankTrialState state, Session session) {
        Mob boss = null;
        if (state.wave() == RankTrialState.TOTAL_WAVES && GameplayConfig.PROMOTION_BOSS_BAR.get()) {
            for (String encoded : state.entityUuids()) {
                Entity entity = owner.serverLevel().getEntity(UUID.fromString(encoded));
                if (entity instanceof Mob mob && mob.isAlive() && RankTrialManager.isTrialBoss(mob)
                        && RankTrialManager.isCurrentTrialMob(mob, owner)) {
                    boss = mob;
                    break;
                }
            }
        }
        if (boss == null) {
            session.bossBar.setVisible(false);
            session.bossBar.removeAllPlayers();
            return;
        }
        double spiritual = Math.max(0.0D, TensuraStorages.getExistenceFrom(boss).getSpiritualHealth());
        // A boss without the max spiritual health attribute is treated as having a maximum of 0.
        double maxSpiritual = boss.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH) == null
                ? 0.0D : Math.max(0.0D, boss.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        session.bossBar.setName(Component.translatable(
                "hud.tensura_all_the_adventure.rank_trial.boss_bar", boss.getDisplayName()));
        session.bossBar.setProgress(bossProgress(boss.getHealth(), boss.getMaxHealth(), spiritual, maxSpiritual));
        session.bossBar.addPlayer(owner);
        session.bossBar.setVisible(true);
    }

    /**
     * Both values are divided by the larger maximum, so the result equals (health + spiritual) /
     * (maxHealth + maxSpiritual). For example, 50/100 health and 150/200 spiritual give 1.0 / 1.5
     * ≈ 0.667. Non-finite inputs count as 0, and two zero maxima give 0.
     */
    public static float bossProgress(double health, double maxHealth,
                                     double spiritualHealth, double maxSpiritualHealth) {
        maxHealth = Double.isFinite(maxHealth) ? Math.max(0.0D, maxHealth) : 0.0D;
        maxSpiritualHealth = Double.isFinite(maxSpiritualHealth) ? Math.max(0.0D, maxSpiritualHealth) : 0.0D;
        health = Double.isFinite(health) ? Mth.clamp(health, 0.0D, maxHealth) : 0.0D;
        spiritualHealth = Double.isFinite(spiritualHealth)
                ? Mth.clamp(spiritualHealth, 0.0D, maxSpiritualHealth) : 0.0D;
        double maximumEnergy = Math.max(maxHealth, maxSpiritualHealth);
        if (maximumEnergy <= 0.0D) {
            return 0.0F;
        }
        double currentEnergy = health / maximumEnergy + spiritualHealth / maximumEnergy;
        double originalEnergy = maxHealth / maximumEnergy + maxSpiritualHealth / maximumEnergy;
        return (float) Mth.clamp(currentEnergy / originalEnergy, 0.0D, 1.0D);
    }

    /**
     * Builds the packet clients use to draw the arena: centre, radius, timing, opacity and effects
     * settings, plus the latest contact and boss positions.
     */
    private static PromotionArenaPayload payload(ServerPlayer owner, RankTrialState state, Session session, boolean active) {
        return new PromotionArenaPayload(owner.getUUID(), state.dimensionId(), active,
                PromotionArenaBounds.of(state).center(), state.arenaRadius(), state.startedAt(), state.sealedAt(),
                GameplayConfig.PROMOTION_DOME_OPACITY.get().floatValue(),
                GameplayConfig.PROMOTION_EFFECTS.get().floatValue(), session.contactAt,
                session.contact, session.bossSummonedAt, session.bossPosition);
    }

    /**
     * Unless forced, sends at most once per 20 ticks. Viewers are the owner plus players in the
     * same level within radius + 96 blocks of the centre; radius 32 gives 128 blocks. A player who
     * has left that set gets one inactive payload so their client can hide the arena.
     */
    private static void sync(ServerPlayer owner, RankTrialState state, Session session, boolean force) {
        long now = owner.serverLevel().getGameTime();
        if (!force && session.lastSync != Long.MIN_VALUE && now - session.lastSync < 20L) {
            return;
        }
        session.lastSync = now;
        PromotionArenaPayload visible = payload(owner, state, session, true);
        Set<UUID> nextViewers = new HashSet<>();
        for (ServerPlayer viewer : owner.serverLevel().getServer().getPlayerList().getPlayers()) {
            if (viewer.serverLevel() == owner.serverLevel()
                    && (viewer == owner || viewer.distanceToSqr(visible.center()) <= Math.pow(state.arenaRadius() + 96.0D, 2.0D))) {
                PacketDistributor.sendToPlayer(viewer, visible);
                nextViewers.add(viewer.getUUID());
            } else if (session.viewers.contains(viewer.getUUID())) {
                PacketDistributor.sendToPlayer(viewer, payload(owner, state, session, false));
            }
        }
        session.viewers.clear();
        session.viewers.addAll(nextViewers);
    }

    /**
     * Uses the session's initial state, since the player's current trial state may already be
     * cleared. The owner is added to the viewers so they always get the hide payload, and offline
     * viewers are skipped.
     */
    public static void close(ServerPlayer owner) {
        Session session = SESSIONS.remove(owner.getUUID());
        if (session == null) {
            return;
        }
        session.bossBar.removeAllPlayers();
        barrierSound(owner, session.sourceLevel, PromotionArenaBounds.of(session.initial).center(),
                ModSounds.PROMOTION_BARRIER_SHATTER.get(), 0.90F);
        PromotionArenaPayload hidden = payload(owner, session.initial, session, false);
        session.viewers.add(owner.getUUID());
        for (UUID viewer : session.viewers) {
            ServerPlayer player = owner.serverLevel().getServer().getPlayerList().getPlayer(viewer);
            if (player != null) {
                PacketDistributor.sendToPlayer(player, hidden);
            }
        }
    }

    /**
     * Detaches every boss bar and forgets all sessions when the server stops.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SESSIONS.values().forEach(session -> session.bossBar.removeAllPlayers());
        SESSIONS.clear();
    }

    /**
     * Per-owner arena data. The state and level are fixed when the session is created, and the
     * other fields change as the trial runs.
     */
    private static final class Session {
        final RankTrialState initial;
        final ServerLevel sourceLevel;
        /**
         * Last known safe position per entity UUID, used as a fallback return point.
         */
        final Map<UUID, Vec3> safePositions = new HashMap<>();
        final Map<UUID, Recovery> recovery = new HashMap<>();
        final Set<UUID> viewers = new HashSet<>();
        final ServerBossEvent bossBar = new ServerBossEvent(Component.empty(),
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
        /**
         * Long.MIN_VALUE marks "never synced", so the first unforced sync is not throttled.
         */
        long lastSync = Long.MIN_VALUE;
        long contactAt;
        long lastImpactSoundAt = Long.MIN_VALUE;
        Vec3 contact;
        long bossSummonedAt;
        Vec3 bossPosition;
        /**
         * -1 cannot equal a real second count, so the first countdown value is always shown.
         */
        int lastCountdown = -1;
        boolean sealed;

        Session(RankTrialState state, ServerLevel sourceLevel) {
            this.initial = state;
            this.sourceLevel = sourceLevel;
            // Contact and boss positions start at the arena centre, so payloads never carry null
            // vectors.
            this.contact = PromotionArenaBounds.of(state).center();
            this.bossPosition = PromotionArenaBounds.of(state).center();
            bossBar.setVisible(false);
        }
    }

    /**
     * Stall tracking for one trial mob: the last position counted as progress, when it happened,
     * and how many recoveries have been tried.
     */
    private static final class Recovery {
        Vec3 position;
        long lastProgress;
        int attempts;

        Recovery(Vec3 position, long lastProgress) {
            this.position = position;
            this.lastProgress = lastProgress;
        }
    }

    private PromotionTrialArena() {
    }
}
