/*
 * Defines the open-guild and toggle-tracker key mappings, with G and H as defaults in the mod's
 * own category. It registers both on the mod bus; GuildClientEvents polls them each tick.
 */
package com.lanbetro.tensuraalltheadventure.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "tensura_all_the_adventure", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class GuildKeyMappings {
	public static final KeyMapping OPEN_GUILD = new KeyMapping("key.tensura_all_the_adventure.open_guild",
			InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, "key.categories.tensura_all_the_adventure");
	public static final KeyMapping TOGGLE_TRACKER = new KeyMapping("key.tensura_all_the_adventure.toggle_tracker",
			InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, "key.categories.tensura_all_the_adventure");

	private GuildKeyMappings() {
	}

	/**
	 * Registering through this event is what makes both keys appear and be rebindable in the
	 * controls menu.
	 */
	@SubscribeEvent
	public static void register(RegisterKeyMappingsEvent event) {
		event.register(OPEN_GUILD);
		event.register(TOGGLE_TRACKER);
	}
}
