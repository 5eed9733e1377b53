/*
 * End-to-end tests of guild contracts: the board, the payloads the guild screen sends, and the
 * progress that game events such as kills, block breaks, biome time and inventory changes produce.
 * Each test calls start, which can write a [contracts] section into config/tata-gameplay.toml
 * before booting the host and joining Contractor. Every payload and command is followed by one
 * tick, and the helpers then read the client copy of the profile, so each check also covers the
 * sync. Chat lines, sounds, HUD text, the inventory, dropped items and Tensura existence values
 * are checked against the contract's terms. The last group of tests pins catalog rules: per-kind
 * slot order, rank filtering, rarity scaling and the coin split.
 */
package com.lanbetro.tensuraalltheadventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.contract.ContractCatalog;
import com.lanbetro.tensuraalltheadventure.contract.ContractDefinition;
import com.lanbetro.tensuraalltheadventure.contract.ContractRarity;
import com.lanbetro.tensuraalltheadventure.data.AdventureProfileSnapshot;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;
import com.lanbetro.tensuraalltheadventure.data.ContractSnapshot;
import com.lanbetro.tensuraalltheadventure.network.AbandonContractPayload;
import com.lanbetro.tensuraalltheadventure.network.AcceptContractPayload;
import com.lanbetro.tensuraalltheadventure.network.RerollContractBoardPayload;
import com.lanbetro.tensuraalltheadventure.network.SubmitContractPayload;
import com.lanbetro.tensuraalltheadventure.network.TrackContractPayload;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import host.GameHost;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guild contracts end to end (issue 4): the board, the payloads the guild screen sends and the events the game posts. */
class ContractsTest {
    private static final String NAME = "Contractor";
    /**
     * A hunt is a card with at least one target entity that is neither a guild threat nor a field
     * expedition.
     */
    private static final Predicate<ContractSnapshot> HUNT = c -> !c.targetEntityIds().isEmpty() && !c.guildThreat() && !c.fieldExpedition();
    /**
     * Each test gets its own directory. start is called inside each test rather than in a
     * BeforeEach, so that the config can be written before boot.
     */
    @TempDir
    Path gameDir;
    private GameHost host;
    private ServerPlayer player;

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void boardOffersEveryKindForTheRankAndRefillsClaimedCards() {
        start("board_replenish_seconds = 5");
        List<ContractSnapshot> board = profile().boardContracts();
        // With the default config the board holds 8 cards, all at the Rankless minimum, and at
        // least one of each of the five kinds.
        assertEquals(8, board.size());
        assertTrue(board.stream().allMatch(c -> c.minimumRank() == AdventureRank.RANKLESS));
        for (Predicate<ContractSnapshot> kind : List.<Predicate<ContractSnapshot>>of(ContractSnapshot::guildThreat,
                ContractSnapshot::fieldExpedition, ContractSnapshot::isDelivery, ContractSnapshot::isGathering, HUNT)) {
            assertTrue(board.stream().anyMatch(kind), board.toString());
        }
        // Rankless: the taken card is replaced at once.
        String taken = offer(ContractSnapshot::isDelivery).id();
        send(new AcceptContractPayload(taken));
        // Still 8 and without the taken id, so the replacement happened on the same tick as the
        // accept.
        assertEquals(8, profile().boardContracts().size());
        assertTrue(profile().boardContracts().stream().noneMatch(c -> c.id().equals(taken)));
        // Ranked: the claimed card stays empty until board_replenish_seconds have passed.
        command("/tata rank set f");
        send(new AcceptContractPayload(offer(c -> !c.guildThreat()).id()));
        assertEquals(7, profile().boardContracts().size());
        // The replenish delay is 5 seconds, which is 100 ticks. The extra 20 ticks give one second
        // of margin before the empty slot must be filled again.
        host.tick(5 * 20 + 20);
        assertEquals(8, profile().boardContracts().size());
    }

