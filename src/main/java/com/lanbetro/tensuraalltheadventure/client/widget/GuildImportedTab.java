/*
 * Wraps another widget and shows it as a 24x24 themed tab at this widget's position. Rendering
 * translates the pose so the delegate draws at its own coordinates but lands on the tab, and mouse
 * positions are mapped back into the delegate's bounds before being forwarded. Clicks, releases,
 * keys, focus and narration pass through to the delegate. For a SimpleButton drawn with the
 * right-tab texture, the texture is cleared for each render so only the themed card shows behind
 * its content, then restored.
 */
package com.lanbetro.tensuraalltheadventure.client.widget;

import com.lanbetro.tensuraalltheadventure.client.screen.GuildTheme;
import com.lanbetro.tensuraalltheadventure.mixin.client.SimpleButtonAccessor;

import io.github.manasmods.tensura.client.screen.widgets.SimpleButton;
import io.github.manasmods.tensura.util.client.ScreenHelper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class GuildImportedTab extends AbstractWidget {
    private final AbstractWidget delegate;
    /**
     * Cleared for good the first time a skinned render throws. From then on the delegate keeps its
     * texture.
     */
    private boolean skin = true;

    public GuildImportedTab(final AbstractWidget delegate) {
        // Takes the delegate's message as its own, substituting an empty component when the
        // delegate reports null.
        super(
                0,
                10,
                24,
                24,
                delegate.getMessage() == null ? Component.empty() : delegate.getMessage()
        );

        this.delegate = delegate;
    }

    public boolean represents(final String className) {
        // An exact class-name match, so a subclass of the named class does not count.
        return this.delegate.getClass().getName().equals(className);
    }

    public Component hoverText() {
        // Uses the SimpleButton's tooltip when it has visible text, and otherwise falls back to
        // the message copied at construction.
        if (this.delegate instanceof SimpleButton
                && this.delegate instanceof SimpleButtonAccessor accessor) {
            final Component tooltip = accessor.tensuraAdventure$getTooltip();

            if (tooltip != null && !tooltip.getString().isBlank()) {
                return tooltip;
            }
        }

        return this.getMessage();
    }

    // Maps a point on this 24x24 tab onto the delegate's own bounds.
    private double sourceX(final double mouseX) {
        // E.g. with the tab at x 100 and a delegate at x 300 that is 21 wide, mouse x 112 maps to
        // 300 + 12 * 21 / 24 = 310.5.
        return this.delegate.getX()
                + (mouseX - this.getX()) * this.delegate.getWidth() / 24.0;
    }

    private double sourceY(final double mouseY) {
        return this.delegate.getY()
                + (mouseY - this.getY()) * this.delegate.getHeight() / 24.0;
    }

    @Override
    protected void renderWidget(
            final GuiGraphics graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick
    ) {
        if (!this.delegate.visible) {
            return;
        }

        GuildTheme.card(
                graphics,
                this.getX(),
                this.getY(),
                24,
                24,
                this.isHoveredOrFocused()
                        ? GuildTheme.GOLD
                        : 0xFF66515B,
                this.isHoveredOrFocused()
        );

        // The delegate's horizontal inset inside the tab: 2 pixels for 21-wide delegates, 3 for
        // the named encyclopedia tab class, otherwise 0.
        int contentX = this.delegate.getWidth() == 21 ? 2 : 0;

        if (this.delegate.getClass().getName().equals(
                "com.lanbetro.tensuraencyclopedia.client.widget.EncyclopediaTabButton"
        )) {
            contentX = 3;
        }

        // Skins only a SimpleButton that still uses ScreenHelper.RIGHT_TAB, and only while
        // skinning has not been switched off.
        final SimpleButtonAccessor skinned = this.skin
                && this.delegate instanceof SimpleButton
                && this.delegate instanceof SimpleButtonAccessor accessor
                && ScreenHelper.RIGHT_TAB.equals(accessor.tensuraAdventure$getTexture())
                        ? accessor
                        : null;
        final ResourceLocation original =
                skinned == null ? null : skinned.tensuraAdventure$getTexture();

        // Paired with the pop in finally, so a throwing delegate cannot leave the translation on
        // the stack.
        graphics.pose().pushPose();

        try {
            // Subtracting the delegate's position makes its own drawing land on the tab. The y
            // term centres it, so a 20-tall delegate sits 2 pixels down.
            graphics.pose().translate(
                    this.getX() + contentX - this.delegate.getX(),
                    this.getY() + (24 - this.delegate.getHeight()) / 2.0F - this.delegate.getY(),
                    0.0F
            );

            if (skinned != null) {
                skinned.tensuraAdventure$setTexture(null);
            }

            try {
                this.delegate.render(
                        graphics,
                        (int) this.sourceX(mouseX),
                        (int) this.sourceY(mouseY),
                        partialTick
                );
            } catch (final RuntimeException exception) {
                // Failures from an unskinned delegate propagate unchanged.
                if (skinned == null) {
                    throw exception;
                }

                // The delegate can't render without its texture; stop skinning it and draw it as is.
                this.skin = false;
                skinned.tensuraAdventure$setTexture(original);

                this.delegate.render(
                        graphics,
                        (int) this.sourceX(mouseX),
                        (int) this.sourceY(mouseY),
                        partialTick
                );
            }
        } finally {
            // Puts the texture back after every render, so the delegate keeps its own texture
            // outside this method.
            if (skinned != null) {
                skinned.tensuraAdventure$setTexture(original);
            }

            graphics.pose().popPose();
        }
    }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        // The click reaches the delegate only when both widgets are visible, the delegate is
        // active and the point lies on this tab. The result is the delegate's own answer.
        return this.visible
                && this.delegate.visible
                && this.delegate.isActive()
                && this.isMouseOver(mouseX, mouseY)
                && this.delegate.mouseClicked(
                        this.sourceX(mouseX),
                        this.sourceY(mouseY),
                        button
                );
    }

    @Override
    public boolean mouseReleased(
            final double mouseX,
            final double mouseY,
            final int button
    ) {
        // Releases are forwarded without the visibility or bounds checks that clicks get.
        return this.delegate.mouseReleased(
                this.sourceX(mouseX),
                this.sourceY(mouseY),
                button
        );
    }

    @Override
    public void setFocused(final boolean focused) {
        super.setFocused(focused);
        // Mirrors focus so that the delegate, which receives the key presses, shares the tab's
        // focus state.
        this.delegate.setFocused(focused);
    }

    @Override
    public boolean keyPressed(
            final int key,
            final int scan,
            final int modifiers
    ) {
        return this.delegate.keyPressed(key, scan, modifiers);
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        this.delegate.updateNarration(output);
    }
}
