// Stand-in for Minecraft 1.21.1's ByteBufCodecs: the primitive stream codecs.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
            (buffer, value) -> new FriendlyByteBuf(buffer).writeVarInt(value), buffer -> new FriendlyByteBuf(buffer).readVarInt());
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(
            (buffer, value) -> new FriendlyByteBuf(buffer).writeVarLong(value), buffer -> new FriendlyByteBuf(buffer).readVarLong());
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(Short.MAX_VALUE);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buffer, value) -> new FriendlyByteBuf(buffer).writeUtf(value, maxLength),
                buffer -> new FriendlyByteBuf(buffer).readUtf(maxLength));
    }
}
