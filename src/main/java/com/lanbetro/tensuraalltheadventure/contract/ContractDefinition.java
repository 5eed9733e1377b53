/*
 * Describes a contract template: exactly one objective list (entities to kill, items to deliver,
 * biomes to survey or blocks to gather), plus base rewards, a minimum rank and the trial, threat
 * and expedition flags. The compact constructor copies the lists and rejects any definition that
 * breaks these rules, so every accessor can assume a valid shape. The XP and EP accessors are
 * overridden to turn the stored base values into payouts, the EP one through per-rank ranges read
 * from GameplayConfig. The remaining methods classify the objective or match candidate IDs against
 * it.
 */
package com.lanbetro.tensuraalltheadventure.contract;

import com.lanbetro.tensuraalltheadventure.config.GameplayConfig;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;

import java.util.List;

public record ContractDefinition(String id, List<String> targetEntityIds,
                                 List<String> deliveryItemIds,
                                 List<String> targetBiomeIds,
                                 List<String> targetBlockIds,
                                 String recommendedDimensionId,
                                 String iconItemId,
                                 int requiredKills, long adventureXpReward, long epReward,
                                 int bronzeCoinReward, AdventureRank minimumRank,
                                 boolean rankTrial, boolean guildThreat,
                                 boolean fieldExpedition) {
    /**
     * Applied in adventureXpReward: a stored 100 pays round(35.0) = 35, and a stored 1 rounds to 0
     * but is lifted to 1.
     */
    private static final double ADVENTURE_XP_REWARD_MULTIPLIER = 0.35D;
    private static final double CONTRACT_EP_BALANCE_MULTIPLIER = 0.70D;

    public ContractDefinition {
        // List.copyOf makes each list immutable and throws NullPointerException on a null list or
        // null element, so the definition cannot be changed through the caller's lists afterwards.
        targetEntityIds = List.copyOf(targetEntityIds);
        deliveryItemIds = List.copyOf(deliveryItemIds);
        targetBiomeIds = List.copyOf(targetBiomeIds);
        targetBlockIds = List.copyOf(targetBlockIds);
        // Counts the non-empty objective lists; zero or several objective kinds are rejected,
        // which lets the is* methods below treat the kinds as mutually exclusive.
        int objectiveTypes = (targetEntityIds.isEmpty() ? 0 : 1)
                + (deliveryItemIds.isEmpty() ? 0 : 1)
                + (targetBiomeIds.isEmpty() ? 0 : 1)
                + (targetBlockIds.isEmpty() ? 0 : 1);
        if (objectiveTypes != 1)
            throw new IllegalArgumentException(
                    "A contract requires exactly one objective type");
        if (deliveryItemIds.stream().anyMatch(String::isBlank))
            throw new IllegalArgumentException("Invalid delivery item ID");
        if (targetBiomeIds.stream().anyMatch(String::isBlank))
            throw new IllegalArgumentException("Invalid survey biome ID");
        if (targetBlockIds.stream().anyMatch(String::isBlank))
            throw new IllegalArgumentException("Invalid gathering block ID");
        if (recommendedDimensionId == null
                || recommendedDimensionId.isBlank())
            throw new IllegalArgumentException(
                    "A contract requires a recommended dimension");
        if (guildThreat && fieldExpedition)
            throw new IllegalArgumentException(
                    "A contract cannot be both a Guild Threat and Field Expedition");
    }

    /**
     * Overrides the record accessor, so every caller gets the scaled payout rather than the stored
     * base; any positive base pays at least 1.
     */
    @Override
    public long adventureXpReward() {
        if (adventureXpReward <= 0)
            return 0;
        return Math.max(1, Math.round(
                adventureXpReward * ADVENTURE_XP_REWARD_MULTIPLIER));
    }

    @Override
    public long epReward() {
        // Reads the configured EP bounds for the minimum rank and orders them, so a config with
        // its minimum above its maximum still gives a valid range.
        long cfgMin = GameplayConfig.EP_MIN.get(minimumRank).get();
        long cfgMax = GameplayConfig.EP_MAX.get(minimumRank).get();
        long configuredMin = Math.min(cfgMin, cfgMax);
        long configuredMax = Math.max(cfgMin, cfgMax);
        if (configuredMax == 0 || epReward <= 0)
            return 0;
        // Per-rank base EP bands indexed by AdventureRank ordinal; both arrays need one entry per
        // rank, RANKLESS through SS.
        long[] floor = {0, 800, 1500, 3000, 4500, 6000, 9000, 14000, 20000};
        long[] ceiling = {1000, 2000, 4000, 7000, 9000, 15000, 25000, 40000, 80000};
        int rank = minimumRank.ordinal();
        // Places the base EP within its rank band as a fraction from 0 to 1, clamped. For example,
        // rank F (band 800..2000) with base 1400 gives 600 / 1200 = 0.5, and with configured
        // bounds 100 and 300 the payout is 100 + round(200 * 0.5) = 200.
        double progress = Math.max(0, Math.min(1, (double) (epReward - floor[rank])
                / Math.max(1, ceiling[rank] - floor[rank])));
        // Guild threats and field expeditions pay at least three quarters of the way up the
        // configured range.
        if (guildThreat || fieldExpedition)
            progress = Math.max(progress, 0.75);
        return configuredMin + Math.round((configuredMax - configuredMin) * progress);
    }

    public String targetEntityId() {
        // The first listed entity is the primary target; "" when the contract is not a hunt.
        return targetEntityIds.isEmpty() ? "" : targetEntityIds.get(0);
    }

    public boolean matchesTarget(String candidateId) {
        return targetEntityIds.contains(candidateId);
    }

    public boolean isDelivery() {
        return !deliveryItemIds.isEmpty();
    }

    public String deliveryItemId() {
        return deliveryItemIds.isEmpty() ? "" : deliveryItemIds.get(0);
    }

    public boolean isSurvey() {
        return !targetBiomeIds.isEmpty();
    }

    public String targetBiomeId() {
        return targetBiomeIds.isEmpty() ? "" : targetBiomeIds.get(0);
    }

    public boolean isGathering() {
        return !targetBlockIds.isEmpty();
    }

    public boolean isMining() {
        // Counts as mining when any block ID ends in "_ore" or ":ancient_debris", e.g.
        // "minecraft:iron_ore".
        return targetBlockIds.stream()
                .anyMatch(id -> id.endsWith("_ore") || id.endsWith(":ancient_debris"));
    }

    public boolean isStandardHunt() {
        // An entity hunt with neither the threat flag nor the expedition flag.
        return !targetEntityIds.isEmpty() && !guildThreat && !fieldExpedition;
    }

    public boolean matchesBlock(String candidateId) {
        return targetBlockIds.contains(candidateId);
    }

    public String targetBlockId() {
        return targetBlockIds.isEmpty() ? "" : targetBlockIds.get(0);
    }
}
