// Stand-in for Minecraft 1.21.1's ServerPlayerGameMode: a server player's game mode and the abilities it grants.
package net.minecraft.server.level;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    @Nullable
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) {
            return false;
        }
        setGameModeForPlayer(gameType, gameModeForPlayer);
        player.onUpdateAbilities();
        return true;
    }

    protected void setGameModeForPlayer(GameType gameType, @Nullable GameType previous) {
        previousGameModeForPlayer = previous;
        gameModeForPlayer = gameType;
        Abilities abilities = player.getAbilities();
        boolean creative = gameType == GameType.CREATIVE;
        boolean spectator = gameType == GameType.SPECTATOR;
        abilities.mayfly = creative || spectator;
        abilities.instabuild = creative;
        abilities.invulnerable = creative || spectator;
        abilities.flying = spectator || creative && abilities.flying;
        abilities.mayBuild = gameType != GameType.ADVENTURE && !spectator;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    @Nullable
    public GameType getPreviousGameModeForPlayer() {
        return previousGameModeForPlayer;
    }

    public boolean isSurvival() {
        return gameModeForPlayer == GameType.SURVIVAL || gameModeForPlayer == GameType.ADVENTURE;
    }

    public boolean isCreative() {
        return gameModeForPlayer == GameType.CREATIVE;
    }
}
