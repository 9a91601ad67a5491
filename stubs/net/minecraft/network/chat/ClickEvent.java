// Stand-in for the game's (Minecraft's) ClickEvent: what a click on a chat part does.
package net.minecraft.network.chat;

import java.net.URI;

public sealed interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {}

    record CopyToClipboard(String value) implements ClickEvent {}

    record RunCommand(String command) implements ClickEvent {}
}
