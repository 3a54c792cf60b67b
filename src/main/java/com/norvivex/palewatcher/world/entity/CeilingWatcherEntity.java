/*
 * Server-driven scene entity that hangs at a ceiling anchor for one assigned player. It removes
 * itself after 200 ticks, or once that player has looked at it and then looked away. configure
 * sets the anchor, facing and arm length and resets the counters; without it assignedPlayer stays
 * null and the first server tick removes the entity. Each server tick re-pins it, plays a
 * breathing sound on three fixed ticks and runs isObservedBy to update the seen and unseen
 * counters. Synced values give clients the state, tick, facing and arm length.
 */
package com.norvivex.palewatcher.world.entity;

import com.norvivex.palewatcher.registry.ModSounds;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class CeilingWatcherEntity extends Entity {

    public static final int STATE_HANGING = 0;
    public static final int STATE_NOTICED = 1;
    public static final int STATE_RETREATING = 2;

    private static final EntityDataAccessor<Integer> SCENE_STATE =
            SynchedEntityData.m_135353_(CeilingWatcherEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SCENE_TICK =
            SynchedEntityData.m_135353_(CeilingWatcherEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> SCENE_YAW =
            SynchedEntityData.m_135353_(CeilingWatcherEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> ARM_LENGTH =
            SynchedEntityData.m_135353_(CeilingWatcherEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Server-only state: anchor is where each tick re-pins the entity, stateTicks and totalTicks
     * count server ticks, and hasBeenObserved with unseenTicks drive the look-away exit.
     */
    private UUID assignedPlayer;
    private BlockPos ceilingPos = BlockPos.f_121853_;
    private Direction retreatDirection = Direction.NORTH;
    private Vec3 anchor = Vec3.f_82478_;
    private int stateTicks;
    private int totalTicks;
    private boolean hasBeenObserved;
    private int unseenTicks;

    public CeilingWatcherEntity(EntityType<? extends CeilingWatcherEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_20331_(true);
        this.m_20225_(true);
    }

    @Override
    protected void m_8097_() {
        // ARM_LENGTH defaults to 2.4 until configure writes a clamped value.
        this.f_19804_.m_135372_(SCENE_STATE, STATE_HANGING);
        this.f_19804_.m_135372_(SCENE_TICK, 0);
        this.f_19804_.m_135372_(SCENE_YAW, 0.0F);
        this.f_19804_.m_135372_(ARM_LENGTH, 2.4F);
    }

    public void configure(ServerPlayer player, BlockPos ceilingPos, Direction retreatDirection, float armLength) {
        this.assignedPlayer = player.m_20148_();
        this.ceilingPos = ceilingPos.m_7949_();
        this.retreatDirection = retreatDirection.m_122434_().m_122479_() ? retreatDirection : Direction.NORTH;
        // Anchor is the centre of the ceiling block in X and Z at the block's Y; for example,
        // block (10, 64, -3) gives (10.5, 64, -2.5).
        this.anchor = new Vec3(ceilingPos.m_123341_() + 0.5D, ceilingPos.m_123342_(), ceilingPos.m_123343_() + 0.5D);
        // Yaw faces the player's eye position; the next line copies it into SCENE_YAW so clients
        // get the same facing.
        this.m_7678_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, yawTo(anchor, player.m_146892_()), 0.0F);
        this.f_19804_.m_135381_(SCENE_YAW, this.m_146908_());
        // Arm length clamps to 2.2..5.5, so 1.0 becomes 2.2 and 7.0 becomes 5.5.
        this.f_19804_.m_135381_(ARM_LENGTH, Mth.m_14036_(armLength, 2.2F, 5.5F));
        this.f_19804_.m_135381_(SCENE_STATE, STATE_HANGING);
        this.f_19804_.m_135381_(SCENE_TICK, 0);
        this.stateTicks = 0;
        this.totalTicks = 0;
    }

    public UUID getAssignedPlayer() {
        return assignedPlayer;
    }

    public int getSceneState() {
        return this.f_19804_.m_135370_(SCENE_STATE);
    }

    public int getSceneTick() {
        return this.f_19804_.m_135370_(SCENE_TICK);
    }

    public float getSceneYaw() {
        return this.f_19804_.m_135370_(SCENE_YAW);
    }

    public float getArmLength() {
        return this.f_19804_.m_135370_(ARM_LENGTH);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Clients run only the shared tick; counting, observation and removal happen on the
        // server.
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        stateTicks++;
        totalTicks++;
        this.f_19804_.m_135381_(SCENE_TICK, stateTicks);

        ServerPlayer target = assignedPlayer == null ? null : serverLevel.m_7654_().m_6846_().m_11259_(assignedPlayer);
        // The scene ends if the player is not found, fails the check on the player, or is in
        // another level.
        if (target == null || !target.m_6084_() || target.m_9236_() != serverLevel) {
            disappear(serverLevel);
            return;
        }

        // Stay pinned to the ceiling anchor.
        this.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        this.m_20256_(Vec3.f_82478_);

        // Three breaths, 68 ticks apart, all before the 200-tick limit.
        if (totalTicks == 10 || totalTicks == 78 || totalTicks == 146) {
            serverLevel.m_5594_(null, m_20183_(), ModSounds.BEHIND_BREATH.get(), SoundSource.AMBIENT, 0.22F, 0.76F);
        }

        // Once seen, vanish shortly after the player looks away.
        boolean observed = stateTicks >= 8 && isObservedBy(target);
        // The first 8 ticks are a grace period in which being looked at does not count. After the
        // first sighting, each tick in view resets unseenTicks, so only consecutive unseen ticks
        // add up.
        if (observed) {
            hasBeenObserved = true;
            unseenTicks = 0;
        } else if (hasBeenObserved) {
            unseenTicks++;
        }

        // Example: first seen on tick 30 and out of view from tick 31, unseenTicks reaches 5 on
        // tick 35 and the entity goes. If it is never seen, it lasts until totalTicks reaches 200.
        if (totalTicks >= 200 || unseenTicks >= 5) {
            disappear(serverLevel);
        }
    }

    private void disappear(ServerLevel serverLevel) {
        if (m_213877_()) {
            return;
        }
        serverLevel.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() - 0.25D, m_20189_(), 18, 0.62D, 0.18D, 0.62D, 0.025D);
        serverLevel.m_8767_(ParticleTypes.f_123762_, m_20185_(), m_20186_() - 1.15D, m_20189_(), 12, 0.28D, 0.7D, 0.28D, 0.018D);
        m_146870_();
    }

    // True if any sample point on the body lies inside the player's view cone with clear line of sight.
    private boolean isObservedBy(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        float arm = getArmLength();
        // Two points sit just under the anchor, and a third is offset 0.18 on X at depth max(1.15,
        // arm - 0.15); with the default arm of 2.4 that depth is 2.25.
        Vec3[] samples = {
            m_20182_().m_82520_(0.0D, -0.12D, 0.0D),
            m_20182_().m_82520_(0.0D, -0.35D, 0.0D),
            m_20182_().m_82520_(0.18D, -Math.max(1.15D, arm - 0.15D), 0.0D)
        };
        Vec3 look = player.m_20154_().m_82541_();
        for (Vec3 sample : samples) {
            Vec3 toSample = sample.m_82546_(eye);
            double distance = toSample.m_82553_();
            // Points nearer than 0.2 or farther than 96 blocks from the eye are skipped.
            if (distance < 0.2D || distance > 96.0D) {
                continue;
            }
            // Only the third sample, when more than 1.4 below the anchor, needs the tighter 0.965
            // cone, about 15 degrees off the look direction; the others need 0.94, about 20
            // degrees.
            double threshold = sample.f_82480_ < m_20182_().f_82480_ - 1.4D ? 0.965D : 0.94D;
            if (look.m_82526_(toSample.m_82490_(1.0D / distance)) < threshold) {
                continue;
            }
            HitResult hit = m_9236_().m_45547_(new ClipContext(eye, sample, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // A miss, or a hit at or past the sample within 0.12 slack, counts as a clear view.
            if (hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82557_(eye) + 0.12D >= toSample.m_82556_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: a target 1 block toward +Z gives atan2(1, 0) = 90 degrees, minus 90 is 0; a target
     * toward +X gives -90.
     */
    private static float yawTo(Vec3 from, Vec3 to) {
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        return (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // AssignedPlayer is optional; without it assignedPlayer stays null and the next server
        // tick removes the entity.
        if (tag.m_128403_("AssignedPlayer")) {
            assignedPlayer = tag.m_128342_("AssignedPlayer");
        }
        ceilingPos = BlockPos.m_122022_(tag.m_128454_("CeilingPos"));
        retreatDirection = Direction.m_122407_(tag.m_128451_("RetreatDirection"));
        anchor = new Vec3(tag.m_128459_("AnchorX"), tag.m_128459_("AnchorY"), tag.m_128459_("AnchorZ"));
        stateTicks = tag.m_128451_("StateTicks");
        totalTicks = tag.m_128451_("TotalTicks");
        // Keys must match the writer below; SCENE_TICK is rebuilt from StateTicks rather than
        // stored on its own.
        this.f_19804_.m_135381_(SCENE_STATE, tag.m_128451_("SceneState"));
        this.f_19804_.m_135381_(SCENE_TICK, stateTicks);
        this.f_19804_.m_135381_(SCENE_YAW, tag.m_128457_("SceneYaw"));
        this.f_19804_.m_135381_(ARM_LENGTH, tag.m_128457_("ArmLength"));
        hasBeenObserved = tag.m_128471_("HasBeenObserved");
        unseenTicks = tag.m_128451_("UnseenTicks");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (assignedPlayer != null) {
            tag.m_128362_("AssignedPlayer", assignedPlayer);
        }
        tag.m_128356_("CeilingPos", ceilingPos.m_121878_());
        tag.m_128405_("RetreatDirection", retreatDirection.m_122416_());
        tag.m_128347_("AnchorX", anchor.f_82479_);
        tag.m_128347_("AnchorY", anchor.f_82480_);
        tag.m_128347_("AnchorZ", anchor.f_82481_);
        tag.m_128405_("StateTicks", stateTicks);
        tag.m_128405_("TotalTicks", totalTicks);
        tag.m_128405_("SceneState", getSceneState());
        tag.m_128350_("SceneYaw", getSceneYaw());
        tag.m_128350_("ArmLength", getArmLength());
        tag.m_128379_("HasBeenObserved", hasBeenObserved);
        tag.m_128405_("UnseenTicks", unseenTicks);
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
