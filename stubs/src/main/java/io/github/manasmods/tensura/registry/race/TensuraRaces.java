// Stand-in for Tensura's race registration: a few race lines, each ending in a final evolution.
package io.github.manasmods.tensura.registry.race;

import io.github.manasmods.manascore.race.api.ManasRace;

import java.util.List;

public final class TensuraRaces {
    public static final ManasRace SAINT = new ManasRace(List.of());
    public static final ManasRace ENLIGHTENED_HUMAN = new ManasRace(List.of(() -> SAINT));
    public static final ManasRace HUMAN = new ManasRace(List.of(() -> ENLIGHTENED_HUMAN));
    public static final ManasRace DEMON_SLIME = new ManasRace(List.of());
    public static final ManasRace SLIME = new ManasRace(List.of(() -> DEMON_SLIME));

    private TensuraRaces() {
    }
}
