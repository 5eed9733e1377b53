// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses input through it, runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    // The English texts Minecraft 1.21.1 gives Brigadier's built-in errors.
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = simple("Unknown or incomplete command, see below for error");
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = simple("Incorrect argument for command");
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = simple("Expected whitespace to end one argument, but found trailing data");
    private static final DynamicCommandExceptionType PARSE_EXCEPTION =
            new DynamicCommandExceptionType(message -> new LiteralMessage("Could not parse command: " + message));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    /**
     * Runs the command of the deepest node reached, once, and follows no redirects or forks, since
     * this stub has none; Brigadier follows redirects and forks and reports each result to its
     * result consumer.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, new StringReader(input), new CommandContextBuilder<>(source));
        if (parse.reader().canRead()) {
            if (parse.exceptions().size() == 1) {
                throw parse.exceptions().values().iterator().next();
            }
            throw (parse.context().getNodes().isEmpty()
                    ? UNKNOWN_COMMAND
                    : UNKNOWN_ARGUMENT).createWithContext(parse.reader());
        }
        Command<S> command = parse.context().getCommand();
        if (command == null) {
            throw UNKNOWN_COMMAND.createWithContext(parse.reader());
        }
        return command.run(parse.context().build());
    }

    private record Parse<S>(CommandContextBuilder<S> context, StringReader reader,
                            Map<CommandNode<S>, CommandSyntaxException> exceptions) {
    }

    private Parse<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<Parse<S>> potentials = new ArrayList<>();
        int cursor = originalReader.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            // A child whose requirement fails is not visible to this source.
            if (!child.canUse(contextSoFar.getSource())) {
                continue;
            }
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try {
                try {
                    child.parse(reader, context);
                } catch (RuntimeException e) {
                    throw PARSE_EXCEPTION.createWithContext(reader, e.getMessage());
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw EXPECTED_SEPARATOR.createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                reader.setCursor(cursor);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new Parse<>(context, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) {
            return new Parse<>(contextSoFar, originalReader, errors);
        }
        // Prefer a parse that used all the input, then one without errors.
        return potentials.stream().filter(p -> !p.reader().canRead()).findFirst()
                .or(() -> potentials.stream().filter(p -> p.exceptions().isEmpty()).findFirst())
                .orElse(potentials.get(0));
    }
}
