/*
 * Takes over the RESET_ALL scroll's release so that using it resets the whole character and
 * updates the reset counter. Before anything is consumed, the hook refuses spectators,
 * spiritual-world dimensions, spawn-unsafe biomes, and banned scrolls for players without infinite
 * materials. For prestige-eligible players it also requires STE prestige processing to succeed. It
 * then spends the scroll, adjusts the counter, calls ResetScrollItem.resetEverything, lets
 * AdventurePlayerData record the reset, syncs guild data to the client and plays the totem
 * feedback. Other reset types skip the hook and run the scroll's own releaseUsing.
 */
package com.lanbetro.tensuraalltheadventure.mixin;

import com.lanbetro.tensuraalltheadventure.compat.ste.SteCompatibility;
import com.lanbetro.tensuraalltheadventure.config.PrestigeConfig;
import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.network.GuildNetworking;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.data.TensuraBiomeTags;
import io.github.manasmods.tensura.item.misc.ResetScrollItem;
import io.github.manasmods.tensura.network.s2c.DisplayTotemEffectPayload;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ResetScrollItem.class)
public abstract class ResetScrollItemMixin {
    /**
     * Mixin binds this to ResetScrollItem's own isBanned, so the body here does not run once the
     * mixin is applied.
     */
    @Shadow(remap = false)
    private boolean isBanned() {
        throw new AssertionError();
    }

    /**
     * Replaces the RESET_ALL scroll with a full character reset. Eligibility is evaluated
     * before the scroll is consumed; an eligible reset raises the reset counter, an
     * ineligible one applies the incomplete-reset penalty unless the counter is preserved.
     */
    @Inject(method = "releaseUsing", at = @At("HEAD"), cancellable = true)
    private void tata$fullCharacterReset(ItemStack itemStack, Level level, LivingEntity livingEntity, int timeLeft, CallbackInfo callback) {
        final ResetScrollItem self = (ResetScrollItem) (Object) this;
        if (self.getResetType() != ResetScrollItem.ResetType.RESET_ALL) return;

        // Cancelled before any check, so for RESET_ALL the scroll's original release never runs,
        // even on the client or when a check below refuses the reset.
        callback.cancel();
        // Use duration minus ticks left is how long the item was held, and at least 10 ticks are
        // needed. With a duration of 72000, a release at 71995 left (5 ticks) does nothing, while
        // 71985 left (15 ticks) proceeds.
        if (!level.isClientSide() && self.getUseDuration(itemStack, livingEntity) - timeLeft >= 10 &&
                livingEntity instanceof ServerPlayer player) {
            if (player.isSpectator()) {
                player.displayClientMessage(Component.translatable("tooltip.tensura.reset_scroll.disable")
                        .withStyle(ChatFormatting.RED), false);
                return;
            }
            if (SkillUtils.inSpiritualWorld(level.dimension()) ||
                    level.getBiome(player.blockPosition()).is(TensuraBiomeTags.IS_UNSAFE_FOR_SPAWN)) {
                player.displayClientMessage(Component.translatable("tooltip.tensura.reset_scroll.not_safe",
                        itemStack.getHoverName()).withStyle(ChatFormatting.RED), false);
                return;
            }
            // Players with infinite materials bypass the ban check, and below they neither lose
            // the scroll nor get a cooldown.
            if (!player.hasInfiniteMaterials() && this.isBanned()) {
                player.displayClientMessage(Component.translatable("tensura.item.scroll_not_allowed",
                        itemStack.getHoverName()).withStyle(ChatFormatting.RED), false);
                return;
            }

            final boolean prestigeEligible = AdventurePlayerData.canPerformReincarnationReset(player);
            // An eligible reset must pass STE prestige processing first; on failure nothing is reset.
            if (prestigeEligible && !SteCompatibility.processSuccessfulPrestige(player)) {
                player.sendSystemMessage(Component.literal(
                        "STE prestige processing could not complete. Check the server log and selected preset.")
                        .withStyle(ChatFormatting.RED));
                return;
            }

            // Copied before shrink, so a last scroll emptied to count 0 still supplies its item
            // for the totem payload and the consume-item trigger.
            final ItemStack previewConsumable = itemStack.copy();
            if (!player.hasInfiniteMaterials()) {
                player.getCooldowns().addCooldown(itemStack.getItem(), 100);
                itemStack.shrink(1);
            }
            final ITensuraPlayer playerData = TensuraStorages.getPlayerDataFrom(player);
            // Negative stored counters are treated as 0. An eligible reset adds 1 but stops at
            // Integer.MAX_VALUE instead of wrapping to a negative.
            final int currentCount = Math.max(0, playerData.getResetCounter());
            if (prestigeEligible) {
                playerData.setResetCounter(currentCount == Integer.MAX_VALUE ? currentCount : currentCount + 1);
            } else if (!PrestigeConfig.PRESERVE_COUNTER.get()) {
                // The gamerule penalty is floored at 0 so it cannot raise the counter, and the
                // result is also floored at 0. A counter of 5 with penalty 3 gives 2; with penalty
                // 8 it gives 0.
                final int penalty = Math.max(0,
                        level.getGameRules().getInt(TensuraGameRules.RESET_INCOMPLETE_PENALTY));
                playerData.setResetCounter(Math.max(0, currentCount - penalty));
            }
            playerData.limitLockedSkills(level);
            playerData.markDirty();

            // The counter is already set and marked dirty before resetEverything runs.
            // prestigeEligible was read before the wipe too, so the wipe cannot change which
            // counter branch applied.
            ResetScrollItem.resetEverything(player);
            AdventurePlayerData.handleSuccessfulCharacterReset(player);
            GuildNetworking.syncTo(player);
            NetworkManager.sendToPlayer(player, new DisplayTotemEffectPayload(
                    BuiltInRegistries.ITEM.getKey(previewConsumable.getItem())));
            CriteriaTriggers.CONSUME_ITEM.trigger(player, previewConsumable);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.TOTEM_USE, TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);

            // Totem effects for the completed reset.
            TensuraParticleHelper.addServerParticlesAroundSelf(player, ParticleTypes.TOTEM_OF_UNDYING, 1.0D);
            TensuraParticleHelper.addServerParticlesAroundSelf(player, ParticleTypes.TOTEM_OF_UNDYING, 2.0D);
            TensuraParticleHelper.addServerParticlesAroundSelf(player, ParticleTypes.FLASH, 1.0D);
        }
    }
}
