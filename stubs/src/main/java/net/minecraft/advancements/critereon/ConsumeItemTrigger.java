// Stand-in for Minecraft 1.21.1's ConsumeItemTrigger: advancements are not tracked here, so triggering is a no-op.
package net.minecraft.advancements.critereon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class ConsumeItemTrigger {
    public void trigger(ServerPlayer player, ItemStack stack) {
    }
}
