// Plain stand-in for Minecraft's DamageSource: what hurt an entity, and who caused it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String type;
    private final Entity cause;

    public DamageSource(String type, Entity cause) {
        this.type = type;
        this.cause = cause;
    }
}
