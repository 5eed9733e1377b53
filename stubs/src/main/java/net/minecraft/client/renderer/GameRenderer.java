// Stand-in for Minecraft 1.21.1's GameRenderer: one frame posts the level render stages and the HUD render event; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        if (!renderLevel || minecraft.level == null || minecraft.player == null) {
            return;
        }
        mainCamera.setup(minecraft.level, minecraft.player, false, false, deltaTracker.getGameTimeDeltaPartialTick(true));
        PoseStack poseStack = new PoseStack();
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.ORDER) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, deltaTracker, mainCamera));
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics(), deltaTracker));
    }
}
