// Stand-in for NeoForge 21.1's PayloadRegistrar: registers payload types, codecs and handlers under one version.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Only playToClient and playToServer are offered; NeoForge's registrar also has
 * configuration-phase, bidirectional, versioned, optional and executesOn variants.
 */
public class PayloadRegistrar {
    private final String version;
    private int registered;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        NetworkRegistry.register(true, type, reader, handler, version);
        registered++;
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        NetworkRegistry.register(false, type, reader, handler, version);
        registered++;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public int getRegisteredCount() {
        return registered;
    }
}
