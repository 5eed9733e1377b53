/*
 * Ties ST Extras' prestige utility to this mod's approval check. @Pseudo lets the target be named
 * only by string, so it does not have to exist at compile time. doPrestige is cancelled for
 * players that SteCompatibility does not approve. canPrestige is forced to true for approved
 * players and otherwise keeps its own result.
 */
package com.lanbetro.tensuraalltheadventure.mixin.ste;

import com.lanbetro.tensuraalltheadventure.compat.ste.SteCompatibility;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "org.crypticdev.stextras.utils.PrestigeUtils", remap = false)
public abstract class StePrestigeMixin {
    @Inject(method = "doPrestige", at = @At("HEAD"), cancellable = true)
    private static void tata$onlyApprovedPrestige(ServerPlayer player, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole method body, so none of doPrestige's side effects run
        // for a player who is not approved.
        if (!SteCompatibility.allowedPrestigeSideEffects(player)) ci.cancel();
    }

    /**
     * Approved players always pass canPrestige.
     */
    @Inject(method = "canPrestige", at = @At("HEAD"), cancellable = true)
    private static void tata$honorSelectedChecklist(ServerPlayer player,
            CallbackInfoReturnable<Boolean> cir) {
        if (SteCompatibility.allowedPrestigeSideEffects(player)) cir.setReturnValue(true);
    }
}
