/*
 * Stores the levels put into the six legacy stats, each clamped to 0..LegacyStat.MAX_LEVEL on
 * construction, so a level of -3 is stored as 0. level maps a LegacyStat to its field, and
 * totalAllocated sums all six.
 */
package com.lanbetro.tensuraalltheadventure.data;

public record LegacyAllocations(int power, int epGain, int magicules,
                               int health, int spiritualHealth, int aura) {
    public LegacyAllocations {
        power = clamp(power); epGain = clamp(epGain); magicules = clamp(magicules);
        health = clamp(health); spiritualHealth = clamp(spiritualHealth); aura = clamp(aura);
    }
    public int level(LegacyStat stat) {
        // The switch covers every LegacyStat, so a new constant will not compile until it is
        // mapped here.
        return switch (stat) {
            case POWER -> power; case EP_GAIN -> epGain; case MAGICULES -> magicules;
            case HEALTH -> health; case SPIRITUAL_HEALTH -> spiritualHealth; case AURA -> aura;
        };
    }
    public int totalAllocated() { return power + epGain + magicules + health + spiritualHealth + aura; }
    public static LegacyAllocations empty() { return new LegacyAllocations(0,0,0,0,0,0); }
    private static int clamp(int value) { return Math.max(0, Math.min(LegacyStat.MAX_LEVEL, value)); }
}
