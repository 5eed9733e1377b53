// Stand-in for Minecraft 1.21.1's ClientboundSoundEntityPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

public class ClientboundSoundEntityPacket implements Packet<ClientGamePacketListener> {
    private final Holder<SoundEvent> sound;
    /**
     * Only the sound and the entity id can be read back in this stub, unlike Minecraft, which also
     * has getters for source, volume, pitch and seed.
     */
    private final SoundSource source;
    private final int id;
    private final float volume;
    private final float pitch;
    private final long seed;

    public ClientboundSoundEntityPacket(Holder<SoundEvent> sound, SoundSource source, Entity entity, float volume, float pitch, long seed) {
        this.sound = sound;
        this.source = source;
        this.id = entity.getId();
        this.volume = volume;
        this.pitch = pitch;
        this.seed = seed;
    }

    public Holder<SoundEvent> getSound() {
        return sound;
    }

    public int getId() {
        return id;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleSoundEntityEvent(this);
    }
}
