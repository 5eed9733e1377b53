/*
 * Lets the player position and configure the HUD tracker by dragging a scaled 220x116 preview
 * card. Buttons choose the screen anchor, toggle the tracker and HUD avoidance, and step the
 * scale, all writing straight into GuildClientConfig. The stored TRACKER_X and TRACKER_Y are
 * distances from the anchored edges. placePreview turns them into screen coordinates, and
 * mouseDragged turns a dragged position back into them. Rectangles reserved by HudAvoidance are
 * outlined so the player can see what to avoid. The config spec is saved when the screen closes.
 */
package com.lanbetro.tensuraalltheadventure.client.screen;

import com.lanbetro.tensuraalltheadventure.client.HudAvoidance;
import com.lanbetro.tensuraalltheadventure.client.widget.GuildActionButton;
import com.lanbetro.tensuraalltheadventure.config.GuildClientConfig;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TrackerLayoutScreen extends Screen {
    private final Screen parent;
    /**
     * dragX and dragY are the cursor's offset inside the preview when the drag started, so the
     * card does not jump to the cursor.
     */
    private int previewX, previewY, previewW, previewH, dragX, dragY;
    private boolean dragging;
    private float previewScale;
    private GuildActionButton enabled; private GuildActionButton avoidance;

    public TrackerLayoutScreen(Screen parent) {
        super(tr("hud_title"));
        this.parent = parent;
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("screen.tensura_all_the_adventure.journal." + key, args);
    }

    @Override
    protected void init() {
        // Anchor buttons call init() directly to refresh their selected state, so old widgets must
        // be cleared first, and any focus or drag state from them must be reset.
        clearWidgets();    setFocused(null);
        setDragging(false);
        dragging = false;

        int total = Math.min(520, width - 16);
        int left = (width - total) / 2;
        addRenderableWidget(new GuildActionButton(left, height - 27, 64, 20,
                tr("done"), b -> onClose(), GuildTheme.GOLD));
        // Each anchor button gets a quarter of the width to the right of the 72 px Done area, with
        // a minimum of 38 px.
        int anchorW = Math.max(38, (total - 78) / 4);
        int i = 0;
        for (GuildClientConfig.TrackerAnchor anchor : GuildClientConfig.TrackerAnchor.values()) {
            GuildActionButton button = new GuildActionButton(left + 72 + i * anchorW, height - 27, anchorW - 3, 20,
                    tr("anchor." + anchor.name().toLowerCase(Locale.ROOT)), b -> {
                        // A new anchor resets the offsets and top clearance to zero, so the
                        // tracker snaps into the new corner instead of keeping offsets measured
                        // from the old edges.
                        GuildClientConfig.TRACKER_ANCHOR.set(anchor);
                        GuildClientConfig.TRACKER_X.set(0);
                        GuildClientConfig.TRACKER_Y.set(0);
                        GuildClientConfig.TRACKER_TOP_CLEARANCE.set(0);
                        placePreview();
                        init();
                    }, GuildTheme.GOLD);
            button.selected(GuildClientConfig.TRACKER_ANCHOR.get() == anchor);
            addRenderableWidget(button);
            i++;
        }
        enabled = addRenderableWidget(new GuildActionButton(left, 45, Math.min(150, total / 2 - 4), 20, tr(
                GuildClientConfig.TRACKER_ENABLED.get() ? "tracker_on" : "tracker_off"), b -> {
                    GuildClientConfig.TRACKER_ENABLED.set(!GuildClientConfig.TRACKER_ENABLED.get());
                    enabled.setMessage(tr(GuildClientConfig.TRACKER_ENABLED.get() ? "tracker_on" : "tracker_off"));
                }, GuildTheme.GOLD));
        avoidance = addRenderableWidget(new GuildActionButton(left + Math.min(158, total / 2 + 4), 45,
                Math.min(190, total / 2 - 4), 20,
                tr(GuildClientConfig.AVOID_TENSURA_HUD.get() ? "avoidance_on" : "avoidance_off"), b -> {
                    GuildClientConfig.AVOID_TENSURA_HUD.set(!GuildClientConfig.AVOID_TENSURA_HUD.get());
                    avoidance.setMessage(tr(GuildClientConfig.AVOID_TENSURA_HUD.get() ? "avoidance_on" : "avoidance_off"));
                }, GuildTheme.BLUE));
        avoidance.setTooltip(Tooltip.create(tr("avoidance_hint")));
        addRenderableWidget(new GuildActionButton(left, 70, 52, 18, Component.literal("-"), b -> changeScale(-.05), GuildTheme.BLUE));
        addRenderableWidget(new GuildActionButton(left + 58, 70, 52, 18, Component.literal("+"), b -> changeScale(.05), GuildTheme.BLUE));
        placePreview();
    }

    private void changeScale(double delta) {
        // The scale stays between 0.50 and 1.50 and changes in 0.05 steps.
        GuildClientConfig.TRACKER_SCALE.set(Math.clamp(GuildClientConfig.TRACKER_SCALE.get() + delta, .50, 1.50));
        placePreview();
    }

    private void placePreview() {
        float scale = GuildClientConfig.TRACKER_SCALE.get().floatValue();
        // The preview shrinks when needed to fit the screen width and the height left after the
        // 135 px of controls, but never below 0.10. For example, on a 320x240 screen the limits
        // are 1.4 and about 0.905, so a configured 1.0 gives 0.905 and a 200x106 preview.
        previewScale = Math.max(.10F, Math.min(scale,
                Math.min((width - 12) / 220.0F, (height - 135) / 116.0F)));
        previewW = (int) Math.ceil(220.0F * previewScale);
        previewH = (int) Math.ceil(116.0F * previewScale);
        // The anchor's enum name decides which edges the offsets are measured from: names ending
        // in RIGHT measure X from the right, and names starting with BOTTOM measure Y from the
        // bottom.
        boolean right = GuildClientConfig.TRACKER_ANCHOR.get().name().endsWith("RIGHT");
        boolean bottom = GuildClientConfig.TRACKER_ANCHOR.get().name().startsWith("BOTTOM");
        previewX = right ? width - previewW - GuildClientConfig.TRACKER_X.get() : GuildClientConfig.TRACKER_X.get();
        previewY = bottom ? height - previewH - GuildClientConfig.TRACKER_Y.get()
                : Math.max(GuildClientConfig.TRACKER_Y.get(), GuildClientConfig.TRACKER_TOP_CLEARANCE.get());
        // The preview is clamped onto the screen, so a stored offset larger than the screen still
        // shows the preview.
        previewX = Math.clamp(previewX, 0, Math.max(0, width - previewW));
        previewY = Math.clamp(previewY, 0, Math.max(0, height - previewH));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        List<net.minecraft.util.FormattedCharSequence> hint = font.split(
                tr("hud_drag_hint"), Math.max(16, width - 16));
        // The header band grows from 36 to 42 px when the hint wraps, and at most two hint lines
        // are drawn.
        g.fill(0, 0, width, hint.size() > 1 ? 42 : 36, 0xD0141420);
        g.drawCenteredString(font, title, width / 2, 8, GuildTheme.GOLD);
        for (int i = 0; i < Math.min(2, hint.size()); i++) {
            g.drawString(font, hint.get(i), (width - font.width(hint.get(i))) / 2, 22 + i * 10, GuildTheme.MUTED, false);
        }
        for (int[] r : HudAvoidance.reserved(width, height))
            g.renderOutline(r[0], r[1], r[2], r[3], 0x996695B2);

        g.pose().pushPose();
        try {
            g.pose().translate(previewX, previewY, 0);
            g.pose().scale(previewScale, previewScale, 1.0F);
            GuildTheme.card(g, 0, 0, 220, 116, GuildTheme.GOLD, true);
            g.drawString(font, Component.translatable("hud.tensura_all_the_adventure.journal"), 9, 9, GuildTheme.GOLD, false);
            g.drawString(font, font.plainSubstrByWidth(tr("hud_sample").getString(), 200), 9, 28, GuildTheme.TEXT, false);
            g.drawString(font, font.plainSubstrByWidth(tr("hud_direction").getString(), 200), 9, 43, GuildTheme.MUTED, false);
            GuildTheme.progress(g, 9, 98, 202, 0.45, GuildTheme.GOOD);
        } finally {
            g.pose().popPose();
        }

        // The scale label's x repeats init's left computation, so the label sits 119 px in from
        // it, just right of the "-" and "+" buttons.
        g.drawString(font, tr("hud_scale", Math.round(GuildClientConfig.TRACKER_SCALE.get() * 100)),
                (width - Math.min(520, width - 16)) / 2 + 119, 75, GuildTheme.BLUE, false);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (super.mouseClicked(x, y, button)) {
            // An anchor button rebuilds the widgets, so the focused button may no longer be a
            // child, and focus is cleared then.
            if (getFocused() != null && !children().contains(getFocused())) setFocused(null);
            return true;
        }
        // Dragging starts only with the left button pressed inside the preview, and only when no
        // widget took the click.
        if (button == 0 && x >= previewX && x < previewX + previewW && y >= previewY && y < previewY + previewH) {
            dragging = true; dragX = (int) x - previewX; dragY = (int) y - previewY; return true; }
        return false;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (dragging && button == 0) {
            previewX = Math.clamp((int) x - dragX, 0, Math.max(0, width - previewW));
            previewY = Math.clamp((int) y - dragY, 0, Math.max(0, height - previewH));
            boolean right = GuildClientConfig.TRACKER_ANCHOR.get().name().endsWith("RIGHT");
            boolean bottom = GuildClientConfig.TRACKER_ANCHOR.get().name().startsWith("BOTTOM");
            // The dragged position is turned back into distances from the anchored edges, which is
            // the reverse of placePreview.
            GuildClientConfig.TRACKER_X.set(Math.max(0, right ? width - previewX - previewW : previewX));
            GuildClientConfig.TRACKER_Y.set(Math.max(0, bottom ? height - previewY - previewH : previewY));
            // For top anchors, the clearance is lowered to the new top whenever the preview is
            // dragged above it, so placePreview reproduces the dragged position.
            if (!bottom) GuildClientConfig.TRACKER_TOP_CLEARANCE.set(
                    Math.min(GuildClientConfig.TRACKER_TOP_CLEARANCE.get(), previewY));
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) { dragging = false; return super.mouseReleased(x, y, button); }
    /**
     * The config values are set live while editing, and are saved to disk here on close.
     */
    @Override public void onClose() { GuildClientConfig.SPEC.save(); minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
