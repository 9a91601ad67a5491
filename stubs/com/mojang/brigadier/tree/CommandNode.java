// Stand-in for Brigadier's CommandNode: a literal (no type) or an argument in the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final SuggestionProvider<S> suggestions;
    private final List<CommandNode<S>> children;

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, SuggestionProvider<S> suggestions, List<CommandNode<S>> children) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.suggestions = suggestions;
        this.children = new ArrayList<>(children);
    }

    public void addChild(CommandNode<S> child) {
        // A child with the same name replaces the old node and its subtree. Brigadier merges the
        // two instead, keeping existing children.
        children.removeIf(old -> old.name.equals(child.name));
        children.add(child);
    }

    public String getName() {
        return name;
    }

    public ArgumentType<?> getType() {
        return type;
    }

    public Command<S> getCommand() {
        return command;
    }

    public SuggestionProvider<S> getSuggestions() {
        return suggestions;
    }

    public List<CommandNode<S>> getChildren() {
        return children;
    }
}
