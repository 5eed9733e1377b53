// Stand-in for Tensura's OverlayHandler: draws Tensura's HUD panels, each translated to its position; id 3 is the analysis overlay.
package io.github.manasmods.tensura.handler.client;

import java.util.ArrayList;
import java.util.List;

import io.github.manasmods.tensura.client.screen.widgets.OverlayElement;

import net.minecraft.client.gui.GuiGraphics;

public class OverlayHandler {
    // The magicule and aura bars, the skill slots, the EP line and the analysis overlay (shown only while analysing).
    public static final List<OverlayElement> ELEMENTS = new ArrayList<>(List.of(new OverlayElement(5, 5, 120, 24),
            new OverlayElement(5, 32, 90, 20), new OverlayElement(5, 55, 80, 10), new OverlayElement(150, 5, 130, 40)));
    private static GuiGraphics graphics;
    private static float analysisOpacity;

    public static void renderHud(GuiGraphics gui) {
        graphics = gui;
        for (int id = 0; id < ELEMENTS.size(); id++) {
            renderElement(ELEMENTS.get(id), id, 0.0F);
        }
    }

    private static void renderElement(OverlayElement element, int id, float partial) {
        if (!element.isShouldRender() || id == 3 && analysisOpacity <= 0.0F) {
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().translate(element.getPosX(), element.getPosY(), 0.0F);
        element.render();
        graphics.pose().popPose();
    }
}
