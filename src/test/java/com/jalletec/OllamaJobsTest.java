/*
 * Drives whole ask flows against a loopback fake Ollama server and checks the chat messages, their
 * click events and the JSON each generate request carries. Covers the prompt layout, the
 * not-running and no-models help messages, model choice and the defaults used without a provider.
 */
package com.jalletec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.welteza.ai.LibrarianDiagnosticProvider;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OllamaJobsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets an empty message queue.
     */
    private final FakeOllama.Chat chat = new FakeOllama.Chat(true);

    @BeforeEach
    void cleanHistory() {
        // Clears saved history so an earlier test's turns cannot appear in this test's prompts.
        ChatHistoryManager.clear();
    }

    @Test
    void askSendsPromptPartsInOrderAndAnswersWithCleanedClickableText() throws Exception {
        // The reply holds a think block, surrounding quotes and heading marks. The expected chat
        // line below has all of them stripped, and the quoted slash command becomes a run-on-click
        // part.
        String reply = "<think>the player wants setup</think> \"## Use '/reroll setup' now\"";
        try (FakeOllama ollama = new FakeOllama(reply, "llama3.2:latest", "qwen2.5-coder:7b")) {
            JalleTec.handleCommand(chat.source, "first question", LibrarianDiagnosticProvider.INSTANCE, ollama.url(), "qwen2.5-coder:7b");
            // Each ask sends three messages in order: the echoed prompt, a thinking notice and the
            // answer.
            assertEquals("[Librarian Filter AI] Prompt: \"first question\"", chat.next().getString());
            assertEquals("[Librarian Filter AI] Thinking with local AI...", chat.next().getString());
            Component answer = chat.next();
            assertEquals("[Librarian Filter AI] Use /reroll setup now", answer.getString());
            assertEquals(List.of(new ClickEvent.RunCommand("/reroll setup")), FakeOllama.clicks(answer));
            assertTrue(Files.readString(new File("config/ai_chat_history.json").toPath()).contains("first question"));
            // Takes the first request off the queue so the next nextRequest returns the second
            // ask's request.
            ollama.nextRequest();

            JalleTec.handleCommand(chat.source, "second question", LibrarianDiagnosticProvider.INSTANCE, ollama.url(), "qwen2.5-coder:7b");
            chat.answer();
            JsonObject request = ollama.nextRequest();
            assertEquals("qwen2.5-coder:7b", request.get("model").getAsString());
            assertFalse(request.get("stream").getAsBoolean());
            assertEquals(LibrarianDiagnosticProvider.INSTANCE.createReport(chat.source, "").systemPrompt(), request.get("system").getAsString());
            String prompt = request.get("prompt").getAsString();
            // The history part still contains "<think>", so history stores the raw reply while
            // chat shows the cleaned one.
            int[] order = {prompt.indexOf("--- RECENT CONVERSATION HISTORY ---\nPlayer (Alex): first question\nAI: <think>"),
                    prompt.indexOf("--- MOD TOOLS & LIVE DATA ---\n[Tool: config_info]"),
                    prompt.indexOf("Data:\nLibrarian Filter Mod Configuration:"),
                    prompt.indexOf("Player Question:\nsecond question\n\n(Context & In-Game Reference):\n--- MOD: LIBRARIAN FILTER ---")};
            // Each index must be greater than the one before, and the first must be at least 0, so
            // a missing part (indexOf gives -1) or a swapped pair fails.
            for (int i = 0; i < order.length; i++) {
                assertTrue(order[i] > (i == 0 ? -1 : order[i - 1]), "part " + i + " missing or out of order in:\n" + prompt);
            }
        }
    }

    @Test
    void ollamaNotRunningOrFailingGivesTheDownloadHelp() throws Exception {
        int closedPort;
        // Binds a free port and then closes it, so connecting there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Null models make the fake answer /api/tags with HTTP 500.
        try (FakeOllama failing = new FakeOllama("unused", (String[]) null)) {
            // A refused connection and a 500 status must produce the same help message.
            for (String url : List.of("http://127.0.0.1:" + closedPort, failing.url())) {
                JalleTec.handleCommand(chat.source, "why", LibrarianDiagnosticProvider.INSTANCE, url, "llama3.2");
                chat.next();
                chat.next();
                Component help = chat.next();
                assertTrue(help.getString().contains("Local LLM is NOT running!"), help.getString());
                // The help has a link click first, then a copy of "ollama run" with the configured
                // model.
                assertEquals(List.of(new ClickEvent.OpenUrl(URI.create("https://ollama.com")), new ClickEvent.CopyToClipboard("ollama run llama3.2")),
                        FakeOllama.clicks(help));
            }
            // A failed status check stops the flow before any generate request is sent.
            assertTrue(failing.requests.isEmpty());
        }
    }

    @Test
    void ollamaWithoutModelsGivesCopyableRunCommands() throws Exception {
        try (FakeOllama ollama = new FakeOllama("unused")) {
            JalleTec.handleCommand(chat.source, "why", LibrarianDiagnosticProvider.INSTANCE, ollama.url(), "qwen2.5-coder:7b");
            chat.next();
            chat.next();
            Component message = chat.next();
            assertTrue(message.getString().contains("Ollama is running, but no models are downloaded yet!"));
            // With no models installed, the message offers copy commands for the configured model
            // and then for a second model.
            assertEquals(List.of(new ClickEvent.CopyToClipboard("ollama run qwen2.5-coder:7b"), new ClickEvent.CopyToClipboard("ollama run llama3.2")),
                    FakeOllama.clicks(message));
            assertTrue(ollama.requests.isEmpty());
        }
    }

    @Test
    void modelChoiceMatchesTagsThenFamilyThenFirstListed() throws Exception {
        // A configured name without a tag matches an installed name that has one.
        assertEquals("llama3.2:latest", chosenModel("llama3.2", "mistral:7b", "llama3.2:latest"));
        // A tagged name that is not installed falls back to an entry of the same family.
        assertEquals("qwen2.5-coder", chosenModel("qwen2.5-coder:7b", "mistral:7b", "qwen2.5-coder"));
        assertEquals("mistral:7b", chosenModel("phi3", "tinyllm", "mistral:7b"));
        // When nothing matches, the first listed model is used.
        assertEquals("tinyllm", chosenModel("phi3", "tinyllm", "orca"));
    }

    /**
     * Runs one ask against a fake with the given installed models and returns the model name the
     * generate request carried.
     */
    private String chosenModel(String configured, String... installed) throws Exception {
        try (FakeOllama ollama = new FakeOllama("ok", installed)) {
            JalleTec.handleCommand(chat.source, "which model", LibrarianDiagnosticProvider.INSTANCE, ollama.url(), configured);
            chat.answer();
            return ollama.nextRequest().get("model").getAsString();
        }
    }

    @Test
    void withoutProviderTheLibraryUsesItsDefaults() throws Exception {
        try (FakeOllama ollama = new FakeOllama("ok", "llama3.2", "qwen2.5-coder:7b")) {
            // A blank prompt with no provider and no model uses the library's default prefix,
            // question and system prompt. The chosen model is the second installed entry, not the
            // first listed.
            JalleTec.handleCommand(chat.source, "  ", null, ollama.url(), null);
            assertEquals("[AI Helper AI] Prompt: \"Why is the action not working? Please check my recent attempts.\"", chat.next().getString());
            chat.next();
            assertEquals("[AI Helper AI] ok", chat.next().getString());
            JsonObject request = ollama.nextRequest();
            assertEquals(DiagnosticReport.DEFAULT_ONE_LINER_SYSTEM_PROMPT, request.get("system").getAsString());
            assertEquals("qwen2.5-coder:7b", request.get("model").getAsString());
            // Without a provider, nothing follows the context heading.
            assertEquals("Player Question:\nWhy is the action not working? Please check my recent attempts.\n\n(Context & In-Game Reference):\n",
                    request.get("prompt").getAsString());
        }
    }
}
