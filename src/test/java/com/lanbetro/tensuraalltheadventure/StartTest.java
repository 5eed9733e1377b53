/*
 * Boots a GameHost in a JUnit temporary directory, joins player Dev and runs 20 ticks, then checks
 * the client-side adventure profile (RANKLESS, non-empty contracts and offers) and the mod's
 * registered block, item and sound events before stopping the host.
 */
package com.lanbetro.tensuraalltheadventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;

import java.nio.file.Path;

import host.GameHost;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @Test
    void joiningPlayerGetsTheSyncedGuildProfile(@TempDir Path gameDir) {
        GameHost host = GameHost.boot(gameDir);
        host.joinPlayer("Dev");
        host.tick(20);

        var profile = ClientAdventureData.profile();
        assertEquals(AdventureRank.RANKLESS, profile.rank());
        assertFalse(profile.boardContracts().isEmpty());
        assertFalse(profile.marketOffers().isEmpty());
        assertTrue(BuiltInRegistries.BLOCK.containsKey(id("trial_gate_portal")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("condensed_orb_of_experience")));
        // Counts every sound event key whose namespace equals the mod id, so adding or removing
        // any mod sound changes the expected 10.
        assertEquals(10, BuiltInRegistries.SOUND_EVENT.keySet().stream()
                .filter(key -> key.getNamespace().equals(TensuraAllTheAdventure.MOD_ID)).count());
        host.stop();
    }

    /**
     * Builds a key in the mod's namespace, so id("trial_gate_portal") names
     * MOD_ID:trial_gate_portal.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(TensuraAllTheAdventure.MOD_ID, path);
    }
}
