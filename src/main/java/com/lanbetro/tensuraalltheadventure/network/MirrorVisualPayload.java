/*
 * Serializes a custom payload holding a UUID, an entity id, three small integers named stage,
 * attack and phase, two long timestamps and two vectors. The stream codec's writer lambda and
 * reader lambda list the fields in the same fixed order, so a change to one side must be made to
 * the other or every later field will be misread. Vectors are sent as three raw doubles each
 * through the private write and read helpers. The record has no compact constructor, so decoding
 * accepts any values the buffer holds.
 */
package com.lanbetro.tensuraalltheadventure.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record MirrorVisualPayload(UUID bossUuid, int entityId, int stage, int attack, int phase, long started,
        long until, Vec3 origin, Vec3 aim) implements CustomPacketPayload {
    public static final Type<MirrorVisualPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "tensura_all_the_adventure", "mirror_visual"));
    /**
     * The four ints go out as VarInts, which keep small non-negative numbers short, while the two
     * timestamps are fixed eight-byte longs.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MirrorVisualPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeUUID(payload.bossUuid);
                buffer.writeVarInt(payload.entityId);
                buffer.writeVarInt(payload.stage);
                buffer.writeVarInt(payload.attack);
                buffer.writeVarInt(payload.phase);
                buffer.writeLong(payload.started);
                buffer.writeLong(payload.until);
                write(buffer, payload.origin);
                write(buffer, payload.aim);
            },
            buffer -> new MirrorVisualPayload(buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readVarInt(), buffer.readLong(), buffer.readLong(), read(buffer),
                    read(buffer)));

    /**
     * Writes 24 bytes in x, y, z order; a null vector throws NullPointerException here and aborts
     * encoding.
     */
    private static void write(RegistryFriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.x);
        buffer.writeDouble(vec.y);
        buffer.writeDouble(vec.z);
    }

    private static Vec3 read(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
