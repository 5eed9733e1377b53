// Stand-in for Minecraft 1.21.1's WorldBorder: a square border around a centre.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    public static final double MAX_SIZE = 5.9999968E7D;
    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds((double) pos.getX(), (double) pos.getZ());
    }

    public boolean isWithinBounds(AABB box) {
        return isWithinBounds(box.minX, box.minZ, box.maxX - 1.0E-5F, box.maxZ - 1.0E-5F);
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    private boolean isWithinBounds(double minX, double minZ, double maxX, double maxZ) {
        return isWithinBounds(minX, minZ) && isWithinBounds(maxX, maxZ);
    }

    public double getMinX() {
        // Edges come straight from centre and size with no clamping, where Minecraft clamps each
        // edge to its absolute limit.
        return centerX - size / 2.0D;
    }

    public double getMaxX() {
        return centerX + size / 2.0D;
    }

    public double getMinZ() {
        return centerZ - size / 2.0D;
    }

    public double getMaxZ() {
        return centerZ + size / 2.0D;
    }

    public void setSize(double size) {
        this.size = size;
    }
}