    @Test
    void acceptingMovesTheCardToActiveWithItsTermsAndTracksIt() {
        start(null);
        ContractSnapshot card = offer(ContractSnapshot::isGathering);
        send(new AcceptContractPayload(card.id()));
        AdventureProfileSnapshot profile = profile();
        ContractSnapshot active = profile.activeContractEntries().get(0);
        // The active entry keeps the card's id, requirement, rewards and rarity unchanged.
        assertEquals(List.of(card.id(), card.requiredKills(), card.adventureXpReward(), card.bronzeCoinReward(), card.rarity()),
                List.of(active.id(), active.requiredKills(), active.adventureXpReward(), active.bronzeCoinReward(), active.rarity()));
        // The default duration is 1200 seconds, so the expiry is 24,000 ticks after the current
        // game time, allowing 1 tick of drift.
        assertEquals(player.serverLevel().getGameTime() + 1200 * 20, active.expiresAt(), 1);
        assertTrue(profile.boardContracts().stream().noneMatch(c -> c.id().equals(card.id())));
        // The first non-delivery contract accepted becomes the tracked one automatically.
        assertEquals(card.id(), profile.trackedContractId());
        assertEquals("Gathering contract accepted: " + name(card) + ".", lastChat());
        assertTrue(host.sounds().contains("tensura_all_the_adventure:quest_accept"));
        // A delivery is never tracked by itself.
        ContractSnapshot supply = offer(ContractSnapshot::isDelivery);
        send(new AcceptContractPayload(supply.id()));
        assertEquals(card.id(), profile().trackedContractId());
        assertTrue(lastChat().startsWith("Supply contract accepted: "));
    }

    @Test
    void acceptRefusalsShowTheirMessages() {
        // 64 offers guarantee at least two threats and two expeditions on the board at rank B.
        start("board_offer_count = 64");
        command("/tata rank set b");
        List<ContractSnapshot> threats = profile().boardContracts().stream().filter(ContractSnapshot::guildThreat).toList();
        List<ContractSnapshot> expeditions = profile().boardContracts().stream().filter(ContractSnapshot::fieldExpedition).toList();
        send(new AcceptContractPayload(threats.get(0).id()));
        // Sending the same id again finds the card already gone from the board.
        send(new AcceptContractPayload(threats.get(0).id()));
        assertEquals("That contract is no longer on the board.", lastChat());
        send(new AcceptContractPayload(threats.get(1).id()));
        assertEquals("You already have an active Guild Threat.", lastChat());
        send(new AcceptContractPayload(expeditions.get(0).id()));
        send(new AcceptContractPayload(expeditions.get(1).id()));
        assertEquals("You already have an active Field Expedition.", lastChat());
        send(new AcceptContractPayload(offer(ContractSnapshot::isDelivery).id()));
        send(new AcceptContractPayload(offer(ContractSnapshot::isGathering).id()));
        // The threat, the expedition, the delivery and the gathering fill 4 slots. The survey
        // after them is refused, and the count stays at 4.
        assertEquals(4, profile().activeContractEntries().size());
        send(new AcceptContractPayload(offer(ContractSnapshot::isSurvey).id()));
        assertEquals("All your contract slots are in use. Finish or abandon a contract first.", lastChat());
        assertEquals(4, profile().activeContractEntries().size());
    }

    @Test
    void trackingTogglesTheTrackedContract() {
        start(null);
        String gathering = offer(ContractSnapshot::isGathering).id();
        String supply = offer(ContractSnapshot::isDelivery).id();
        send(new AcceptContractPayload(gathering));
        send(new AcceptContractPayload(supply));
        String hudName = name(active(gathering));
        // The tracked contract's name is drawn in the last rendered frame, and it must disappear
        // once tracking stops.
        assertTrue(host.lastFrameText().stream().anyMatch(text -> text.contains(hudName)), host.lastFrameText().toString());
        // Tracking the already-tracked contract toggles tracking off, which leaves an empty id.
        send(new TrackContractPayload(gathering));
        assertEquals("", profile().trackedContractId());
        assertEquals("Stopped tracking the contract.", lastChat());
        assertTrue(host.lastFrameText().stream().noneMatch(text -> text.contains(hudName)), host.lastFrameText().toString());
        send(new TrackContractPayload(gathering));
        assertEquals(gathering, profile().trackedContractId());
        assertEquals("Now tracking: " + hudName + ".", lastChat());
        assertTrue(host.lastFrameText().stream().anyMatch(text -> text.contains(hudName)));
        send(new TrackContractPayload(supply));
        assertEquals("Supply contracts cannot be tracked.", lastChat());
        send(new TrackContractPayload("zombie_patrol_unknown"));
        assertEquals("That contract is not active, so it cannot be tracked.", lastChat());
        // The two refused track requests leave the tracked contract unchanged.
        assertEquals(gathering, profile().trackedContractId());
    }

