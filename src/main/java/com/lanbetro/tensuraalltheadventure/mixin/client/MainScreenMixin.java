/*
 * Replaces the result of the Tensura main screen's reset-counter progress method with this mod's
 * client-side reincarnation progress tooltip, so the screen shows the selected reincarnation
 * requirements instead of its own counter.
 */
package com.lanbetro.tensuraalltheadventure.mixin.client;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * MainScreen 의 '갱신 진행도' 툴팁을 선택된 환생 조건 진행도로 대체한다.
 */
@Mixin(targets = "io.github.manasmods.tensura.client.screen.MainScreen", remap = false, priority = 900)
public abstract class MainScreenMixin {

    @Inject(method = "getResetCounterProgress", at = @At("HEAD"), cancellable = true)
    private void tata$showSelectedRequirements(CallbackInfoReturnable<Component> cir) {
        // Setting a return value at HEAD cancels the original method, so its own computation never
        // runs; copy() hands the caller its own Component built from tooltip(6).
        cir.setReturnValue(ClientAdventureData.profile().reincarnationProgress().tooltip(6).copy());
    }
}
