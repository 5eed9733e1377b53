// Stand-in for Minecraft 1.21.1's AttributeSupplier: per-entity-type base attribute values.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Attribute, Double> bases;

    AttributeSupplier(Map<Attribute, Double> bases) {
        this.bases = Map.copyOf(bases);
    }

    @Nullable
    Double getBase(Holder<Attribute> attribute) {
        return bases.get(attribute.value());
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return bases.containsKey(attribute.value());
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        Double base = bases.get(attribute.value());
        // An attribute the type lacks gives its default value here; vanilla's getBaseValue throws
        // IllegalArgumentException instead.
        return base != null ? base : attribute.value().getDefaultValue();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<Attribute, Double> bases = new HashMap<>();

        public Builder add(Holder<Attribute> attribute) {
            bases.put(attribute.value(), attribute.value().getDefaultValue());
            return this;
        }

        public Builder add(Holder<Attribute> attribute, double value) {
            bases.put(attribute.value(), value);
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(bases);
        }
    }
}
