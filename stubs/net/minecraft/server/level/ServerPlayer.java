// Stand-in for the game's (Minecraft's) ServerPlayer: a name and the chat it receives.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class ServerPlayer {
    private final String name;
    private final Consumer<Component> chat;

    public ServerPlayer(String name, Consumer<Component> chat) {
        this.name = name;
        this.chat = chat;
    }

    public void sendSystemMessage(Component message) {
        chat.accept(message);
    }

    public String getScoreboardName() {
        return name;
    }
}
