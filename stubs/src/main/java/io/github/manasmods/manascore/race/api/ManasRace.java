// Stand-in for ManasCore's ManasRace: a race and the races it can evolve into.
package io.github.manasmods.manascore.race.api;

import java.util.List;
import java.util.function.Supplier;

import io.github.manasmods.manascore.network.api.util.Changeable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class ManasRace {
    private final List<Supplier<ManasRace>> nextEvolutions;

    public ManasRace(List<Supplier<ManasRace>> nextEvolutions) {
        this.nextEvolutions = List.copyOf(nextEvolutions);
    }

    public ManasRaceInstance createDefaultInstance() {
        return new ManasRaceInstance(this);
    }

    public List<ManasRace> getNextEvolutions(LivingEntity entity) {
        return nextEvolutions.stream().map(Supplier::get).toList();
    }

    /** What the race does when its owner is hurt (the instance's onHurt); the base race lets the damage be. */
    public boolean onHurt(ManasRaceInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        return true;
    }
}
