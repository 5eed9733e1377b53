/*
 * Draws a flat text button whose gradient fill, outline and label colour follow states checked in
 * this order: inactive, selected, hovered or focused, then normal. The caller sets the selected
 * flag through selected(), while clicks and narration come unchanged from Button.
 */
package com.lanbetro.tensuraalltheadventure.client.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class GuildActionButton extends Button {
    private final int accent;
    /**
     * Set only through selected(). Pressing the button does not change it, so the caller must
     * clear it.
     */
    private boolean selected;

    public GuildActionButton(
            final int x,
            final int y,
            final int width,
            final int height,
            final Component title,
            final OnPress onPress,
            final int accent
    ) {
        super(x, y, width, height, title, onPress, DEFAULT_NARRATION);

        this.accent = accent;
    }

    public void selected(final boolean selected) {
        this.selected = selected;
    }

    @Override
    protected void renderWidget(
            final GuiGraphics graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick
    ) {
        final int x = this.getX();
        final int y = this.getY();
        final int width = this.getWidth();
        final int height = this.getHeight();
        final boolean highlighted = this.isHoveredOrFocused();
        final int start = !this.active
                ? 0xFF1A1921
                : this.selected
                    ? 0xFF502938
                    : highlighted
                        ? 0xFF3C2C3B
                        : 0xFF25202C;
        // Subtracts 4 from red and 3 from green and blue for the bottom of the gradient, e.g.
        // 0xFF25202C becomes 0xFF211D29. None of the start colours here has a channel small enough
        // to borrow from the next one.
        final int end = start - 0x040303;

        graphics.fillGradient(x, y, x + width, y + height, start, end);
        graphics.renderOutline(
                x,
                y,
                width,
                height,
                !this.active
                        ? 0xFF38303D
                        : this.selected || highlighted
                            ? this.accent
                            : 0xFF594452
        );

        final Font font = Minecraft.getInstance().font;
        // Cuts the label to fit 10 pixels inside the width. Math.max keeps the limit at least 1
        // when the button is 10 pixels wide or less.
        final String label = font.plainSubstrByWidth(this.getMessage().getString(), Math.max(1, width - 10));

        // Centres an 8-pixel line vertically, so a height of 20 puts the text 6 pixels down.
        graphics.drawCenteredString(
                font,
                label,
                x + width / 2,
                y + (height - 8) / 2,
                !this.active
                        ? 0xFF756C7B
                        : this.selected || highlighted
                            ? this.accent
                            : 0xFFE6DFCF
        );
    }
}
