/*
 * Each test boots a fresh game host in its own temporary directory and joins one player. It then
 * drives the guild screen and its companion screens through key presses, clicks, typing, scrolling
 * and dragging. It checks three things: the text drawn in a frame, the chat lines that come back,
 * and the profile synced to ClientAdventureData. The helpers all work on the shared host field.
 * press and widget find widgets by their visible text, falling back to a tooltip in parentheses.
 * The first token of each lastFrameText line is a handle that host.click accepts; drawn strips it.
 * Every test must call start first, because stop calls host.stop on the field start assigns.
 */
package com.lanbetro.tensuraalltheadventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.client.screen.GuildScreen;
import com.lanbetro.tensuraalltheadventure.client.screen.PrestigeChecklistScreen;
import com.lanbetro.tensuraalltheadventure.client.screen.TrackerLayoutScreen;
import com.lanbetro.tensuraalltheadventure.config.GuildClientConfig;
import com.lanbetro.tensuraalltheadventure.data.AdventureProfileSnapshot;
import com.lanbetro.tensuraalltheadventure.data.ContractSnapshot;
import com.lanbetro.tensuraalltheadventure.network.MirrorVisualPayload;
import com.lanbetro.tensuraalltheadventure.prestige.RequirementStatus;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.client.screen.MainScreen;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.GameHost;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import org.crypticdev.stextras.client.screen.STSkillLockScreen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client side (issue 3): the guild screen and its companions driven by key presses, clicks and typing, and the HUD. */
class ClientScreenTest {
    /**
     * Matches lowercase dotted identifiers with at least three segments that start with a letter,
     * the shape of an untranslated translation key: "a.b.c" matches, while "a.b" and "1.5.2" do
     * not.
     */
    private static final Pattern RAW_KEY = Pattern.compile("\\b[a-z][a-z0-9_]*(\\.[a-z0-9_]+){2,}");
    /**
     * A plain hunt is a contract with target entities that is neither a Guild Threat nor a field
     * expedition.
     */
    private static final Predicate<ContractSnapshot> HUNT = c -> !c.targetEntityIds().isEmpty() && !c.guildThreat() && !c.fieldExpedition();
    /**
     * JUnit gives each test a new directory, so every boot starts from an empty world and config.
     */
    @TempDir
    Path gameDir;
    private GameHost host;

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void guildKeyOpensTheBoardAndAcceptReachesTheServer() {
        start();
        openGuild();
        // The board page shows its full count of eight entries on opening.
        assertTrue(drawn().contains("Board\nEntries: 8 / 8"), drawn());
        assertTrue(drawn().contains(name(profile().boardContracts().get(0))));
        ContractSnapshot hunt = offer(HUNT);
        accept(hunt);
        assertTrue(last().startsWith("Hunt contract accepted: "), last());
        assertTrue(profile().activeContractEntries().stream().anyMatch(c -> c.id().equals(hunt.id())));
        press("Active");
        assertTrue(drawn().contains("Active\nEntries: 1\n" + name(hunt)), drawn());
    }

    @Test
    void everyPageAndScreenShowsEnglishText() {
        start();
        openGuild();
        accept(offer(HUNT));
        List<String> shown = new ArrayList<>();
        for (String page : List.of("Board", "Active", "Profile", "Market", "Legacy", "Memory", "Guide")) {
            press(page);
            shown.add(seen());
            // Only some pages have an active Details button; where one exists, the details view is
            // captured too and the test returns to the list.
            if (widget("Details") != null && widget("Details").active) {
                press("Details");
                shown.add(seen());
                press("Back to List");
            }
        }
        // These topic buttons come from the Guide page, the last page pressed above. Each topic is
        // paged with Scroll Down until that button goes inactive, so all of its text is captured.
        for (String topic : List.of("Contracts", "Ranks", "Market", "Legacy", "Soul Memory", "Mirror Trial", "Contract Tracker")) {
            press(topic);
            shown.add(seen());
            while (widget("Scroll Down").active) {
                press("Scroll Down");
                shown.add(seen());
            }
        }
        press("Memory");
        press("?");
        shown.add(seen());
        press("Back");
        press("Profile");
        press("Requirements");
        shown.add(seen());
        press("Back");
        press("HUD Layout");
        shown.add(seen());
        press("Done");
        press("Board");
        press("Refresh Board (15 levels)");
        shown.add(seen());
        press("No");
        press("Close");
        shown.add(seen());
        // Every captured screen is checked; a failure message shows the raw key that was found and
        // the full text it appeared in.
        for (String text : shown) {
            Matcher raw = RAW_KEY.matcher(text);
            assertFalse(raw.find(), () -> raw.group() + " in\n" + text);
        }
    }

