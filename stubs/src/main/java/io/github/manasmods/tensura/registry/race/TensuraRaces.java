// Stand-in for Tensura's race registration: a few race lines, each ending in a final evolution.
package io.github.manasmods.tensura.registry.race;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraRaces {
    public static final ManasRace SAINT = new ManasRace(List.of());
    public static final ManasRace ENLIGHTENED_HUMAN = new ManasRace(List.of(() -> SAINT));
    public static final ManasRace HUMAN = new ManasRace(List.of(() -> ENLIGHTENED_HUMAN));
    public static final ManasRace DEMON_SLIME = slime(List.of());
    public static final ManasRace SLIME = slime(List.of(() -> DEMON_SLIME));

    private TensuraRaces() {
    }

    /** Slimes resist physical attacks by nature: they take half the damage of a melee hit. */
    private static ManasRace slime(List<Supplier<ManasRace>> nextEvolutions) {
        return new ManasRace(nextEvolutions) {
            @Override
            public boolean onHurt(ManasRaceInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
                if (source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK)) amount.set(amount.get() * 0.5F);
                return true;
            }
        };
    }
}
