// Plain stand-in for Minecraft's StringTag: a string value.
package net.minecraft.nbt;

public final class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    public static StringTag m_129297_(String data) {
        return new StringTag(data);
    }

    public String getAsString() {
        return data;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String toString() {
        // Quotes without escaping, unlike Minecraft, which escapes quotes.
        return '"' + data + '"';
    }
}
