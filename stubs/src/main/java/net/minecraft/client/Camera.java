// Plain stand-in for Minecraft's Camera: where the view is, at an entity's eyes, and which way it looks.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float yRot;
    private float xRot;

    /** First person: the camera takes the entity's eye position and view rotation. */
    public void setup(Entity entity) {
        this.position = entity.m_146892_();
        this.yRot = entity.m_146908_();
        this.xRot = entity.m_146909_();
    }

    public Vec3 m_90583_() {
        return position;
    }

    public float m_90590_() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }
}
