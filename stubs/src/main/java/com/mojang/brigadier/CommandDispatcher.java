// Stand-in for Mojang's Brigadier CommandDispatcher (com.mojang.brigadier), written for this project.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the command tree and runs input against it: words are separated by single spaces, a literal
 * naming the next word is tried before the arguments, nodes whose requirement fails are skipped, and
 * the command of the deepest node reached runs.
 */
public class CommandDispatcher<S> {
    public static final String ARGUMENT_SEPARATOR = " ";
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds the command; registering a literal again merges it into the existing node, which is returned. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName()) instanceof LiteralCommandNode<S> existing ? existing : node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parsed<S> parsed = parseNodes(root, reader, source, new LinkedHashMap<>());
        reader.setCursor(parsed.cursor());
        if (reader.canRead()) {
            if (parsed.error() != null) throw parsed.error();
            if (parsed.node() == root) {
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
            }
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(reader);
        }
        Command<S> command = parsed.node().getCommand();
        if (command == null) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
        }
        return command.run(new CommandContext<>(source, reader.getString(), parsed.arguments(), command));
    }

    /** How far parsing got: the deepest node, its arguments, the cursor, and an argument error if one stopped it. */
    private record Parsed<S>(CommandNode<S> node, Map<String, Object> arguments, int cursor,
                             CommandSyntaxException error) {
    }

    /** Parses the children of node from the reader's position; returns a full parse if any, else the furthest. */
    private Parsed<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        int start = reader.getCursor();
        Parsed<S> best = null;
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) continue;
            StringReader childReader = new StringReader(reader);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(childReader, childArguments);
                if (childReader.canRead() && childReader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator()
                            .createWithContext(childReader);
                }
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
                continue;
            }
            Parsed<S> parsed;
            if (childReader.canRead(2)) {
                childReader.skip();
                parsed = parseNodes(child, childReader, source, childArguments);
            } else {
                // End of input, or a lone trailing separator (left unread, so it counts as incomplete).
                parsed = new Parsed<>(child, childArguments, childReader.getCursor(), null);
            }
            if (parsed.cursor() == reader.getTotalLength()) return parsed;
            if (best == null || parsed.cursor() > best.cursor()) best = parsed;
        }
        return best != null ? best : new Parsed<>(node, arguments, start, error);
    }
}
