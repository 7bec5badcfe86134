// Stand-in for Minecraft's chat Component: literal or translatable text with arguments and a colour.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** The text as a player reads it: translated through the language files where a key has a text. */
    String getString();
}
