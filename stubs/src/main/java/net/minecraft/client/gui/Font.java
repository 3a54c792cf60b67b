// Plain stand-in for Minecraft's Font: the GUI font; every glyph is 6 pixels wide and 9 high.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * 6;
    }
}
