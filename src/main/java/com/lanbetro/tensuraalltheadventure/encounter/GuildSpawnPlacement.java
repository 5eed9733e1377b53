package com.lanbetro.tensuraalltheadventure.encounter;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Height limits shared by every Guild spawn search. A dimension with a ceiling, like the Nether,
 * has a bedrock roof in the top rows of its logical height; spawns stay below that roof and never
 * land on top of it.
 */
public final class GuildSpawnPlacement {
    /** Rows of the roof, counted down from the top of the logical height. */
    private static final int CEILING_THICKNESS = 5;
    /** Room left above the feet, so a two-block-tall mob's head stays clear of the limit. */
    private static final int HEADROOM = 2;

    private GuildSpawnPlacement() {
    }

    /**
     * The highest Y a spawned mob's feet may take. With the Nether's logical height of 128 the roof
     * starts at 123, so feet stay at 121 or below; without a ceiling it is two under the build
     * limit, 318 in the Overworld. Callers keep their starting height within
     * [minBuildHeight + 2, maximumSpawnY].
     */
    public static int maximumSpawnY(ServerLevel level) {
        DimensionType type = level.dimensionType();
        if (type.hasCeiling()) {
            return level.getMinBuildHeight() + type.logicalHeight() - CEILING_THICKNESS - HEADROOM;
        }
        return level.getMaxBuildHeight() - HEADROOM;
    }

    /**
     * True when the entity stands on or above the roof of a dimension with a ceiling, for example on
     * top of the Nether's bedrock at Y 128. Always false in dimensions without a ceiling.
     */
    public static boolean isAboveCeiling(Entity entity) {
        Level level = entity.level();
        DimensionType type = level.dimensionType();
        return type.hasCeiling() && entity.getY() >= level.getMinBuildHeight() + type.logicalHeight();
    }
}
