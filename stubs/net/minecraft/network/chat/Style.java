// Stand-in for the game's (Minecraft's) chat Style: formats, a click event and a hover event.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public record Style(Set<ChatFormatting> formats, ClickEvent getClickEvent, HoverEvent getHoverEvent) {
    public static final Style EMPTY = new Style(Set.of(), null, null);

    Style withFormat(ChatFormatting format) {
        // Formats only pile up in a set, so two colors both stay, whereas in Minecraft a later
        // color replaces the earlier one.
        Set<ChatFormatting> more = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        more.add(format);
        return new Style(Set.copyOf(more), getClickEvent, getHoverEvent);
    }

    public Style withColor(ChatFormatting color) {
        return withFormat(color);
    }

    public Style withUnderlined(boolean underlined) {
        return underlined ? withFormat(ChatFormatting.UNDERLINE) : this;
    }

    public Style withClickEvent(ClickEvent click) {
        return new Style(formats, click, getHoverEvent);
    }

    public Style withHoverEvent(HoverEvent hover) {
        return new Style(formats, getClickEvent, hover);
    }
}
