/*
 * Supplies JalleTec with the Librarian Filter context it needs to answer player questions: a mod
 * name, prompt suggestions, a single tool and a DiagnosticReport. createReport reads the command
 * source's level feature flags, the TradeConfig values, and the latest snapshot and log history
 * kept by RerollDiagnosticLogger. It joins them into one text block and pairs that with a fixed
 * system prompt and a fixed question. clearContext empties that same logger state. A report built
 * afterwards holds only the static mod description and config line until new snapshots or log
 * entries are recorded.
 */
package com.welteza.ai;

import com.jalletec.AiTool;
import com.jalletec.DiagnosticProvider;
import com.jalletec.DiagnosticReport;
import com.welteza.config.TradeConfig;

import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.flag.FeatureFlags;

/**
 * Concrete DiagnosticProvider for Librarian Filter.
 */
public class LibrarianDiagnosticProvider implements DiagnosticProvider {
    /**
     * The only instance created here; AiDiagnosticHelper passes it to every JalleTec call, and the
     * class has no instance fields, so one object serves all callers.
     */
    public static final LibrarianDiagnosticProvider INSTANCE = new LibrarianDiagnosticProvider();

    /**
     * An immutable List.of list that is shared rather than copied: AiDiagnosticHelper re-exports
     * it, getSuggestedPrompts returns it, and each DiagnosticReport carries it.
     */
    public static final List<String> SUGGESTED_PROMPTS = List.of(
            "why is reroll not working",
            "why did price filter fail",
            "give command to generate reroll setup",
            "clear",
            "mod not working",
            "mending not showing",
            "reroll book not working",
            "why is villager angry",
            "how to write on sign",
            "why are trades locked"
    );

    @Override
    public String getModName() {
        return "Librarian Filter";
    }

    @Override
    public List<String> getSuggestedPrompts() {
        return SUGGESTED_PROMPTS;
    }

    @Override
    public DiagnosticReport createReport(CommandSourceStack source, String userQuery) {
        ServerLevel level = source.getLevel();
        // The check uses the level of the command source, so it reflects the world the command was
        // run in; the result is only printed in the config line below.
        boolean tradeRebalanceActive = level.enabledFeatures().contains(FeatureFlags.TRADE_REBALANCE);

        StringBuilder sb = new StringBuilder();
        sb.append("--- MOD: LIBRARIAN FILTER ---\n");
        sb.append("Overview: Allows players to reroll villager trades by placing an attached sign with a filter on a workstation (e.g. lectern) and right-clicking it.\n");
        sb.append("Sign Filter Syntax: '<enchantment> [level] [max_price]' (e.g. 'mending 1 10' or 'unbreaking 3 14').\n");
        sb.append("- Price filter: When max_price is specified, offers exceeding that emerald cost are rejected. If no rolls meet the price limit, reroll fails with FAILED_PRICE_FILTER.\n");
        sb.append("Commands:\n");
        sb.append("- '/reroll setup': Spawns an unlinked librarian villager, lectern workstation, and attached sign.\n");
        sb.append("- '/reroll config': Opens mod configuration settings.\n");
        sb.append("- '/reroll find <enchantment>': Checks which biomes/villagers can offer a specific trade.\n");
        sb.append("- '/reroll clear': Resets AI diagnostic history.\n");
        // Values are read at report time. enableSignSuggestions is not on this line but is exposed
        // through the config_info tool, which the system prompt points the model to.
        sb.append("Config: enableReroll=").append(TradeConfig.INSTANCE.enableReroll)
          .append(", enableEachLevelReroll=").append(TradeConfig.INSTANCE.enableEachLevelReroll)
          .append(", disableTradeRebalance=").append(TradeConfig.INSTANCE.disableTradeRebalance)
          .append(", allowTreasureEnchantments=").append(TradeConfig.INSTANCE.allowTreasureEnchantments)
          .append(", tradeRebalanceActive=").append(tradeRebalanceActive)
          .append("\n\n");

        // Holds the last value given to recordSnapshot, or null if none was recorded or
        // clearContext ran since; in that case this whole section is left out.
        RerollDiagnosticLogger.DiagnosticSnapshot snapshot = RerollDiagnosticLogger.getLatestSnapshot();
        if (snapshot != null) {
            sb.append("--- RECENT IN-GAME REROLL ATTEMPT ---\n");
            sb.append("Timestamp: ").append(snapshot.timestamp()).append("\n");
            sb.append("Player: ").append(snapshot.playerName()).append("\n");
            sb.append("Biome: ").append(snapshot.currentBiome()).append("\n");
            sb.append("Clicked Block: ").append(snapshot.clickedBlock())
              .append(" at ").append(snapshot.clickedPos() != null ? snapshot.clickedPos().toShortString() : "null").append("\n");
            sb.append("Attached Sign: ").append(snapshot.signPos() != null ? "at " + snapshot.signPos().toShortString() : "none").append("\n");
            sb.append("Sign Lines: ").append(snapshot.rawSignLines()).append("\n");
            sb.append("Parsed Filters: ").append(snapshot.parsedFilters()).append("\n");
            sb.append("Villager Linked: ").append(snapshot.villagerFound()).append("\n");
            // Villager fields are listed only when villagerFound is true; otherwise only the false
            // flag appears.
            if (snapshot.villagerFound()) {
                sb.append("  Profession: ").append(snapshot.villagerProfession()).append("\n");
                sb.append("  Type: ").append(snapshot.villagerType()).append("\n");
                sb.append("  Level: ").append(snapshot.villagerLevel()).append(", XP: ").append(snapshot.villagerXp()).append("\n");
                sb.append("  Trades Locked (XP > 0): ").append(snapshot.tradesLocked()).append("\n");
                sb.append("  Existing Offers Count: ").append(snapshot.existingOffersCount()).append("\n");
            }
            // lowestAmountFound is a boxed Integer; null means no cost was recorded, and the line
            // is then skipped.
            if (snapshot.lowestAmountFound() != null) {
                sb.append("Lowest Emerald Cost/Amount Found: ").append(snapshot.lowestAmountFound()).append(" emeralds\n");
            }
            sb.append("Result: ").append(snapshot.outcome()).append("\n");
            sb.append("Reason: ").append(snapshot.reason()).append("\n\n");
        }

        List<String> logs = RerollDiagnosticLogger.getRecentLogs();
        if (!logs.isEmpty()) {
            sb.append("--- RECENT MOD LOGS ---\n");
            // Only the newest six entries are sent. With 50 logs, start is 44 and indices 44 to 49
            // are appended. With 4 logs, start is max(0, -2) = 0 and all four are used.
            int start = Math.max(0, logs.size() - 6);
            for (int i = start; i < logs.size(); i++) {
                sb.append(logs.get(i)).append("\n");
            }
            sb.append("\n");
        }

        // These are fixed instructions for the model. Rule 5 names config_info, which matches the
        // name of the single tool returned by getTools, so renaming that tool leaves this text
        // pointing at a name that no longer exists.
        String systemPrompt =
                "You are a knowledgeable, friendly in-game AI companion for Minecraft and mod mechanics.\n" +
                "Answer player questions directly, factually, and accurately in 1 to 2 concise sentences.\n\n" +
                "CRITICAL GUIDELINES:\n" +
                "1. ACCURATE TO THE REQUESTED VERSION:\n" +
                "   - If the player specifies or asks about an older/legacy version (e.g. 1.12.2, 1.16, 1.20, \"old versions\", legacy):\n" +
                "     Answer with the exact command or mechanic for THAT specific version (e.g., in 1.12.2 daylight cycle is '/gamerule doDaylightCycle false', item NBT is '{Enchantments:[...]}').\n" +
                "   - If no specific older version is mentioned, default to modern Minecraft 26.2:\n" +
                "     * Daylight cycle: '/gamerule advance_time false'\n" +
                "     * Enchanted items /give syntax: Use direct component key-value mapping '[enchantments={efficiency:5}]' or '[enchantments={\"minecraft:efficiency\":5}]'. Do NOT use '{levels:...}' wrapper as it causes 'Not a number; Failed to get element minecraft:levels' syntax errors.\n" +
                "2. CONVERSATION CONTEXT & FOLLOW-UPS:\n" +
                "   - Refer to recent conversation history when answering follow-up questions, correcting previous commands, or troubleshooting errors.\n" +
                "3. STAY ACCURATE & STRICTLY MINECRAFT RELATED:\n" +
                "   - Answer ONLY questions related to Minecraft, game mechanics, and mod mechanics.\n" +
                "   - Keep answers concise, factual, and direct.\n" +
                "   - Put all in-game commands in single quotes (e.g. '/give @p netherite_pickaxe[enchantments={efficiency:5}] 1').\n" +
                "4. MOD QUESTIONS & TROUBLESHOOTING:\n" +
                "   - When the player asks about rerolling, villager trade filters, or mod issues, use the provided mod context and diagnostic logs.\n" +
                "5. MOD TOOLS & CONFIG:\n" +
                "   - Refer to the provided Mod Tools and their live data (e.g. 'config_info') to answer questions about mod configuration, active settings (such as 'enableSignSuggestions'), and feature toggles accurately.\n";

        // The arguments are, in order: the system prompt, the context text built above, a fixed
        // question about recent reroll attempts, and the suggestion list.
        return new DiagnosticReport(
                systemPrompt,
                sb.toString(),
                "Why is reroll not working? Please check my recent reroll attempts and tell me what is wrong.",
                SUGGESTED_PROMPTS
        );
    }

