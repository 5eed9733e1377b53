// Stand-in for Tensura's ITensuraPlayer: a player's Tensura data (the reset counter).
package io.github.manasmods.tensura.storage.player;

import net.minecraft.world.level.Level;

public interface ITensuraPlayer {
    int getResetCounter();

    void setResetCounter(int resetCounter);

    void limitLockedSkills(Level level);

    void markDirty();
}
