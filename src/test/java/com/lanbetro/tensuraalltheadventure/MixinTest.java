/*
 * Boots the game host with the mod's mixins applied by the Mixin library and checks that each of
 * the config's 13 mixins reaches its target. It then drives the behaviour each mixin adds through
 * the game itself: the character reset scroll and its refusals, sun burn and glowing for guild
 * threat mobs, the guild tab on Tensura's main menu, the quest tracker moving clear of Tensura's
 * HUD, and prestige and skill locks with ST Extras present. Config files are written into the temp
 * game directory before start boots the host. The banned-scroll list is static, so stop clears it
 * after every test.
 */
package com.lanbetro.tensuraalltheadventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.client.screen.GuildScreen;
import com.lanbetro.tensuraalltheadventure.client.widget.GuildTabButton;
import com.lanbetro.tensuraalltheadventure.config.GuildClientConfig;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;
import com.lanbetro.tensuraalltheadventure.data.ContractSnapshot;
import com.lanbetro.tensuraalltheadventure.network.AcceptContractPayload;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.client.screen.MainScreen;
import io.github.manasmods.tensura.menu.ReincarnationMenu;
import io.github.manasmods.tensura.registry.item.TensuraItems;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import host.GameHost;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.mixin.MixinAgent;
import org.crypticdev.stextras.storage.STExtarsStorage;
import org.crypticdev.stextras.utils.PrestigeUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/** The mod's mixins applied by the real Mixin library (issue 8), and each job as the game calls the target. */
class MixinTest {
    /**
     * Joined with the running player count to give each test its own player name.
     */
    private static final String NAME = "Mixer";
    /** Tensura's per-player data outlives a boot in this JVM, so every test plays a new player. */
    private static int players;
    /**
     * The mixin config on the classpath, which lists common mixins under "mixins" and client
     * mixins under "client".
     */
    private static final String CONFIG = "tensura_all_the_adventure.mixins.json";
    /** A prestige preset with no gates: every full reset is eligible. */
    private static final String ELIGIBLE = "[prestige]\npreset = \"CUSTOM\"\n[custom]\nrequire_final_race = false\nrequire_awakened = false\n"
            + "require_guild_rank = false\nrequire_boss_defeats = false\nrequire_rank_mastery_contracts = false\nrequire_mirror_trial = false\n";
    @TempDir
    Path gameDir;
    private GameHost host;
    private ServerPlayer player;

    @AfterEach
    void stop() {
        ReincarnationMenu.PLAYER_CONFIG.ResetScroll.bannedScrolls.clear();
        host.stop();
    }

    /**
     * Builds the full class name of each listed mixin from the config's package plus its short
     * name. Each target class is then loaded so the agent transforms it. The agent must report no
     * errors and no skipped mixins. Comparing the filtered list with the full list makes a failure
     * show exactly which mixins never applied.
     */
    @Test
    void everyMixinOfTheConfigAppliesToItsTarget() throws Exception {
        start();
        JsonObject config = JsonParser.parseReader(new InputStreamReader(resource(CONFIG), StandardCharsets.UTF_8)).getAsJsonObject();
        List<String> mixins = new ArrayList<>();
        for (String side : new String[] {"mixins", "client"}) {
            for (JsonElement name : config.getAsJsonArray(side)) mixins.add(config.get("package").getAsString() + "." + name.getAsString());
        }
        assertEquals(13, mixins.size());
        // The game loads each target as it runs; load the ones this short run has not reached yet.
        for (String mixin : mixins) {
            for (String target : targets(mixin)) Class.forName(target);
        }
        assertEquals(List.of(), MixinAgent.ERRORS);
        assertEquals(List.of(), MixinAgent.SKIPPED);
        assertEquals(List.copyOf(mixins), mixins.stream().filter(MixinAgent.APPLIED_MIXINS::contains).toList());
    }

