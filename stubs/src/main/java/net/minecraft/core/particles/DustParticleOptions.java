// Stand-in for Minecraft 1.21.1's DustParticleOptions.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions extends ScalableParticleOptionsBase {
    /**
     * The color is stored but has no getter in this stub, unlike Minecraft, where getColor returns
     * it.
     */
    private final Vector3f color;

    public DustParticleOptions(Vector3f color, float scale) {
        super(scale);
        this.color = color;
    }

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }
}
