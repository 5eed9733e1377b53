// Stand-in for ManasCore's RaceStorage: an entity's race, in memory.
package io.github.manasmods.manascore.race.impl;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.Races;

import java.util.Optional;

import javax.annotation.Nullable;

public class RaceStorage implements Races {
    @Nullable
    private ManasRaceInstance race;

    @Override
    public Optional<ManasRaceInstance> getRace() {
        return Optional.ofNullable(race);
    }

    @Override
    public void setRace(@Nullable ManasRace race) {
        this.race = race == null ? null : race.createDefaultInstance();
    }
}
