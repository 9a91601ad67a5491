// Stand-in for the game's (Minecraft's) CommandSourceStack: who runs a command, in which world.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerLevel level;
    private final ServerPlayer player;
    private final Consumer<Component> output;

    /** A null player is the server console, whose messages go to output. */
    public CommandSourceStack(ServerLevel level, ServerPlayer player, Consumer<Component> output) {
        this.level = level;
        this.player = player;
        this.output = output;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get());
    }
}
