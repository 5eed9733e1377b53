/*
 * Client game-bus handlers that add the guild tab once screens are built. Each client tick they
 * handle the two guild keys and drive EncounterCues. They also replace one named skill-lock screen
 * with the guild screen on its soul-memory view, and wipe client adventure, cue and tracker state
 * on logout.
 */
package com.lanbetro.tensuraalltheadventure.client;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.client.integration.TensuraMenuIntegration;
import com.lanbetro.tensuraalltheadventure.client.screen.GuildScreen;
import com.lanbetro.tensuraalltheadventure.config.GuildClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/** Keeps client-only GUI integrations and client data lifecycle in one place. */
@EventBusSubscriber(modid = "tensura_all_the_adventure", value = Dist.CLIENT)
public final class GuildClientEvents {
	private GuildClientEvents() {
	}

	/**
	 * Lowest priority makes this run after the other listeners of the same event.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onScreenInit(ScreenEvent.Init.Post event) {
		TensuraMenuIntegration.addGuildTab(event);
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		// Every queued press is drained; presses made while a screen is open are used up without
		// toggling.
		while (GuildKeyMappings.TOGGLE_TRACKER.consumeClick()) {
			if (Minecraft.getInstance().screen == null) ContractTrackerHud.toggleCollapsed();
		}
		// Called every client tick; EncounterCues throttles its own scans.
		EncounterCues.tick();
		while (GuildKeyMappings.OPEN_GUILD.consumeClick()) {
			Minecraft minecraft = Minecraft.getInstance();
			if (minecraft.player == null) continue;
			Screen screen = minecraft.screen;
			// The guild opens only over no screen or a supported Tensura screen, which is passed
			// on to openGuild.
			if (screen != null && !TensuraMenuIntegration.isSupportedTensuraScreen(screen)) continue;
			TensuraMenuIntegration.openGuild(screen);
		}
	}

	@SubscribeEvent
	public static void onScreenOpening(ScreenEvent.Opening event) {
		// S.T.Extras' skill lock screen is replaced by the guild screen showing soul memory.
		if (event.getNewScreen() != null && event.getNewScreen().getClass().getName()
				.equals("org.crypticdev.stextras.client.screen.STSkillLockScreen")) {
			GuildScreen guild = new GuildScreen(GuildClientConfig.sidebarSlot());
			guild.openSoulMemory();
			event.setNewScreen(guild);
		}
	}

	@SubscribeEvent
	public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		// All three stores are reset so nothing from one connection leaks into the next.
		ClientAdventureData.clear();
		EncounterCues.clear();
		ContractTrackerHud.resetPresentation();
	}
}
