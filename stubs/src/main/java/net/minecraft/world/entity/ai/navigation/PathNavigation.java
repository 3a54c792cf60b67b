// Plain stand-in for Minecraft's PathNavigation (with the mob's MoveControl): leads a mob along a path; the stand-in's
// paths are straight lines, so each tick it turns the mob toward the path's end and sets it walking at the path's speed
// times the mob's movement speed.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    private static final double JUMP_POWER = 0.42;

    protected final Mob mob;
    protected final Level level;
    private Path path;
    private double speedModifier;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** A path to the block when it lies within the mob's follow range and isn't water the mob shuns (a malus below 0). */
    public Path m_7864_(BlockPos target, int accuracy) {
        double range = mob.getAttributeValue(Attributes.f_22277_);
        Vec3 end = new Vec3(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5);
        if (end.m_82557_(mob.m_20182_()) > range * range
                || mob.getPathfindingMalus(BlockPathTypes.WATER) < 0.0F && !level.m_6425_(target).m_76178_()) {
            return null;
        }
        return new Path(target.m_7949_(), accuracy);
    }

    public boolean m_26536_(Path path, double speed) {
        this.path = path;
        this.speedModifier = speed;
        return path != null;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        return m_26536_(m_7864_(BlockPos.m_274561_(x, y, z), 1), speed);
    }

    public boolean m_5624_(Entity entity, double speed) {
        return m_26536_(m_7864_(entity.m_20183_(), 1), speed);
    }

    /** Makes a new path to the same block; null (and done) once it is out of range. */
    public void m_26569_() {
        if (path != null) {
            path = m_7864_(path.getTarget(), path.getAccuracy());
        }
    }

    public void m_26573_() {
        path = null;
    }

    public boolean m_26571_() {
        return path == null;
    }

    public boolean m_26572_() {
        return !m_26571_();
    }

    /**
     * Done once the mob is within its reach of the end (half its width, at least 0.75 less that, or the path's accuracy)
     * and less than a block below or above it. Until then it turns toward the end, at most 90 degrees a tick, and
     * walks (its speed is the path's speed times its movement speed), jumping when a wall too high to step up stops it
     * on the ground. Without a path it stops walking and slides to a halt.
     */
    public void tick() {
        if (path == null) {
            mob.setZza(0.0F);
            return;
        }
        BlockPos end = path.getTarget();
        Vec3 to = new Vec3(end.m_123341_() + 0.5 - mob.m_20185_(), end.m_123342_() - mob.m_20186_(),
                end.m_123343_() + 0.5 - mob.m_20189_());
        double horizontal = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
        float width = mob.getType().getWidth();
        double reach = Math.max(path.getAccuracy(), width > 0.75F ? width / 2.0F : 0.75F - width / 2.0F);
        if (horizontal <= reach && Math.abs(to.f_82480_) < 1.0) {
            path = null;
            mob.setZza(0.0F);
            return;
        }
        if (horizontal > 1.0E-4) {
            float yaw = (float) (Mth.m_14136_(to.f_82481_, to.f_82479_) * Mth.RAD_TO_DEG) - 90.0F;
            mob.m_146922_(mob.m_146908_() + Mth.m_14036_(Mth.m_14177_(yaw - mob.m_146908_()), -90.0F, 90.0F));
            mob.yBodyRot = mob.m_146908_();
        }
        mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.f_22279_)));
        if (mob.m_20096_() && mob.f_19862_) {
            mob.m_20334_(mob.m_20184_().f_82479_, JUMP_POWER, mob.m_20184_().f_82481_);
        }
    }
}
