// Stand-in for Minecraft 1.21.1's EntitySelector: a player name or @s/@p/@r, resolved when the command runs.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

import javax.annotation.Nullable;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class EntitySelector {
    @Nullable
    private final String playerName;
    private final char type;

    /** A player name (type 0), or selector type 's', 'p' or 'r'. */
    public EntitySelector(@Nullable String playerName, char type) {
        this.playerName = playerName;
        this.type = type;
    }

    public boolean usesSelector() {
        return playerName == null;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector() && !source.hasPermission(2)) {
            throw EntityArgument.ERROR_SELECTORS_NOT_ALLOWED.create();
        }
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        ServerPlayer player = switch (type) {
            case 's' -> source.getPlayer();
            // This stub measures @p distances from the source entity and, with no entity, takes
            // the first online player. Minecraft measures from the source's position, so the
            // console still gets the nearest player.
            case 'p' -> source.getEntity() == null ? players.stream().findFirst().orElse(null)
                    : players.stream().min(Comparator.comparingDouble(p -> p.distanceToSqr(source.getEntity()))).orElse(null);
            case 'r' -> players.isEmpty() ? null : players.get(ThreadLocalRandom.current().nextInt(players.size()));
            default -> source.getServer().getPlayerList().getPlayerByName(playerName);
        };
        if (player == null) {
            throw EntityArgument.NO_PLAYERS_FOUND.create();
        }
        return player;
    }
}
