// Stand-in for Tensura's client setup: the key mapping that opens Tensura's main menu, and Tensura's HUD drawn each frame.
package io.github.manasmods.tensura.client;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.manasmods.tensura.client.screen.MainScreen;
import io.github.manasmods.tensura.handler.client.OverlayHandler;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

public final class TensuraClient {
    public static final KeyMapping MAIN_MENU = new KeyMapping("key.tensura.main_menu", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M,
            "key.categories.tensura");

    private TensuraClient() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener(RegisterKeyMappingsEvent.class, event -> event.register(MAIN_MENU));
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
            while (MAIN_MENU.consumeClick()) {
                Minecraft.getInstance().setScreen(new MainScreen());
            }
        });
        // Tensura's HUD is a GUI layer, drawn after RenderGuiEvent.Pre and before RenderGuiEvent.Post.
        NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Pre.class, event -> OverlayHandler.renderHud(event.getGuiGraphics()));
    }
}
