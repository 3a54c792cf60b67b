// Plain stand-in for Minecraft's Entity: anything that lives in a level, with position, rotation, box, motion,
// synced data and tick count.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import host.Out;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public abstract class Entity {
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();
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
    private UUID uuid = new UUID(Double.doubleToLongBits(f_19796_.m_188500_()),
            Double.doubleToLongBits(f_19796_.m_188500_()));
    private final CompoundTag persistentData = new CompoundTag();
    private Vec3 position = Vec3.f_82478_;
    private AABB box;
    private Vec3 motion = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean inWater;
    private float maxUpStep;
    private boolean removed;
    private boolean invisible;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean glowing;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
        m_6034_(0.0, 0.0, 0.0);
    }

    protected abstract void m_8097_();

    /** Saving and loading have no files to go to here; an entity keeps its state in memory. */
    protected void m_7378_(CompoundTag tag) {
    }

    protected void m_7380_(CompoundTag tag) {
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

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

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    /** How an output line names the entity: its type and id (a player by name). */
    public String outName() {
        return type + " #" + id;
    }

    public RandomSource m_217043_() {
        return f_19796_;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /** Counts the tick, then moves by the motion. */
    public void m_8119_() {
        baseTick();
        move(motion);
    }

    protected void baseTick() {
        f_19797_++;
        tickCount = f_19797_;
        inWater = false;
        AABB inner = box.m_82400_(-0.001);
        for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(inner.f_82288_, inner.f_82289_, inner.f_82290_),
                BlockPos.m_274561_(inner.f_82291_, inner.f_82292_, inner.f_82293_))) {
            inWater |= !level.m_6425_(pos).m_76178_();
        }
    }

    /**
     * Moves by the vector; without noPhysics the blocks' collision boxes stop the box axis by axis, and a blocked
     * move along the ground may step up to the max up step. Sets onGround and horizontalCollision, and zeroes the
     * motion along each blocked axis.
     */
    public void move(Vec3 wanted) {
        if (f_19794_) {
            m_6034_(position.f_82479_ + wanted.f_82479_, position.f_82480_ + wanted.f_82480_, position.f_82481_ + wanted.f_82481_);
            return;
        }
        Vec3 moved = collide(wanted);
        boolean blockedX = moved.f_82479_ != wanted.f_82479_;
        boolean blockedY = moved.f_82480_ != wanted.f_82480_;
        boolean blockedZ = moved.f_82481_ != wanted.f_82481_;
        m_6034_(position.f_82479_ + moved.f_82479_, position.f_82480_ + moved.f_82480_, position.f_82481_ + moved.f_82481_);
        f_19862_ = blockedX || blockedZ;
        onGround = blockedY && wanted.f_82480_ < 0.0;
        if (blockedX || blockedY || blockedZ) {
            m_20334_(blockedX ? 0.0 : motion.f_82479_, blockedY ? 0.0 : motion.f_82480_, blockedZ ? 0.0 : motion.f_82481_);
        }
    }

    /** The part of the move the blocks allow, stepping up onto a block no higher than the max up step if that goes further. */
    private Vec3 collide(Vec3 wanted) {
        Vec3 moved = collide(box, wanted);
        boolean blockedAlong = moved.f_82479_ != wanted.f_82479_ || moved.f_82481_ != wanted.f_82481_;
        boolean landing = onGround || moved.f_82480_ != wanted.f_82480_ && wanted.f_82480_ < 0.0;
        if (maxUpStep > 0.0F && blockedAlong && landing) {
            Vec3 up = collide(box.m_82363_(wanted.f_82479_, 0.0, wanted.f_82481_), new Vec3(0.0, maxUpStep, 0.0));
            Vec3 stepped = collide(box.move(0.0, up.f_82480_, 0.0), new Vec3(wanted.f_82479_, 0.0, wanted.f_82481_)).m_82549_(up);
            if (stepped.m_165925_() > moved.m_165925_()) {
                AABB raised = box.move(stepped.f_82479_, stepped.f_82480_, stepped.f_82481_);
                return stepped.m_82549_(collide(raised, new Vec3(0.0, wanted.f_82480_ - stepped.f_82480_, 0.0)));
            }
        }
        return moved;
    }

    /** Clips the move of the box against the collision boxes of the blocks it passes: up or down first, then the longer way along the ground. */
    private Vec3 collide(AABB from, Vec3 wanted) {
        List<AABB> walls = new ArrayList<>();
        AABB swept = from.m_82363_(wanted.f_82479_, wanted.f_82480_, wanted.f_82481_);
        for (int x = (int) Math.floor(swept.f_82288_ - 1.0E-7); x <= (int) Math.floor(swept.f_82291_ + 1.0E-7); x++) {
            for (int y = (int) Math.floor(swept.f_82289_ - 1.0E-7) - 1; y <= (int) Math.floor(swept.f_82292_ + 1.0E-7); y++) {
                for (int z = (int) Math.floor(swept.f_82290_ - 1.0E-7); z <= (int) Math.floor(swept.f_82293_ + 1.0E-7); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    for (AABB part : level.m_8055_(pos).m_60812_(level, pos).toAabbs()) {
                        walls.add(part.move(x, y, z));
                    }
                }
            }
        }
        double[] min = {from.f_82288_, from.f_82289_, from.f_82290_};
        double[] max = {from.f_82291_, from.f_82292_, from.f_82293_};
        double[] move = {wanted.f_82479_, wanted.f_82480_, wanted.f_82481_};
        int[] order = Math.abs(move[0]) < Math.abs(move[2]) ? new int[] {1, 2, 0} : new int[] {1, 0, 2};
        for (int axis : order) {
            for (AABB wall : walls) {
                move[axis] = clip(axis, min, max, new double[] {wall.f_82288_, wall.f_82289_, wall.f_82290_},
                        new double[] {wall.f_82291_, wall.f_82292_, wall.f_82293_}, move[axis]);
            }
            min[axis] += move[axis];
            max[axis] += move[axis];
        }
        return new Vec3(move[0], move[1], move[2]);
    }

    /** How far the box may go along the axis before it meets the wall (which overlaps it on the other two axes). */
    private static double clip(int axis, double[] min, double[] max, double[] wallMin, double[] wallMax, double move) {
        for (int other = 0; other < 3; other++) {
            if (other != axis && (max[other] <= wallMin[other] + 1.0E-7 || min[other] >= wallMax[other] - 1.0E-7)) {
                return move;
            }
        }
        if (move > 0.0 && max[axis] <= wallMin[axis] + 1.0E-7) {
            move = Math.min(move, wallMin[axis] - max[axis]);
        } else if (move < 0.0 && min[axis] >= wallMax[axis] - 1.0E-7) {
            move = Math.max(move, wallMax[axis] - min[axis]);
        }
        return Math.abs(move) < 1.0E-7 ? 0.0 : move;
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
        return position.f_82479_;
    }

    public double getX() {
        return m_20185_();
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double getY() {
        return m_20186_();
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    public double getZ() {
        return m_20189_();
    }

    public int m_146903_() {
        return (int) Math.floor(position.f_82479_);
    }

    public int m_146904_() {
        return (int) Math.floor(position.f_82480_);
    }

    public int m_146907_() {
        return (int) Math.floor(position.f_82481_);
    }

    /** Eyes sit at 85 % of the height, as for most of the game's entities. */
    public float m_20192_() {
        return type.getHeight() * 0.85F;
    }

    public double m_20188_() {
        return position.f_82480_ + m_20192_();
    }

    public Vec3 m_146892_() {
        return new Vec3(position.f_82479_, m_20188_(), position.f_82481_);
    }

    public Vec3 getEyePosition() {
        return m_146892_();
    }

    /** The look vector, worked out as Minecraft's calculateViewVector does (yaw 0 looks exactly south, +z). */
    public Vec3 m_20154_() {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cosPitch = Mth.m_14089_(pitch);
        return new Vec3(Mth.m_14031_(yaw) * cosPitch, -Mth.m_14031_(pitch), Mth.m_14089_(yaw) * cosPitch);
    }

    public Vec3 getLookAngle() {
        return m_20154_();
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

    public Vec3 m_20184_() {
        return motion;
    }

    public void m_20256_(Vec3 motion) {
        this.motion = motion;
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    public AABB m_20191_() {
        return box;
    }

    public double m_20238_(Vec3 point) {
        return position.m_82557_(point);
    }

    public double m_20275_(double x, double y, double z) {
        return m_20238_(new Vec3(x, y, z));
    }

    public double m_20280_(Entity other) {
        return m_20238_(other.position);
    }

    public boolean m_20096_() {
        return onGround;
    }

    public void m_274367_(float maxUpStep) {
        this.maxUpStep = maxUpStep;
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

    public boolean m_20145_() {
        return invisible;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** Invulnerable entities and removed ones take no damage. */
    public boolean isInvulnerableTo(DamageSource source) {
        return removed || invulnerable;
    }

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public void m_146915_(boolean glowing) {
        this.glowing = glowing;
    }

    /** In water since the last tick: a block with fluid (water is the only one) overlaps the box. */
    public boolean m_20072_() {
        return inWater;
    }

    public DamageSources m_269291_() {
        return DAMAGE_SOURCES;
    }

    /** A plain entity has no health: damage does nothing to it. */
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }
}
