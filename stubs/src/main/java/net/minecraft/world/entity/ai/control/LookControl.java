// Plain stand-in for Minecraft's LookControl: turns a mob's head, then its body, toward the spot it was told to look at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    private float yMaxRotSpeed;
    private float xMaxRotAngle;
    private int lookAtCooldown;
    private double wantedX;
    private double wantedY;
    private double wantedZ;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /** Looks at the entity's eyes (a living one) or the middle of its box, for the next two ticks. */
    public void m_24960_(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wantedX = entity.m_20185_();
        this.wantedY = entity instanceof LivingEntity ? entity.m_20188_()
                : (entity.m_20191_().f_82289_ + entity.m_20191_().f_82292_) / 2.0;
        this.wantedZ = entity.m_20189_();
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        this.lookAtCooldown = 2;
    }

    /** While looking at a spot, the head turns toward it and a mob standing still turns its body after its head. */
    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.m_20185_();
            double dy = wantedY - mob.m_20188_();
            double dz = wantedZ - mob.m_20189_();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dx) > 1.0E-5 || Math.abs(dz) > 1.0E-5) {
                float yaw = (float) (Mth.m_14136_(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
                mob.yHeadRot = m_24956_(mob.yHeadRot, yaw, yMaxRotSpeed);
            }
            if (Math.abs(dy) > 1.0E-5 || horizontal > 1.0E-5) {
                float pitch = (float) -(Mth.m_14136_(dy, horizontal) * Mth.RAD_TO_DEG);
                mob.setXRot(m_24956_(mob.m_146909_(), pitch, xMaxRotAngle));
            }
            if (mob.m_21573_().m_26571_()) {
                mob.yBodyRot = m_24956_(mob.yBodyRot, mob.yHeadRot, yMaxRotSpeed);
                mob.m_146922_(mob.yBodyRot);
            }
        } else {
            mob.yHeadRot = m_24956_(mob.yHeadRot, mob.yBodyRot, 10.0F);
        }
        mob.yHeadRot = mob.yBodyRot + Mth.m_14036_(Mth.m_14177_(mob.yHeadRot - mob.yBodyRot), -75.0F, 75.0F);
    }

    /** One step of a turn: from, moved toward to by at most maxDelta degrees. */
    protected float m_24956_(float from, float to, float maxDelta) {
        float delta = Mth.m_14036_(Mth.m_14177_(to - from), -maxDelta, maxDelta);
        return from + delta;
    }
}
