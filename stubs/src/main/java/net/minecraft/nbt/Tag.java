// Plain stand-in for Minecraft's Tag: one value of named binary data.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