    @Test
    void huntCountsThePlayersKillsOfItsTargetAndPays() {
        start(null);
        ContractSnapshot hunt = offer(HUNT);
        send(new AcceptContractPayload(hunt.id()));
        // A pig kill doesn't count. The target hit with 1.0F leaves progress at 0, while the hit
        // with null counts one kill, so only defeats of the target count.
        host.attack("minecraft:pig", null);
        host.attack(hunt.targetEntityId(), 1.0F);
        assertEquals(0, active(hunt.id()).progress());
        host.attack(hunt.targetEntityId(), null);
        // Kill progress is read after a tick, once the sync has reached the client copy.
        host.tick(1);
        assertEquals(1, active(hunt.id()).progress());
        assertEquals(name(hunt) + " defeated: 1/" + hunt.requiredKills(), lastChat());
        // Starts at 1 because one kill is already counted, so the loop adds exactly the rest of
        // the requirement.
        for (int i = 1; i < hunt.requiredKills(); i++) {
            host.attack(hunt.targetEntityId(), null);
        }
        host.tick(1);
        assertTrue(profile().activeContractEntries().isEmpty());
        assertPaid(hunt, "Contract complete: " + name(hunt) + ".");
    }

    @Test
    void gatheringCountsBlocksBrokenInItsDimension() {
        start(null);
        ContractSnapshot mining = offer(ContractSnapshot::isGathering);
        send(new AcceptContractPayload(mining.id()));
        String block = mining.targetBlockIds().get(0);
        host.moveTo("minecraft:the_nether");
        // A target block broken in the Nether leaves progress at 0, so the contract's dimension
        // must match.
        assertTrue(host.breakBlock(host.blockInFront(), block));
        assertEquals(0, active(mining.id()).progress());
        host.moveTo("minecraft:overworld");
        // Breaks a block outside the targets: stone, or dirt when stone is itself a target. The
        // later check that progress equals 1 shows it added nothing.
        assertTrue(host.breakBlock(host.blockInFront(), mining.targetBlockIds().contains("minecraft:stone") ? "minecraft:dirt" : "minecraft:stone"));
        for (int i = 0; i < mining.requiredKills(); i++) {
            assertTrue(host.breakBlock(host.blockInFront(), block));
            if (i == 0) {
                host.tick(1);
                assertEquals(1, active(mining.id()).progress());
            }
        }
        host.tick(1);
        assertPaid(mining, "Gathering contract complete: " + name(mining) + ".");
    }

    @Test
    void surveyCountsSecondsInItsBiomeAndDeliveryFollowsTheInventory() {
        start("board_offer_count = 64");
        ContractSnapshot survey = offer(ContractSnapshot::isSurvey);
        ContractSnapshot supply = offer(ContractSnapshot::isDelivery);
        send(new AcceptContractPayload(survey.id()));
        send(new AcceptContractPayload(supply.id()));
        // A delivery's progress mirrors the carried count: 3 items give progress 3 with no submit.
        host.give(supply.deliveryItemId(), 3);
        host.moveToBiome(survey.targetBiomeId());
        host.tick(3 * 20);
        // At least 2 after 3 seconds in the biome, leaving room for a partly counted first second.
        assertTrue(active(survey.id()).progress() >= 2);
        assertEquals(3, active(supply.id()).progress());
        // Moves to desert, or to plains if the target is desert. One second away resets survey
        // progress to 0 rather than pausing it.
        host.moveToBiome(survey.targetBiomeId().equals("minecraft:desert") ? "minecraft:plains" : "minecraft:desert");
        host.tick(20);
        assertEquals(0, active(survey.id()).progress());
        host.moveToBiome(survey.targetBiomeId());
        // The requirement is counted in seconds, so it is run in ticks plus one second of margin.
        host.tick(survey.requiredKills() * 20 + 20);
        assertNull(active(survey.id()));
        assertPaid(survey, "Survey complete: ");
    }

