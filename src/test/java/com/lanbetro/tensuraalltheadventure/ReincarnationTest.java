/*
 * Exercises reincarnation through real config files and the client screens: each boot first writes
 * tata-prestige.toml and tata-gameplay.toml into the temp game directory, so a test picks its
 * preset, scaling and mirror trial settings as text. Tests then check the requirement list the
 * client receives, the mirror trial dimension with its sigil countdown and waves, the rules the
 * arena enforces on players and mobs, the sealing of skills and races, and the reset that a
 * finished trial allows. Booting is done by hand here, so one test may stop and restart several
 * times; host.mods and host.disabledDataPacks are set before a boot and restored after every test.
 * fight builds on enterMirror, which uses openProfile and press to work the guild screens.
 */
package com.lanbetro.tensuraalltheadventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.client.screen.PrestigeChecklistScreen;
import com.lanbetro.tensuraalltheadventure.data.ReincarnationProgress;
import com.lanbetro.tensuraalltheadventure.network.MirrorVisualPayload;
import com.lanbetro.tensuraalltheadventure.network.StartReincarnationTrialPayload;
import com.lanbetro.tensuraalltheadventure.network.StartRankTrialPayload;
import com.lanbetro.tensuraalltheadventure.prestige.RequirementStatus;
import com.mojang.authlib.GameProfile;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import host.GameHost;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reincarnation (issue 9): requirements per preset, the mirror trial, skill sealing and the reset that follows. */
class ReincarnationTest {
    /**
     * Id of the mirror trial dimension; a player inside it reports this as its level.
     */
    private static final String TRIAL = "tensura_all_the_adventure:reincarnation_trial";
    /**
     * One directory per test, shared by every boot in that test, so a restart reads the config
     * files rewritten just before it.
     */
    @TempDir
    Path gameDir;
    private GameHost host;
    private ServerPlayer player;
    /**
     * Counts boots made by presetLines so each one joins under a different player name.
     */
    private int boots;

    @AfterEach
    void stop() {
        // host is still null if a test failed before its first start.
        if (host != null) host.stop();
        // Puts the mod list back to ftbquests alone and re-enables all data packs, undoing tests
        // that add stextras or disable the mod's pack.
        System.setProperty("host.mods", "ftbquests");
        System.clearProperty("host.disabledDataPacks");
    }

    @Test
    void requirementsChecklistCountsBossesAndSaysReadyOnce() throws IOException {
        // CUSTOM preset with one boss required and the guild rank and rank mastery lines turned
        // off, leaving four lines to check.
        start("Seeker", "[prestige]\npreset = \"CUSTOM\"\n[scaling]\nbosses_base = 1\n"
                + "[custom]\nrequire_guild_rank = false\nrequire_rank_mastery_contracts = false\n", "");
        assertEquals("o Final race evolution|o Awakened: True Hero or True Demon Lord|o Eligible boss defeats: 0 / 1"
                + "|o Mirror trial in this reset cycle", checklist());
        // A saint awakened as demon lord meets the final race and awakened lines.
        host.setRace("saint");
        host.awaken("demon_lord");
        // Two zombies die, one spawned by the attack and one spawned first, and neither counts as
        // a boss.
        host.attack("minecraft:zombie", null);
        host.attack(host.spawn("minecraft:zombie").getUUID().toString(), null);
        host.tick(40);
        assertTrue(checklist().contains("o Eligible boss defeats: 0 / 1"), "zombies are no bosses");
        host.attack("minecraft:wither", null);
        host.tick(40);
        assertEquals("+ Final race evolution|+ Awakened: True Hero or True Demon Lord|+ Eligible boss defeats: 1 / 1"
                + "|o Mirror trial in this reset cycle", checklist());
        // After 100 more ticks the ready message has still been sent exactly once, not on every
        // check.
        host.tick(100);
        assertEquals(1, host.chat().stream().filter(line -> line.equals("Your reincarnation requirements are met. "
                + "Enter the mirror trial at the guild to earn reset #1.")).count());
    }

