// Stand-in for Minecraft 1.21.1's ClientboundBossEventPacket: adds or removes a boss bar on the client (the client keeps the bar itself, so later name and progress changes show without update packets).
package net.minecraft.network.protocol.game;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;

public class ClientboundBossEventPacket implements Packet<ClientGamePacketListener> {
    private final UUID id;
    @Nullable
    private final BossEvent added;

    private ClientboundBossEventPacket(UUID id, @Nullable BossEvent added) {
        this.id = id;
        this.added = added;
    }

    public static ClientboundBossEventPacket createAddPacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.getId(), event);
    }

    public static ClientboundBossEventPacket createRemovePacket(UUID id) {
        return new ClientboundBossEventPacket(id, null);
    }

    public UUID getId() {
        return id;
    }

    /** Host: the bar this packet adds, or null when it removes the bar. */
    @Nullable
    public BossEvent added() {
        return added;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleBossUpdate(this);
    }
}
