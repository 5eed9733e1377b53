/*
 * Forces the client's glow check to return true for any entity that EncounterCues has marked, so
 * quest targets are always drawn with an outline.
 */
package com.lanbetro.tensuraalltheadventure.mixin.client;

import com.lanbetro.tensuraalltheadventure.client.EncounterCues;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * EncounterCues 가 표시한 퀘스트 대상은 항상 외곽선(글로잉)으로 그린다.
 */
@Mixin(value = Minecraft.class, priority = 1100)
public abstract class QuestTargetOutlineMixin {

    /**
     * Injected at RETURN so the vanilla result is computed first, and it is only ever raised to
     * true, never lowered, so other glow sources still work.
     */
    @Inject(method = "shouldEntityAppearGlowing", at = @At("RETURN"), cancellable = true)
    private void tata$markOwnedQuestTarget(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (EncounterCues.isMarked(entity)) {
            cir.setReturnValue(true);
        }
    }
}
