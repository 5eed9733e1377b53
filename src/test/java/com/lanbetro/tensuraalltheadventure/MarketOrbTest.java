/*
 * Exercises the guild market and the Condensed Orb of Experience on a booted game host, buying
 * offers with the payload the Market page sends. Most tests swap in a small known market through
 * customMarket, which rewrites the config market files and reloads them. Because those files are
 * cached for the whole game, the flag it sets makes stop delete them and reload the bundled
 * defaults. Results are read from the inventory, the chat and the client-side profile snapshot.
 */
package com.lanbetro.tensuraalltheadventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.data.AdventureProfileSnapshot;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;
import com.lanbetro.tensuraalltheadventure.data.MarketCurrency;
import com.lanbetro.tensuraalltheadventure.data.MarketOfferSnapshot;
import com.lanbetro.tensuraalltheadventure.network.PurchaseMarketOfferPayload;

import io.github.manasmods.tensura.storage.TensuraStorages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.GameHost;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 5: the Guild Market and the Condensed Orb of Experience. */
class MarketOrbTest {
    /**
     * The orb item id, used both in the offer list and in inventory counts.
     */
    private static final String ORB = "tensura_all_the_adventure:condensed_orb_of_experience";
    // Fixed prices (no variation) and every offer shown, so the rules below see known offers.
    private static final String SETTINGS = "{\"price_variation_percent\": 0, \"offer_count_mode\": \"FIXED\", \"fixed_offers\": 12}";
    /**
     * Four rankless offers. Bread always sells 4 at 5B each. The emerald has no quantity range and
     * sells 1 for 250B. The diamond is priced in silver. The orb's own limit of 5 sits above the
     * per-reset cap of 3.
     */
    private static final String OFFERS = """
            {"offers": [
              {"id": "bread", "item": "minecraft:bread", "minimum_quantity": 4, "maximum_quantity": 4, "unit_price": 5},
              {"id": "emerald", "item": "minecraft:emerald", "unit_price": 250},
              {"id": "diamond", "item": "minecraft:diamond", "unit_price": 1, "currency": "silver"},
              {"id": "orb", "item": "%s", "unit_price": 1, "purchase_limit": 5}
            ]}""".formatted(ORB);

    @TempDir
    Path gameDir;
    private GameHost host;
    private ServerPlayer player;
    /**
     * Set by any test that rewrites the market files, so stop restores the defaults.
     */
    private boolean customMarket;

    @AfterEach
    void stop() throws IOException {
        // Deleting every file and reloading lets the mod write its bundled files back.
        if (customMarket) {
            // The market files are cached for the whole game: put the bundled defaults back for the other tests.
            try (var files = Files.list(marketDir())) {
                for (Path file : files.toList()) Files.delete(file);
            }
            host.command("/tata market reload");
        }
        host.stop();
    }

    /**
     * Runs on the bundled market. One silver coin pays for the first offer, and the coins come
     * back as 100 minus the price in bronze, so one silver is worth 100 bronze.
     */
    @Test
    void marketPageOffersArePaidWithCoinsAndGiveTheItems() {
        start("TraderOf5");
        AdventureProfileSnapshot profile = profile();
        assertEquals(1, profile.marketCycle());
        assertFalse(profile.marketOffers().isEmpty());
        assertTrue(profile.marketOffers().stream().allMatch(offer -> offer.minimumRank() == AdventureRank.RANKLESS
                && offer.currency() == MarketCurrency.BRONZE && offer.purchases() == 0));
        MarketOfferSnapshot offer = profile.marketOffers().get(0);

        buy(profile.marketCycle(), 0);
        // With no coins at all the purchase is refused and reports the price in bronze.
        assertEquals("Not enough coins: the price is " + offer.bronzePrice() + "B and you carry 0B in Bronze coins or higher.", lastChat());

        host.give("tensura:silver_coin", 1);
        buy(profile.marketCycle(), 0);
        assertEquals(offer.quantity(), count(offer.itemId()));
        assertEquals(0, count("tensura:silver_coin"));
        assertEquals(100 - offer.bronzePrice(), count("tensura:bronze_coin"));
        assertEquals("Change returned: " + (100 - offer.bronzePrice()) + " Bronze.", lastChat());
        assertTrue(host.sounds().contains("tensura_all_the_adventure:shop_purchase"));
        assertEquals(1, profile().marketOffers().get(0).purchases());
    }

