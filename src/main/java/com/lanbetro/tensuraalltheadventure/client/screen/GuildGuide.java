/*
 * Assembles the journal guide text for one topic as a single translatable component. content()
 * switches on the Topic and adds paragraphs through paragraph(), filling them with live numbers
 * from an AdventureProfileSnapshot and a few constants. Every key shares one prefix added in
 * text(), so call sites give only the suffix.
 */
package com.lanbetro.tensuraalltheadventure.client.screen;

import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.data.AdventureProfileSnapshot;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;
import com.lanbetro.tensuraalltheadventure.data.LegacyStat;
import com.lanbetro.tensuraalltheadventure.data.RankTrialState;
import com.lanbetro.tensuraalltheadventure.data.ReincarnationProgress;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class GuildGuide {
    /**
     * Each constant's lowercase name is the key prefix for its paragraphs and its title, so MARKET
     * reads "market.title".
     */
    enum Topic {
        CONTRACTS, RANKS, MARKET, LEGACY, MEMORY, MIRROR, TRACKER;

        String key() { return name().toLowerCase(Locale.ROOT); }
        Component title() { return text(key() + ".title"); }
    }

    private GuildGuide() {}

    /**
     * Args become translation arguments, filling the placeholders of the looked-up string.
     */
    private static Component text(String key, Object... args) {
        return Component.translatable("screen.tensura_all_the_adventure.journal.guide." + key, args);
    }

    private static void paragraph(MutableComponent output, String key, Object... args) {
        // getString() renders the text built so far, so the first paragraph gets no leading blank
        // line and each later one is separated by a blank line.
        if (!output.getString().isEmpty()) output.append("\n\n");
        output.append(text(key, args));
    }

    /**
     * Builds a new component on each call; the topic picks the paragraphs, and each "live"
     * paragraph reads the profile's current values.
     */
    static Component content(Topic topic, AdventureProfileSnapshot profile) {
        MutableComponent output = Component.empty();
        switch (topic) {
            case CONTRACTS -> {
                paragraph(output, "contracts.intro");
                paragraph(output, "contracts.live", profile.rank().displayName(),
                        profile.boardCapacity(), profile.activeContractLimit());
                paragraph(output, "contracts.active", profile.abandonmentPenalty());
                // The instant paragraph replaces the refill timing only when a rankless player has
                // instant refill; in every other case the amount and seconds are shown.
                if (profile.rank() == AdventureRank.RANKLESS && profile.ranklessInstantRefill()) {
                    paragraph(output, "contracts.instant");
                } else {
                    paragraph(output, "contracts.refill", profile.boardReplenishAmount(),
                            profile.boardReplenishSeconds());
                }
                paragraph(output, "contracts.reroll", profile.boardRerollLevelCost());
            }
            case RANKS -> {
                paragraph(output, "ranks.intro");
                // At SS the progress paragraph, which names the next rank, is replaced by the max
                // paragraph.
                if (profile.rank() == AdventureRank.SS) paragraph(output, "ranks.max");
                else paragraph(output, "ranks.live", profile.rank().displayName(),
                        profile.rank().next().displayName(), profile.adventureXp(), profile.nextRankXp());
                // A fixed argument, not read from the profile.
                paragraph(output, "ranks.trial", RankTrialState.TOTAL_WAVES);
                paragraph(output, "ranks.failure");
            }
            case MARKET -> {
                paragraph(output, "market.intro");
                paragraph(output, "market.coins");
                paragraph(output, "market.payment");
                paragraph(output, "market.live", profile.marketOffers().size(),
                        profile.marketOfferTarget(), profile.condensedOrbPurchasesRemaining());
            }
            case LEGACY -> {
                paragraph(output, "legacy.intro", profile.availableLegacyPoints(),
                        profile.totalLegacyPoints(), LegacyStat.MAX_LEVEL);
                paragraph(output, "legacy.bonuses");
                // Stat lines use a single newline, so they list tightly under the bonuses
                // paragraph; each shows the level-one bonus, with " HP" for health and a percent
                // sign for the rest.
                for (LegacyStat stat : LegacyStat.values()) {
                    output.append("\n").append(text("legacy.stat", Component.translatable(stat.nameKey()),
                            stat.displayedBonus(1) + (stat == LegacyStat.HEALTH ? " HP" : "%")));
                }
                // Fixed arguments, not read from the profile.
                paragraph(output, "legacy.respec", AdventurePlayerData.LEGACY_RESPEC_LEVEL_COST,
                        AdventurePlayerData.LEGACY_RESPEC_STELLAR_COST);
            }
            case MEMORY -> {
                paragraph(output, "memory.intro");
                paragraph(output, "memory.live", profile.memoryProfile().usedCapacity(),
                        profile.memoryProfile().capacity());
                paragraph(output, "memory.reset");
                paragraph(output, "memory.forget");
            }
            case MIRROR -> {
                ReincarnationProgress progress = profile.reincarnationProgress();
                paragraph(output, "mirror.intro");
                // Fills in the preset with the completed and total requirement counts.
                paragraph(output, "mirror.live", progress.preset(),
                        progress.completedRequirementCount(), progress.totalRequirementCount());
                // Adds exactly one of the two keys, chosen by whether the trial is required.
                paragraph(output, progress.trialRequired() ? "mirror.required" : "mirror.optional");
                paragraph(output, "mirror.combat");
                paragraph(output, "mirror.rules");
            }
            case TRACKER -> {
                paragraph(output, "tracker.intro");
                paragraph(output, "tracker.corners");
                paragraph(output, "tracker.avoidance");
                paragraph(output, "tracker.selection");
            }
        }
        return output;
    }
}
