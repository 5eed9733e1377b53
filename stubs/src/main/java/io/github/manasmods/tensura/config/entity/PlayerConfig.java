// Stand-in for Tensura's PlayerConfig: the reset scroll settings (counter rules this mod reads, banned scrolls).
package io.github.manasmods.tensura.config.entity;

import java.util.ArrayList;
import java.util.List;

public class PlayerConfig {
    public ResetScroll ResetScroll = new ResetScroll();

    public static class ResetScroll {
        public boolean raceCounter = true;
        public boolean awakenCounter = true;
        // Boss types a player must have defeated (the boss_killed statistic) for the counter to rise.
        public List<String> bossesCounter = new ArrayList<>(List.of("tensura:ifrit", "tensura:charybdis"));
        // Ids of the reset scrolls this server bans.
        public List<String> bannedScrolls = new ArrayList<>();
    }
}
