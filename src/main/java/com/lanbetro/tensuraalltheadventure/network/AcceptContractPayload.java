/*
 * Client-to-server request to accept a guild contract by id. The id travels as one UTF-8 string.
 * The handler runs on the main thread and ignores senders that are not server players and ids that
 * are null, blank or too long. It then passes the id to AdventurePlayerData.acceptContract and
 * pushes a fresh profile snapshot back to the player.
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

/** Accepts the selected guild contract. */
public record AcceptContractPayload(String contractId) implements CustomPacketPayload {
    public static final Type<AcceptContractPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "tensura_all_the_adventure", "accept_contract"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AcceptContractPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, AcceptContractPayload::contractId,
                    AcceptContractPayload::new);

    public static void handle(AcceptContractPayload payload, IPayloadContext context) {
        // Queued to the main thread so that contract state is never changed from the network
        // thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // The length cap is checked here rather than in the codec; an id one character over
            // ContractSnapshot.MAX_ID_LENGTH is dropped without reaching the data layer.
            if (payload.contractId() == null
                    || payload.contractId().isBlank()
                    || payload.contractId().length() > ContractSnapshot.MAX_ID_LENGTH) return;
            AdventurePlayerData.acceptContract(player, payload.contractId());
            // The player is synced even when the accept does nothing, so a refused request still
            // refreshes the client's contract board.
            GuildNetworking.syncTo(player);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