    @Test
    void searchAndFilterNarrowTheBoard() {
        start();
        openGuild();
        search("zzz");
        assertTrue(drawn().contains("Nothing matches your search."));
        assertFalse(widget("Accept").active);
        // Three backspaces erase "zzz", restoring the unfiltered list of six visible cards out of
        // eight.
        for (int i = 0; i < 3; i++) host.pressKey("backspace");
        assertTrue(drawn().contains("1-6 of 8"));
        long threats = profile().boardContracts().stream().filter(ContractSnapshot::guildThreat).count();
        // The filter is one button whose label names the current filter. Each press moves it to
        // the next, so pressing the labels in order from All ends with the label reading Threats
        // and only threat contracts listed.
        for (String filter : List.of("All", "Hunts", "Deliveries", "Gathering", "Survey", "Expeditions")) press(filter);
        assertTrue(drawn().contains("1-" + threats + " of " + threats), drawn());
        // Each card shows its category, and so does the filter button.
        assertEquals(threats + 1, host.lastFrameText().stream().filter(line -> line.endsWith(" Threats")).count());
        press("Threats");
        assertTrue(drawn().contains("1-6 of 8"));
    }

    @Test
    void cardsSelectScrollAndOpenTheirDetails() {
        start();
        openGuild();
        List<ContractSnapshot> board = profile().boardContracts();
        // The right arrow moves the selection from the first card to the second, so Details opens
        // board entry 1.
        host.pressKey("right");
        press("Details");
        assertTrue(drawn().contains("Details\n" + name(board.get(1))), drawn());
        press("Back to List");
        // The first token of the frame line is the card's handle. Only the first 20 characters of
        // the name are matched, so a shortened title still matches.
        String first = host.lastFrameText().stream().filter(line -> line.contains(" " + prefix(board.get(0)))).findFirst().orElseThrow();
        host.click(first.substring(0, first.indexOf(' ')));
        press("Details");
        assertTrue(drawn().contains("Details\n" + name(board.get(0))));
        host.pressKey("escape");
        // Scrolling down on the card moves the window to the end of the list, showing entries 3 to
        // 8 and the last card.
        host.scroll(first.substring(0, first.indexOf(' ')), -1.0);
        assertTrue(drawn().contains("3-8 of 8"), drawn());
        assertTrue(drawn().contains(prefix(board.get(7))));
    }

    @Test
    void activeContractButtonsSubmitTrackAndAbandonBehindTheirConfirm() {
        start();
        openGuild();
        ContractSnapshot supply = offer(ContractSnapshot::isDelivery);
        search(name(supply));
        press("Accept");
        ContractSnapshot hunt = offer(HUNT);
        accept(hunt);
        press("Active");
        search(name(supply));
        // Submit stays inactive while the player lacks the delivery items.
        assertFalse(widget("Submit").active);
        // The item is given in the amount of requiredKills, the figure this delivery contract uses
        // for its quantity.
        host.give(supply.deliveryItemIds().get(0), supply.requiredKills());
        host.tick(40);
        press("Submit");
        host.tick(2);
        assertTrue(last().startsWith("Supply contract complete: "), last());
        search(name(hunt));
        press("Stop Tracking");
        host.tick(2);
        assertEquals("Stopped tracking the contract.", last());
        press("Track");
        host.tick(2);
        assertTrue(last().startsWith("Now tracking: "), last());
        assertTrue(widget("Stop Tracking").active);
        // Abandon opens a ConfirmScreen; "No" keeps the contract, and "Yes" removes it and reports
        // in chat.
        press("Abandon");
        assertInstanceOf(ConfirmScreen.class, host.minecraft().screen);
        press("No");
        host.tick(2);
        assertEquals(1, profile().activeContractEntries().size());
        press("Abandon");
        press("Yes");
        host.tick(2);
        assertTrue(host.chat().get(host.chat().size() - 1).startsWith("Contract abandoned."), host.chat().toString());
        assertTrue(profile().activeContractEntries().isEmpty());
    }

