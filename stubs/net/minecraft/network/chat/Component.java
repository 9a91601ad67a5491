// Stand-in for the game's (Minecraft's) chat Component.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** This component's own text, without its parts. */
    String text();

    Style getStyle();

    List<Component> getSiblings();

    /** The whole text: this component's own text followed by that of its parts. */
    default String getString() {
        StringBuilder sb = new StringBuilder(text());
        getSiblings().forEach(part -> sb.append(part.getString()));
        return sb.toString();
    }
}