    @Test
    void condensedOrbGrantsEpOncePerCharacter() {
        start("OrbEaterOf5");
        var existence = TensuraStorages.getExistenceFrom(player);
        double ep = existence.getEP();
        host.give(ORB, 2);
        host.useItem(1);
        assertEquals(ep + 10_000, existence.getEP());
        assertEquals(1, count(ORB));

        host.useItem(1);
        assertEquals("This character cannot absorb any more Condensed Orbs of Experience.", lastChat());
        assertEquals(ep + 10_000, existence.getEP());
        assertEquals(1, count(ORB));
    }

    @Test
    void paymentTakesTheOfferCurrencyOrHigherAndReturnsChangeInLowerCoins() throws IOException {
        start("ChangerOf5");
        customMarket();
        // A silver offer is not paid with bronze coins.
        host.give("tensura:bronze_coin", 500);
        // The player holds 500 bronze, but the diamond costs silver, so the bronze coins count as
        // 0.
        buy(profile().marketCycle(), index("diamond"));
        assertEquals("Not enough coins: the price is 1S and you carry 0B in Silver coins or higher.", lastChat());
        player.getInventory().clearContent();

        // 250 bronze from 30 bronze, 1 silver and 1 gold: all three are taken and 9,880 bronze comes back.
        host.give("tensura:bronze_coin", 30);
        host.give("tensura:silver_coin", 1);
        host.give("tensura:gold_coin", 1);
        // Worked through: 30 + 100 + 10,000 = 10,130 bronze is paid for 250, leaving 9,880. The
        // change comes back as 98 silver (9,800) and 80 bronze.
        buy(profile().marketCycle(), index("emerald"));
        assertEquals(1, count("minecraft:emerald"));
        assertEquals(0, count("tensura:gold_coin"));
        assertEquals(98, count("tensura:silver_coin"));
        assertEquals(80, count("tensura:bronze_coin"));
        assertEquals(List.of("Bought 1 × Emerald for 2S 50B.", "Change returned: 98 Silver + 80 Bronze."), lastChats(2));

        // The 1S diamond takes one of the 98 silver coins and leaves the bronze alone.
        buy(profile().marketCycle(), index("diamond"));
        assertEquals(1, count("minecraft:diamond"));
        assertEquals(97, count("tensura:silver_coin"));
        assertEquals(80, count("tensura:bronze_coin"));
    }

    @Test
    void purchasesBelongToOneMarketCycleThatTurnsEvery72000Ticks() throws IOException {
        start("LedgerOf5");
        customMarket();
        host.give("tensura:bronze_coin", 100);
        long cycle = profile().marketCycle();
        buy(cycle, index("bread"));
        buy(cycle, index("bread"));
        assertEquals("That offer is sold out for this market cycle.", lastChat());
        assertEquals(4, count("minecraft:bread"));

        // Ticks up to game time 72,000, the point where the cycle number goes up by one and
        // purchase counts start again at 0.
        host.tick(72_000 - (int) player.level().getGameTime());
        assertEquals(cycle + 1, profile().marketCycle());
        assertEquals(0, profile().marketOffers().get(index("bread")).purchases());
        // A purchase that carries the old cycle number is refused rather than applied to the new
        // offers.
        buy(cycle, index("bread"));
        assertEquals("The market has refreshed since you opened it. Look at the new offers.", lastChat());
        buy(cycle + 1, index("bread"));
        assertEquals(8, count("minecraft:bread"));
    }

    @Test
    void condensedOrbsSellThreeTimesPerResetCount() throws IOException {
        start("OrbBuyerOf5");
        customMarket();
        host.give("tensura:bronze_coin", 10);
        for (int i = 0; i < 3; i++) buy(profile().marketCycle(), index("orb"));
        assertEquals(3, count(ORB));
        assertEquals(0, profile().condensedOrbPurchasesRemaining());
        buy(profile().marketCycle(), index("orb"));
        assertEquals("You can buy only 3 Condensed Orbs of Experience per reset.", lastChat());
        assertEquals(3, count(ORB));

        host.setResetCounter(1);
        host.tick(20);
        assertEquals(3, profile().condensedOrbPurchasesRemaining());
        buy(profile().marketCycle(), index("orb"));
        assertEquals(4, count(ORB));
    }

