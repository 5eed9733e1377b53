// Stand-in for Minecraft 1.21.1's DefaultAttributes: the base attribute values of each living entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    private static AttributeSupplier fallback;

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier != null) {
            return supplier;
        }
        // Unregistered types get a shared max-health and movement-speed supplier here; vanilla's
        // lookup gives null for them.
        if (fallback == null) {
            fallback = AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED).build();
        }
        return fallback;
    }

    /** Host: what NeoForge's EntityAttributeCreationEvent.put does. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
