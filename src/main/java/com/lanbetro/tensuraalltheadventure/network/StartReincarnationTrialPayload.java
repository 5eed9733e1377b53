/*
 * Carries a field-less client request to start a reincarnation trial. StreamCodec.unit writes no
 * bytes and decodes every packet to one shared instance. The handler defers to enqueueWork and,
 * for a server player, calls ReincarnationTrialManager.start and then syncs.
 */
package com.lanbetro.tensuraalltheadventure.network;

import com.lanbetro.tensuraalltheadventure.encounter.ReincarnationTrialManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record StartReincarnationTrialPayload() implements CustomPacketPayload {
    public static final Type<StartReincarnationTrialPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "tensura_all_the_adventure", "start_reincarnation_trial"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StartReincarnationTrialPayload> STREAM_CODEC =
            StreamCodec.unit(new StartReincarnationTrialPayload());

    /**
     * The payload itself holds nothing to read; a sender that is not a ServerPlayer is ignored,
     * and start is followed by syncTo so the client sees the outcome.
     */
    public static void handle(StartReincarnationTrialPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                ReincarnationTrialManager.start(player);
                GuildNetworking.syncTo(player);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
