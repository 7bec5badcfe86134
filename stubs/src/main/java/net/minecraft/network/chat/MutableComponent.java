// Stand-in for Minecraft's MutableComponent: a Component that can take a style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import java.util.Arrays;

public final class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private ChatFormatting color;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting color) {
        this.color = color;
        return this;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args.clone();
    }

    @Override
    public String getString() {
        if (literal != null) return literal;
        String format = Language.get(key);
        Object[] texts = Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toArray();
        // A key without a text gives the key plus its arguments in brackets in this stub; the game
        // shows only the key.
        if (format == null) return texts.length == 0 ? key : key + " " + Arrays.toString(texts);
        return String.format(format, texts);
    }

    @Override
    public String toString() {
        return getString();
    }
}
