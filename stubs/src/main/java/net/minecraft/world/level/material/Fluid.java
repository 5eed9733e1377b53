// Stand-in for Minecraft 1.21.1's Fluid: a fluid kind with its default state.
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultFluidState = new FluidState(this);

    public final FluidState defaultFluidState() {
        return defaultFluidState;
    }
}
