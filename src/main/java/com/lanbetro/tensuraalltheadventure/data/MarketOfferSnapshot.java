/*
 * Holds one market offer as immutable values. The constructor rejects blank or overlong ids, a
 * non-positive quantity, price or limit, a null currency or rank, and a negative purchase count.
 * Stock is read by comparing purchases with purchaseLimit, and withPurchases returns an updated
 * copy instead of changing this one.
 */
package com.lanbetro.tensuraalltheadventure.data;

/** Public, bounded Market offer state. */
public record MarketOfferSnapshot(
        String offerId,
        String itemId,
        int quantity,
        int priceAmount,
        MarketCurrency currency,
        long bronzePrice,
        AdventureRank minimumRank,
        int purchaseLimit,
        int purchases
) {
    public static final int MAX_OFFER_ID_LENGTH = 96;
    public static final int MAX_ITEM_ID_LENGTH = 128;

    public MarketOfferSnapshot {
        if (offerId == null || offerId.isBlank() || offerId.length() > MAX_OFFER_ID_LENGTH) {
            throw new IllegalArgumentException("Invalid Market offer id");
        }
        if (itemId == null || itemId.isBlank()) {
            throw new IllegalArgumentException("Market item id cannot be blank");
        }
        if (itemId.length() > MAX_ITEM_ID_LENGTH) {
            throw new IllegalArgumentException("Market item id is too long: " + itemId);
        }
        // priceAmount and bronzePrice are checked separately; nothing here ties bronzePrice to
        // priceAmount times the currency's value.
        if (quantity <= 0 || priceAmount <= 0 || bronzePrice <= 0L) {
            throw new IllegalArgumentException("Market quantity and prices must be positive");
        }
        if (currency == null || minimumRank == null) {
            throw new IllegalArgumentException("Market currency and minimum rank cannot be null");
        }
        // purchases may go above purchaseLimit, and the helpers below allow for that.
        if (purchaseLimit <= 0 || purchases < 0) {
            throw new IllegalArgumentException("Invalid Market purchase stock");
        }
    }

    public boolean purchased() {
        // True once the limit is reached, so a limit of 3 with 3 or 4 purchases both count as sold
        // out.
        return purchases >= purchaseLimit;
    }

    public int remainingPurchases() {
        // A count above the limit gives 0 here, not a negative number.
        return Math.max(0, purchaseLimit - purchases);
    }

    /**
     * A negative value is raised to 0, so the copy passes the constructor check instead of
     * throwing.
     */
    public MarketOfferSnapshot withPurchases(int value) {
        return new MarketOfferSnapshot(offerId, itemId, quantity, priceAmount, currency, bronzePrice,
                minimumRank, purchaseLimit, Math.max(0, value));
    }
}
