// Stand-in for ManasCore's Races: the race storage of one entity.
package io.github.manasmods.manascore.race.api;

import java.util.Optional;

import javax.annotation.Nullable;

public interface Races {
    Optional<ManasRaceInstance> getRace();

    void setRace(@Nullable ManasRace race);
}
