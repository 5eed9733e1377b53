/*
 * Feeds HudAvoidance with the on-screen position of each Tensura HUD element as it is drawn.
 * HudAvoidance.beginFrame is called once at the start of each HUD render pass. After each
 * element's render call, the current pose matrix gives the screen point that the element's local
 * origin maps to, and that point is recorded with an opacity. Shadowed static fields give access
 * to the handler's own graphics context and analysis opacity.
 */
package com.lanbetro.tensuraalltheadventure.mixin.client;

import com.lanbetro.tensuraalltheadventure.client.HudAvoidance;

import io.github.manasmods.tensura.client.screen.widgets.OverlayElement;
import io.github.manasmods.tensura.handler.client.OverlayHandler;

import net.minecraft.client.gui.GuiGraphics;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = OverlayHandler.class, remap = false)
public abstract class TensuraHudBoundsMixin {
    @Shadow private static GuiGraphics graphics;

    @Shadow private static float analysisOpacity;

    /**
     * Runs at HEAD of renderHud so that beginFrame always comes before any recordAt call for the
     * same frame.
     */
    @Inject(method = "renderHud", at = @At("HEAD"))
    private static void tata$begin(GuiGraphics gui, CallbackInfo ci) {
        HudAvoidance.beginFrame();
    }

    @Inject(method = "renderElement",
            at = @At(value = "INVOKE",
                     target = "Lio/github/manasmods/tensura/client/screen/widgets/OverlayElement;render()V",
                     shift = At.Shift.AFTER))
    private static void tata$bounds(
            OverlayElement element,
            int id,
            float partial,
            CallbackInfo ci
    ) {
        // Skips the element when no graphics context has been set yet or the element is hidden, so
        // hidden elements never add bounds.
        if (graphics == null || !element.isShouldRender()) return;
        // Transforming the point (0, 0, 0) by the top pose matrix gives the element's translated
        // origin in screen space; for example, a pose translated by (10, 20) gives x = 10 and y =
        // 20.
        Vector3f origin = graphics.pose().last().pose()
                .transformPosition(0f, 0f, 0f, new Vector3f());
        // 요소 3 은 분석 오버레이 투명도를 따른다
        HudAvoidance.recordAt(
                element,
                id == 3 ? analysisOpacity : 1f,
                origin.x,
                origin.y
        );
    }
}
