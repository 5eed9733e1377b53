// Stand-in for Minecraft 1.21.1's DimensionType: the height and sky settings of a dimension (only these components).
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, int minY, int height,
        int logicalHeight) {
    public boolean hasFixedTime() {
        return fixedTime.isPresent();
    }
}
