/*
 * Carries a field-less client request to reroll the contract board. StreamCodec.unit writes no
 * bytes and decodes every packet to the one instance it was given. The handler defers to
 * enqueueWork, and for a server player calls rerollBoard and then sends a sync.
 */
package com.lanbetro.tensuraalltheadventure.network;

import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RerollContractBoardPayload() implements CustomPacketPayload {
    public static final Type<RerollContractBoardPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "tensura_all_the_adventure", "reroll_contract_board"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RerollContractBoardPayload> STREAM_CODEC =
            StreamCodec.unit(new RerollContractBoardPayload());

    /**
     * The payload argument carries no data and is not read; senders that are not a ServerPlayer
     * are ignored, and this handler adds no other precondition before rerollBoard.
     */
    public static void handle(RerollContractBoardPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                AdventurePlayerData.rerollBoard(player);
                GuildNetworking.syncTo(player);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
