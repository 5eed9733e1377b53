// Stand-in for Minecraft 1.21.1's ClientGamePacketListener: the game packets the host delivers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    void handleSystemChat(ClientboundSystemChatPacket packet);

    void setTitleText(ClientboundSetTitleTextPacket packet);

    void setSubtitleText(ClientboundSetSubtitleTextPacket packet);

    void setTitlesAnimation(ClientboundSetTitlesAnimationPacket packet);

    void handleSoundEntityEvent(ClientboundSoundEntityPacket packet);

    void handleSoundEvent(ClientboundSoundPacket packet);

    void handleBossUpdate(ClientboundBossEventPacket packet);
}
