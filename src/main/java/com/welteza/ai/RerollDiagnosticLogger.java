/*
 * Keeps the diagnostic state that the AI report reads. Each info, warn or error call formats its
 * message, sends it to SLF4J and appends a timestamped copy to a bounded history. recordSnapshot
 * stores only the most recent reroll attempt. Both are held in static fields shared across
 * threads: getRecentLogs hands out a copy and clearContext resets both. getRecentLatestLogFileTail
 * works separately and reads the game's log file instead of this history.
 */
package com.welteza.ai;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.minecraft.core.BlockPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lightweight mod diagnostic logger for Librarian Filter.
 * Messages are logged through SLF4J at INFO, WARN or ERROR level and kept
 * in a bounded in-memory history for the AI diagnostics.
 */
public class RerollDiagnosticLogger {
    private static final Logger LOGGER = LoggerFactory.getLogger("LibrarianFilter");

    private static final int MAX_LOG_HISTORY = 50;
    /**
     * A concurrent deque lets log calls and the copy in getRecentLogs run on different threads
     * without locking.
     */
    private static final ConcurrentLinkedDeque<String> LOG_HISTORY = new ConcurrentLinkedDeque<>();
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    public enum Outcome {
        SUCCESS,
        FAILED_NO_MATCH,
        FAILED_PRICE_FILTER,
        NO_WORKSTATION,
        NO_SIGN,
        EMPTY_SIGN,
        INVALID_FILTER,
        NO_VILLAGER,
        VILLAGER_LOCKED,
        DISABLED,
        COOLDOWN
    }

    /**
     * Describes one reroll attempt and is stored whole by recordSnapshot. The reference-typed
     * fields may hold null, which is why createReport checks clickedPos, signPos and
     * lowestAmountFound before using them.
     */
    public record DiagnosticSnapshot(
            String timestamp,
            String playerName,
            BlockPos playerPos,
            BlockPos clickedPos,
            String clickedBlock,
            String currentBiome,
            BlockPos signPos,
            List<String> rawSignLines,
            List<String> parsedFilters,
            int nearbyVillagersCount,
            boolean villagerFound,
            String villagerProfession,
            String villagerType,
            int villagerXp,
            int villagerLevel,
            boolean tradesLocked,
            int existingOffersCount,
            boolean treasureEnchantmentsAllowed,
            boolean tradeRebalanceActive,
            Outcome outcome,
            String reason,
            Integer lowestAmountFound
    ) {}

    public static void info(String message, Object... args) {
        String formatted = formatMessage(message, args);
        LOGGER.info(formatted);
        recordLogEntry("INFO", formatted);
    }

    public static void warn(String message, Object... args) {
        String formatted = formatMessage(message, args);
        LOGGER.warn(formatted);
        recordLogEntry("WARN", formatted);
    }

    public static void error(String message, Object... args) {
        String formatted = formatMessage(message, args);
        LOGGER.error(formatted);
        recordLogEntry("ERROR", formatted);
    }

    private static void recordLogEntry(String level, String msg) {
        String time = LocalTime.now().format(TIME_FORMAT);
        // Example entry: "[14:03:07 WARN] No sign found". The time has no date, so the history
        // cannot tell one day's entries from another's.
        String entry = "[" + time + " " + level + "] " + msg;
        LOG_HISTORY.addLast(entry);
        // After each append, the oldest entries are dropped until no more than 50 remain. size()
        // on this deque walks every element, which stays cheap at this cap.
        while (LOG_HISTORY.size() > MAX_LOG_HISTORY) {
            LOG_HISTORY.pollFirst();
        }
    }

    /**
     * Formats SLF4J-style messages using {} placeholders before passing to LOGGER.
     */
    private static String formatMessage(String message, Object... args) {
        if (args == null || args.length == 0) {
            return message;
        }
        // Example: "price {} > {}" with args (12, 10). The first {} at index 6 becomes "12" and
        // from moves to 8. The next {} is then found at 11 and becomes "10", giving "price 12 >
        // 10".
        int from = 0;
        for (Object arg : args) {
            // The search resumes after the last inserted value, so a "{}" inside it stays as
            // written. Surplus arguments are ignored and surplus "{}" stay as written.
            int idx = message.indexOf("{}", from);
            if (idx != -1) {
                String value = arg == null ? "null" : arg.toString();
                message = message.substring(0, idx) + value + message.substring(idx + 2);
                from = idx + value.length();
            }
        }
        return message;
    }

    /**
     * volatile so that a snapshot written on one thread is visible to the thread building the
     * report; each recordSnapshot call replaces the previous value.
     */
    private static volatile DiagnosticSnapshot latestSnapshot = null;

    public static void recordSnapshot(DiagnosticSnapshot snapshot) {
        latestSnapshot = snapshot;
    }

    public static DiagnosticSnapshot getLatestSnapshot() {
        return latestSnapshot;
    }

    public static List<String> getRecentLogs() {
        // The copy is in oldest-first order, so callers can index it while new entries keep
        // arriving.
        return new ArrayList<>(LOG_HISTORY);
    }

    public static void clearContext() {
        latestSnapshot = null;
        LOG_HISTORY.clear();
        // This goes straight to LOGGER instead of info(), so the message is not written back into
        // the history that was just cleared.
        LOGGER.info("[LibrarianFilter] Cleared AI diagnostic context and reroll history.");
    }

    /**
     * Returns the mod-relevant lines among the last maxLines lines of logs/latest.log,
     * or the last 15 lines if none of them are relevant.
     */
    public static String getRecentLatestLogFileTail(int maxLines) {
        // A relative path, resolved against the process working directory.
        File logFile = new File("logs/latest.log");
        if (!logFile.exists() || !logFile.canRead()) {
            return "(logs/latest.log not found or not readable)";
        }

        try (RandomAccessFile raf = new RandomAccessFile(logFile, "r")) {
            long length = raf.length();
            if (length == 0) return "(logs/latest.log is empty)";

            // Read up to 32KB from the end
            long readLength = Math.min(length, 32768);
            raf.seek(length - readLength);

            byte[] bytes = new byte[(int) readLength];
            raf.readFully(bytes);
            String text = new String(bytes, StandardCharsets.UTF_8);

            String[] lines = text.split("\r?\n");
            List<String> relevant = new ArrayList<>();
            
            // Keep lines mentioning "librarian", "reroll" or "villager", or containing "WARN" or "ERROR"
            for (int i = Math.max(0, lines.length - maxLines); i < lines.length; i++) {
                String line = lines[i];
                if (line.toLowerCase().contains("librarian") || 
                    line.toLowerCase().contains("reroll") || 
                    line.toLowerCase().contains("villager") ||
                    line.contains("WARN") || line.contains("ERROR")) {
                    relevant.add(line);
                }
            }
            
            // The fallback takes the last 15 lines of the whole chunk, whatever maxLines is.
            if (relevant.isEmpty()) {
                int start = Math.max(0, lines.length - 15);
                for (int i = start; i < lines.length; i++) {
                    relevant.add(lines[i]);
                }
            }
            
            return String.join("\n", relevant);
        } catch (Exception e) {
            // Any exception is turned into a message string, so callers get text instead of an
            // exception.
            return "(Failed to read logs/latest.log: " + e.getMessage() + ")";
        }
    }
}
