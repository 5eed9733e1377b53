/*
 * Loads the Guild Market configuration from the game config directory into a cached MarketData
 * that holds the global settings and every valid offer definition. On each load, any bundled
 * default file not already present is copied in, so existing edits are kept. settings.json is then
 * read, followed by one offer file per AdventureRank in enum order. A broken settings file falls
 * back to MarketSettings.DEFAULT, while a broken offer entry is logged and skipped without
 * affecting its neighbours. current() loads the snapshot lazily and caches it, and reload()
 * replaces it for later callers.
 */
package com.lanbetro.tensuraalltheadventure.market;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbetro.tensuraalltheadventure.TensuraAllTheAdventure;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;
import com.lanbetro.tensuraalltheadventure.data.MarketCurrency;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

public final class MarketConfig {
    private static final String RESOURCE_ROOT = "/data/tensura_all_the_adventure/market_defaults/";
    private static final List<String> FILE_NAMES = List.of(
            "README.txt", "settings.json", "rankless.json", "rank_f.json", "rank_e.json", "rank_d.json",
            "rank_c.json", "rank_b.json", "rank_a.json", "rank_s.json", "rank_ss.json");
    /**
     * Volatile so that the unlocked read in current() sees a fully built MarketData once current()
     * or reload() has assigned it.
     */
    private static volatile MarketData cached;

    private MarketConfig() {}

    /**
     * Double-checked locking: the fast path skips the lock once data is loaded, and the second
     * null check inside the lock stops two threads that both saw null from loading twice.
     */
    public static MarketData current() {
        MarketData snapshot = cached;
        if (snapshot != null) return snapshot;
        synchronized (MarketConfig.class) {
            if (cached == null) cached = load();
            return cached;
        }
    }

    /**
     * Takes the same lock as the slow path of current(), so a reload and a first load never run at
     * once; callers still holding an older snapshot keep it unchanged.
     */
    public static synchronized MarketData reload() {
        cached = load();
        return cached;
    }

    public static java.nio.file.Path directory() {
        return FMLPaths.CONFIGDIR.get().resolve("tensura_all_the_adventure").resolve("market");
    }

    private static MarketData load() {
        var directory = directory();
        createDefaults(directory);
        var settings = readSettings(directory.resolve("settings.json"));
        var offers = new ArrayList<MarketOfferDefinition>();
        // Shared across all rank files, so an offer id must be unique across the whole market, and
        // the first file in rank order that defines it wins.
        var seenIds = new HashSet<String>();
        for (var rank : AdventureRank.values()) {
            var fileName = fileName(rank);
            readRankFile(directory.resolve(fileName), fileName, rank, offers, seenIds);
        }
        TensuraAllTheAdventure.LOGGER.info("Loaded {} configurable Guild Market offers from {}", offers.size(), directory);
        // The definitions are copied into an immutable list, so callers of current() cannot change
        // the cached offers.
        return new MarketData(settings, List.copyOf(offers));
    }

    private static void createDefaults(java.nio.file.Path directory) {
        // One try wraps the whole loop, so an I/O failure on any file stops the remaining copies;
        // the failure is only logged, and load() carries on with whatever files exist.
        try {
            Files.createDirectories(directory);
            for (var fileName : FILE_NAMES) {
                var destination = directory.resolve(fileName);
                // Existing files are never overwritten, so user edits survive restarts, and
                // deleting a file restores its bundled default on the next load.
                if (Files.exists(destination)) continue;
                try (var source = MarketConfig.class.getResourceAsStream(RESOURCE_ROOT + fileName)) {
                    if (source == null) {
                        TensuraAllTheAdventure.LOGGER.error("Missing bundled Guild Market default {}", fileName);
                        continue;
                    }
                    Files.copy(source, destination);
                }
            }
        } catch (IOException exception) {
            TensuraAllTheAdventure.LOGGER.error("Could not create Guild Market configuration in {}", directory, exception);
        }
    }

    private static MarketSettings readSettings(java.nio.file.Path path) {
        // A missing, unreadable or non-object settings file yields null here and falls back to the
        // defaults.
        var root = readObject(path, "settings.json");
        if (root == null) return MarketSettings.DEFAULT;
        // A key whose value cannot be read as the needed type throws from its accessor, and the
        // whole settings object then falls back to defaults, not just that key; out-of-range
        // numbers are clamped by the MarketSettings constructor instead.
        try {
            return new MarketSettings(
                    integer(root, "minimum_offers", 6), integer(root, "maximum_offers", 9),
                    integer(root, "price_variation_percent", 10), integer(root, "ss_discount_percent", 15),
                    string(root, "offer_count_mode", "RANK_SCALED"), integer(root, "fixed_offers", 12));
        } catch (RuntimeException exception) {
            TensuraAllTheAdventure.LOGGER.error("Invalid Guild Market settings in {}; using defaults", path, exception);
            return MarketSettings.DEFAULT;
        }
    }

