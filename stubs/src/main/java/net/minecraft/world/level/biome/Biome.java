// Stand-in for Minecraft 1.21.1's Biome: biomes are known here only by their registry key.
package net.minecraft.world.level.biome;

public final class Biome {
}
