/*
 * Checks RerollDiagnosticLogger in two ways: how message placeholders are filled and how many
 * recent entries stay in memory, then which lines of logs/latest.log come back as a tail and which
 * messages stand in for an empty or absent file.
 */
package com.welteza.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalletec.FakeOllama;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class RerollDiagnosticLoggerTest {
    @Test
    void placeholdersAreFilledInOrderAndTheLastFiftyEntriesKept() {
        RerollDiagnosticLogger.clearContext();
        // The third argument has no placeholder left for it, so the expected line ends at
        // "mending".
        RerollDiagnosticLogger.info("{} rerolled {}", "Alex", "mending", "surplus");
        // One argument for two placeholders leaves the second "{}" as literal text.
        RerollDiagnosticLogger.warn("price {} above {}", 12);
        RerollDiagnosticLogger.error("no args {}");
        // The "{}" inside the first argument is not filled again, so "Alex" goes into the
        // message's second slot and gives "sign price {} by Alex".
        RerollDiagnosticLogger.info("sign {} by {}", "price {}", "Alex");
        List<String> logs = RerollDiagnosticLogger.getRecentLogs();
        assertTrue(logs.get(0).matches("\\[\\d\\d:\\d\\d:\\d\\d INFO] Alex rerolled mending"), logs.get(0));
        assertTrue(logs.get(1).endsWith(" WARN] price 12 above {}"));
        assertTrue(logs.get(2).endsWith(" ERROR] no args {}"));
        assertTrue(logs.get(3).endsWith(" INFO] sign price {} by Alex"), logs.get(3));

        // Together with the four earlier entries this makes 64, and only the newest 50 are
        // expected to stay. Dropping 14 removes those four and entries 1 to 10, so the first kept
        // is entry 11.
        for (int i = 1; i <= 60; i++) {
            RerollDiagnosticLogger.info("entry {}", i);
        }
        logs = RerollDiagnosticLogger.getRecentLogs();
        assertEquals(50, logs.size());
        assertTrue(logs.get(0).endsWith("] entry 11") && logs.get(49).endsWith("] entry 60"));
    }

    @Test
    void logFileTailKeepsModLinesOrTheLastFifteenOrSaysWhyNot() throws Exception {
        FakeOllama.writeLatestLog("[main/INFO]: Villager spawned", "[main/INFO]: Done", "[main/INFO]: REROLL ok", "[main/WARN]: slow tick");
        // Three of the four lines come back in file order, and only "[main/INFO]: Done" is left
        // out.
        assertEquals("[main/INFO]: Villager spawned\n[main/INFO]: REROLL ok\n[main/WARN]: slow tick", RerollDiagnosticLogger.getRecentLatestLogFileTail(50));

        FakeOllama.writeLatestLog(IntStream.rangeClosed(1, 20).mapToObj(i -> "[main/INFO]: line " + i).toArray(String[]::new));
        assertEquals(IntStream.rangeClosed(6, 20).mapToObj(i -> "[main/INFO]: line " + i).collect(Collectors.joining("\n")),
                RerollDiagnosticLogger.getRecentLatestLogFileTail(50));

        FakeOllama.writeLatestLog();
        assertEquals("(logs/latest.log is empty)", RerollDiagnosticLogger.getRecentLatestLogFileTail(50));
        // Deletes the file the fake just wrote, so the next call meets a missing file.
        java.nio.file.Files.delete(java.nio.file.Path.of("logs/latest.log"));
        assertEquals("(logs/latest.log not found or not readable)", RerollDiagnosticLogger.getRecentLatestLogFileTail(50));
    }
}