    @Test
    void brokenMarketFilesSkipOnlyWhatIsBroken() throws IOException {
        start("AuditorOf5");
        // The later reads of rank_e to rank_ss need the files that this reload leaves in
        // marketDir.
        host.command("/tata market reload");
        customMarket = true;
        // Settings that are not valid JSON, and a rank file that holds an array instead of an
        // object, are both skipped.
        Files.writeString(marketDir().resolve("settings.json"), "{\"price_variation_percent\": \"lots\"");
        Files.writeString(marketDir().resolve("rank_f.json"), "[1, 2]");
        Files.writeString(marketDir().resolve("rankless.json"), """
                {"offers": [
                  {"id": "good", "item": "minecraft:bread"},
                  {"id": "good", "item": "minecraft:emerald"},
                  {"id": "coin", "item": "minecraft:bread", "currency": "copper"},
                  {"id": "nothing"},
                  {"id": "free", "item": "minecraft:bread", "unit_price": 0},
                  "bread",
                  {"id": "off", "item": "minecraft:bread", "enabled": false},
                  {"id": "unset", "item": "minecraft:bread", "enabled": null},
                  {"id": "missing", "item": "minecraft:no_such_item"}
                ]}""");
        // Counts the "id" keys in the untouched rank files, which is their offer count.
        long others = 0;
        for (String rank : List.of("e", "d", "c", "b", "a", "s", "ss")) {
            others += Files.readString(marketDir().resolve("rank_" + rank + ".json")).split("\"id\"").length - 1;
        }
        host.command("/tata market reload");
        // Of the rankless entries only two are loaded, the first "good" and "missing". The
        // duplicate id, copper currency, missing item, zero price, bare string and the disabled
        // and null-enabled entries are all skipped.
        assertEquals("Reloaded the guild market: " + (others + 2) + " offers.", lastChat());
        host.tick(20);
        // The unknown item is loaded but never offered; the broken settings fall back to 6 to 9 offers.
        assertEquals(List.of("good"), profile().marketOffers().stream().map(MarketOfferSnapshot::offerId).toList());
        assertEquals(6, profile().marketOfferTarget());
    }

    private void start(String name) {
        host = GameHost.boot(gameDir);
        player = host.joinPlayer(name);
        host.tick(20);
    }

    /**
     * Reloads so the market files exist, then empties every file whose name starts with "rank".
     * That includes rankless.json, which is written next. Reloads and ticks once so the client
     * sees the new offers.
     */
    private void customMarket() throws IOException {
        host.command("/tata market reload");
        customMarket = true;
        try (var files = Files.list(marketDir())) {
            for (Path file : files.filter(path -> path.getFileName().toString().startsWith("rank")).toList()) {
                Files.writeString(file, "{\"offers\": []}");
            }
        }
        Files.writeString(marketDir().resolve("settings.json"), SETTINGS);
        Files.writeString(marketDir().resolve("rankless.json"), OFFERS);
        host.command("/tata market reload");
        host.tick(1);
    }

    /**
     * The market config folder inside this test's game directory.
     */
    private Path marketDir() {
        return gameDir.resolve("config/tensura_all_the_adventure/market");
    }

    /** What the Market page's Purchase button sends after the confirm, then the server's next tick. */
    private void buy(long cycle, int index) {
        GameHost.sendToServer(new PurchaseMarketOfferPayload(cycle, index));
        host.tick(1);
    }

    private AdventureProfileSnapshot profile() {
        return ClientAdventureData.profile();
    }

    /**
     * Purchases name an offer by its position in the list, so this finds the position of an offer
     * id. The error lists every offer if the id is absent.
     */
    private int index(String offerId) {
        List<MarketOfferSnapshot> offers = profile().marketOffers();
        for (int i = 0; i < offers.size(); i++) if (offers.get(i).offerId().equals(offerId)) return i;
        throw new AssertionError("No offer " + offerId + " in " + offers);
    }

    private int count(String itemId) {
        return player.getInventory().countItem(BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId)));
    }

    private String lastChat() {
        return host.chat().get(host.chat().size() - 1);
    }

    /**
     * The last n chat lines, oldest first.
     */
    private List<String> lastChats(int n) {
        return host.chat().subList(host.chat().size() - n, host.chat().size());
    }
}
