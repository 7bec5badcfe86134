// Stand-in for Minecraft's ChatFormatting: chat colours.
package net.minecraft;

public enum ChatFormatting {
    BLACK, DARK_GREEN, GRAY, RED, GREEN, YELLOW, WHITE, GOLD, AQUA
}
