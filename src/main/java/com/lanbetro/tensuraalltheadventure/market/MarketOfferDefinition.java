/*
 * Describes one configured market offer and checks its limits at construction, so every instance
 * has a usable id, an item source, a sane quantity range, and a positive price, weight and
 * purchase limit. At generation time it also reports whether its required mods are loaded and
 * which concrete item ids it can offer right now.
 */
package com.lanbetro.tensuraalltheadventure.market;

import com.lanbetro.tensuraalltheadventure.data.AdventureRank;
import com.lanbetro.tensuraalltheadventure.data.MarketCurrency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

public record MarketOfferDefinition(
        String id, List<String> itemIds, String itemTag, AdventureRank minimumRank,
        int minimumQuantity, int maximumQuantity, int unitPrice, MarketCurrency currency,
        int weight, int purchaseLimit, List<String> requiredMods) {
    public static final int MAX_ID_LENGTH = 96;
    public static final int MAX_QUANTITY = 4096;
    public static final int MAX_WEIGHT = 1_000_000;
    public static final int MAX_PURCHASE_LIMIT = 1000;

    /**
     * List.copyOf makes both lists immutable, and a null itemTag becomes empty, so the later blank
     * check and tryParse never see null.
     */
    public MarketOfferDefinition {
        itemIds = List.copyOf(itemIds);
        requiredMods = List.copyOf(requiredMods);
        itemTag = itemTag == null ? "" : itemTag;
        if (id == null || id.isBlank() || id.length() > MAX_ID_LENGTH)
            throw new IllegalArgumentException("Invalid market offer id");
        // Only the presence of a source is checked here; a pool whose ids are all unregistered
        // still passes and is filtered out later by availableItemIds.
        if (itemIds.isEmpty() && itemTag.isBlank())
            throw new IllegalArgumentException("Market offer requires an item, item pool, or item tag");
        if (minimumRank == null || currency == null)
            throw new IllegalArgumentException("Market rank and currency are required");
        // Example: minimum 1 with maximum 64 passes; minimum 8 with maximum 4, or any maximum
        // above 4096, is rejected.
        if (minimumQuantity <= 0 || maximumQuantity < minimumQuantity || maximumQuantity > MAX_QUANTITY)
            throw new IllegalArgumentException("Invalid market quantity range");
        if (unitPrice <= 0 || weight <= 0 || weight > MAX_WEIGHT)
            throw new IllegalArgumentException("Market price, weight, and purchase limit must be positive");
        if (purchaseLimit <= 0 || purchaseLimit > MAX_PURCHASE_LIMIT)
            throw new IllegalArgumentException("Market price, weight, and purchase limit must be positive");
    }

    /**
     * With no required mods, allMatch on the empty stream gives true.
     */
    public boolean dependenciesLoaded() {
        return requiredMods.stream().allMatch(ModList.get()::isLoaded);
    }

    /**
     * Merges the registered explicit ids with the members of the item tag, dropping air and
     * duplicates, then sorts them as strings so the generator's seeded pick sees a fixed order.
     */
    public List<String> availableItemIds() {
        var ids = new LinkedHashSet<String>();
        itemIds.stream().filter(MarketOfferDefinition::registeredItem).forEach(ids::add);
        // A tag string that does not parse, or a tag with no binding in the item registry, adds
        // nothing.
        var tagId = ResourceLocation.tryParse(itemTag);
        if (tagId != null) {
            var tag = TagKey.create(Registries.ITEM, tagId);
            BuiltInRegistries.ITEM.getTag(tag).ifPresent(values -> values.forEach(holder -> {
                var id = BuiltInRegistries.ITEM.getKey(holder.value());
                if (id != null && holder.value() != Items.AIR) ids.add(id.toString());
            }));
        }
        var sorted = new ArrayList<>(ids);
        sorted.sort(Comparator.naturalOrder());
        return List.copyOf(sorted);
    }

    /**
     * True only when the id parses and names a registered item other than air.
     */
    private static boolean registeredItem(String value) {
        var id = ResourceLocation.tryParse(value);
        return id != null && BuiltInRegistries.ITEM.getOptional(id)
                .filter(item -> item != Items.AIR).isPresent();
    }
}
