/*
 * Gates ManasCore skill instance callbacks through ReincarnationTrialRules. They fall into an
 * active group checked with sealsActiveSkill, a defensive group checked with sealsDefensiveSkill,
 * and one targeting hook checked with sealsTargetingSkill. Boolean checks in the active group are
 * forced to false through sealActive, while boolean defensive callbacks are forced to true through
 * sealDefensive; void callbacks in either group are simply cancelled. Each check passes this skill
 * instance, so the rules can decide per skill, sealing some and leaving others working for the
 * same owner. All hooks inject at HEAD with require = 0, so a missing signature skips only that
 * hook.
 */
package com.lanbetro.tensuraalltheadventure.mixin;

import com.lanbetro.tensuraalltheadventure.encounter.ReincarnationTrialRules;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "io.github.manasmods.manascore.skill.api.ManasSkillInstance", remap = false)
public abstract class ManasSkillInstanceMixin {
    /* Active skill use is blocked whenever the trial rules seal this skill for its owner. */
    @Inject(method = {"canInteractSkill(Lnet/minecraft/world/entity/LivingEntity;)Z", "canTick(Lnet/minecraft/world/entity/LivingEntity;)Z"},
            at = @At("HEAD"), cancellable = true, require = 0)
    private void tata$sealSkillChecks(LivingEntity living, CallbackInfoReturnable<Boolean> callback) {
        // canInteractSkill and canTick share one handler because both take only the entity. When
        // the skill is sealed they return false; otherwise the original check decides.
        sealActive(living, callback);
    }

    /**
     * Same gate for the mode-taking checks. The mode index is ignored, so a sealed skill is
     * refused for every mode.
     */
    @Inject(method = {"canActivateSkill(Lnet/minecraft/world/entity/LivingEntity;I)Z", "canScroll(Lnet/minecraft/world/entity/LivingEntity;I)Z"},
            at = @At("HEAD"), cancellable = true, require = 0)
    private void tata$sealModeChecks(LivingEntity living, int mode, CallbackInfoReturnable<Boolean> callback) {
        sealActive(living, callback);
    }

    /**
     * These methods are void, so a sealed skill's toggle-on and tick handlers are skipped outright.
     * onToggleOff still runs, so a skill switched on before the seal removes what it applied.
     */
    @Inject(method = {"onToggleOn(Lnet/minecraft/world/entity/LivingEntity;)V",
            "onTick(Lnet/minecraft/world/entity/LivingEntity;)V"}, at = @At("HEAD"), cancellable = true, require = 0)
    private void tata$sealActiveTickSkills(LivingEntity living, CallbackInfo callback) {
        if (ReincarnationTrialRules.sealsActiveSkill(this, living)) callback.cancel();
    }

    /**
     * Press, release and scroll are void, so they are cancelled directly rather than through
     * sealActive, which needs a boolean return. Together with onHeld, this drops every key input
     * on a sealed skill.
     */
    @Inject(method = "onPressed(Lnet/minecraft/world/entity/LivingEntity;II)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void tata$sealPressedSkills(LivingEntity living, int keyCode, int modifiers, CallbackInfo callback) {
        if (ReincarnationTrialRules.sealsActiveSkill(this, living)) callback.cancel();
    }

    /**
     * onHeld returns a boolean, so unlike the other key hooks it goes through sealActive and
     * reports false for a sealed skill.
     */
    @Inject(method = "onHeld(Lnet/minecraft/world/entity/LivingEntity;II)Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void tata$sealHeldSkills(LivingEntity living, int heldTicks, int keyCode, CallbackInfoReturnable<Boolean> callback) {
        sealActive(living, callback);
    }

    @Inject(method = "onRelease(Lnet/minecraft/world/entity/LivingEntity;III)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void tata$sealReleasedSkills(LivingEntity living, int heldTicks, int keyCode, int modifiers,
                                         CallbackInfo callback) {
        if (ReincarnationTrialRules.sealsActiveSkill(this, living)) callback.cancel();
    }

    @Inject(method = "onScroll(Lnet/minecraft/world/entity/LivingEntity;DI)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void tata$sealScrolledSkills(LivingEntity living, double direction, int modifiers,
                                         CallbackInfo callback) {
        if (ReincarnationTrialRules.sealsActiveSkill(this, living)) callback.cancel();
    }

