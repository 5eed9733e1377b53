// Stand-in for Tensura's entity registration: the clone entity type (other Tensura mobs come from host/entity_types.txt).
package io.github.manasmods.tensura.registry.entity;

import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

public final class TensuraEntityTypes {
    private static final ResourceLocation CLONE_ID = ResourceLocation.fromNamespaceAndPath("tensura", "clone");
    public static final EntityType<?> CLONE = registerClone();

    private TensuraEntityTypes() {
    }

    public static void init() {
    }

    // The type is made first because that loads EntityType, which registers the host's entity types.
    private static EntityType<?> registerClone() {
        EntityType<CloneEntity> type = new EntityType<>(CloneEntity::new, MobCategory.MONSTER, 0.6F, 1.8F);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, CLONE_ID, type);
        DefaultAttributes.put(type, Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.ATTACK_DAMAGE, 2.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(TensuraAttributes.MAX_MAGICULE)
                .add(TensuraAttributes.MAX_AURA)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH)
                .build());
        return type;
    }
}
