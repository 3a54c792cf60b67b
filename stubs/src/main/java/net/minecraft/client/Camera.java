// Plain stand-in for Minecraft's Camera: where the view is, at an entity's eyes, and which way it looks.
package net.minecraft.client;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float yRot;
    private float xRot;

    /**
     * First person: the camera takes the entity's eye position and view rotation; a sleeper looks level from 0.3 above
     * its eyes along the bed, from its head toward its foot.
     */
    public void setup(Entity entity) {
        this.position = entity.m_146892_();
        this.yRot = entity.m_146908_();
        this.xRot = entity.m_146909_();
        if (entity instanceof LivingEntity living && living.m_5803_()) {
            Direction bed = living.m_21259_();
            this.yRot = bed != null ? bed.m_122435_() - 180.0F : 0.0F;
            this.xRot = 0.0F;
            this.position = position.m_82520_(0.0, 0.3, 0.0);
        }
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
