/*
 * Shows the reincarnation requirements from the client's profile snapshot as a vertically
 * scrolling list of cards. Above the list are a completed-out-of-total summary line and a progress
 * bar. renderBackground recomputes the list's total height on every frame, and mouseScrolled
 * clamps the shared scroll offset against that value. The list is clipped to a scissor region, and
 * a scrollbar is drawn only when the content is taller than the viewport.
 */
package com.lanbetro.tensuraalltheadventure.client.screen;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.client.widget.GuildActionButton;
import com.lanbetro.tensuraalltheadventure.data.ReincarnationProgress;
import com.lanbetro.tensuraalltheadventure.prestige.RequirementStatus;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PrestigeChecklistScreen extends Screen {
    private final Screen parent;
    /**
     * This is the scroll distance in pixels. It always stays between 0 and totalHeight -
     * visibleHeight().
     */
    private int offset;
    private int panelWidth, panelHeight, left, top, totalHeight;

    public PrestigeChecklistScreen(Screen parent) {
        super(Component.translatable("screen.tensura_all_the_adventure.journal.requirements"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        panelWidth = Math.min(540, width - 24);
        panelHeight = Math.min(400, height - 24);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        addRenderableWidget(new GuildActionButton(width / 2 - 45, top + panelHeight - 28, 90, 20,
                Component.translatable("screen.tensura_all_the_adventure.journal.back"), button -> onClose(), GuildTheme.GOLD));
    }

    /**
     * The list viewport begins at top+62, and 112 px of the panel go to the header and the Back
     * button. For example, a 400 px panel leaves 288 px, and the viewport never shrinks below 24
     * px.
     */
    private int visibleHeight() {
        return Math.max(24, panelHeight - 112);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        GuildTheme.panel(g, left, top, panelWidth, panelHeight);
        ReincarnationProgress progress = ClientAdventureData.profile().reincarnationProgress();
        g.drawCenteredString(font, title, width / 2, top + 12, GuildTheme.GOLD);
        g.drawCenteredString(font, Component.translatable("screen.tensura_all_the_adventure.journal.prestige",
                        progress.preset(), progress.completedRequirementCount(), progress.totalRequirementCount()),
                width / 2, top + 29, GuildTheme.MUTED);
        GuildTheme.progress(g, left + 16, top + 46, panelWidth - 32,
                progress.completedRequirementCount() / (double) Math.max(1, progress.totalRequirementCount()), GuildTheme.VIOLET);

        totalHeight = 0;
        for (RequirementStatus requirement : progress.requirements())
            totalHeight += Math.max(34, font.split(Component.literal(requirement.label()), panelWidth - 66).size() * 11 + 18) + 6;
        // The offset is re-clamped here because totalHeight or the panel size may have changed
        // since the last scroll.
        offset = Math.clamp(offset, 0, Math.max(0, totalHeight - visibleHeight()));
        int y = top + 62 - offset;
        g.enableScissor(left + 12, top + 62, left + panelWidth - 12, top + 62 + visibleHeight());
        try {
            for (RequirementStatus requirement : progress.requirements()) {
                List<net.minecraft.util.FormattedCharSequence> lines = font.split(Component.literal(requirement.label()), panelWidth - 66);
                int h = Math.max(34, lines.size() * 11 + 18);
                // Complete requirements use GOOD. Incomplete trial requirements use VIOLET, and
                // all other incomplete ones use DANGER.
                int accent = requirement.complete() ? GuildTheme.GOOD : requirement.trial() ? GuildTheme.VIOLET : GuildTheme.DANGER;
                GuildTheme.card(g, left + 15, y, panelWidth - 36, h, accent, false);
                g.drawString(font, requirement.complete() ? "+" : "o", left + 24, y + 11, accent, false);
                for (int i = 0; i < lines.size(); i++) g.drawString(font, lines.get(i), left + 41, y + 9 + i * 11, GuildTheme.TEXT, false);
                y += h + 6;
            }
        } finally {
            g.disableScissor();
        }
        if (totalHeight > visibleHeight()) {
            // The thumb size is proportional to the viewport's share of the content, with a
            // minimum of 12 px. For example, 288 visible out of 576 total gives a 144 px thumb,
            // which moves through the remaining 144 px as offset goes from 0 to 288.
            int thumb = Math.max(12, visibleHeight() * visibleHeight() / totalHeight);
            int sy = top + 62 + (visibleHeight() - thumb) * offset / Math.max(1, totalHeight - visibleHeight());
            g.fill(left + panelWidth - 11, top + 62, left + panelWidth - 9, top + 62 + visibleHeight(), 0xFF493548);
            g.fill(left + panelWidth - 11, sy, left + panelWidth - 9, sy + thumb, GuildTheme.VIOLET);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Only the sign of the wheel delta is used, so each notch moves 28 px whatever its size.
        // totalHeight is the value from the last frame, so before the first frame it is 0 and the
        // offset stays at 0.
        offset = Math.clamp(offset - (int) Math.signum(vertical) * 28, 0, Math.max(0, totalHeight - visibleHeight()));
        return true;
    }

    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
