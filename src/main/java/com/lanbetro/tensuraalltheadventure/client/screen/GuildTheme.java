/*
 * Shared ARGB colors and three helpers that draw the guild screens' panels, cards and progress
 * bars onto a GuiGraphics.
 */
package com.lanbetro.tensuraalltheadventure.client.screen;

import net.minecraft.client.gui.GuiGraphics;

/** Centralized colors and panel primitives for the guild interface. */
public final class GuildTheme {
    public static final int TEXT = 0xFFEFE9DA, MUTED = 0xFFACA1B4,
            GOLD = 0xFFEAC77C, GOOD = 0xFF91D6AD, DANGER = 0xFFF08B8B,
            BLUE = 0xFF91CDE1, VIOLET = 0xFFC5AEF0;

    private GuildTheme() {}

    /**
     * Draws, in order, a shadow offset 3 right and 5 down, the gradient body, the border, a
     * highlight line just inside the top, and two 36-pixel gold strips 12 pixels in from each top
     * corner.
     */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x + 3, y + 5, x + w + 3, y + h + 5, 0x55000000);
        g.fillGradient(x, y, x + w, y + h, 0xF526202F, 0xF313141E);
        g.renderOutline(x, y, w, h, 0xFF77555F);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFFB18C59);
        g.fill(x + 12, y, x + 48, y + 1, GOLD);
        g.fill(x + w - 48, y, x + w - 12, y + 1, GOLD);
    }

    public static void card(GuiGraphics g, int x, int y, int w, int h,
                            int accent, boolean active) {
        g.fillGradient(x, y, x + w, y + h,
                active ? 0xFF3B293E : 0xFF25212E, 0xFF191923);
        g.renderOutline(x, y, w, h, active ? accent : 0xFF443344);
    }

    public static void progress(GuiGraphics g, int x, int y, int width,
                                double ratio, int color) {
        g.fill(x, y, x + width, y + 4, 0xFF12131D);
        // The ratio is clamped to 0..1; width 100 and ratio 0.456 fill 46 pixels, and a fill of 0
        // leaves only the dark track. Masking with 0xFEFEFE before the shift keeps bits from
        // spilling between channels, so 0xFF91CDE1 fades to 0xFF486670.
        int fill = (int) Math.round(width * Math.max(0, Math.min(1, ratio)));
        // Gradient from the color to a half-brightness version with the same alpha.
        if (fill > 0) g.fillGradient(x, y, x + fill, y + 4,
                color, color & 0xFF000000 | ((color & 0x00FEFEFE) >> 1));
    }
}
