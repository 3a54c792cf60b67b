// Plain stand-in for Minecraft's GameRules: a level's rules, each read and set through its key.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<IntegerValue> f_151486_ = new Key<>(100);

    private final Map<Key<?>, IntegerValue> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> new IntegerValue(k.defaultValue));
    }

    public int m_46215_(Key<IntegerValue> key) {
        return m_46170_(key).get();
    }

    public static final class Key<T extends Value<T>> {
        private final int defaultValue;

        private Key(int defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        IntegerValue(int value) {
            this.value = value;
        }

        public int get() {
            return value;
        }

        /**
         * The server argument is ignored, whereas the game passes it on to the rule's change
         * callback, which this stub never runs.
         */
        public void m_151489_(int value, MinecraftServer server) {
            this.value = value;
        }
    }
}
