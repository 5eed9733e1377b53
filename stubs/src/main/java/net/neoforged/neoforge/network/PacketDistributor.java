// Stand-in for NeoForge 21.1's PacketDistributor: sends payloads between the integrated server and the client.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        host.GameHost.sendToServer(payload);
        for (CustomPacketPayload extra : payloads) {
            host.GameHost.sendToServer(extra);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        host.GameHost.sendToClient(player, payload);
        for (CustomPacketPayload extra : payloads) {
            host.GameHost.sendToClient(player, extra);
        }
    }
}