    @Test
    void boardLockAndFullSlotsDisableAccept() {
        start();
        openGuild();
        assertTrue(widget("Accept").active);
        // At maximum Adventure XP the board locks, disabling both Accept and Refresh. Resetting XP
        // to 0 unlocks it.
        host.command("/tata adventurexp max");
        host.tick(2);
        assertFalse(widget("Accept").active);
        assertFalse(widget("Refresh Board (15 levels)").active);
        assertTrue(drawn().contains("Board locked: take your promotion trial"));
        host.command("/tata adventurexp set 0");
        host.tick(2);
        // Accepting a delivery and a gathering contract fills the remaining contract slots: Accept
        // goes inactive while Refresh stays usable.
        for (Predicate<ContractSnapshot> kind : List.<Predicate<ContractSnapshot>>of(ContractSnapshot::isDelivery, ContractSnapshot::isGathering)) {
            search(name(offer(kind)));
            press("Accept");
            host.tick(2);
        }
        assertFalse(widget("Accept").active);
        assertTrue(widget("Refresh Board (15 levels)").active);
    }

    @Test
    void rerollAndPurchaseAskFirstAndAPurchaseRechecksTheMarket() {
        start();
        openGuild();
        // The chat size taken before confirming proves that exactly one reply arrives after "Yes".
        int asked = host.chat().size();
        press("Refresh Board (15 levels)");
        assertInstanceOf(ConfirmScreen.class, host.minecraft().screen);
        press("Yes");
        host.tick(2);
        assertEquals(asked + 1, host.chat().size(), host.chat().toString());
        press("Market");
        press("Purchase");
        press("Yes");
        host.tick(2);
        // The first purchase is refused because the new player has too few coins.
        assertTrue(last().startsWith("Not enough coins"), last());
        int said = host.chat().size();
        // The confirm dialog is opened first and the market is refreshed by command before "Yes".
        // The only new chat line is then the refresh notice and no purchase reply, showing that
        // the purchase checks the market again when confirmed.
        press("Purchase");
        host.command("/tata market refresh");
        host.tick(2);
        press("Yes");
        host.tick(2);
        assertEquals(said + 1, host.chat().size(), host.chat().toString());
        assertTrue(last().startsWith("Refreshed"), last());
    }

    @Test
    void legacyPointsAreSpentAndRespecAsksFirst() {
        start();
        // Two legacy points are added, enough for the single +1 spent below before the respec.
        host.command("/tata legacy add 2");
        openGuild();
        press("Legacy");
        press("+1");
        host.tick(2);
        assertEquals("Aura raised to level 1/35.", last());
        int asked = host.chat().size();
        press("Respec...");
        assertInstanceOf(ConfirmScreen.class, host.minecraft().screen);
        press("Yes");
        host.tick(2);
        assertEquals(asked + 1, host.chat().size(), host.chat().toString());
    }

    @Test
    void promotionTrialStartsFromTheProfileShowsItsDomeAndCanBeForfeited() {
        start();
        host.command("/tata adventurexp max");
        host.tick(2);
        openGuild();
        press("Profile");
        press("Start Promotion Trial");
        press("Yes");
        assertNull(host.minecraft().screen);
        // The vertex count taken before ticking shows that more than 1000 vertices were added once
        // the trial dome is drawn.
        long before = host.minecraft().renderBuffers().bufferSource().vertexCount();
        host.tick(5);
        assertTrue(host.chat().contains("Promotion trial begun: Rankless to F. A dome seals around you; survive 5 waves."));
        assertTrue(host.minecraft().renderBuffers().bufferSource().vertexCount() > before + 1000);
        assertTrue(drawn().contains("Rankless Promotion Trial"), drawn());
        openGuild();
        press("Profile");
        press("Forfeit Promotion Trial");
        press("Yes");
        host.tick(2);
        assertFalse(profile().rankTrialState().active());
    }

