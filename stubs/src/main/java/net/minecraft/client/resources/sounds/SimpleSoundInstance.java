// Stand-in for Minecraft 1.21.1's SimpleSoundInstance: a sound with a fixed volume and pitch, e.g. a GUI click.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;

    public SimpleSoundInstance(SoundEvent sound, float volume, float pitch) {
        this.location = sound.getLocation();
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
        return forUI(sound.value(), pitch, 0.25F);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, volume, pitch);
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }
}
