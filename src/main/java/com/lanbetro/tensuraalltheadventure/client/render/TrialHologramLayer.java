/*
 * Draws a second, translucent, tinted pass of an entity's model over its normal render, but only
 * for visible entities on the team named "taa_trial_holo".
 */
package com.lanbetro.tensuraalltheadventure.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.scores.Team;

/** Translucent, full-bright tinted overlay for entities on the trial hologram team. */
public final class TrialHologramLayer<T extends LivingEntity, M extends EntityModel<T>>
        extends RenderLayer<T, M> {
    /**
     * ARGB value; the 0x88 alpha makes the pass roughly half opaque.
     */
    private static final int HOLOGRAM_COLOR = 0x8847BFFF;
    public TrialHologramLayer(RenderLayerParent<T, M> parent) { super(parent); }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                       T livingEntity, float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        Team team = livingEntity.getTeam();
        // Invisible entities, and any entity without that team, get no overlay.
        if (livingEntity.isInvisible() || team == null
                || !"taa_trial_holo".equals(team.getName())) return;
        // Reuses the entity's own texture in a translucent render type, so the alpha in the color
        // blends with what lies beneath.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityTranslucent(getTextureLocation(livingEntity)));
        // 0xF000F0 packs maximum block and sky light, so the tint renders fully lit whatever the
        // surroundings; the overlay coordinates keep the hurt flash.
        getParentModel().renderToBuffer(poseStack, consumer, 0xF000F0,
                LivingEntityRenderer.getOverlayCoords(livingEntity, 0f), HOLOGRAM_COLOR);
    }
}
