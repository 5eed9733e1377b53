// Stand-in for ManasCore's ManasRace: a race and the races it can evolve into.
package io.github.manasmods.manascore.race.api;

import java.util.List;
import java.util.function.Supplier;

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
}
