/*
 * Carries a client request to toggle tracking of a contract by its id string. It uses the generic
 * STRING_UTF8 codec, so the contract length limit is enforced in the handler. After the checks,
 * the handler calls toggleTrackedContract and syncs the player.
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

public record TrackContractPayload(String contractId) implements CustomPacketPayload {
    public static final Type<TrackContractPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "tensura_all_the_adventure", "track_contract"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TrackContractPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, TrackContractPayload::contractId, TrackContractPayload::new);

    /**
     * An id that is null, blank or longer than ContractSnapshot.MAX_ID_LENGTH is dropped with no
     * sync; these are the same checks SubmitContractPayload makes on its id.
     */
    public static void handle(TrackContractPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player && payload.contractId() != null
                    && !payload.contractId().isBlank() && payload.contractId().length() <= ContractSnapshot.MAX_ID_LENGTH) {
                AdventurePlayerData.toggleTrackedContract(player, payload.contractId());
                GuildNetworking.syncTo(player);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
