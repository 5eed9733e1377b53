/*
 * Orders the nine guild ranks from RANKLESS to SS, each with a default XP threshold for the next
 * rank and an active contract limit. nextRankXp passes the default to GuildServerConfig, and
 * next() stops at SS. The ordinal order is relied on by index tables such as the EP bands in
 * ContractDefinition.
 */
package com.lanbetro.tensuraalltheadventure.data;

import com.lanbetro.tensuraalltheadventure.config.GuildServerConfig;

import java.util.Locale;

public enum AdventureRank {
    RANKLESS(350, 2),
    F(725, 3),
    E(1_600, 3),
    D(3_800, 3),
    C(10_000, 3),
    B(22_000, 4),
    A(48_000, 4),
    S(85_000, 5),
    SS(Long.MAX_VALUE, 6);

    private final long defaultNextRankXp;
    private final int activeContractLimit;

    AdventureRank(long defaultNextRankXp, int activeContractLimit) {
        this.defaultNextRankXp = defaultNextRankXp;
        this.activeContractLimit = activeContractLimit;
    }

    public long nextRankXp() {
        return GuildServerConfig.adventureXpRequirement(this, defaultNextRankXp);
    }

    public int activeContractLimit() { return activeContractLimit; }
    public String displayName() { return this == RANKLESS ? "Rankless" : name(); }

    public AdventureRank next() {
        // Clamped at the last constant, so SS.next() returns SS.
        int next = Math.min(values().length - 1, ordinal() + 1);
        return values()[next];
    }

    public static AdventureRank fromSerialized(String value) {
        // Case-insensitive; null, blank or unknown names fall back to RANKLESS.
        if (value == null || value.isBlank()) return RANKLESS;
        try { return valueOf(value.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException exception) { return RANKLESS; }
    }
}
