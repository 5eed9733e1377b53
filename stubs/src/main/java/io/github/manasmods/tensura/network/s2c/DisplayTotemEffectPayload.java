// Stand-in for Tensura's DisplayTotemEffectPayload: asks the client to show the totem animation for an item.
package io.github.manasmods.tensura.network.s2c;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DisplayTotemEffectPayload(ResourceLocation item) implements CustomPacketPayload {
    public static final Type<DisplayTotemEffectPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensura", "display_totem_effect"));
    public static final StreamCodec<ByteBuf, DisplayTotemEffectPayload> STREAM_CODEC =
            ResourceLocation.STREAM_CODEC.map(DisplayTotemEffectPayload::new, DisplayTotemEffectPayload::item);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
