// Stand-in for Minecraft 1.21.1's StatType: a kind of statistic over a registry's values.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;

public class StatType<T> {
    private final Registry<T> registry;
    private final Component displayName;
    private final Map<T, Stat<T>> map = new IdentityHashMap<>();

    public StatType(Registry<T> registry, Component displayName) {
        this.registry = registry;
        this.displayName = displayName;
    }

    /**
     * Minecraft also has get(value, StatFormatter); stats made here carry no formatter.
     */
    public synchronized Stat<T> get(T value) {
        return map.computeIfAbsent(value, key -> new Stat<>(this, key));
    }

    public Component getDisplayName() {
        return displayName;
    }
}