    // Defensive skill callbacks are blocked whenever the trial rules seal them.
    @Inject(method = "onBeingDamaged(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void tata$sealBeingDamaged(LivingEntity living, DamageSource source, float amount,
                                       CallbackInfoReturnable<Boolean> callback) {
        sealDefensive(living, callback);
    }

    @Inject(method = "onBeingTargeted(Lio/github/manasmods/manascore/network/api/util/Changeable;Lnet/minecraft/world/entity/LivingEntity;)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void tata$sealBeingTargeted(@Coerce Object changeable, LivingEntity target,
                                        CallbackInfoReturnable<Boolean> callback) {
        // Decided from the Changeable passed in rather than from the target entity, which this
        // hook ignores. When the skill is sealed, its targeting handler is skipped and true is
        // returned.
        if (ReincarnationTrialRules.sealsTargetingSkill(this, changeable)) {
            callback.setReturnValue(true);
        }
    }

    /**
     * Although it takes both the owner and a target, this hook is gated by sealsDefensiveSkill on
     * the owner alone, the same as the hooks for damage taken.
     */
    @Inject(method = "onDamageEntity(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;Lio/github/manasmods/manascore/network/api/util/Changeable;)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void tata$sealDamageEntity(LivingEntity living, LivingEntity target, DamageSource source,
                                       @Coerce Object damage, CallbackInfoReturnable<Boolean> callback) {
        sealDefensive(living, callback);
    }

    @Inject(method = "onTakenDamage(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;Lio/github/manasmods/manascore/network/api/util/Changeable;)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void tata$sealTakenDamage(LivingEntity living, DamageSource source, @Coerce Object damage,
                                      CallbackInfoReturnable<Boolean> callback) {
        sealDefensive(living, callback);
    }

    @Inject(method = "onTouchEntity(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;Lio/github/manasmods/manascore/network/api/util/Changeable;)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void tata$sealTouchEntity(LivingEntity living, LivingEntity target, DamageSource source,
                                      @Coerce Object damage, CallbackInfoReturnable<Boolean> callback) {
        sealDefensive(living, callback);
    }

    @Inject(method = "onEffectAdded(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/Entity;Lio/github/manasmods/manascore/network/api/util/Changeable;)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void tata$sealEffectAdded(LivingEntity living, Entity source, @Coerce Object effect,
                                      CallbackInfoReturnable<Boolean> callback) {
        sealDefensive(living, callback);
    }

    @Inject(method = "onProjectileHit(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/phys/EntityHitResult;Lnet/minecraft/world/entity/projectile/Projectile;Lio/github/manasmods/manascore/network/api/util/Changeable;Lio/github/manasmods/manascore/network/api/util/Changeable;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void tata$sealProjectileDefense(LivingEntity living, EntityHitResult hit, Projectile projectile,
                                            @Coerce Object damageChange, @Coerce Object directionChange,
                                            CallbackInfo callback) {
        // This is the only void defensive hook, so it cancels instead of setting a value. Because
        // the skill's handler is skipped, it cannot modify the damage or direction Changeables
        // passed in.
        if (ReincarnationTrialRules.sealsDefensiveSkill(this, living)) callback.cancel();
    }

    @Inject(method = "onDeath(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void tata$sealDeathSkills(LivingEntity living, DamageSource source,
                                      CallbackInfoReturnable<Boolean> callback) {
        // Death handling is sealed along with the other defensive reactions, so the skill's
        // onDeath body is skipped and true is returned.
        sealDefensive(living, callback);
    }

    /**
     * Defensive callbacks return true when sealed, the opposite value from sealActive. The skill's
     * own reaction code is skipped either way.
     */
    private void sealDefensive(LivingEntity living, CallbackInfoReturnable<Boolean> callback) {
        if (ReincarnationTrialRules.sealsDefensiveSkill(this, living)) callback.setReturnValue(true);
    }

    /**
     * Used for the can-style checks and onHeld. A sealed skill reports false, and its own logic
     * never runs.
     */
    private void sealActive(LivingEntity living, CallbackInfoReturnable<Boolean> callback) {
        if (ReincarnationTrialRules.sealsActiveSkill(this, living)) callback.setReturnValue(false);
    }
}
