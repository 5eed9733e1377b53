// Stand-in for Minecraft 1.21.1's DamageTypes: the vanilla damage type keys, with their types in an in-memory registry.
package net.minecraft.world.damagesource;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = create("in_fire");
    ResourceKey<DamageType> ON_FIRE = create("on_fire");
    ResourceKey<DamageType> LAVA = create("lava");
    ResourceKey<DamageType> HOT_FLOOR = create("hot_floor");
    ResourceKey<DamageType> FALL = create("fall");
    ResourceKey<DamageType> GENERIC = create("generic");
    ResourceKey<DamageType> GENERIC_KILL = create("generic_kill");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = create("out_of_world");
    ResourceKey<DamageType> MAGIC = create("magic");
    ResourceKey<DamageType> MOB_ATTACK = create("mob_attack");
    ResourceKey<DamageType> PLAYER_ATTACK = create("player_attack");

    private static ResourceKey<DamageType> create(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    /** Host: the vanilla damage types the data pack would provide. */
    static MappedRegistry<DamageType> bootstrap() {
        // Unlike Minecraft's bootstrap, which registers into a bootstrap context, this returns a
        // fresh registry whose types hold only a message id and exhaustion, without scaling or
        // effects.
        MappedRegistry<DamageType> registry = new MappedRegistry<>(Registries.DAMAGE_TYPE);
        registry.register(IN_FIRE, new DamageType("inFire", 0.1F));
        registry.register(ON_FIRE, new DamageType("onFire", 0.0F));
        registry.register(LAVA, new DamageType("lava", 0.1F));
        registry.register(HOT_FLOOR, new DamageType("hotFloor", 0.1F));
        registry.register(FALL, new DamageType("fall", 0.0F));
        registry.register(GENERIC, new DamageType("generic", 0.0F));
        registry.register(GENERIC_KILL, new DamageType("genericKill", 0.0F));
        registry.register(FELL_OUT_OF_WORLD, new DamageType("outOfWorld", 0.0F));
        registry.register(MAGIC, new DamageType("magic", 0.0F));
        registry.register(MOB_ATTACK, new DamageType("mob", 0.1F));
        registry.register(PLAYER_ATTACK, new DamageType("player", 0.1F));
        return registry;
    }
}
