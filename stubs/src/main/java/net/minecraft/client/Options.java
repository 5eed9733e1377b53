// Stand-in for Minecraft 1.21.1's Options: the client settings the mod reads, and the key mappings listed in the controls.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    public KeyMapping[] keyMappings = new KeyMapping[0];
}
