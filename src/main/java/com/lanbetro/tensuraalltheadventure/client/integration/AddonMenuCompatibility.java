/*
 * Detects optional menu addons by class name and builds their sidebar widgets through reflection,
 * so none of them is needed at compile time. The loaded checks probe one known class per addon.
 * Reserved slots follow from those checks: slot 2 goes to the addon checked by isTrBeyondLoaded,
 * slot 3 goes to the wiki, and the Bestiary takes the first slot its own config allows after
 * skipping those two. The reflective failures that each method catches are logged at debug level
 * and answered with null, so callers simply skip that tab.
 */
package com.lanbetro.tensuraalltheadventure.client.integration;

import com.lanbetro.tensuraalltheadventure.TensuraAllTheAdventure;
import com.lanbetro.tensuraalltheadventure.config.SidebarSlot;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

/** Optional addon menu integration, discovered through reflection without a compile dependency. */
public final class AddonMenuCompatibility {
    /**
     * Each addon is recognised only through these fully qualified names, so a renamed class in an
     * addon makes its check return false.
     */
    private static final String WIKI_TAB_BUTTONS =
            "com.foxablazeaqzl.wiki.client.FoxWikiTabButtons";
    private static final String TR_BEYOND_MAIN_SCREEN =
            "com.trbeyond.gui.tensura.MainScreen";
    private static final String BESTIARY_SCREEN =
            "com.lanbetro.tensurabestiary.client.screen.BestiaryScreen";
    private static final String BESTIARY_TAB_BUTTON =
            "com.lanbetro.tensurabestiary.client.widget.BestiaryTabButton";
    private static final String BESTIARY_MENU_INTEGRATION =
            "com.lanbetro.tensurabestiary.client.integration.TensuraMenuIntegration";
    private static final String BESTIARY_CLIENT_CONFIG =
            "com.lanbetro.tensurabestiary.config.BestiaryClientConfig";
    /**
     * These sets are matched against the exact runtime class name, so subclasses of these screens
     * are not recognised here, unlike the superclass walk in TensuraMenuIntegration.
     */
    private static final Set<String> WIKI_SCREENS = Set.of(
            "com.foxablazeaqzl.wiki.client.FoxWikiScreen",
            "com.foxablazeaqzl.wiki.client.FoxItemWikiScreen"
    );
    private static final Set<String> TR_BEYOND_SCREENS = Set.of(
            "com.trbeyond.gui.tensura.MainScreen",
            "com.trbeyond.gui.tensura.MissionsScreen",
            "com.trbeyond.gui.tensura.ContractsScreen",
            "com.trbeyond.gui.tensura.CharacterScreen",
            "com.trbeyond.gui.tensura.EvolutionScreen"
    );

    private AddonMenuCompatibility() {
    }

    /**
     * TensuraMenuIntegration.isSupportedTensuraScreen uses this so that addon screens can also
     * receive the Guild tab.
     */
    public static boolean isSupportedAddonScreen(Screen screen) {
        String className = screen.getClass().getName();
        return BESTIARY_SCREEN.equals(className)
                || WIKI_SCREENS.contains(className)
                || TR_BEYOND_SCREENS.contains(className);
    }

    public static boolean isWikiScreen(Screen screen) {
        return WIKI_SCREENS.contains(screen.getClass().getName());
    }

    public static boolean isWikiLoaded() {
        return isClassAvailable(WIKI_TAB_BUTTONS);
    }

    public static boolean isTrBeyondLoaded() {
        return isClassAvailable(TR_BEYOND_MAIN_SCREEN);
    }

    public static boolean isBestiaryLoaded() {
        return isClassAvailable(BESTIARY_SCREEN);
    }

    /**
     * Example: with only the Bestiary loaded and configured to SLOT_2, SLOT_2 is reserved. If the
     * TrBeyond check also passes and the Bestiary uses NEXT_AVAILABLE, the Bestiary instead takes
     * another candidate from SLOT_2.fallbackOrder().
     */
    public static boolean isReservedSlot(SidebarSlot slot) {
        if (slot == SidebarSlot.SLOT_2 && isTrBeyondLoaded()) {
            return true;
        }
        if (slot == SidebarSlot.SLOT_3 && isWikiLoaded()) {
            return true;
        }
        // A null result, for an absent or disabled Bestiary, reserves nothing beyond the two
        // checks above.
        SidebarSlot bestiarySlot = resolveBestiarySlot();
        return slot == bestiarySlot;
    }

