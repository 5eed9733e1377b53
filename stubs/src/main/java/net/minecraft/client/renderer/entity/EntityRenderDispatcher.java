// Stand-in for Minecraft 1.21.1's EntityRenderDispatcher: one renderer per entity type (living types get a LivingEntityRenderer), rebuilt on reload.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public class EntityRenderDispatcher {
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();

    /** Makes the renderers (players' are skins, kept apart), then lets mods add layers to them. */
    public void onResourceManagerReload() {
        Map<EntityType<?>, EntityRenderer<?>> made = new HashMap<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // Players get no renderer here, so render skips them; Minecraft's dispatcher gives
            // them a renderer for their skin model.
            if (type == EntityType.PLAYER) {
                continue;
            }
            // The type's category alone picks the renderer here, unlike Minecraft, where each
            // type's registered provider makes it.
            made.put(type, type.getCategory() == MobCategory.MISC ? new EntityRenderer<Entity>() {
            } : new LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>>(new EntityModel<>() {
            }));
        }
        renderers = made;
        ModLoader.postEvent(new EntityRenderersEvent.AddLayers(made));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer != null) {
            poseStack.pushPose();
            poseStack.translate(x, y, z);
            renderer.render(entity, rotationYaw, partialTicks, poseStack, buffer, packedLight);
            poseStack.popPose();
        }
    }
}
