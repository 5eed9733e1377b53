/*
 * Decides which native and addon screens get the Guild tab and places it when a screen finishes
 * initialising. addGuildTab works out the screen origin and walks the configured slot, or its
 * fallback order under NEXT_AVAILABLE. It takes the first slot that no addon reserves and no other
 * widget covers, removing only the native Coming Soon placeholder there. The public openGuild
 * repeats only the reservation part of that choice and ignores widgets, so the slot it hands to
 * GuildScreen can differ from where a tab was drawn.
 */
package com.lanbetro.tensuraalltheadventure.client.integration;

import com.lanbetro.tensuraalltheadventure.TensuraAllTheAdventure;
import com.lanbetro.tensuraalltheadventure.client.screen.GuildScreen;
import com.lanbetro.tensuraalltheadventure.client.widget.GuildTabButton;
import com.lanbetro.tensuraalltheadventure.config.ConflictBehavior;
import com.lanbetro.tensuraalltheadventure.config.GuildClientConfig;
import com.lanbetro.tensuraalltheadventure.config.SidebarSlot;
import com.lanbetro.tensuraalltheadventure.mixin.client.SimpleButtonAccessor;
import com.lanbetro.tensuraalltheadventure.mixin.client.SimpleScreenAccessor;

import io.github.manasmods.tensura.client.screen.templates.SimpleScreen;
import io.github.manasmods.tensura.client.screen.widgets.SimpleButton;
import io.github.manasmods.tensura.util.client.ScreenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Adds the Guild tab to the native Tensura sidebar through one post-init event, using the first
 * configured slot that is neither reserved nor occupied.
 */
public final class TensuraMenuIntegration {
    /**
     * These give the geometry of one right-hand tab relative to the screen origin; the slot's
     * yOffset supplies the vertical position.
     */
    private static final int RIGHT_TAB_X_OFFSET = 233;
    private static final int RIGHT_TAB_WIDTH = 21;
    private static final int RIGHT_TAB_HEIGHT = 24;
    /**
     * This menu id is passed to ScreenHelper.getTabTexture to obtain the placeholder texture for
     * comparison.
     */
    private static final int COMING_SOON_MENU_ID = 5;

    /**
     * Each name is matched against the screen class and all its superclasses, so subclasses of
     * these screens count too.
     */
    private static final Set<String> SUPPORTED_SCREENS = Set.of(
            "io.github.manasmods.tensura.client.screen.MainScreen",
            "io.github.manasmods.tensura.client.screen.EvolutionScreen",
            "io.github.manasmods.tensura.client.screen.AbilityCategoriesScreen",
            "io.github.manasmods.tensura.client.screen.AbilitySelectionScreen",
            "io.github.manasmods.tensura.client.screen.SubAbilityModeSelectionScreen"
    );

    private TensuraMenuIntegration() {
    }

    public static boolean isSupportedTensuraScreen(Screen screen) {
        // GuildScreen never gets the tab, even when it would otherwise match.
        return !(screen instanceof GuildScreen)
                && (isNativeTensuraScreen(screen)
                || AddonMenuCompatibility.isSupportedAddonScreen(screen));
    }

    static boolean isNativeTensuraScreen(Screen screen) {
        if (!(screen instanceof SimpleScreen)) return false;
        // The walk runs from the runtime class up to Object and stops at the first match.
        for (Class<?> type = screen.getClass(); type != null; type = type.getSuperclass()) {
            if (SUPPORTED_SCREENS.contains(type.getName())) return true;
        }
        return false;
    }

    public static void openGuild(Screen parent) {
        // This path is used when the Guild is opened without a clicked tab. The resolved slot is
        // null when the config is disabled or every candidate is reserved.
        SidebarSlot configured = GuildClientConfig.sidebarSlot();
        openGuild(parent, resolveDisplayedSlot(configured));
    }

