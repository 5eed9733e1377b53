// Stand-in for NeoForge 21.1's LevelTickEvent: posted before (Pre) and after (Post) each level tick.
package net.neoforged.neoforge.event.tick;

import java.util.function.BooleanSupplier;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelTickEvent extends Event {
    private final Level level;

    /**
     * haveTime is dropped, so there is no hasTime as in NeoForge.
     */
    protected LevelTickEvent(BooleanSupplier haveTime, Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public static class Pre extends LevelTickEvent {
        public Pre(BooleanSupplier haveTime, Level level) {
            super(haveTime, level);
        }
    }

    public static class Post extends LevelTickEvent {
        public Post(BooleanSupplier haveTime, Level level) {
            super(haveTime, level);
        }
    }
}
