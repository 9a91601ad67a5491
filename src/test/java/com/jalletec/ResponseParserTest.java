/*
 * Checks how ResponseParser splits an answer into plain and clickable parts, and which click event
 * each command part gets.
 */
package com.jalletec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class ResponseParserTest {
    @Test
    void commandsBecomeClickableAndTheRestStaysText() {
        // Mixes a single-quoted slash command, inline code with and without a slash, and a fenced
        // block with a language tag. Apostrophes and a quoted word without a slash must stay text.
        String answer = "Don't worry: run '/reroll setup', then `ollama pull llama3.2` or `/time set day` and\n```bash\nollama serve\n```\nread the player's 'book'.";
        List<Component> parts = ResponseParser.parse(answer).getSiblings();

        // The answer splits into nine parts. The fence's "bash" tag and its newline are dropped,
        // and the code text is trimmed.
        assertEquals(List.of("Don't worry: run ", "/reroll setup", ", then ", "ollama pull llama3.2", " or ", "/time set day", " and\n",
                "ollama serve", "\nread the player's 'book'."), parts.stream().map(Component::getString).toList());
        assertNull(parts.get(0).getStyle().getClickEvent());
        assertEquals(new ClickEvent.RunCommand("/reroll setup"), parts.get(1).getStyle().getClickEvent());
        assertEquals(new ClickEvent.CopyToClipboard("ollama pull llama3.2"), parts.get(3).getStyle().getClickEvent());
        assertEquals(new ClickEvent.RunCommand("/time set day"), parts.get(5).getStyle().getClickEvent());
        assertEquals(new ClickEvent.CopyToClipboard("ollama serve"), parts.get(7).getStyle().getClickEvent());
        assertNull(parts.get(8).getStyle().getClickEvent());
    }
}
