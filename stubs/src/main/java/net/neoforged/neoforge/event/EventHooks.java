// Stand-in for NeoForge 21.1's EventHooks: the hooks the game calls to post NeoForge's events (only those used here).
package net.neoforged.neoforge.event;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public final class EventHooks {
    private EventHooks() {
    }

    /** Whether the entity may change the world (mobGriefing, as EntityMobGriefingEvent leaves it). */
    public static boolean canEntityGrief(Level level, @Nullable Entity entity) {
        if (entity == null) {
            return level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_MOBGRIEFING);
        }
        return NeoForge.EVENT_BUS.post(new EntityMobGriefingEvent(level, entity)).getCanGrief();
    }

    /** True when the explosion was cancelled. */
    public static boolean onExplosionStart(Level level, Explosion explosion) {
        return NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, explosion)).isCanceled();
    }
}
