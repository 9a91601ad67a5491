// Stand-in for Brigadier's CommandDispatcher: parses a typed command line (without its "/")
// against the registered literals and greedy arguments, runs the matched command with its source,
// and suggests what may follow a partial line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null, List.of());

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(input, source);
        if (parse.stop < input.length()) {
            throw new CommandSyntaxException("Unknown command at position " + parse.stop + ": " + input.substring(0, parse.stop) + "<--[HERE]");
        }
        if (parse.node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input + "<--[HERE]");
        }
        return parse.node.getCommand().run(parse.context);
    }

    /** Suggests for where the line stops: the last word or greedy argument when it is unfinished, else what follows it. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        // Brigadier's getCompletionSuggestions takes ParseResults from parse, whereas this one
        // takes the raw line and parses it itself.
        Parse<S> parse = parse(input, source);
        boolean lastWordOpen = parse.parent != null && parse.stop == input.length()
                && (!input.endsWith(" ") || parse.node.getType() != null);
        CommandNode<S> node = lastWordOpen ? parse.parent : parse.node;
        SuggestionsBuilder builder = new SuggestionsBuilder(input, lastWordOpen ? parse.lastStart : parse.stop);
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null) {
                if (child.getName().startsWith(builder.getRemaining().toLowerCase())) {
                    builder.suggest(child.getName());
                }
            } else if (child.getSuggestions() != null) {
                // The returned future is ignored here, and suggestions are read from the shared
                // builder. Brigadier gives each child its own builder and merges the returned
                // futures.
                child.getSuggestions().getSuggestions(parse.context, builder);
            }
        }
        return builder.buildFuture();
    }

    private record Parse<S>(CommandNode<S> node, CommandNode<S> parent, int lastStart, int stop, CommandContext<S> context) {}

    private Parse<S> parse(String input, S source) {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        CommandNode<S> parent = null;
        int lastStart = 0;
        int pos = 0;
        while (pos < input.length()) {
            String rest = input.substring(pos);
            CommandNode<S> next = null;
            int end = pos;
            for (CommandNode<S> child : node.getChildren()) {
                if (child.getType() == null && (rest.equals(child.getName()) || rest.startsWith(child.getName() + " "))) {
                    next = child;
                    end = pos + child.getName().length();
                    break;
                }
            }
            for (CommandNode<S> child : node.getChildren()) {
                // Only the first argument child is tried, whereas Brigadier parses every candidate
                // child and keeps the best parse.
                if (next == null && child.getType() != null) {
                    // Greedy arguments, the only kind this stand-in has, take the rest of the line.
                    arguments.put(child.getName(), child.getType().parse(rest));
                    next = child;
                    end = input.length();
                    break;
                }
            }
            if (next == null) {
                break;
            }
            parent = node;
            node = next;
            lastStart = pos;
            pos = end < input.length() ? end + 1 : end;
        }
        return new Parse<>(node, parent, lastStart, pos, new CommandContext<>(source, arguments));
    }
}
