/*
 * Drives the /tata command tree through a booted game host with one player named Commander, and
 * checks each reply line by line along with the profile state it leaves behind. Each test boots a
 * fresh game in a temporary directory, joins the player and ticks 20 times before acting; the host
 * is stopped after each test. A command's reply is the slice of chat added while the command runs.
 * State is read straight from the server-side player data, except where a test checks that a
 * change reached the client copy after a tick.
 */
package com.lanbetro.tensuraalltheadventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.data.AdventureProfileSnapshot;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;
import com.lanbetro.tensuraalltheadventure.data.ContractSnapshot;
import com.lanbetro.tensuraalltheadventure.network.AcceptContractPayload;
import com.lanbetro.tensuraalltheadventure.network.PurchaseMarketOfferPayload;
import com.lanbetro.tensuraalltheadventure.network.StartRankTrialPayload;
import com.lanbetro.tensuraalltheadventure.network.StartReincarnationTrialPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import host.GameHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    /**
     * Both rank set and rank advance must answer with exactly this line while a promotion trial is
     * active.
     */
    private static final String TRIAL_REFUSAL = "Commander is in a promotion trial: the rank cannot change until it ends.";
    private Path gameDir;
    private GameHost host;

    @BeforeEach
    void boot(@TempDir Path gameDir) {
        this.gameDir = gameDir;
        // Booting before the join matters because the player needs a running server. The 20 ticks
        // give the join its server time before any test step runs.
        host = GameHost.boot(gameDir);
        host.joinPlayer("Commander");
        host.tick(20);
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void tataPrintsTheHelp() {
        List<String> reply = run("/tata");
        assertEquals(1, reply.size());
        // The whole help is one chat entry with embedded line breaks. The test therefore checks a
        // size of 1, the start of the text and a later entry inside it.
        assertTrue(reply.get(0).startsWith("/tata commands (testing):\n/tata adventurexp add <amount> [target]"), reply.get(0));
        assertTrue(reply.get(0).contains("/tata encounter debug [target]"));
    }

    @Test
    void adventureXpAddSetAndMaxReplyAndSync() {
        assertEquals(List.of("Added 50 Adventure XP to Commander: now 50/350."), run("/tata adventurexp add 50"));
        // profile() reads server data, but ClientAdventureData is only updated by a sync. One tick
        // is enough for the added 50 XP to appear on the client side.
        host.tick(1);
        assertEquals(50, ClientAdventureData.profile().adventureXp());
        assertEquals(List.of("Set Commander's Adventure XP to 10/350."), run("/tata adventurexp set 10 Commander"));
        // At Rankless, max fills XP to the 350 threshold. The promotion-ready notice is posted
        // before the command's own reply, so the order of the two lines is part of the check.
        assertEquals(List.of("You are ready for promotion! Start the rank trial from the Guild screen.",
                "Filled Commander's Adventure XP to 350: the promotion trial is ready."), run("/tata adventurexp max"));
        assertEquals(350, profile().adventureXp());

        run("/tata rank set ss");
        run("/tata adventurexp add 40");
        // SS has no next threshold, so max is refused and the 40 XP added just before stays
        // unchanged.
        assertEquals(List.of("Commander already holds the highest rank (SS)."), run("/tata adventurexp max"));
        assertEquals(40, profile().adventureXp());
    }

    @Test
    void rankSetAndAdvanceAreRefusedAtSsAndDuringATrial() {
        assertEquals(List.of("Set Commander's guild rank to B."), run("/tata rank set b"));
        assertEquals(List.of("Advanced Commander to guild rank A."), run("/tata rank advance Commander"));
        assertEquals(AdventureRank.A, profile().rank());
        run("/tata rank set ss");
        assertEquals(List.of("Commander already holds the highest rank (SS)."), run("/tata rank advance"));
        assertEquals(AdventureRank.SS, profile().rank());

        // Resetting to Rankless and filling XP puts the player at the threshold that
        // StartRankTrialPayload needs to begin a trial.
        run("/tata rank set rankless");
        run("/tata adventurexp max");
        GameHost.sendToServer(new StartRankTrialPayload());
        host.tick(1);
        assertTrue(profile().rankTrialState().active());
        assertEquals(List.of(TRIAL_REFUSAL), run("/tata rank set f"));
        assertEquals(List.of(TRIAL_REFUSAL), run("/tata rank advance"));
        assertEquals(AdventureRank.RANKLESS, profile().rank());
        // The refused rank commands leave both the rank and the full 350 XP untouched.
        assertEquals(350, profile().adventureXp());
    }

    @Test
    void legacyAddGrantsPoints() {
        assertEquals(List.of("Added 3 legacy points to Commander: 3 available."), run("/tata legacy add 3"));
        assertEquals(List.of("Added 2 legacy points to Commander: 5 available."), run("/tata legacy add 2 Commander"));
        assertEquals(5, profile().availableLegacyPoints());
        // Adding raises the available and total legacy counts together: 3 plus 2 gives 5 in each.
        assertEquals(5, profile().totalLegacyPoints());
    }

    @Test
    void reincarnationReadyAndCooldown() {
        assertFalse(profile().reincarnationProgress().prerequisitesReady());
        assertEquals(List.of("Marked Commander's reincarnation requirements as done: next comes reset #1."),
                run("/tata reincarnation requirements"));
        assertTrue(profile().reincarnationProgress().prerequisitesReady());
        // ready gives the same reply as requirements even when the prerequisites are already
        // marked, so repeating it changes nothing.
        assertEquals(List.of("Marked Commander's reincarnation requirements as done: next comes reset #1."),
                run("/tata reincarnation ready Commander"));

        // A lost mirror trial leaves the retry cooldown the command clears.
        GameHost.sendToServer(new StartReincarnationTrialPayload());
        host.tick(5);
        assertTrue(profile().reincarnationProgress().trialActive());
        // Dying while the mirror trial is active, then respawning, is what sets a cooldown end
        // time above zero.
        host.killPlayer();
        host.respawn();
        assertTrue(profile().reincarnationProgress().trialCooldownEndsAt() > 0);
        assertEquals(List.of("Cleared Commander's mirror trial cooldown: 300 seconds removed."), run("/tata reincarnation cooldown"));
        assertEquals(0, profile().reincarnationProgress().trialCooldownEndsAt());
        // A second clear finds no cooldown left and reports 0 seconds instead of failing.
        assertEquals(List.of("Cleared Commander's mirror trial cooldown: 0 seconds removed."), run("/tata reincarnation cooldown"));
    }

    @Test
    void marketReloadReadsTheFilesAndClearsTheLedgerAndRefreshMovesTheCycle() throws IOException {
        host.setGameMode("creative");
        // Buys the offer at index 0 for the player's current market cycle, so that offer's
        // purchase count becomes 1.
        GameHost.sendToServer(new PurchaseMarketOfferPayload(profile().marketCycle(), 0));
        host.tick(1);
        assertEquals(1, profile().marketOffers().get(0).purchases());

        // The first reload writes the default files into this game's config folder.
        List<String> reply = run("/tata market reload");
        // Counted after the reload, because the reload is what writes the default files that
        // offerIds reads.
        long all = offerIds();
        assertEquals(List.of("Reloaded the guild market: " + all + " offers."), reply);
        // The reload clears the purchase ledger, so the count of the offer bought above drops from
        // 1 back to 0.
        assertEquals(0, profile().marketOffers().get(0).purchases());

        Path rankless = gameDir.resolve("config/tensura_all_the_adventure/market/rankless.json");
        String defaults = Files.readString(rankless);
        // Counts this file's offers the same way offerIds does, so the reload total must drop by
        // exactly that number.
        long ranklessOffers = Pattern.compile("\"id\"").matcher(defaults).results().count();
        Files.writeString(rankless, "{\"offers\": []}");
        assertEquals(List.of("Reloaded the guild market: " + (all - ranklessOffers) + " offers."), run("/tata market reload"));
        // With the Rankless file emptied, this Rankless player's market is empty, so the player's
        // offers come from that file.
        assertTrue(profile().marketOffers().isEmpty());
        // Restoring the saved text must bring the reload total back to the full count.
        Files.writeString(rankless, defaults);
        assertEquals(List.of("Reloaded the guild market: " + all + " offers."), run("/tata market reload"));

        long cycle = profile().marketCycle();
        // Each refresh moves the cycle forward by exactly one.
        assertEquals(List.of("Refreshed Commander's guild market: now cycle " + (cycle + 1) + "."), run("/tata market refresh"));
        assertEquals(cycle + 1, profile().marketCycle());
    }

    @Test
    void statusAndEncounterDebugDescribeThePlayer() {
        assertEquals(List.of("Commander: rank Rankless, Adventure XP 0/350."), run("/tata status"));
        run("/tata rank set ss");
        // At SS the status marks the rank as highest and shows XP without a threshold, unlike the
        // "0/350" form at Rankless.
        assertEquals(List.of("Commander: rank SS (highest), Adventure XP 0."), run("/tata status Commander"));

        run("/tata rank set rankless");
        // Takes the first guild-threat card on the board, and fails the test if none is offered.
        ContractSnapshot threat = profile().boardContracts().stream().filter(ContractSnapshot::guildThreat).findFirst().orElseThrow();
        GameHost.sendToServer(new AcceptContractPayload(threat.id()));
        // Twenty ticks give the accepted threat time to place its encounter entity, which the
        // fourth debug line reports as alive.
        host.tick(20);
        List<String> debug = run("/tata encounter debug");
        assertEquals("Guild encounters: Commander | minecraft:overworld", debug.get(0));
        assertEquals("Promotion: inactive", debug.get(1));
        assertEquals(threat.id() + " | expected " + threat.targetEntityId() + " | realm minecraft:overworld", debug.get(2));
        // The 36-character class of hex digits and dashes matches a UUID string, and the
        // coordinates may be negative.
        assertTrue(Pattern.matches("Threat [-0-9a-f]{36} \\| " + threat.targetEntityId() + " at BlockPos\\{x=-?\\d+, y=-?\\d+, z=-?\\d+}; alive=true",
                debug.get(3)), debug.get(3));
    }

    @Test
    void survivalNonOperatorIsRefusedTheWholeTree() {
        host.setOperator(false);
        // A non-operator in survival can't see any of the tree: even bare /tata gets the
        // unknown-command error.
        assertEquals(List.of("Unknown or incomplete command, see below for error", "tata<--[HERE]"), run("/tata"));
        assertEquals(List.of("Unknown or incomplete command, see below for error", "tata adventurexp add 5<--[HERE]"),
                run("/tata adventurexp add 5"));
        // The refused add leaves XP at 0.
        assertEquals(0, profile().adventureXp());
    }

    @Test
    void creativeNonOperatorActsOnlyOnThemselves() {
        host.setOperator(false);
        host.setGameMode("creative");
        // In creative, a non-operator may act on themselves, so an add without a target succeeds.
        assertEquals(List.of("Added 5 Adventure XP to Commander: now 5/350."), run("/tata adventurexp add 5"));
        // Any explicit target, and the market reload, is rejected at the argument parser. The
        // excerpt shows the end of the input up to the failing point.
        assertEquals(List.of("Incorrect argument for command", "...exp add 5 Commander<--[HERE]"), run("/tata adventurexp add 5 Commander"));
        assertEquals(List.of("Incorrect argument for command", "...ta status Commander<--[HERE]"), run("/tata status Commander"));
        assertEquals(List.of("Incorrect argument for command", "...ank set c Commander<--[HERE]"), run("/tata rank set c Commander"));
        assertEquals(List.of("Incorrect argument for command", "...ta market reload<--[HERE]"), run("/tata market reload"));
        assertEquals(5, profile().adventureXp());
        assertEquals(AdventureRank.RANKLESS, profile().rank());
    }

    @Test
    void adventureXpAddTakesAtLeastOne() {
        // The amount argument has a minimum of 1, so 0 is refused by the parser before any XP
        // change.
        assertEquals("Long must not be less than 1, found 0", run("/tata adventurexp add 0").get(0));
        assertEquals(0, profile().adventureXp());
    }

    private List<String> run(String command) {
        int before = host.chat().size();
        // No tick is run between the two chat reads. A command's reply lines must therefore be
        // posted during host.command itself to be returned.
        host.command(command);
        // Returns only the entries added since before, as a subList of the chat list.
        return host.chat().subList(before, host.chat().size());
    }

    private AdventureProfileSnapshot profile() {
        // Reads the server-side player data directly, so no tick is needed for it to be current.
        return AdventurePlayerData.snapshot(host.player());
    }

    private long offerIds() throws IOException {
        // Lists only the market config folder. Subfolders are not walked, and non-JSON files are
        // filtered out below.
        try (Stream<Path> files = Files.list(gameDir.resolve("config/tensura_all_the_adventure/market"))) {
            long count = 0;
            for (Path file : files.filter(path -> path.toString().endsWith(".json")).toList()) {
                // Each quoted id key counts as one offer, which is the measure the reload reply
                // totals are compared with.
                count += Pattern.compile("\"id\"").matcher(Files.readString(file)).results().count();
            }
            return count;
        }
    }
}
