// Stand-in for NeoForge 21.1's EntityRenderersEvent: AddLayers is fired on each mod bus once the entity renderers are made.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    protected EntityRenderersEvent() {
    }

    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRenderer<?>> renderers;

        public AddLayers(Map<EntityType<?>, EntityRenderer<?>> renderers) {
            this.renderers = renderers;
        }

        public Set<EntityType<?>> getEntityTypes() {
            return renderers.keySet();
        }

        @Nullable
        @SuppressWarnings("unchecked")
        public <T extends Entity, R extends EntityRenderer<T>> R getRenderer(EntityType<? extends T> entityType) {
            return (R) renderers.get(entityType);
        }
    }
}
