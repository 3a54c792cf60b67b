// Plain stand-in for Minecraft's Component: chat text; literal text with a style, serialized as JSON.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;

import net.minecraft.ChatFormatting;

public interface Component {
    String getString();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    class Serializer {
        private Serializer() {
        }

        public static String m_130703_(Component component) {
            JsonObject json = new JsonObject();
            json.addProperty("text", component.getString());
            if (component instanceof MutableComponent mutable) {
                for (ChatFormatting format : mutable.getStyle()) {
                    if (format.isColor()) {
                        json.addProperty("color", format.getName());
                    } else {
                        json.addProperty(format.getName(), true);
                    }
                }
            }
            return json.toString();
        }
    }
}
