/*
 * Draws the adventurers' guild screen as one fixed 560x340 panel, scaled down and centred in small
 * windows, with seven pages: contract board, active contracts, profile, market, legacy points,
 * memory abilities and guide. Every label, list and button state is read again from the
 * ClientAdventureData profile snapshot. The screen never changes that data itself; player actions
 * go to the server as network payloads, and some of them first pass through a confirmation screen.
 * init rebuilds all widgets whenever the page or the details mode changes. refreshButtons then
 * sets their labels and enabled states, and it runs again on every tick and every frame. Filtered
 * lists are cached against the snapshot object, the page, the filter and the search text. Mouse
 * input is mapped into panel coordinates before any hit test.
 */
package com.lanbetro.tensuraalltheadventure.client.screen;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.client.integration.AddonMenuCompatibility;
import com.lanbetro.tensuraalltheadventure.client.integration.GuildNavigation;
import com.lanbetro.tensuraalltheadventure.client.widget.GuildActionButton;
import com.lanbetro.tensuraalltheadventure.client.widget.GuildIconButton;
import com.lanbetro.tensuraalltheadventure.client.widget.GuildImportedTab;
import com.lanbetro.tensuraalltheadventure.config.SidebarSlot;
import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.data.AdventureProfileSnapshot;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;
import com.lanbetro.tensuraalltheadventure.data.ContractSnapshot;
import com.lanbetro.tensuraalltheadventure.data.LegacyStat;
import com.lanbetro.tensuraalltheadventure.data.MarketCurrency;
import com.lanbetro.tensuraalltheadventure.data.MarketOfferSnapshot;
import com.lanbetro.tensuraalltheadventure.data.MemoryAbilityAction;
import com.lanbetro.tensuraalltheadventure.data.MemoryAbilityKind;
import com.lanbetro.tensuraalltheadventure.data.MemoryAbilitySnapshot;
import com.lanbetro.tensuraalltheadventure.data.RankTrialState;
import com.lanbetro.tensuraalltheadventure.data.ReincarnationProgress;
import com.lanbetro.tensuraalltheadventure.network.AbandonContractPayload;
import com.lanbetro.tensuraalltheadventure.network.AcceptContractPayload;
import com.lanbetro.tensuraalltheadventure.network.AllocateLegacyPointPayload;
import com.lanbetro.tensuraalltheadventure.network.ForfeitRankTrialPayload;
import com.lanbetro.tensuraalltheadventure.network.PurchaseMarketOfferPayload;
import com.lanbetro.tensuraalltheadventure.network.RerollContractBoardPayload;
import com.lanbetro.tensuraalltheadventure.network.ResetLegacyAllocationsPayload;
import com.lanbetro.tensuraalltheadventure.network.StartRankTrialPayload;
import com.lanbetro.tensuraalltheadventure.network.StartReincarnationTrialPayload;
import com.lanbetro.tensuraalltheadventure.network.SubmitContractPayload;
import com.lanbetro.tensuraalltheadventure.network.ToggleMemoryAbilityPayload;
import com.lanbetro.tensuraalltheadventure.network.TrackContractPayload;
import com.lanbetro.tensuraalltheadventure.registry.ModSounds;

import io.github.manasmods.tensura.util.client.ScreenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds no adventure data of its own: the profile() getters are read on each frame, so whatever
 * the latest client sync delivered is what gets drawn.
 */
public final class GuildScreen extends Screen {
    /**
     * The ordinal sets each navigation button's slot (sectionY + ordinal * 32). BOARD, ACTIVE,
     * MARKET and MEMORY are the list pages that isListPage and the list code branch on.
     */
    private enum Page { BOARD, ACTIVE, PROFILE, MARKET, LEGACY, MEMORY, GUIDE }
    /**
     * Screen that onClose returns to, and the screen GuildNavigation.capture takes tabs from. When
     * it is null, closing calls setScreen(null).
     */
    @Nullable private final Screen parent;
    @Nullable private final SidebarSlot displayedSlot;
    private Page page = Page.BOARD;
    /**
     * All of these are panel-local pixels, before the view scale is applied. init recomputes them
     * because columns, rows, rowHeight, listW and detailW depend on the current page and details
     * mode.
     */
    private int left, top, panelW, panelH, navW, cx, cw, bodyY, footerY, sectionY, searchY, listW, detailX, detailW, rows, columns, rowHeight;
    /**
     * Worked example: in a 400x300 window, viewScale = min(1, 380/560, 280/340) ≈ 0.679. The panel
     * is then 380 wide, so originX = 10 and originY ≈ (300 - 230.7) / 2 ≈ 34.6.
     */
    private float viewScale = 1F, originX, originY;
    /**
     * showingDetails swaps a list page for a full-width text card. The two dragging flags are set
     * by a left press on a scrollbar strip and cleared by mouseReleased.
     */
    private boolean showingDetails, draggingList, draggingGuide;
    /**
     * scroll is the index of the first visible entry and is kept a multiple of columns.
     * detailScroll counts wrapped text lines. filter indexes the label array that filterLabel
     * picks for the page.
     */
    private int scroll, detailScroll, filter;
    /**
     * selected holds an entry id, not a position: a contract id, an offer id, or "kind:abilityId"
     * for memory entries. This keeps the selection stable when the list is filtered or reordered.
     * An empty string means nothing is selected.
     */
    private String query = "", selected = "";
    private EditBox search;
    /**
     * Each of these stays null on pages that don't create it, which is why refreshButtons checks
     * every one before use.
     */
    private GuildActionButton action, secondary, filterButton, reroll, mirror, trial, respec, abandon;
    /**
     * Indexed by LegacyStat ordinal. The exhaustive switch in legacyIcon shows six stats, which
     * matches this length.
     */
    private final GuildActionButton[] invest = new GuildActionButton[6];
    private final List<GuildIconButton> navigation = new ArrayList<>();
    /**
     * Contract pages use two columns of 48-pixel cards in exactly three rows. The other list pages
     * use 24-pixel rows in one column.
     */
    private static final int COMPACT_ROW_HEIGHT = 24;
    private static final int CONTRACT_ROW_HEIGHT = 48;
    private static final int CONTRACT_ROWS = 3;
    /**
     * Guide text starts at this panel y and shows 12 lines of 12 pixels. The guide's scissor box,
     * scrollbar, click hit box and drag maths all use these two constants, so they must change
     * together.
     */
    private static final int GUIDE_TEXT_Y = 145;
    private static final int GUIDE_VISIBLE_LINES = 12;
    private GuildGuide.Topic guideTopic = GuildGuide.Topic.CONTRACTS;
    private int guideScroll;
    private GuildActionButton guideOpen, guideUp, guideDown;
    /**
     * Indexed by Topic ordinal. refreshButtons relies on that index to mark the current topic as
     * selected.
     */
    private final List<GuildActionButton> guideTopics = new ArrayList<>();
    private static final ResourceLocation BOARD_ICON = texture("quest_board_icon.png");
    private static final ResourceLocation ACTIVE_ICON = texture("active_quest_scroll_icon.png");
    private static final ResourceLocation MEMORY_ICON = texture("memory_brain_icon.png");
    private static final ResourceLocation GUIDE_ICON = texture("guild_guide_slime_icon.png");
    private static final ResourceLocation GUILD_ICON = texture("guild_tab_icon.png");
    private static ResourceLocation texture(String name) { return ResourceLocation.fromNamespaceAndPath("tensura_all_the_adventure", "textures/gui/" + name); }
    /**
     * The cache key is the profile snapshot compared by identity, plus page, filter and query.
     * cachedFilter starts at -1, which no filter value equals, so the first call always rebuilds.
     */
    private AdventureProfileSnapshot cachedProfile; private Page cachedPage; private String cachedQuery = ""; private int cachedFilter = -1;
    /**
     * These start empty, and updateLists empties them on every rebuild, so a list that doesn't
     * belong to the current page reads as empty.
     */
    private List<ContractSnapshot> cachedContracts = List.of(); private List<MarketOfferSnapshot> cachedOffers = List.of(); private List<MemoryAbilitySnapshot> cachedAbilities = List.of();

    public GuildScreen(@Nullable SidebarSlot slot) { this(null, slot); }
    public GuildScreen(@Nullable Screen parent, @Nullable SidebarSlot slot) { super(tr("title")); this.parent = parent; this.displayedSlot = slot; }
    /**
     * Only sets the field. The memory page's widgets appear when init next runs, for example when
     * this screen is opened.
     */
    public void openSoulMemory() { page = Page.MEMORY; }
    /**
     * Every key this helper builds sits under the journal prefix, while a few texts elsewhere use
     * full guild keys instead.
     */
    private static Component tr(String key, Object... args) { return Component.translatable("screen.tensura_all_the_adventure.journal." + key, args); }

