// Plain stand-in for Minecraft's TagKey: the name of a tag, a named set of registry entries such as blocks.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceLocation location) {
    @Override
    public String toString() {
        return "TagKey[" + location + "]";
    }
}
