/*
 * Defines five contract rarity tiers and rolls a tier for a new contract. Each tier carries
 * multipliers for required kills, adventure XP and coins, plus a display color. roll builds a
 * per-mille weight table from the contract kind and shifts weight toward rarer tiers as the reset
 * count rises. The scale methods then apply the chosen tier to a ContractDefinition's base values,
 * with EP and coins also passed through GameplayConfig rates. Serialized names are lowercase
 * constant names, and unknown input decodes to COMMON.
 */
package com.lanbetro.tensuraalltheadventure.contract;

import com.lanbetro.tensuraalltheadventure.config.GameplayConfig;

import java.util.Locale;
import java.util.Random;

/** Contract rarity tiers with their requirement and reward multipliers. */
public enum ContractRarity {
    COMMON(1.00D, 1.00D, 1.00D, 1.00D, 0xFFB8B8B8),
    UNCOMMON(1.15D, 1.25D, 1.15D, 1.20D, 0xFF65D46E),
    RARE(1.35D, 1.60D, 1.35D, 1.50D, 0xFF57A8FF),
    EPIC(1.65D, 2.15D, 1.65D, 2.00D, 0xFFC078FF),
    LEGENDARY(2.00D, 3.00D, 2.10D, 2.80D, 0xFFFFB347);

    public static final int MAX_SERIALIZED_LENGTH = 12;
    private final double requirementMultiplier;
    private final double adventureXpMultiplier;
    private final double epMultiplier;
    private final double coinMultiplier;
    private final int color;

