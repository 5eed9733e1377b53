/*
 * Attaches a TrialHologramLayer to each living-entity renderer when the client's mod event bus
 * fires EntityRenderersEvent.AddLayers. Renderers that are not LivingEntityRenderer get no layer.
 */
package com.lanbetro.tensuraalltheadventure.client.render;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "tensura_all_the_adventure", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class GuildEntityRenderLayers {
    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Walks every entity type the event has a renderer for. Each matching renderer is visited
        // once, so it gets one layer.
        for (EntityType<?> entityType : event.getEntityTypes()) {
            EntityRenderer<?> renderer = event.getRenderer(entityType);
            if (renderer instanceof LivingEntityRenderer<?, ?> livingRenderer) {
                addHologramLayer(livingRenderer);
            }
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void addHologramLayer(LivingEntityRenderer<?, ?> renderer) {
        // The raw reference lets addLayer accept the layer even though the wildcard type
        // parameters cannot be named.
        LivingEntityRenderer rawRenderer = renderer;
        rawRenderer.addLayer(new TrialHologramLayer(rawRenderer));
    }

    private GuildEntityRenderLayers() {
    }
}
