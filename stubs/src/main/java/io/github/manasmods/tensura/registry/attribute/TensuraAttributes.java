// Stand-in for Tensura's TensuraAttributes: the attributes this mod reads, registered in BuiltInRegistries.ATTRIBUTE.
package io.github.manasmods.tensura.registry.attribute;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class TensuraAttributes {
    public static final Holder<Attribute> MAX_MAGICULE = register("max_magicule", 100.0D, 0.0D, 1.0E15D);
    public static final Holder<Attribute> MAX_AURA = register("max_aura", 100.0D, 0.0D, 1.0E15D);
    public static final Holder<Attribute> MAX_SPIRITUAL_HEALTH = register("max_spiritual_health", 20.0D, 0.0D, 1.0E15D);
    public static final Holder<Attribute> RESISTANCE_DEGRADATION = register("resistance_degradation", 0.0D, 0.0D, 1.0D);
    public static final Holder<Attribute> LAW_DEGRADATION = register("law_degradation", 0.0D, 0.0D, 1.0D);

    private TensuraAttributes() {
    }

    public static void init() {
    }

    private static Holder<Attribute> register(String name, double defaultValue, double min, double max) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE,
                ResourceLocation.fromNamespaceAndPath("tensura", name),
                new RangedAttribute("attribute.tensura." + name, defaultValue, min, max));
    }
}
