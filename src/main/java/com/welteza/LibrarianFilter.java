/*
 * Registers the Librarian Filter chat commands on the game's dispatcher and forwards each one to
 * AiDiagnosticHelper.
 */
package com.welteza;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.welteza.ai.AiDiagnosticHelper;

import net.minecraft.commands.CommandSourceStack;

/**
 * Librarian Filter's start: the game calls registerCommands with the server's command dispatcher.
 */
public class LibrarianFilter {
    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Plain "reroll ai" passes an empty prompt, and a greedy string argument takes the rest of
        // the line, spaces included. "reroll clear" goes to clearContext instead of asking the
        // model.
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("reroll")
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("ai")
                        .executes(context -> AiDiagnosticHelper.handleCommand(context.getSource(), ""))
                        .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("prompt", StringArgumentType.greedyString())
                                .suggests((context, builder) -> AiDiagnosticHelper.suggestPrompts(builder))
                                .executes(context -> AiDiagnosticHelper.handleCommand(context.getSource(),
                                        StringArgumentType.getString(context, "prompt")))))
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("clear")
                        .executes(context -> AiDiagnosticHelper.clearContext(context.getSource()))));
    }
}
