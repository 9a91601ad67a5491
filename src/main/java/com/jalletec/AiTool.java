package com.jalletec;

import java.util.Map;

/**
 * Interface for an AI tool/capability functioning as live Minecraft data.
 * API devs implement this to supply player state, config, or json files dynamically at query time.
 */
public interface AiTool {
    /**
     * Get the name of the AI tool (e.g. "player_inventory", "config_info").
     * 
     * @return tool name
     */
    String getName();

    /**
     * Get the description of what this AI tool provides to the AI prompt.
     * 
     * @return short description
     */
    String getDescription();

    /**
     * Run the tool with the given parameters map. If no parameters are specified, an empty map is passed.
     * 
     * @param parameters tool parameter map
     * @return the context text or live JSON data to inject into AI context
     */
    String execute(Map<String, String> parameters);
}
