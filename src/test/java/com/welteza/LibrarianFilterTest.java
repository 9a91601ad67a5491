/*
 * Tests the reroll commands through a real dispatcher with a fake Ollama server: asking, clearing,
 * prompt suggestions, the diagnostic report's content and loading settings from disk. The tests
 * share TradeConfig.INSTANCE and static logger and history state, so each test resets or overrides
 * what it uses.
 */
package com.welteza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalletec.ChatHistoryManager;
import com.jalletec.FakeOllama;
import com.mojang.brigadier.CommandDispatcher;
import com.welteza.ai.LibrarianDiagnosticProvider;
import com.welteza.ai.RerollDiagnosticLogger;
import com.welteza.ai.RerollDiagnosticLogger.DiagnosticSnapshot;
import com.welteza.config.TradeConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlags;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LibrarianFilterTest {
    /**
     * Each test instance gets its own dispatcher, and the commands are registered on it before
     * every test.
     */
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final FakeOllama.Chat chat = new FakeOllama.Chat(true);

    @BeforeEach
    void start() {
        LibrarianFilter.registerCommands(dispatcher);
        // Clears static logger and history state left by other tests.
        RerollDiagnosticLogger.clearContext();
        ChatHistoryManager.clear();
    }

    @Test
    void askCommandReachesProviderAndModel() throws Exception {
        try (FakeOllama ollama = new FakeOllama("Check the sign.", "qwen2.5-coder:7b")) {
            // INSTANCE is shared for the whole run, so each test that asks points it at its own
            // fake server.
            TradeConfig.INSTANCE.ollamaUrl = ollama.url();
            dispatcher.execute("reroll ai why did price filter fail", chat.source);
            assertEquals("[Librarian Filter AI] Check the sign.", chat.answer());
            String prompt = ollama.nextRequest().get("prompt").getAsString();
            assertTrue(prompt.contains("Player Question:\nwhy did price filter fail\n\n(Context & In-Game Reference):\n--- MOD: LIBRARIAN FILTER ---"));
        }
    }

    @Test
    void askWithoutPromptAsksTheReportsDefaultQuestion() throws Exception {
        try (FakeOllama ollama = new FakeOllama("ok", "qwen2.5-coder:7b")) {
            TradeConfig.INSTANCE.ollamaUrl = ollama.url();
            dispatcher.execute("reroll ai", chat.source);
            chat.answer();
            assertTrue(ollama.nextRequest().get("prompt").getAsString().contains(
                    "Player Question:\nWhy is reroll not working? Please check my recent reroll attempts and tell me what is wrong.\n"));
        }
    }

    @Test
    void clearCommandAndResetPromptClearEverythingWithoutAskingTheModel() throws Exception {
        FakeOllama.Chat console = new FakeOllama.Chat(false);
        try (FakeOllama ollama = new FakeOllama("unused", "qwen2.5-coder:7b")) {
            TradeConfig.INSTANCE.ollamaUrl = ollama.url();
            // Both commands must clear everything, so "reset" given as the ai prompt acts like the
            // clear command.
            for (String command : List.of("reroll clear", "reroll ai reset")) {
                // Refills the snapshot, logs and history before each command, so each one is seen
                // clearing them.
                RerollDiagnosticLogger.recordSnapshot(snapshot(true, 9));
                RerollDiagnosticLogger.info("reroll by {}", "Alex");
                ChatHistoryManager.record("Alex", "q", "a");
                dispatcher.execute(command, console.source);

                Component message = console.next();
                assertEquals("[Librarian Filter AI] Diagnostic context and chat history have been cleared! AI is now reset to a clean slate.", message.getString());
                // The confirmation text is green in its first part.
                assertTrue(message.getSiblings().getFirst().getStyle().formats().contains(ChatFormatting.GREEN));
                assertNull(RerollDiagnosticLogger.getLatestSnapshot());
                assertTrue(RerollDiagnosticLogger.getRecentLogs().isEmpty());
                assertEquals("", ChatHistoryManager.getRecentHistoryFormatted(6));
                assertFalse(new File("config/ai_chat_history.json").exists());
            }
            // Neither command sends a generate request.
            assertTrue(ollama.requests.isEmpty());
        }
    }

    @Test
    void promptSuggestionsContainWhatWasTyped() throws Exception {
        // Only suggestions containing the typed "why" remain, in this order.
        assertEquals(List.of("why is reroll not working", "why did price filter fail", "why is villager angry", "why are trades locked"),
                dispatcher.getCompletionSuggestions("reroll ai why", chat.source).get().getList());
        // An empty argument gives the full suggestion list.
        assertEquals(LibrarianDiagnosticProvider.SUGGESTED_PROMPTS, dispatcher.getCompletionSuggestions("reroll ai ", chat.source).get().getList());
    }

    @Test
    void reportShowsSettingsWorldFlagLatestAttemptAndLastSixLogs() {
        LibrarianDiagnosticProvider provider = LibrarianDiagnosticProvider.INSTANCE;
        for (int i = 1; i <= 8; i++) {
            RerollDiagnosticLogger.warn("log line {}.", i);
        }
        RerollDiagnosticLogger.recordSnapshot(snapshot(true, 12));
        // A source whose world has the trade-rebalance flag must be reported as active.
        String report = provider.createReport(new FakeOllama.Chat(true, FeatureFlags.TRADE_REBALANCE).source, "why").diagnosticContext();
        assertTrue(report.contains("Config: enableReroll=" + TradeConfig.INSTANCE.enableReroll + ", enableEachLevelReroll="));
        assertTrue(report.contains("tradeRebalanceActive=true\n"));
        // The snapshot helper's second position is the one shown as the clicked block.
        assertTrue(report.contains("Clicked Block: lectern at 1, 64, -3\nAttached Sign: none\n"));
        assertTrue(report.contains("  Profession: librarian\n"));
        assertTrue(report.contains("Lowest Emerald Cost/Amount Found: 12 emeralds\nResult: FAILED_PRICE_FILTER\n"));
        assertFalse(report.contains("log line 2."));
        assertTrue(report.contains("--- RECENT MOD LOGS ---\n") && report.contains("log line 3.") && report.contains("log line 8."));

        // Without a villager and with a null lowest amount, the profession and cost lines are left
        // out.
        RerollDiagnosticLogger.recordSnapshot(snapshot(false, null));
        report = provider.createReport(chat.source, "why").diagnosticContext();
        assertTrue(report.contains("tradeRebalanceActive=false\n"));
        assertTrue(report.contains("Villager Linked: false\n"));
        assertFalse(report.contains("Profession:") || report.contains("Lowest Emerald"));

        boolean before = TradeConfig.INSTANCE.enableSignSuggestions;
        // Flips the setting and then restores it. The first tool reads the live shared instance,
        // and restoring keeps later tests unaffected.
        TradeConfig.INSTANCE.enableSignSuggestions = !before;
        assertTrue(provider.getTools().getFirst().execute(java.util.Map.of()).contains("- enableSignSuggestions: " + !before + " "));
        TradeConfig.INSTANCE.enableSignSuggestions = before;
    }

    @Test
    void settingsAreReadFromTheFileOrWrittenWithDefaults() throws Exception {
        File file = new File("config/librarian_filter.json");
        // The shared settings are loaded before the file is changed below.
        assertEquals("qwen2.5-coder:7b", TradeConfig.INSTANCE.ollamaModel);
        try {
            // Deleting the file makes the next fresh load write the defaults.
            file.delete();
            Object config = fresh();
            assertEquals("qwen2.5-coder:7b", config.getClass().getField("ollamaModel").get(config));
            assertTrue(Files.readString(file.toPath()).contains("\"ollamaUrl\": \"http://localhost:11434\""));

            // A partial file: its three keys override, and the others keep their defaults, so
            // enableSignSuggestions stays true.
            Files.writeString(file.toPath(), "{\"ollamaUrl\": \"http://localhost:5000\", \"ollamaModel\": \"llama3.2\", \"enableReroll\": false}");
            config = fresh();
            assertEquals("http://localhost:5000", config.getClass().getField("ollamaUrl").get(config));
            assertEquals("llama3.2", config.getClass().getField("ollamaModel").get(config));
            assertEquals(false, config.getClass().getField("enableReroll").get(config));
            assertEquals(true, config.getClass().getField("enableSignSuggestions").get(config));
        } finally {
            // Removed in finally so a later load starts again from the written defaults.
            file.delete();
        }
    }

    /**
     * The class comes from a separate loader and cannot be cast to TradeConfig, so its fields are
     * read by reflection.
     */
    private static Object fresh() throws Exception {
        return FakeOllama.freshClass(TradeConfig.class).getField("INSTANCE").get(null);
    }

    /**
     * Builds a snapshot with an outcome of a failed price filter. The villager flag and the
     * nullable lowest amount vary per call.
     */
    private static DiagnosticSnapshot snapshot(boolean villagerFound, Integer lowestAmount) {
        return new DiagnosticSnapshot("12:00:00", "Alex", new BlockPos(0, 64, 0), new BlockPos(1, 64, -3), "lectern", "plains", null,
                List.of("mending 1 10"), List.of("mending 1 <= 10"), 1, villagerFound, "librarian", "plains", 0, 1, false, 3,
                false, true, RerollDiagnosticLogger.Outcome.FAILED_PRICE_FILTER, "price above 10", lowestAmount);
    }
}