    @Override
    public void clearContext() {
        // Resets both the stored snapshot and the log history, which are the only per-attempt
        // inputs createReport reads.
        RerollDiagnosticLogger.clearContext();
    }

    @Override
    public List<AiTool> getTools() {
        // The one tool is an anonymous class. Its execute ignores the parameters map and reads
        // TradeConfig on each call, so the output shows the settings at the moment it runs.
        return List.of(
                new AiTool() {
                    @Override
                    public String getName() {
                        return "config_info";
                    }

                    @Override
                    public String getDescription() {
                        return "Returns all active Librarian Filter mod configuration settings and what each setting controls.";
                    }

                    @Override
                    public String execute(Map<String, String> parameters) {
                        // Unlike the config line in createReport, this text also includes
                        // enableSignSuggestions and the model name, and it gives a short
                        // description of what each toggle controls.
                        return "Librarian Filter Mod Configuration:\n" +
                               "- enableReroll: " + TradeConfig.INSTANCE.enableReroll + " (Master toggle: whether villager rerolling via sign is enabled)\n" +
                               "- enableEachLevelReroll: " + TradeConfig.INSTANCE.enableEachLevelReroll + " (Allows rerolling leveled villagers with existing XP)\n" +
                               "- disableTradeRebalance: " + TradeConfig.INSTANCE.disableTradeRebalance + " (Disables experimental trade rebalance biome restrictions)\n" +
                               "- enableSignSuggestions: " + TradeConfig.INSTANCE.enableSignSuggestions + " (Shows visual autocomplete overlay of enchantment books while player types on signs)\n" +
                               "- allowTreasureEnchantments: " + TradeConfig.INSTANCE.allowTreasureEnchantments + " (Allows rolling treasure enchantments like Mending, Soul Speed, Frost Walker, Swift Sneak)\n" +
                               "- ollamaModel: " + TradeConfig.INSTANCE.ollamaModel;
                    }
                }
        );
    }
}
