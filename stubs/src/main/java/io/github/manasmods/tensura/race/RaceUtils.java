// Stand-in for Tensura's RaceUtils: the physical damage multiplier this mod's mixin adjusts.
package io.github.manasmods.tensura.race;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.registry.race.TensuraRaces;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class RaceUtils {
    private RaceUtils() {
    }

    /** How much of a physical hit lands: a Saint, half spiritual, deals half its physical damage. */
    public static float getPhysicalAttackInputMultiplier(DamageSource source) {
        return source.getEntity() instanceof LivingEntity attacker && RaceAPI.getRaceFrom(attacker).getRace()
                .map(ManasRaceInstance::getRace).orElse(null) == TensuraRaces.SAINT ? 0.5F : 1.0F;
    }
}
