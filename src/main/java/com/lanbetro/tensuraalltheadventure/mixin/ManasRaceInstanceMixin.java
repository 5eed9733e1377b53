/*
 * Makes ManasCore race callbacks return true without running the race's own handler whenever the
 * Reincarnation Trial applies. Targeting is decided from the Changeable target through
 * ReincarnationTrialRules.isTrialTarget. The effect, hurt and death callbacks all go through
 * blockTrialDefense, which asks ReincarnationTrialManager whether the owner is a trial
 * participant. Each injection sits at HEAD with require = 0, so a signature missing from the
 * loaded ManasCore leaves only that hook unapplied instead of failing the mixin. @Coerce lets the
 * Changeable parameters be typed as Object.
 */
package com.lanbetro.tensuraalltheadventure.mixin;

import com.lanbetro.tensuraalltheadventure.encounter.ReincarnationTrialManager;
import com.lanbetro.tensuraalltheadventure.encounter.ReincarnationTrialRules;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Overrides the race callbacks of Reincarnation Trial targets and participants.
 */
@Mixin(targets = "io.github.manasmods.manascore.race.api.ManasRaceInstance", remap = false)
public abstract class ManasRaceInstanceMixin {

    /**
     * Unlike the other hooks, this one decides from the Changeable holding the target rather than
     * from an owner entity, and passes that wrapper object itself to the rules.
     */
    @Inject(method = "onBeingTargeted(Lio/github/manasmods/manascore/network/api/util/Changeable;Lnet/minecraft/world/entity/LivingEntity;)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void tata$sealRaceTargetDefense(@Coerce Object target, LivingEntity attacker,
                                            CallbackInfoReturnable<Boolean> callback) {
        if (ReincarnationTrialRules.isTrialTarget(target)) {
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "onEffectAdded(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/Entity;Lio/github/manasmods/manascore/network/api/util/Changeable;)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void tata$sealRaceEffectDefense(LivingEntity owner, Entity source, @Coerce Object effect,
                                            CallbackInfoReturnable<Boolean> callback) {
        blockTrialDefense(owner, callback);
    }

    @Inject(method = "onHurt(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;Lio/github/manasmods/manascore/network/api/util/Changeable;)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void tata$sealRaceDamageDefense(LivingEntity owner, DamageSource source, @Coerce Object damage,
                                            CallbackInfoReturnable<Boolean> callback) {
        blockTrialDefense(owner, callback);
    }

    @Inject(method = "onDeath(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void tata$sealRaceResurrection(LivingEntity owner, DamageSource source,
                                           CallbackInfoReturnable<Boolean> callback) {
        blockTrialDefense(owner, callback);
    }

    /**
     * Shared by the effect, hurt and death hooks. When the owner is not a participant, the
     * callback is left untouched and the race's original method runs normally.
     */
    private static void blockTrialDefense(LivingEntity owner, CallbackInfoReturnable<Boolean> callback) {
        if (ReincarnationTrialManager.isTrialParticipant(owner)) {
            callback.setReturnValue(true);
        }
    }
}
