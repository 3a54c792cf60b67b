// Plain stand-in for Minecraft's Attributes: the attributes the mod sets, with vanilla's defaults.
package net.minecraft.world.entity.ai.attributes;

/**
 * Unlike the game's RangedAttribute, these have no bounds that values are clamped to.
 */
public final class Attributes {
    public static final Attribute f_22276_ = new Attribute("minecraft:generic.max_health", 20.0);
    public static final Attribute f_22277_ = new Attribute("minecraft:generic.follow_range", 32.0);
    public static final Attribute f_22278_ = new Attribute("minecraft:generic.knockback_resistance", 0.0);
    public static final Attribute f_22279_ = new Attribute("minecraft:generic.movement_speed", 0.7);
    public static final Attribute f_22281_ = new Attribute("minecraft:generic.attack_damage", 2.0);

    private Attributes() {
    }
}
