// Stand-in for Minecraft 1.21.1's ServerStatsCounter: a server player's statistics, in memory.
package net.minecraft.stats;

public class ServerStatsCounter extends StatsCounter {
}
