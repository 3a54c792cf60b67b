// Plain stand-in for Minecraft's MutableComponent: literal text whose style can be changed.
package net.minecraft.network.chat;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final Set<ChatFormatting> style = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent m_130944_(ChatFormatting... formats) {
        for (ChatFormatting format : formats) {
            if (format.isColor()) {
                style.removeIf(ChatFormatting::isColor);
            }
            style.add(format);
        }
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return m_130944_(formats);
    }

    public Set<ChatFormatting> getStyle() {
        return Collections.unmodifiableSet(style);
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        // Gives the bare text, unlike Minecraft, whose toString wraps it as literal{...} with
        // style and siblings.
        return text;
    }
}
