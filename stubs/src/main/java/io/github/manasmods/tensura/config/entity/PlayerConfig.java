// Stand-in for Tensura's PlayerConfig: only the reset scroll counter settings this mod reads.
package io.github.manasmods.tensura.config.entity;

import java.util.ArrayList;
import java.util.List;

public class PlayerConfig {
    public ResetScroll ResetScroll = new ResetScroll();

    public static class ResetScroll {
        public boolean raceCounter = true;
        public boolean awakenCounter = true;
        public List<String> bossesCounter = new ArrayList<>();
    }
}
