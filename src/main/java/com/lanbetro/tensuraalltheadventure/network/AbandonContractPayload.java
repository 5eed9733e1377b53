/*
 * Client-to-server request to abandon one contract, identified by its id. STREAM_CODEC encodes the
 * record as a single UTF-8 string. When a packet arrives, handle moves the work to the main
 * thread, checks that the sender is a server player and that the id is usable, and asks
 * AdventurePlayerData to abandon the contract. It then resends the player's full profile through
 * GuildNetworking so the client's view catches up.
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

/** Abandons the selected contract. */
public record AbandonContractPayload(String contractId) implements CustomPacketPayload {
    public static final Type<AbandonContractPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "tensura_all_the_adventure", "abandon_contract"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AbandonContractPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, AbandonContractPayload::contractId,
                    AbandonContractPayload::new);

    public static void handle(AbandonContractPayload payload, IPayloadContext context) {
        // Work is queued onto the main server thread because payload handlers run on the network
        // thread, where player data must not be changed.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Rejects null or blank ids and ids longer than ContractSnapshot.MAX_ID_LENGTH before
            // any lookup, since STRING_UTF8 applies only its own much larger default cap.
            if (payload.contractId() == null
                    || payload.contractId().isBlank()
                    || payload.contractId().length() > ContractSnapshot.MAX_ID_LENGTH) return;
            AdventurePlayerData.abandonContract(player, payload.contractId());
            // The sync runs whether or not abandonContract changed anything, so the client always
            // receives current state after a well-formed request.
            GuildNetworking.syncTo(player);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
