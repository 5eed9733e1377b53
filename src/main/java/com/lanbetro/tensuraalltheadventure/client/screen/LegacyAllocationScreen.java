/*
 * Shows a screen for spending Reincarnation Legacy points across the LegacyStat values, laid out
 * as two columns of cards with up to three rows. Each card's "+1" button sends an
 * AllocateLegacyPointPayload to the server. The Respec button sends a
 * ResetLegacyAllocationsPayload, but only after a confirmation screen. Every frame, the labels and
 * button states are rebuilt from ClientAdventureData.profile(), so they follow each new snapshot
 * the client receives. Closing the screen returns to the screen that opened it.
 */
package com.lanbetro.tensuraalltheadventure.client.screen;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.client.widget.GuildActionButton;
import com.lanbetro.tensuraalltheadventure.data.AdventureProfileSnapshot;
import com.lanbetro.tensuraalltheadventure.data.LegacyStat;
import com.lanbetro.tensuraalltheadventure.network.AllocateLegacyPointPayload;
import com.lanbetro.tensuraalltheadventure.network.ResetLegacyAllocationsPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The invest and ACCENTS arrays each hold six entries, indexed by stat ordinal, so every
 * LegacyStat ordinal must stay below six.
 */
public final class LegacyAllocationScreen extends Screen {
    private final Screen parent;
    /**
     * If non-null, this stat's "+1" button takes the initial focus.
     */
    private final LegacyStat selected;
    private final Button[] invest = new Button[6];
    private Button respec;
    /**
     * These layout values are computed in init and reused by renderBackground and render, which
     * repeat the same card position formula.
     */
    private int left, top, panelWidth, panelHeight, cardWidth, cardHeight;

    private static final int[] ACCENTS = {
            0xFFE39B83, 0xFFFFD778, 0xFF80BFFF, 0xFFF296AC, 0xFF7DD7DB, 0xFFC6A3EE
    };

    public LegacyAllocationScreen(Screen parent, LegacyStat selected) {
        super(Component.literal("Reincarnation Legacy"));
        this.parent = parent;
        this.selected = selected;
    }

    @Override
    protected void init() {
        panelWidth = Math.min(520, width - 24);
        panelHeight = Math.min(320, height - 24);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        // There are two columns with 10 px gutters, and the 85 px taken for header and footer
        // leaves room for three rows. For example, with a 520x320 panel each card is (520-30)/2 =
        // 245 wide and (320-85)/3 = 78 tall.
        cardWidth = (panelWidth - 30) / 2;
        cardHeight = (panelHeight - 85) / 3;
        for (LegacyStat stat : LegacyStat.values()) {
            int i = stat.ordinal();
            // The ordinal picks the column (i % 2) and the row (i / 2). For example, ordinal 3
            // sits in column 1, row 1, at x = left+265 and y = top+132 with 245x78 cards.
            int x = left + 10 + (i % 2) * (cardWidth + 10);
            int y = top + 49 + (i / 2) * (cardHeight + 5);
            // The 23 px button ends 4 px inside the card's right edge and is centred vertically,
            // but never less than 3 px from the card top. The lambda captures the stat, so each
            // button always names its own stat to the server.
            invest[i] = addRenderableWidget(new GuildActionButton(x + cardWidth - 27, y + Math.max(3, (cardHeight - 20) / 2),
                    23, 20, Component.literal("+1"), b -> PacketDistributor.sendToServer(new AllocateLegacyPointPayload(stat.serializedName())),
                    ACCENTS[i]));
            invest[i].setTooltip(Tooltip.create(Component.literal("Spend 1 LP on ").append(Component.translatable(stat.nameKey()))));
        }
        respec = addRenderableWidget(new GuildActionButton(left + 10, top + panelHeight - 25, 80, 20,
                Component.literal("Respec..."), b -> confirmRespec(), GuildTheme.GOLD));
        respec.setTooltip(Tooltip.create(Component.literal("Returns all allocated points. Costs 100 Minecraft levels and 5 Stellar Gold Coins.")));
        addRenderableWidget(new GuildActionButton(left + panelWidth - 90, top + panelHeight - 25, 80, 20,
                Component.literal("Done"), b -> onClose(), GuildTheme.GOLD));
        // This runs after the buttons exist, so the initial active state is already right before
        // the first frame.
        refreshButtons();
        if (selected != null) setInitialFocus(invest[selected.ordinal()]);
    }

    private void refreshButtons() {
        AdventureProfileSnapshot profile = ClientAdventureData.profile();
        for (LegacyStat stat : LegacyStat.values()) {
            // MAX_LEVEL is the per-stat cap, also used in renderBackground and render. This only greys
            // buttons on the client; the server still receives and decides each request.
            invest[stat.ordinal()].active = profile.availableLegacyPoints() > 0
                    && profile.legacyAllocations().level(stat) < LegacyStat.MAX_LEVEL;
        }
        // Respec is only enabled when at least one point is allocated.
        respec.active = profile.legacyAllocations().totalAllocated() > 0;
    }

