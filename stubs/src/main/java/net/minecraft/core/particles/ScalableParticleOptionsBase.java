// Stand-in for Minecraft 1.21.1's ScalableParticleOptionsBase.
package net.minecraft.core.particles;

import net.minecraft.util.Mth;

public abstract class ScalableParticleOptionsBase implements ParticleOptions {
    private final float scale;

    public ScalableParticleOptionsBase(float scale) {
        this.scale = Mth.clamp(scale, 0.01F, 4.0F);
    }

    public float getScale() {
        return scale;
    }
}
