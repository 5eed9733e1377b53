/*
 * Drives the promotion trial end to end through a booted game host: each test boots a fresh world
 * with one player, fills Adventure XP by command, sends the start payload and ticks the server. It
 * then reads back server state (trial state, spawned mobs, stored XP) and what the client saw
 * (chat, titles, boss bars, sounds, arena payloads). The helpers all share the single host set in
 * boot, and trial, waitForWave and dome only return useful data after start has run. The tests
 * cover the five-wave success path, the three failure routes and their XP penalty, arena
 * containment and the cancel when enemies vanish, who may hurt trial enemies, every start refusal,
 * each rank's first wave, and the bare geometry of PromotionArenaBounds.
 */
package com.lanbetro.tensuraalltheadventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;
import com.lanbetro.tensuraalltheadventure.data.ContractSnapshot;
import com.lanbetro.tensuraalltheadventure.data.RankTrialState;
import com.lanbetro.tensuraalltheadventure.encounter.PromotionArenaBounds;
import com.lanbetro.tensuraalltheadventure.network.AbandonContractPayload;
import com.lanbetro.tensuraalltheadventure.network.AcceptContractPayload;
import com.lanbetro.tensuraalltheadventure.network.ForfeitRankTrialPayload;
import com.lanbetro.tensuraalltheadventure.network.PromotionArenaPayload;
import com.lanbetro.tensuraalltheadventure.network.StartRankTrialPayload;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import host.GameHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PromotionTrialTest {
    /**
     * Replaced before every test and stopped after it, so no world, player or trial state carries
     * from one test to the next.
     */
    private GameHost host;

    @BeforeEach
    void boot(@TempDir Path gameDir) {
        // The temp directory is new for each test, so every boot starts from an empty game
        // directory.
        host = GameHost.boot(gameDir);
        host.joinPlayer("Challenger");
        // One second of game time after the join, so the player is in the world before any command
        // or payload arrives.
        host.tick(20);
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void promotionTrialRunsFiveWavesAndPromotes() {
        // Fills XP to exactly the Rankless threshold; the cancel test later asserts the XP equals
        // RANKLESS.nextRankXp() after a trial that cost nothing.
        host.command("/tata adventurexp max");
        // Board ids are taken before the trial so the last assertion can show that promotion
        // replaced the board's contracts.
        List<String> boardBefore = ClientAdventureData.profile().boardContracts().stream().map(ContractSnapshot::id).toList();
        start();
        assertTrue(said("Promotion trial begun: Rankless to F."));
        // The arena payload read right after start is the one that opens the dome, hence active
        // with the stated radius and centre.
        PromotionArenaPayload dome = dome();
        assertTrue(dome.active());
        assertEquals(64.0, dome.radius());
        assertEquals(new Vec3(0.5, 64, 0.5), dome.center());

        for (int wave = 1; wave <= 5; wave++) {
            List<Mob> mobs = waitForWave(wave);
            assertTrue(said("Wave " + wave + "/5 begins: " + mobs.size() + " to defeat!"));
            for (Mob mob : mobs) {
                assertTrue(mob.isCurrentlyGlowing() && mob.isPersistenceRequired());
                assertEquals(host.player(), mob.getTarget());
                // The mob's own Y is passed as the target height, so this is horizontal distance
                // only and 9 to 23 describes a ring on the ground around the centre.
                double distance = Math.sqrt(mob.distanceToSqr(dome.center().x, mob.getY(), dome.center().z));
                assertTrue(distance >= 9 && distance <= 23, "spawned " + distance + " from the centre");
            }
            if (wave == 1) {
                assertEquals("Rankless Trial: Zombie (Wave 1)", mobs.get(0).getName().getString());
                assertEquals(3, mobs.size());
            }
            if (wave == 5) {
                assertEquals(List.of("title: Final Wave", "subtitle: Rankless Trial Boss: Iron Golem"), host.titles());
                assertEquals(List.of("Rankless Trial Boss: Iron Golem (100%)"), host.bossBars());
            }
            // A null amount kills each mob outright, which is why one tick later the wave counts
            // as cleared.
            mobs.forEach(mob -> host.attack(mob.getUUID().toString(), null));
            host.tick(1);
            // Only waves 1 to 4 announce a clear; after wave 5 the passed message is checked
            // instead.
            if (wave < 5) {
                assertTrue(said("Wave " + wave + "/5 cleared!"));
            }
        }
        assertTrue(said("Promotion trial passed! You rise from Rankless to F rank."));
        assertTrue(host.sounds().contains("tensura_all_the_adventure:rank_up"));
        assertEquals(List.of(), host.bossBars());
        assertFalse(dome().active());
        // The client profile updates through a later sync, so it is only read after two more
        // ticks.
        host.tick(2);
        assertEquals(AdventureRank.F, ClientAdventureData.profile().rank());
        assertNotEquals(boardBefore, ClientAdventureData.profile().boardContracts().stream().map(ContractSnapshot::id).toList());
    }

    @Test
    void forfeitDeathAndLogoutFailTheTrialWithTheXpPenalty() {
        // The threshold is read from the enum rather than hard-coded, so the expected numbers
        // follow whatever it holds.
        long xp = AdventureRank.RANKLESS.nextRankXp();
        // The penalty is 20 percent of the threshold, rounded; with a threshold of 1000 it would
        // be 200, leaving 800.
        long penalty = Math.round(xp * 0.2);
        host.command("/tata adventurexp max");
        start();
        // startedAt identifies the trial, so a forfeit carrying startedAt + 1 names a different
        // trial and changes nothing.
        GameHost.sendToServer(new ForfeitRankTrialPayload(trial().startedAt() + 1));
        host.tick(1);
        assertTrue(trial().active(), "a forfeit for another trial is ignored");
        List<Mob> mobs = waitForWave(1);
        GameHost.sendToServer(new ForfeitRankTrialPayload(trial().startedAt()));
        host.tick(1);
        assertTrue(said("Promotion trial failed: you forfeited. You lose " + penalty + " Adventure XP."));
        assertEquals(xp - penalty, AdventurePlayerData.snapshot(host.player()).adventureXp());
        // A forfeit removes every mob of the current wave as well as ending the trial.
        assertTrue(mobs.stream().allMatch(Mob::isRemoved));
        assertFalse(dome().active());

        // XP is refilled before each round, so each failure is taken from the full threshold and
        // leaves the same xp - penalty.
        host.command("/tata adventurexp max");
        start();
        waitForWave(1);
        host.killPlayer();
        assertTrue(said("Promotion trial failed: you were defeated. You lose " + penalty + " Adventure XP."));
        host.respawn();
        assertEquals(xp - penalty, AdventurePlayerData.snapshot(host.player()).adventureXp());

        host.command("/tata adventurexp max");
        start();
        // A relog fails the trial even before any wave has spawned, since no waitForWave comes
        // first.
        host.relog();
        assertTrue(said("Promotion trial failed: you left the world. You lose " + penalty + " Adventure XP."));
        assertFalse(trial().active());
        assertEquals(xp - penalty, AdventurePlayerData.snapshot(host.player()).adventureXp());
    }

    @Test
    void theArenaHoldsItsFightAndCancelsWithoutPenaltyWhenEnemiesVanish() {
        host.command("/tata adventurexp max");
        start();
        List<Mob> mobs = waitForWave(1);
        Mob walledIn = mobs.get(0);
        // Both moves are refused: 120 blocks out lies beyond the radius of 64, and a dimension
        // change would leave the dome.
        host.moveTo(120.5, 64, 0.5);
        host.moveTo("minecraft:the_nether");
        assertEquals(new BlockPos(0, 64, 0), host.player().blockPosition(), "no way out of the dome");
        // Teleported 100 blocks out, the mob is clamped back inside by the next tick; 0.6 by 1.95
        // is the box size checked.
        mobs.get(1).teleportTo(100.5, 64, 0.5);
        host.tick(1);
        assertTrue(PromotionArenaBounds.of(trial()).contains(mobs.get(1).position(), 0.6, 1.95), "pulled back inside");
        host.attack(mobs.get(1).getUUID().toString(), null);
        host.attack(mobs.get(2).getUUID().toString(), null);

        // The last enemy is walled in out of sight: after the stranded time it is brought back near its owner.
        host.moveTo(-30.5, 64, 0.5);
        // Builds a stone cage around the last mob's block: a 3x3 column three blocks high minus
        // the two centre cells at dy 0 and 1, so 27 - 2 = 25 blocks, walls on every side plus a
        // roof.
        BlockPos at = walledIn.blockPosition();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = 0; dy <= 2; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx != 0 || dz != 0 || dy == 2) {
                        host.player().level().setBlockAndUpdate(at.offset(dx, dy, dz), Blocks.STONE.defaultBlockState());
                    }
                }
            }
        }
        // 25 seconds is enough for the stranded rule to fire, and afterwards the mob is within 23
        // blocks of its owner.
        host.tick(20 * 25);
        assertTrue(host.actionBar().contains("A stranded enemy was drawn back into the fight."));
        assertTrue(walledIn.distanceToSqr(host.player()) <= 23 * 23);

        // Then it vanishes (as an unloaded entity does): after the missing time the trial is called off, XP kept.
        walledIn.discard();
        host.tick(20 * 29);
        // Still running after 29 seconds but called off by 31, so the missing timeout ends between
        // those two points.
        assertTrue(trial().active());
        host.tick(20 * 2);
        assertTrue(said("The trial arena lost its enemies, so the promotion trial was called off without a penalty."));
        assertFalse(trial().active());
        // No penalty: the XP is still the full threshold that max set.
        assertEquals(AdventureRank.RANKLESS.nextRankXp(), AdventurePlayerData.snapshot(host.player()).adventureXp());
    }

    @Test
    void onlyTheOwnerHurtsTrialEnemiesAndTheyLeaveNothingBehind() {
        host.command("/tata adventurexp max");
        start();
        Mob target = waitForWave(1).get(0);
        var owner = host.player();
        var rival = host.joinPlayer("Rival");
        // A rival's attack and environmental lava are both refused (hurt returns false); only the
        // owner's hit lands.
        assertFalse(target.hurt(rival.damageSources().playerAttack(rival), 5.0F));
        assertFalse(target.hurt(rival.damageSources().lava(), 5.0F));
        assertTrue(target.hurt(owner.damageSources().playerAttack(owner), Float.MAX_VALUE));
        host.tick(1);
        var nearby = target.getBoundingBox().inflate(2);
        // Neither orbs nor items appear around the killed trial enemy.
        assertEquals(List.of(), owner.level().getEntitiesOfClass(ExperienceOrb.class, nearby, orb -> true));
        assertEquals(List.of(), owner.level().getEntitiesOfClass(ItemEntity.class, nearby, item -> true));
        // As a control, a plain zombie killed the same way drops one orb, showing the lookup does
        // find drops when they exist.
        var plain = host.attack("minecraft:zombie", null);
        host.tick(1);
        assertEquals(1, owner.level().getEntitiesOfClass(ExperienceOrb.class, plain.getBoundingBox().inflate(2), orb -> true).size());
    }

    @Test
    void startIsRefusedUnlessReadyAloneAndOnOpenGround() {
        // No XP yet, so the first refusal is the XP check.
        start();
        assertTrue(said("You need more Adventure XP before you can take the promotion trial."));
        // Taking a guild threat contract is enough to block the trial; it is abandoned afterwards
        // so later checks start clear of it.
        ContractSnapshot threat = ClientAdventureData.profile().boardContracts().stream()
                .filter(ContractSnapshot::guildThreat).findFirst().orElseThrow();
        GameHost.sendToServer(new AcceptContractPayload(threat.id()));
        host.tick(1);
        host.command("/tata adventurexp max");
        start();
        assertTrue(said("Finish your guild threat, field expedition or mirror trial before the promotion trial."));
        GameHost.sendToServer(new AbandonContractPayload(threat.id()));
        host.tick(1);

        // SS is the top rank, so it has no next trial.
        host.command("/tata rank set ss");
        start();
        assertTrue(said("You hold the highest rank; there is no promotion trial left."));
        host.command("/tata rank set rankless");
        host.command("/tata adventurexp max");
        var border = host.player().level().getWorldBorder();
        // A radius-64 arena spans 128 blocks, more than a border 100 wide around the origin.
        border.setSize(100);
        start();
        assertTrue(said("The trial arena would cross the world border."));
        // Border widened again so the later checks fail for their own reasons only.
        border.setSize(60_000_000);
        host.moveTo("minecraft:the_nether");
        host.moveTo(0.5, 128, 0.5);
        start();
        assertTrue(said("This is no place for a trial arena: stand on open ground with room all around you."));
        host.moveTo("minecraft:overworld");
        // The first start in the overworld succeeds, so the second one is refused as already under
        // way.
        start();
        start();
        assertTrue(said("A promotion trial is already under way."));
        // The newcomer stands where the running trial already is, so the start that follows is
        // refused for overlap.
        host.joinPlayer("Neighbour");
        host.command("/tata adventurexp max");
        start();
        assertTrue(said("The trial arena would overlap another adventurer's trial."));
    }

    @Test
    void eachRankFacesItsOwnFirstWave() {
        Map<AdventureRank, String> firstWaves = new LinkedHashMap<>();
        // Every rank up to S; SS has no trial, as the refusal test shows.
        for (AdventureRank rank : List.of(AdventureRank.RANKLESS, AdventureRank.F, AdventureRank.E, AdventureRank.D,
                AdventureRank.C, AdventureRank.B, AdventureRank.A, AdventureRank.S)) {
            host.command("/tata rank set " + rank.name().toLowerCase());
            host.command("/tata adventurexp max");
            start();
            List<Mob> mobs = waitForWave(1);
            // Each value is the wave size followed by the distinct entity type ids in it.
            firstWaves.put(rank, mobs.size() + " " + mobs.stream()
                    .map(mob -> BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString()).distinct().toList());
            // Forfeiting between ranks clears the trial so the next start is not refused as
            // already under way; the XP lost is refilled by the next max.
            GameHost.sendToServer(new ForfeitRankTrialPayload(trial().startedAt()));
            host.tick(1);
        }
        // Map.equals ignores order, so the insertion-ordered map compares equal to Map.of.
        assertEquals(Map.of(AdventureRank.RANKLESS, "3 [minecraft:zombie]", AdventureRank.F, "4 [minecraft:pillager]",
                AdventureRank.E, "4 [minecraft:wither_skeleton]", AdventureRank.D, "4 [tensura:lizardman]",
                AdventureRank.C, "6 [tensura:giant_ant]", AdventureRank.B, "4 [tensura:armorsaurus]",
                AdventureRank.A, "6 [tensura:lesser_daemon]", AdventureRank.S, "2 [tensura:kirara_mizutani]"), firstWaves);
    }

    @Test
    void arenaBoundsMeasureTheFarthestCornerAndKeepArenasApart() {
        // Radius 32 around the block centre of 0,64,0.
        PromotionArenaBounds arena = new PromotionArenaBounds(new Vec3(0.5, 64, 0.5), 32);
        // Centre x 31.0 plus half width 0.3 puts the far edge at 31.3, which is 30.8 from the
        // centre x of 0.5, inside 32.
        assertTrue(arena.contains(new Vec3(31.0, 64, 0.5), 0.6, 1.8));
        // 32.3 + 0.3 = 32.6, which is 32.1 from the centre, past 32.
        assertFalse(arena.contains(new Vec3(32.3, 64, 0.5), 0.6, 1.8), "the box's far edge is outside");
        // Feet are 31.5 above the centre but the head reaches 95.5 + 1.8 = 97.3, which is 33.3 up,
        // so height counts as well.
        assertFalse(arena.contains(new Vec3(0.5, 95.5, 0.5), 0.6, 1.8), "the head is outside");
        Vec3 pulled = arena.clamp(new Vec3(100, 64, 0.5), 0.6, 1.8);
        assertTrue(arena.contains(pulled, 0.6, 1.8));
        // Centres 70.5 apart still overlap and 72 apart do not, so arenas are kept apart by more
        // than the 64 their radii add up to.
        assertTrue(arena.overlaps(new PromotionArenaBounds(new Vec3(71.0, 64, 0.5), 32)));
        assertFalse(arena.overlaps(new PromotionArenaBounds(new Vec3(72.5, 64, 0.5), 32)));
    }

    /**
     * The single tick lets the server handle the payload before the caller checks chat or trial
     * state.
     */
    private void start() {
        GameHost.sendToServer(new StartRankTrialPayload());
        host.tick(1);
    }

    /**
     * Server-side trial state of the current player, read anew on every call.
     */
    private RankTrialState trial() {
        return AdventurePlayerData.rankTrialState(host.player());
    }

    private List<Mob> waitForWave(int wave) {
        // Waits at most 400 ticks (20 seconds) until the state reports the wanted wave and lists
        // its enemies; if that never happens the loop ends and the assertion below reports it.
        for (int i = 0; i < 400 && (trial().wave() != wave || trial().entityUuids().isEmpty()); i++) {
            host.tick(1);
        }
        assertEquals(wave, trial().wave());
        // Each listed uuid is looked up in the player's level and cast to Mob.
        return trial().entityUuids().stream()
                .map(uuid -> (Mob) host.player().serverLevel().getEntity(UUID.fromString(uuid))).toList();
    }

    private PromotionArenaPayload dome() {
        // Keeps only the last arena payload received; throws if none has come.
        return host.payloadsReceived().stream().filter(PromotionArenaPayload.class::isInstance)
                .map(PromotionArenaPayload.class::cast).reduce((first, second) -> second).orElseThrow();
    }

    private boolean said(String text) {
        // Substring match over every chat line since boot, so a message still matches after later
        // ones follow it.
        return host.chat().stream().anyMatch(line -> line.contains(text));
    }
}