    /**
     * Rebuilds the whole screen. The platform calls this when the screen is opened or resized, and
     * this class calls it directly after a page or details change. Every widget reference is
     * dropped first, so refreshButtons never touches a button from an earlier layout.
     */
    @Override protected void init() {
        clearWidgets(); setFocused(null); setDragging(false); navigation.clear(); search = null; action = secondary = reroll = filterButton = mirror = trial = respec = abandon = null; Arrays.fill(invest, null);
        draggingList = draggingGuide = false; guideTopics.clear(); guideOpen = guideUp = guideDown = null;
        panelW = 560;
        panelH = 340;
        top = 0;
        left = 0;
        navW = 112;
        // The 20 pixels keep a margin around the panel, and Math.max(1, ...) stops the scale from
        // reaching zero or going negative in a tiny window. The scale is capped at 1, so the panel
        // never grows past its design size.
        viewScale = Math.min(1F, Math.min(Math.max(1, width - 20) / (float) panelW, Math.max(1, height - 20) / (float) panelH));
        originX = (width - panelW * viewScale) / 2F;
        originY = (height - panelH * viewScale) / 2F;
        int navigationLeft = 12;
        // Content column geometry. cw = 412 fills the panel from x 136 to 548, right of the
        // 112-wide navigation column and its divider at x 130.
        cx = 136; cw = 412; sectionY = 80; searchY = 94; bodyY = 118; footerY = 310;
        // Contract pages get two columns of tall cards; every other page uses single-column
        // compact rows.
        columns = (page == Page.BOARD || page == Page.ACTIVE) ? 2 : 1; rowHeight = columns == 2 ? CONTRACT_ROW_HEIGHT : COMPACT_ROW_HEIGHT;
        // A side detail pane appears only on the market and memory pages outside details mode.
        // Example: listW = 412 - 198 - 10 = 204 and detailX = 136 + 204 + 10 = 350.
        detailW = !showingDetails && (page == Page.MARKET || page == Page.MEMORY) ? 198 : 0; listW = detailW > 0 ? cw - detailW - 10 : cw; detailX = cx + listW + 10;
        // Compact rows fill the space above the footer: (310 - 118 - 16) / 24 = 7 rows. Contract
        // pages stay fixed at CONTRACT_ROWS.
        rows = columns == 2 ? CONTRACT_ROWS : Math.max(1, (footerY - bodyY - 16) / rowHeight);
        for (Page value : Page.values()) {
            // One button per page, stacked 32 pixels apart from sectionY. Clicking goes through
            // changePage, which resets the state and rebuilds.
            GuildIconButton button = addRenderableWidget(new GuildIconButton(navigationLeft, sectionY + value.ordinal() * 32, navW, 28, tr("nav." + value.name().toLowerCase(Locale.ROOT)), b -> changePage(value), (g, x, y) -> renderPageIcon(g, value, x, y), value == Page.MEMORY ? GuildTheme.VIOLET : value == Page.GUIDE ? GuildTheme.BLUE : GuildTheme.GOLD, true));
            button.selected(value == page); navigation.add(button);
        }
        button(navigationLeft, footerY, 44, 20, tr("close"), b -> onClose(), GuildTheme.MUTED);
        button(navigationLeft + 48, footerY, 64, 20, tr("hud_layout"), b -> minecraft.setScreen(new TrackerLayoutScreen(this)), GuildTheme.BLUE);
        addCompanionTabs();
        // List pages get a search field and filter button (list mode only), a primary action and,
        // when no side pane is shown, a secondary button. The board also gets a reroll button.
        if (isListPage()) {
            if (!showingDetails) {
                // The search card is 300 wide. The filter button takes the remaining 412 - 306 =
                // 106 pixels beside it.
                int searchWidth = cw - 112;
                search = addRenderableWidget(new EditBox(font, cx + 6, searchY + 3, searchWidth - 12, 12, tr("search")));
                search.setBordered(false); search.setMaxLength(96); search.setHint(tr("search_hint")); search.setValue(query); search.setTextColor(GuildTheme.TEXT);
                // Resets scroll and clears the selection on every edit, so normalizeSelection then
                // selects the first matching entry.
                search.setResponder(newQuery -> { query = newQuery; scroll = 0; detailScroll = 0; selected = ""; refreshButtons(); });
                // The filter cycles through filterCount values; on the memory page, for example,
                // the sixth value (5) wraps back to 0. The label is updated in place because this
                // does not rebuild the layout.
                filterButton = button(cx + searchWidth + 6, searchY, cw - searchWidth - 6, 18, filterLabel(), b -> { filter = (filter + 1) % filterCount(); scroll = 0; selected = ""; detailScroll = 0; filterButton.setMessage(filterLabel()); refreshButtons(); }, page == Page.MEMORY ? GuildTheme.VIOLET : GuildTheme.GOLD);
                if (page == Page.MEMORY) {
                    // Joins three translated help paragraphs with blank lines. The final copy is
                    // there so the lambda can capture it.
                    Component help = Component.empty(); for (int i = 1; i <= 3; i++) help = help.copy().append(Component.translatable("screen.tensura_all_the_adventure.guild.memory.help_paragraph_" + i)).append("\n\n"); final Component memoryHelp = help;
                    button(cx + cw - 20, sectionY - 4, 20, 16, Component.literal("?"), b -> minecraft.setScreen(new EntryDetailsScreen(this, memoryHelp)), GuildTheme.VIOLET);
                }
            }
            int actionX = detailW > 0 ? detailX : cx;
            // With a side pane, the action button spans the pane. Without one, the footer splits
            // into three buttons on the active page, (412 - 12) / 3 = 133 each, and into two
            // elsewhere, (412 - 6) / 2 = 203 each.
            int actionW = detailW > 0 ? detailW : (cw - (page == Page.ACTIVE ? 12 : 6)) / (page == Page.ACTIVE ? 3 : 2);
            action = button(actionX, footerY, actionW, 20, Component.empty(), b -> performSelectedAction(), page == Page.MEMORY ? GuildTheme.VIOLET : GuildTheme.GOLD);
            if (detailW == 0) {
                // Toggling details changes the layout (search, pane and button set), so the screen
                // is rebuilt instead of just relabelled.
                secondary = button(cx + actionW + 6, footerY, actionW, 20, tr(showingDetails ? "back_to_list" : "contract_details"), b -> { if (showingDetails) { showingDetails = false; init(); } else openDetails(); }, GuildTheme.BLUE);
                // Abandon takes the width left after two buttons and their gaps: 412 - 2 * 139 =
                // 134.
                if (page == Page.ACTIVE) abandon = button(cx + 2 * (actionW + 6), footerY, cw - 2 * (actionW + 6), 20, tr("abandon"), b -> confirmAbandon(), GuildTheme.DANGER);
            }
            // The reroll button sits above the footer. Only board list mode shows it; its label
            // and enabled state come from refreshButtons.
            if (page == Page.BOARD && !showingDetails) reroll = button(cx, footerY - 27, 168, 18, Component.empty(), b -> confirmReroll(), GuildTheme.GOLD);
        } else if (page == Page.PROFILE) {
            // Splits the content width into two columns with a 10-pixel gap: (412 - 10) / 2 = 201.
            int half = (cw - 10) / 2;
            trial = button(cx, footerY, half, 20, tr("start_promotion"), b -> confirmPromotionAction(), GuildTheme.GOLD);
            button(cx + half + 10, footerY, cw - half - 10, 20, tr("requirements"), b -> minecraft.setScreen(new PrestigeChecklistScreen(this)), GuildTheme.BLUE);
            mirror = button(cx, footerY - 25, cw, 20, tr("enter_mirror"), b -> confirmMirror(), GuildTheme.VIOLET);
        } else if (page == Page.GUIDE) {
            // One button per guide topic, stacked 26 pixels apart in a 104-wide column left of the
            // text card.
            for (GuildGuide.Topic topic : GuildGuide.Topic.values()) guideTopics.add(button(cx, bodyY + topic.ordinal() * 26, 104, 22, topic.title(), b -> { guideTopic = topic; guideScroll = 0; refreshButtons(); }, GuildTheme.BLUE));
            guideOpen = button(cx, footerY, 152, 20, Component.empty(), b -> openGuideDestination(), GuildTheme.BLUE);
            // The scroll buttons move three lines at a time. The down button clamps to
            // maxGuideScroll here, and refreshButtons clamps again.
            guideUp = button(cx + 158, footerY, 124, 20, tr("guide.scroll_up"), b -> { guideScroll = Math.max(0, guideScroll - 3); refreshButtons(); }, GuildTheme.MUTED);
            guideDown = button(cx + 288, footerY, 124, 20, tr("guide.scroll_down"), b -> { guideScroll = Math.min(maxGuideScroll(), guideScroll + 3); refreshButtons(); }, GuildTheme.MUTED);
        } else if (page == Page.LEGACY) {
            int half = (cw - 10) / 2;
            // The invest buttons sit on the same two-column grid that renderLegacy draws, with
            // cards 62 pixels apart vertically and each button near the right edge of its card.
            // Example: stat ordinal 3 goes in the right column (x offset 211) of the second row (y
            // 174).
            for (LegacyStat stat : LegacyStat.values()) { int i = stat.ordinal(), x = cx + i % 2 * (half + 10), y = 112 + i / 2 * 62; invest[i] = button(x + half - 31, y + 9, 25, 20, Component.literal("+1"), b -> send(new AllocateLegacyPointPayload(stat.serializedName())), GuildTheme.GOLD); invest[i].setTooltip(Tooltip.create(tr("invest_hint", Component.translatable(stat.nameKey())))); }
            // The tooltip shows both respec costs from AdventurePlayerData, the same values used
            // in the confirm warning.
            respec = button(cx, footerY, half, 20, tr("respec"), b -> confirmRespec(), GuildTheme.GOLD); respec.setTooltip(Tooltip.create(tr("respec_cost", AdventurePlayerData.LEGACY_RESPEC_LEVEL_COST, AdventurePlayerData.LEGACY_RESPEC_STELLAR_COST)));
            mirror = button(cx + half + 10, footerY, cw - half - 10, 20, tr("enter_mirror"), b -> confirmMirror(), GuildTheme.VIOLET);
        }
        // Runs once every widget exists, so all labels and enabled states are right before the
        // first frame.
        refreshButtons();
    }