    private static void readRankFile(java.nio.file.Path path, String fileName, AdventureRank rank,
            List<MarketOfferDefinition> output, Set<String> seenIds) {
        var root = readObject(path, fileName);
        // A missing file, or one without an "offers" array, adds no offers and logs nothing beyond
        // what readObject already logged.
        if (root == null || !root.has("offers") || !root.get("offers").isJsonArray()) return;
        var offers = root.getAsJsonArray("offers");
        for (int index = 0; index < offers.size(); index++) {
            var element = offers.get(index);
            if (!element.isJsonObject()) {
                warn(fileName, index, "entry is not a JSON object");
                continue;
            }
            var entry = element.getAsJsonObject();
            // Any RuntimeException from reading fields or from the definition constructor's checks
            // is caught per entry, so one bad entry only skips itself.
            try {
                // Disabled entries are skipped before the duplicate check and never record their
                // id, so a later enabled entry may reuse it.
                if (!bool(entry, "enabled", true)) continue;
                // A missing id becomes an empty string, which the definition constructor rejects
                // as blank.
                var id = string(entry, "id", "");
                if (seenIds.contains(id)) throw new IllegalArgumentException("duplicate offer id: " + id);
                var items = strings(entry, "items");
                var singular = string(entry, "item", "");
                // strings() returns an immutable list, so it is copied before the single "item" is
                // appended; for example, items ["a","b"] plus item "c" gives ["a","b","c"].
                if (!singular.isBlank()) {
                    items = new ArrayList<>(items);
                    items.add(singular);
                }
                var definition = new MarketOfferDefinition(
                        id, items, string(entry, "item_tag", ""), rank,
                        integer(entry, "minimum_quantity", 1), integer(entry, "maximum_quantity", 1),
                        integer(entry, "unit_price", 1), currency(entry), integer(entry, "weight", 100),
                        integer(entry, "purchase_limit", 1), strings(entry, "required_mods"));
                output.add(definition);
                // The id is recorded only after the definition was built, so an entry that failed
                // validation does not block a later entry with the same id.
                seenIds.add(id);
            } catch (RuntimeException exception) {
                warn(fileName, index, exception.getMessage());
            }
        }
    }

    /**
     * Returns null after logging when the file is missing or unreadable, is not valid JSON, or has
     * a root that is not an object.
     */
    private static JsonObject readObject(java.nio.file.Path path, String fileName) {
        try (var reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            var element = JsonParser.parseReader(reader);
            if (element.isJsonObject()) return element.getAsJsonObject();
            throw new IllegalArgumentException("root is not a JSON object");
        } catch (IOException | RuntimeException exception) {
            TensuraAllTheAdventure.LOGGER.error("Could not load Guild Market config {}: {}", fileName, exception.getMessage());
            return null;
        }
    }

    /**
     * These accessors return the fallback only when the key is absent; a present key of the wrong
     * type throws, and callers treat that as an invalid entry or settings file.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        return object.has(key) ? object.get(key).getAsInt() : fallback;
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        return object.has(key) ? object.get(key).getAsBoolean() : fallback;
    }

    private static String string(JsonObject object, String key, String fallback) {
        return object.has(key) ? object.get(key).getAsString() : fallback;
    }

    /**
     * A missing key or a non-array value gives an empty list, and an element that cannot be read
     * as a string throws.
     */
    private static List<String> strings(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonArray()) return List.of();
        var values = new ArrayList<String>();
        for (var value : object.getAsJsonArray(key)) values.add(value.getAsString());
        return List.copyOf(values);
    }

    private static MarketCurrency currency(JsonObject object) {
        // The value is lowercased before comparing, so "BRONZE" and "bronze" are treated alike.
        var serialized = string(object, "currency", "bronze").toLowerCase(Locale.ROOT);
        for (var currency : MarketCurrency.values()) if (currency.serializedName().equals(serialized)) return currency;
        // An unknown currency throws, which makes readRankFile skip the entry.
        throw new IllegalArgumentException("unknown currency '" + serialized + "'");
    }

    private static String fileName(AdventureRank rank) {
        // For example, SS gives "rank_ss.json"; RANKLESS is the only rank named without the
        // "rank_" prefix.
        return rank == AdventureRank.RANKLESS ? "rankless.json" : "rank_" + rank.name().toLowerCase(Locale.ROOT) + ".json";
    }

    private static void warn(String fileName, int index, String reason) {
        TensuraAllTheAdventure.LOGGER.warn("Skipping Guild Market entry {} in {}: {}", index, fileName, reason);
    }

    /**
     * Returned by current() and reload(), so a generator reads its settings and definitions from
     * one consistent snapshot.
     */
    public record MarketData(MarketSettings settings, List<MarketOfferDefinition> definitions) {}
}
