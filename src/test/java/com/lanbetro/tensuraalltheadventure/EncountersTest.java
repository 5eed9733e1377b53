/*
 * Each test boots a fresh game host in its own temporary directory with one joined player and
 * drives guild contract encounters, death and respawn, and the trial dimension through server
 * ticks. Results are read from chat lines, entity state, server-side player data and the
 * client-side synced profile. The accept helper must run before active: accept takes the first
 * board contract matching a predicate from the client profile and sends the accept payload. active
 * reads the first active contract on the server, and entity turns a stored UUID string back into a
 * live entity in the player's server level.
 */
package com.lanbetro.tensuraalltheadventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.data.ContractSnapshot;
import com.lanbetro.tensuraalltheadventure.network.AcceptContractPayload;
import com.lanbetro.tensuraalltheadventure.network.AllocateLegacyPointPayload;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import host.GameHost;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.event.EventHooks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncountersTest {
    private GameHost host;

    @BeforeEach
    void boot(@TempDir Path gameDir) {
        // A new temporary game directory per test means no contract, profile or world state
        // carries over between tests.
        host = GameHost.boot(gameDir);
        host.joinPlayer("Pathfinder");
        // Twenty ticks pass after the join before any test reads the client-side board in accept.
        host.tick(20);
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void guildThreatManifestsFarAwayAndIsHunted() {
        ContractSnapshot threat = accept(ContractSnapshot::guildThreat);
        host.tick(20);
        // After twenty more ticks the active contract carries the spawned threat's UUID, and the
        // cast assumes it is a Mob.
        Mob mob = (Mob) entity(active().encounterEntityUuid());
        String name = mob.getName().getString();
        assertTrue(name.startsWith("Rankless Guild Threat: "), name);
        assertTrue(host.chat().contains("A Guild Threat has appeared: " + name + "!"));
        // Using the mob's own Y with the player's X and Z measures only horizontal distance, which
        // must fall in the 47 to 73 block band.
        double distance = Math.sqrt(mob.distanceToSqr(host.player().getX(), mob.getY(), host.player().getZ()));
        assertTrue(distance >= 47 && distance <= 73, "spawned " + distance + " away");
        assertEquals(host.player(), mob.getTarget());
        // A freshly created mob of the same type gives the unscaled base health, and the threat
        // must have at least 1.65 times it. For a base of 20 that means at least 32.99, with the
        // 0.01 allowing for float rounding.
        Mob unscaled = (Mob) mob.getType().create(mob.level());
        assertTrue(mob.getMaxHealth() >= unscaled.getMaxHealth() * 1.65F - 0.01F, "rank-scaled health");
        assertEquals(mob.getMaxHealth(), mob.getHealth());
        host.attack(mob.getUUID().toString(), null);
        assertTrue(host.chat().stream().anyMatch(line -> line.startsWith("Contract complete: ")), threat.id());
        // Completion removes the contract from the player's active list.
        assertTrue(AdventurePlayerData.snapshot(host.player()).activeContractEntries().isEmpty());
    }

    @Test
    void fieldExpeditionBindsARouteDeploysItsPackAndCountsKills() {
        ContractSnapshot expedition = accept(ContractSnapshot::fieldExpedition);
        host.tick(20);
        ContractSnapshot route = active();
        assertTrue(route.expeditionDestinationReady());
        // The +0.5 aims at the centre of the destination block, and the player's own Y again keeps
        // this a horizontal distance, expected between 79 and 129 blocks.
        double distance = Math.sqrt(host.player().distanceToSqr(route.expeditionTargetX() + 0.5, host.player().getY(),
                route.expeditionTargetZ() + 0.5));
        assertTrue(distance >= 79 && distance <= 129, "route " + distance + " away");
        assertTrue(host.chat().stream().anyMatch(line -> line.startsWith("Expedition route ready: ")));
        host.tick(40);
        // Forty ticks without moving leave the pack list empty, so the pack only deploys once the
        // player approaches the destination.
        assertTrue(active().expeditionEntityUuids().isEmpty(), "the pack waits for the player");

        // The player is placed 12 blocks along X from the destination centre, close enough for the
        // pack to deploy on the next ticks.
        host.moveTo(route.expeditionTargetX() + 12.5, route.expeditionTargetY(), route.expeditionTargetZ() + 0.5);
        host.tick(20);
        List<String> pack = active().expeditionEntityUuids();
        // Pack size equals requiredKills, so each kill the contract needs has its own mob.
        assertEquals(expedition.requiredKills(), pack.size());
        assertTrue(host.chat().stream().anyMatch(line -> line.startsWith("The expedition targets have appeared: ")));
        Mob first = (Mob) entity(pack.get(0));
        assertTrue(first.getName().getString().startsWith("Rankless Expedition Target: "));
        // Comparing against 13 squared keeps each pack mob within 13 horizontal blocks of the
        // destination centre without taking a square root.
        assertTrue(first.distanceToSqr(route.expeditionTargetX() + 0.5, first.getY(), route.expeditionTargetZ() + 0.5) <= 13 * 13);

        // A pack mob that wanders into another dimension is replaced, and the stray is discarded as an orphan.
        ServerLevel nether = host.server().getLevel(Level.NETHER);
        // The empty set means no relative-position flags, so the coordinates are absolute in the
        // Nether.
        first.teleportTo(nether, 0.5, 40, 0.5, java.util.Set.of(), 0.0F, 0.0F);
        host.tick(20);
        assertTrue(first.isRemoved());
        assertFalse(active().expeditionEntityUuids().contains(first.getUUID().toString()));
        // The pack returns to its original size, which shows the stray was replaced rather than
        // just dropped.
        assertEquals(pack.size(), active().expeditionEntityUuids().size());

        // The list is read again after the replacement, so the new mob is attacked too and the
        // kill count can reach the requirement.
        for (String uuid : active().expeditionEntityUuids()) {
            host.attack(uuid, null);
        }
        assertTrue(host.chat().stream().anyMatch(line -> line.startsWith("Field Expedition complete: ")));
    }

    @Test
    void aThreatThatCannotFindGroundIsCancelledAfterTheConfiguredAttempts() {
        host.setGameMode("creative");
        // The test expects no safe placement to be found around this point high above the spawn.
        host.moveTo(0.5, 250, 0.5);
        ContractSnapshot threat = accept(ContractSnapshot::guildThreat);
        // Adventure XP is recorded after accepting so the withdrawal can be checked for any XP
        // penalty.
        long xp = AdventurePlayerData.snapshot(host.player()).adventureXp();
        host.tick(20);
        host.command("/tata encounter debug");
        // The first debug report shows exactly one failed placement attempt.
        assertTrue(host.chat().contains("Retry: threat/" + threat.id() + ": 1 failures; No safe placement or requested entity could not be initialized"));
        host.tick(80);
        host.command("/tata encounter debug");
        // Four seconds later there is still only one failure, so the next attempt waits longer
        // than 80 ticks.
        assertTrue(host.chat().stream().noneMatch(line -> line.contains(": 2 failures")), "retries wait retry_seconds");
        // 700 ticks, or 35 seconds, give the remaining retries time to run out before the contract
        // is withdrawn.
        host.tick(20 * 5 * 7);
        assertTrue(host.chat().contains("The guild could not deploy this encounter near you; the contract was withdrawn without a penalty."));
        assertTrue(AdventurePlayerData.snapshot(host.player()).activeContractEntries().isEmpty());
        assertEquals(xp, AdventurePlayerData.snapshot(host.player()).adventureXp());
    }

    @Test
    void encounterMobsShrugOffAmbientFireButNotBlows() {
        accept(ContractSnapshot::guildThreat);
        host.tick(20);
        Mob threat = (Mob) entity(active().encounterEntityUuid());
        Mob plain = (Mob) host.spawn("minecraft:zombie");
        for (Mob mob : List.of(threat, plain)) {
            // Both mobs burn for 100 ticks, so the plain zombie serves as a control for ordinary
            // fire damage.
            mob.setRemainingFireTicks(100);
        }
        float threatHealth = threat.getHealth();
        host.tick(41);
        assertEquals(threatHealth, threat.getHealth());
        assertTrue(plain.getHealth() < plain.getMaxHealth());
        // Lava damage is refused outright, since hurt returns false, while a player's attack still
        // lands on the next line.
        assertFalse(threat.hurt(threat.damageSources().lava(), 4.0F));
        assertTrue(threat.hurt(host.player().damageSources().playerAttack(host.player()), 4.0F));
    }

    @Test
    void deathKeepsTheGuildProfileAndRespawnRefillsWithLegacyBonuses() {
        host.command("/tata adventurexp add 40");
        host.command("/tata legacy add 1");
        // The spare legacy point goes into health before death, so its bonus can be checked after
        // respawn.
        GameHost.sendToServer(new AllocateLegacyPointPayload("health"));
        host.tick(1);
        var before = host.player();
        before.setHealth(3.0F);
        // Health and magicule are lowered first so the respawn refill can be told apart from
        // values that were carried over.
        TensuraStorages.getExistenceFrom(before).setMagicule(0.0);
        host.killPlayer();
        var after = host.respawn();
        assertNotSame(before, after);
        assertEquals(40, AdventurePlayerData.snapshot(after).adventureXp());
        // 25 is the vanilla 20 plus 5 from the single health point, and the full health shows
        // respawn fills to the new maximum.
        assertEquals(25.0F, after.getMaxHealth());
        assertEquals(25.0F, after.getHealth());
        var existence = TensuraStorages.getExistenceFrom(after);
        // Magicule, aura and spiritual health each respawn equal to their maximum attribute
        // values.
        assertEquals(after.getAttributeValue(TensuraAttributes.MAX_MAGICULE), existence.getMagicule());
        assertEquals(after.getAttributeValue(TensuraAttributes.MAX_AURA), existence.getAura());
        assertEquals(after.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH), existence.getSpiritualHealth());
        host.tick(2);
        // Two ticks let the server's profile reach the client copy.
        assertEquals(40, ClientAdventureData.profile().adventureXp());
        host.relog();
        host.tick(1);
        assertEquals(40, ClientAdventureData.profile().adventureXp(), "the saved profile is synced at login");
        assertEquals(25.0F, host.player().getMaxHealth());
    }

    @Test
    void theTrialDimensionRefusesBuildingGriefingAndBlasts() {
        host.setGameMode("creative");
        host.give("minecraft:stone", 8);
        BlockPos floor = host.blockInFront();
        // In the overworld, placing, breaking, creeper blasts and mob griefing all still work,
        // which gives the baseline the trial dimension is compared against.
        assertTrue(host.place(floor));
        assertTrue(host.breakBlock(floor.above(), null));
        assertTrue(host.creeperBlast() > 0);
        assertTrue(EventHooks.canEntityGrief(host.player().level(), host.spawn("minecraft:zombie")));

        host.moveTo("tensura_all_the_adventure:reincarnation_trial");
        Level trial = host.player().level();
        assertEquals("tensura_all_the_adventure:reincarnation_trial", trial.dimension().location().toString());
        BlockPos arena = host.player().blockPosition().below();
        // A 9 by 9 stone floor under the player gives blocks in front to break and to place
        // against, so any refusal comes from the dimension's rules.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                trial.setBlockAndUpdate(arena.offset(dx, 0, dz), Blocks.STONE.defaultBlockState());
            }
        }
        assertFalse(host.breakBlock(host.blockInFront(), null));
        assertFalse(host.place(host.blockInFront()));
        assertEquals(0, host.creeperBlast());
        assertFalse(EventHooks.canEntityGrief(trial, host.spawn("minecraft:zombie")));
    }

    private ContractSnapshot accept(Predicate<ContractSnapshot> kind) {
        // orElseThrow fails the test if the board holds no contract of the requested kind.
        ContractSnapshot contract = ClientAdventureData.profile().boardContracts().stream().filter(kind).findFirst().orElseThrow();
        GameHost.sendToServer(new AcceptContractPayload(contract.id()));
        host.tick(1);
        return contract;
    }

    private ContractSnapshot active() {
        // get(0) throws when no contract is active, so this is only valid after a successful
        // accept.
        return AdventurePlayerData.snapshot(host.player()).activeContractEntries().get(0);
    }

    private Entity entity(String uuid) {
        return host.player().serverLevel().getEntity(UUID.fromString(uuid));
    }
}
