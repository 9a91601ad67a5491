// Stand-in for the game's (Minecraft's) dedicated server console, not the game itself: it makes
// the command dispatcher and one world, calls the mod's start, and runs typed lines as the game
// would. Arguments: an optional player name (lines then run as that player, else as the server
// console) and --trade-rebalance to turn that world feature on.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.welteza.LibrarianFilter;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

public class ServerConsole {
    public static void main(String[] args) throws Exception {
        String playerName = null;
        boolean tradeRebalance = false;
        for (String arg : args) {
            if (arg.equals("--trade-rebalance")) {
                tradeRebalance = true;
            } else {
                playerName = arg;
            }
        }
        ServerLevel level = new ServerLevel(tradeRebalance ? FeatureFlagSet.of(FeatureFlags.TRADE_REBALANCE) : FeatureFlagSet.of());
        String who = playerName;
        ServerPlayer player = who == null ? null : new ServerPlayer(who, message -> System.out.println("[to " + who + "] " + render(message)));
        CommandSourceStack source = new CommandSourceStack(level, player, message -> System.out.println("[Server] " + render(message)));
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        LibrarianFilter.registerCommands(dispatcher);

        System.out.println("Server console stand-in, running lines as " + (who == null ? "the server console" : who)
                + ". Type a /command, end a line with a Tab for suggestions, or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("stop")) {
                System.exit(0);
            }
            String command = line.startsWith("/") ? line.substring(1) : line;
            try {
                if (line.endsWith("\t")) {
                    System.out.println("Suggestions: " + dispatcher.getCompletionSuggestions(command.substring(0, command.length() - 1), source).get().getList());
                } else if (line.startsWith("/")) {
                    dispatcher.execute(command, source);
                } else if (!line.isBlank()) {
                    System.out.println("Commands start with \"/\".");
                }
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            }
        }
        // Answers arrive after their command returns, so the console stays up until Ctrl-C.
        Thread.currentThread().join();
    }

    /** The plain text, each clickable part followed by what a click on it does. */
    static String render(Component component) {
        StringBuilder text = new StringBuilder(component.text());
        ClickEvent click = component.getStyle().getClickEvent();
        if (click != null) {
            text.append(switch (click) {
                case ClickEvent.RunCommand run -> " [click: run " + run.command() + "]";
                case ClickEvent.CopyToClipboard copy -> " [click: copy " + copy.value() + "]";
                case ClickEvent.OpenUrl open -> " [click: open " + open.uri() + "]";
            });
        }
        component.getSiblings().forEach(part -> text.append(render(part)));
        return text.toString();
    }
}
