/*
 * Carries a client request to submit a delivery contract by its id string. The codec uses the
 * generic STRING_UTF8 codec, which has no contract-specific length cap. The handler therefore does
 * that check itself on the main work queue, then calls submitDeliveryContract and syncs.
 */
package com.lanbetro.tensuraalltheadventure.network;

import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.data.ContractSnapshot;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SubmitContractPayload(String contractId) implements CustomPacketPayload {
    public static final Type<SubmitContractPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "tensura_all_the_adventure", "submit_contract"));
    /**
     * Composite codec with a single string field: encodes contractId and rebuilds the record with
     * the canonical constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SubmitContractPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SubmitContractPayload::contractId, SubmitContractPayload::new);

    /**
     * Requests whose id is null, blank or longer than ContractSnapshot.MAX_ID_LENGTH are dropped
     * with no sync; an id of only spaces, for example, is blank and rejected.
     */
    public static void handle(SubmitContractPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player && payload.contractId() != null
                    && !payload.contractId().isBlank() && payload.contractId().length() <= ContractSnapshot.MAX_ID_LENGTH) {
                AdventurePlayerData.submitDeliveryContract(player, payload.contractId());
                GuildNetworking.syncTo(player);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