    /**
     * Rank C, one active contract, a race and one learned skill are set up first. One tick syncs
     * them to the client before the starting state is checked.
     */
    @Test
    void characterResetScrollResetsTheWholeCharacter() throws IOException {
        writeConfig("tata-prestige.toml", ELIGIBLE);
        start();
        command("/tata rank set c");
        GameHost.sendToServer(new AcceptContractPayload(ClientAdventureData.profile().boardContracts().getFirst().id()));
        RaceAPI.getRaceFrom(player).setRace(TensuraRaces.HUMAN);
        SkillAPI.getSkillsFrom(player).learnSkill(SkillAPI.getSkillRegistry().stream().findFirst().orElseThrow());
        host.give("tensura:character_reset_scroll", 1);
        host.tick(1);
        assertEquals(AdventureRank.C, ClientAdventureData.profile().rank());
        assertEquals(1, ClientAdventureData.profile().activeContractEntries().size());

        // A 20-tick hold completes the reset: the scroll is used up and on cooldown, the counter
        // reaches 1, and the race and skills are cleared.
        host.useItem(20);
        assertTrue(player.getMainHandItem().isEmpty());
        assertTrue(player.getCooldowns().isOnCooldown(TensuraItems.CHARACTER_RESET_SCROLL));
        assertEquals(1, TensuraStorages.getPlayerDataFrom(player).getResetCounter());
        assertTrue(RaceAPI.getRaceFrom(player).getRace().isEmpty());
        assertTrue(SkillAPI.getSkillsFrom(player).getLearnedSkills().isEmpty());
        // The guild's rank and contracts are cleared on the client only after one more tick.
        host.tick(1);
        assertEquals(AdventureRank.RANKLESS, ClientAdventureData.profile().rank());
        assertTrue(ClientAdventureData.profile().activeContractEntries().isEmpty());
    }

    @Test
    void incompleteResetsRefusalsAndOtherScrolls() throws IOException {
        // With the default prestige gates the reset is incomplete, and this setting makes it lower
        // the counter instead of keeping it.
        writeConfig("tata-prestige.toml", "[prestige]\npreserve_counter_on_incomplete_reset = false\n");
        start();
        TensuraStorages.getPlayerDataFrom(player).setResetCounter(2);
        // Too short a hold does nothing; a held scroll of a player in creative is neither used up nor cooled down.
        host.give("tensura:character_reset_scroll", 1);
        host.useItem(5);
        assertEquals(1, player.getMainHandItem().getCount());
        host.setGameMode("creative");
        // A 10-tick hold is enough where the 5-tick hold was not. The reset runs and takes the
        // counter from 2 to 1.
        host.useItem(10);
        assertEquals(1, player.getMainHandItem().getCount());
        assertFalse(player.getCooldowns().isOnCooldown(TensuraItems.CHARACTER_RESET_SCROLL));
        // Not eligible: the counter drops by the game rule's penalty.
        assertEquals(1, TensuraStorages.getPlayerDataFrom(player).getResetCounter());

        host.setGameMode("spectator");
        // Calls releaseUsing directly with the spectator's held scroll and expects the "cannot
        // use" refusal.
        release(player.getMainHandItem());
        assertEquals("You cannot use this scroll right now.", lastChat());
        host.setGameMode("survival");
        // Each refusal that follows leaves the scroll and the counter at 1.
        host.moveToBiome("tensura:underworld_sands");
        host.useItem(10);
        assertEquals("It is not safe to use Character Reset Scroll here.", lastChat());
        host.moveToBiome("minecraft:plains");
        // The list is static and stays filled after this test, which is why stop clears it.
        ReincarnationMenu.PLAYER_CONFIG.ResetScroll.bannedScrolls.add("tensura:character_reset_scroll");
        host.useItem(10);
        assertEquals("Character Reset Scroll is not allowed on this server.", lastChat());
        assertEquals(1, player.getMainHandItem().getCount());
        assertEquals(1, TensuraStorages.getPlayerDataFrom(player).getResetCounter());

        // Other reset types are Tensura's own: the race scroll only takes the race.
        player.getInventory().clearContent();
        RaceAPI.getRaceFrom(player).setRace(TensuraRaces.HUMAN);
        SkillAPI.getSkillsFrom(player).learnSkill(SkillAPI.getSkillRegistry().stream().findFirst().orElseThrow());
        host.give("tensura:race_reset_scroll", 1);
        host.useItem(10);
        assertTrue(RaceAPI.getRaceFrom(player).getRace().isEmpty());
        assertEquals(1, SkillAPI.getSkillsFrom(player).getLearnedSkills().size());
        assertEquals(1, TensuraStorages.getPlayerDataFrom(player).getResetCounter());
    }

    /**
     * At day time 6000 both mobs stand at the same spot, so only the guild threat mob makes the
     * private isSunBurnTick return false, reached here through reflection.
     */
    @Test
    void encounterMobsReportNoSunBurnTickByDay() throws Exception {
        start();
        player.serverLevel().setDayTime(6000);
        Mob threat = (Mob) player.serverLevel().getEntity(UUID.fromString(spawnedThreat().encounterEntityUuid()));
        Mob zombie = (Mob) host.spawn("minecraft:zombie", threat.getX(), threat.getY(), threat.getZ());
        Method isSunBurnTick = Mob.class.getDeclaredMethod("isSunBurnTick");
        isSunBurnTick.setAccessible(true);
        assertFalse((Boolean) isSunBurnTick.invoke(threat));
        assertTrue((Boolean) isSunBurnTick.invoke(zombie));
    }

