// Stand-in for Minecraft 1.21.1's LocalPlayer: the client's own player; in the integrated game it follows the server player it plays.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.blockPosition(), serverPlayer.getYRot(), serverPlayer.getGameProfile());
        this.serverPlayer = serverPlayer;
    }

    @Override
    public boolean isSpectator() {
        return serverPlayer.isSpectator();
    }

    @Override
    public boolean isCreative() {
        return serverPlayer.isCreative();
    }
}
