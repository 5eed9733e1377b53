// Stand-in for Minecraft 1.21.1's GameRenderer: one frame renders the level's entities, posts the level render stages and the HUD render event, and renders the open screen; nothing is drawn, but the frame's GUI text is kept.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private GuiGraphics lastFrame = new GuiGraphics();
    private final List<Entity> glowing = new ArrayList<>();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        Minecraft.runAs(true, () -> renderFrame(deltaTracker, renderLevel));
    }

    private void renderFrame(DeltaTracker deltaTracker, boolean renderLevel) {
        boolean inLevel = minecraft.level != null && minecraft.player != null;
        if (renderLevel && inLevel) {
            renderLevel(deltaTracker);
        }
        GuiGraphics graphics = new GuiGraphics();
        if (inLevel) {
            // The HUD's layers (vanilla's and the mods' own, e.g. Tensura's) are drawn between Pre and Post.
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, deltaTracker));
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, deltaTracker));
        }
        if (minecraft.screen != null) {
            Window window = minecraft.getWindow();
            int mouseX = (int) (minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
            int mouseY = (int) (minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
            minecraft.screen.renderWithTooltip(graphics, mouseX, mouseY, deltaTracker.getGameTimeDeltaPartialTick(false));
        }
        lastFrame = graphics;
    }

    /** The level: its entities through their renderers, with the stage events around them. */
    private void renderLevel(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainCamera.setup(minecraft.level, minecraft.player, false, false, partialTick);
        PoseStack poseStack = new PoseStack();
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.ORDER) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                Vec3 camera = mainCamera.getPosition();
                glowing.clear();
                for (Entity entity : minecraft.level.entitiesForRendering()) {
                    // As LevelRenderer does: the entities the client asks to appear glowing get the outline pass.
                    if (minecraft.shouldEntityAppearGlowing(entity)) {
                        glowing.add(entity);
                    }
                    minecraft.getEntityRenderDispatcher().render(entity, entity.getX() - camera.x, entity.getY() - camera.y, entity.getZ() - camera.z,
                            entity.getYRot(), partialTick, poseStack, minecraft.renderBuffers().bufferSource(), 0xF000F0);
                }
            }
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, deltaTracker, mainCamera));
        }
    }

    /** Host: the entities drawn with the glowing outline in the last frame. */
    public List<Entity> glowingEntities() {
        return List.copyOf(glowing);
    }

    /** Host: the GUI drawing of the last frame (the HUD and the open screen), with the text it drew. */
    public GuiGraphics lastFrame() {
        return lastFrame;
    }
}