    @Test
    void tensuraMainMenuCarriesTheGuildTab() throws IOException {
        // Sets the guild tab's sidebar slot before boot.
        writeConfig("tensura_all_the_adventure-client.toml", "[menu]\nsidebar_slot = \"SLOT_4\"\n");
        start();
        host.pressKey("key.tensura.main_menu");
        host.tick(1);
        MainScreen menu = assertInstanceOf(MainScreen.class, host.minecraft().screen);
        List<AbstractWidget> tabs = host.widgets();
        assertEquals(3, tabs.size());
        AbstractWidget guildTab = tabs.stream().filter(GuildTabButton.class::isInstance).findFirst().orElseThrow();
        // The menu panel is 166 high and centred, so its top is (height - 166) / 2. SLOT_4 puts
        // the guild tab 108 below that top.
        assertEquals((menu.height - 166) / 2 + 108, guildTab.getY());

        // The reset counter's tooltip lists the mod's requirements.
        host.hover("@" + ((menu.width - 256) / 2 + 10) + "," + ((menu.height - 166) / 2 + 22));
        assertTrue(host.lastFrameText().stream().anyMatch(line -> line.endsWith(" Prestige: TATA | Reset 1")), host.lastFrameText().toString());

        // The host's click takes the tab's position counting from 1.
        host.click(String.valueOf(tabs.indexOf(guildTab) + 1));
        assertInstanceOf(GuildScreen.class, host.minecraft().screen);
        // Flattens each widget tooltip into plain text so the header buttons can be found by name.
        List<String> header = host.widgets().stream().filter(widget -> widget.getTooltip() != null)
                .map(widget -> widget.getTooltip().toCharSequence(host.minecraft()).stream().map(Font::plain).reduce("", String::concat)).toList();
        assertTrue(header.containsAll(List.of("Settings", "Status", "Abilities", "Evolution")), header.toString());
        host.pressKey("escape");
        // Escape returns to the same main menu instance the guild screen was opened from.
        assertSame(menu, host.minecraft().screen);
    }

    @Test
    void markedTargetsGlow() {
        start();
        Entity threat = player.serverLevel().getEntity(UUID.fromString(spawnedThreat().encounterEntityUuid()));
        Entity zombie = host.spawn("minecraft:zombie");
        // 20 ticks let frames render, so the renderer's set of glowing entities is filled in.
        host.tick(20);
        // The renderer asks Minecraft.shouldEntityAppearGlowing of each entity it draws.
        assertTrue(host.minecraft().gameRenderer.glowingEntities().contains(threat));
        assertFalse(host.minecraft().gameRenderer.glowingEntities().contains(zombie));
    }

    @Test
    void theTrackerKeepsClearOfTensurasHud() throws IOException {
        // Anchors the tracker at 8,8 with no minimum top clearance, so its place depends only on
        // the HUD avoidance setting.
        writeConfig("tensura_all_the_adventure-client.toml",
                "[quest_tracker]\nanchor = \"TOP_LEFT\"\noffset_x = 8\noffset_y = 8\nminimum_top_clearance = 0\n");
        start();
        // A delivery is not tracked, so the tracker needs another kind.
        GameHost.sendToServer(new AcceptContractPayload(ClientAdventureData.profile().boardContracts().stream()
                .filter(contract -> !contract.isDelivery()).findFirst().orElseThrow().id()));
        host.tick(2);
        // Tensura's HUD draws its panels at the top left; the tracker anchored there moves below them.
        assertEquals("@15,79 Guild Journal", host.lastFrameText().getFirst());
        GuildClientConfig.AVOID_TENSURA_HUD.set(false);
        // Redraws a frame without ticking, so only the config change moves the tracker.
        host.frame();
        assertEquals("@15,13 Guild Journal", host.lastFrameText().getFirst());
        // Put back to true because the config value outlives this test.
        GuildClientConfig.AVOID_TENSURA_HUD.set(true);
    }