    @Test
    void submittingADeliveryTakesTheItemsOnlyWhenEnoughAreCarried() {
        start("board_offer_count = 64");
        ContractSnapshot supply = offer(ContractSnapshot::isDelivery);
        Item item = item(supply.deliveryItemId());
        send(new AcceptContractPayload(supply.id()));
        host.give(supply.deliveryItemId(), supply.requiredKills() - 1);
        send(new SubmitContractPayload(supply.id()));
        // One item short is refused, with the carried and required counts shown, and nothing is
        // taken.
        assertEquals("Not enough " + name(supply) + " to submit yet: " + (supply.requiredKills() - 1) + "/" + supply.requiredKills() + ".", lastChat());
        assertEquals(supply.requiredKills() - 1, player.getInventory().countItem(item));
        host.give(supply.deliveryItemId(), 5);
        send(new SubmitContractPayload(supply.id()));
        // After adding 5, the player holds the requirement plus 4. Submitting takes exactly the
        // requirement, so 4 remain.
        assertEquals(4, player.getInventory().countItem(item));
        assertNull(active(supply.id()));
        assertPaid(supply, "Supply contract complete: " + name(supply) + " delivered.");
        // Creative players keep what they submit.
        host.setGameMode("creative");
        ContractSnapshot next = offer(ContractSnapshot::isDelivery);
        send(new AcceptContractPayload(next.id()));
        host.give(next.deliveryItemId(), next.requiredKills());
        send(new SubmitContractPayload(next.id()));
        assertNull(active(next.id()));
        // In creative, nothing is taken. If the second delivery asks for the same item, the 4 left
        // over from the first submit are in the count too.
        assertEquals(next.requiredKills() + (next.deliveryItemId().equals(supply.deliveryItemId()) ? 4 : 0),
                player.getInventory().countItem(item(next.deliveryItemId())));
    }

    @Test
    void abandoningDiscardsSpawnedMobsAndCostsAdventureXp() {
        start(null);
        command("/tata adventurexp set 100");
        ContractSnapshot threat = offer(ContractSnapshot::guildThreat);
        send(new AcceptContractPayload(threat.id()));
        // Waits up to 20 seconds, one second at a time, for the threat to record its spawned
        // entity's UUID.
        for (int i = 0; i < 20 && active(threat.id()).encounterEntityUuid().isBlank(); i++) {
            host.tick(20);
        }
        UUID spawned = UUID.fromString(active(threat.id()).encounterEntityUuid());
        assertNotNull(player.serverLevel().getEntity(spawned));
        send(new AbandonContractPayload(threat.id()));
        assertNull(active(threat.id()));
        // Abandoning removes the spawned mob from the level.
        assertNull(player.serverLevel().getEntity(spawned));
        // XP drops from 100 to 80, which matches the 20 named in the abandon message.
        assertEquals(80, profile().adventureXp());
        assertEquals("Contract abandoned. You lost 20 Adventure XP.", lastChat());
    }

    @Test
    void anExpiredContractFailsWithItsPenalty() {
        start("duration_seconds = 30");
        command("/tata adventurexp set 10");
        ContractSnapshot mining = offer(ContractSnapshot::isGathering);
        send(new AcceptContractPayload(mining.id()));
        // 30 seconds is 600 ticks, plus one second of margin past the configured expiry.
        host.tick(30 * 20 + 20);
        assertNull(active(mining.id()));
        // XP goes from 10 to 0, and the failure message names the same 10 lost.
        assertEquals(0, profile().adventureXp());
        assertEquals("Contract failed: " + name(mining) + ". You lost 10 Adventure XP.", lastChat());
    }

