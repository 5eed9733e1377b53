// Stand-in for Minecraft 1.21.1's StatsCounter: statistic values kept in memory.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

public class StatsCounter {
    private final Map<Stat<?>, Integer> stats = new HashMap<>();

    public void increment(Player player, Stat<?> stat, int amount) {
        setValue(player, stat, (int) Math.min(Integer.MAX_VALUE, (long) getValue(stat) + amount));
    }

    public synchronized void setValue(Player player, Stat<?> stat, int value) {
        stats.put(stat, value);
    }

    public synchronized int getValue(Stat<?> stat) {
        return stats.getOrDefault(stat, 0);
    }
}
