// Stand-in for the game's (Minecraft's) HoverEvent: what hovering over a chat part shows.
package net.minecraft.network.chat;

public sealed interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {}
}
