/*
 * Client-to-server request to give up the current rank trial. The packet carries, as a
 * variable-length long, the start time the client believes the trial has. The server acts only
 * when a trial is active and its startedAt matches that value exactly. It then fails the trial
 * through RankTrialManager with a forfeit reason and resyncs the profile. The match check stops a
 * delayed or repeated forfeit from ending a newer trial that started after the packet was sent.
 */
package com.lanbetro.tensuraalltheadventure.network;

import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.encounter.RankTrialManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ForfeitRankTrialPayload(long expectedStartedAt)
        implements CustomPacketPayload {
    public static final Type<ForfeitRankTrialPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(
                    "tensura_all_the_adventure", "forfeit_rank_trial"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ForfeitRankTrialPayload>
            STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeVarLong(
                    payload.expectedStartedAt),
            buffer -> new ForfeitRankTrialPayload(buffer.readVarLong()));

    /**
     * The compact constructor also runs when the codec decodes a packet, so a negative value from
     * the wire throws during reading and never reaches handle.
     */
    public ForfeitRankTrialPayload {
        if (expectedStartedAt < 0L)
            throw new IllegalArgumentException("Invalid trial confirmation time");
    }

    public static void handle(ForfeitRankTrialPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // With no active trial the request is dropped without a sync, so a forfeit sent after
            // the trial has ended has no effect.
            if (!AdventurePlayerData.rankTrialState(player).active()) return;
            // Example: the client sent 1200 but the trial restarted at 1500, so the values differ
            // and the request is ignored.
            if (AdventurePlayerData.rankTrialState(player).startedAt() != payload.expectedStartedAt)
                return;
            RankTrialManager.fail(player, Component.translatable(
                    "message.tensura_all_the_adventure.rank_trial.reason_forfeit"));
            GuildNetworking.syncTo(player);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
