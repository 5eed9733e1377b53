// Stand-in for Minecraft 1.21.1's Attributes: the vanilla attributes this mod names, registered in BuiltInRegistries.ATTRIBUTE.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only these nine attributes exist here; vanilla's others, such as attack speed, luck and gravity,
 * are not registered.
 */
public class Attributes {
    public static final Holder<Attribute> ARMOR = register("generic.armor",
            new RangedAttribute("attribute.name.generic.armor", 0.0, 0.0, 30.0).setSyncable(true));
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("generic.armor_toughness",
            new RangedAttribute("attribute.name.generic.armor_toughness", 0.0, 0.0, 20.0).setSyncable(true));
    public static final Holder<Attribute> ATTACK_DAMAGE = register("generic.attack_damage",
            new RangedAttribute("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0));
    public static final Holder<Attribute> FOLLOW_RANGE = register("generic.follow_range",
            new RangedAttribute("attribute.name.generic.follow_range", 32.0, 0.0, 2048.0));
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("generic.knockback_resistance",
            new RangedAttribute("attribute.name.generic.knockback_resistance", 0.0, 0.0, 1.0));
    public static final Holder<Attribute> MAX_ABSORPTION = register("generic.max_absorption",
            new RangedAttribute("attribute.name.generic.max_absorption", 0.0, 0.0, 2048.0).setSyncable(true));
    public static final Holder<Attribute> MAX_HEALTH = register("generic.max_health",
            new RangedAttribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0).setSyncable(true));
    public static final Holder<Attribute> MOVEMENT_SPEED = register("generic.movement_speed",
            new RangedAttribute("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0).setSyncable(true));
    public static final Holder<Attribute> SCALE = register("generic.scale",
            new RangedAttribute("attribute.name.generic.scale", 1.0, 0.0625, 16.0).setSyncable(true));

    private static Holder<Attribute> register(String name, Attribute attribute) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.withDefaultNamespace(name), attribute);
    }

    public static Holder<Attribute> bootstrap(Registry<Attribute> registry) {
        return MAX_HEALTH;
    }
}
