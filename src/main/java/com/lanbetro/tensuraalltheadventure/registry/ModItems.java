/*
 * Registers the mod's items through a NeoForge deferred register and lists the condensed
 * experience orb in a vanilla creative tab. register must attach the register to the mod event bus
 * before the holder can be resolved. addCreativeTabContents is meant to run for each creative tab
 * build event.
 */
package com.lanbetro.tensuraalltheadventure.registry;

import com.lanbetro.tensuraalltheadventure.item.CondensedExperienceOrbItem;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("tensura_all_the_adventure");

    public static final DeferredItem<CondensedExperienceOrbItem> CONDENSED_ORB_OF_EXPERIENCE = ITEMS.register(
            "condensed_orb_of_experience",
            () -> new CondensedExperienceOrbItem(new Item.Properties()
                    .stacksTo(16)
                    .rarity(Rarity.EPIC)));

    private ModItems() {
    }

    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }

    public static void addCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
        // Only the Ingredients tab receives the orb, and every other tab event is ignored.
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
            event.accept(CONDENSED_ORB_OF_EXPERIENCE.get());
        }
    }
}