    @Test
    void eachPresetListsItsOwnRequirementLines() throws IOException {
        assertEquals("final_race awakened rank bosses mastery trial", presetLines("TATA", ""));
        assertEquals("native_race native_awake native_bosses", presetLines("NATIVE_TENSURA", ""));
        // Without stextras loaded the STE preset can only report that the mod is missing.
        assertEquals("ste_missing", presetLines("STE", ""));
        assertEquals("ste_missing rank trial", presetLines("HYBRID", ""));
        // An unknown item id still takes a line of its own (item_1), reported as invalid.
        assertEquals("rank ep levels contracts item_0 item_1 trial", presetLines("CUSTOM", "require_final_race = false\n"
                + "require_awakened = false\nrequire_boss_defeats = false\nrequire_rank_mastery_contracts = false\n"
                + "ep_base = 1000\nxp_levels_base = 5\nlifetime_contracts_base = 2\n"
                + "inventory_items = [\"minecraft:diamond=2\", \"minecraft:nothing=1\"]\n"));
        // The first line (rank) is skipped; the 3 diamonds that presetLines gives meet the need
        // for 2.
        assertEquals("[o] Total EP: 200 / 1000|[o] Minecraft levels: 0 / 5|[o] Lifetime contracts: 0 / 2"
                + "|[+] Diamond: 3 / 2 (keep)|[o] Invalid custom item requirement: minecraft:nothing=1",
                lines(progress().requirements().subList(1, 6)));
        // CUSTOM taking its race, awakening and boss lines from the NATIVE_TENSURA provider, then
        // adding rank and bosses.
        assertEquals("native_race native_awake native_bosses rank bosses", presetLines("CUSTOM", "provider = \"NATIVE_TENSURA\"\n"
                + "require_final_race = false\nrequire_awakened = false\nrequire_rank_mastery_contracts = false\n"
                + "require_mirror_trial = false\n"));
        host.setRace("human");
        // An ifrit counts as one of the two boss types needed.
        host.attack("tensura:ifrit", null);
        host.tick(20);
        assertEquals("[o] Tensura: final race evolution|[o] Tensura: awakened|[o] Tensura boss types defeated: 1 / 2",
                lines(progress().requirements().subList(0, 3)));
        // From here stextras is loaded, so the next boot lists the real STE lines.
        System.setProperty("host.mods", "ftbquests,stextras");
        assertEquals("ste_race ste_awake ste_essence ste_bosses ste_complete rank trial", presetLines("HYBRID", ""));
        // Essence 12 and one boss defeat, matching the 12 / 10 and 1 / 1 asserted below.
        host.steProgress(12, 1);
        host.setRace("demon_slime");
        host.awaken("hero");
        host.tick(20);
        assertEquals("[+] STE: final race evolution|[+] STE: awakened|[+] STE essence: 12 / 10|[+] STE boss defeats: 1 / 1"
                + "|[+] STE checklist, including required quests", lines(progress().requirements().subList(0, 5)));
    }

