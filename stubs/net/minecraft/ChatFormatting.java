// Stand-in for the game's (Minecraft's) ChatFormatting: only the formats this project uses.
package net.minecraft;

public enum ChatFormatting {
    GOLD, YELLOW, WHITE, ITALIC, GRAY, AQUA, UNDERLINE, GREEN, RED, DARK_GRAY
}
