// Stand-in for Minecraft 1.21.1's Container: a fixed-size list of item stacks.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Omits Minecraft's default canPlaceItem, startOpen and stopOpen methods.
 */
public interface Container {
    int DEFAULT_MAX_STACK_SIZE = 99;

    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    ItemStack removeItem(int slot, int count);

    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() {
        return DEFAULT_MAX_STACK_SIZE;
    }

    void setChanged();

    boolean stillValid(Player player);

    void clearContent();
}
