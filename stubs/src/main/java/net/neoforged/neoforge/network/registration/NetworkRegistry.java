// Stand-in for NeoForge 21.1's NetworkRegistry: the payload types registered for each direction, with their codecs and handlers.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new HashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new HashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(boolean toClient, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
        Map<ResourceLocation, Registration<?>> map = toClient ? TO_CLIENT : TO_SERVER;
        if (map.putIfAbsent(type.id(), new Registration<>(codec, handler, version)) != null) {
            throw new IllegalStateException("Duplicate payload registration for " + type.id());
        }
    }

    /**
     * Encodes the payload with its registered codec now, as the sending side does, and returns the receiving
     * side's part: decode the bytes and run the registered handler with that side's context.
     */
    public static Consumer<IPayloadContext> send(boolean toClient, CustomPacketPayload payload, RegistryAccess registryAccess) {
        Registration<?> registration = (toClient ? TO_CLIENT : TO_SERVER).get(payload.type().id());
        if (registration == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent to the "
                    + (toClient ? "client" : "server") + "!");
        }
        return registration.send(payload, registryAccess);
    }

    /**
     * The version is stored but never compared between sides, unlike NeoForge, whose connection
     * negotiation checks payload versions.
     */
    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, String version) {
        @SuppressWarnings("unchecked")
        Consumer<IPayloadContext> send(CustomPacketPayload payload, RegistryAccess registryAccess) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
            codec.encode(buffer, (T) payload);
            return context -> {
                T received = codec.decode(buffer);
                if (buffer.readableBytes() > 0) {
                    throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes()
                            + " unread bytes after decoding");
                }
                handler.handle(received, context);
            };
        }
    }
}
