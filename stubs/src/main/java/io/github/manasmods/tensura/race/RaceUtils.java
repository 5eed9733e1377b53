// Stand-in for Tensura's RaceUtils: the physical damage multiplier this mod's mixin adjusts.
package io.github.manasmods.tensura.race;

import net.minecraft.world.damagesource.DamageSource;

public final class RaceUtils {
    private RaceUtils() {
    }

    public static float getPhysicalAttackInputMultiplier(DamageSource source) {
        return 1.0F;
    }
}
