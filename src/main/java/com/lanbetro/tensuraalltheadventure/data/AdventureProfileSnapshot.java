/*
 * Holds one player's whole adventure profile as an immutable value: rank and XP, contract counts,
 * legacy points, market and board timers and settings, trial state, and the market, board and
 * active contract lists. The compact constructor normalizes input so readers need no null checks.
 * Lists are copied, absent nested records become their empty forms and a null tracked contract
 * becomes "". The abandonment penalty is kept at zero or more, and remaining orb purchases are
 * clamped to the character limit. empty() supplies the starting profile.
 */
package com.lanbetro.tensuraalltheadventure.data;

import java.util.List;

/** Complete adventure profile state. */
public record AdventureProfileSnapshot(int dataVersion, AdventureRank rank, long adventureXp,
                                       long nextRankXp, long abandonmentPenalty, int completedContracts,
                                       int activeContracts, int activeContractLimit,
                                       int availableLegacyPoints, int totalLegacyPoints,
                                       int resetCount, LegacyAllocations legacyAllocations,
                                       MemoryProfileSnapshot memoryProfile,
                                       ReincarnationProgress reincarnationProgress,
                                       long marketRefreshAt, long marketCycle,
                                       int condensedOrbPurchasesRemaining, long boardRefreshAt,
                                       int boardRerollLevelCost, int boardCapacity,
                                       int boardReplenishSeconds, int boardReplenishAmount,
                                       boolean ranklessInstantRefill, boolean trackingPaused,
                                       int marketOfferTarget,
                                       RankTrialState rankTrialState,
                                       List<MarketOfferSnapshot> marketOffers,
                                       List<ContractSnapshot> boardContracts,
                                       List<ContractSnapshot> activeContractEntries,
                                       String trackedContractId) {
    public AdventureProfileSnapshot {
        // List.copyOf freezes the lists and throws NullPointerException for a null list or
        // element, so these three arguments must never be null.
        marketOffers = List.copyOf(marketOffers);
        boardContracts = List.copyOf(boardContracts);
        activeContractEntries = List.copyOf(activeContractEntries);
        legacyAllocations = legacyAllocations == null
                ? LegacyAllocations.empty() : legacyAllocations;
        memoryProfile = memoryProfile == null
                ? MemoryProfileSnapshot.empty() : memoryProfile;
        reincarnationProgress = reincarnationProgress == null
                ? ReincarnationProgress.empty() : reincarnationProgress;
        rankTrialState = rankTrialState == null
                ? RankTrialState.inactive() : rankTrialState;
        trackedContractId = trackedContractId == null ? "" : trackedContractId;
        abandonmentPenalty = Math.max(0, abandonmentPenalty);
        // Clamped to 0..CONDENSED_ORB_CHARACTER_PURCHASE_LIMIT, so a stored value above the limit
        // is cut down to it.
        condensedOrbPurchasesRemaining = Math.max(0, Math.min(AdventurePlayerData.CONDENSED_ORB_CHARACTER_PURCHASE_LIMIT,
                condensedOrbPurchasesRemaining));
    }

    public static AdventureProfileSnapshot empty() {
        // Arguments follow the record order: a RANKLESS profile with no XP, an abandonment penalty
        // of 20 and all orb purchases left. Market refresh is 72_000 and board refresh 3_600, with
        // a reroll cost of 15, board capacity 8 and a replenishment of 1 every 180. Instant
        // rankless refill is on, tracking is not paused and the market target is 6.
        return new AdventureProfileSnapshot(AdventurePlayerData.CURRENT_DATA_VERSION,
                AdventureRank.RANKLESS, 0, AdventureRank.RANKLESS.nextRankXp(), 20, 0, 0,
                AdventureRank.RANKLESS.activeContractLimit(), 0, 0, 0,
                LegacyAllocations.empty(), MemoryProfileSnapshot.empty(),
                ReincarnationProgress.empty(), 72_000, 0,
                AdventurePlayerData.CONDENSED_ORB_CHARACTER_PURCHASE_LIMIT, 3_600,
                15, 8, 180, 1, true, false, 6, RankTrialState.inactive(),
                List.of(), List.of(), List.of(), "");
    }
}