    @Test
    void rerollCostsLevelsAndBuildsANewBoard() {
        start(null);
        List<String> before = ids(profile().boardContracts());
        send(new RerollContractBoardPayload());
        // With no levels the reroll is refused, and the board stays the same card for card.
        assertEquals("You need 15 experience levels to refresh the board.", lastChat());
        assertEquals(before, ids(profile().boardContracts()));
        player.giveExperienceLevels(20);
        send(new RerollContractBoardPayload());
        assertEquals("Contract board refreshed (cost: 15 levels).", lastChat());
        // 20 levels minus the 15-level cost leaves 5.
        assertEquals(5, player.experienceLevel);
        assertFalse(before.equals(ids(profile().boardContracts())));
    }

    @Test
    void reachingTheNextRanksXpLocksTheBoard() {
        start(null);
        command("/tata adventurexp set 349");
        ContractSnapshot supply = offer(ContractSnapshot::isDelivery);
        send(new AcceptContractPayload(supply.id()));
        host.give(supply.deliveryItemId(), supply.requiredKills());
        send(new SubmitContractPayload(supply.id()));
        // XP lands on exactly 350 from 349, whatever the delivery's reward.
        assertEquals(350, profile().adventureXp());
        assertTrue(host.chat().contains("You are ready for promotion! Start the rank trial from the Guild screen."));
        send(new AcceptContractPayload(profile().boardContracts().get(0).id()));
        // Once the next rank's XP is reached, both accepting and rerolling are refused with the
        // lock message, and no contract becomes active.
        assertEquals("Your board is locked: you have reached the next rank. Take the promotion trial first.", lastChat());
        send(new RerollContractBoardPayload());
        assertEquals("Your board is locked: you have reached the next rank. Take the promotion trial first.", lastChat());
        assertTrue(profile().activeContractEntries().isEmpty());
    }

    // The rules the jobs rest on

    @Test
    void boardGivesOneSlotPerKindInOrderAndPrefersTheRank() {
        // With only 3 offers, the board holds one hunt, one delivery and one ore-gathering card.
        start("board_offer_count = 3");
        for (String rank : List.of("rankless", "d")) {
            command("/tata rank set " + rank);
            List<ContractSnapshot> board = profile().boardContracts();
            assertEquals(3, board.size());
            assertTrue(board.stream().anyMatch(HUNT) && board.stream().anyMatch(ContractSnapshot::isDelivery)
                    && board.stream().anyMatch(c -> c.targetBlockIds().stream().anyMatch(id -> id.endsWith("_ore"))), board.toString());
            // At both Rankless and D, every card's minimum rank equals the player's rank exactly.
            assertTrue(board.stream().allMatch(c -> c.minimumRank() == profile().rank()));
        }
    }

    @Test
    void boardOffersOnlyContractsWhoseTargetsAreRegistered() {
        start("board_offer_count = 64");
        command("/tata rank set ss");
        List<ContractSnapshot> board = profile().boardContracts();
        assertEquals(64, board.size());
        // No card targets an iceandfire entity, so unregistered targets are filtered out.
        assertTrue(board.stream().noneMatch(c -> c.targetEntityIds().stream().anyMatch(id -> id.startsWith("iceandfire:"))));
        // 27 cards are at SS and the rest of the 64 include S cards, so lower ranks fill the board
        // once the player's rank runs out.
        assertEquals(27, board.stream().filter(c -> c.minimumRank() == AdventureRank.SS).count());
        assertTrue(board.stream().anyMatch(c -> c.minimumRank() == AdventureRank.S));
    }

    @Test
    void rarityScalesRequirementRewardsAndCoins() {
        start(null);
        ContractDefinition patrol = ContractCatalog.find("zombie_patrol").orElseThrow();
        // The list order is kills, XP, EP, coins. A common zombie_patrol asks for 6 kills and pays
        // 11 XP, no EP and 11 bronze. At legendary this becomes 12 kills, 33 XP and 30 bronze.
        assertEquals(List.of(6, 11L, 0L, 11), terms(patrol, ContractRarity.COMMON));
        assertEquals(List.of(12, 33L, 0L, 30), terms(patrol, ContractRarity.LEGENDARY));
        assertEquals(List.of(1, 75L, 0L, 53), terms(ContractCatalog.find("guild_threat_zombie").orElseThrow(), ContractRarity.LEGENDARY));
        // Rank C pays EP from its configured range (threats at least 75% of the way up) and coins times 25.
        assertEquals(List.of(4, 99L, 413L, 1800), terms(ContractCatalog.find("ravager_hunt").orElseThrow(), ContractRarity.EPIC));
        assertEquals(List.of(1, 91L, 363L, 1688), terms(ContractCatalog.find("guild_threat_ravager").orElseThrow(), ContractRarity.COMMON));
    }

