// Stand-in for Tensura's SimpleButton: a textured button (e.g. a sidebar tab) with an optional message and a tooltip.
package io.github.manasmods.tensura.client.screen.widgets;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class SimpleButton extends Button {
    private ResourceLocation texture;
    @Nullable
    private Component tooltip;
    private int uOffset;
    private int vOffset;

    public SimpleButton(int x, int y, int width, int height, ResourceLocation texture, @Nullable Component message, @Nullable Component tooltip,
            OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.texture = texture;
        this.tooltip = tooltip;
        if (tooltip != null) {
            setTooltip(Tooltip.create(tooltip));
        }
    }

    public void overrideUvOffset(int u, int v) {
        this.uOffset = u;
        this.vOffset = v;
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.blit(texture, getX(), getY(), uOffset, vOffset + (isHoveredOrFocused() ? height : 0), width, height);
    }
}
