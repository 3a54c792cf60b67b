// Plain stand-in for Minecraft's Entity: anything that lives in a level, with position, rotation, box, motion,
// synced data and tick count.
package net.minecraft.world.entity;

import java.util.UUID;

import host.Out;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static int nextId = 1;

    public int f_19797_;
    public int tickCount;
    public boolean f_19794_;
    public boolean f_19812_;
    public boolean f_19862_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;

    private final EntityType<?> type;
    private Level level;
    private final int id = nextId++;
    private final UUID uuid = new UUID(Double.doubleToLongBits(f_19796_.m_188500_()),
            Double.doubleToLongBits(f_19796_.m_188500_()));
    private final CompoundTag persistentData = new CompoundTag();
    private Vec3 position = Vec3.f_82478_;
    private AABB box;
    private float yRot;
    private float xRot;
    private boolean removed;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
        m_6034_(0.0, 0.0, 0.0);
    }

    protected abstract void m_8097_();

    public EntityType<?> getType() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int m_19879_() {
        return id;
    }

    public int getId() {
        return m_19879_();
    }

    public UUID m_20148_() {
        return uuid;
    }

    public UUID getUUID() {
        return m_20148_();
    }

    public RandomSource m_217043_() {
        return f_19796_;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public void m_8119_() {
        f_19797_++;
        tickCount = f_19797_;
    }

    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
        float half = type.getWidth() / 2.0F;
        box = new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        setXRot(xRot);
    }

    public Vec3 m_20182_() {
        return position;
    }

    public Vec3 position() {
        return m_20182_();
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274446_(position);
    }

    public BlockPos blockPosition() {
        return m_20183_();
    }

    public double m_20185_() {
        return position.x;
    }

    public double getX() {
        return m_20185_();
    }

    public double m_20186_() {
        return position.y;
    }

    public double getY() {
        return m_20186_();
    }

    public double m_20189_() {
        return position.z;
    }

    public double getZ() {
        return m_20189_();
    }

    public float m_146908_() {
        return yRot;
    }

    public float getYRot() {
        return m_146908_();
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void setYRot(float yRot) {
        m_146922_(yRot);
    }

    public float m_146909_() {
        return xRot;
    }

    public float getXRot() {
        return m_146909_();
    }

    public void setXRot(float xRot) {
        this.xRot = Mth.m_14036_(xRot % 360.0F, -90.0F, 90.0F);
    }

    public AABB m_20191_() {
        return box;
    }

    public boolean m_213877_() {
        return removed;
    }

    public boolean m_6084_() {
        return !removed;
    }

    /** Marks the entity gone; its level lets it leave at the end of the tick. */
    public void m_146870_() {
        if (!removed) {
            removed = true;
            if (!level.m_5776_()) {
                Out.line("remove " + type + " #" + id);
            }
        }
    }

    public boolean m_5833_() {
        return false;
    }
}
