/*
 * Turns off the skill-lock queries and actions in ST Extras' per-player storage by answering them
 * at HEAD. Every boolean check or action returns false, both locked-skill lists come back empty,
 * and the lock-slot count for a soul grade is zero.
 */
package com.lanbetro.tensuraalltheadventure.mixin.ste;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "org.crypticdev.stextras.storage.STExtarsStorage$Player", remap = false)
public abstract class SteSkillLockMixin {

    /**
     * One handler serves all seven methods, so each of them must return boolean. Setting the value
     * cancels the original, which means the bodies of lockSkill and unlockSkill never run.
     */
    @Inject(method = {
            "isSkillLocked",
            "isSkillAdminLocked",
            "canLockSkill",
            "canUnlockSkill",
            "lockSkill",
            "unlockSkill",
            "hasAvailableSkillLockSlot"
    }, at = @At("HEAD"), cancellable = true)
    private static void tata$disableSkillLock(CallbackInfoReturnable<Boolean> cir) {
        cir.setReturnValue(false);
    }

    @Inject(method = {"getLockedSkills", "getAdminLockedSkills"}, at = @At("HEAD"),
            cancellable = true)
    private static void tata$hideInactiveLocks(CallbackInfoReturnable<List<ResourceLocation>> cir) {
        // List.of() is immutable, so any caller that tries to add to the returned list throws
        // UnsupportedOperationException.
        cir.setReturnValue(List.of());
    }

    @Inject(method = "getMaxLocksForSoulGradeLevel", at = @At("HEAD"),
            cancellable = true)
    private static void tata$noLockSlots(CallbackInfoReturnable<Integer> cir) {
        // A slot count of zero agrees with hasAvailableSkillLockSlot returning false above.
        cir.setReturnValue(0);
    }
}
