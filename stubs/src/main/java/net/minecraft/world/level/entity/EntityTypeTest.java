// Plain stand-in for Minecraft's EntityTypeTest: picks the entities of one kind out of a broader type.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T> {
    T tryCast(B entity);
}