    @Test
    void mirrorTrialBuildsTheArenaCountsDownAndRunsTieredWaves() throws IOException {
        start("Challenger", "", "");
        // The ready command meets the other requirements so the mirror will open.
        command("/tata reincarnation ready");
        // Health 15 and magicules 40 differ from the full values, so the refill at each wave
        // shows.
        player.setHealth(15.0F);
        TensuraStorages.getExistenceFrom(player).setMagicule(40.0D);
        enterMirror();
        assertTrue(said("The mirror trial for reset #1 begins. Stand on the center sigil when you are ready."));
        assertEquals(TRIAL, player.level().dimension().location().toString());
        // The centre sigil is 30 blocks along -z from where the player arrives.
        Vec3 sigil = player.position().add(0, 0, -30);
        assertEquals("minecraft:sea_lantern", block(sigil, -1));
        assertEquals("minecraft:bedrock", block(sigil, -2));
        host.tick(40);
        assertTrue(host.actionBar().contains("Stand on the center sigil to begin the trial."));
        host.moveTo(sigil.x, sigil.y, sigil.z);
        // 30 ticks on the sigil bring the countdown to 5.
        host.tick(30);
        assertTrue(host.actionBar().contains("The trial begins in 5..."));
        // Stepping 10 blocks off the sigil cancels the countdown.
        host.moveTo(sigil.x + 10, sigil.y, sigil.z);
        host.tick(1);
        assertTrue(host.actionBar().contains("Countdown canceled. Stay on the center sigil to begin."));
        host.moveTo(sigil.x, sigil.y, sigil.z);
        // 102 ticks back on the sigil run the whole countdown into the first wave; fight waits the
        // same time.
        host.tick(102);
        assertTrue(host.actionBar().contains("Fight!"));
        assertTrue(said("Wave 1 of 5: 3 enemies."));
        List<String> tier1 = List.of("direwolf", "giant_ant", "black_spider", "giant_bear");
        for (int wave = 1; wave <= 4; wave++) {
            List<Mob> enemies = enemies(sigil);
            // Waves 1 to 4 bring 3, 3, 4 and 1 enemies.
            assertEquals(wave == 3 ? 4 : wave == 4 ? 1 : 3, enemies.size(), "wave " + wave);
            for (Mob enemy : enemies) {
                String type = BuiltInRegistries.ENTITY_TYPE.getKey(enemy.getType()).getPath();
                assertTrue(wave == 4 ? List.of("ifrit", "arch_daemon").contains(type) : tier1.contains(type), type);
            }
            // Health and magicules are full again at each wave, though the previous wave's hit
            // below left the player hurt.
            assertEquals(20.0F, player.getHealth(), "refilled for wave " + wave);
            assertEquals(100.0D, TensuraStorages.getExistenceFrom(player).getMagicule(), "magicules refilled for wave " + wave);
            player.hurt(player.damageSources().mobAttack(enemies.get(0)), 6.0F);
            assertTrue(player.getHealth() < 20.0F, "the wave's enemies hurt their owner");
            enemies.forEach(enemy -> host.attack(enemy.getUUID().toString(), null));
            // 62 ticks carry the trial from one cleared wave into the next.
            host.tick(62);
        }
        assertTrue(said("Wave 4 of 5: 1 enemies."));
        assertTrue(said("Wave 5 of 5: 1 enemies."));
        // Wave 5 is the player's clone.
        assertInstanceOf(CloneEntity.class, enemies(sigil).get(0));
    }

