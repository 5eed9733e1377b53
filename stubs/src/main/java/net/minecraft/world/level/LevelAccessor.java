// Stand-in for Minecraft 1.21.1's LevelAccessor: a readable and writable level.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
}
