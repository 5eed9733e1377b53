// Stand-in for Tensura's ScreenHelper: the menu tabs of Tensura's screens (1 status, 2 abilities, 3 evolution, 4 settings, 5 the Coming Soon placeholder).
package io.github.manasmods.tensura.util.client;

import io.github.manasmods.tensura.client.screen.MainScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ScreenHelper {
    public static final ResourceLocation RIGHT_TAB = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/right_tab.png");
    private static final String[] MENUS = {"", "status", "abilities", "evolution", "settings", "coming_soon"};

    private ScreenHelper() {
    }

    public static Component getMenuName(int menu) {
        return Component.translatable("tensura.screen.menu." + MENUS[menu]);
    }

    public static ResourceLocation getTabTexture(int menu) {
        return ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/tabs/" + MENUS[menu] + "_tab.png");
    }

    public static ResourceLocation getTabIcon(int menu) {
        return ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/tabs/" + MENUS[menu] + "_icon.png");
    }

    /** Runs a tab's action (Tensura plays its click there). */
    public static void clicked(Runnable action) {
        action.run();
    }

    /** Opens the menu's screen; the stand-in's one Tensura menu screen, MainScreen, stands for each menu page. */
    public static void openScreen(int menu) {
        Minecraft.getInstance().setScreen(new MainScreen());
    }
}
