/*
 * Registers the mod's blocks through a NeoForge deferred register in the tensura_all_the_adventure
 * namespace. Entries are created only after register attaches it to the mod event bus.
 */
package com.lanbetro.tensuraalltheadventure.registry;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("tensura_all_the_adventure");

    public static final DeferredBlock<Block> TRIAL_GATE_PORTAL = BLOCKS.register(
            "trial_gate_portal",
            () -> new Block(BlockBehaviour.Properties.of()
                    .strength(-1.0F, 3_600_000.0F)
                    .noCollission()
                    .noOcclusion()
                    .noLootTable()
                    .lightLevel(state -> 11)));

    private ModBlocks() {
    }

    public static void register(IEventBus eventBus) {
        BLOCKS.register(eventBus);
    }
}
