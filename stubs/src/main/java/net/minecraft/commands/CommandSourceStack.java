// Stand-in for Minecraft 1.21.1's CommandSourceStack: who runs a command, with what permission, and where replies go.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.annotation.Nullable;
import java.util.function.Supplier;

public class CommandSourceStack {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommandSourceStack.class);
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final CommandSource source;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;
    @Nullable
    private final Entity entity;

    public CommandSourceStack(CommandSource source, int permissionLevel, String textName, MinecraftServer server, @Nullable Entity entity) {
        this.source = source;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }

    @Nullable
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw ERROR_NOT_PLAYER.create();
    }

    /**
     * Unlike Minecraft, this stub has no silent flag, so nothing here can mute success feedback.
     */
    public void sendSuccess(Supplier<Component> messageSupplier, boolean allowLogging) {
        boolean success = source.acceptsSuccess();
        boolean inform = allowLogging && source.shouldInformAdmins();
        if (success || inform) {
            Component message = messageSupplier.get();
            if (success) {
                source.sendSystemMessage(message);
            }
            if (inform) {
                broadcastToAdmins(message);
            }
        }
    }

    /**
     * Minecraft sends the translatable admin line with the display name, checks the
     * sendCommandFeedback and logAdminCommands game rules, and logs through the server. This stub
     * builds a literal line from textName, ignores both rules and always writes to its logger.
     */
    private void broadcastToAdmins(Component message) {
        // Other operators see "[name: message]"; the server log gets it too.
        Component text = Component.literal("[" + textName + ": " + message.getString() + "]")
                .withStyle(ChatFormatting.GRAY).withStyle(ChatFormatting.ITALIC);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player != entity && server.getPlayerList().isOp(player.getGameProfile())) {
                player.sendSystemMessage(text);
            }
        }
        LOGGER.info(text.getString());
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure()) {
            source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
        }
    }
}
