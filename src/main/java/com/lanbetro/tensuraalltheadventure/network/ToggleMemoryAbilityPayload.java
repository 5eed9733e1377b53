/*
 * Carries a client request naming a memory ability action, an ability kind and an ability id. The
 * action and kind travel as their serialized names, read back through fromSerialized, and the id
 * as a length-capped string. The handler defers to enqueueWork and passes all three values to
 * handleMemoryAbility for a server player, then syncs.
 */
package com.lanbetro.tensuraalltheadventure.network;

import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.data.MemoryAbilityAction;
import com.lanbetro.tensuraalltheadventure.data.MemoryAbilityKind;
import com.lanbetro.tensuraalltheadventure.data.MemoryAbilitySnapshot;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ToggleMemoryAbilityPayload(MemoryAbilityAction action, MemoryAbilityKind kind, String abilityId)
        implements CustomPacketPayload {
    public static final Type<ToggleMemoryAbilityPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "tensura_all_the_adventure", "toggle_memory_ability"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleMemoryAbilityPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ToggleMemoryAbilityPayload::write, ToggleMemoryAbilityPayload::decode);

    /**
     * Both names are capped at 16 characters and the id at MemoryAbilitySnapshot.MAX_ID_LENGTH; a
     * longer value throws during encoding. Field order must match decode.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(action.serializedName(), 16);
        buffer.writeUtf(kind.serializedName(), 16);
        buffer.writeUtf(abilityId, MemoryAbilitySnapshot.MAX_ID_LENGTH);
    }

    /**
     * Each readUtf uses the same cap as its matching writeUtf, so an over-long string fails
     * decoding instead of reaching fromSerialized.
     */
    private static ToggleMemoryAbilityPayload decode(RegistryFriendlyByteBuf buffer) {
        return new ToggleMemoryAbilityPayload(MemoryAbilityAction.fromSerialized(buffer.readUtf(16)),
                MemoryAbilityKind.fromSerialized(buffer.readUtf(16)), buffer.readUtf(MemoryAbilitySnapshot.MAX_ID_LENGTH));
    }

    /**
     * No checks are made here beyond the sender being a ServerPlayer; action, kind and id go to
     * handleMemoryAbility as decoded, and syncTo follows.
     */
    public static void handle(ToggleMemoryAbilityPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                AdventurePlayerData.handleMemoryAbility(
                        player, payload.action, payload.kind, payload.abilityId);
                GuildNetworking.syncTo(player);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
