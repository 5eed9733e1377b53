// Stand-in for Minecraft 1.21.1's Inventory: 36 main slots, 4 armor slots and the offhand, with vanilla stacking.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < 9;
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack destination, ItemStack origin) {
        return !destination.isEmpty() && ItemStack.isSameItemSameComponents(destination, origin)
                && destination.isStackable() && destination.getCount() < destination.getMaxStackSize();
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) {
            return selected;
        }
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) {
            return SLOT_OFFHAND;
        }
        for (int i = 0; i < items.size(); i++) {
            if (hasRemainingSpaceForItem(items.get(i), stack)) {
                return i;
            }
        }
        return -1;
    }

    /** Adds as much of the stack as fits; the stack shrinks by what was added. True if it all went in. */
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Vanilla takes this branch only for damaged stacks, while here every non-stackable stack
        // takes it.
        if (!stack.isStackable()) {
            if (slot == -1) {
                slot = getFreeSlot();
            }
            if (slot >= 0) {
                items.set(slot, stack.copy());
                stack.setCount(0);
                setChanged();
                return true;
            }
            if (player.hasInfiniteMaterials()) {
                stack.setCount(0);
                return true;
            }
            return false;
        }
        int remaining;
        do {
            remaining = stack.getCount();
            if (slot == -1) {
                stack.setCount(addResource(stack));
            } else {
                stack.setCount(addResource(slot, stack));
            }
        } while (!stack.isEmpty() && stack.getCount() < remaining);
        if (stack.getCount() == remaining && player.hasInfiniteMaterials()) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < remaining;
    }

    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == -1) {
            slot = getFreeSlot();
        }
        return slot == -1 ? stack.getCount() : addResource(slot, stack);
    }

    private int addResource(int slot, ItemStack stack) {
        int count = stack.getCount();
        ItemStack existing = getItem(slot);
        if (existing.isEmpty()) {
            existing = stack.copyWithCount(0);
            setItem(slot, existing);
        }
        int space = Math.min(existing.getMaxStackSize(), getMaxStackSize()) - existing.getCount();
        int moved = Math.min(count, space);
        if (moved == 0) {
            return count;
        }
        // Vanilla also sets a pop time of 5 on the grown stack; this stub never does.
        existing.grow(moved);
        setChanged();
        return count - moved;
    }

    public int countItem(Item item) {
        int count = 0;
        for (NonNullList<ItemStack> compartment : compartments) {
            for (ItemStack stack : compartment) {
                if (stack.is(item)) {
                    count += stack.getCount();
                }
            }
        }
        return count;
    }

    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> compartment : compartments) {
            for (int i = 0; i < compartment.size(); i++) {
                if (compartment.get(i) == stack) {
                    compartment.set(i, ItemStack.EMPTY);
                    setChanged();
                    return;
                }
            }
        }
    }

    // Container: slots 0-35 main, 36-39 armor (feet to head), 40 offhand.

    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    public boolean isEmpty() {
        for (NonNullList<ItemStack> compartment : compartments) {
            for (ItemStack stack : compartment) {
                if (!stack.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> compartment : compartments) {
            if (slot < compartment.size()) {
                return compartment.get(slot);
            }
            slot -= compartment.size();
        }
        return ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> compartment : compartments) {
            if (slot < compartment.size()) {
                compartment.set(slot, stack);
                return;
            }
            slot -= compartment.size();
        }
    }

    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack split = stack.split(count);
        setChanged();
        return split;
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    public void setChanged() {
        timesChanged++;
    }

    public boolean stillValid(Player player) {
        // The player argument is ignored; vanilla also gives false when that player is more than 8
        // blocks away (squared distance over 64).
        return !this.player.isRemoved();
    }

    public void clearContent() {
        for (NonNullList<ItemStack> compartment : compartments) {
            compartment.clear();
        }
    }

    ItemStack getEquipped(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> getSelected();
            case OFFHAND -> offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> armor.get(slot.getIndex());
            case BODY -> ItemStack.EMPTY;
        };
    }

    void setEquipped(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> items.set(selected, stack);
            case OFFHAND -> offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> armor.set(slot.getIndex(), stack);
            case BODY -> {
            }
        }
    }
}