    private GuildActionButton button(int x, int y, int w, int h, Component text, Button.OnPress press, int accent) { return addRenderableWidget(new GuildActionButton(x, y, w, h, text, press, accent)); }
    /**
     * Leaving a page clears the search, the filter, the selection and every scroll position, so no
     * stale id or offset carries over to another list.
     */
    private void changePage(Page next) { page = next; showingDetails = false; query = ""; selected = ""; scroll = 0; detailScroll = 0; filter = 0; init(); }
    private boolean isListPage() { return page == Page.BOARD || page == Page.ACTIVE || page == Page.MARKET || page == Page.MEMORY; }
    /**
     * Builds the right-aligned tab row in a fixed order: native tab 4, tabs imported from the
     * parent screen, an addon button only when no imported tab already wraps that class, this
     * guild's selected tab, then native tabs 1 to 3.
     */
    private void addCompanionTabs() {
        List<AbstractWidget> widgets = new ArrayList<>();
        widgets.add(nativeTab(4));
        for (AbstractWidget widget : GuildNavigation.capture(parent, minecraft, width, height)) widgets.add(new GuildImportedTab(widget));
        // The check matches the wrapped widget's class name, so an addon button imported from the
        // parent is not added twice. A null from AddonMenuCompatibility adds nothing.
        if (widgets.stream().noneMatch(widget -> widget instanceof GuildImportedTab tab && tab.represents("com.lanbetro.tensurabestiary.client.widget.BestiaryTabButton"))) { AbstractWidget bestiary = AddonMenuCompatibility.createBestiaryButton(this, 0, 0); if (bestiary != null) widgets.add(new GuildImportedTab(bestiary)); }
        GuildIconButton selectedTab = new GuildIconButton(0, 10, 24, 24, this.title, b -> {}, (g, x, y) -> g.blit(GUILD_ICON, x, y, 16, 16, 0, 0, 32, 32, 32, 32), GuildTheme.GOLD, false); selectedTab.selected(true); selectedTab.setTooltip(Tooltip.create(this.title)); widgets.add(selectedTab);
        for (int menu = 1; menu <= 3; menu++) widgets.add(nativeTab(menu));
        // Tabs are 24 wide with a 4-pixel gap, ending 12 pixels from the panel's right edge.
        // Example: with five tabs, x starts at 548 - 136 = 412.
        int x = (panelW - 12) - (widgets.size() * 28 - 4);
        for (AbstractWidget widget : widgets) { widget.setPosition(x, 10); addRenderableWidget(widget); x += 28; }
    }
    private GuildIconButton nativeTab(int menu) {
        // Menu 3's icon is 13 pixels tall, so it is offset by (16 - 13) / 2 = 1 pixel to centre it
        // in the 16-pixel slot.
        GuildIconButton tab = new GuildIconButton(0, 10, 24, 24, ScreenHelper.getMenuName(menu), b -> ScreenHelper.clicked(() -> ScreenHelper.openScreen(menu)), (g, x, y) -> { int h = menu == 3 ? 13 : 16; g.blit(ScreenHelper.getTabIcon(menu), x, y + (16 - h) / 2, 0, 0, 16, h, 16, h); }, GuildTheme.GOLD, false); tab.setTooltip(Tooltip.create(ScreenHelper.getMenuName(menu))); return tab;
    }
    private void renderPageIcon(GuiGraphics g, Page value, int x, int y) {
        // The board and active icons are 16-pixel textures. The memory and guide textures are 1254
        // pixels square and are drawn scaled into 16x16. Profile shows the current rank's helmet,
        // market shows the stellar gold item (or a gold nugget if it isn't registered), and legacy
        // shows a nether star.
        if (value == Page.BOARD || value == Page.ACTIVE) g.blit(value == Page.BOARD ? BOARD_ICON : ACTIVE_ICON, x, y, 0, 0, 16, 16, 16, 16);
        else if (value == Page.MEMORY) g.blit(MEMORY_ICON, x, y, 16, 16, 0, 0, 1254, 1254, 1254, 1254);
        else if (value == Page.GUIDE) g.blit(GUIDE_ICON, x, y, 16, 16, 0, 0, 1254, 1254, 1254, 1254);
        else if (value == Page.PROFILE) g.renderFakeItem(profileHelmet(profile().rank()), x, y);
        else if (value == Page.MARKET) g.renderFakeItem(MarketCurrency.STELLAR_GOLD.registeredItem().map(ItemStack::new).orElseGet(() -> new ItemStack(Items.GOLD_NUGGET)), x, y);
        else g.renderFakeItem(new ItemStack(Items.NETHER_STAR), x, y);
    }
    /**
     * Maps each rank to a helmet item id. If the lookup finds nothing, or finds air, a golden
     * helmet is shown instead, so a missing optional item never renders blank.
     */
    private static ItemStack profileHelmet(AdventureRank rank) {
        String id = switch (rank) {
            case RANKLESS -> "minecraft:chainmail_helmet";
            case F -> "minecraft:iron_helmet";
            case E -> "minecraft:golden_helmet";
            case D -> "tensura:low_magisteel_helmet";
            case C -> "tensura:high_magisteel_helmet";
            case B -> "tensura:orichalcum_helmet";
            case A -> "tensura:pure_magisteel_helmet";
            case S -> "tensura:adamantite_helmet";
            case SS -> "tensura:hihiirokane_helmet";
        };
        ResourceLocation location = ResourceLocation.parse(id);
        return BuiltInRegistries.ITEM.getOptional(location).filter(item -> item != Items.AIR).map(ItemStack::new).orElseGet(() -> new ItemStack(Items.GOLDEN_HELMET));
    }
    /**
     * Refreshing on every tick keeps button states current when a profile sync arrives while the
     * screen is idle.
     */
    @Override public void tick() { refreshButtons(); }
    private AdventureProfileSnapshot profile() { return ClientAdventureData.profile(); }
    /**
     * The board is locked while a rank trial runs, or when a non-SS player has XP at or above the
     * next threshold (&& binds tighter than ||). Example: with 1,000 XP against a 1,000 threshold
     * at rank C, the board stays locked until promotion.
     */
    private boolean boardLocked() { return profile().rankTrialState().active() || profile().rank() != AdventureRank.SS && profile().adventureXp() >= profile().nextRankXp(); }
    /**
     * Rebuilds the cached lists only when a new snapshot object arrives or the page, filter or
     * query changes. Identity comparison assumes each sync brings a new snapshot object, so equal
     * but separate snapshots also trigger a rebuild.
     */
    private void updateLists() {
        AdventureProfileSnapshot p = profile(); if (cachedProfile == p && cachedPage == page && cachedFilter == filter && cachedQuery.equals(query)) return;
        cachedProfile = p; cachedPage = page; cachedFilter = filter; cachedQuery = query; cachedContracts = List.of(); cachedOffers = List.of(); cachedAbilities = List.of();
        // The search text for a contract is its display name, category label and target names, so
        // a query can match any of them.
        if (page == Page.BOARD || page == Page.ACTIVE)
            cachedContracts = (page == Page.ACTIVE ? p.activeContractEntries() : p.boardContracts()).stream().filter(c -> matches(contractName(c) + " " + category(c) + " " + String.join(" ", targetNames(c)))).filter(c -> switch (filter) {
                // "Hunts" are contracts that are none of the other five kinds. Filters 2 to 6 each
                // select one kind, and 0 keeps everything.
                case 1 -> !c.isDelivery() && !c.isSurvey() && !c.isGathering() && !c.fieldExpedition() && !c.guildThreat();
                case 2 -> c.isDelivery();
                case 3 -> c.isGathering();
                case 4 -> c.isSurvey();
                case 5 -> c.fieldExpedition();
                case 6 -> c.guildThreat();
                default -> true;
            }).toList();
        else if (page == Page.MARKET)
            cachedOffers = p.marketOffers().stream().filter(o -> matches(item(o.itemId()).getHoverName().getString() + " " + o.itemId())).filter(o -> switch (filter) {
                // Filters 1 and 2 split by purchased state; filters 3 to 6 keep one currency each.
                case 1 -> !o.purchased(); case 2 -> o.purchased(); case 3 -> o.currency() == MarketCurrency.BRONZE; case 4 -> o.currency() == MarketCurrency.SILVER; case 5 -> o.currency() == MarketCurrency.GOLD; case 6 -> o.currency() == MarketCurrency.STELLAR_GOLD; default -> true;
            }).toList();
        else if (page == Page.MEMORY)
            cachedAbilities = p.memoryProfile().abilities().stream().filter(a -> matches(a.displayName() + " " + a.classification() + " " + a.abilityId())).filter(a -> switch (filter) {
                // "Battle" in the classification, in any case, moves a skill out of filter 1 and
                // into filter 3. Filter 3 also keeps magic entries with that word, since it
                // doesn't check the kind.
                case 1 -> a.kind() == MemoryAbilityKind.SKILL && !a.classification().toLowerCase(Locale.ROOT).contains("battle");
                case 2 -> a.kind() == MemoryAbilityKind.MAGIC; case 3 -> a.classification().toLowerCase(Locale.ROOT).contains("battle");
                case 4 -> a.memorized(); case 5 -> a.mastered(); default -> true;
            }).toList();
    }
    /**
     * The three accessors refresh the cache first, so callers always see lists for the current
     * page, filter and query.
     */
    private List<ContractSnapshot> contracts() { updateLists(); return cachedContracts; }
    private List<MarketOfferSnapshot> offers() { updateLists(); return cachedOffers; }
    private List<MemoryAbilitySnapshot> abilities() { updateLists(); return cachedAbilities; }
    /**
     * Case-insensitive substring test against the trimmed query. A blank query matches everything,
     * because every string contains "".
     */
    private boolean matches(String value) { return value.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT).trim()); }
    private int listSize() { return page == Page.MARKET ? offers().size() : page == Page.MEMORY ? abilities().size() : contracts().size(); }
    /**
     * Builds the same id forms that selected stores, which lets selections be compared across
     * rebuilt lists.
     */
    private String idAt(int index) { return page == Page.MARKET ? offers().get(index).offerId() : page == Page.MEMORY ? abilities().get(index).kind() + ":" + abilities().get(index).abilityId() : contracts().get(index).id(); }
    /**
     * Keeps scroll in range and aligned to the first column, then keeps the current selection if
     * its id is still listed. Otherwise it selects the entry at scroll, or clears the selection
     * when the list is empty. Example: with two columns, scroll 5 becomes 4.
     */
    private void normalizeSelection() {
        if (!isListPage()) return;
        int size = listSize(); scroll = Math.clamp(scroll, 0, maxListScroll()); scroll -= scroll % columns; boolean found = false;
        for (int i = 0; i < size; i++) if (idAt(i).equals(selected)) { found = true; break; }
        if (!found) { selected = size == 0 ? "" : idAt(Math.min(scroll, size - 1)); detailScroll = 0; }
    }
    /**
     * Counts whole rows and returns the entry index of the last full page. Example: 11 contracts
     * in two columns make 6 rows; minus 3 visible rows leaves 3, so the maximum scroll is 6.
     */
    private int maxListScroll() { return Math.max(0, (listSize() + columns - 1) / columns - rows) * columns; }
    /**
     * Each selected-entry lookup normalizes first, so a stale id is swapped for a valid one before
     * the search.
     */
    @Nullable private ContractSnapshot selectedContract() { normalizeSelection(); return contracts().stream().filter(c -> c.id().equals(selected)).findFirst().orElse(null); }
    @Nullable private MarketOfferSnapshot selectedOffer() { normalizeSelection(); return offers().stream().filter(o -> o.offerId().equals(selected)).findFirst().orElse(null); }
    @Nullable private MemoryAbilitySnapshot selectedAbility() { normalizeSelection(); return abilities().stream().filter(a -> (a.kind() + ":" + a.abilityId()).equals(selected)).findFirst().orElse(null); }
    /**
     * floorMod keeps the index inside the page's array even if filter holds a value carried over
     * from a page with more options.
     */
    private Component filterLabel() { return tr("filter." + (page == Page.MEMORY ? new String[]{"all", "skills", "magic", "battle_will", "remembered", "mastered"} : page == Page.MARKET ? new String[]{"all", "available", "sold_out", "bronze", "silver", "gold", "stellar"} : new String[]{"all", "hunts", "deliveries", "gathering", "survey", "expeditions", "threats"})[Math.floorMod(filter, page == Page.MEMORY ? 6 : 7)]); }
    private int filterCount() { return page == Page.MEMORY ? 6 : 7; }
    /**
     * Recomputes every label and enabled state from the profile. init, tick, render and the input
     * handlers all call it, so it must stay cheap and must handle widgets that don't exist on the
     * current page.
     */
    private void refreshButtons() {
        normalizeSelection();
        // Clamps guideScroll first, because the wrapped guide text can shrink when the profile
        // changes. The scroll buttons are disabled at each end.
        if (guideOpen != null) { guideScroll = Math.clamp(guideScroll, 0, maxGuideScroll()); guideOpen.setMessage(tr("guide.open", tr(guideDestinationKey()))); guideUp.active = guideScroll > 0; guideDown.active = guideScroll < maxGuideScroll(); for (GuildGuide.Topic topic : GuildGuide.Topic.values()) guideTopics.get(topic.ordinal()).selected(topic == guideTopic); }
        // A rankless player with instant refill gets a different tooltip, without the replenish
        // amount and timer.
        if (reroll != null) { reroll.setMessage(tr("reroll", profile().boardRerollLevelCost())); reroll.active = !boardLocked(); reroll.setTooltip(Tooltip.create(profile().rank() == AdventureRank.RANKLESS && profile().ranklessInstantRefill() ? tr("reroll_instant_hint", profile().boardRerollLevelCost()) : Component.translatable("screen.tensura_all_the_adventure.guild.tooltip.reroll", profile().boardRerollLevelCost(), profile().boardReplenishAmount(), formatDuration(profile().boardReplenishSeconds())))); }
        // On the board, accepting needs a selection, an unlocked board and a free contract slot.
        // On the active page the button submits delivery contracts, enabled only once progress
        // reaches requiredKills, and toggles tracking for all other contracts.
        if (action != null) if (page == Page.BOARD || page == Page.ACTIVE) { ContractSnapshot c = selectedContract(); action.active = c != null && (page == Page.ACTIVE || !boardLocked() && profile().activeContracts() < profile().activeContractLimit()); action.setMessage(page == Page.BOARD ? tr("accept") : c != null && c.isDelivery() ? tr("submit") : c != null && c.id().equals(profile().trackedContractId()) ? tr("stop_tracking") : tr("track")); if (c != null && page == Page.ACTIVE && c.isDelivery()) action.active = c.progress() >= c.requiredKills(); }
            else if (page == Page.MARKET) { MarketOfferSnapshot offer = selectedOffer(); action.setMessage(tr("purchase")); action.active = offer != null && !offer.purchased() && (!isOrb(offer) || profile().condensedOrbPurchasesRemaining() > 0); }
            else { MemoryAbilitySnapshot a = selectedAbility(); action.setMessage(a != null && a.memorized() ? tr("forget") : tr("remember")); action.active = a != null && (a.memorized() || a.eligible() && profile().memoryProfile().capacity() - profile().memoryProfile().usedCapacity() >= a.cost()); }
        if (secondary != null) secondary.active = showingDetails || !selected.isBlank();
        if (abandon != null) abandon.active = !selected.isBlank();
        // Starting a trial needs a non-SS rank, no active mirror trial, enough XP, and no active
        // threat or expedition contract. A running trial always leaves the button enabled, so it
        // can be forfeited.
        if (trial != null) { boolean active = profile().rankTrialState().active(); trial.setMessage(tr(active ? "forfeit_promotion" : "start_promotion")); trial.selected(active); trial.active = active || profile().rank() != AdventureRank.SS && !profile().reincarnationProgress().trialActive() && profile().adventureXp() >= profile().nextRankXp() && profile().activeContractEntries().stream().noneMatch(c -> c.guildThreat() || c.fieldExpedition()); }
        // The mirror needs no active rank trial, a required but not yet started or finished trial,
        // its prerequisites met, and an elapsed cooldown measured in game time.
        if (mirror != null) { ReincarnationProgress p = profile().reincarnationProgress(); mirror.active = !profile().rankTrialState().active() && p.trialRequired() && !p.trialActive() && !p.trialComplete() && p.prerequisitesReady() && p.trialCooldownEndsAt() <= gameTime(); mirror.setMessage(p.trialComplete() ? tr("mirror_complete") : p.trialActive() ? tr("mirror_active") : tr("enter_mirror")); mirror.setTooltip(Tooltip.create(p.tooltip())); }
        if (respec != null) respec.active = profile().legacyAllocations().totalAllocated() > 0;
        // A stat can be raised only while unspent points remain and it is below
        // LegacyStat.MAX_LEVEL.
        for (LegacyStat stat : LegacyStat.values()) if (invest[stat.ordinal()] != null) invest[stat.ordinal()].active = profile().availableLegacyPoints() > 0 && profile().legacyAllocations().level(stat) < LegacyStat.MAX_LEVEL;
    }

    /**
     * Drawn in panel-local coordinates, because render has already applied the translate and
     * scale. mouseX and mouseY arrive already converted.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        GuildTheme.panel(g, left, top, panelW, panelH); g.fillGradient(left + 1, top + 2, left + panelW - 1, top + 40, -13097674, -14475733);
        g.blit(GUILD_ICON, left + 12, top + 11, 20, 20, 0, 0, 32, 32, 32, 32);
        // Finds the leftmost widget in the tab row (y = top + 10), so the title and subtitle are
        // cut off before they run under the tabs.
        int navigationLimit = renderables.stream().filter(widget -> widget instanceof GuildIconButton || widget instanceof GuildImportedTab).map(AbstractWidget.class::cast).filter(widget -> widget.getY() == top + 10).mapToInt(AbstractWidget::getX).min().orElse(left + panelW - 10);
        fitted(g, tr("title"), left + 40, top + 11, Math.max(40, navigationLimit - (left + 52)), GuildTheme.GOLD); fitted(g, tr("subtitle"), left + 40, top + 25, Math.max(40, navigationLimit - (left + 52)), GuildTheme.MUTED);
        g.fill(left + 12, top + 40, left + panelW - 12, top + 41, -9615020); renderSummary(g);
        // The vertical line divides navigation from content. In details mode the heading changes
        // to the details label.
        g.fill(left + 130, top + sectionY - 3, left + 131, top + 330, -10600629); g.drawString(font, tr(showingDetails ? "contract_details" : "nav." + page.name().toLowerCase(Locale.ROOT)), left + cx, top + sectionY, page == Page.MEMORY ? GuildTheme.VIOLET : page == Page.GUIDE ? GuildTheme.BLUE : GuildTheme.GOLD, false);
        // Details mode replaces the list with one scrollable card holding the text from details().
        if (isListPage() && showingDetails) { GuildTheme.card(g, left + cx, top + 99, cw, footerY - 108, GuildTheme.GOLD, false); renderDetailLines(g, details(), left + cx + 12, top + 109, cw - 30, footerY - 128); }
        else if (isListPage()) renderLists(g, mouseX, mouseY);
        else if (page == Page.PROFILE) renderProfile(g); else if (page == Page.GUIDE) renderGuide(g); else renderLegacy(g);
    }

    /**
     * Refreshes the buttons, dims the whole window, then draws the panel and widgets under one
     * translate-and-scale transform. The try/finally makes sure the pose is popped even if a
     * widget fails while drawing.
     */
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        refreshButtons();
        // Widgets are positioned in panel coordinates, so hover tests need the mouse mapped into
        // that space.
        int mx = (int) localX(mouseX), my = (int) localY(mouseY);
        g.fill(0, 0, width, height, -1609823983);
        g.pose().pushPose(); try { g.pose().translate(originX, originY, 0); g.pose().scale(viewScale, viewScale, 1); renderBackground(g, mx, my, partialTick); for (Renderable renderable : renderables) renderable.render(g, mx, my, partialTick); } finally { g.pose().popPose(); }
        // Tooltips are drawn after the pose is popped, at the raw mouse position, so they are
        // unscaled and can extend past the panel. Only the first hovered widget's tooltip is
        // shown. Imported tabs supply their own hover text and show nothing when it is blank.
        clearTooltipForNextRenderPass(); for (var child : children()) if (child instanceof AbstractWidget widget && widget.visible && widget.isMouseOver(mx, my)) { if (widget instanceof GuildImportedTab imported) { if (!imported.hoverText().getString().isBlank()) g.renderTooltip(font, imported.hoverText(), mouseX, mouseY); } else if (widget.getTooltip() != null) g.renderTooltip(font, widget.getTooltip().toCharSequence(minecraft), mouseX, mouseY); break; }
    }
    /**
     * Inverse of render's transform: subtract the origin, then divide by the scale.
     */
    private double localX(double value) { return (value - originX) / viewScale; }
    private double localY(double value) { return (value - originY) / viewScale; }

    private void renderSummary(GuiGraphics g) {
        AdventureProfileSnapshot p = profile(); int summaryY = top + 46; GuildTheme.card(g, left + 12, summaryY, panelW - 24, 24, GuildTheme.GOLD, false);
        String rank = p.rank() == AdventureRank.RANKLESS ? "-" : p.rank().name(); g.drawString(font, tr("rank", rank), left + 20, summaryY + 7, GuildTheme.GOLD, false);
        // With navW 112, the bar starts at left + 134 and is max(36, 560 - 134 - 160) = 266 pixels
        // long, leaving room for the rank on the left and the slot count on the right.
        int start = left + Math.max(104, navW + 22), track = Math.max(36, panelW - Math.max(104, navW + 22) - 160); long target = p.nextRankXp();
        // SS shows a full bar. Math.max(1, target) avoids dividing by zero when the next threshold
        // is 0.
        double progress = p.rank() == AdventureRank.SS ? 1 : (double) p.adventureXp() / Math.max(1, target); GuildTheme.progress(g, start, summaryY + 17, track, progress, GuildTheme.GOLD);
        String xp = p.rank() == AdventureRank.SS ? tr("max_rank").getString() : number(p.adventureXp()) + " / " + number(target) + " A-XP"; fitted(g, Component.literal(xp), start, summaryY + 4, track, GuildTheme.TEXT);
        String right = p.activeContracts() + " / " + p.activeContractLimit() + " " + tr("active_short").getString(); g.drawString(font, right, left + panelW - 20 - font.width(right), summaryY + 7, GuildTheme.MUTED, false);
    }

    private void renderLists(GuiGraphics g, int mouseX, int mouseY) {
        normalizeSelection(); int size = listSize();
        // The board and market counters show size against capacity, using the unfiltered lists.
        // Memory shows capacity use instead, and active shows the filtered count.
        String count = page == Page.BOARD ? profile().boardContracts().size() + " / " + profile().boardCapacity() : page == Page.MARKET ? profile().marketOffers().size() + " / " + profile().marketOfferTarget() : Integer.toString(size);
        Component counter = page == Page.MEMORY ? Component.translatable("screen.tensura_all_the_adventure.guild.memory.capacity", profile().memoryProfile().usedCapacity(), profile().memoryProfile().capacity()) : tr("entries", count);
        int counterRight = left + cx + cw - (page == Page.MEMORY ? 26 : 0);
        // The counter is drawn only when it fits right of the section title. Otherwise, on the
        // memory page, it moves into the search box's tooltip.
        if (counterRight - font.width(counter) > left + cx + font.width(tr("nav." + page.name().toLowerCase(Locale.ROOT))) + 8) g.drawString(font, counter, counterRight - font.width(counter), top + sectionY, GuildTheme.MUTED, false);
        else if (page == Page.MEMORY && search != null) search.setTooltip(Tooltip.create(counter));
        GuildTheme.card(g, left + cx, top + searchY, cw - 112, 18, -10071717, false);
        // List height: 3 * 48 - 2 = 142 for contracts, 7 * 24 - 2 = 166 for compact rows. The 2
        // pixels are the gap under the last card.
        int areaH = rows * rowHeight - 2;
        if (size == 0) {
            GuildTheme.card(g, left + cx, top + bodyY, listW, Math.max(50, areaH), GuildTheme.MUTED, false);
            // Limits the empty-state text to the lines that fit in the area, at least 2.
            wrap(g, tr(query.isBlank() ? "empty" : "no_results"), left + cx + 12, top + bodyY + 12, listW - 24, Math.max(2, areaH / 12 - 1), GuildTheme.MUTED);
        }
        // Clips cards to the list area. The finally releases the scissor even if drawing a row
        // fails.
        enableCanvasScissor(g, left + cx, top + bodyY, left + cx + listW, top + bodyY + areaH); try {
            // Splits the list width, minus 8 pixels for the scrollbar strip, into columns with
            // 6-pixel gaps. Example: two columns over 412 give (412 - 8 - 6) / 2 = 199.
            int columnW = (listW - 8 - (columns - 1) * 6) / columns;
            // Cell c sits in row c / columns and column c % columns. Entry indexes continue from
            // scroll and stop at the list size.
            for (int cell = 0; cell < rows * columns && scroll + cell < size; cell++) {
                // The selected card and the hovered card are both highlighted; hover counts only
                // the card, not the 2-pixel gap.
                int index = scroll + cell, y = top + bodyY + cell / columns * rowHeight, x = left + cx + cell % columns * (columnW + 6); String id = idAt(index); boolean hover = inside(mouseX, mouseY, x, y, columnW, rowHeight - 2);
                int accent = page == Page.MEMORY ? GuildTheme.VIOLET : page == Page.MARKET ? GuildTheme.GOLD : contracts().get(index).rarity().color();
                GuildTheme.card(g, x, y, columnW, rowHeight - 2, accent, id.equals(selected) || hover);
                String name, meta;
                if (page == Page.MARKET) { MarketOfferSnapshot o = offers().get(index); g.renderFakeItem(item(o.itemId()), x + 5, y + 3); name = item(o.itemId()).getHoverName().getString(); meta = o.purchased() ? tr("sold_out").getString() : o.quantity() + "x  |  " + o.priceAmount() + " " + o.currency().displayName().getString(); }
                else if (page == Page.MEMORY) { MemoryAbilitySnapshot a = abilities().get(index); renderMemoryIcon(g, a, x + 5, y + 3); name = a.displayName(); meta = a.cost() + " M-P  |  " + (a.memorized() ? tr("remembered").getString() : a.mastered() ? tr("mastered").getString() : tr("unmastered").getString()); }
                else { ContractSnapshot c = contracts().get(index); g.renderFakeItem(item(c.iconItemId()), x + 6, y + 15); name = contractName(c); meta = page == Page.ACTIVE ? c.progress() + "/" + c.requiredKills() + "  |  " + timer(c.expiresAt()) : "+" + number(c.adventureXpReward()) + " A-XP"; fitted(g, Component.literal(name), x + 28, y + 7, columnW - 38, GuildTheme.TEXT); fitted(g, Component.literal(category(c)), x + 28, y + 21, columnW - 38, accent); fitted(g, Component.literal(meta), x + 28, y + 34, columnW - 38, GuildTheme.MUTED); if (page == Page.ACTIVE && c.id().equals(profile().trackedContractId())) g.fill(x + columnW - 7, y + 6, x + columnW - 4, y + 9, GuildTheme.GOOD); continue; }
                // The compact layout for market and memory rows. Contract cards draw their three
                // text lines inside their own branch, which then skips this step.
                fitted(g, Component.literal(name), x + 28, y + 2, columnW - 38, GuildTheme.TEXT); fitted(g, Component.literal(meta), x + 28, y + 12, columnW - 38, GuildTheme.MUTED);
            }
        } finally { g.disableScissor(); }
        int actuallyVisible = rows * columns;
        // The scrollbar works in rows, so both the total and the offset are divided by columns.
        renderScrollbar(g, left + cx + listW - 3, top + bodyY, areaH, (size + columns - 1) / columns, rows, scroll / columns, GuildTheme.GOLD);
        if (detailW > 0) { int h = footerY - bodyY - 8; GuildTheme.card(g, left + detailX, top + bodyY, detailW, h, page == Page.MEMORY ? GuildTheme.VIOLET : GuildTheme.GOLD, false); renderDetailLines(g, details(), left + detailX + 10, top + bodyY + 9, detailW - 25, h - 18); }
        int rangeY = page == Page.BOARD ? top + footerY - 43 : top + footerY - 13;
        // Shows a 1-based range. Example: scroll 6, six visible cells and 11 entries give "7 to 11
        // of 11".
        if (size > 0) g.drawString(font, tr("range", scroll + 1, Math.min(size, scroll + actuallyVisible), size), left + cx, rangeY, GuildTheme.MUTED, false);
        if (page == Page.BOARD) {
            // Board footer shows instant refill for rankless players that have it, otherwise the
            // next replenish amount and its countdown; the locked notice overrides both.
            String refill = profile().rank() == AdventureRank.RANKLESS && profile().ranklessInstantRefill() ? tr("instant_refill").getString() : tr("refill_short", profile().boardReplenishAmount(), timer(profile().boardRefreshAt())).getString();
            if (boardLocked()) refill = tr("board_locked").getString();
            fitted(g, Component.literal(refill), left + cx + 178, top + footerY - 22, cw - 178, GuildTheme.MUTED);
        }
        // On the market, when fewer offers exist than the target, a note explaining the pool limit
        // is attached to the filter button.
        if (page == Page.MARKET && profile().marketOffers().size() < profile().marketOfferTarget() && filterButton != null) filterButton.setTooltip(Tooltip.create(tr("market_pool_limit")));
    }

    /**
     * Wraps the text to the width and draws one page of 12-pixel lines. This clamp is what bounds
     * the unclamped detailScroll increments from the wheel and keys.
     */
    private void renderDetailLines(GuiGraphics g, Component content, int x, int y, int w, int h) {
        List<FormattedCharSequence> lines = font.split(content, w); int visible = Math.max(1, h / 12);
        detailScroll = Math.clamp(detailScroll, 0, Math.max(0, lines.size() - visible));
        enableCanvasScissor(g, x, y, x + w, y + h); try { for (int i = 0; i < visible && detailScroll + i < lines.size(); i++) g.drawString(font, lines.get(detailScroll + i), x, y + i * 12, GuildTheme.TEXT, false); }
        finally { g.disableScissor(); }
        renderScrollbar(g, x + w + 4, y, h, lines.size(), visible, detailScroll, GuildTheme.VIOLET);
    }
    /**
     * Scissor coordinates are not transformed by the pose, so the panel-local box is mapped to
     * screen space with the same origin and scale. Floor and ceil round the box outward to whole
     * pixels.
     */
    private void enableCanvasScissor(GuiGraphics g, int x, int y, int maxX, int maxY) {
        g.enableScissor((int) Math.floor(originX + x * viewScale), (int) Math.floor(originY + y * viewScale), (int) Math.ceil(originX + maxX * viewScale), (int) Math.ceil(originY + maxY * viewScale));
    }
    /**
     * Leaves room for the topic column and the card's padding: 412 - 142 = 270 pixels of text.
     */
    private int guideTextWidth() { return cw - 142; }
    /**
     * Wraps again on every call, because the guide content can depend on the current profile.
     */
    private List<FormattedCharSequence> guideLines() { return font.split(GuildGuide.content(guideTopic, profile()), guideTextWidth()); }
    private int maxGuideScroll() { return Math.max(0, guideLines().size() - GUIDE_VISIBLE_LINES); }
    /**
     * Must name the same destination that openGuideDestination opens for each topic. Ranks and
     * mirror both lead to the profile page.
     */
    private String guideDestinationKey() { return switch (guideTopic) { case CONTRACTS -> "nav.board"; case RANKS, MIRROR -> "nav.profile"; case MARKET -> "nav.market"; case LEGACY -> "nav.legacy"; case MEMORY -> "nav.memory"; case TRACKER -> "hud_layout"; }; }
    private void openGuideDestination() { switch (guideTopic) { case CONTRACTS -> changePage(Page.BOARD); case RANKS, MIRROR -> changePage(Page.PROFILE); case MARKET -> changePage(Page.MARKET); case LEGACY -> changePage(Page.LEGACY); case MEMORY -> changePage(Page.MEMORY); case TRACKER -> minecraft.setScreen(new TrackerLayoutScreen(this)); } }
    private void renderGuide(GuiGraphics g) {
        fitted(g, tr("guide.subtitle"), left + cx, top + 96, cw, GuildTheme.MUTED);
        // Draws the topic card right of the topic buttons, with the title, a rule and the visible
        // slice of wrapped lines. It clamps guideScroll before drawing, in case the text got
        // shorter.
        int x = left + cx + 114, w = cw - 114; GuildTheme.card(g, x, top + 112, w, footerY - 121, GuildTheme.BLUE, false); fitted(g, guideTopic.title(), x + 12, top + 123, w - 24, GuildTheme.BLUE); g.fill(x + 12, top + 136, x + w - 12, top + 137, -12307644); List<FormattedCharSequence> lines = guideLines(); guideScroll = Math.clamp(guideScroll, 0, Math.max(0, lines.size() - GUIDE_VISIBLE_LINES)); enableCanvasScissor(g, x + 12, top + GUIDE_TEXT_Y, x + 12 + guideTextWidth(), top + GUIDE_TEXT_Y + GUIDE_VISIBLE_LINES * 12); try { for (int i = 0; i < GUIDE_VISIBLE_LINES && guideScroll + i < lines.size(); i++) g.drawString(font, lines.get(guideScroll + i), x + 12, top + GUIDE_TEXT_Y + i * 12, GuildTheme.TEXT, false); } finally { g.disableScissor(); } renderScrollbar(g, x + w - 8, top + GUIDE_TEXT_Y, GUIDE_VISIBLE_LINES * 12, lines.size(), GUIDE_VISIBLE_LINES, guideScroll, GuildTheme.BLUE); fitted(g, tr("guide.range", guideScroll + 1, Math.min(lines.size(), guideScroll + GUIDE_VISIBLE_LINES), lines.size()), x + 12, top + 290, w - 24, GuildTheme.MUTED);
    }

    /**
     * Builds the text for the side pane or details card, based on the page and the selected entry.
     * A stale selection yields an empty component.
     */
    private Component details() {
        if (selected.isBlank()) return tr("select_entry");
        // The condensed orb line appears only for that item and shows the player's remaining orb
        // purchases.
        if (page == Page.MARKET) { MarketOfferSnapshot o = selectedOffer(); return o == null ? Component.empty() : Component.empty().append(item(o.itemId()).getHoverName().copy().withStyle(ChatFormatting.BOLD)).append("\n\n").append(tr("market_quantity", o.quantity())).append("\n").append(tr("market_price", o.priceAmount(), o.currency().displayName())).append("\n").append(tr("market_stock", o.remainingPurchases(), o.purchaseLimit())).append("\n\n").append(tr("minimum_currency", o.currency().displayName())).append("\n\n").append(tr("market_rotation", timer(profile().marketRefreshAt()))).append(isOrb(o) ? "\n\n" + tr("orb_limit", profile().condensedOrbPurchasesRemaining()).getString() : "").append("\n\n").append(tr("confirm_purchase_hint")); }
        // Adds the blocked reason only when the ability carries a key, and a copy hint when
        // memoryGranted is set.
        if (page == Page.MEMORY) { MemoryAbilitySnapshot a = selectedAbility(); if (a == null) return Component.empty(); String reason = a.blockedReasonKey().isBlank() ? "" : Component.translatable(a.blockedReasonKey()).getString(); return Component.empty().append(Component.literal(a.displayName()).withStyle(ChatFormatting.BOLD)).append("\n" + a.classification() + "\n\n").append(tr("memory_cost", a.cost())).append("\n").append(tr("memory_capacity", profile().memoryProfile().usedCapacity(), profile().memoryProfile().capacity())).append("\n\n").append(tr(a.memorized() ? "memory_saved_hint" : "memory_hint")).append(reason.isBlank() ? "" : "\n\n" + reason).append(a.memoryGranted() ? "\n\n" + tr("memory_copy_hint").getString() : ""); }
        ContractSnapshot c = selectedContract(); if (c == null) return Component.empty();
        // The objective label follows the same type order as category(), except that delivery is
        // tested first. The EP reward shown includes the player's legacy EP bonus from adjustedEp.
        MutableComponent text = Component.empty().append(Component.literal(contractName(c)).withStyle(ChatFormatting.BOLD)).append("\n").append(Component.literal(category(c) + " | " + c.rarity().name()).withStyle(style -> style.withColor(c.rarity().color() & 0xFFFFFF))).append("\n\n").append(tr("objective." + (c.isDelivery() ? "delivery" : c.isSurvey() ? "survey" : c.isGathering() ? "gathering" : c.fieldExpedition() ? "expedition" : c.guildThreat() ? "threat" : "hunt"), c.requiredKills())).append("\n" + String.join(", ", targetNames(c))).append("\n\n").append(tr("dimension", pretty(c.recommendedDimensionId()))).append("\n").append(tr("minimum_rank", c.minimumRank().displayName())).append("\n\n").append(tr("rewards", number(c.adventureXpReward()), number(adjustedEp(c.epReward())))).append("\n").append(MarketCurrency.formatBronzeValue(c.bronzeCoinReward()));
        // Only accepted contracts show progress, expiry and the abandon penalty.
        if (page == Page.ACTIVE) text.append("\n\n").append(tr("progress", c.progress(), c.requiredKills())).append("\n").append(tr("expires", timer(c.expiresAt()))).append("\n\n").append(tr("abandon_penalty", profile().abandonmentPenalty()));
        // Expedition contracts show coordinates once the destination is ready, and a hint
        // otherwise.
        if (c.guildThreat()) text.append("\n\n").append(tr("threat_hint")); if (c.fieldExpedition()) text.append("\n\n").append(c.expeditionDestinationReady() ? tr("expedition_route", c.expeditionTargetX(), c.expeditionTargetY(), c.expeditionTargetZ()) : tr("expedition_hint")); if (page == Page.BOARD) text.append("\n\n").append(tr("accepted_terms_hint")); return text;
    }

    /**
     * Worked layout: y = top + 98 and careerH = max(44, (310 - 50 - 98) / 2) = 81. That makes py =
     * 189 and ph = 70, enough for both the prestige bar and the trial status line.
     */
    private void renderProfile(GuiGraphics g) {
        AdventureProfileSnapshot p = profile(); int y = top + searchY + 4, half = (cw - 10) / 2;
        int careerH = Math.max(44, (footerY - 50 - (y - top)) / 2);
        GuildTheme.card(g, left + cx, y, half, careerH, GuildTheme.GOLD, false); GuildTheme.card(g, left + cx + half + 10, y, cw - half - 10, careerH, GuildTheme.BLUE, false);
        fitted(g, tr("guild_career"), left + cx + 10, y + 9, half - 20, GuildTheme.GOLD); fitted(g, tr("completed", p.completedContracts()), left + cx + 10, y + 26, half - 20, GuildTheme.TEXT); if (careerH >= 54) fitted(g, tr("promotion_to", p.rank() == AdventureRank.SS ? p.rank().displayName() : p.rank().next().displayName()), left + cx + 10, y + 42, half - 20, GuildTheme.MUTED);
        fitted(g, tr("soul_progress"), left + cx + half + 20, y + 9, half - 20, GuildTheme.BLUE); fitted(g, tr("resets", p.resetCount()), left + cx + half + 20, y + 26, half - 20, GuildTheme.TEXT); if (careerH >= 54) fitted(g, tr("legacy_points", p.availableLegacyPoints(), p.totalLegacyPoints()), left + cx + half + 20, y + 42, half - 20, GuildTheme.MUTED);
        int py = y + careerH + 10, ph = footerY - 51 - py;
        // Ticks until the next wave round up to seconds, so 21 ticks show as 2. Wave 0 means the
        // trial is still preparing, and zero enemies left means an intermission before the next
        // wave, capped at TOTAL_WAVES.
        if (ph > 28) { GuildTheme.card(g, left + cx, py, cw, ph, GuildTheme.VIOLET, false); ReincarnationProgress r = p.reincarnationProgress(); fitted(g, tr("prestige", r.preset(), r.completedRequirementCount(), r.totalRequirementCount()), left + cx + 10, py + 9, cw - 20, GuildTheme.VIOLET); GuildTheme.progress(g, left + cx + 10, py + 25, cw - 20, (double) r.completedRequirementCount() / Math.max(1, r.totalRequirementCount()), GuildTheme.VIOLET); if (ph > 48) { RankTrialState t = p.rankTrialState(); long seconds = (Math.max(0, t.nextWaveAt() - gameTime()) + 19) / 20; String status = t.active() ? (t.wave() == 0 ? tr("promotion_preparing", seconds) : t.enemiesRemaining() == 0 ? tr("promotion_intermission", Math.min(RankTrialState.TOTAL_WAVES, t.wave() + 1), seconds) : tr("promotion_status", t.wave(), t.enemiesRemaining())).getString() : r.ready() ? tr("prestige_ready").getString() : tr("prestige_hint").getString(); fitted(g, Component.literal(status), left + cx + 10, py + 37, cw - 20, GuildTheme.MUTED); } }
    }

    /**
     * The card grid starts at top + 112, matching the invest button rows that init places.
     */
    private void renderLegacy(GuiGraphics g) {
        AdventureProfileSnapshot p = profile(); int y = top + 96; fitted(g, tr("legacy_points", p.availableLegacyPoints(), p.totalLegacyPoints()), left + cx, y, cw, GuildTheme.GOLD);
        int gridY = y + 16, colW = (cw - 10) / 2, cardH = 57;
        int[] accents = {GuildTheme.DANGER, GuildTheme.GOLD, GuildTheme.BLUE, GuildTheme.GOOD, GuildTheme.VIOLET, -3564067};
        // The bar fills as level / 35. HEALTH bonuses read in hit points and the other stats in
        // percent.
        for (LegacyStat stat : LegacyStat.values()) { int i = stat.ordinal(), x = left + cx + i % 2 * (colW + 10), cy = gridY + i / 2 * 62, level = p.legacyAllocations().level(stat); GuildTheme.card(g, x, cy, colW, cardH, accents[i], false); g.renderFakeItem(legacyIcon(stat), x + 7, cy + 7); fitted(g, Component.translatable(stat.nameKey()), x + 28, cy + 10, colW - 64, accents[i]); String unit = stat == LegacyStat.HEALTH ? " HP" : "%"; fitted(g, Component.literal("+" + stat.displayedBonus(level) + unit + "  |  " + level + "/35"), x + 7, cy + 26, colW - 44, GuildTheme.TEXT); fitted(g, tr(level >= LegacyStat.MAX_LEVEL ? "fully_invested" : "next_bonus", stat.displayedBonus(level + 1) + unit), x + 7, cy + 38, colW - 14, GuildTheme.MUTED); GuildTheme.progress(g, x + 7, cy + cardH - 7, colW - 14, level / 35.0, accents[i]); }
    }
    private static ItemStack legacyIcon(LegacyStat stat) { return new ItemStack(switch (stat) { case POWER -> Items.IRON_SWORD; case EP_GAIN -> Items.EXPERIENCE_BOTTLE; case MAGICULES -> Items.LAPIS_LAZULI; case HEALTH -> Items.APPLE; case SPIRITUAL_HEALTH -> Items.TOTEM_OF_UNDYING; case AURA -> Items.AMETHYST_SHARD; }); }

    /**
     * Returns at once if the action button is missing or disabled, so only an enabled button sends
     * anything.
     */
    private void performSelectedAction() {
        if (action == null || !action.active) return;
        // Accepting needs only the contract id; the server decides the outcome.
        if (page == Page.BOARD) { ContractSnapshot c = selectedContract(); if (c != null) send(new AcceptContractPayload(c.id())); }
        else if (page == Page.ACTIVE) { ContractSnapshot c = selectedContract(); if (c != null) send(c.isDelivery() ? new SubmitContractPayload(c.id()) : new TrackContractPayload(c.id())); }
        else if (page == Page.MARKET) confirmPurchase();
        else if (page == Page.MEMORY) { MemoryAbilitySnapshot a = selectedAbility(); if (a == null) return; if (a.memorized()) confirm(tr("forget_title"), tr("forget_warning", a.displayName()), () -> send(new ToggleMemoryAbilityPayload(MemoryAbilityAction.FORGET, a.kind(), a.abilityId()))); else send(new ToggleMemoryAbilityPayload(MemoryAbilityAction.SAVE, a.kind(), a.abilityId())); }
    }
    /**
     * Saves the market cycle and the offer's index when the dialog opens. The purchase is sent
     * only if, at confirm time, the cycle is unchanged and the same offer id still sits at that
     * index; otherwise nothing is sent.
     */
    private void confirmPurchase() {
        MarketOfferSnapshot o = selectedOffer(); if (o == null) return; long cycle = profile().marketCycle(); int index = profile().marketOffers().indexOf(o);
        confirm(tr("purchase_title"), tr("purchase_warning", o.quantity(), item(o.itemId()).getHoverName(), o.priceAmount(), o.currency().displayName()), () -> { if (profile().marketCycle() == cycle && index >= 0 && index < profile().marketOffers().size() && profile().marketOffers().get(index).offerId().equals(o.offerId())) send(new PurchaseMarketOfferPayload(cycle, index)); });
    }
    /**
     * Checks the lock again on click, so a stale enabled button can't open the dialog.
     */
    private void confirmReroll() { if (boardLocked()) return; confirm(tr("reroll_title"), tr("reroll_warning", profile().boardRerollLevelCost()), () -> send(new RerollContractBoardPayload())); }
    private void confirmAbandon() { ContractSnapshot c = selectedContract(); if (c != null) confirm(tr("abandon_title"), tr("abandon_warning", contractName(c), profile().abandonmentPenalty()), () -> send(new AbandonContractPayload(c.id()))); }
    /**
     * Forfeiting carries the trial's start time, so a confirmation left open after that trial
     * ended can't forfeit a newer one. Starting or forfeiting closes the screen.
     */
    private void confirmPromotionAction() {
        if (profile().rankTrialState().active()) { long startedAt = profile().rankTrialState().startedAt(); confirm(tr("forfeit_promotion_title"), tr("forfeit_promotion_warning"), () -> { if (profile().rankTrialState().active() && profile().rankTrialState().startedAt() == startedAt) { send(new ForfeitRankTrialPayload(startedAt)); minecraft.setScreen(null); } }); }
        else confirm(tr("promotion_title"), tr("promotion_warning"), () -> { send(new StartRankTrialPayload()); minecraft.setScreen(null); });
    }
    /**
     * Entering the mirror trial closes the screen after sending the request.
     */
    private void confirmMirror() { confirm(tr("mirror_title"), tr("mirror_warning"), () -> { send(new StartReincarnationTrialPayload()); minecraft.setScreen(null); }); }
    private void confirmRespec() { confirm(tr("respec_title"), tr("respec_warning", AdventurePlayerData.LEGACY_RESPEC_LEVEL_COST, AdventurePlayerData.LEGACY_RESPEC_STELLAR_COST), () -> send(new ResetLegacyAllocationsPayload())); }
    /**
     * Reopens this screen before running the action. setScreen runs init again, so the widgets
     * rebuild while page, selection and scroll fields keep their values.
     */
    private void confirm(Component title, Component warning, Runnable onConfirm) { minecraft.setScreen(new ConfirmScreen(yes -> { minecraft.setScreen(this); if (yes) onConfirm.run(); }, title, warning)); }
    /**
     * Needs a selection. It resets the text scroll and rebuilds into details mode.
     */
    private void openDetails() { if (!selected.isBlank()) { showingDetails = true; detailScroll = 0; init(); } }
    private static void send(CustomPacketPayload payload) { PacketDistributor.sendToServer(payload); }

    /**
     * Maps the click into panel space first, because the widgets and hit boxes all use panel
     * coordinates.
     */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        mouseX = localX(mouseX); mouseY = localY(mouseY);
        // If the click rebuilt the widgets (a page change runs init), the old focused widget is no
        // longer a child, so focus is cleared.
        if (super.mouseClicked(mouseX, mouseY, button)) { if (getFocused() != null && !children().contains(getFocused())) setFocused(null); return true; }
        // The 8-pixel hit strip covers the guide scrollbar, which renderGuide draws at cx + cw -
        // 8.
        if (button == 0 && page == Page.GUIDE && maxGuideScroll() > 0 && inside(mouseX, mouseY, cx + cw - 12, GUIDE_TEXT_Y, 8, GUIDE_VISIBLE_LINES * 12)) { draggingGuide = true; dragGuide(mouseY); return true; }
        if (button == 0 && isListPage() && !showingDetails && inside(mouseX, mouseY, cx, bodyY, listW, rows * rowHeight - 2)) {
            // The right-most 8 pixels of the list are the scrollbar strip, so a press there starts
            // a drag instead of selecting.
            if (mouseX >= cx + listW - 8) { draggingList = true; dragList(mouseY); return true; }
            int columnW = (listW - 8 - (columns - 1) * 6) / columns, col = (int) (mouseX - cx) / (columnW + 6);
            // A click in the 6-pixel gap between columns selects nothing. Example: with columnW
            // 199, an offset of 210 gives column 1 at 5 pixels in, which is inside the card.
            if (col >= columns || (mouseX - cx) % (columnW + 6) >= columnW) return false;
            int index = scroll + (int) (mouseY - bodyY) / rowHeight * columns + col;
            // A click in the 2-pixel gap under a card row also selects nothing.
            if ((mouseY - bodyY) % rowHeight >= rowHeight - 2) return false;
            // The sound plays only when the selection actually changes.
            if (index < listSize()) { setFocused(null); if (!selected.equals(idAt(index))) playSelectionSound(); selected = idAt(index); detailScroll = 0; refreshButtons(); return true; }
        }
        return false;
    }
    private void playSelectionSound() { if (minecraft != null && minecraft.player != null) minecraft.player.playSound(ModSounds.PROFILE_SELECT.get(), 0.45F, 1.0F); }
    /**
     * Uses the same thumb size as renderScrollbar, then maps the thumb's centre to a row. Example:
     * 6 rows, 3 visible, track 142 gives thumb 71; the fraction times 3 rounds to the top row,
     * times columns.
     */
    private void dragList(double y) { int count = (listSize() + columns - 1) / columns, track = rows * rowHeight - 2, thumb = Math.max(10, track * rows / Math.max(1, count)); double fraction = Math.clamp((y - top - bodyY - thumb / 2.0) / Math.max(1, track - thumb), 0.0, 1.0); scroll = (int) Math.round(fraction * Math.max(0, count - rows)) * columns; }
    /**
     * Drags are routed to the active scrollbar before the widgets. Deltas are divided by the scale
     * so widget drags move in panel units.
     */
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) { if (draggingGuide && button == 0) { dragGuide(localY(y)); return true; } if (draggingList && button == 0) { dragList(localY(y)); return true; } return super.mouseDragged(localX(x), localY(y), button, dx / viewScale, dy / viewScale); }
    /**
     * Same thumb maths as dragList, but in lines, with the result scaled to maxGuideScroll.
     */
    private void dragGuide(double y) { int count = guideLines().size(), track = GUIDE_VISIBLE_LINES * 12, thumb = Math.max(10, track * GUIDE_VISIBLE_LINES / Math.max(1, count)); double fraction = Math.clamp((y - GUIDE_TEXT_Y - thumb / 2.0) / Math.max(1, track - thumb), 0.0, 1.0); guideScroll = (int) Math.round(fraction * maxGuideScroll()); refreshButtons(); }
    @Override public boolean mouseReleased(double x, double y, int button) { draggingList = draggingGuide = false; return super.mouseReleased(localX(x), localY(y), button); }
    /**
     * A wheel notch moves the guide by 3 lines, detail text by 3 lines, and the list by two rows
     * of entries. The sign of the wheel value alone sets the direction.
     */
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        mouseX = localX(mouseX); mouseY = localY(mouseY);
        if (page == Page.GUIDE && inside(mouseX, mouseY, cx + 114, 112, cw - 114, footerY - 121)) { guideScroll = Math.clamp(guideScroll - (int) Math.signum(vertical) * 3, 0, maxGuideScroll()); refreshButtons(); return true; }
        if (isListPage()) { if (showingDetails && inside(mouseX, mouseY, cx, 99, cw, footerY - 108)) { detailScroll = Math.max(0, detailScroll - (int) Math.signum(vertical) * 3); return true; } if (detailW > 0 && inside(mouseX, mouseY, detailX, bodyY, detailW, footerY - bodyY)) { detailScroll = Math.max(0, detailScroll - (int) Math.signum(vertical) * 3); return true; } if (!showingDetails && inside(mouseX, mouseY, cx, bodyY, listW, rows * rowHeight)) { scroll = Math.clamp(scroll - (int) Math.signum(vertical) * columns * 2, 0, maxListScroll()); return true; } }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // On the guide page, key 268 jumps to the top, 269 to the end, 266 and 267 move by 12
        // lines, and 264 and 265 by one line, but only when nothing has focus.
        if (page == Page.GUIDE && (key == 266 || key == 267 || key == 268 || key == 269 || getFocused() == null && (key == 264 || key == 265))) { guideScroll = key == 268 ? 0 : key == 269 ? maxGuideScroll() : Math.clamp(guideScroll + (key == 267 ? 12 : key == 266 ? -12 : key == 264 ? 1 : -1), 0, maxGuideScroll()); refreshButtons(); return true; }
        // The first 256 press leaves the search field without closing the screen; a second one
        // falls through.
        if (key == 256 && search != null && search.isFocused()) { search.setFocused(false); return true; }
        // 256 in details mode goes back to the list instead of closing the screen.
        if (key == 256 && showingDetails) { showingDetails = false; init(); return true; }
        if ((search == null || !search.isFocused()) && isListPage()) {
            // In details mode, 266 and 267 scroll by 12 lines and 264 and 265 by one, with the
            // upper bound applied later by renderDetailLines. In list mode, 266 and 267 move by
            // one full page of cells.
            if (showingDetails) { if (key == 267 || key == 264) { detailScroll += key == 267 ? 12 : 1; return true; } if (key == 266 || key == 265) { detailScroll = Math.max(0, detailScroll - (key == 266 ? 12 : 1)); return true; } } else { if (key == 267) { scroll = Math.min(maxListScroll(), scroll + rows * columns); return true; } if (key == 266) { scroll = Math.max(0, scroll - rows * columns); return true; } }
            // Moves the selection: 264 and 265 move a whole row (columns entries), 262 and 263
            // move one entry only on two-column lists, 268 and 269 jump to the ends. Scroll then
            // follows so the selection stays visible. Example: index 7, two columns, three rows,
            // scroll 0 gives scroll (3 - 3 + 1) * 2 = 2.
            if (getFocused() == null && (key == 264 || key == 265 || key == 268 || key == 269 || columns > 1 && (key == 262 || key == 263)) && listSize() > 0) { int index = 0; for (int i = 0; i < listSize(); i++) if (idAt(i).equals(selected)) { index = i; break; } index = key == 268 ? 0 : key == 269 ? listSize() - 1 : Math.clamp(index + (key == 264 ? columns : key == 265 ? -columns : key == 262 ? 1 : -1), 0, listSize() - 1); selected = idAt(index); detailScroll = 0; if (index < scroll) scroll = index / columns * columns; else if (index >= scroll + rows * columns) scroll = (index / columns - rows + 1) * columns; refreshButtons(); return true; }
        }
        return super.keyPressed(key, scan, modifiers);
    }
    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Cuts text to fit maxWidth and appends "..."; a zero or negative width draws nothing.
     */
    private void fitted(GuiGraphics g, Component text, int x, int y, int maxWidth, int color) { if (maxWidth <= 0) return; String value = text.getString(); if (font.width(value) > maxWidth) value = font.plainSubstrByWidth(value, Math.max(1, maxWidth - font.width("..."))) + "..."; g.drawString(font, value, x, y, color, false); }
    /**
     * Wraps to at least 16 pixels and draws at most the given number of 12-pixel lines.
     */
    private void wrap(GuiGraphics g, Component text, int x, int y, int width, int maximum, int color) { List<FormattedCharSequence> lines = font.split(text, Math.max(16, width)); for (int i = 0; i < Math.min(maximum, lines.size()); i++) g.drawString(font, lines.get(i), x, y + i * 12, color, false); }
    /**
     * Half-open box test: the left and top edges are inside, the right and bottom edges are not.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) { return mx >= x && my >= y && mx < x + w && my < y + h; }
    /**
     * Drawn only when there is more content than fits. Example: 20 lines, 12 visible, height 144
     * give thumb 86; at offset 4 it sits (144 - 86) * 4 / 8 = 29 pixels down.
     */
    private static void renderScrollbar(GuiGraphics g, int x, int y, int height, int count, int visible, int offset, int color) { if (count > visible && height > 0) { g.fill(x, y, x + 2, y + height, -11979448); int thumb = Math.max(10, height * visible / count), position = (height - thumb) * offset / Math.max(1, count - visible); g.fill(x, y + position, x + 2, y + position + thumb, color); } }
    /**
     * An unparsable or unregistered id shows paper instead of failing.
     */
    private static ItemStack item(String id) { ResourceLocation location = ResourceLocation.tryParse(id); Item item = location == null ? Items.PAPER : BuiltInRegistries.ITEM.getOptional(location).orElse(Items.PAPER); return new ItemStack(item); }
    // Falls back to a readable form of the id when no translation exists.
    private String contractName(ContractSnapshot c) { String key = "contract.tensura_all_the_adventure." + c.id(); return I18n.exists(key) ? Component.translatable(key).getString() : pretty(c.id()); }
    /**
     * Type priority is threat, then expedition, delivery, survey, gathering, and hunt last. The
     * label keys reuse the filter translations.
     */
    private String category(ContractSnapshot c) { String value = c.guildThreat() ? "threats" : c.fieldExpedition() ? "expeditions" : c.isDelivery() ? "deliveries" : c.isSurvey() ? "survey" : c.isGathering() ? "gathering" : "hunts"; return tr("filter." + value).getString(); }
    /**
     * Resolves each id by the contract type: item names for deliveries, block names for gathering,
     * biome translation keys for surveys, and entity names otherwise. An unparsable id, or one
     * with no entry or key, falls back to pretty().
     */
    private List<String> targetNames(ContractSnapshot c) { List<String> ids = c.isDelivery() ? c.deliveryItemIds() : c.isSurvey() ? c.targetBiomeIds() : c.isGathering() ? c.targetBlockIds() : c.targetEntityIds(); return ids.stream().map(id -> { ResourceLocation location = ResourceLocation.tryParse(id); if (location == null) return pretty(id); if (c.isDelivery()) return item(id).getHoverName().getString(); if (c.isGathering()) return BuiltInRegistries.BLOCK.getOptional(location).map(b -> Component.translatable(b.getDescriptionId()).getString()).orElse(pretty(id)); if (c.isSurvey()) { String key = "biome." + location.getNamespace() + "." + location.getPath().replace('/', '.'); return I18n.exists(key) ? Component.translatable(key).getString() : pretty(id); } return BuiltInRegistries.ENTITY_TYPE.getOptional(location).map(t -> Component.translatable(t.getDescriptionId()).getString()).orElse(pretty(id)); }).toList(); }
    /**
     * Drops the namespace, turns underscores into spaces and capitalises the first letter:
     * "minecraft:iron_golem" becomes "Iron golem".
     */
    private static String pretty(String id) { String path = id.substring(id.indexOf(':') + 1).replace('_', ' '); if (path.isBlank()) return path; return Character.toUpperCase(path.charAt(0)) + path.substring(1); }
    /**
     * Without a loaded level, time reads as 0, so countdowns show the full remaining time.
     */
    private long gameTime() { return minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0L; }
    /**
     * Rounds remaining ticks up to whole seconds and never shows a negative value: 21 ticks give
     * 2s, an expired time gives 0s.
     */
    private String timer(long until) { long seconds = Math.max(0, (until - gameTime() + 19L) / 20L); return formatDuration(seconds); }
    /**
     * Under a minute shows seconds only. Whole minutes omit the seconds: 120 gives "2m" and 125
     * gives "2m 5s".
     */
    public static String formatDuration(long seconds) { return seconds < 60 ? seconds + "s" : seconds / 60 + "m" + (seconds % 60 == 0 ? "" : " " + seconds % 60 + "s"); }
    private static String number(long value) { return String.format(Locale.ROOT, "%,d", value); }
    /**
     * Adds the legacy EP bonus and never returns less than base. A non-finite bonus, or a sum that
     * would pass Long.MAX_VALUE, saturates to Long.MAX_VALUE. Example: base 1000 with a 0.15
     * fraction gives 1150.
     */
    private long adjustedEp(long base) { double bonus = base * LegacyStat.EP_GAIN.percentageFractionAtLevel(profile().legacyAllocations().epGain()); return !Double.isFinite(bonus) || bonus >= Long.MAX_VALUE - base ? Long.MAX_VALUE : Math.max(base, base + (long) Math.floor(bonus)); }
    /**
     * Offers for this item count against the profile's condensed orb purchase allowance.
     */
    private static boolean isOrb(MarketOfferSnapshot o) { return o.itemId().equals("tensura_all_the_adventure:condensed_orb_of_experience"); }
    /**
     * Uses the ability's texture when it has a parsable icon id, otherwise an item chosen by kind.
     */
    private static void renderMemoryIcon(GuiGraphics g, MemoryAbilitySnapshot ability, int x, int y) { ResourceLocation icon = ability.iconId().isBlank() ? null : ResourceLocation.tryParse(ability.iconId()); if (icon != null) g.blit(icon, x, y, 0, 0, 16, 16, 16, 16); else g.renderFakeItem(new ItemStack(ability.kind() == MemoryAbilityKind.MAGIC ? Items.AMETHYST_SHARD : Items.ENCHANTED_BOOK), x, y); }
    /**
     * A simple scrolling text screen used for the memory help. It returns to its parent on close
     * and never pauses the game.
     */
    private static final class EntryDetailsScreen extends Screen {
        private final Screen parent; private final Component text; private int left, top, pw, ph, offset;
        EntryDetailsScreen(Screen parent, Component text) { super(tr("memory_help")); this.parent = parent; this.text = text; }
        /**
         * Caps the panel at 410x360 and keeps 12 pixels of margin on small windows.
         */
        @Override protected void init() { pw = Math.min(410, width - 24); ph = Math.min(360, height - 24); left = (width - pw) / 2; top = (height - ph) / 2; addRenderableWidget(new GuildActionButton(left + pw / 2 - 45, top + ph - 28, 90, 20, tr("back"), b -> onClose(), GuildTheme.GOLD)); }
        /**
         * The offset is clamped here on each frame, which bounds the unclamped wheel changes in
         * mouseScrolled.
         */
        @Override public void renderBackground(GuiGraphics g, int mx, int my, float dt) { super.renderBackground(g, mx, my, dt); GuildTheme.panel(g, left, top, pw, ph); g.drawCenteredString(font, title, width / 2, top + 12, GuildTheme.GOLD); List<FormattedCharSequence> lines = font.split(text, pw - 32); int visible = Math.max(1, (ph - 76) / 12); offset = Math.clamp(offset, 0, Math.max(0, lines.size() - visible)); g.enableScissor(left + 10, top + 34, left + pw - 10, top + ph - 40); try { for (int i = 0; i < visible && offset + i < lines.size(); i++) g.drawString(font, lines.get(offset + i), left + 15, top + 36 + i * 12, GuildTheme.TEXT, false); } finally { g.disableScissor(); } GuildScreen.renderScrollbar(g, left + pw - 10, top + 36, ph - 76, lines.size(), visible, offset, GuildTheme.VIOLET); }
        /**
         * Always consumes the wheel event; three lines per notch.
         */
        @Override public boolean mouseScrolled(double x, double y, double h, double v) { offset = Math.max(0, offset - (int) Math.signum(v) * 3); return true; }
        @Override public void onClose() { minecraft.setScreen(parent); }
        @Override public boolean isPauseScreen() { return false; }
    }
}
