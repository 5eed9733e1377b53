/*
 * Each test writes its own FTB Quests book into the temporary game directory before booting, then
 * exercises the mod's quest task and reward types through claims, commands and mod payloads.
 * Progress is read back from the text lines the quest file describes for the player, picked out by
 * hex object id. The shared template is a quest whose only task asks for the RANKLESS rank, which
 * a new player already meets, so the rewards placed in it can be claimed right after joining.
 * Claims go through the server quest file using the hex id parsed as a long.
 */
package com.lanbetro.tensuraalltheadventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.data.ContractSnapshot;
import com.lanbetro.tensuraalltheadventure.data.MemoryAbilityAction;
import com.lanbetro.tensuraalltheadventure.data.MemoryAbilityKind;
import com.lanbetro.tensuraalltheadventure.network.AcceptContractPayload;
import com.lanbetro.tensuraalltheadventure.network.AllocateLegacyPointPayload;
import com.lanbetro.tensuraalltheadventure.network.RerollContractBoardPayload;
import com.lanbetro.tensuraalltheadventure.network.SubmitContractPayload;
import com.lanbetro.tensuraalltheadventure.network.ToggleMemoryAbilityPayload;

import dev.ftb.mods.ftbquests.quest.QuestObjectBase;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbquests.quest.reward.Reward;
import dev.ftb.mods.ftbquests.quest.task.Task;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import host.GameHost;
import io.netty.buffer.Unpooled;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FTB Quests present (surefire's host.mods=ftbquests): the mod's task and reward types as FTB Quests runs and claims them. */
class FtbQuestsTest {
    @TempDir
    Path gameDir;
    private GameHost host;

    @AfterEach
    void stop() {
        // host stays null when boot throws before the game starts, so there is nothing to stop.
        if (host != null) host.stop();
    }

    /** Boots with this quest book ("tata:" is the mod's namespace) and joins the player. */
    private void boot(String player, String quests) throws IOException {
        // The book must be on disk before GameHost.boot, because the quest file is loaded during
        // boot.
        Path file = gameDir.resolve("config/ftbquests/quests.json");
        Files.createDirectories(file.getParent());
        // The given quest objects are wrapped in a quests array, and the short namespace is
        // expanded, so "tata:adventure_xp" becomes "tensura_all_the_adventure:adventure_xp".
        Files.writeString(file, "{\"quests\": [" + quests.replace("tata:", "tensura_all_the_adventure:") + "]}");
        host = GameHost.boot(gameDir);
        host.joinPlayer(player);
    }

    /** The quest book line of the quest object with this hex id, as the quest book shows it to the player. */
    private String line(String id) {
        // A matching line is one word, then the id, then the rest once indentation is stripped,
        // for example a line like "task 41 ... 0/1". A missing id throws.
        return ServerQuestFile.INSTANCE.describe(host.player()).stream()
                .filter(line -> line.strip().matches("\\w+ " + id + " .*")).findFirst().orElseThrow();
    }

    private boolean claim(String rewardId) {
        // Ids are hexadecimal, so "1a" is claimed as 26.
        return ServerQuestFile.INSTANCE.claimReward(host.player(), Long.parseLong(rewardId, 16));
    }

    /**
     * Quest 10 has task 11 and a %s slot that formatted fills with one or more reward objects.
     */
    private static final String REGISTERED = """
            {"id": "10", "tasks": [{"id": "11", "type": "tata:adventurer_rank", "rank": "RANKLESS"}], "rewards": [%s]}""";

    @Test
    void adventureXpRewardGrantsXpSyncsTheClientAndShowsTheAmount() throws IOException {
        boot("QuestXp", REGISTERED.formatted("{\"id\": \"1a\", \"type\": \"tata:adventure_xp\", \"amount\": 120}"));
        // The reward shows as claimable before the claim, succeeds once, and fails on a second
        // claim.
        assertTrue(line("1a").endsWith("claimable"), line("1a"));
        assertTrue(claim("1a"));
        host.tick(1);
        assertEquals(120, ClientAdventureData.profile().adventureXp());
        assertTrue(host.actionBar().contains("Adventure XP +120"), host.actionBar().toString());
        assertFalse(claim("1a"));
        assertTrue(line("1a").endsWith("claimed"));
    }

    @Test
    void memoryPointsRewardRaisesMemoryCapacity() throws IOException {
        boot("QuestMemoryPoints", REGISTERED.formatted("{\"id\": \"1b\", \"type\": \"tata:memory_points\", \"amount\": 7}"));
        host.tick(1);
        int before = ClientAdventureData.profile().memoryProfile().capacity();
        assertTrue(claim("1b"));
        host.tick(1);
        // Capacity is compared against its value before the claim, so only the reward's 7 points
        // are counted.
        assertEquals(before + 7, ClientAdventureData.profile().memoryProfile().capacity());
        assertTrue(host.actionBar().contains("Memory Points +7"), host.actionBar().toString());
    }

    @Test
    void resetCounterRewardRaisesTensurasCounterAndCompletesTheResetCounterTask() throws IOException {
        boot("QuestResets", REGISTERED.formatted("{\"id\": \"1c\", \"type\": \"tata:reset_counter\", \"amount\": 2}") + """
                , {"id": "20", "tasks": [{"id": "21", "type": "tata:reset_counter", "target": 2}]}""");
        host.tick(20);
        assertTrue(line("21").endsWith(" 0/2"), line("21"));
        assertTrue(claim("1c"));
        host.tick(1);
        // The reward changes Tensura's own reset counter, and the mod's profile on the client
        // mirrors it.
        assertEquals(2, TensuraStorages.getPlayerDataFrom(host.player()).getResetCounter());
        assertEquals(2, ClientAdventureData.profile().resetCount());
        assertTrue(host.actionBar().contains("Reset Counter +2"), host.actionBar().toString());
        host.tick(20);
        // After further ticks the task reads the raised counter and shows 2/2 done.
        assertTrue(line("21").endsWith(" 2/2 done"), line("21"));
        assertTrue(line("21").contains("\"Reach reset count 2\""), line("21"));
    }

    @Test
    void adventurerRankTaskCompletesOnceTheRankIsReached() throws IOException {
        boot("QuestRank", """
                {"id": "40", "tasks": [{"id": "41", "type": "tata:adventurer_rank", "rank": "C"}]}""");
        host.tick(20);
        assertTrue(line("41").endsWith(" 0/1"), line("41"));
        host.command("/tata rank set d");
        host.tick(20);
        // Rank D is below the required C, so the task stays at 0/1 until the rank reaches C.
        assertTrue(line("41").endsWith(" 0/1"), line("41"));
        host.command("/tata rank set c");
        host.tick(20);
        assertTrue(line("41").endsWith(" 1/1 done"), line("41"));
        // Quest 40 completes because its only task is done.
        assertTrue(line("40").endsWith("completed"), line("40"));
    }

    @Test
    void contractTasksCountCompletedContractsOverallAndAtTheirRank() throws IOException {
        boot("QuestContracts", """
                {"id": "30", "tasks": [{"id": "31", "type": "tata:completed_contracts", "target": 2},
                  {"id": "32", "type": "tata:ranked_contracts", "rank": "RANKLESS", "target": 1},
                  {"id": "33", "type": "tata:ranked_contracts", "rank": "F", "target": 1}]}""");
        host.setGameMode("creative");
        host.tick(1);
        ContractSnapshot delivery = null;
        // Up to 20 rerolls are tried until the board offers a contract with delivery items.
        for (int reroll = 0; reroll < 20 && delivery == null; reroll++) {
            delivery = ClientAdventureData.profile().boardContracts().stream()
                    .filter(contract -> !contract.deliveryItemIds().isEmpty()).findFirst().orElse(null);
            if (delivery == null) {
                GameHost.sendToServer(new RerollContractBoardPayload());
                host.tick(1);
            }
        }
        GameHost.sendToServer(new AcceptContractPayload(delivery.id()));
        host.tick(1);
        // The player receives requiredKills copies of the first delivery item, which serves as the
        // amount to hand in.
        host.give(delivery.deliveryItemIds().get(0), delivery.requiredKills());
        GameHost.sendToServer(new SubmitContractPayload(delivery.id()));
        host.tick(20);
        // One completed RANKLESS contract moves the overall count to 1/2 and completes the
        // RANKLESS task, but leaves the F-rank task at 0/1.
        assertEquals(1, ClientAdventureData.profile().completedContracts());
        assertTrue(line("31").endsWith(" 1/2"), line("31"));
        assertTrue(line("32").endsWith(" 1/1 done"), line("32"));
        assertTrue(line("33").endsWith(" 0/1"), line("33"));
        assertTrue(line("32").contains("\"Complete guild contracts at rank Rankless: 1\""), line("32"));
    }

    @Test
    void maxLegacyStatTaskCompletesAtLevel35() throws IOException {
        boot("QuestLegacy", """
                {"id": "50", "tasks": [{"id": "51", "type": "tata:max_legacy_stat", "stat": "health"}]}""");
        host.command("/tata legacy add 35");
        // 34 of the 35 points leave the stat one short, and the 35th allocation completes the
        // task.
        for (int point = 0; point < 34; point++) {
            GameHost.sendToServer(new AllocateLegacyPointPayload("health"));
        }
        host.tick(20);
        assertTrue(line("51").endsWith(" 0/1"), line("51"));
        GameHost.sendToServer(new AllocateLegacyPointPayload("health"));
        host.tick(20);
        assertTrue(line("51").endsWith(" 1/1 done"), line("51"));
    }

    @Test
    void soulMemoryTasksMatchTheRememberedAbilityByModeOrId() throws IOException {
        // The five memory points from the claimed reward give capacity for saving an ability.
        boot("QuestSoul", REGISTERED.formatted("{\"id\": \"1b\", \"type\": \"tata:memory_points\", \"amount\": 5}") + """
                , {"id": "60", "tasks": [{"id": "61", "type": "tata:soul_memory", "requirement": "common_skill"},
                  {"id": "62", "type": "tata:soul_memory", "requirement": "specific_ability", "ability_id": " Tensura:Sticky_Thread "},
                  {"id": "63", "type": "tata:soul_memory", "requirement": "specific_ability", "ability_id": "tensura:steel_thread"},
                  {"id": "64", "type": "tata:soul_memory", "requirement": "unique_skill"},
                  {"id": "65", "type": "tata:soul_memory", "requirement": "specific_ability"}]}""");
        host.learnSkill("tensura:sticky_thread", 100);
        host.tick(20);
        assertTrue(claim("1b"));
        assertTrue(line("61").endsWith(" 0/1"), line("61"));
        // Saving the learned common skill completes only the tasks it fits. The other ability id,
        // the unique_skill mode and a specific_ability task with no id all stay at 0/1.
        GameHost.sendToServer(new ToggleMemoryAbilityPayload(MemoryAbilityAction.SAVE, MemoryAbilityKind.SKILL, "tensura:sticky_thread"));
        host.tick(20);
        assertTrue(line("61").endsWith(" 1/1 done"), line("61"));
        assertTrue(line("62").endsWith(" 1/1 done"), line("62"));
        assertTrue(line("62").contains("\"Remember tensura:sticky_thread in Soul Memory\""), line("62"));
        assertTrue(line("63").endsWith(" 0/1"), line("63"));
        assertTrue(line("64").endsWith(" 0/1"), line("64"));
        assertTrue(line("65").endsWith(" 0/1"), line("65"));
    }

    @Test
    void everyTaskAndRewardRoundTripsThroughNbtAndTheNetworkBuffer() throws IOException {
        // The regex strips the outer quests wrapper from the example book, so its quest list can
        // be joined with quest 70. Quest 70 leaves out the task target and the reward amount.
        boot("QuestRoundTrip", Files.readString(Path.of("example/quests.json")).replaceAll("(?s)^\\{\\s*\"quests\": \\[|]\\s*}\\s*$", "")
                + ", {\"id\": \"70\", \"tasks\": [{\"id\": \"71\", \"type\": \"tata:reset_counter\"}], \"rewards\": [{\"id\": \"7a\", \"type\": \"tata:adventure_xp\"}]}");
        int checked = 0;
        for (QuestObjectBase object : ServerQuestFile.INSTANCE.getAllObjects()) {
            // Only tasks and rewards are checked, and quests or chapters are skipped.
            if (!(object instanceof Task) && !(object instanceof Reward)) continue;
            CompoundTag saved = new CompoundTag();
            object.writeData(saved, host.server().registryAccess());
            // Each copy starts as a blank object of the same type, id and quest, so anything it
            // ends up holding came from the saved data.
            QuestObjectBase fromNbt = copy(object);
            fromNbt.readData(saved, host.server().registryAccess());
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), host.server().registryAccess());
            object.writeNetData(buffer);
            QuestObjectBase fromNet = copy(object);
            fromNet.readNetData(buffer);
            // The net read must consume every byte written, or the read and write disagree on the
            // layout.
            assertEquals(0, buffer.readableBytes(), object.getTitle().getString());
            for (QuestObjectBase read : new QuestObjectBase[] {fromNbt, fromNet}) {
                CompoundTag again = new CompoundTag();
                read.writeData(again, host.server().registryAccess());
                // Both the NBT copy and the network copy must save to the same tag as the original
                // and keep its title.
                assertEquals(saved, again);
                assertEquals(object.getTitle().getString(), read.getTitle().getString());
            }
            checked++;
        }
        // The combined book is expected to hold 14 tasks and rewards.
        assertEquals(14, checked);
        // A task without a target reads it as 1, an adventure XP reward without an amount gives 100.
        assertTrue(line("71").endsWith(" 0/1"), line("71"));
        assertTrue(line("7a").contains("\"Adventure XP +100\""), line("7a"));
    }

    private static QuestObjectBase copy(QuestObjectBase object) {
        // task.getType().createTask or the reward type's createReward builds the blank instance.
        return object instanceof Task task ? task.getType().createTask(task.id, task.getQuest())
                : ((Reward) object).getType().createReward(object.id, ((Reward) object).getQuest());
    }

    @Test
    void tasksWaitForEarlierTasksOfASequentialQuestAndForDependencies() throws IOException {
        boot("QuestSequence", REGISTERED.formatted("{\"id\": \"1c\", \"type\": \"tata:reset_counter\", \"amount\": 1}") + """
                , {"id": "20", "sequential": true, "tasks": [{"id": "21", "type": "tata:adventurer_rank", "rank": "C"},
                  {"id": "22", "type": "tata:reset_counter", "target": 1},
                  {"id": "23", "type": "tata:adventurer_rank", "rank": "RANKLESS"}]},
                {"id": "30", "dependencies": ["20"], "tasks": [{"id": "31", "type": "tata:adventurer_rank", "rank": "RANKLESS"}]}""");
        assertTrue(claim("1c"));
        host.tick(40);
        // Quest 20 is sequential, so task 22 stays at 0/1 even though the claimed reward already
        // reached reset count 1. It waits on task 21's rank C.
        assertTrue(line("22").endsWith(" 0/1"), line("22"));
        assertTrue(line("23").endsWith(" 0/1"), line("23"));
        // Quest 30 depends on quest 20, so it shows locked and its RANKLESS task makes no progress
        // either.
        assertTrue(line("30").endsWith("locked"), line("30"));
        assertTrue(line("31").endsWith(" 0/1"), line("31"));
        host.command("/tata rank set c");
        host.tick(20);
        // Reaching rank C finishes task 21, which releases tasks 22 and 23 and, through the
        // dependency, task 31.
        for (String task : new String[] {"21", "22", "23", "31"}) {
            assertTrue(line(task).endsWith(" 1/1 done"), line(task));
        }
    }

    @Test
    void aLockedTeamMakesNoProgressAndClaimsNothing() throws IOException {
        boot("QuestLocked", REGISTERED.formatted("{\"id\": \"1a\", \"type\": \"tata:adventure_xp\", \"amount\": 50}") + """
                , {"id": "40", "tasks": [{"id": "41", "type": "tata:adventurer_rank", "rank": "D"}]}""");
        host.tick(20);
        // While the team is locked, reaching rank D does not advance the task and the claim is
        // refused.
        ServerQuestFile.INSTANCE.getTeamData(host.player()).orElseThrow().setLocked(true);
        host.command("/tata rank set d");
        host.tick(40);
        assertTrue(line("41").endsWith(" 0/1"), line("41"));
        assertFalse(claim("1a"));
        ServerQuestFile.INSTANCE.getTeamData(host.player()).orElseThrow().setLocked(false);
        // Once unlocked, the next ticks bring the already reached rank into progress, and the
        // claim then goes through.
        host.tick(20);
        assertTrue(line("41").endsWith(" 1/1 done"), line("41"));
        assertTrue(claim("1a"));
    }
}
