/*
 * Holds the mod's settings in one shared instance, created when the class first loads. The fields
 * are public and mutable, so a change to INSTANCE is seen by every reader for the rest of the run.
 */
package com.welteza.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Librarian Filter's settings, read from config/librarian_filter.json (relative to the game
 * directory) and written there with the defaults when the file is missing.
 */
public class TradeConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("LibrarianFilter");
    private static final File CONFIG_FILE = new File("config/librarian_filter.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Static initializers run in source order, so LOGGER, CONFIG_FILE and GSON above must stay
     * before this line, or load would see them as null.
     */
    public static final TradeConfig INSTANCE = load();

    public boolean enableReroll = true;
    public boolean enableEachLevelReroll = false;
    public boolean disableTradeRebalance = false;
    public boolean enableSignSuggestions = true;
    public boolean allowTreasureEnchantments = false;
    public String ollamaUrl = "http://localhost:11434";
    public String ollamaModel = "qwen2.5-coder:7b";

    private static TradeConfig load() {
        if (CONFIG_FILE.exists()) {
            try (FileReader reader = new FileReader(CONFIG_FILE)) {
                // Gson starts from the no-argument constructor, so keys missing from the file keep
                // the field defaults. An empty file gives null and falls through to a fresh
                // default object.
                TradeConfig config = GSON.fromJson(reader, TradeConfig.class);
                if (config != null) {
                    return config;
                }
            } catch (Exception e) {
                LOGGER.warn("[LibrarianFilter] Failed to read {}, using defaults: {}", CONFIG_FILE, e.getMessage());
            }
            // An existing file that cannot be read yields defaults but is not rewritten, so the
            // user's file stays as it is.
            return new TradeConfig();
        }
        TradeConfig defaults = new TradeConfig();
        // Creates the config directory first. If the write still fails, it is only logged, and the
        // in-memory defaults are returned anyway.
        CONFIG_FILE.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
            GSON.toJson(defaults, writer);
        } catch (Exception e) {
            LOGGER.warn("[LibrarianFilter] Failed to write {}: {}", CONFIG_FILE, e.getMessage());
        }
        return defaults;
    }
}
