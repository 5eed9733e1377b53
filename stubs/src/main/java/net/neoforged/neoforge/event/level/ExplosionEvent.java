// Stand-in for NeoForge 21.1's ExplosionEvent: Start is posted before an explosion; cancel to stop it.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ExplosionEvent extends Event {
    private final Level level;

    public ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public static class Start extends ExplosionEvent implements ICancellableEvent {
        public Start(Level level, Explosion explosion) {
            super(level, explosion);
        }
    }
}
