// Stand-in for Minecraft 1.21.1's DustColorTransitionOptions.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustColorTransitionOptions extends ScalableParticleOptionsBase {
    /**
     * Neither color can be read back in this stub, unlike Minecraft, which offers getFromColor and
     * getToColor.
     */
    private final Vector3f fromColor;
    private final Vector3f toColor;

    public DustColorTransitionOptions(Vector3f fromColor, Vector3f toColor, float scale) {
        super(scale);
        this.fromColor = fromColor;
        this.toColor = toColor;
    }

    @Override
    public ParticleType<DustColorTransitionOptions> getType() {
        return ParticleTypes.DUST_COLOR_TRANSITION;
    }
}
