package com.jalletec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/**
 * Turns an AI answer into chat text whose commands can be clicked.
 */
public class ResponseParser {
    /**
     * A fenced code block, an inline code span, or a single-quoted part starting with "/", so the
     * apostrophes of don't or player's stay text.
     */
    private static final Pattern COMMAND_PART = Pattern.compile("```[\\w-]*\\n?(.*?)```|`([^`\\n]+)`|'(/[^'\\n]+)'", Pattern.DOTALL);

    /**
     * In-game commands (code or quoted text starting with "/") run on click, other code copies on
     * click, and the rest stays plain text.
     */
    public static MutableComponent parse(String text) {
        MutableComponent result = Component.literal("").withStyle(ChatFormatting.WHITE);
        Matcher matcher = COMMAND_PART.matcher(text);
        int last = 0;
        while (matcher.find()) {
            if (matcher.start() > last) {
                result.append(Component.literal(text.substring(last, matcher.start())));
            }
            String code = (matcher.group(3) != null ? matcher.group(3)
                    : matcher.group(1) != null ? matcher.group(1) : matcher.group(2)).trim();
            result.append(code.startsWith("/") ? createInGameCommandComponent(code) : createTerminalCommandComponent(code));
            last = matcher.end();
        }
        if (last < text.length()) {
            result.append(Component.literal(text.substring(last)));
        }
        return result;
    }

    public static MutableComponent createTerminalCommandComponent(String text) {
        return Component.literal(text).withStyle(style -> style
                .withColor(ChatFormatting.AQUA)
                .withClickEvent(new ClickEvent.CopyToClipboard(text))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("Click to copy to clipboard"))));
    }

    public static MutableComponent createInGameCommandComponent(String command) {
        return Component.literal(command).withStyle(style -> style
                .withColor(ChatFormatting.GREEN)
                .withUnderlined(true)
                .withClickEvent(new ClickEvent.RunCommand(command))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("Click to run this command"))));
    }
}
