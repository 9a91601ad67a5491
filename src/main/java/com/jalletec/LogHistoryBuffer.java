package com.jalletec;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Thread-safe log buffer keeping the most recent log lines.
 */
public class LogHistoryBuffer {
    /**
     * A value of zero or less empties the buffer after every append.
     */
    private final int maxEntries;
    private final ConcurrentLinkedDeque<String> entries = new ConcurrentLinkedDeque<>();
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");

    public LogHistoryBuffer(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    /**
     * Append a log message with time and level formatting.
     * 
     * @param level log level (e.g. INFO, WARN)
     * @param message log content
     */
    public void append(String level, String message) {
        String time = LocalTime.now().format(timeFormatter);
        entries.addLast("[" + time + " " + level + "] " + message);
        // size() walks the deque and is not atomic with addLast, so under concurrent appends the
        // count can be momentarily off before a later trim settles it.
        while (entries.size() > maxEntries) {
            entries.pollFirst();
        }
    }

    /**
     * @return a list of recent logs.
     */
    public List<String> getRecentEntries() {
        // This returns a copy, oldest entry first, so later appends do not change it.
        return new ArrayList<>(entries);
    }

    /**
     * Read the tail of standard minecraft logs/latest.log to give Ollama an overview of game state:
     * any errors, loaded mods, or startup warnings related to the target mod.
     * 
     * @param maxLines max lines to read
     * @param keywords related keywords to match (case-insensitive)
     * @return log segment text
     */
    public static String readLatestLogTail(int maxLines, String... keywords) {
        File logFile = new File("logs/latest.log");
        if (!logFile.exists() || !logFile.canRead()) {
            return "(logs/latest.log not found)";
        }

        try (RandomAccessFile raf = new RandomAccessFile(logFile, "r")) {
            long length = raf.length();
            if (length == 0) return "(logs/latest.log is empty)";

            // Read at most the last 32 KB of the log
            long readLength = Math.min(length, 32 * 1024L);
            // A 100 KB log is read from byte 69,632 onward. The first line may be partial, and a
            // multi-byte character cut at the boundary decodes as a replacement character.
            raf.seek(length - readLength);

            byte[] bytes = new byte[(int) readLength];
            raf.readFully(bytes);
            String text = new String(bytes, StandardCharsets.UTF_8);

            String[] lines = text.split("\r?\n");
            List<String> result = new ArrayList<>();
            
            // With keywords given, collect only lines that contain keywords, errors, or warnings; otherwise keep every line
            for (int i = Math.max(0, lines.length - maxLines); i < lines.length; i++) {
                String line = lines[i];
                boolean match = false;
                if (keywords != null && keywords.length > 0) {
                    for (String kw : keywords) {
                        if (line.toLowerCase().contains(kw.toLowerCase())) {
                            match = true;
                            break;
                        }
                    }
                } else {
                    match = true;
                }
                // Alternatively allow WARN or ERROR to be captured
                if (match || line.contains("WARN") || line.contains("ERROR")) {
                    result.add(line);
                }
            }

            // If no matches, fallback to general tail to give a bit of startup info
            if (result.isEmpty()) {
                // This fallback returns up to 15 lines regardless of maxLines, for example when
                // maxLines is 0.
                int start = Math.max(0, lines.length - 15);
                for (int i = start; i < lines.length; i++) {
                    result.add(lines[i]);
                }
            }

            return String.join("\n", result);
        } catch (Exception e) {
            // Failures come back as a parenthesized message rather than an exception, so callers
            // can put the result straight into a prompt.
            return "(Failed to read logs/latest.log: " + e.getMessage() + ")";
        }
    }
}
