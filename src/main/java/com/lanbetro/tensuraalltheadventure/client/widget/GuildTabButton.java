/*
 * A Tensura SimpleButton tab, 21 by 24 pixels, built with the right-tab texture. When unselected
 * it defers to SimpleButton's rendering; when selected it draws a wider region of the main GUI
 * texture. In both cases it then overlays the guild icon scaled to 16 pixels. Selection is fixed
 * at construction, so showing a change means creating a new button.
 */
package com.lanbetro.tensuraalltheadventure.client.widget;

import io.github.manasmods.tensura.client.screen.widgets.SimpleButton;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class GuildTabButton extends SimpleButton {
    private static final ResourceLocation RIGHT_TAB_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "tensura",
            "textures/gui/right_tab.png"
    );

    private static final ResourceLocation MAIN_GUI_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "tensura",
            "textures/gui/main/main_gui.png"
    );

    private static final ResourceLocation GUILD_ICON = ResourceLocation.fromNamespaceAndPath(
            "tensura_all_the_adventure",
            "textures/gui/guild_tab_icon.png"
    );

    private final boolean selected;

    public GuildTabButton(
            final int x,
            final int y,
            final boolean selected,
            final Button.OnPress onPress
    ) {
        super(
                x,
                y,
                21,
                24,
                RIGHT_TAB_TEXTURE,
                null,
                Component.translatable("tooltip.tensura_all_the_adventure.guild_tab"),
                onPress
        );

        this.selected = selected;
        this.overrideUvOffset(0, 0);
    }

    @Override
    public void renderWidget(
            final GuiGraphics graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick
    ) {
        if (this.selected) {
            // The selected region is 27 pixels wide and starts 4 pixels left of the button, so it
            // reaches 2 pixels past the right edge (x - 4 + 27 = x + 23).
            graphics.blit(MAIN_GUI_TEXTURE, this.getX() - 4, this.getY(), 229, 30, 27, 24);
        } else {
            super.renderWidget(graphics, mouseX, mouseY, partialTick);
        }

        graphics.pose().pushPose();
        // Half scale turns the 32x32 icon into 16x16, placed 2 pixels in and 4 pixels down.
        graphics.pose().translate(this.getX() + 2.0F, this.getY() + 4.0F, 0.0F);
        graphics.pose().scale(0.5F, 0.5F, 1.0F);
        graphics.blit(GUILD_ICON, 0, 0, 0.0F, 0.0F, 32, 32, 32, 32);
        graphics.pose().popPose();
    }
}
