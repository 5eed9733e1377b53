/*
 * Lists the two Memory screen tabs, stored as lowercase constant names. fromSerialized trims and
 * uppercases its input, so "Magic " gives MAGIC, and null or unknown text falls back to SKILL.
 */
package com.lanbetro.tensuraalltheadventure.data;

import java.util.Locale;

/**
 * The ability tabs of the Memory screen.
 */
public enum MemoryAbilityKind {
    SKILL,
    MAGIC;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static MemoryAbilityKind fromSerialized(String value) {
        if (value == null) return SKILL;
        try {
            return MemoryAbilityKind.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return SKILL;
        }
    }
}
