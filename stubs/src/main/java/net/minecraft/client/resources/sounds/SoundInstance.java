// Stand-in for Minecraft 1.21.1's SoundInstance: one sound to be played by the client.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();
}