    @Test
    void theMirrorFightsInStagesAndItsDefeatEndsTheTrial() throws IOException {
        // One mob wave, then the reflection, so the trial has 2 waves in all.
        start("Duelist", "", "[mirror_trial]\nbase_mob_waves = 1\nmaximum_mob_waves = 1\n");
        // At reset 2 the reflection's health is 20 times 1.10 = 22.
        host.setResetCounter(2);
        host.tick(20);
        command("/tata reincarnation ready");
        // Armour and two swords are set up so the reflection's copied gear can be checked; it ends
        // up holding the diamond sword.
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(item("iron_chestplate")));
        host.give("minecraft:iron_sword", 1);
        host.give("minecraft:diamond_sword", 1);
        player.setHealth(15.0F);
        TensuraStorages.getExistenceFrom(player).setMagicule(40.0D);
        Vec3 sigil = fight();
        host.attack(enemies(sigil).get(0).getUUID().toString(), null);
        host.tick(62);
        assertTrue(said("Wave 2 of 2: 1 enemies."));
        CloneEntity mirror = (CloneEntity) enemies(sigil).get(0);
        assertEquals("Reflection of Duelist", mirror.getCustomName().getString());
        assertEquals("Duelist", mirror.getProfile().gameProfile().getName());
        assertEquals(item("diamond_sword"), mirror.getMainHandItem().getItem());
        assertEquals(item("iron_chestplate"), mirror.getItemBySlot(EquipmentSlot.CHEST).getItem());
        assertEquals(22.0F, mirror.getMaxHealth(), 1e-4, "20 health scaled by 1.10 at reset 2");
        assertEquals(22.0F, mirror.getHealth(), 1e-4);
        assertTrue(host.titles().contains("title: THE REFLECTION"));
        // A 5-point hit during the awakening leaves its health at 22.
        host.attack(mirror.getUUID().toString(), 5.0F);
        assertEquals(22.0F, mirror.getHealth(), 1e-4, "untouchable while it awakens");
        // 330 ticks of awakening, then standing 10 blocks past the reflection gives it room to use
        // its attacks.
        host.tick(330);
        host.moveTo(sigil.x, sigil.y, mirror.getZ() + 10);
        host.tick(200);
        assertTrue(player.getHealth() < 20.0F, "its attacks land");
        // Each visual becomes phase:stage:attack, with the attack kept only from stage 2 up, and a
        // sorted set gathers the distinct ones.
        Set<String> seen = visuals().stream().map(v -> v.phase() + ":" + v.stage() + ":" + (v.stage() >= 2 ? v.attack() : 0))
                .collect(Collectors.toCollection(TreeSet::new));
        assertTrue(seen.containsAll(List.of("1:0:0", "1:1:0", "1:2:0", "1:3:0", "1:4:0", "1:2:1", "1:3:1", "1:2:2", "1:3:2")), seen.toString());
        host.tick(40);
        // 14 damage takes 22 health to 8, below half (11), so the fight moves to phase 2.
        host.attack(mirror.getUUID().toString(), 14.0F);
        host.tick(80);
        assertEquals(2, visuals().getLast().phase(), "phase 2 below half health");
        // A null amount finishes the reflection.
        host.attack(mirror.getUUID().toString(), null);
        host.tick(2);
        assertTrue(said("You defeated your reflection. The mirror trial is complete."));
        assertEquals("minecraft:overworld", player.level().dimension().location().toString());
        assertEquals(15.0F, player.getHealth(), "the pre-trial health comes back");
        assertEquals(40.0D, TensuraStorages.getExistenceFrom(player).getMagicule(), "and the pre-trial magicules");
        assertTrue(progress().trialComplete());
    }

    @Test
    void dyingLeavingOrRespawningFailsTheTrialWithACooldown() throws IOException {
        start("Faller", "", "");
        command("/tata reincarnation ready");
        fight();
        host.killPlayer();
        // The death is turned into a failure: the player lives and returns to the overworld.
        assertTrue(player.isAlive(), "the death becomes a failure");
        assertTrue(said("Mirror trial failed: you were defeated."));
        assertTrue(said("You may retry the mirror trial in 300 seconds."));
        assertEquals("minecraft:overworld", player.level().dimension().location().toString());
        host.tick(1);
        GameHost.sendToServer(new StartReincarnationTrialPayload());
        host.tick(1);
        assertTrue(said("The mirror is still clouded. Try again in 300 seconds."));
        // Clears the 300-second wait so the mirror can be entered again at once.
        command("/tata reincarnation cooldown");
        enterMirror();
        host.moveTo("minecraft:overworld");
        assertTrue(said("Mirror trial failed: you left the arena."));
        command("/tata reincarnation cooldown");
        enterMirror();
        // Respawning inside the trial counts as another defeat, making two defeated messages in
        // all.
        player = host.respawn();
        host.tick(1);
        assertEquals(2, host.chat().stream().filter("Mirror trial failed: you were defeated."::equals).count());
        assertFalse(progress().trialActive());
    }

    @Test
    void theArenaKeepsItsRulesAndSendsIntrudersBack() throws IOException {
        start("Keeper", "", "");
        // A second player placed straight into the server's player list, so it exists in the world
        // beside the test player.
        ServerPlayer intruder = new ServerPlayer(host.server(), host.server().overworld(),
                new GameProfile(UUID.randomUUID(), "Intruder"));
        host.server().getPlayerList().placeNewPlayer(intruder);
        command("/tata reincarnation ready");
        Vec3 sigil = fight();
        // Flight, levitation and regeneration are given so the next tick can show that the arena
        // strips them.
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 200));
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200));
        // Player 45 blocks and the enemy 44 blocks from the sigil; one tick later both stand about
        // 30.25 from it.
        host.moveTo(sigil.x + 45, sigil.y, sigil.z);
        Mob enemy = enemies(sigil).get(0);
        enemy.teleportTo(sigil.x, sigil.y, sigil.z - 44);
        host.tick(1);
        assertFalse(player.getAbilities().flying);
        assertFalse(player.hasEffect(MobEffects.LEVITATION) || player.hasEffect(MobEffects.REGENERATION));
        assertEquals(30.25, player.position().subtract(sigil).horizontalDistance(), 0.01);
        assertTrue(enemy.position().subtract(sigil).horizontalDistance() <= 30.26);
        // Iron golems are excluded by enemies(), so this one is not part of the wave; its hit on
        // the owner is refused.
        Mob stranger = (Mob) host.spawn("minecraft:iron_golem", sigil.x, sigil.y, sigil.z + 5);
        assertFalse(player.hurt(player.damageSources().mobAttack(stranger), 4.0F), "only its own enemies hurt the owner");
        // The intruder is moved into the arena; it cannot hurt the enemy and is sent to the
        // overworld on the next tick.
        intruder.teleportTo(player.serverLevel(), sigil.x, sigil.y, sigil.z, 0.0F, 0.0F);
        assertFalse(enemy.hurt(intruder.damageSources().playerAttack(intruder), 4.0F), "only the owner hurts them");
        host.tick(1);
        assertEquals("minecraft:overworld", intruder.level().dimension().location().toString());
        assertTrue(player.hurt(player.damageSources().mobAttack(enemy), 4.0F));
    }

    @Test
    void sealedSkillsRacesAndPhysicalInputDuringTheTrial() throws IOException {
        start("Sealed", "", "");
        // Five skills learned with the value 100.
        for (String skill : List.of("great_sage", "raphael", "self_regeneration", "sticky_thread", "magic_resistance")) {
            host.learnSkill("tensura:" + skill, 100);
        }
        host.setRace("saint");
        assertEquals("great_sage+ raphael+ self_regeneration+ sticky_thread+ magic_resistance+", usable());
        Mob zombie = (Mob) host.spawn("minecraft:pig");
        player.setHealth(10.0F);
        host.tick(20);
        // Self regeneration raises 10 health to 11 within 20 ticks.
        assertEquals(11.0F, player.getHealth(), 0.01F, "self regeneration heals outside the trial");
        player.hurt(player.damageSources().mobAttack(zombie), 8.0F);
        // An 8-point hit is halved to 4, so 11 - 4 = 7.
        assertEquals(7.0F, player.getHealth(), 0.01F, "magic resistance halves the hit");
        host.attack(zombie.getUUID().toString(), 10.0F);
        // The mob named zombie is a pig with 10 health; a saint's 10-point blow lands as 5,
        // leaving 5.
        assertEquals(5.0F, zombie.getHealth(), 0.01F, "a saint's blow lands at half");
        command("/tata reincarnation ready");
        Vec3 sigil = fight();
        // Three skills are sealed; sticky_thread and magic_resistance still answer
        // canInteractSkill, yet the resistance no longer reduces damage below.
        assertEquals("great_sage- raphael- self_regeneration- sticky_thread+ magic_resistance+", usable());
        Mob enemy = enemies(sigil).get(0);
        player.setHealth(10.0F);
        host.tick(20);
        assertEquals(10.0F, player.getHealth(), 0.01F, "regeneration is sealed");
        player.hurt(player.damageSources().mobAttack(enemy), 8.0F);
        // The full 8 lands: 10 - 8 = 2.
        assertEquals(2.0F, player.getHealth(), 0.01F, "resistance is sealed");
        float before = enemy.getHealth();
        host.attack(enemy.getUUID().toString(), 10.0F);
        // More than 9 of the 10 points land, and the physical input multiplier is 1.0.
        assertTrue(before - enemy.getHealth() > 9.0F, "full physical input in combat");
        assertEquals(1.0F, RaceUtils.getPhysicalAttackInputMultiplier(player.damageSources().playerAttack(player)));
    }

    @Test
    void sealingFollowsTheSkillKindAndTheMixinsSplit() throws IOException {
        start("Splitter", "", "");
        for (String skill : List.of("predator", "beelzebuth", "ultraspeed_regeneration", "magic_sense", "pain_resistance")) {
            host.learnSkill("tensura:" + skill, 0);
        }
        host.setRace("slime");
        // Outside the trial every skill is usable and ticks; pain_resistance halves 5 to 2.5, and
        // so does the slime race.
        assertEquals("predator use ticks 5.0|beelzebuth use ticks 5.0|ultraspeed_regeneration use ticks 5.0"
                + "|magic_sense use ticks 5.0|pain_resistance use ticks 2.5|slime 2.5", answers());
        command("/tata reincarnation ready");
        fight();
        // Inside, predator, beelzebuth and ultraspeed_regeneration are sealed and stop ticking,
        // while magic_sense and pain_resistance stay usable but the 5 damage is no longer reduced,
        // and neither is the slime's.
        assertEquals("predator sealed 5.0|beelzebuth sealed 5.0|ultraspeed_regeneration sealed 5.0"
                + "|magic_sense use ticks 5.0|pain_resistance use ticks 5.0|slime 5.0", answers());
        // A unique skill switched on before the seal is sealed, but still switches off.
        List<String> toggled = new java.util.ArrayList<>();
        // A UNIQUE skill made just for this check; while the seal holds it cannot be used, yet its
        // onToggleOff override still runs.
        ManasSkillInstance unique = new ManasSkillInstance(new TensuraSkill(TensuraSkill.SkillType.UNIQUE) {
            @Override
            public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
                toggled.add("off");
            }
        });
        assertFalse(unique.canInteractSkill(player));
        unique.onToggleOff(player);
        assertEquals(List.of("off"), toggled);
    }

    /** Each skill's use and tick checks and the damage left after its onTakenDamage, then the race's onHurt, as ManasCore asks them. */
    private String answers() {
        // Builds one entry per learned skill, then the race's entry, joined by |.
        StringBuilder answers = new StringBuilder();
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            // Each skill starts from a fresh 5.0, so the number shown is only that skill's
            // reduction.
            Changeable<Float> damage = Changeable.of(5.0F);
            assertTrue(skill.onTakenDamage(player, player.damageSources().generic(), damage));
            assertTrue(skill.onBeingDamaged(player, player.damageSources().generic(), 5.0F));
            // "use" needs both canActivateSkill and canInteractSkill; " ticks " marks canTick; the
            // number is the damage left after onTakenDamage.
            answers.append(skill.getSkillId().getPath()).append(skill.canActivateSkill(player, 0) && skill.canInteractSkill(player)
                    ? " use" : " sealed").append(skill.canTick(player) ? " ticks " : " ").append(damage.get()).append('|');
        }
        Changeable<Float> hit = Changeable.of(5.0F);
        // The race's onHurt gets a player attack of 5 and may lower it.
        assertTrue(RaceAPI.getRaceFrom(player).getRace().orElseThrow().onHurt(player, player.damageSources().playerAttack(player), hit));
        return answers.append("slime ").append(hit.get()).toString();
    }

    @Test
    void aCompletedTrialMakesTheResetScrollCountAndSteGoesFirst() throws IOException {
        // stextras is set before the boot so the HYBRID preset can use it.
        System.setProperty("host.mods", "ftbquests,stextras");
        start("Reborn", "[prestige]\npreset = \"HYBRID\"\n", "[mirror_trial]\nbase_mob_waves = 1\nmaximum_mob_waves = 1\n");
        host.setRace("saint");
        host.awaken("hero");
        command("/tata reincarnation ready");
        Vec3 sigil = fight();
        // Kill the mob wave, wait 160 ticks for the reflection, then kill it.
        host.attack(enemies(sigil).get(0).getUUID().toString(), null);
        host.tick(160);
        host.attack(enemies(sigil).get(0).getUUID().toString(), null);
        host.tick(2);
        assertTrue(progress().ready());
        // 8 essence falls short, so STE refuses and the reset counter stays at 0.
        host.steProgress(8, 1);
        host.give("tensura:character_reset_scroll", 1);
        host.useItem(20);
        assertTrue(said("STE prestige processing could not complete. Check the server log and selected preset."));
        assertEquals(0, TensuraStorages.getPlayerDataFrom(player).getResetCounter(), "STE's refusal stops the reset");
        // With 15 essence the reset goes through and 5 remains, so STE took 10.
        host.steProgress(15, 1);
        host.useItem(20);
        assertEquals(1, TensuraStorages.getPlayerDataFrom(player).getResetCounter());
        assertEquals(5, org.crypticdev.stextras.storage.STExtarsStorage.Player.getReincarnationEssence(player), "STE took its cost");
        assertTrue(said("Your 1 new reset(s) earned 3 legacy points."));
        host.tick(1);
        assertEquals(3, ClientAdventureData.profile().availableLegacyPoints());
        assertFalse(progress().trialComplete(), "the next cycle needs its own trial");
    }

    @Test
    void mirrorStartRefusalsAndWaveCountsByResets() throws IOException {
        start("Refused", "", "");
        GameHost.sendToServer(new StartReincarnationTrialPayload());
        host.tick(1);
        // Without ready the mirror refuses to open.
        assertTrue(said("The mirror will not open: meet every other reincarnation requirement first, and the trial must not be won already this cycle."));
        command("/tata reincarnation ready");
        command("/tata adventurexp max");
        // A running promotion trial blocks the mirror, and the player stays in the overworld.
        GameHost.sendToServer(new StartRankTrialPayload());
        host.tick(1);
        GameHost.sendToServer(new StartReincarnationTrialPayload());
        host.tick(1);
        assertTrue(said("Finish your promotion trial before entering the mirror."));
        assertEquals("minecraft:overworld", player.level().dimension().location().toString());
        host.stop();
        // The same game directory is booted again with the mod's data pack turned off, so the
        // trial dimension does not exist.
        System.setProperty("host.disabledDataPacks", "tensura_all_the_adventure");
        start("Lost", "", "");
        command("/tata reincarnation ready");
        GameHost.sendToServer(new StartReincarnationTrialPayload());
        host.tick(1);
        assertTrue(said("The mirror trial dimension is missing on this server."));
        host.stop();
        System.clearProperty("host.disabledDataPacks");
        // 3 resets give 8 waves and 8 resets give 11, as the first wave message reports.
        for (int resets : new int[] {3, 8}) {
            start("Counter" + resets, "", "");
            host.setResetCounter(resets);
            host.tick(20);
            command("/tata reincarnation ready");
            fight();
            assertTrue(said("Wave 1 of " + (resets == 3 ? 8 : 11) + ": 3 enemies."), host.chat().toString());
            // A second start while the trial runs is refused.
            GameHost.sendToServer(new StartReincarnationTrialPayload());
            host.tick(1);
            assertTrue(said("Your mirror trial is already running."));
            host.stop();
        }
    }

    // Helpers

    private void start(String name, String prestige, String gameplay) throws IOException {
        // Both files are written before the boot so the host reads them on start-up; an empty
        // string leaves a file with no settings.
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/tata-prestige.toml"), prestige);
        Files.writeString(gameDir.resolve("config/tata-gameplay.toml"), gameplay);
        host = GameHost.boot(gameDir);
        player = host.joinPlayer(name);
        host.tick(20);
    }

    /** Boots with the preset and returns the ids of the requirement lines the client got. */
    private String presetLines(String preset, String custom) throws IOException {
        // Each preset needs a fresh boot, so any running host is stopped first.
        if (host != null) host.stop();
        start("Preset" + (++boots), "[prestige]\npreset = \"" + preset + "\"\n[custom]\n" + custom, "");
        // Three diamonds for the custom item line, which asks for 2.
        host.give("minecraft:diamond", 3);
        host.tick(20);
        // Ids in the order the client got them, joined by spaces.
        return progress().requirements().stream().map(RequirementStatus::id).collect(Collectors.joining(" "));
    }

    private static String lines(List<RequirementStatus> requirements) {
        // [+] marks a complete requirement and [o] an open one.
        return requirements.stream().map(r -> (r.complete() ? "[+] " : "[o] ") + r.label()).collect(Collectors.joining("|"));
    }

    /** The rows the Requirements screen draws, opened from the guild's Profile page. */
    private String checklist() {
        openProfile();
        press("Requirements");
        assertInstanceOf(PrestigeChecklistScreen.class, host.minecraft().screen);
        Set<String> rows = new java.util.LinkedHashSet<>();
        for (int page = 0; page < 3; page++) {
            host.frame();
            // Drops everything up to the first space of each drawn line, keeping the text that
            // follows.
            List<String> drawn = host.lastFrameText().stream().map(line -> line.substring(line.indexOf(' ') + 1)).toList();
            // A marker of "+" or "o" is drawn as its own string followed by its label, so each
            // pair becomes one row.
            for (int i = 0; i + 1 < drawn.size(); i++) {
                // The set drops rows seen again on a later scroll page and keeps the order they
                // were first drawn in.
                if (drawn.get(i).equals("+") || drawn.get(i).equals("o")) rows.add(drawn.get(i) + " " + drawn.get(i + 1));
            }
            // Scrolls down one step at a fixed screen point before the next of the three pages is
            // drawn.
            host.scroll("@213,120", -1.0);
        }
        // Two escape presses back out of the screens before the next check.
        host.pressKey("escape");
        host.pressKey("escape");
        return String.join("|", rows);
    }

    private void openProfile() {
        host.pressKey("g");
        host.tick(1);
        press("Profile");
    }

    private void press(String label) {
        List<AbstractWidget> widgets = host.widgets();
        // Searches from the last widget back, so when labels repeat the one added last is chosen.
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i).getMessage().getString().equals(label)) {
                assertTrue(widgets.get(i).active, label + " is inactive");
                // Clicks use a 1-based widget index.
                host.click(Integer.toString(i + 1));
                return;
            }
        }
        // The failure lists what the current screen holds.
        throw new AssertionError("No " + label + " in " + host.describeScreen());
    }

    /** Enter Mirror Trial on the guild's Profile page, confirmed. */
    private void enterMirror() {
        openProfile();
        press("Enter Mirror Trial");
        // The confirmation asks Yes before the mirror opens; one tick lets the server act on it.
        press("Yes");
        host.tick(1);
    }

    /** Enters the mirror, stands on the centre sigil through the countdown and returns the sigil's position. */
    private Vec3 fight() {
        enterMirror();
        // The sigil lies 30 blocks along -z from the arrival point, as the mirror test checks.
        Vec3 sigil = player.position().add(0, 0, -30);
        host.moveTo(sigil.x, sigil.y, sigil.z);
        // 102 ticks cover the countdown and the start of the first wave.
        host.tick(102);
        return sigil;
    }

    private List<Mob> enemies(Vec3 sigil) {
        // Living mobs within 40 blocks each way of the sigil, leaving out iron golems so a spawned
        // stranger is never counted.
        return player.serverLevel().getEntitiesOfClass(Mob.class, new net.minecraft.world.phys.AABB(sigil, sigil).inflate(40),
                mob -> mob.isAlive() && mob.getType() != BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("minecraft:iron_golem")));
    }

    private List<MirrorVisualPayload> visuals() {
        // In arrival order, so getLast is the newest visual.
        return host.payloadsReceived().stream().filter(MirrorVisualPayload.class::isInstance).map(MirrorVisualPayload.class::cast).toList();
    }

    /** Which of the player's skills answer canInteractSkill (+) or are sealed (-). */
    private String usable() {
        return SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .map(skill -> skill.getSkillId().getPath() + (skill.canInteractSkill(player) ? "+" : "-")).collect(Collectors.joining(" "));
    }

    private String block(Vec3 at, int dy) {
        // Block dy steps above the sigil's block; a negative dy looks below it.
        return BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(net.minecraft.core.BlockPos.containing(at).above(dy)).getBlock()).toString();
    }

    private static Item item(String path) {
        // The default namespace is minecraft.
        return BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(path));
    }

    private ReincarnationProgress progress() {
        // Client-side copy, so it shows the state only after a sync has arrived.
        return ClientAdventureData.profile().reincarnationProgress();
    }

    private void command(String command) {
        host.command(command);
        host.tick(1);
    }

    private boolean said(String text) {
        // Exact match on a whole line, unlike the substring match in the promotion test.
        return host.chat().contains(text);
    }
}
