// Stand-in for Tensura's TensuraParticleHelper: particles are not drawn here, so this is a no-op.
package io.github.manasmods.tensura.particle;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;

public final class TensuraParticleHelper {
    private TensuraParticleHelper() {
    }

    public static void addServerParticlesAroundSelf(Entity entity, ParticleOptions particle, double radius) {
    }
}
