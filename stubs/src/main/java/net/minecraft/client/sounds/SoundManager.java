// Stand-in for Minecraft 1.21.1's SoundManager: plays client sounds (silently here).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {
    }
}
