// Stand-in for Minecraft 1.21.1's ServerGamePacketListenerImpl: a player's connection; sent packets go to the host's client sink.
package net.minecraft.server.network;

import java.util.function.BiConsumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** Host: receives every packet sent to a player (set by the bootstrap); null drops them. */
    public static BiConsumer<ServerPlayer, Packet<?>> clientSink;

    private final MinecraftServer server;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void send(Packet<?> packet) {
        BiConsumer<ServerPlayer, Packet<?>> sink = clientSink;
        if (sink != null) {
            sink.accept(player, packet);
        }
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
