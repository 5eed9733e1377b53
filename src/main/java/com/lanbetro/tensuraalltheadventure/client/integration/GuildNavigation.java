/*
 * Collects the visible, active sidebar tab widgets of a native Tensura screen so another screen
 * can show the same navigation. The given parent is reused only when it is a native Tensura screen
 * of exactly the requested size; otherwise a fresh MainScreen is initialised at that size and its
 * children are scanned instead. A widget is kept when it is tab-sized and overlaps the
 * right-column rectangle of slot 2, 3 or 4, except for Guild tabs and the Coming Soon placeholder.
 * A runtime or linkage error ends the scan, and the widgets gathered so far are returned.
 */
package com.lanbetro.tensuraalltheadventure.client.integration;

import com.lanbetro.tensuraalltheadventure.TensuraAllTheAdventure;
import com.lanbetro.tensuraalltheadventure.client.widget.GuildTabButton;
import com.lanbetro.tensuraalltheadventure.config.SidebarSlot;
import com.lanbetro.tensuraalltheadventure.mixin.client.SimpleScreenAccessor;

import io.github.manasmods.tensura.client.screen.MainScreen;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

/** Captures the native sidebar tabs of a Tensura screen, skipping the Coming Soon placeholder. */
public final class GuildNavigation {
    private GuildNavigation() {
    }

    public static List<AbstractWidget> capture(@Nullable Screen parent, Minecraft minecraft, int width, int height) {
        List<AbstractWidget> result = new ArrayList<>();
        // Without a player nothing is scanned and the list stays empty.
        if (minecraft.player == null) return result;
        try {
            Screen source = parent;
            // Widget positions depend on the screen size, so a parent of another size would give
            // coordinates that don't match the requested layout.
            if (source == null || !TensuraMenuIntegration.isNativeTensuraScreen(source)
                    || source.width != width || source.height != height) {
                source = new MainScreen();
                source.init(minecraft, width, height);
            }
            SimpleScreenAccessor dimensions = (SimpleScreenAccessor) source;
            // This uses the same centring as the native screen: for example, width 400 and image
            // width 256 give left 72.
            int left = (width - dimensions.tensuraAdventure$getImageWidth()) / 2;
            int top = (height - dimensions.tensuraAdventure$getImageHeight()) / 2;

            for (GuiEventListener listener : source.children()) {
                if (!(listener instanceof AbstractWidget widget)) continue;
                if (!widget.visible || !widget.active
                        || widget instanceof GuildTabButton
                        || widget.getWidth() > 32 || widget.getHeight() > 26) continue;
                for (SidebarSlot slot : List.of(SidebarSlot.SLOT_2, SidebarSlot.SLOT_3, SidebarSlot.SLOT_4)) {
                    int x = left + 233;
                    int y = top + slot.yOffset();
                    // This is the same overlap test as TensuraMenuIntegration.overlaps with a
                    // 21x24 tab rectangle. Slot 1 is never checked.
                    if (widget.getX() < x + 21 && widget.getX() + widget.getWidth() > x
                            && widget.getY() < y + 24 && widget.getY() + widget.getHeight() > y) {
                        // The native Coming Soon placeholder is left out; other tabs in the slot are kept.
                        if (!TensuraMenuIntegration.isNativeComingSoonPlaceholder(widget)) {
                            result.add(widget);
                        }
                        // The loop stops at the first overlapping slot, so a widget spanning two
                        // slots is added at most once.
                        break;
                    }
                }
            }
        } catch (RuntimeException | LinkageError exception) {
            TensuraAllTheAdventure.LOGGER.debug("Could not capture native addon navigation.", exception);
        }
        return result;
    }
}
