/*
 * Serializes the visual state of an arena for one owner: owner UUID, dimension id, active flag,
 * center and radius, start and seal times, opacity and effects strengths, a contact time and
 * point, and a boss summon time and position. The decoder builds the record through its canonical
 * constructor, so the compact constructor's checks run on both the sending and receiving side, and
 * a malformed packet fails with IllegalArgumentException instead of producing an out-of-range
 * record. Writer and reader must list fields in the same order; timestamps use VarLongs, floats
 * and doubles are fixed width.
 */
package com.lanbetro.tensuraalltheadventure.network;

import com.lanbetro.tensuraalltheadventure.data.RankTrialState;
import com.lanbetro.tensuraalltheadventure.encounter.PromotionArenaBounds;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record PromotionArenaPayload(UUID ownerUuid, String dimensionId, boolean active, Vec3 center, double radius,
        long startedAt, long sealedAt, float opacity, float effects, long contactAt, Vec3 contact,
        long bossSummonedAt, Vec3 bossPosition) implements CustomPacketPayload {
    public static final Type<PromotionArenaPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "tensura_all_the_adventure", "promotion_arena"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PromotionArenaPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeUUID(payload.ownerUuid);
                // The same cap as readUtf and the constructor's length check.
                buffer.writeUtf(payload.dimensionId, RankTrialState.MAX_DIMENSION_ID_LENGTH);
                buffer.writeBoolean(payload.active);
                write(buffer, payload.center);
                buffer.writeDouble(payload.radius);
                buffer.writeVarLong(payload.startedAt);
                buffer.writeVarLong(payload.sealedAt);
                buffer.writeFloat(payload.opacity);
                buffer.writeFloat(payload.effects);
                buffer.writeVarLong(payload.contactAt);
                write(buffer, payload.contact);
                buffer.writeVarLong(payload.bossSummonedAt);
                write(buffer, payload.bossPosition);
            }, buffer -> new PromotionArenaPayload(buffer.readUUID(), buffer.readUtf(RankTrialState.MAX_DIMENSION_ID_LENGTH), buffer.readBoolean(),
                    read(buffer), buffer.readDouble(), buffer.readVarLong(), buffer.readVarLong(), buffer.readFloat(),
                    buffer.readFloat(), buffer.readVarLong(), read(buffer), buffer.readVarLong(), read(buffer)));

    /**
     * Rules enforced: owner and dimension id non-null, the id non-blank and within the length cap,
     * all three vectors passing PromotionArenaBounds.finite, radius finite and between the arena
     * minimum and maximum, startedAt, contactAt and bossSummonedAt non-negative, sealedAt not
     * before startedAt (startedAt 100 with sealedAt 99 throws, sealedAt 100 passes), opacity in 0
     * to 0.5 and effects in 0 to 2, both finite. The active flag is not checked.
     */
    public PromotionArenaPayload {
        if (ownerUuid == null || dimensionId == null || dimensionId.isBlank() || dimensionId.length() > RankTrialState.MAX_DIMENSION_ID_LENGTH
                || !PromotionArenaBounds.finite(center) || !PromotionArenaBounds.finite(contact)
                || !PromotionArenaBounds.finite(bossPosition) || !Double.isFinite(radius)
                || radius < RankTrialState.MIN_ARENA_RADIUS || radius > RankTrialState.MAX_ARENA_RADIUS
                || startedAt < 0L || sealedAt < startedAt || contactAt < 0L || bossSummonedAt < 0L
                || !Float.isFinite(opacity) || opacity < 0.0F || opacity > 0.50F
                || !Float.isFinite(effects) || effects < 0.0F || effects > 2.0F) {
            throw new IllegalArgumentException("Invalid promotion arena visual state");
        }
    }

    /**
     * Writes the vector as three doubles; finiteness is not checked here because the constructor
     * has already required it.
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