    @Nullable
    public static SidebarSlot resolveBestiarySlot() {
        if (!isBestiaryLoaded()) {
            return null;
        }
        try {
            Class<?> configClass = Class.forName(BESTIARY_CLIENT_CONFIG);
            // sidebarSlot and conflictBehavior are called as static no-argument methods. Their
            // results are compared by toString, so the Bestiary's own enum types never have to be
            // known here.
            Object configured = configClass.getMethod("sidebarSlot").invoke(null);
            if (configured == null || "DISABLED".equals(configured.toString())) {
                return null;
            }
            // valueOf throws IllegalArgumentException for a name this mod's SidebarSlot lacks; the
            // catch below turns that into null.
            SidebarSlot requested = SidebarSlot.valueOf(configured.toString());
            Object behavior = configClass.getMethod("conflictBehavior").invoke(null);
            // Only NEXT_AVAILABLE allows falling back. Any other behavior, or a null one, tries
            // the requested slot alone.
            List<SidebarSlot> candidates = behavior != null
                    && "NEXT_AVAILABLE".equals(behavior.toString())
                    ? requested.fallbackOrder()
                    : List.of(requested);
            // Candidates owned by the other two addons are skipped and the first remaining one
            // wins. If every candidate is skipped, the Bestiary gets no slot.
            for (SidebarSlot candidate : candidates) {
                if (candidate == SidebarSlot.SLOT_2 && isTrBeyondLoaded()) {
                    continue;
                }
                if (candidate == SidebarSlot.SLOT_3 && isWikiLoaded()) {
                    continue;
                }
                return candidate;
            }
            return null;
        } catch (ReflectiveOperationException | IllegalArgumentException | LinkageError exception) {
            TensuraAllTheAdventure.LOGGER.debug("Could not resolve the optional Bestiary sidebar slot.", exception);
            return null;
        }
    }

    @Nullable
    public static AbstractWidget createWikiButton(Screen screen, int guiLeft, int guiTop) {
        if (!isWikiLoaded()) return null;
        try {
            Class<?> tabButtons = Class.forName(WIKI_TAB_BUTTONS);
            Method createButton = tabButtons.getMethod("createWikiButton", int.class, int.class);
            Object created = createButton.invoke(null, guiLeft, guiTop);
            // A null or non-widget result means no button, and the native placeholder is then left
            // alone.
            if (!(created instanceof AbstractWidget widget)) {
                return null;
            }
            // This runs only after the button exists. If this second lookup or call fails, the
            // built widget is dropped and null is returned from the catch.
            Method disablePlaceholder = tabButtons.getMethod(
                    "disableOriginalThirdRightTab", Screen.class, int.class, int.class);
            disablePlaceholder.invoke(null, screen, guiLeft, guiTop);
            return widget;
        } catch (ReflectiveOperationException | LinkageError exception) {
            TensuraAllTheAdventure.LOGGER.debug("Could not add the optional Adventure Archive tab.", exception);
            return null;
        }
    }

    @Nullable
    public static AbstractWidget createBestiaryButton(Screen guildScreen, int guiLeft, int guiTop) {
        // The tab goes wherever resolveBestiarySlot puts it, so the same reservation rules apply
        // as in isReservedSlot.
        SidebarSlot slot = resolveBestiarySlot();
        if (slot == null) return null;
        try {
            Class<?> integrationClass = Class.forName(BESTIARY_MENU_INTEGRATION);
            // The method is looked up once here and captured by the press handler, so a missing
            // method fails while the button is built and not on click.
            Method openBestiary = integrationClass.getMethod("openBestiary", Screen.class);
            // A failed open on click is logged at debug level and the click otherwise does
            // nothing.
            Button.OnPress onPress = button -> {
                try {
                    openBestiary.invoke(null, guildScreen);
                } catch (IllegalAccessException | InvocationTargetException exception) {
                    TensuraAllTheAdventure.LOGGER.debug("Could not open the optional Bestiary screen.", exception);
                }
            };
            Class<?> buttonClass = Class.forName(BESTIARY_TAB_BUTTON);
            Constructor<?> constructor = buttonClass.getConstructor(
                    int.class, int.class, boolean.class, Button.OnPress.class);
            // 233 is the same right-column offset as TensuraMenuIntegration.RIGHT_TAB_X_OFFSET;
            // for example, guiLeft 100 gives x 333, and y is guiTop plus the slot's yOffset.
            Object created = constructor.newInstance(
                    guiLeft + 233, guiTop + slot.yOffset(), false, onPress);
            return created instanceof AbstractWidget widget ? widget : null;
        } catch (ReflectiveOperationException | LinkageError exception) {
            TensuraAllTheAdventure.LOGGER.debug("Could not add the optional Bestiary tab.", exception);
            return null;
        }
    }

    private static boolean isClassAvailable(String className) {
        try {
            // initialize=false keeps the addon's static initializers from running. A missing class
            // and a linkage failure both read as not loaded, and each call probes again because
            // nothing is cached.
            Class.forName(className, false, AddonMenuCompatibility.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError exception) {
            return false;
        }
    }
}
