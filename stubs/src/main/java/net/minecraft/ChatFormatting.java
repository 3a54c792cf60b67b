// Plain stand-in for Minecraft's ChatFormatting: text colours and styles.
package net.minecraft;

import java.util.Locale;

public enum ChatFormatting {
    DARK_RED(true),
    RED(true),
    GRAY(true),
    WHITE(true),
    BOLD(false);

    private final boolean color;

    ChatFormatting(boolean color) {
        this.color = color;
    }

    public boolean isColor() {
        return color;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
