/*
 * Holds the global market tuning read from settings.json; the constructor clamps every number into
 * range and normalises the mode, and desiredOffers turns these values into an offer count for a
 * rank.
 */
package com.lanbetro.tensuraalltheadventure.market;

import com.lanbetro.tensuraalltheadventure.data.AdventureRank;

public record MarketSettings(
        int minimumOffers, int maximumOffers, int priceVariationPercent,
        int ssDiscountPercent, String offerCountMode, int fixedOffers) {
    public static final int MAX_OFFERS = 128;
    public static final MarketSettings DEFAULT = new MarketSettings(6, 9, 10, 15, "RANK_SCALED", 12);

    public MarketSettings {
        minimumOffers = Math.max(1, Math.min(MAX_OFFERS, minimumOffers));
        // Raised to at least minimumOffers, so after clamping the maximum is never below the
        // minimum.
        maximumOffers = Math.max(minimumOffers, Math.min(MAX_OFFERS, maximumOffers));
        priceVariationPercent = Math.max(0, Math.min(90, priceVariationPercent));
        ssDiscountPercent = Math.max(0, Math.min(95, ssDiscountPercent));
        // Any mode other than a case-insensitive "FIXED" becomes RANK_SCALED.
        offerCountMode = "FIXED".equalsIgnoreCase(offerCountMode) ? "FIXED" : "RANK_SCALED";
        fixedOffers = Math.max(1, Math.min(MAX_OFFERS, fixedOffers));
    }

    public int desiredOffers(AdventureRank rank) {
        // Example with minimum 6 and maximum 9: ordinal 5 gives 6 + 2 = 8, while ordinal 8 gives 6
        // + 4 = 10, capped at 9.
        return "FIXED".equals(offerCountMode) ? fixedOffers
                : Math.min(maximumOffers, minimumOffers + rank.ordinal() / 2);
    }
}
