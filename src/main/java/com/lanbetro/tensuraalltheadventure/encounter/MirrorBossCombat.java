/*
 * Runs a scripted boss duel as a state machine whose state sits in one compound tag inside the
 * boss's persistent data. The caller runs tick with the current game time and the player being
 * fought. tick creates the state if it is missing, sends a visual payload to that player, then
 * acts on the stage: intro (frozen and invulnerable), chase (normal AI pathing), windup (frozen,
 * with a particle telegraph), strike, and recover. enter rewrites the started and until ticks that
 * time every stage. Once the boss is at half health during chase, phase 2 begins: the intro
 * replays and windups get shorter. status and isLeaping read the same tag.
 */
package com.lanbetro.tensuraalltheadventure.encounter;

import com.lanbetro.tensuraalltheadventure.network.MirrorVisualPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MirrorBossCombat {
    private static final String KEY = "tensura_all_the_adventure:boss_choreography";
    /**
     * The numeric order matters: tick uses stage < WINDUP to choose between live positions and the
     * stored origin/aim for the visual payload.
     */
    private static final int INTRO = 0, CHASE = 1, WINDUP = 2, STRIKE = 3, RECOVER = 4;
    /**
     * Indexed by the attack value 0..2, which prepare derives from sequence mod 3.
     */
    private static final String[] NAMES = {"Crescent Cut", "Mirror Rush", "Shatterfall"};

    /**
     * Replaces any existing tag, so the announcement flag and the attack counter start over. The
     * 90-tick intro is timed from now, and attack is left unset, so it reads as 0.
     */
    public static void initialize(Mob boss, long now) {
        CompoundTag state = new CompoundTag();
        state.putInt("stage", INTRO);
        state.putLong("started", now);
        state.putLong("until", now + 90L);
        state.putInt("phase", 1);
        state.putInt("sequence", 0);
        boss.getPersistentData().put(KEY, state);
        pause(boss);
        boss.setInvulnerable(true);
        boss.setInvisible(true);
    }

    /**
     * Returns "Awakening" when no tag exists yet. The attack index is clamped so a bad stored
     * value cannot throw; for example, phase 2 in windup with attack 1 gives "II | Fractured |
     * Mirror Rush - evade".
     */
    public static String status(Mob boss) {
        CompoundTag s = boss.getPersistentData().getCompound(KEY);
        if (s.isEmpty()) return "Awakening";
        String phase = s.getInt("phase") == 2 ? "II | Fractured" : "I | Reflection";
        String action = switch (s.getInt("stage")) {
            case INTRO -> s.getInt("phase") == 2 ? "Shattering..." : "Awakening...";
            case WINDUP -> NAMES[Math.clamp(s.getInt("attack"), 0, 2)] + " - evade";
            case STRIKE -> NAMES[Math.clamp(s.getInt("attack"), 0, 2)];
            case RECOVER -> "Recovering";
            default -> "Dueling";
        };
        return phase + " | " + action;
    }

    /**
     * True only inside the Shatterfall strike window, from started up to but not including until.
     * A missing tag reads stage 0 (INTRO), so the result is false.
     */
    public static boolean isLeaping(Mob boss, long now) {
        CompoundTag s = boss.getPersistentData().getCompound(KEY);
        return s.getInt("stage") == STRIKE && s.getInt("attack") == 2
                && now < s.getLong("until") && now >= s.getLong("started");
    }

    public static void tick(Mob boss, ServerPlayer target, long now) {
        if (!boss.getPersistentData().contains(KEY)) initialize(boss, now);
        CompoundTag s = boss.getPersistentData().getCompound(KEY);
        int stage = s.getInt("stage");
        // Sends on even ticks, and also on the first tick after until changes, so the client
        // learns of a stage change at once. visualUntil remembers the last until that was sent.
        if (now % 2L == 0L || s.getLong("visualUntil") != s.getLong("until")) {
            s.putLong("visualUntil", s.getLong("until"));
            PacketDistributor.sendToPlayer(target, new MirrorVisualPayload(
                    boss.getUUID(), boss.getId(), stage, s.getInt("attack"), s.getInt("phase"),
                    s.getLong("started"), s.getLong("until"),
                    stage < WINDUP ? boss.position() : read(s, "origin"),
                    stage < WINDUP ? target.position() : read(s, "aim")));
        }

        if (stage == INTRO) {
            boss.setInvulnerable(true);
            // Only the phase 1 intro keeps the boss hidden, and only for its first 30 ticks. The
            // reveal sound below plays on exactly that tick.
            boss.setInvisible(s.getInt("phase") == 1 && (now - s.getLong("started")) < 30L);
            // The flag stays in the tag when phase 2 replays the intro, so the title appears only
            // once per initialize.
            if (!s.getBoolean("announced")) {
                s.putBoolean("announced", true);
                target.connection.send(new ClientboundSetTitlesAnimationPacket(10, 40, 15));
                target.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("A memory of your strength awakens")));
                target.connection.send(new ClientboundSetTitleTextPacket(Component.literal("THE REFLECTION").withStyle(ChatFormatting.AQUA)));
                sound(boss, SoundEvents.END_PORTAL_SPAWN, 0.85F, 0.7F);
            }
            if (now - s.getLong("started") == 30L) sound(boss, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2F, 0.7F);
        } else {
            boss.setInvulnerable(false);
            boss.setInvisible(false);
        }

        // Chase is the only stage that lets vanilla AI run; it returns early so the manual
        // movement below never applies.
        if (stage == CHASE) {
            boss.setNoAi(false);
            boss.setTarget(target);
            boss.getNavigation().moveTo(target, 1.08D);
            // Example: a boss with 200 max health switches at 100 or less. It gets a 60-tick
            // intro, and it stays visible because invisibility is limited to phase 1.
            if (s.getInt("phase") == 1 && boss.getHealth() <= boss.getMaxHealth() * 0.5F) {
                s.putInt("phase", 2);
                enter(s, INTRO, now, 60);
                pause(boss);
                sound(boss, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0F, 0.65F);
            } else {
                // Reach depends on the upcoming attack: Crescent Cut 24 blocks, Mirror Rush 18,
                // Shatterfall 14. Squared distances are compared. The attack also waits for the
                // chase cooldown held in until.
                int nextAttack = Math.floorMod(s.getInt("sequence"), 3);
                double reach = nextAttack == 2 ? 14D : nextAttack == 1 ? 18D : 24D;
                if (now >= s.getLong("until") && boss.distanceToSqr(target) <= reach * reach) prepare(boss, target, s, now);
            }
            return;
        }

        // Every remaining stage disables AI and moves the boss by hand.
        boss.setNoAi(true);
        boss.setTarget(null);
        boss.getNavigation().stop();
        if (stage == INTRO || stage == RECOVER) {
            boss.setDeltaMovement(0, boss.getDeltaMovement().y, 0);
            face(boss, target.position());
            // Every 5 ticks a ring is drawn that shrinks as the intro runs out: 60 ticks left
            // gives radius 1.3 + 2.1 = 3.4, and 0 left gives 1.3.
            if (stage == INTRO && now % 5L == 0L) ring(boss, boss.position(), 1.3D + ((s.getLong("until") - now) * 0.035D), s.getInt("phase") == 2 ? ParticleTypes.FLAME : ParticleTypes.END_ROD, 20);
            if (now >= s.getLong("until")) {
                // Sets the chase cooldown before the next attack: 20 ticks after an intro, and
                // after recovery 24 in phase 2 or 38 in phase 1.
                enter(s, CHASE, now, stage == INTRO ? 20 : (s.getInt("phase") == 2 ? 24 : 38));
                boss.setNoAi(false);
                boss.setInvulnerable(false);
                boss.setInvisible(false);
                boss.setTarget(target);
            }
            return;
        }

        Vec3 origin = read(s, "origin"), aim = read(s, "aim");
        Vec3 direction = aim.subtract(origin).multiply(1, 0, 1).normalize();
        face(boss, aim);
        int attack = s.getInt("attack");
        if (stage == WINDUP) {
            boss.setDeltaMovement(0, boss.getDeltaMovement().y, 0);
            if (now % 4L == 0L) telegraph(boss, origin, aim, attack);
            if (now >= s.getLong("until")) {
                // Strike lengths are 16, 14 and 30 ticks. Clearing hit lets this strike land one
                // hit.
                enter(s, STRIKE, now, attack == 0 ? 16 : attack == 1 ? 14 : 30);
                s.putBoolean("hit", false);
                boss.swing(InteractionHand.MAIN_HAND, true);
                if (attack == 2) boss.setNoGravity(true);
                sound(boss, SoundEvents.PLAYER_ATTACK_SWEEP, 1F, attack == 2 ? 0.6F : 0.9F);
            }
            return;
        }

        // Ticks since the strike began; every attack's motion is derived from this.
        long elapsed = now - s.getLong("started");
        if (attack == 0) {
            boss.setDeltaMovement(0, boss.getDeltaMovement().y, 0);
            // The wave front moves 1.5 blocks per tick and caps at 24; for example, elapsed 10
            // puts it 15 blocks out.
            double travel = Math.min(24D, elapsed * 1.5D);
            Vec3 wave = origin.add(direction.scale(travel));
            if (now % 2L == 0L) {
                Vec3 side = new Vec3(-direction.z, 0, direction.x);
                for (int i = -3; i <= 3; i++) point(boss, ParticleTypes.END_ROD, wave.add(side.scale(i * 0.55D)).add(0, 0.85D, 0));
            }
            Vec3 delta = target.position().subtract(origin);
            // along is the target's projection on the wave direction and across is its
            // perpendicular distance, from a 2D cross product. With travel 15, a hit needs along
            // between 13.4 and 15.5 and across at most 2.1.
            double along = delta.x * direction.x + delta.z * direction.z;
            double across = Math.abs(delta.x * direction.z - delta.z * direction.x);
            if (along >= Math.max(0D, travel - 1.6D) && along <= travel + 0.5D && across <= 2.1D && Math.abs(target.getY() - origin.y) < 2.5D) hit(boss, target, s, 0.85D);
        } else if (attack == 1) {
            // Dash speed is length/12 per tick, capped at 1.45: 12 blocks gives 1.0 and 18 gives
            // the cap. The dash stops once the boss passes that distance or hits a wall.
            double length = aim.subtract(origin).horizontalDistance();
            if (boss.position().subtract(origin).horizontalDistance() < length && !boss.horizontalCollision) {
                boss.setDeltaMovement(direction.x * Math.min(1.45D, length / 12D), boss.getDeltaMovement().y, direction.z * Math.min(1.45D, length / 12D));
                boss.hurtMarked = true;
            } else boss.setDeltaMovement(0, boss.getDeltaMovement().y, 0);
            if (now % 2L == 0L) point(boss, ParticleTypes.END_ROD, boss.position().add(0, 0.9D, 0));
            // Tests against the segment the boss covers this tick, so a fast dash cannot pass over
            // the player between samples.
            if (segmentDistance(target.position(), boss.position(), boss.position().add(boss.getDeltaMovement())) <= 1.8D
                    && Math.abs(target.getY() - boss.getY()) < 2.5D) hit(boss, target, s, 1.05D);
        } else {
            boss.setNoGravity(true);
            boss.fallDistance = 0;
            // Over 24 ticks the boss moves from origin to aim along a sine arc with a 4-block peak
            // (elapsed 12 gives t = 0.5 and +4). Once t reaches 1 the point sits 0.1 below aim,
            // pressing the boss into the ground so onGround can become true.
            double t = Math.min(1D, elapsed / 24D);
            Vec3 next = origin.lerp(aim, t).add(0, Math.sin(Math.PI * t) * 4.0D - (t >= 1D ? 0.1D : 0D), 0);
            // A SELF move applies block collision; clearing velocity afterwards keeps physics from
            // adding its own motion.
            boss.move(MoverType.SELF, next.subtract(boss.position()));
            boss.setDeltaMovement(Vec3.ZERO);
            boss.hurtMarked = true;
            if (now % 3L == 0L) {
                point(boss, ParticleTypes.END_ROD, boss.position().add(0, 0.5D, 0));
                ring(boss, aim, 5D, ParticleTypes.ENCHANT, 24);
            }
            // A landing ends the strike early and returns, so the timeout below cannot enter
            // recovery a second time.
            if (elapsed >= 24L && boss.onGround()) {
                impact(boss, target, s);
                boss.setNoGravity(false);
                enter(s, RECOVER, now, 30);
                return;
            }
        }
        // Timeout path, including a Shatterfall that never touches ground. Vertical speed is
        // limited to zero or less so the boss drops instead of rising.
        if (now >= s.getLong("until")) {
            boss.setNoGravity(false);
            enter(s, RECOVER, now, attack == 2 ? 30 : 24);
            boss.setDeltaMovement(0, Math.min(0D, boss.getDeltaMovement().y), 0);
            boss.hurtMarked = true;
        }
    }

    /**
     * The attack cycles 0, 1, 2 through sequence; floorMod keeps the index non-negative. Crescent
     * Cut always aims 24 blocks out. Mirror Rush and Shatterfall use the target distance clamped
     * to 2..18 and 2..12: a target 30 away gives 18 and 12, a target 1 away gives 2. A target
     * directly on top falls back to facing +Z. Windups are 36, 32 and 44 ticks, each 6 shorter in
     * phase 2.
     */
    private static void prepare(Mob boss, ServerPlayer target, CompoundTag s, long now) {
        int attack = Math.floorMod(s.getInt("sequence"), 3);
        s.putInt("sequence", s.getInt("sequence") + 1);
        s.putInt("attack", attack);
        Vec3 origin = boss.position();
        Vec3 delta = target.position().subtract(origin).multiply(1, 0, 1);
        if (delta.lengthSqr() < 0.01D) delta = new Vec3(0, 0, 1);
        double length = attack == 0 ? 24D : Math.clamp(delta.length(), 2D, attack == 1 ? 18D : 12D);
        Vec3 aim = origin.add(delta.normalize().scale(length));
        if (attack != 0) aim = ReincarnationTrialManager.clampCombatPoint(target, aim);
        write(s, "origin", origin);
        write(s, "aim", aim);
        int windup = attack == 0 ? 36 : attack == 1 ? 32 : 44;
        if (s.getInt("phase") == 2) windup -= 6;
        enter(s, WINDUP, now, windup);
        pause(boss);
        sound(boss, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8F, attack == 0 ? 1.2F : attack == 1 ? 1.5F : 0.7F);
        telegraph(boss, origin, aim, attack);
    }

    /**
     * Shatterfall is shown as a radius-5 ring, matching the landing hit radius. The other attacks
     * get two rails of 13 points each, offset by 2.1 (the Crescent Cut width) or 1.8 (the Mirror
     * Rush hit distance).
     */
    private static void telegraph(Mob boss, Vec3 origin, Vec3 aim, int attack) {
        if (attack == 2) {
            ring(boss, aim, 5D, ParticleTypes.FLAME, 32);
            return;
        }
        Vec3 delta = aim.subtract(origin);
        Vec3 side = new Vec3(-delta.z, 0, delta.x).normalize().scale(attack == 0 ? 2.1D : 1.8D);
        for (int i = 0; i <= 12; i++) {
            Vec3 p = origin.add(delta.scale(i / 12D));
            point(boss, ParticleTypes.FLAME, p.add(side).add(0, 0.12D, 0));
            point(boss, ParticleTypes.FLAME, p.subtract(side).add(0, 0.12D, 0));
        }
    }

    /**
     * Draws rings of radius 1..5 with 16..32 particles. A hit needs the target within 5 blocks
     * horizontally and 2.5 vertically.
     */
    private static void impact(Mob boss, ServerPlayer target, CompoundTag s) {
        boss.swing(InteractionHand.MAIN_HAND, true);
        for (int r = 1; r <= 5; r++) ring(boss, boss.position(), r, ParticleTypes.END_ROD, 12 + r * 4);
        sound(boss, SoundEvents.GENERIC_EXPLODE.value(), 0.9F, 1.15F);
        if (target.position().subtract(boss.position()).horizontalDistance() <= 5D && Math.abs(target.getY() - boss.getY()) < 2.5D) {
            hit(boss, target, s, 1.15D);
        }
        boss.setDeltaMovement(0, 0, 0);
        boss.hurtMarked = true;
    }

    /**
     * The hit flag limits each strike to one hit, and line of sight is required. Damage is max(4,
     * attack damage) times the multiplier: attack 10 at 1.15 gives 11.5, and attack 2 at 0.85
     * gives 3.4.
     */
    private static void hit(Mob boss, ServerPlayer target, CompoundTag s, double multiplier) {
        if (!s.getBoolean("hit") && boss.hasLineOfSight(target)) {
            s.putBoolean("hit", true);
            float damage = (float) Math.min(Float.MAX_VALUE, Math.max(4D, boss.getAttributeValue(Attributes.ATTACK_DAMAGE)) * multiplier);
            target.hurt(boss.damageSources().mobAttack(boss), damage);
        }
    }

    /**
     * Horizontal distance from the point to the segment. The projection t is clamped to 0..1; a
     * segment of almost zero length measures from start.
     */
    private static double segmentDistance(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 delta = end.subtract(start).multiply(1, 0, 1);
        Vec3 p = point.subtract(start).multiply(1, 0, 1);
        double t = delta.lengthSqr() < .0001D ? 0D : Math.clamp(p.dot(delta) / delta.lengthSqr(), 0D, 1D);
        return p.subtract(delta.scale(t)).length();
    }

    /**
     * until is an absolute game time, compared with now across ticks.
     */
    private static void enter(CompoundTag s, int stage, long now, int ticks) {
        s.putInt("stage", stage);
        s.putLong("started", now);
        s.putLong("until", now + ticks);
    }

    private static void pause(Mob boss) {
        boss.setTarget(null);
        boss.getNavigation().stop();
        boss.setNoAi(true);
        boss.setDeltaMovement(0, boss.getDeltaMovement().y, 0);
    }

    /**
     * Minecraft yaw 0 faces +Z while atan2 measures from +X, hence the -90. A point straight along
     * +Z gives atan2 = 90, so yaw 0.
     */
    private static void face(Mob boss, Vec3 point) {
        Vec3 d = point.subtract(boss.position());
        float yaw = (float) (Math.atan2(d.z, d.x) * 180D / Math.PI) - 90F;
        boss.setYRot(yaw);
        boss.setYHeadRot(yaw);
        boss.setYBodyRot(yaw);
    }

    /**
     * Stores a vector as three doubles with X/Y/Z suffixes. read returns zeros for keys that were
     * never written.
     */
    private static void write(CompoundTag s, String key, Vec3 v) {
        s.putDouble(key + "X", v.x);
        s.putDouble(key + "Y", v.y);
        s.putDouble(key + "Z", v.z);
    }

    private static Vec3 read(CompoundTag s, String key) {
        return new Vec3(s.getDouble(key + "X"), s.getDouble(key + "Y"), s.getDouble(key + "Z"));
    }

    private static void point(Mob boss, SimpleParticleType type, Vec3 p) {
        ((ServerLevel) boss.level()).sendParticles(type, p.x, p.y, p.z, 1, 0, 0, 0, 0);
    }

    /**
     * Places count points evenly around the circle, 0.12 above p.
     */
    private static void ring(Mob boss, Vec3 p, double radius, SimpleParticleType type, int count) {
        for (int i = 0; i < count; i++) {
            double angle = i * Math.PI * 2D / count;
            point(boss, type, p.add(Math.cos(angle) * radius, 0.12D, Math.sin(angle) * radius));
        }
    }

    /**
     * A null player means every nearby client hears it, including the target.
     */
    private static void sound(Mob boss, SoundEvent sound, float volume, float pitch) {
        boss.level().playSound(null, boss.blockPosition(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    private MirrorBossCombat() {
    }
}
