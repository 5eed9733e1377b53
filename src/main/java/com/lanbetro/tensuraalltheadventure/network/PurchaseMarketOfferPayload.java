/*
 * Carries a client request to buy one market offer, named by a market cycle number and an offer
 * index. The codec pairs the instance write method with the static decode, sending the cycle as a
 * VarLong and the index as a VarInt in that order. The handler defers its work with enqueueWork,
 * then checks the sender and the numbers before buying and resyncing.
 */
package com.lanbetro.tensuraalltheadventure.network;

import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.market.MarketSettings;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PurchaseMarketOfferPayload(long marketCycle, int offerIndex) implements CustomPacketPayload {
    public static final Type<PurchaseMarketOfferPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "tensura_all_the_adventure", "purchase_market_offer"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PurchaseMarketOfferPayload> STREAM_CODEC =
            CustomPacketPayload.codec(PurchaseMarketOfferPayload::write, PurchaseMarketOfferPayload::decode);

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarLong(marketCycle);
        buffer.writeVarInt(offerIndex);
    }

    private static PurchaseMarketOfferPayload decode(RegistryFriendlyByteBuf buffer) {
        return new PurchaseMarketOfferPayload(buffer.readVarLong(), buffer.readVarInt());
    }

    /**
     * Only a ServerPlayer sender with a non-negative cycle and an index in the range zero up to
     * but not including MarketSettings.MAX_OFFERS gets through; anything else is dropped silently
     * and no sync is sent. syncTo runs after the purchase so the client receives the state that
     * includes its result.
     */
    public static void handle(PurchaseMarketOfferPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player && payload.marketCycle >= 0L
                    && payload.offerIndex >= 0 && payload.offerIndex < MarketSettings.MAX_OFFERS) {
                AdventurePlayerData.purchaseMarketOffer(player, payload.marketCycle, payload.offerIndex);
                GuildNetworking.syncTo(player);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
