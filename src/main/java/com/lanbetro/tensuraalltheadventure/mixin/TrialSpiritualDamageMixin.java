/*
 * Forces RaceUtils.getPhysicalAttackInputMultiplier to return 1.0 when the damage source entity is
 * a server player who is both a Reincarnation Trial participant and in active trial combat. For
 * any other source, the original multiplier calculation runs.
 */
package com.lanbetro.tensuraalltheadventure.mixin;

import com.lanbetro.tensuraalltheadventure.encounter.ReincarnationTrialManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "io.github.manasmods.tensura.race.RaceUtils", remap = false)
public abstract class TrialSpiritualDamageMixin {
    /* Trial participants in active combat always deal full physical damage. */
    @Inject(method = "getPhysicalAttackInputMultiplier(Lnet/minecraft/world/damagesource/DamageSource;)F",
            at = @At("HEAD"), cancellable = true)
    private static void tata$allowTrialPhysicalDamage(DamageSource source,
                                                      CallbackInfoReturnable<Float> callback) {
        // getEntity is the causing entity rather than the direct one, so a participant's
        // projectiles also qualify. A null entity fails the instanceof test and falls through to
        // the original method.
        if (source.getEntity() instanceof ServerPlayer player
                && ReincarnationTrialManager.isTrialParticipant(player)
                && ReincarnationTrialManager.isCombatActive(player)) {
            callback.setReturnValue(1.0F);
        }
    }
}
