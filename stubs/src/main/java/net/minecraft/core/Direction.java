// Stand-in for Minecraft 1.21.1's Direction.
package net.minecraft.core;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, "down", Axis.Y, new Vec3i(0, -1, 0)),
    UP(1, 0, -1, "up", Axis.Y, new Vec3i(0, 1, 0)),
    NORTH(2, 3, 2, "north", Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH(3, 2, 0, "south", Axis.Z, new Vec3i(0, 0, 1)),
    WEST(4, 5, 1, "west", Axis.X, new Vec3i(-1, 0, 0)),
    EAST(5, 4, 3, "east", Axis.X, new Vec3i(1, 0, 0));

    private final int data3d;
    private final int oppositeIndex;
    private final int data2d;
    private final String name;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int oppositeIndex, int data2d, String name, Axis axis, Vec3i normal) {
        this.data3d = data3d;
        this.oppositeIndex = oppositeIndex;
        this.data2d = data2d;
        this.name = name;
        this.axis = axis;
        this.normal = normal;
    }

    public int getStepX() {
        return normal.getX();
    }

    public int getStepY() {
        return normal.getY();
    }

    public int getStepZ() {
        return normal.getZ();
    }

    public String getName() {
        return name;
    }

    /**
     * For negative values this stub wraps with floorMod, so -1 gives EAST (data2d 3). Minecraft
     * takes the absolute remainder, so -1 gives WEST. Values from zero upward match.
     */
    public static Direction from2DDataValue(int value) {
        for (Direction d : values()) {
            if (d.data2d == Math.floorMod(value, 4)) return d;
        }
        throw new IllegalArgumentException();
    }

    public static Direction fromYRot(double yRot) {
        return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3);
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Axis implements StringRepresentable {
        X, Y, Z;

        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }

        @Override
        public String getSerializedName() {
            return getName();
        }
    }
}
