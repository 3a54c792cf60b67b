// Plain stand-in for Minecraft's SignText: the four lines on one side of a sign; a change makes a new one.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.network.chat.Component;

public final class SignText {
    private static final int LINES = 4;

    private final Component[] messages;

    public SignText() {
        this(emptyMessages());
    }

    private SignText(Component[] messages) {
        this.messages = messages;
    }

    private static Component[] emptyMessages() {
        Component[] empty = new Component[LINES];
        Arrays.fill(empty, Component.m_237113_(""));
        return empty;
    }

    public SignText m_276913_(int line, Component message) {
        Component[] changed = messages.clone();
        changed[line] = message;
        return new SignText(changed);
    }

    /** The four lines, each in quotes: "" "hello" "" "". */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int line = 0; line < LINES; line++) {
            text.append(line == 0 ? "\"" : " \"").append(messages[line].getString()).append('"');
        }
        return text.toString();
    }
}
