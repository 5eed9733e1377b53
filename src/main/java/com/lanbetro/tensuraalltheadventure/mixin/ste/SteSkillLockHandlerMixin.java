/*
 * Cancels ST Extras' skill-lock handler init at its head, so its body never runs; @Pseudo lets the
 * target class be named by string without it being present at compile time.
 */
package com.lanbetro.tensuraalltheadventure.mixin.ste;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * ST Extras 스킬 잠금 핸들러의 초기화를 건너뛰어 잠금 리스너가 등록되지 않게 한다.
 */
@Pseudo
@Mixin(targets = "org.crypticdev.stextras.handler.HandleSkillLock", remap = false)
public abstract class SteSkillLockHandlerMixin {

    @Inject(method = "init", at = @At("HEAD"), cancellable = true)
    private static void tata$disableLockListener(CallbackInfo ci) {
        ci.cancel();
    }
}
