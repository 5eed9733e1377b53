/*
 * Builds the list of offers one player sees for a given rank and market cycle. The player seed,
 * cycle and rank are mixed into one Random seed, so the same inputs give the same offers while the
 * loaded config and item registries stay the same. Definitions are filtered to those the rank may
 * see that have items available. They are then drawn by weight without repetition, with up to two
 * taken first from the highest-rank tier present, and shuffled. Each pick then becomes a snapshot
 * with a rolled quantity, price and item.
 */
package com.lanbetro.tensuraalltheadventure.market;

import com.lanbetro.tensuraalltheadventure.data.AdventureRank;
import com.lanbetro.tensuraalltheadventure.data.MarketOfferSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public final class MarketOfferGenerator {
    private static final long CYCLE_MIX = 0x9E3779B97F4A7C15L;
    private static final long RANK_MIX = -3335678366873096957L;

    private MarketOfferGenerator() {}

    public static List<MarketOfferSnapshot> generate(
            AdventureRank rank, long playerSeed, long marketCycle) {
        var data = MarketConfig.current();
        var settings = data.settings();
        // Each of the three inputs feeds the seed, so a new cycle or a different rank gives a
        // different sequence for the same player.
        var mixedSeed = playerSeed
                ^ Long.rotateLeft(marketCycle * CYCLE_MIX, 17)
                ^ Long.rotateRight(rank.ordinal() * RANK_MIX, 11);
        var random = new Random(mixedSeed);
        // Collected into a mutable ArrayList because chosen entries are removed during the draw;
        // definitions whose pool resolves to no items are dropped here.
        List<ResolvedDefinition> candidates = data.definitions().stream()
                .filter(offer -> offer.minimumRank().ordinal() <= rank.ordinal())
                .filter(MarketOfferDefinition::dependenciesLoaded)
                .filter(offer -> offer.currency().isRegistered())
                .map(MarketOfferGenerator::resolve)
                .filter(candidate -> !candidate.itemIds().isEmpty())
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
        if (candidates.isEmpty()) return List.of();

        var target = settings.desiredOffers(rank);
        // Example: a target of 9 with only 5 candidates gives 5 offers.
        var count = Math.min(target, candidates.size());
        var selected = new ArrayList<ResolvedDefinition>(count);
        // This is the highest minimumRank among the candidates, not the player's own rank; when no
        // candidate requires the player's rank, the guarantee goes to the highest tier that is
        // present.
        var highestRank = candidates.stream().mapToInt(offer ->
                offer.definition().minimumRank().ordinal()).max().orElse(0);
        List<ResolvedDefinition> highest = candidates.stream()
                .filter(offer -> offer.definition().minimumRank().ordinal() == highestRank)
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
        // Up to two top-tier offers are drawn first, fewer if count or the tier is smaller; each
        // choice is removed from both lists so the fill loop cannot draw it again.
        int guaranteedHigherOffers = Math.min(count, Math.min(2, highest.size()));
        for (int index = 0; index < guaranteedHigherOffers; index++) {
            var choice = takeWeighted(highest, random);
            selected.add(choice);
            highest.remove(choice);
            candidates.remove(choice);
        }
        while (selected.size() < count && !candidates.isEmpty()) {
            var choice = takeWeighted(candidates, random);
            selected.add(choice);
            candidates.remove(choice);
        }
        // Shuffling mixes the guaranteed top-tier picks into the list; without it they would
        // always come first.
        Collections.shuffle(selected, random);

        var result = new ArrayList<MarketOfferSnapshot>(selected.size());
        for (var candidate : selected) {
            var definition = candidate.definition();
            // Uniform over the inclusive range; for example, 2..5 gives 2 + nextInt(4).
            int quantity = definition.minimumQuantity() + random.nextInt(
                    definition.maximumQuantity() - definition.minimumQuantity() + 1);
            int variation = settings.priceVariationPercent();
            // Example: 10% variation gives 90 + nextInt(21), a multiplier of 90..110; unit price
            // 3, quantity 4 and multiplier 110 give round(13.2) = 13.
            int multiplier = 100 - variation + random.nextInt(variation * 2 + 1);
            long rawPrice = Math.round(
                    (double) definition.unitPrice() * quantity * multiplier / 100.0D);
            // Clamped to at least 1 and at most Integer.MAX_VALUE, so rounding down never makes an
            // offer free.
            int price = (int) Math.min(Integer.MAX_VALUE, Math.max(1L, rawPrice));
            // Converts the listed price into bronze by the currency's bronze value, capping at
            // Long.MAX_VALUE; the SS discount below changes only this bronze price, not the listed
            // one.
            long bronzePrice = safeMultiply(price, definition.currency().bronzeValue());
            if (rank == AdventureRank.SS) {
                bronzePrice = discountedPrice(bronzePrice, settings.ssDiscountPercent());
            }
            var itemId = candidate.itemIds().get(
                    random.nextInt(candidate.itemIds().size()));
            result.add(new MarketOfferSnapshot(definition.id(), itemId, quantity,
                    price, definition.currency(), bronzePrice,
                    definition.minimumRank(), definition.purchaseLimit(), 0));
        }
        return List.copyOf(result);
    }

    private static ResolvedDefinition resolve(MarketOfferDefinition definition) {
        return new ResolvedDefinition(definition, definition.availableItemIds());
    }

    /**
     * Picks with probability proportional to weight by subtracting weights from a roll in [0,
     * total). Example: weights 100 and 300 with roll 250: 250 − 100 = 150, then 150 − 300 < 0, so
     * the second entry wins.
     */
    private static ResolvedDefinition takeWeighted(List<ResolvedDefinition> candidates, Random random) {
        long totalWeight = candidates.stream().mapToLong(offer ->
                offer.definition().weight()).sum();
        long pick = nextLong(random, totalWeight);
        for (var candidate : candidates) {
            pick -= candidate.definition().weight();
            if (pick < 0) return candidate;
        }
        return candidates.get(candidates.size() - 1);
    }

    /** Unbiased rejection sampling avoids Random#nextInt's 32-bit range ceiling. */
    private static long nextLong(Random random, long bound) {
        if (bound <= 0) return 0;
        long mask = bound - 1;
        // For a power-of-two bound the low bits are already uniform; for example, bound 8 keeps
        // the low three bits.
        if ((bound & mask) == 0) return random.nextLong() & mask;
        long candidate;
        long result;
        do {
            // Shifting right by one gives a non-negative 63-bit value; a candidate in the final
            // partial block of bound-sized steps makes candidate + mask − result overflow to
            // negative and is drawn again, so every remainder stays equally likely.
            candidate = random.nextLong() >>> 1;
            result = candidate % bound;
        } while (candidate + mask - result < 0);
        return result;
    }

    private static long discountedPrice(long bronzePrice, int discountPercent) {
        // A discount of zero or less returns the price unchanged. Example: 7 bronze at 15% gives 7
        // × 85 / 100 = 5.95, rounded to 6, and the result never drops below 1.
        if (discountPercent <= 0) return bronzePrice;
        double discounted = bronzePrice * (100 - discountPercent) / 100.0D;
        if (!Double.isFinite(discounted) || discounted >= Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return Math.max(1L, Math.round(discounted));
    }

    private static long safeMultiply(long left, long right) {
        // Caps instead of wrapping: a product above Long.MAX_VALUE returns Long.MAX_VALUE, and a
        // non-positive factor gives 0.
        if (left <= 0 || right <= 0) return 0;
        return left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
    }

    /**
     * Pairs a definition with the item pool resolved once per generate call, so the availability
     * filter and the final item pick use the same list.
     */
    private record ResolvedDefinition(MarketOfferDefinition definition, List<String> itemIds) {}
}
