// Stand-in for Minecraft 1.21.1's DamageSources: factory of the common damage sources.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final MappedRegistry<DamageType> DAMAGE_TYPES = DamageTypes.bootstrap();

    /**
     * The access is ignored; all instances share one static registry, unlike Minecraft, which
     * reads the damage types from the given access.
     */
    public DamageSources(RegistryAccess registryAccess) {
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(DAMAGE_TYPES.getHolderOrThrow(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) {
        return new DamageSource(DAMAGE_TYPES.getHolderOrThrow(key), entity);
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        return new DamageSource(DAMAGE_TYPES.getHolderOrThrow(key), directEntity, causingEntity);
    }

    /**
     * These return a new source on each call, where Minecraft returns one built in its
     * constructor.
     */
    public DamageSource inFire() {
        return source(DamageTypes.IN_FIRE);
    }

    public DamageSource onFire() {
        return source(DamageTypes.ON_FIRE);
    }

    public DamageSource lava() {
        return source(DamageTypes.LAVA);
    }

    public DamageSource hotFloor() {
        return source(DamageTypes.HOT_FLOOR);
    }

    public DamageSource fall() {
        return source(DamageTypes.FALL);
    }

    public DamageSource generic() {
        return source(DamageTypes.GENERIC);
    }

    public DamageSource genericKill() {
        return source(DamageTypes.GENERIC_KILL);
    }

    public DamageSource magic() {
        return source(DamageTypes.MAGIC);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player);
    }
}
