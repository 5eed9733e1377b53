// Stand-in for Minecraft 1.21.1's AttributeMap: the attribute instances of one living entity.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;

public class AttributeMap {
    // Keyed by the attribute itself, so a registry holder and a mod's deferred holder of it find the same instance.
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    /**
     * Every registered attribute is available (NeoForge's EntityAttributeModificationEvent lets mods such as
     * Tensura add theirs to all living entities); the supplier gives the per-type base values.
     */
    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute.value(), key -> {
            AttributeInstance instance = new AttributeInstance(attribute, changed -> {
            });
            Double base = supplier.getBase(attribute);
            if (base != null) {
                instance.setBaseValue(base);
            }
            return instance;
        });
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.containsKey(attribute.value()) || supplier.hasAttribute(attribute);
    }

    public double getValue(Holder<Attribute> attribute) {
        return getInstance(attribute).getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        return getInstance(attribute).getBaseValue();
    }
}
