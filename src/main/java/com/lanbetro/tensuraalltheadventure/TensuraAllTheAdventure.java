/*
 * Entry point of the mod: the loader builds it with the mod event bus and container, and the
 * constructor registers blocks, items and sounds on that bus, adds the creative tab listener and
 * registers four config specs. When FTB Quests is loaded, it then starts that mod's task
 * integration through reflection.
 */
package com.lanbetro.tensuraalltheadventure;

import com.lanbetro.tensuraalltheadventure.config.GameplayConfig;
import com.lanbetro.tensuraalltheadventure.config.GuildClientConfig;
import com.lanbetro.tensuraalltheadventure.config.GuildServerConfig;
import com.lanbetro.tensuraalltheadventure.config.PrestigeConfig;
import com.lanbetro.tensuraalltheadventure.registry.ModBlocks;
import com.lanbetro.tensuraalltheadventure.registry.ModItems;
import com.lanbetro.tensuraalltheadventure.registry.ModSounds;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod("tensura_all_the_adventure")
public final class TensuraAllTheAdventure {
    public static final String MOD_ID = "tensura_all_the_adventure";
    public static final Logger LOGGER = LogUtils.getLogger();

    public TensuraAllTheAdventure(IEventBus modEventBus, ModContainer modContainer) {
        ModBlocks.register(modEventBus);
        ModItems.register(modEventBus);
        ModSounds.register(modEventBus);
        modEventBus.addListener(ModItems::addCreativeTabContents);
        modContainer.registerConfig(ModConfig.Type.CLIENT, GuildClientConfig.SPEC);
        modContainer.registerConfig(ModConfig.Type.COMMON, GuildServerConfig.SPEC);
        // Both server configs share one type, so each is given its own file name so that they do
        // not collide on the default file.
        modContainer.registerConfig(ModConfig.Type.SERVER, PrestigeConfig.SPEC, "tata-prestige.toml");
        modContainer.registerConfig(ModConfig.Type.SERVER, GameplayConfig.SPEC, "tata-gameplay.toml");
        initializeFtbQuestsCompatibility();
        LOGGER.info("Tensura: All the Adventure initialized.");
    }

    private static void initializeFtbQuestsCompatibility() {
        // Without FTB Quests the method returns quietly, and the compat class is never loaded.
        if (!ModList.get().isLoaded("ftbquests")) {
            return;
        }

        // Loaded reflectively so the FTB Quests compat classes are only touched when that mod is present.
        try {
            Class.forName("com.lanbetro.tensuraalltheadventure.compat.ftbquests.FtbQuestTaskTypes")
                .getMethod("initialize")
                .invoke(null);
        } catch (ReflectiveOperationException | LinkageError exception) {
            // LinkageError is caught too, so a class that fails to link is also rethrown. Mod
            // construction then fails instead of going on without the quest tasks.
            throw new IllegalStateException("FTB Quests is installed, but TATA task registration failed.", exception);
        }
    }
}
