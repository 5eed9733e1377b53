/*
 * Registers every custom packet of the mod and holds the server-side routine that pushes a
 * player's profile snapshot to their client. registerPayloads runs on the mod event bus and
 * registers three server-to-client payloads and twelve client-to-server payloads under version
 * "27". The server handlers are the payload classes' static handle methods. syncTo builds a
 * snapshot, marks its memory profile and reincarnation progress as synced, and sends the whole
 * snapshot; the client then replaces its stored profile with it.
 */
package com.lanbetro.tensuraalltheadventure.network;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.client.render.MirrorVisuals;
import com.lanbetro.tensuraalltheadventure.client.render.PromotionDomeVisuals;
import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.data.AdventureProfileSnapshot;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers all TAdventure packets and synchronizes the server profile to the client. */
@EventBusSubscriber(modid = "tensura_all_the_adventure", bus = EventBusSubscriber.Bus.MOD)
public final class GuildNetworking {
    private GuildNetworking() {
    }

    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string. If any codec changes while this string
        // stays the same, builds that disagree could connect and misread each other's packets.
        PayloadRegistrar registrar = event.registrar("27");
        // Each of the three client handlers enqueues its work, so visual and profile state changes
        // on the client's main thread rather than the network thread; the profile payload does
        // this inside handleClientProfile.
        registrar.playToClient(PromotionArenaPayload.TYPE, PromotionArenaPayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> PromotionDomeVisuals.accept(payload)))
                .playToClient(MirrorVisualPayload.TYPE, MirrorVisualPayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> MirrorVisuals.accept(payload)))
                .playToClient(GuildProfilePayload.TYPE, GuildProfilePayload.STREAM_CODEC, GuildNetworking::handleClientProfile)
                .playToServer(AcceptContractPayload.TYPE, AcceptContractPayload.STREAM_CODEC, AcceptContractPayload::handle)
                .playToServer(AbandonContractPayload.TYPE, AbandonContractPayload.STREAM_CODEC, AbandonContractPayload::handle)
                .playToServer(RerollContractBoardPayload.TYPE, RerollContractBoardPayload.STREAM_CODEC, RerollContractBoardPayload::handle)
                .playToServer(PurchaseMarketOfferPayload.TYPE, PurchaseMarketOfferPayload.STREAM_CODEC, PurchaseMarketOfferPayload::handle)
                .playToServer(TrackContractPayload.TYPE, TrackContractPayload.STREAM_CODEC, TrackContractPayload::handle)
                .playToServer(SubmitContractPayload.TYPE, SubmitContractPayload.STREAM_CODEC, SubmitContractPayload::handle)
                .playToServer(StartRankTrialPayload.TYPE, StartRankTrialPayload.STREAM_CODEC, StartRankTrialPayload::handle)
                .playToServer(ForfeitRankTrialPayload.TYPE,
                        ForfeitRankTrialPayload.STREAM_CODEC,
                        ForfeitRankTrialPayload::handle)
                .playToServer(StartReincarnationTrialPayload.TYPE,
                        StartReincarnationTrialPayload.STREAM_CODEC,
                        StartReincarnationTrialPayload::handle)
                .playToServer(AllocateLegacyPointPayload.TYPE, AllocateLegacyPointPayload.STREAM_CODEC, AllocateLegacyPointPayload::handle)
                .playToServer(ResetLegacyAllocationsPayload.TYPE, ResetLegacyAllocationsPayload.STREAM_CODEC, ResetLegacyAllocationsPayload::handle)
                .playToServer(ToggleMemoryAbilityPayload.TYPE, ToggleMemoryAbilityPayload.STREAM_CODEC, ToggleMemoryAbilityPayload::handle);
    }

    /**
     * Every server handler shown calls this after it acts, so the client's view reflects the
     * result of each request.
     */
    public static void syncTo(ServerPlayer player) {
        // A single snapshot object is used for both the synced markers and the packet, which keeps
        // them consistent.
        AdventureProfileSnapshot snapshot = AdventurePlayerData.snapshot(player);
        // Marking happens before sending, so the recorded memory profile and reincarnation
        // progress are exactly the values the client is about to receive.
        AdventurePlayerData.markMemoryProfileSynced(player, snapshot.memoryProfile());
        AdventurePlayerData.markReincarnationProgressSynced(player, snapshot.reincarnationProgress());
        PacketDistributor.sendToPlayer(player, new GuildProfilePayload(snapshot));
    }

    private static void handleClientProfile(GuildProfilePayload payload, IPayloadContext context) {
        // The whole profile from each packet is handed to replace, so every sync carries the full
        // state rather than a set of changes.
        context.enqueueWork(() -> ClientAdventureData.replace(payload.profile()));
    }
}