    private void confirmRespec() {
        if (minecraft == null) return;
        // Both answers come back to this same screen instance, so the parent it returns to on
        // close is kept.
        minecraft.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) PacketDistributor.sendToServer(new ResetLegacyAllocationsPayload());
            minecraft.setScreen(this);
        }, Component.literal("Reset Legacy allocations?"),
                Component.literal("Return all allocated LP for 100 Minecraft levels and 5 Stellar Gold Coins. Permanent earned points are kept.")));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // This is called every frame so the button states follow profile updates while the screen
        // stays open.
        refreshButtons();
        AdventureProfileSnapshot profile = ClientAdventureData.profile();
        GuildTheme.panel(g, left, top, panelWidth, panelHeight);
        g.drawCenteredString(font, title, left + panelWidth / 2, top + 10, 0xFFFFDE91);
        String totals = "Available: " + profile.availableLegacyPoints()
                + " LP   |   Invested: " + profile.legacyAllocations().totalAllocated()
                + "   |   Earned: " + profile.totalLegacyPoints();
        fitted(g, Component.literal(totals), left + 12, top + 28, panelWidth - 24, 0.85F, 0xFFDCCFB7);
        g.fill(left + 10, top + 42, left + panelWidth - 10, top + 43, 0xFF60424D);

        for (LegacyStat stat : LegacyStat.values()) {
            int i = stat.ordinal();
            int level = profile.legacyAllocations().level(stat);
            int x = left + 10 + (i % 2) * (cardWidth + 10);
            int y = top + 49 + (i / 2) * (cardHeight + 5);
            // The hover test covers the whole card, including the button, and only changes the
            // card's highlight.
            boolean hover = mouseX >= x && mouseX < x + cardWidth && mouseY >= y && mouseY < y + cardHeight;
            GuildTheme.card(g, x, y, cardWidth, cardHeight, ACCENTS[i], hover);
            fitted(g, Component.translatable(stat.nameKey()), x + 6, y + 4, cardWidth - 37, 0.82F, ACCENTS[i]);
            // Only HEALTH is shown as flat HP; every other stat is shown as a percentage.
            String unit = stat == LegacyStat.HEALTH ? " HP" : "%";
            String bonus = "+" + stat.displayedBonus(level) + unit + "   " + level + "/35";
            fitted(g, Component.literal(bonus), x + 6, y + 14, cardWidth - 38, 0.72F, 0xFFF3E8D5);
            String next = level >= LegacyStat.MAX_LEVEL ? "Fully invested"
                    : "Next: +" + stat.displayedBonus(level + 1) + unit;
            // The "Next" line is drawn only when the card is at least 40 px tall, so it does not
            // collide with the progress bar at y + cardHeight - 9.
            if (cardHeight >= 40) fitted(g, Component.literal(next), x + 6, y + 24, cardWidth - 38, 0.62F, 0xFFBBB0C4);

            int track = cardWidth - 38;
            GuildTheme.progress(g, x + 6, y + cardHeight - 9, track, level / 35.0, ACCENTS[i]);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        for (LegacyStat stat : LegacyStat.values()) {
            int i = stat.ordinal();
            int x = left + 10 + (i % 2) * (cardWidth + 10);
            int y = top + 49 + (i / 2) * (cardHeight + 5);
            // The hover area stops 28 px before the card's right edge, which leaves out the "+1"
            // button, so its own tooltip is not covered by the effect tooltip.
            if (mouseX >= x && mouseX < x + cardWidth - 28 && mouseY >= y && mouseY < y + cardHeight) {
                int level = ClientAdventureData.profile().legacyAllocations().level(stat);
                Component text = Component.translatable(stat.effectKey(), stat.displayedBonus(level));
                // The second line, with the next-point effect, is added only while the stat is
                // below MAX_LEVEL.
                if (level < LegacyStat.MAX_LEVEL) text = text.copy().append("\nNext point: ")
                        .append(Component.translatable(stat.effectKey(), stat.displayedBonus(level + 1)));
                g.renderTooltip(font, font.split(text, Math.min(240, width - 24)), mouseX, mouseY);
            }
        }
    }

    private void fitted(GuiGraphics g, Component text, int x, int y, int maxWidth, float preferred, int color) {
        // The scale is the preferred size unless the text would overflow maxWidth. For example,
        // 300 px of text in 150 px at 0.85 preferred gives 0.5. Math.max(1, …) avoids dividing by
        // zero for empty text.
        float scale = Math.min(preferred, maxWidth / (float) Math.max(1, font.width(text)));
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1.0F);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
