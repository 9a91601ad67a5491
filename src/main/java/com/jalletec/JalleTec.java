/*
 * Answers a player's question with a local Ollama model and posts the result in chat.
 * handleCommand resolves the player, the provider's report and the final query, and diverts
 * clear/reset words to clearContext. It then chains two callbacks: one on the Ollama status check
 * picks a model, and one on generation records the turn in ChatHistoryManager and sends the
 * cleaned answer. The prompt joins recent chat history, live tool data, the question and the
 * report's context. Every message goes through sendMessage, which writes to the player when there
 * is one and otherwise to the command source.
 */
package com.jalletec;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JalleTec {

    private static final Logger LOGGER = LoggerFactory.getLogger("JalleTec");

    /**
     * Main AI debugger handler.
     * Packages chat history, tool data and the provider's report and runs a local Ollama query asynchronously.
     * 
     * @param source   Command source stack
     * @param userPrompt User's question
     * @param provider Active mod diagnostics provider
     * @param ollamaUrl Local Ollama URL
     * @param defaultModel Default Ollama model name
     * @return command execution status (1 for success)
     */
    public static int handleCommand(CommandSourceStack source, String userPrompt, DiagnosticProvider provider, String ollamaUrl, String defaultModel) {
        // Any exception from getPlayer leaves player null, so console or command-block sources
        // still get replies through source.sendSuccess.
        ServerPlayer player = null;
        try {
            player = source.getPlayer();
        } catch (Exception ignored) {
        }

        // These final copies exist because the values are captured by the lambdas passed to
        // thenAccept below.
        final ServerPlayer targetPlayer = player;
        final String modName = provider != null ? provider.getModName() : "AI Helper";
        // The report is built before the clear keywords are checked, so createReport runs even for
        // a clear or reset request.
        final DiagnosticReport report = provider != null ? provider.createReport(source, userPrompt) : null;
        // A null or blank model name falls back to "qwen2.5-coder:7b", which is also the model
        // named in the setup hints.
        final String targetModel = (defaultModel != null && !defaultModel.trim().isEmpty()) ? defaultModel : "qwen2.5-coder:7b";
        
        String query = userPrompt;
        // A null or blank prompt becomes the report's defaultQuery when one exists, otherwise a
        // fixed generic question.
        if (query == null || query.trim().isEmpty()) {
            query = report != null && report.defaultQuery() != null ? report.defaultQuery() : "Why is the action not working? Please check my recent attempts.";
        }
        // The trimmed query is reused for keyword matching, the echoed prompt, the LLM input and
        // the saved history.
        final String finalQuery = query.trim();

        // Matching ignores case, so "RESET" or " Clear Context " (after trimming) clears state and
        // returns without contacting Ollama.
        if ("clear".equalsIgnoreCase(finalQuery) || "clear context".equalsIgnoreCase(finalQuery) || "clear-context".equalsIgnoreCase(finalQuery) || "reset".equalsIgnoreCase(finalQuery)) {
            return clearContext(source, provider);
        }

        sendMessage(source, targetPlayer, Component.literal("[" + modName + " AI] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("Prompt: ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("\"" + finalQuery + "\"").withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC)));

        sendMessage(source, targetPlayer, Component.literal("[" + modName + " AI] Thinking with local AI...").withStyle(ChatFormatting.GRAY));

        // The status and generate callbacks may run after this method has returned 1, so the
        // return value never reflects whether the AI answered.
        OllamaClient.checkStatus(ollamaUrl).thenAccept(status -> {
            if (!status.isRunning()) {
                LOGGER.warn("[{} AI] Local Ollama is not running at {} (cause: {})", modName, ollamaUrl, status.getErrorMessage());
                sendOllamaNotRunningMessage(source, targetPlayer, modName, targetModel);
                return;
            }

            // The URL reported by the status check is preferred. The configured URL is used only
            // when the status gives none.
            final String workingUrl = status.getWorkingUrl() != null ? status.getWorkingUrl() : ollamaUrl;
            String chosenModel = targetModel;
            List<String> availableModels = status.getAvailableModels();
            
            // With Ollama up but no models installed, the player gets copyable pull commands and
            // no query is sent.
            if (availableModels.isEmpty()) {
                MutableComponent noModelMsg = Component.literal("[" + modName + " AI] Ollama is running, but no models are downloaded yet!\n").withStyle(ChatFormatting.YELLOW)
                        .append(Component.literal("Run this command in terminal to download the recommended model:\n  ").withStyle(ChatFormatting.WHITE))
                        .append(copyableTerminalCommand("ollama run " + targetModel))
                        .append(Component.literal("\n  (Or click to copy alternative: ").withStyle(ChatFormatting.GRAY))
                        .append(copyableTerminalCommand("ollama run llama3.2"))
                        .append(Component.literal(")").withStyle(ChatFormatting.GRAY));
                sendMessage(source, targetPlayer, noModelMsg);
                return;
            }

            boolean modelFound = false;
            for (String m : availableModels) {
                // Names match when equal ignoring case or differing only by a ":tag". For example,
                // "llama3.2" matches an installed "llama3.2:latest", and "qwen2.5-coder:7b"
                // matches an installed "qwen2.5-coder". The installed name then replaces the
                // chosen one.
                if (m.equalsIgnoreCase(chosenModel) || m.startsWith(chosenModel + ":") || chosenModel.startsWith(m + ":")) {
                    chosenModel = m;
                    modelFound = true;
                    break;
                }
            }

            if (!modelFound) {
                // Without a match, the first installed model whose name contains one of these
                // family substrings is used (case-sensitive), otherwise the first installed model.
                chosenModel = availableModels.stream()
                        .filter(model -> model.contains("coder") || model.contains("qwen") || model.contains("llama") || model.contains("gemma") || model.contains("mistral"))
                        .findFirst()
                        .orElse(availableModels.getFirst());
            }

            final String activeModel = chosenModel;
            // A missing report or a null systemPrompt falls back to the shared one-liner prompt.
            final String systemPrompt = report != null && report.systemPrompt() != null
                    ? report.systemPrompt()
                    : DiagnosticReport.DEFAULT_ONE_LINER_SYSTEM_PROMPT;
            final String context = report != null && report.diagnosticContext() != null ? report.diagnosticContext() : "";
            
            // Gather the provider's tools and their live data
            List<AiTool> tools = provider != null ? provider.getTools() : List.of();
            // Each tool runs with an empty parameter map. A tool that throws is logged and still
            // listed by name and description, just without a Data block. A null or blank result is
            // likewise omitted.
            StringBuilder toolsSection = new StringBuilder();
            if (!tools.isEmpty()) {
                toolsSection.append("--- MOD TOOLS & LIVE DATA ---\n");
                for (AiTool tool : tools) {
                    toolsSection.append("[Tool: ").append(tool.getName()).append("]\n");
                    toolsSection.append("Description: ").append(tool.getDescription()).append("\n");
                    try {
                        String result = tool.execute(Map.of());
                        if (result != null && !result.isBlank()) {
                            toolsSection.append("Data:\n").append(result.trim()).append("\n");
                        }
                    } catch (Exception toolException) {
                        LOGGER.warn("[{} AI] Error executing tool '{}': {}", modName, tool.getName(), toolException.getMessage());
                    }
                    toolsSection.append("\n");
                }
            }
            
            // Only the last 6 of the stored turns are sent, which keeps the prompt shorter than
            // the full saved history.
            String history = ChatHistoryManager.getRecentHistoryFormatted(6);
            // Sections go in this order: history, tools, question, context. Empty history and tool
            // sections are skipped, but the context header is always present even when the context
            // is empty.
            String fullUserQuery = (history.isEmpty() ? "" : history + "\n\n") +
                                   (toolsSection.isEmpty() ? "" : toolsSection + "\n") +
                                   "Player Question:\n" + finalQuery + "\n\n(Context & In-Game Reference):\n" + context;

            // The raw response, including any think blocks or quotes, is recorded before cleaning.
            // Only the chat output is cleaned.
            OllamaClient.generate(workingUrl, activeModel, systemPrompt, fullUserQuery).thenAccept(response -> {
                // Without a player, the turn is stored under the name "Player".
                String playerName = targetPlayer != null ? targetPlayer.getScoreboardName() : "Player";
                ChatHistoryManager.record(playerName, finalQuery, response);
                
                sendAiResponse(source, targetPlayer, modName, finalQuery, response);
            });
        });

        return 1;
    }

    /**
     * Clears provider context first and then the shared chat history. Ollama is never contacted,
     * so this works while it is down.
     */
    public static int clearContext(CommandSourceStack source, DiagnosticProvider provider) {
        ServerPlayer player = null;
        try {
            player = source.getPlayer();
        } catch (Exception ignored) {
        }

        String modName = provider != null ? provider.getModName() : "AI Helper";
        if (provider != null) {
            provider.clearContext();
        }
        
        // ChatHistoryManager.clear also marks history as loaded, so the deleted file's old turns
        // are not read back later in the session.
        ChatHistoryManager.clear();

        LOGGER.info("[{} AI] Player '{}' cleared AI diagnostic context, reroll history, and chat history.", 
                modName, player != null ? player.getScoreboardName() : "Server");

        MutableComponent prefix = Component.literal("[" + modName + " AI] ").withStyle(ChatFormatting.GOLD);
        MutableComponent msg = Component.literal("Diagnostic context and chat history have been cleared! AI is now reset to a clean slate.")
                .withStyle(ChatFormatting.GREEN);
        sendMessage(source, player, prefix.append(msg));
        return 1;
    }

    /**
     * Suggests the provider's prompts that match what the player has typed so far.
     * 
     * @param builder The Brigadier SuggestionsBuilder
     * @param provider Current mod diagnostics provider
     * @return CompletableFuture containing suggestions
     */
    public static CompletableFuture<Suggestions> suggestPrompts(SuggestionsBuilder builder, DiagnosticProvider provider) {
        // Lowercasing both sides makes filtering case-insensitive. An empty input suggests every
        // prompt. Because contains already covers a prefix, any prompt containing the typed text
        // is offered.
        String remaining = builder.getRemaining().toLowerCase();
        List<String> suggestions = provider != null ? provider.getSuggestedPrompts() : List.of();
        
        for (String s : suggestions) {
            if (remaining.isEmpty() || s.toLowerCase().startsWith(remaining) || s.toLowerCase().contains(remaining)) {
                builder.suggest(s);
            }
        }
        return builder.buildFuture();
    }

    /**
     * Builds a multi-line ChatComponent showing terminal command copy instructions
     * and a click open link to download Ollama.
     * 
     * @param source command source
     * @param player server player
     * @param modName mod name
     * @param model model name for the run command
     */
    private static void sendOllamaNotRunningMessage(CommandSourceStack source, ServerPlayer player, String modName, String model) {
        MutableComponent header = Component.literal("\n=== [" + modName + " AI Helper] ===").withStyle(ChatFormatting.GOLD);
        MutableComponent line1 = Component.literal("\nLocal LLM is NOT running!").withStyle(ChatFormatting.RED);
        MutableComponent line2 = Component.literal("\nTo enable the free in-game AI diagnostic helper:\n").withStyle(ChatFormatting.YELLOW);
        
        // Step 1: Download link
        MutableComponent dlStep = Component.literal("1. Download Ollama: ").withStyle(ChatFormatting.WHITE);
        MutableComponent dlLink;
        try {
            // Building the clickable link is wrapped so that any failure still shows the URL as
            // plain aqua underlined text.
            dlLink = Component.literal("https://ollama.com")
                    .withStyle(style -> style
                            .withColor(ChatFormatting.AQUA)
                            .withUnderlined(true)
                            .withClickEvent(new ClickEvent.OpenUrl(URI.create("https://ollama.com")))
                            .withHoverEvent(new HoverEvent.ShowText(Component.literal("Click to open Ollama website"))));
        } catch (Exception e) {
            dlLink = Component.literal("https://ollama.com").withStyle(ChatFormatting.AQUA, ChatFormatting.UNDERLINE);
        }
        dlStep.append(dlLink);

        // Step 2: Run command with click to copy
        MutableComponent cmdStep = Component.literal("\n2. In Terminal or Command Prompt, run:\n   ").withStyle(ChatFormatting.WHITE)
                .append(copyableTerminalCommand("ollama run " + model))
                .append(Component.literal("\n   (Click above to copy command! Free local AI for troubleshooting)\n").withStyle(ChatFormatting.DARK_GRAY));

        MutableComponent askStep = Component.literal("3. Keep Ollama running and ask your question again!\n==============================\n").withStyle(ChatFormatting.GOLD);

        // append mutates header and returns it, so full is the header with the lines chained in
        // this order.
        MutableComponent full = header.append(line1).append(line2).append(dlStep).append(cmdStep).append(askStep);
        sendMessage(source, player, full);
    }

    private static void sendAiResponse(CommandSourceStack source, ServerPlayer player, String modName, String originalQuery, String response) {
        // A null or whitespace-only reply produces a red error line and nothing further.
        if (response == null || response.trim().isEmpty()) {
            LOGGER.warn("[{} AI] Received empty diagnosis from LLM for query: \"{}\"", modName, originalQuery);
            sendMessage(source, player, Component.literal("[" + modName + " AI] Received empty diagnosis from LLM.").withStyle(ChatFormatting.RED));
            return;
        }

        // Strip out blocks wrapped in hidden <think>...</think> tags
        String cleaned = response.replaceAll("(?s)<think>.*?</think>", "").trim();
        
        // Strip out wrapper quotes if present
        if (cleaned.startsWith("\"") && cleaned.endsWith("\"") && cleaned.length() > 2) {
            // Only wrapping quotes with content between them are removed, e.g. "\"Use /time set
            // day\"" becomes "Use /time set day"; a lone "\"\"" is left as is.
            cleaned = cleaned.substring(1, cleaned.length() - 1).trim();
        }
        
        // Strip out common markdown heading/list symbols (#, *, -) at the start of the text
        cleaned = cleaned.replaceAll("^[#\\*\\-\\s]+", "");

        LOGGER.info("[{} AI] Received AI response for query \"{}\":\n{}", modName, originalQuery, cleaned);

        MutableComponent prefix = Component.literal("[" + modName + " AI] ").withStyle(ChatFormatting.GOLD);
        MutableComponent answer = formatInteractiveComponent(cleaned);

        sendMessage(source, player, prefix.append(answer));
    }

    /**
     * Convert raw response text block containing markdown commands/code into interactive click and hover elements.
     * 
     * @param text Response text
     * @return an interactive text component
     */
    public static MutableComponent formatInteractiveComponent(String text) {
        // All markdown and command parsing for replies is done by ResponseParser.
        return ResponseParser.parse(text);
    }

    /**
     * Build a clickable terminal command element with copy behavior and hover text response.
     * 
     * @param text terminal command string
     * @return interactive chat element
     */
    public static MutableComponent copyableTerminalCommand(String text) {
        return ResponseParser.createTerminalCommandComponent(text);
    }

    /**
     * Build a clickable chat command element with run behavior and hover text response.
     * 
     * @param command command string
     * @return interactive chat element
     */
    public static MutableComponent clickableRunCommand(String command) {
        return ResponseParser.createInGameCommandComponent(command);
    }

    /**
     * Player messages go straight to that player. Otherwise sendSuccess is used with broadcast
     * off, so operators are not notified.
     */
    private static void sendMessage(CommandSourceStack source, ServerPlayer player, Component component) {
        if (player != null) {
            player.sendSystemMessage(component);
        } else {
            source.sendSuccess(() -> component, false);
        }
    }
}
