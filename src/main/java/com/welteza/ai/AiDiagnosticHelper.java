/*
 * Static command entry points that forward each AI diagnostic request to JalleTec, always passing
 * the shared LibrarianDiagnosticProvider instance, so prompt handling, context clearing and
 * suggestions all work against the same provider.
 */
package com.welteza.ai;

import com.jalletec.JalleTec;
import com.welteza.config.TradeConfig;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;

/**
 * Static entry points that delegate AI diagnostic commands to JalleTec
 * using the Librarian Filter diagnostic provider.
 */
public class AiDiagnosticHelper {
    public static final List<String> SUGGESTED_PROMPTS = LibrarianDiagnosticProvider.SUGGESTED_PROMPTS;

    public static int handleCommand(CommandSourceStack source, String userPrompt) {
        // The URL and model are read from TradeConfig.INSTANCE on every call, so a changed setting
        // applies to the next command.
        return JalleTec.handleCommand(source, userPrompt, LibrarianDiagnosticProvider.INSTANCE,
                TradeConfig.INSTANCE.ollamaUrl, TradeConfig.INSTANCE.ollamaModel);
    }

    public static int clearContext(CommandSourceStack source) {
        return JalleTec.clearContext(source, LibrarianDiagnosticProvider.INSTANCE);
    }

    public static CompletableFuture<Suggestions> suggestPrompts(SuggestionsBuilder builder) {
        return JalleTec.suggestPrompts(builder, LibrarianDiagnosticProvider.INSTANCE);
    }
}