    @Test
    void completionSplitsEpAndPaysCoinsFromTheHighestDenominationDroppingWhatDoesNotFit() {
        start("board_offer_count = 64");
        command("/tata rank set a");
        // One stack of the items with one left over, the rest of the inventory full: the coins find no room.
        ContractSnapshot supply = offer(c -> c.isDelivery() && c.minimumRank() == AdventureRank.A
                && new ItemStack(item(c.deliveryItemId())).getMaxStackSize() > c.requiredKills());
        send(new AcceptContractPayload(supply.id()));
        host.give(supply.deliveryItemId(), supply.requiredKills() + 1);
        // Fills every other empty slot with a full stack of dirt, so the inventory has no room
        // left for coins.
        host.give("minecraft:dirt", 64 * (int) player.getInventory().items.stream().filter(ItemStack::isEmpty).count());
        var existence = TensuraStorages.getExistenceFrom(player);
        double aura = existence.getAura();
        double magicules = existence.getMagicule();
        double maxAura = player.getAttributeBaseValue(TensuraAttributes.MAX_AURA);
        send(new SubmitContractPayload(supply.id()));
        // Half of the EP reward goes to aura, to magicules and to the base max aura each, within
        // 0.5 to allow for rounding.
        long half = supply.epReward() / 2;
        assertTrue(supply.epReward() > 0);
        assertEquals(aura + half, existence.getAura(), 0.5);
        assertEquals(magicules + half, existence.getMagicule(), 0.5);
        assertEquals(maxAura + half, player.getAttributeBaseValue(TensuraAttributes.MAX_AURA), 0.5);
        int coins = supply.bronzeCoinReward();
        List<ItemStack> dropped = player.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(4)).stream()
                .map(ItemEntity::getItem).toList();
        // Coins are split from the highest denomination down: gold is coins / 10,000, silver is
        // the rest / 100, and bronze is the remainder. For example, 1800 gives 0 gold, 18 silver
        // and 0 bronze.
        assertEquals(List.of(coins / 10_000, coins % 10_000 / 100, coins % 100), List.of(
                coinCount("gold", dropped), coinCount("silver", dropped), coinCount("bronze", dropped)));
        // With no dropped stacks passed in, this counts only the inventory. The 0 shows that every
        // coin was dropped on the ground.
        assertEquals(0, coinCount("gold", List.of()) + coinCount("silver", List.of()) + coinCount("bronze", List.of()));
    }

    @Test
    void acceptCooldownKeepsTheContractOffNewBoardsUntilItPasses() {
        start("board_offer_count = 64\naccept_cooldown_seconds = 10");
        host.setGameMode("creative");
        String survey = offer(ContractSnapshot::isSurvey).id();
        send(new AcceptContractPayload(survey));
        // Accepting and then abandoning starts the 10-second accept cooldown for that survey.
        send(new AbandonContractPayload(survey));
        send(new RerollContractBoardPayload());
        // A rerolled board leaves the survey out while its cooldown runs.
        assertFalse(ids(profile().boardContracts()).contains(survey));
        host.tick(10 * 20);
        send(new RerollContractBoardPayload());
        // After 10 seconds the survey can return, and 64 offers make room for it on the rebuilt
        // board.
        assertTrue(ids(profile().boardContracts()).contains(survey));
    }

    // Helpers

    private void start(String contractsConfig) {
        // null keeps the default config. Otherwise the [contracts] section is written before boot,
        // so the game reads it on start.
        if (contractsConfig != null) {
            try {
                Files.createDirectories(gameDir.resolve("config"));
                Files.writeString(gameDir.resolve("config/tata-gameplay.toml"), "[contracts]\n" + contractsConfig + "\n");
            } catch (IOException exception) {
                throw new RuntimeException(exception);
            }
        }
        host = GameHost.boot(gameDir);
        player = host.joinPlayer(NAME);
        // Twenty ticks let the join settle and the first board sync reach the client copy before
        // the test reads it.
        host.tick(20);
    }

    private static AdventureProfileSnapshot profile() {
        // Reads the client copy, which is current only after a tick. That is why send and command
        // each tick once.
        return ClientAdventureData.profile();
    }

    private static ContractSnapshot offer(Predicate<ContractSnapshot> kind) {
        // On a miss, the assertion carries the whole board so the failure shows what was offered.
        return profile().boardContracts().stream().filter(kind).findFirst().orElseThrow(() -> new AssertionError(profile().boardContracts()));
    }

    private static ContractSnapshot active(String id) {
        // Returns null when the contract is not active, which the completion and abandon checks
        // rely on.
        return profile().activeContractEntries().stream().filter(c -> c.id().equals(id)).findFirst().orElse(null);
    }

    private static List<String> ids(List<ContractSnapshot> contracts) {
        return contracts.stream().map(ContractSnapshot::id).toList();
    }

    private void send(CustomPacketPayload payload) {
        GameHost.sendToServer(payload);
        host.tick(1);
    }

    private void command(String line) {
        // Runs as the player's own command source, so the player's permissions apply.
        host.server().getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
        host.tick(1);
    }

    private String lastChat() {
        List<String> chat = host.chat();
        return chat.get(chat.size() - 1);
    }

    /** The name a contract's messages show: the target's, the biome's or the contract's own. */
    private static String name(ContractSnapshot contract) {
        // A delivery uses its item's name and a survey uses its biome's key. Gathering and
        // expeditions use the contract's own key, and everything else uses the target entity's
        // name.
        String key = contract.isDelivery() ? item(contract.deliveryItemId()).getDescriptionId()
                : contract.isSurvey() ? "biome." + contract.targetBiomeId().replace(':', '.')
                : contract.isGathering() || contract.fieldExpedition() ? "contract.tensura_all_the_adventure." + contract.id()
                : BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(contract.targetEntityId())).getDescriptionId();
        return net.minecraft.network.chat.Component.translatable(key).getString();
    }

    private static List<Object> terms(ContractDefinition definition, ContractRarity rarity) {
        ContractSnapshot terms = ContractCatalog.snapshot(definition, rarity, 0, 0L);
        return List.of(terms.requiredKills(), terms.adventureXpReward(), terms.epReward(), terms.bronzeCoinReward());
    }

    private int coinCount(String denomination, List<ItemStack> dropped) {
        Item coin = item("tensura:" + denomination + "_coin");
        // Counts the denomination in the inventory plus in any dropped stacks passed in.
        return player.getInventory().countItem(coin) + dropped.stream().filter(stack -> stack.is(coin)).mapToInt(ItemStack::getCount).sum();
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    /** The completion message, the adventure XP and the coins of the contract's terms. */
    private void assertPaid(ContractSnapshot contract, String messageStart) {
        // Takes the first chat line with the given start, so an earlier matching line would be the
        // one checked.
        String completed = host.chat().stream().filter(line -> line.startsWith(messageStart)).findFirst().orElseThrow(() -> new AssertionError(host.chat()));
        assertTrue(completed.contains("Rewards: " + contract.adventureXpReward() + " Adventure XP"), completed);
        // XP must equal the reward exactly, which assumes the test started at 0 XP and completed
        // one contract.
        assertEquals(contract.adventureXpReward(), profile().adventureXp());
        assertEquals(1, profile().completedContracts());
        int coins = contract.bronzeCoinReward();
        // Expects silver as coins / 100 and bronze as coins % 100. For example, 53 bronze gives 0
        // silver and 53 bronze.
        assertEquals(coins / 100, player.getInventory().countItem(item("tensura:silver_coin")));
        assertEquals(coins % 100, player.getInventory().countItem(item("tensura:bronze_coin")));
        assertTrue(host.sounds().contains("tensura_all_the_adventure:quest_complete"));
    }
}
