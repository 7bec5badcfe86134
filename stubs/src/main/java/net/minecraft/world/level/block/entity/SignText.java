// Stand-in for Minecraft's SignText: the four lines of one sign side.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;

import java.util.Arrays;

/**
 * Keeps only the four lines; Minecraft's SignText also holds filtered lines, a color and a glow
 * flag.
 */
public final class SignText {
    private final Component[] messages;

    public SignText() {
        this(new Component[] {Component.literal(""), Component.literal(""), Component.literal(""), Component.literal("")});
    }

    private SignText(Component[] messages) {
        this.messages = messages;
    }

    public SignText setMessage(int line, Component text) {
        Component[] copy = messages.clone();
        copy[line] = text;
        return new SignText(copy);
    }

    public Component getMessage(int line) {
        return messages[line];
    }

    @Override
    public String toString() {
        return String.join("|", Arrays.stream(messages).map(Component::getString).toList());
    }
}
