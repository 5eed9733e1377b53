package com.lanbetro.tensuraalltheadventure.item;

import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A Guild Market reward that grants EP when used. Each character may consume only as many orbs
 * as the server config allows; a refused use keeps the orb.
 */
public class CondensedExperienceOrbItem extends Item {
    /** EP granted by one orb, split evenly between maximum aura and maximum magicules. */
    public static final long EP_AMOUNT = 10_000L;

    public CondensedExperienceOrbItem(Properties properties) {
        super(properties);
    }

    /**
     * The limit is checked and counted on the server only; the client just reports success so the
     * hand animation plays. The orb is used up only after the EP has been granted.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.success(stack);
        }
        if (!AdventurePlayerData.tryConsumeCondensedExperienceOrb(serverPlayer)) {
            return InteractionResultHolder.fail(stack);
        }
        AdventurePlayerData.grantConsumableEp(serverPlayer, EP_AMOUNT);
        stack.shrink(1);
        return InteractionResultHolder.success(stack);
    }
}
