// Plain stand-in for Minecraft's CompoundTag: named values; a missing key reads as zero, false or empty.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Needs the exact boxed class, so an int stored under a key reads as 0 through the long
     * getter. Minecraft converts between number types.
     */
    private <T> T read(String key, Class<T> type, T missing) {
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : missing;
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public UUID m_128342_(String key) {
        // A missing key gives null here, where Minecraft throws.
        return read(key, UUID.class, null);
    }

    public boolean m_128403_(String key) {
        return values.get(key) instanceof UUID;
    }

    public void m_128362_(String key, UUID value) {
        values.put(key, value);
    }

    public int m_128451_(String key) {
        return read(key, Integer.class, 0);
    }

    public void m_128405_(String key, int value) {
        values.put(key, value);
    }

    public long m_128454_(String key) {
        return read(key, Long.class, 0L);
    }

    public void m_128356_(String key, long value) {
        values.put(key, value);
    }

    public float m_128457_(String key) {
        return read(key, Float.class, 0.0F);
    }

    public void m_128350_(String key, float value) {
        values.put(key, value);
    }

    public double m_128459_(String key) {
        return read(key, Double.class, 0.0D);
    }

    public void m_128347_(String key, double value) {
        values.put(key, value);
    }

    public boolean m_128471_(String key) {
        return read(key, Boolean.class, false);
    }

    public void m_128379_(String key, boolean value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return read(key, String.class, "");
    }

    public void m_128359_(String key, String value) {
        values.put(key, value);
    }

    public Tag getTag(String key) {
        return read(key, Tag.class, null);
    }

    public Tag m_128365_(String key, Tag value) {
        // Returns the tag just put. Minecraft returns the tag it replaced, or null.
        values.put(key, value);
        return value;
    }

    public long[] m_128467_(String key) {
        return read(key, long[].class, new long[0]).clone();
    }

    public void m_128388_(String key, long[] value) {
        values.put(key, value.clone());
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, value instanceof Tag tag ? tag.copy()
                : value instanceof long[] longs ? longs.clone() : value));
        return copy;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