    @Test
    void mirrorTrialIsEnteredFromTheProfileAndItsBossIsDrawn() {
        start();
        host.command("/tata reincarnation ready");
        host.tick(2);
        openGuild();
        press("Profile");
        press("Enter Mirror Trial");
        press("Yes");
        host.tick(2);
        assertEquals("tensura_all_the_adventure:reincarnation_trial", host.player().level().dimension().location().toString());
        // The boss's attack visuals, as MirrorBossCombat sends them: a summoning portal.
        Entity boss = host.spawn("minecraft:zombie");
        long now = host.player().level().getGameTime();
        PacketDistributor.sendToPlayer(host.player(), new MirrorVisualPayload(boss.getUUID(), boss.getId(), 0, 0, 1, now, now + 100,
                boss.position(), host.player().position()));
        host.tick(1);
        long before = host.minecraft().renderBuffers().bufferSource().vertexCount();
        host.frame();
        assertTrue(host.minecraft().renderBuffers().bufferSource().vertexCount() > before + 100);
    }

    @Test
    void memoryPageRemembersAndForgetsAnAbility() {
        start();
        // Magic Sense is learned at full mastery and the reset counter is set to 1; after 40 ticks
        // the Memory page lists it with Remember available.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.fromNamespaceAndPath("tensura", "magic_sense"));
        ManasSkillInstance instance = new ManasSkillInstance(skill);
        instance.setMastery(skill.getMaxMastery());
        SkillAPI.getSkillsFrom(host.player()).learnSkill(instance);
        TensuraStorages.getPlayerDataFrom(host.player()).setResetCounter(1);
        host.tick(40);
        openGuild();
        press("Memory");
        search("Magic Sense");
        press("Remember");
        host.tick(2);
        press("Forget");
        press("Yes");
        host.tick(2);
        assertTrue(widget("Remember").active);
    }

    @Test
    void trackedThreatIsFoundByTheEncounterCuesAndTheHudPointsToIt() {
        start();
        openGuild();
        accept(offer(ContractSnapshot::guildThreat));
        press("Close");
        // Waits up to 60 rounds of 20 ticks for the threat announcement, then 20 more ticks before
        // reading the HUD.
        for (int i = 0; i < 60 && host.chat().stream().noneMatch(line -> line.startsWith("A Guild Threat has appeared")); i++) host.tick(20);
        host.tick(20);
        // (?s) lets .* cross line breaks. The HUD must name the threat, then give a direction and
        // a distance in metres.
        assertTrue(drawn().matches("(?s)Guild Journal\n\\[1\\] -\nGuild Threat: .*\n(Ahead|Behind|Left|Right) \\| \\d+m.*"), drawn());
    }

    @Test
    void hTogglesTheTrackerHud() {
        start();
        host.frame();
        // Nothing is drawn on the HUD before any contract is accepted.
        assertEquals("", drawn());
        openGuild();
        ContractSnapshot hunt = offer(HUNT);
        accept(hunt);
        press("Close");
        String target = Component.translatable("entity." + hunt.targetEntityId().replace(':', '.')).getString();
        assertTrue(drawn().contains("Guild Journal\n[1] -\nHunting: " + target), drawn());
        host.pressKey("h");
        host.tick(1);
        // When collapsed, the tracker keeps only its title and the "[1] +" marker.
        assertEquals("Guild Journal\n[1] +", drawn());
        host.pressKey("h");
        host.tick(1);
        assertTrue(drawn().contains("Hunting: " + target));
    }

