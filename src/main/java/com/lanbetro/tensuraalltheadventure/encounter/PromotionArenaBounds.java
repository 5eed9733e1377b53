/*
 * Holds an immutable spherical arena that is checked when it is built. contains tests a
 * participant's box against the sphere, clamp pulls a position back inside, and overlaps keeps two
 * arenas at least 8 blocks apart.
 */
package com.lanbetro.tensuraalltheadventure.encounter;

import com.lanbetro.tensuraalltheadventure.data.RankTrialState;

import net.minecraft.world.phys.Vec3;

/**
 * Spherical containment used by promotion fights. Participants are checked
 * by the farthest corner of their physical box.
 */
public record PromotionArenaBounds(Vec3 center, double radius) {
    public PromotionArenaBounds(Vec3 center, double radius) {
        // Rejects non-finite values and radii outside the RankTrialState limits, so every instance
        // is usable.
        if (!finite(center) || !Double.isFinite(radius) || radius < RankTrialState.MIN_ARENA_RADIUS || radius > RankTrialState.MAX_ARENA_RADIUS) {
            throw new IllegalArgumentException("Invalid promotion arena bounds");
        }
        this.center = center;
        this.radius = radius;
    }

    /**
     * Centers on the middle of the origin block in X and Z; Y stays at the block's base.
     */
    public static PromotionArenaBounds of(RankTrialState state) {
        return new PromotionArenaBounds(
                new Vec3(state.originX() + 0.5D, state.originY(), state.originZ() + 0.5D),
                state.arenaRadius());
    }

    public boolean contains(Vec3 feet, double width, double height) {
        if (!finite(feet) || !dimensions(width, height)) return false;
        // Uses the worst corner: horizontal offset plus half the width per axis, and the farther
        // of feet or head vertically. Feet at (3,0,0) from the center with width 0.6 and height
        // 1.8 give 10.89 + 3.24 + 0.09 = 14.22, which fits radius 4.
        double x = Math.abs(feet.x - center.x) + width * 0.5D;
        double y = Math.max(Math.abs(feet.y - center.y), Math.abs(feet.y + height - center.y));
        double z = Math.abs(feet.z - center.z) + width * 0.5D;
        return x * x + y * y + z * z <= radius * radius;
    }

    public Vec3 clamp(Vec3 feet, double width, double height) {
        if (!finite(feet) || !dimensions(width, height)) {
            throw new IllegalArgumentException("Invalid promotion participant geometry");
        }
        Vec3 halfHeight = new Vec3(0.0D, height * 0.5D, 0.0D);
        // margin is the box's half-diagonal from its middle plus 0.15 of padding; width 0.6 and
        // height 1.8 give 0.995 + 0.15 = 1.145. Keeping the middle within radius - margin keeps
        // the whole box inside.
        double margin = Math.sqrt(width * width * 0.5D + height * height * 0.25D) + 0.15D;
        if (margin >= radius) {
            throw new IllegalArgumentException("Participant cannot fit inside the arena");
        }
        Vec3 delta = feet.add(halfHeight).subtract(center);
        double limit = radius - margin;
        if (delta.lengthSqr() <= limit * limit) {
            return feet;
        }
        // Moves the middle along its own ray back to the limit, then converts it back to a feet
        // position.
        return center.add(delta.normalize().scale(limit)).subtract(halfHeight);
    }

    public boolean overlaps(PromotionArenaBounds other) {
        // Arenas count as overlapping unless an 8-block gap separates their edges.
        double distance = radius + other.radius + 8.0D;
        return center.distanceToSqr(other.center) < distance * distance;
    }

    public static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    private static boolean dimensions(double width, double height) {
        return Double.isFinite(width) && Double.isFinite(height) && width > 0.0D && height > 0.0D;
    }
}
