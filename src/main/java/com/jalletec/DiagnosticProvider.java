package com.jalletec;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;

/**
 * Interface that mod developers must implement to expose custom log and state history
 * to AI Debugger.
 */
public interface DiagnosticProvider {
    /**
     * @return The mod's display name for chat messages.
     */
    String getModName();

    /**
     * Build a full history report of recent failures/successes.
     * 
     * @param source the command source
     * @param userPrompt what the player typed
     * @return a diagnostic report containing system prompt and diagnostic context
     */
    DiagnosticReport createReport(CommandSourceStack source, String userPrompt);

    /**
     * @return A list of default suggested prompts.
     */
    List<String> getSuggestedPrompts();

    /**
     * Get any custom AI Tools that the local AI can use to fetch live world/player state.
     * 
     * @return list of tools
     */
    default List<AiTool> getTools() {
        // An empty list leaves the MOD TOOLS section out of the prompt. Every tool returned here
        // is executed on each AI query before the request goes to Ollama.
        return List.of();
    }

    /**
     * Optional: Clear any provider-specific diagnostic history or context.
     */
    default void clearContext() {}
}