    @Test
    void hudLayoutSetsTheTrackerConfig() {
        start();
        openGuild();
        press("HUD Layout");
        assertInstanceOf(TrackerLayoutScreen.class, host.minecraft().screen);
        press("Top Left");
        press("Tracker: On");
        press("+");
        String card = host.lastFrameText().stream().filter(line -> line.endsWith(" Guild Journal")).findFirst().orElseThrow();
        // The card's handle is dragged to the screen point 40,120; the resulting config offsets
        // are checked loosely, not exactly.
        host.drag(card.substring(0, card.indexOf(' ')), "@40,120");
        int x = GuildClientConfig.TRACKER_X.get(), y = GuildClientConfig.TRACKER_Y.get();
        assertTrue(x < 40 && y > 100, x + "," + y);
        press("Done");
        assertInstanceOf(GuildScreen.class, host.minecraft().screen);
        assertEquals(GuildClientConfig.TrackerAnchor.TOP_LEFT, GuildClientConfig.TRACKER_ANCHOR.get());
        assertFalse(GuildClientConfig.TRACKER_ENABLED.get());
        // One press of "+" leaves the tracker scale at 0.90.
        assertEquals(0.90, GuildClientConfig.TRACKER_SCALE.get(), 1e-9);
    }

    @Test
    void requirementsListTheSyncedRowsAndTheGuideOpensItsPages() {
        start();
        openGuild();
        press("Profile");
        press("Requirements");
        assertInstanceOf(PrestigeChecklistScreen.class, host.minecraft().screen);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            rows.append(drawn()).append('\n');
            // The checklist is read across eight scroll steps at a fixed point. Each synced
            // requirement must appear by at most its first 30 characters.
            host.scroll("@213,120", -1.0);
        }
        for (RequirementStatus row : profile().reincarnationProgress().requirements()) {
            assertTrue(rows.toString().contains(row.label().substring(0, Math.min(30, row.label().length()))), row.label());
        }
        press("Back");
        press("Guide");
        press("Ranks");
        assertTrue(drawn().replace('\n', ' ').contains("You are Rankless. Promotion to F needs 350 Adventure XP; you have 0."), drawn());
        press("Open Profile");
        assertTrue(drawn().contains("Profile\nGuild Career"));
        press("Guide");
        press("Contract Tracker");
        press("Open HUD Layout");
        assertInstanceOf(TrackerLayoutScreen.class, host.minecraft().screen);
    }

    @Test
    void tensuraMenuTabOpensTheGuildAndCloseReturnsThere() {
        start();
        openGuild();
        press("Close");
        assertNull(host.minecraft().screen);
        openGuild();
        press("Status");
        assertInstanceOf(MainScreen.class, host.minecraft().screen);
        // This widget has a blank message, so text() names it by its tooltip in parentheses.
        press("(Adventurer's Guild)");
        press("Close");
        assertInstanceOf(MainScreen.class, host.minecraft().screen);
    }

    @Test
    void skillLockScreenIsReplacedByTheMemoryPage() {
        start();
        // The skill lock screen is swapped for the guild's Memory page by the next frame.
        host.minecraft().setScreen(new STSkillLockScreen());
        host.frame();
        assertInstanceOf(GuildScreen.class, host.minecraft().screen);
        assertTrue(drawn().contains("Memory\nMemory 0/0"), drawn());
    }

    @Test
    void leavingTheWorldClearsTheClientProfileAndHud() {
        start();
        openGuild();
        accept(offer(HUNT));
        press("Close");
        host.pressKey("h");
        host.tick(1);
        assertEquals("Guild Journal\n[1] +", drawn());
        // Leaving clears the client's board and active contracts. Rejoining as the same player
        // brings the tracker back expanded, with "[1] -" and not the collapsed "[1] +".
        host.leave();
        assertTrue(profile().boardContracts().isEmpty());
        assertTrue(profile().activeContractEntries().isEmpty());
        host.joinPlayer("ScreenTester");
        host.tick(2);
        assertTrue(drawn().startsWith("Guild Journal\n[1] -\nHunting: "), drawn());
    }

    private void start() {
        host = GameHost.boot(gameDir);
        host.joinPlayer("ScreenTester");
        // The first 20 ticks run before any test step, so the join and the first profile sync come
        // first.
        host.tick(20);
    }

    private void openGuild() {
        // The g key opens the guild screen; one tick lets the key press take effect before the
        // screen type is checked.
        host.pressKey("g");
        host.tick(1);
        assertInstanceOf(GuildScreen.class, host.minecraft().screen);
    }

    /** Accepts the contract from the board; the first one accepted is tracked. */
    private void accept(ContractSnapshot contract) {
        search(name(contract));
        select(contract);
        press("Accept");
        host.tick(2);
    }

    /** Clicks the card titled with this contract's name (cards are drawn before the search box's text). */
    private void select(ContractSnapshot contract) {
        // A frame is drawn first, so lastFrameText holds the cards for the current search.
        host.frame();
        String title = host.lastFrameText().stream().filter(line -> line.endsWith(" " + name(contract))).findFirst().orElseThrow();
        host.click(title.substring(0, title.indexOf(' ')));
    }

    private void search(String query) {
        press("Search");
        while (!((EditBox) widget("Search")).getValue().isEmpty()) host.pressKey("backspace");
        host.type(query);
    }

    /** Clicks the active widget showing this text (the last one, so a page's own button wins over the navigation). */
    private void press(String label) {
        // The loop runs from the end of the list, so the last matching widget is chosen. Its click
        // handle is its 1-based position in host.widgets().
        List<AbstractWidget> widgets = host.widgets();
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (label.equals(text(widgets.get(i)))) {
                assertTrue(widgets.get(i).active, label + " is inactive");
                host.click(Integer.toString(i + 1));
                return;
            }
        }
        throw new AssertionError("No widget " + label + " in\n" + host.describeScreen());
    }

    private AbstractWidget widget(String label) {
        // Keeps the last widget with this text, the same choice press makes, or null when none has
        // it.
        return host.widgets().stream().filter(widget -> label.equals(text(widget))).reduce((first, second) -> second).orElse(null);
    }

    private String text(AbstractWidget widget) {
        String message = widget.getMessage() == null ? "" : widget.getMessage().getString();
        // A widget with a blank message is named by its tooltip lines joined with spaces and
        // wrapped in parentheses.
        return message.isBlank() && widget.getTooltip() != null
                ? "(" + String.join(" ", widget.getTooltip().toCharSequence(host.minecraft()).stream().map(Font::plain).toList()) + ")" : message;
    }

    /** The text drawn in the last frame, one piece a line. */
    private String drawn() {
        host.frame();
        // Each frame line loses its handle, the text before its first space, so only the drawn
        // text is compared.
        return String.join("\n", host.lastFrameText().stream().map(line -> line.substring(line.indexOf(' ') + 1)).toList());
    }

    /** What the player can read now: the screen, its widgets and every widget's tooltip. */
    private String seen() {
        StringBuilder out = new StringBuilder(host.describeScreen());
        for (AbstractWidget widget : host.widgets()) {
            if (widget.getTooltip() != null) widget.getTooltip().toCharSequence(host.minecraft()).forEach(line -> out.append(Font.plain(line)).append('\n'));
        }
        return out.toString();
    }

    private String last() {
        // Throws IndexOutOfBoundsException when no chat line has arrived yet.
        return host.chat().get(host.chat().size() - 1);
    }

    private static AdventureProfileSnapshot profile() {
        return ClientAdventureData.profile();
    }

    private static ContractSnapshot offer(Predicate<ContractSnapshot> kind) {
        // Throws NoSuchElementException when the board has no contract of this kind.
        return profile().boardContracts().stream().filter(kind).findFirst().orElseThrow();
    }

    private static String prefix(ContractSnapshot contract) {
        // A name shorter than 20 characters is returned whole.
        return name(contract).substring(0, Math.min(20, name(contract).length()));
    }

    private static String name(ContractSnapshot contract) {
        // The shown name is the translation of "contract.tensura_all_the_adventure." followed by
        // the contract id.
        return Component.translatable("contract.tensura_all_the_adventure." + contract.id()).getString();
    }
}
