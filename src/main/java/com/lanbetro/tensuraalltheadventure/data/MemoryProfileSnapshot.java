/*
 * Holds a player's memory capacity figures and ability list. Negative numbers become 0 and a null
 * list becomes empty. List.copyOf stores an unmodifiable list and throws if any element is null.
 */
package com.lanbetro.tensuraalltheadventure.data;

import java.util.List;

/** Immutable memory capacity and ability state for one player. */
public record MemoryProfileSnapshot(
        int capacity,
        int usedCapacity,
        List<MemoryAbilitySnapshot> abilities
) {
    public static final int MAX_ABILITIES = 1024;

    public MemoryProfileSnapshot {
        capacity = Math.max(0, capacity);
        usedCapacity = Math.max(0, usedCapacity);
        abilities = abilities == null ? List.of() : List.copyOf(abilities);
    }

    public static MemoryProfileSnapshot empty() {
        return new MemoryProfileSnapshot(0, 0, List.of());
    }
}
