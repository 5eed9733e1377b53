/*
 * Carries a field-less client request to start a rank trial. StreamCodec.unit writes nothing and
 * always decodes to the one stored instance. The handler defers to enqueueWork and, for a server
 * player, calls RankTrialManager.start and then syncs the player.
 */
package com.lanbetro.tensuraalltheadventure.network;

import com.lanbetro.tensuraalltheadventure.encounter.RankTrialManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record StartRankTrialPayload() implements CustomPacketPayload {
    public static final Type<StartRankTrialPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "tensura_all_the_adventure", "start_rank_trial"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StartRankTrialPayload> STREAM_CODEC =
            StreamCodec.unit(new StartRankTrialPayload());

    /**
     * Only the sender type is checked here before RankTrialManager.start; the sync is sent
     * whatever start does, so the client always gets fresh state.
     */
    public static void handle(StartRankTrialPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                RankTrialManager.start(player);
                GuildNetworking.syncTo(player);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
