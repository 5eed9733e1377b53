// Stand-in for Minecraft 1.21.1's Fluids: the empty fluid, water and lava.
package net.minecraft.world.level.material;

public class Fluids {
    public static final Fluid EMPTY = new Fluid();
    public static final Fluid WATER = new Fluid();
    public static final Fluid LAVA = new Fluid();
}
