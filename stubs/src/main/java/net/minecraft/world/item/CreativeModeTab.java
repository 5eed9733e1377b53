// Stand-in for Minecraft 1.21.1's CreativeModeTab: a creative inventory tab (contents are filled by NeoForge's event).
package net.minecraft.world.item;

public class CreativeModeTab {
}