    ContractRarity(double requirementMultiplier, double adventureXpMultiplier,
                   double epMultiplier, double coinMultiplier, int color) {
        this.requirementMultiplier = requirementMultiplier;
        this.adventureXpMultiplier = adventureXpMultiplier;
        this.epMultiplier = epMultiplier;
        this.coinMultiplier = coinMultiplier;
        this.color = color;
    }

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String displayName() {
        String value = serializedName();
        // Capitalizes the lowercase serialized name, e.g. "rare" becomes "Rare".
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    public int color() {
        return color;
    }

    public int scaleRequirement(ContractDefinition definition) {
        // Guild threats keep their base kill count; other contracts round up, e.g. 10 kills at
        // RARE (1.35) become ceil(13.5) = 14.
        return definition.guildThreat()
                ? definition.requiredKills()
                : scalePositiveInt(definition.requiredKills(), requirementMultiplier);
    }

    public long scaleAdventureXp(long amount) {
        return scalePositiveLong(amount, adventureXpMultiplier);
    }

    public long scaleEp(long amount) {
        if (amount <= 0)
            return 0;
        // Takes the multiplier for this tier from GameplayConfig; the Math.max keeps a negative
        // configured rate from producing a negative reward.
        double multiplier = GameplayConfig.RARITY_EP.get(this).get();
        return Math.max(0, Math.round(amount * multiplier));
    }

    /** Scales the bronze coin reward by rarity and rank, then applies the configured coin rates. */
    public int scaleCoins(ContractDefinition definition) {
        // The switch covers every AdventureRank, so adding a rank will not compile until it gets a
        // multiplier here.
        double rankMultiplier = switch (definition.minimumRank()) {
            case RANKLESS, F -> 1.0D;
            case E -> 5.0D;
            case D -> 10.0D;
            case C -> 25.0D;
            case B -> 60.0D;
            case A -> 200.0D;
            case S -> 500.0D;
            case SS -> 1000.0D;
        };
        // Base coins times the tier and rank multipliers, rounded up; e.g. base 4 at RARE (1.50)
        // and rank C (25) gives 4 * 37.5 = 150.
        int previousPayout = scalePositiveInt(definition.bronzeCoinReward(),
                coinMultiplier * rankMultiplier);
        double configuredCoinRate = GameplayConfig.COIN_MULTIPLIER.get()
                * GameplayConfig.COIN_RANK_MULTIPLIER.get(
                definition.minimumRank()).get();
        if (previousPayout <= 0 || configuredCoinRate <= 0)
            return 0;
        // The configured rate is applied last; a positive payout never drops below 1 and saturates
        // at Integer.MAX_VALUE instead of overflowing.
        return (int) Math.min(Integer.MAX_VALUE,
                Math.max(1, Math.round(previousPayout * configuredCoinRate)));
    }

    /** Rolls a rarity from a weighted table; the reset count shifts weight toward rarer tiers. */
    public static ContractRarity roll(Random random, ContractDefinition definition,
                                      int preservedResetCount) {
        int[] base;
        // Checks run in this order, so a flag outranks the objective kind; each table lists COMMON
        // to LEGENDARY and sums to 100.
        if (definition.guildThreat())
            base = new int[]{38, 30, 19, 10, 3};
        else if (definition.fieldExpedition())
            base = new int[]{35, 32, 20, 10, 3};
        else if (definition.isDelivery())
            base = new int[]{55, 27, 12, 5, 1};
        else if (definition.isSurvey())
            base = new int[]{50, 28, 14, 6, 2};
        else if (definition.isGathering())
            base = new int[]{50, 28, 14, 6, 2};
        else
            base = new int[]{48, 28, 15, 7, 2};
        // Scaled to per-mille so the fixed per-reset shifts below stay whole numbers; each table
        // now totals 1000.
        int[] weights = new int[base.length];
        for (int i = 0; i < base.length; i++)
            weights[i] = base[i] * 10;

        // Only the first ten resets count; each reset moves 6, 12 and 22 points to RARE, EPIC and
        // LEGENDARY, with LEGENDARY capped at 250.
        int empowered = Math.min(10, Math.max(0, preservedResetCount));
        int movedToRare = 6 * empowered;
        int movedToEpic = 12 * empowered;
        int movedToLegendary = Math.min(250 - weights[LEGENDARY.ordinal()], 22 * empowered);
        weights[RARE.ordinal()] += movedToRare;
        weights[EPIC.ordinal()] += movedToEpic;
        weights[LEGENDARY.ordinal()] += movedToLegendary;
        int movedWeight = movedToRare + movedToEpic + movedToLegendary;
        // The moved weight is taken from COMMON down to a floor of 100, then from UNCOMMON,
        // keeping the total at 1000 unless UNCOMMON empties. Example, a standard hunt at ten
        // resets: 480/280/150/70/20 gains 60, 120 and 220; COMMON gives 380 to reach 100 and
        // UNCOMMON gives the last 20, ending at 100/260/210/190/240.
        int fromCommon = Math.min(Math.max(0, weights[COMMON.ordinal()] - 100), movedWeight);
        weights[COMMON.ordinal()] -= fromCommon;
        movedWeight -= fromCommon;
        if (movedWeight > 0)
            weights[UNCOMMON.ordinal()] = Math.max(
                    0, weights[UNCOMMON.ordinal()] - movedWeight);

        int total = 0;
        for (int weight : weights)
            total += weight;
        // COMMON keeps at least 100, so the total is positive as nextInt requires. The walk
        // subtracts each weight until the roll goes negative; because the roll is below the total,
        // it always returns inside the loop.
        int roll = random.nextInt(total);
        ContractRarity[] values = values();
        for (int i = 0; i < weights.length; i++) {
            roll -= weights[i];
            if (roll < 0) return values[i];
        }
        return COMMON;
    }

    public static ContractRarity fromSerialized(String value) {
        // Null, blank or unknown names decode to COMMON; matching ignores case.
        if (value == null || value.isBlank())
            return COMMON;
        try {
            return valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return COMMON;
        }
    }

    /**
     * Positive bases round up with a minimum of 1 and saturate at Integer.MAX_VALUE; non-positive
     * bases give 0.
     */
    private static int scalePositiveInt(int base, double multiplier) {
        if (base <= 0)
            return 0;
        double scaled = base * multiplier;
        if (scaled >= Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
        return Math.max(1, (int) Math.ceil(scaled));
    }

    /**
     * Like scalePositiveInt but rounds to nearest; e.g. 35 XP at RARE (1.60) gives 56, and a
     * non-finite product saturates at Long.MAX_VALUE.
     */
    private static long scalePositiveLong(long base, double multiplier) {
        if (base <= 0)
            return 0;
        double scaled = base * multiplier;
        if (!Double.isFinite(scaled) || scaled >= Long.MAX_VALUE)
            return Long.MAX_VALUE;
        return Math.max(1, Math.round(scaled));
    }
}
