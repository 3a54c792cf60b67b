package com.norvivex.palewatcher.world.entity;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;

public class PaleWatcherEntity extends Monster {
    /**
     * STATE starts at STATE_STALKING, and the value travels as a synced integer. Renumbering these
     * constants changes both the initial state and what every reader of STATE decodes.
     */
    public static final int STATE_STALKING = 0;
    public static final int STATE_PEEKING = 1;
    public static final int STATE_RUSHING = 2;
    public static final int STATE_VANISHING = 3;

    /**
     * COVER_VISUAL_STAGE starts at COVER_IDLE, so the idle stage must keep the value its readers
     * treat as no cover animation.
     */
    private static final int COVER_IDLE = 0;
    private static final int COVER_PEEK_HEAD = 1;
    private static final int COVER_REACH_HAND = 2;
    private static final int COVER_RETREAT_HEAD = 3;
    private static final int COVER_RETREAT_HAND = 4;

    private static final int DOOR_REACH_IDLE = 0;
    private static final int DOOR_REACH_ACTIVE = 1;
    private static final int DOOR_REACH_RETREAT_INITIATED = 2;
    private static final int DOOR_REACH_RETREATING = 3;
    private static final int DOOR_REACH_HIDDEN = 4;
    private static final int DOOR_REACH_DESPAWNED = 5;
    /**
     * Tick constants assume 20 ticks per second: 6000 is 5 minutes, 300 is 15 seconds and 160 is 8
     * seconds.
     */
    private static final int FORCED_SCENE_HOLD_TICKS = 6000;
    private static final int TREE_PEEK_DURATION_TICKS = 300;
    private static final int MIN_STALK_BEFORE_RUSH_TICKS = 160;
    /**
     * Distances are stored squared so they can be compared without a square root: 20.25 is 4.5
     * blocks, 36 is 6, 64 is 8 and 16 is 4.
     */
    private static final double PEEK_PROXIMITY_RETREAT_DISTANCE_SQR = 20.25D;
    private static final double SIDE_PEEK_PROXIMITY_RETREAT_DISTANCE_SQR = 36.0D;
    private static final double SIDE_PEEK_APPROACH_DISTANCE_SQR = 64.0D;
    private static final double FULL_BODY_PROXIMITY_DESPAWN_DISTANCE_SQR = 16.0D;
    /**
     * The two peek retreat lengths come to 0.6 and 0.9 seconds.
     */
    private static final int FAST_PEEK_RETREAT_TICKS = 12;
    private static final int NORMAL_PEEK_RETREAT_TICKS = 18;
    private static final int SIDE_PEEK_OCCLUSION_HOLD_TICKS = 5;
    private static final double RUSH_NAVIGATION_SPEED = 1.25D;
    private static final double RUSH_DIRECT_SPEED = 0.32D;

    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> HEAD_ONLY_PEEK = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> HIDING_VISUAL = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> CLOSE_FACE_VISUAL = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> COVER_HIDDEN = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DOOR_REACH_VISUAL = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> TREE_PEEK_VISUAL = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> CAVE_WALL_PEEK_VISUAL = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> TREE_PEEK_MIRRORED = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DOOR_REACH_MIRRORED = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DOOR_REACH_HEAD_EXTRA = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> REACH_HAND_ONLY_VISUAL = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> FORCED_SCENE_VISUAL = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> FORCED_SCENE_MODE = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> COVER_VISUAL_STAGE = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> COVER_VISUAL_TICKS = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> WINDOW_PEEK_VISUAL = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> FAST_COVER_RETREAT_VISUAL = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> CLASSIC_WINDOW_PEEK = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> PEEK_YAW = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> CLOSE_WINDOW_SCARE_VISUAL = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> WINDOW_PEEK_MIRRORED = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);

    private int nextCoverSearchTick;
    private int rushCooldown;
    private int rushTicks;
    private int rushWatchedTicks;
    private int rushStuckTicks;
    private int rushStalkTicks;
    private int rushBreakCooldown;
    private int rushProgressSampleTicks;
    private int rushDoorApproachTicks;
    private int rushDoorSearchCooldown;
    private Vec3 lastRushPosition = Vec3.f_82478_;
    private boolean forcedRushPending;
    private boolean rushWarningPlayed;
    private int rushWarningRepeatCooldown;
    private boolean rushDoorApproachActive;
    private boolean waitingForOffscreenReveal;
    private boolean dailyNaturalStalk;
    private int naturalSpawnRevealDelayTicks;
    private int naturalSpawnRevealWaitTicks;
    private int offscreenRevealTicks;
    private int stepSoundCooldown;
    private int walkSoundCooldown;
    private int windowKnockCooldown;
    private int queuedGlassTapTicks;
    private int closeFaceTicks;
    private int closeFaceElapsedTicks;
    private int closeFaceSeenTicks;
    private int closeFaceFootstepIndex;
    private boolean closeFaceTurned;
    private boolean closeFaceBlindnessApplied;
    private int doorReachTicks;
    private int doorInteractCooldown;
    private int watchedRecentlyTicks;
    private int observedStalkTicks;
    private int unseenTicks;
    private int peekLookTicks;
    private int coverPeekTicks;
    private int coverHideTicks;
    private int coverStage;
    private int coverStageTicks;
    private int doorReachState;
    private int forcedSceneHoldTicks;
    private int losHiddenTicks;
    private int losLookAwayTicks;
    private int stalkUnobservedTicks;
    private int entrySequenceCooldown;
    private int entryApproachTicks;
    /**
     * Starting at the largest double means any real squared distance compares as smaller on the
     * first check.
     */
    private double lastRushDistanceSqr = Double.MAX_VALUE;
    private double lockedPeekX;
    private double lockedPeekY;
    private double lockedPeekZ;
    private boolean lockedPeekPreviousNoGravity;
    private int breathSoundCooldown;
    private int lifeTicks;
    private boolean transientStalker;
    private boolean behindSpawn;
    private boolean spawnScarePlayed;
    private boolean chaseDecisionMade;
    private boolean willChase;
    private boolean indoorStalker;
    private boolean coverIsWindow;
    private boolean coverIsHeadPeek;
    private boolean coverIsTree;
    private boolean coverIsSidePeek;
    private boolean coverUsesHandReach;
    private boolean forceHeadOnlyCover;
    private boolean vanishAfterCoverHide;
    private boolean proximityRetreatWithSmoke;
    private boolean doorReachDespawning;
    private boolean fastCoverRetreat;
    private boolean forcedCloseWindowScare;
    private boolean windowTapPlayed;
    private boolean forceNextEntryReach;
    private boolean forcedWalkReachActive;
    private boolean forcedWalkReachKnocked;
    private boolean suppressNextDoorReachKnock;
    private int forcedWalkReachLastTick = -1;
    private int forcedWalkReachTicks;
    private double forcedWalkReachStartX;
    private double forcedWalkReachStartY;
    private double forcedWalkReachStartZ;
    private boolean losHidden;
    private boolean peekPositionLocked;
    private UUID assignedPlayerUuid;
    private UUID rushSoundTargetUuid;

    private BlockPos coverStandPos;
    private BlockPos doorReachDoorPos;
    private BlockPos entryDoorPos;
    private BlockPos queuedGlassTapPos;

    public PaleWatcherEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
        this.f_21365_ = new PaleWatcherLookControl(this);
        this.m_21441_(BlockPathTypes.WATER, -1.0F);
        this.m_21441_(BlockPathTypes.WATER_BORDER, -1.0F);
        this.m_274367_(1.25F);
        this.f_21364_ = 0;
    }

    private static final class PaleWatcherLookControl extends LookControl {
        private final Mob mob;

        private PaleWatcherLookControl(Mob mob) {
            super(mob);
            this.mob = mob;
        }

        /**
         * Passes 1.8 times the given limit, so each call may turn 80% further than the base
         * control. A limit of 10 degrees becomes 18.
         */
        @Override
        protected float m_24956_(float current, float target, float deltaYawLimit) {
            return Mth.m_14148_(current, target, deltaYawLimit * 1.8F);
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 32.0D)
                .m_22268_(Attributes.f_22279_, 0.31D)
                .m_22268_(Attributes.f_22277_, 80.0D)
                .m_22268_(Attributes.f_22281_, 7.0D)
                .m_22268_(Attributes.f_22278_, 0.65D);
    }

    /**
     * Accepts a spot only when the block below passes the upward-face test, and both pos and the
     * block above it have an empty shape and no fluid.
     */
    public static boolean canStandAt(BlockGetter level, BlockPos pos) {
        BlockState floor = level.m_8055_(pos);
        if (!level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                || !floor.m_60812_(level, pos).m_83281_()
                || !floor.m_60819_().m_76178_()) {
            return false;
        }
        // With i running from 1 to below 2, exactly one block above pos is checked, giving two
        // blocks of clearance in total.
        for (int i = 1; i < 2; i++) {
            BlockPos checkPos = pos.m_6630_(i);
            BlockState state = level.m_8055_(checkPos);
            if (!state.m_60812_(level, checkPos).m_83281_() || !state.m_60819_().m_76178_()) {
                return false;
            }
        }
        // Reject open-sky spots that sit above a hollow space
        return !(level instanceof Level serverLevel)
                || !serverLevel.m_45527_(pos.m_7494_()) || !hasOpenCavityBelow(level, pos);
    }

    /**
     * Scans a 7x7 area of columns centred on pos, from 2 to 5 blocks down. It returns true as soon
     * as any column has two vertically adjacent open blocks. Worst case is 7 * 7 * 4 = 196 block
     * lookups, so the caller runs it only after the cheaper sky test passes.
     */
    private static boolean hasOpenCavityBelow(BlockGetter level, BlockPos pos) {
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                int openState = 0;
                for (int depth = 2; depth <= 5; depth++) {
                    BlockPos checkPos = pos.m_7918_(dx, -depth, dz);
                    BlockState state = level.m_8055_(checkPos);
                    // Open uses the same rule as the headroom check: an empty shape and no fluid.
                    boolean open = state.m_60812_(level, checkPos).m_83281_() && state.m_60819_().m_76178_();
                    // A solid block resets the run, so only touching open blocks count. For
                    // example, open at depth 2, solid at 3, then open at 4 and 5 returns true at
                    // depth 5.
                    openState = open ? openState + 1 : 0;
                    if (openState >= 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(STATE, STATE_STALKING);
        this.f_19804_.m_135372_(HEAD_ONLY_PEEK, false);
        this.f_19804_.m_135372_(HIDING_VISUAL, false);
        this.f_19804_.m_135372_(CLOSE_FACE_VISUAL, false);
        this.f_19804_.m_135372_(COVER_HIDDEN, false);
        this.f_19804_.m_135372_(DOOR_REACH_VISUAL, false);
        this.f_19804_.m_135372_(TREE_PEEK_VISUAL, false);
        this.f_19804_.m_135372_(CAVE_WALL_PEEK_VISUAL, false);
        this.f_19804_.m_135372_(TREE_PEEK_MIRRORED, false);
        this.f_19804_.m_135372_(DOOR_REACH_MIRRORED, false);
        this.f_19804_.m_135372_(DOOR_REACH_HEAD_EXTRA, 0.0F);
        this.f_19804_.m_135372_(REACH_HAND_ONLY_VISUAL, false);
        this.f_19804_.m_135372_(FORCED_SCENE_VISUAL, false);
        this.f_19804_.m_135372_(FORCED_SCENE_MODE, 0);
        this.f_19804_.m_135372_(COVER_VISUAL_STAGE, COVER_IDLE);
        this.f_19804_.m_135372_(COVER_VISUAL_TICKS, 0);
        this.f_19804_.m_135372_(WINDOW_PEEK_VISUAL, false);
        this.f_19804_.m_135372_(FAST_COVER_RETREAT_VISUAL, false);
        this.f_19804_.m_135372_(CLASSIC_WINDOW_PEEK, false);
        this.f_19804_.m_135372_(PEEK_YAW, 0.0F);
        this.f_19804_.m_135372_(CLOSE_WINDOW_SCARE_VISUAL, false);
        this.f_19804_.m_135372_(WINDOW_PEEK_MIRRORED, false);
    }

    @Override
    protected void m_8099_() {
        // StalkPlayerGoal is the only goal this class registers, at priority 1.
        this.f_21345_.m_25352_(1, new StalkPlayerGoal(this));
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    protected boolean m_8028_() {
        return false;
    }

}
