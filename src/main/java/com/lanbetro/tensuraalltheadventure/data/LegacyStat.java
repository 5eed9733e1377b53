/*
 * Defines six legacy stats, each with a serialized name, a storage key and a fixed bonus per level
 * in percentage points. The percentage, fraction and display-string values all go through
 * bonusAtLevel, so they share one clamp of the level to 0..MAX_LEVEL. fromSerialized turns a
 * stored name back into a stat, or gives empty when nothing matches.
 */
package com.lanbetro.tensuraalltheadventure.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Optional;

/**
 * Immutable definitions for the Guild legacy tree. Each stat grants a constant
 * per-level bonus.
 */
public enum LegacyStat {
    /**
     * At MAX_LEVEL, POWER gives 35 points and HEALTH gives 35 * 5.0 = 175.
     */
    POWER("power", "legacy_power", 1.0D),
    EP_GAIN("ep_gain", "legacy_ep_gain", 0.2D),
    MAGICULES("magicules", "legacy_magicules", 2.0D),
    HEALTH("health", "legacy_health", 5.0D),
    SPIRITUAL_HEALTH("spiritual_health", "legacy_spiritual_health", 3.0D),
    AURA("aura", "legacy_aura", 2.0D);

    public static final int MAX_LEVEL = 35;

    private final String serializedName;
    private final String storageKey;
    private final double bonusPerLevel;

    LegacyStat(String serializedName, String storageKey, double bonusPerLevel) {
        this.serializedName = serializedName;
        this.storageKey = storageKey;
        this.bonusPerLevel = bonusPerLevel;
    }

    public String serializedName() {
        return serializedName;
    }

    public String storageKey() {
        return storageKey;
    }

    public double bonusPerLevel() {
        return bonusPerLevel;
    }

    /** Returns the bonus in percentage points for the level clamped to 0..MAX_LEVEL. */
    public double bonusAtLevel(int level) {
        // A negative level yields 0 and anything above 35 is capped, so HEALTH at level 40 still
        // gives 175.
        int clamped = Math.max(0, Math.min(MAX_LEVEL, level));
        return clamped * bonusPerLevel;
    }

    /** Returns the bonus as a fraction where 1.0 means 100%. */
    public double percentageFractionAtLevel(int level) {
        // POWER at level 10 gives 10.0 / 100 = 0.1.
        return bonusAtLevel(level) / 100.0D;
    }

    public String displayedBonus(int level) {
        double bonus = bonusAtLevel(level);
        // Rounding to two places before stripping removes binary noise: EP_GAIN at level 3 is
        // about 0.6000000000000001 and shows as "0.6", while HEALTH at level 4 (20.0) shows as
        // "20".
        return BigDecimal.valueOf(bonus).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    public String nameKey() {
        return "screen.tensura_all_the_adventure.guild.legacy.stat." + serializedName;
    }

    public String effectKey() {
        return nameKey() + ".effect";
    }

    public static Optional<LegacyStat> fromSerialized(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        // Lowercasing with Locale.ROOT lets "POWER" match, but nothing is trimmed, so " power"
        // gives empty.
        String normalized = value.toLowerCase(Locale.ROOT);
        for (LegacyStat stat : values()) {
            if (stat.serializedName.equals(normalized)) {
                return Optional.of(stat);
            }
        }
        return Optional.empty();
    }
}
