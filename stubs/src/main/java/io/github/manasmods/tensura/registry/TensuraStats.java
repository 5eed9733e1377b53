// Stand-in for Tensura's TensuraStats: the boss-kill statistic this mod reads.
package io.github.manasmods.tensura.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.StatType;
import net.minecraft.world.entity.EntityType;

public final class TensuraStats {
    private static final StatType<EntityType<?>> BOSS_KILLED_TYPE =
            new StatType<>(BuiltInRegistries.ENTITY_TYPE, Component.translatable("stat_type.tensura.boss_killed"));
    public static final Supplier<StatType<EntityType<?>>> BOSS_KILLED = () -> BOSS_KILLED_TYPE;

    private TensuraStats() {
    }
}
