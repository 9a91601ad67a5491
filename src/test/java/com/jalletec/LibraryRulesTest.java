/*
 * Tests the chat history's fixed window, both in memory and reloaded from disk. Also tests the log
 * buffer's cap and the filtering of the log-file tail by keyword and severity.
 */
package com.jalletec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class LibraryRulesTest {
    @Test
    void chatHistoryKeepsTwelveTurnsOnDiskAndFormatsTheLastOldestFirst() throws Exception {
        // Starts from an empty history so turns saved to disk by other tests cannot appear in the
        // results.
        ChatHistoryManager.clear();
        // Records fourteen turns; the history keeps twelve, so turns 1 and 2 are dropped.
        for (int i = 1; i <= 14; i++) {
            ChatHistoryManager.record("Alex", "question " + i, "answer " + i);
        }
        // Asking for six gives turns 9 to 14, oldest first, with a blank line between turns.
        String recent = ChatHistoryManager.getRecentHistoryFormatted(6);
        assertTrue(recent.startsWith("--- RECENT CONVERSATION HISTORY ---\nPlayer (Alex): question 9\nAI: answer 9\n\nPlayer (Alex): question 10\n"));
        assertTrue(recent.endsWith("Player (Alex): question 14\nAI: answer 14"));
        assertFalse(recent.contains("question 8\n"));

        // A class loaded afresh has none of the in-memory state, so this text can only come from
        // the file on disk. Asking for 20 returns all twelve stored turns, 3 to 14.
        String reloaded = (String) FakeOllama.freshClass(ChatHistoryManager.class)
                .getMethod("getRecentHistoryFormatted", int.class).invoke(null, 20);
        assertTrue(reloaded.contains("Player (Alex): question 3\n") && reloaded.endsWith("answer 14"));
        assertFalse(reloaded.contains("question 2\n"));

        ChatHistoryManager.clear();
        assertEquals("", ChatHistoryManager.getRecentHistoryFormatted(6));
        // Clearing also deletes the history file.
        assertFalse(new File("config/ai_chat_history.json").exists());
    }

    @Test
    void logBufferDropsOldestEntriesBeyondItsCap() {
        // With a cap of 3, five appends leave entries 3, 4 and 5. Odd numbers are INFO, so entries
        // 3 and 5 are INFO and entry 4 is WARN.
        LogHistoryBuffer buffer = new LogHistoryBuffer(3);
        for (int i = 1; i <= 5; i++) {
            buffer.append(i % 2 == 0 ? "WARN" : "INFO", "entry " + i);
        }
        List<String> entries = buffer.getRecentEntries();
        assertEquals(3, entries.size());
        assertTrue(entries.get(0).matches("\\[\\d\\d:\\d\\d:\\d\\d INFO] entry 3"), entries.get(0));
        assertTrue(entries.get(2).endsWith(" INFO] entry 5"));
    }

    @Test
    void logTailKeepsKeywordWarnAndErrorLinesOrFallsBackToTheLastFifteen() throws Exception {
        // The keyword "librarian" matches "Librarian" regardless of case, so that line is kept
        // along with the WARN and ERROR lines, while "Done" is dropped.
        FakeOllama.writeLatestLog("[main/INFO]: Loading Librarian Filter", "[main/INFO]: Done", "[main/WARN]: slow tick", "[main/ERROR]: crash");
        assertEquals("[main/INFO]: Loading Librarian Filter\n[main/WARN]: slow tick\n[main/ERROR]: crash",
                LogHistoryBuffer.readLatestLogTail(50, "librarian"));
        // A limit of 2 keeps the last two matching lines.
        assertEquals("[main/WARN]: slow tick\n[main/ERROR]: crash", LogHistoryBuffer.readLatestLogTail(2, "librarian"));
        // With no keyword, the result is the last three lines, "Done" included.
        assertEquals("[main/INFO]: Done\n[main/WARN]: slow tick\n[main/ERROR]: crash", LogHistoryBuffer.readLatestLogTail(3));

        FakeOllama.writeLatestLog(IntStream.rangeClosed(1, 20).mapToObj(i -> "[main/INFO]: line " + i).toArray(String[]::new));
        assertEquals(IntStream.rangeClosed(6, 20).mapToObj(i -> "[main/INFO]: line " + i).collect(Collectors.joining("\n")),
                LogHistoryBuffer.readLatestLogTail(5, "villager"));

        Files.delete(Path.of("logs/latest.log"));
        // A missing log file gives a placeholder text rather than an exception.
        assertEquals("(logs/latest.log not found)", LogHistoryBuffer.readLatestLogTail(5));
    }
}