    /**
     * Prestige called directly leaves the 100 essence untouched. The reset scroll costs 10 of it
     * and still counts the reset. Locking a skill fails and the lock limit reads 0.
     */
    @Test
    void withStExtrasPrestigeRunsOnlyThroughTheResetAndSkillLocksAreOff() throws IOException {
        writeConfig("tata-prestige.toml", ELIGIBLE);
        String before = System.getProperty("host.mods");
        // The host.mods property chooses the extra mods booted. The old value is restored, or the
        // property cleared, even if boot throws.
        System.setProperty("host.mods", "stextras,ftbquests");
        try {
            start();
        } finally {
            if (before == null) System.clearProperty("host.mods"); else System.setProperty("host.mods", before);
        }
        STExtarsStorage.Player.setReincarnationEssence(player, 100);
        PrestigeUtils.doPrestige(player);
        assertEquals(100, STExtarsStorage.Player.getReincarnationEssence(player));

        host.give("tensura:character_reset_scroll", 1);
        host.useItem(20);
        assertEquals(90, STExtarsStorage.Player.getReincarnationEssence(player));
        assertEquals(1, TensuraStorages.getPlayerDataFrom(player).getResetCounter());

        var skill = SkillAPI.getSkillRegistry().keySet().iterator().next();
        assertFalse(STExtarsStorage.Player.lockSkill(player, skill));
        assertFalse(STExtarsStorage.Player.isSkillLocked(player, skill));
        assertEquals(0, STExtarsStorage.Player.getMaxLocksForSoulGradeLevel(5));
    }

    /**
     * The pre-increment makes names start at Mixer1, and each call gets a name not used before in
     * this JVM.
     */
    private void start() {
        host = GameHost.boot(gameDir);
        player = host.joinPlayer(NAME + ++players);
        host.tick(20);
    }

    /**
     * Creates the config folder inside the game directory if needed and writes the file there, so
     * boot reads it.
     */
    private void writeConfig(String file, String text) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config").resolve(file), text);
    }

    private void command(String line) {
        host.command(line);
        host.tick(1);
    }

    /**
     * Returns null rather than throwing when nothing has been said.
     */
    private String lastChat() {
        List<String> chat = host.chat();
        return chat.isEmpty() ? null : chat.getLast();
    }

    /** The server lets go of the used item as LivingEntity.releaseUsingItem does, 15 ticks into the scroll's 40. */
    private void release(ItemStack stack) {
        // 25 ticks of use left out of 40 means 15 ticks held.
        stack.getItem().releaseUsing(stack, player.level(), player, 25);
        host.tick(1);
    }

    /** Accepts a Guild Threat from the board and waits until its encounter mob has spawned. */
    private ContractSnapshot spawnedThreat() {
        // Takes the first board contract marked as a guild threat and accepts it.
        ContractSnapshot threat = ClientAdventureData.profile().boardContracts().stream().filter(ContractSnapshot::guildThreat).findFirst().orElseThrow();
        GameHost.sendToServer(new AcceptContractPayload(threat.id()));
        // Polls every 20 ticks, up to 600 ticks in all, until the contract reports a non-blank
        // encounter entity UUID. Throws if the contract leaves the active list.
        for (int i = 0; i < 30; i++) {
            host.tick(20);
            ContractSnapshot active = ClientAdventureData.profile().activeContractEntries().stream().filter(c -> c.id().equals(threat.id())).findFirst().orElseThrow();
            if (!active.encounterEntityUuid().isBlank()) return active;
        }
        throw new AssertionError("The Guild Threat's encounter never spawned");
    }

    /**
     * Fails with the resource name if it is not on the classpath.
     */
    private static InputStream resource(String name) {
        InputStream in = MixinTest.class.getClassLoader().getResourceAsStream(name);
        assertNotNull(in, name);
        return in;
    }

    /** The target classes a mixin names in its @Mixin (value types and target names), read from its class file. */
    private static List<String> targets(String mixin) {
        // Only the annotations are needed, so method code is skipped while the class file is read.
        try (InputStream in = resource(mixin.replace('.', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            List<String> targets = new ArrayList<>();
            // @Mixin is kept in the class file but not at runtime, so ASM lists it among the
            // invisible annotations.
            for (AnnotationNode annotation : node.invisibleAnnotations) {
                if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
                // ASM stores annotation values as alternating name and value entries, so i is the
                // name and i + 1 the value.
                for (int i = 0; i < annotation.values.size(); i += 2) {
                    if (annotation.values.get(i + 1) instanceof List<?> values) {
                        for (Object value : values) {
                            // Class literals arrive as ASM Types. Plain strings count only under
                            // the "targets" key.
                            if (value instanceof Type type) targets.add(type.getClassName());
                            else if (value instanceof String name && annotation.values.get(i).equals("targets")) targets.add(name);
                        }
                    }
                }
            }
            return targets;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
