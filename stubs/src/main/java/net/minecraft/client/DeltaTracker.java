// Stand-in for Minecraft 1.21.1's DeltaTracker: how far the frame is between two game ticks.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = ignoreFrozen -> 0.0F;
    DeltaTracker ONE = ignoreFrozen -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);
}