    private static void openGuild(Screen parent, SidebarSlot displayedSlot) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            // Without a player the screen is not changed.
            minecraft.setScreen(new GuildScreen(parent, displayedSlot));
        }
    }

    public static void addGuildTab(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        // Addon screens that pass isSupportedTensuraScreen are handled here only when they also
        // extend SimpleScreen.
        if (!(screen instanceof SimpleScreen) || !isSupportedTensuraScreen(screen)) {
            return;
        }
        SidebarSlot requested = GuildClientConfig.sidebarSlot();
        if (!requested.isEnabled()) {
            return;
        }
        SimpleScreenAccessor dimensions = (SimpleScreenAccessor) screen;
        int guiLeft = (screen.width - dimensions.tensuraAdventure$getImageWidth()) / 2;
        int guiTop = (screen.height - dimensions.tensuraAdventure$getImageHeight()) / 2;

        // On wiki screens the tab sits 2 pixels lower.
        if (AddonMenuCompatibility.isWikiScreen(screen)) {
            // Example: height 240 and image height 180 give guiTop 30, or 32 on a wiki screen, so
            // every candidate y shifts by 2.
            guiTop += 2;
        }

        // Without NEXT_AVAILABLE the requested slot is the only candidate, so a reserved or
        // occupied slot means no tab at all.
        List<SidebarSlot> candidates = GuildClientConfig.conflictBehavior() == ConflictBehavior.NEXT_AVAILABLE
                ? requested.fallbackOrder()
                : List.of(requested);
        for (SidebarSlot candidate : candidates) {
            if (AddonMenuCompatibility.isReservedSlot(candidate)) continue;
            int x = guiLeft + RIGHT_TAB_X_OFFSET;
            int y = guiTop + candidate.yOffset();
            // The occupancy check ignores the placeholder, so the placeholder alone never blocks a
            // slot while any other overlapping widget does.
            if (hasForeignOccupant(event, x, y)) continue;
            removeNativePlaceholder(event, x, y);
            // The press handler captures this screen and this candidate, so GuildScreen receives
            // the slot the tab was actually drawn in.
            event.addListener(new GuildTabButton(x, y, false, button -> openGuild(screen, candidate)));
            // Returning here places at most one Guild tab per init.
            return;
        }
        TensuraAllTheAdventure.LOGGER.debug("No allowed Tensura sidebar slot was available for the Guild tab.");
    }

    private static SidebarSlot resolveDisplayedSlot(SidebarSlot requested) {
        // Unlike addGuildTab, this ignores the widgets on screen and looks only at reserved slots.
        if (!requested.isEnabled()) return null;
        List<SidebarSlot> candidates = GuildClientConfig.conflictBehavior() == ConflictBehavior.NEXT_AVAILABLE
                ? requested.fallbackOrder()
                : List.of(requested);
        for (SidebarSlot candidate : candidates) {
            if (!AddonMenuCompatibility.isReservedSlot(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean hasForeignOccupant(ScreenEvent.Init.Post event, int x, int y) {
        // Any overlapping widget other than the placeholder, including another addon's tab, marks
        // the slot as occupied.
        for (GuiEventListener listener : event.getListenersList()) {
            if (listener instanceof AbstractWidget widget
                    && overlaps(widget, x, y)
                    && !isNativeComingSoonPlaceholder(widget)) {
                return true;
            }
        }
        return false;
    }

    private static void removeNativePlaceholder(ScreenEvent.Init.Post event, int x, int y) {
        // The loop iterates over a copy because removeListener changes the event's list during the
        // loop.
        for (GuiEventListener listener : new ArrayList<>(event.getListenersList())) {
            if (listener instanceof AbstractWidget widget
                    && overlaps(widget, x, y)
                    && isNativeComingSoonPlaceholder(widget)) {
                // Remove every placeholder overlapping the slot.
                event.removeListener(listener);
            }
        }
    }

    static boolean isNativeComingSoonPlaceholder(AbstractWidget widget) {
        // Only a plain SimpleButton (no subclass) with the Coming Soon tab texture counts.
        if (widget.getClass() != SimpleButton.class) return false;
        // The texture is compared with equals, so a plain SimpleButton with a different texture is
        // left untouched.
        ResourceLocation texture = ((SimpleButtonAccessor) widget).tensuraAdventure$getTexture();
        return ScreenHelper.getTabTexture(COMING_SOON_MENU_ID).equals(texture);
    }

    /**
     * The inequalities are strict, so touching edges don't count: for slot x 333, a widget at x
     * 354 (333 + 21) misses while one at x 353 overlaps.
     */
    private static boolean overlaps(AbstractWidget widget, int x, int y) {
        return widget.getX() < x + RIGHT_TAB_WIDTH && widget.getX() + widget.getWidth() > x
                && widget.getY() < y + RIGHT_TAB_HEIGHT && widget.getY() + widget.getHeight() > y;
    }
}
