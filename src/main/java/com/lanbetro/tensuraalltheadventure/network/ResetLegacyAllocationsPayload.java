/*
 * Carries a field-less client request to reset legacy allocations. StreamCodec.unit writes nothing
 * and decodes every packet to the same shared instance. The handler defers to enqueueWork and, for
 * a server player, calls resetLegacyAllocations and then syncs.
 */
package com.lanbetro.tensuraalltheadventure.network;

import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ResetLegacyAllocationsPayload() implements CustomPacketPayload {
    public static final Type<ResetLegacyAllocationsPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "tensura_all_the_adventure", "reset_legacy_allocations"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ResetLegacyAllocationsPayload> STREAM_CODEC =
            StreamCodec.unit(new ResetLegacyAllocationsPayload());

    /**
     * No condition beyond the sender being a ServerPlayer is checked here; syncTo follows the
     * reset so the client sees the cleared state.
     */
    public static void handle(ResetLegacyAllocationsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                AdventurePlayerData.resetLegacyAllocations(player);
                GuildNetworking.syncTo(player);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
