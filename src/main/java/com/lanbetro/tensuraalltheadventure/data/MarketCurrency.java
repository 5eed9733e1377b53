/*
 * Maps four coin tiers to item ids and their worth in bronze units, with each tier worth 100 times
 * the one before. Prices are kept as one bronze count and split, largest tier first, into a
 * compact string such as "1St 2G 3S 5B" or a translated component with singular and plural names.
 * registeredItem looks the coin up in the built-in item registry. fromSerialized turns stored
 * names back into tiers and falls back to bronze.
 */
package com.lanbetro.tensuraalltheadventure.data;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** Tensura coin values used by the server-authored market offers. */
public enum MarketCurrency {
    BRONZE("bronze", "tensura:bronze_coin", 1L),
    SILVER("silver", "tensura:silver_coin", 100L),
    GOLD("gold", "tensura:gold_coin", 10_000L),
    /**
     * Both formatters walk values() from the last constant down, so these constants must stay
     * declared in ascending bronzeValue order.
     */
    STELLAR_GOLD("stellar_gold", "tensura:stellar_gold_coin", 1_000_000L);

    public static final int MAX_SERIALIZED_LENGTH = 24;

    private final String serializedName;
    private final String itemId;
    private final long bronzeValue;

    MarketCurrency(String serializedName, String itemId, long bronzeValue) {
        this.serializedName = serializedName;
        this.itemId = itemId;
        this.bronzeValue = bronzeValue;
    }

    public String serializedName() {
        return serializedName;
    }

    public String itemId() {
        return itemId;
    }

    public long bronzeValue() {
        return bronzeValue;
    }

    public String nameKey() {
        return "currency.tensura_all_the_adventure." + serializedName;
    }

    public Component displayName() {
        return Component.translatable(nameKey());
    }

    public Optional<Item> registeredItem() {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null) {
            return Optional.empty();
        }
        // Air is filtered out, so an id that resolves to air counts as not registered.
        return BuiltInRegistries.ITEM.getOptional(id).filter(item -> item != Items.AIR);
    }

    public boolean isRegistered() {
        return registeredItem().isPresent();
    }

    public static String formatBronzeValue(long bronzeValue) {
        // Negative input is treated as 0. For 1_020_305: 1St leaves 20_305, 2G leaves 305, 3S
        // leaves 5, then 5B, giving "1St 2G 3S 5B".
        long remaining = Math.max(0L, bronzeValue);
        StringBuilder result = new StringBuilder();
        MarketCurrency[] currencies = values();
        for (int index = currencies.length - 1; index >= 0; index--) {
            MarketCurrency currency = currencies[index];
            long count = remaining / currency.bronzeValue;
            // A tier with a zero count is skipped, so 10_005 prints "1G 5B" with no silver.
            if (count > 0L) {
                if (!result.isEmpty()) {
                    result.append(' ');
                }
                result.append(count).append(currency.compactSuffix());
                remaining %= currency.bronzeValue;
            }
        }
        // Zero or negative input leaves the builder empty, which is why "0B" is the fallback.
        return result.isEmpty() ? "0B" : result.toString();
    }

    public static Component formatDetailedBronzeValue(long bronzeValue) {
        long remaining = Math.max(0L, bronzeValue);
        MutableComponent result = Component.empty();
        MarketCurrency[] currencies = values();
        for (int index = currencies.length - 1; index >= 0; index--) {
            MarketCurrency currency = currencies[index];
            long count = remaining / currency.bronzeValue;
            if (count > 0L) {
                // Emptiness is tested on the rendered text because the component grows part by
                // part, and this stops a leading space.
                if (!result.getString().isEmpty()) {
                    result.append(" ");
                }
                result.append(Component.literal(Long.toString(count))).append(" ")
                        .append(Component.translatable(currency.amountNameKey(count)));
                remaining %= currency.bronzeValue;
            }
        }
        if (result.getString().isEmpty()) {
            // A count of 0 is not 1, so the zero case reads the bronze plural key.
            return Component.literal("0 ").append(Component.translatable(BRONZE.amountNameKey(0L)));
        }
        return result;
    }

    private String amountNameKey(long count) {
        return nameKey() + (count == 1L ? ".singular" : ".plural");
    }

    private String compactSuffix() {
        return switch (this) {
            case BRONZE -> "B";
            case SILVER -> "S";
            case GOLD -> "G";
            case STELLAR_GOLD -> "St";
        };
    }

    public static MarketCurrency fromSerialized(String value) {
        if (value == null || value.isBlank()) {
            // Null or blank input gives BRONZE rather than an error.
            return BRONZE;
        }
        String normalized = value.toLowerCase(Locale.ROOT);
        for (MarketCurrency currency : values()) {
            if (currency.serializedName.equals(normalized)) {
                return currency;
            }
        }
        // An unknown name also falls back to BRONZE; input is lowercased but not trimmed.
        return BRONZE;
    }
}
