// Stand-in for Minecraft 1.21.1's ClientboundSoundPacket: a sound played to one player at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class ClientboundSoundPacket implements Packet<ClientGamePacketListener> {
    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    private final float volume;
    private final float pitch;

    /**
     * Ignores x, y, z and seed, which Minecraft's packet keeps for the client; only the sound can
     * be read back here.
     */
    public ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z,
            float volume, float pitch, long seed) {
        this.sound = sound;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
    }

    public Holder<SoundEvent> getSound() {
        return sound;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleSoundEvent(this);
    }
}
