// Plain stand-in for Minecraft's MobEffect: a kind of status effect, such as blindness.
package net.minecraft.world.effect;

public class MobEffect {
    private final String id;

    public MobEffect(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
