// Stand-in for Minecraft 1.21.1's Bootstrap: fills the built-in registries with the host's vanilla content.
package net.minecraft.server;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public class Bootstrap {
    private static volatile boolean isBootstrapped;

    public static void bootStrap() {
        if (!isBootstrapped) {
            isBootstrapped = true;
            // Only runs these classes' setup; Minecraft's bootStrap also registers dispenser
            // behaviours and redirects System.out and System.err.
            Blocks.AIR.defaultBlockState();
            Items.AIR.getDefaultMaxStackSize();
            Attributes.bootstrap(BuiltInRegistries.ATTRIBUTE);
            MobEffects.bootstrap(BuiltInRegistries.MOB_EFFECT);
            EntityType.PLAYER.getCategory();
        }
    }
}
