// Stand-in for Minecraft 1.21.1's EntityArgument: only player(), one online player by name or @s/@p/@r.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

import java.util.UUID;

/**
 * Unlike Minecraft's argument, which suggests online player names, this stub offers no tab
 * suggestions.
 */
public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = simple("Only one player is allowed, but the provided selector allows more than one");
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = simple("Only players may be affected by this command, but the provided selector includes entities");
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = simple("No player was found");
    public static final SimpleCommandExceptionType ERROR_SELECTORS_NOT_ALLOWED = simple("Selector not allowed");
    private static final SimpleCommandExceptionType ERROR_MISSING_SELECTOR_TYPE = simple("Missing selector type");
    private static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID = simple("Invalid name or UUID");
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR_TYPE =
            new DynamicCommandExceptionType(type -> new LiteralMessage("Unknown selector type '" + type + "'"));

    private EntityArgument() {
    }

    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) {
                throw ERROR_MISSING_SELECTOR_TYPE.createWithContext(reader);
            }
            char type = reader.read();
            switch (type) {
                case 's', 'p', 'r' -> {
                    return new EntitySelector(null, type);
                }
                case 'a', 'e' -> {
                    reader.setCursor(0);
                    throw ERROR_NOT_SINGLE_PLAYER.createWithContext(reader);
                }
                case 'n' -> {
                    reader.setCursor(0);
                    throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
                }
                default -> {
                    reader.setCursor(start);
                    throw ERROR_UNKNOWN_SELECTOR_TYPE.createWithContext(reader, "@" + type);
                }
            }
        }
        String name = reader.readUnquotedString();
        try {
            UUID.fromString(name);
            // A UUID may name any entity, which a player-only argument refuses.
            reader.setCursor(0);
            throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
        } catch (IllegalArgumentException notUuid) {
            if (name.isEmpty() || name.length() > 16) {
                reader.setCursor(start);
                throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
            }
            return new EntitySelector(name, (char) 0);
        }
    }
}
