/*
 * Client-to-server request that names one stat on which to spend a legacy point. Unlike the
 * contract packets, it uses a hand-written codec that writes and reads the id with a 32-character
 * cap, so an oversized id fails while the packet is decoded rather than in the handler. handle
 * resolves the id through LegacyStat.fromSerialized. Only when the id maps to a known stat does it
 * call AdventurePlayerData.allocateLegacyPoint and resync the profile.
 */
package com.lanbetro.tensuraalltheadventure.network;

import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.data.LegacyStat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Spends one legacy point on the named stat. */
public record AllocateLegacyPointPayload(String statId) implements CustomPacketPayload {
    /**
     * Used by both write and decode; readUtf throws on a longer string, so a 40-character id is
     * rejected during decoding.
     */
    private static final int MAX_STAT_ID_LENGTH = 32;
    public static final Type<AllocateLegacyPointPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "tensura_all_the_adventure", "allocate_legacy_point"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AllocateLegacyPointPayload> STREAM_CODEC =
            CustomPacketPayload.codec(AllocateLegacyPointPayload::write, AllocateLegacyPointPayload::decode);

    /**
     * Writes only the single string, in the exact form that decode reads back.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(statId, MAX_STAT_ID_LENGTH);
    }

    private static AllocateLegacyPointPayload decode(RegistryFriendlyByteBuf buffer) {
        return new AllocateLegacyPointPayload(buffer.readUtf(MAX_STAT_ID_LENGTH));
    }

    public static void handle(AllocateLegacyPointPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // An unknown id gives an empty Optional, so nothing is spent and no sync packet is
            // sent.
            LegacyStat.fromSerialized(payload.statId()).ifPresent(stat -> {
                AdventurePlayerData.allocateLegacyPoint(player, stat);
                GuildNetworking.syncTo(player);
            });
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
