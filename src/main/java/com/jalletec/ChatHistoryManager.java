package com.jalletec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages persisting and managing the chat history of the AI assistant.
 * Limits history to a moderate size (12 entries) to prevent
 * token limits in local LLMs while providing fluid contextual conversation.
 */
public class ChatHistoryManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChatHistoryManager.class);
    /**
     * This is a relative path, resolved against the game's working directory. The file is
     * rewritten in full on every recorded turn.
     */
    private static final File HISTORY_FILE = new File("config/ai_chat_history.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int MAX_HISTORY_ENTRIES = 12;
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public record ChatTurn(String timestamp, String player, String query, String response) {}

    private static final List<ChatTurn> TURNS = new ArrayList<>();
    private static boolean loaded = false;

    /**
     * loaded is set before reading, so a missing, unreadable or corrupt file is tried only once
     * per run, and history then starts empty.
     */
    private static synchronized void ensureLoaded() {
        if (loaded) return;
        loaded = true;

        if (!HISTORY_FILE.exists()) return;

        try (FileReader reader = new FileReader(HISTORY_FILE)) {
            Type listType = new TypeToken<ArrayList<ChatTurn>>(){}.getType();
            List<ChatTurn> saved = GSON.fromJson(reader, listType);
            if (saved != null) {
                TURNS.addAll(saved);
            }
        } catch (Exception e) {
            LOGGER.warn("[AI Chat History] Failed to load previous chat history: {}", e.getMessage());
        }
    }

    /**
     * Record a new conversation turn, add to context history, and persist to the config file.
     * 
     * @param player Player name
     * @param query User's query
     * @param response AI's response text
     */
    public static synchronized void record(String player, String query, String response) {
        ensureLoaded();
        String time = LocalDateTime.now().format(TIME_FORMAT);
        TURNS.add(new ChatTurn(time, player, query, response));

        // Limit to moderate size
        while (TURNS.size() > MAX_HISTORY_ENTRIES) {
            // The oldest turns are dropped first, so the list never holds more than 12 turns after
            // a record.
            TURNS.remove(0);
        }
        saveToDisk();
    }

    /**
     * Compile the recent conversation history into a compact representation
     * for feeding back into the LLM context window.
     * 
     * @param maxTurns number of turns to load
     * @return string representation of recent chat history
     */
    public static synchronized String getRecentHistoryFormatted(int maxTurns) {
        ensureLoaded();
        if (TURNS.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        sb.append("--- RECENT CONVERSATION HISTORY ---\n");

        // Get only the most recent turns in chronological order
        int start = Math.max(0, TURNS.size() - maxTurns);
        // With 12 turns stored and maxTurns 6, this covers indices 6 to 11, oldest first. A
        // maxTurns of zero or less yields only the header.
        for (int i = start; i < TURNS.size(); i++) {
            ChatTurn turn = TURNS.get(i);
            sb.append("Player (").append(turn.player).append("): ").append(turn.query).append("\n");
            sb.append("AI: ").append(turn.response).append("\n\n");
        }
        return sb.toString().trim();
    }

    /**
     * Clear all saved chat history.
     */
    public static synchronized void clear() {
        TURNS.clear();
        // Marking as loaded stops a later call from reading the file back in if the delete did not
        // succeed.
        loaded = true;
        try {
            if (HISTORY_FILE.exists()) {
                HISTORY_FILE.delete();
            }
        } catch (Exception e) {
            LOGGER.warn("[AI Chat History] Failed to delete history file: {}", e.getMessage());
        }
    }

    /**
     * Callers must hold the class lock, and record is the only caller.
     */
    private static void saveToDisk() {
        try {
            File parent = HISTORY_FILE.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (FileWriter writer = new FileWriter(HISTORY_FILE)) {
                GSON.toJson(TURNS, writer);
            }
        } catch (Exception e) {
            LOGGER.warn("[AI Chat History] Failed to save chat history: {}", e.getMessage());
        }
    }
}
