// Stand-in for Minecraft 1.21.1's LivingEntityRenderer: draws a living entity's model, then each of its render layers.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(M model) {
        this.model = model;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    /**
     * Unlike Minecraft's renderer, this skips setupAnim and the body rotation, flip and scale
     * transforms, always draws with entityTranslucent, and gives layers zero limb swing and head
     * yaw and an unlerped head pitch.
     */
    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();
        model.renderToBuffer(poseStack, bufferSource.getBuffer(RenderType.entityTranslucent(getTextureLocation(entity))), packedLight,
                getOverlayCoords(entity, 0.0F), -1);
        float ageInTicks = entity.tickCount + partialTick;
        for (RenderLayer<T, M> layer : layers) {
            layer.render(poseStack, bufferSource, packedLight, entity, 0.0F, 0.0F, partialTick, ageInTicks, 0.0F, entity.getXRot());
        }
        poseStack.popPose();
    }

    /** The overlay texture coordinates: red while hurt or dying, and whiteOverlayProgress as the white flash. */
    public static int getOverlayCoords(LivingEntity entity, float whiteOverlayProgress) {
        int u = (int) (whiteOverlayProgress * 15.0F);
        int v = entity.hurtTime > 0 || entity.deathTime > 0 ? 3 : 10;
        return u | v << 16;
    }
}
