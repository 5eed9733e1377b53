/*
 * Holds the server's progress summary toward the next reincarnation reset, with counters clamped
 * when it is built. The rank, boss and mastery checks compare counters, while ready,
 * prerequisitesReady and the two counts read only the requirements list. tooltip renders that list
 * as coloured check lines. empty gives a placeholder with a single incomplete "sync" entry.
 */
package com.lanbetro.tensuraalltheadventure.data;

import com.lanbetro.tensuraalltheadventure.prestige.RequirementStatus;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Server-authored progress summary. */
public record ReincarnationProgress(
        int resetCount,
        AdventureRank currentRank,
        AdventureRank requiredRank,
        int bossKills,
        int requiredBossKills,
        int masteryContracts,
        int requiredMasteryContracts,
        boolean finalRaceEvolution,
        boolean awakened,
        boolean trialComplete,
        boolean trialActive,
        long trialCooldownEndsAt,
        String preset,
        List<RequirementStatus> requirements
) {
    public ReincarnationProgress {
        // List.copyOf throws on a null list or null entries, so requirements must always be
        // supplied.
        requirements = List.copyOf(requirements);
        resetCount = Math.max(0, resetCount);
        currentRank = currentRank == null ? AdventureRank.RANKLESS : currentRank;
        requiredRank = requiredRank == null ? AdventureRank.B : requiredRank;
        requiredBossKills = Math.max(0, requiredBossKills);
        requiredMasteryContracts = Math.max(0, requiredMasteryContracts);
        // Counts are capped at the floored requirement, so 25 kills against 20 required are stored
        // as 20, and a negative count becomes 0.
        bossKills = clamp(bossKills, requiredBossKills);
        masteryContracts = clamp(masteryContracts, requiredMasteryContracts);
        trialCooldownEndsAt = Math.max(0L, trialCooldownEndsAt);
    }

    /**
     * Compares declaration positions in AdventureRank, so a rank declared later counts as higher.
     */
    public boolean rankReady() { return currentRank.ordinal() >= requiredRank.ordinal(); }
    public boolean bossesReady() { return bossKills >= requiredBossKills; }
    public boolean masteryReady() { return masteryContracts >= requiredMasteryContracts; }
    public boolean prerequisitesReady() {
        // Trial entries are skipped, so this can be true while the trial is still pending.
        return requirements.stream().filter(r -> !r.trial()).allMatch(RequirementStatus::complete);
    }
    /**
     * allMatch on an empty stream is true, so an empty requirements list counts as ready.
     */
    public boolean ready() { return requirements.stream().allMatch(RequirementStatus::complete); }
    public boolean trialRequired() { return requirements.stream().anyMatch(RequirementStatus::trial); }
    public int completedRequirementCount() {
        return (int) requirements.stream().filter(RequirementStatus::complete).count();
    }
    public int totalRequirementCount() { return requirements.size(); }

    /**
     * Integer.MAX_VALUE works as "no limit" for the overload below.
     */
    public Component tooltip() { return tooltip(Integer.MAX_VALUE); }

    public Component tooltip(int maximumRequirements) {
        MutableComponent text = Component.literal("Prestige: " + preset + " | Reset " + nextResetNumber());
        // With 5 requirements and a limit of 3, three lines are shown and then "+2 more
        // requirements".
        for (RequirementStatus status : requirements.stream().limit(maximumRequirements).toList()) {
            text.append(Component.literal("\n" + (status.complete() ? "[+] " : "[ ] ") + status.label())
                    .withStyle(status.complete() ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        if (requirements.size() > maximumRequirements) {
            text.append("\n+" + (requirements.size() - maximumRequirements) + " more requirements");
        }
        return text;
    }

    public int nextResetNumber() {
        // This guard stops overflow: a resetCount of Integer.MAX_VALUE stays at that value instead
        // of wrapping negative.
        return resetCount == Integer.MAX_VALUE ? Integer.MAX_VALUE : resetCount + 1;
    }

    public static ReincarnationProgress empty() {
        return new ReincarnationProgress(0, AdventureRank.RANKLESS, AdventureRank.B,
                0, 20, 0, 5, false, false, false, false, 0L, "TATA",
                List.of(new RequirementStatus("sync", "Waiting for server", false, false)));
    }

    private static int clamp(int value, int maximum) { return Math.max(0, Math.min(maximum, value)); }
}
