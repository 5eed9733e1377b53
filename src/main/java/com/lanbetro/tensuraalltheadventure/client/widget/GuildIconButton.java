/*
 * Draws a themed card button with a caller-supplied icon and, when the button is wider than 32
 * pixels, a clipped label beside it. Hover, focus or the caller-set selected flag switch the card
 * border and label to the accent colour; narrow selected buttons get an accent underline below
 * their bounds instead. When guildSound is set, a click plays the mod's profile-select sound in
 * place of the default.
 */
package com.lanbetro.tensuraalltheadventure.client.widget;

import com.lanbetro.tensuraalltheadventure.client.screen.GuildTheme;
import com.lanbetro.tensuraalltheadventure.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public final class GuildIconButton extends Button {
    private final Icon icon;
    private final int accent;
    private final boolean guildSound;
    private boolean selected;

    public GuildIconButton(
            final int x,
            final int y,
            final int width,
            final int height,
            final Component title,
            final OnPress onPress,
            final Icon icon,
            final int accent,
            final boolean guildSound
    ) {
        super(x, y, width, height, title, onPress, DEFAULT_NARRATION);

        this.icon = icon;
        this.accent = accent;
        this.guildSound = guildSound;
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
        // A local highlight state, separate from Button's own active field, which this method
        // never reads.
        final boolean active = this.selected || this.isHoveredOrFocused();

        GuildTheme.card(
                graphics,
                this.getX(),
                this.getY(),
                this.getWidth(),
                this.getHeight(),
                active ? this.accent : 0xFF66515B,
                active
        );

        // Wide buttons inset the icon 7 pixels to leave room for the label at x+29. Narrow ones
        // centre a 16-pixel icon, e.g. a width of 24 gives (24-16)/2 = 4.
        final int iconX = this.getX()
                + (this.getWidth() > 32 ? 7 : (this.getWidth() - 16) / 2);
        final int iconY = this.getY() + (this.getHeight() - 16) / 2;

        this.icon.draw(graphics, iconX, iconY);

        if (this.getWidth() > 32) {
            final Font font = Minecraft.getInstance().font;
            // The label starts 29 pixels in, so width - 34 leaves a 5-pixel right margin.
            final String title = font.plainSubstrByWidth(
                    this.getMessage().getString(),
                    this.getWidth() - 34
            );

            graphics.drawString(
                    font,
                    title,
                    this.getX() + 29,
                    this.getY() + (this.getHeight() - 8) / 2,
                    active ? this.accent : GuildTheme.TEXT,
                    false
            );
        }

        if (this.selected && this.getWidth() <= 32) {
            graphics.fill(
                    this.getX() + 6,
                    this.getY() + this.getHeight() + 2,
                    this.getX() + this.getWidth() - 6,
                    this.getY() + this.getHeight() + 3,
                    this.accent
            );
        }
    }

    @Override
    public void playDownSound(final SoundManager manager) {
        if (this.guildSound) {
            // forUI takes pitch then volume, so the sound plays at normal pitch and three-quarter
            // volume.
            manager.play(
                    SimpleSoundInstance.forUI(
                            ModSounds.PROFILE_SELECT.get(),
                            1.0F,
                            0.75F
                    )
            );
        } else {
            super.playDownSound(manager);
        }
    }

    @FunctionalInterface
    public interface Icon {
        void draw(GuiGraphics graphics, int x, int y);
    }
}
