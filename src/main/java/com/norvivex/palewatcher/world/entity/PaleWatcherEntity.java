/*
 * Drives a hostile entity that stalks one player from cover, peeks from windows, trees, cave walls
 * and doors, reaches through doors it opens, and can switch to a rush that ends in a kill attempt
 * or a vanish. Outside callers set up a run through the public assign, prime and force methods.
 * After that, m_8107_ counts down timers and runs the forced scenes, the delayed reveal, the
 * close-face scare and the despawn rules, while StalkPlayerGoal.m_8037_ picks a target and walks a
 * fixed chain of decisions on each call. The two share the cover state machine (coverStage and
 * coverStageTicks, stages 0 to 4), doorReachState and the forced-scene markers, and those markers
 * block the goal and the three vanish methods while set. Pose flags go to synched accessors
 * through private setters and are read back through public getters, and the block-scanning helpers
 * score stand spots, doors and sight lines from world block states.
 */
package com.norvivex.palewatcher.world.entity;
import com.norvivex.palewatcher.event.HorrorProgressionEvents;
import com.norvivex.palewatcher.event.PaleWatcherSpawner;
import com.norvivex.palewatcher.PaleWatcherMod;
import com.norvivex.palewatcher.registry.ModSounds;
import java.util.UUID;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.HashSet;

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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

public class PaleWatcherEntity extends Monster {
    /**
     * Values of the synched STATE field. STATE_VANISHING is written just before m_146870_ in each
     * of the three vanish methods, and m_7327_ only reaches super while the state is
     * STATE_RUSHING.
     */
    public static final int STATE_STALKING = 0;
    public static final int STATE_PEEKING = 1;
    public static final int STATE_RUSHING = 2;
    public static final int STATE_VANISHING = 3;

    /**
     * Stages of the cover state machine, held in coverStage and copied to COVER_VISUAL_STAGE. A
     * run starts at 1 (peek) or 2 (hand reach), moves to 3, then 4, and ends by removing the
     * entity; 0 means no run is active.
     */
    private static final int COVER_IDLE = 0;
    private static final int COVER_PEEK_HEAD = 1;
    private static final int COVER_REACH_HAND = 2;
    private static final int COVER_RETREAT_HEAD = 3;
    private static final int COVER_RETREAT_HAND = 4;

    /**
     * Values of doorReachState. The order matters because the code compares against
     * DOOR_REACH_RETREAT_INITIATED with < and >=. RETREAT_INITIATED and HIDDEN are each
     * overwritten within the same call that sets them, so from outside only IDLE, ACTIVE,
     * RETREATING and DESPAWNED are ever seen.
     */
    private static final int DOOR_REACH_IDLE = 0;
    private static final int DOOR_REACH_ACTIVE = 1;
    private static final int DOOR_REACH_RETREAT_INITIATED = 2;
    private static final int DOOR_REACH_RETREATING = 3;
    private static final int DOOR_REACH_HIDDEN = 4;
    private static final int DOOR_REACH_DESPAWNED = 5;
    /**
     * Hold length that holdForcedScene receives from the window, tree, cave-wall and door-reach
     * scenes. The scene ticks clear the hold themselves when their retreat finishes, so in
     * practice this length is an upper bound on a scene.
     */
    private static final int FORCED_SCENE_HOLD_TICKS = 6000;
    /**
     * Stage-1 length for tree cover in tickCoverFsm. Other cover kinds use 100, and a retreat
     * still waits until the player is not looking and the model is out of view.
     */
    private static final int TREE_PEEK_DURATION_TICKS = 300;
    /**
     * Used twice: as the base of the random pre-rush delay in setChaseMode (160 to 280 ticks), and
     * as the minimum lifeTicks before the goal will warn or rush.
     */
    private static final int MIN_STALK_BEFORE_RUSH_TICKS = 160;
    /**
     * Squared distances, so 20.25 is 4.5 blocks (a normal peek retreats closer than this), 36 is 6
     * blocks (a side peek always retreats), 64 is 8 blocks (a side peek only considers an
     * approaching player inside this range) and 16 is 4 blocks (no stand spot).
     */
    private static final double PEEK_PROXIMITY_RETREAT_DISTANCE_SQR = 20.25D;
    private static final double SIDE_PEEK_PROXIMITY_RETREAT_DISTANCE_SQR = 36.0D;
    private static final double SIDE_PEEK_APPROACH_DISTANCE_SQR = 64.0D;
    private static final double FULL_BODY_PROXIMITY_DESPAWN_DISTANCE_SQR = 16.0D;
    /**
     * Stage-3 retreat lengths. Side peeks add SIDE_PEEK_OCCLUSION_HOLD_TICKS, so a fast side
     * retreat lasts 12 + 5 = 17 ticks and a normal one 18 + 5 = 23.
     */
    private static final int FAST_PEEK_RETREAT_TICKS = 12;
    private static final int NORMAL_PEEK_RETREAT_TICKS = 18;
    private static final int SIDE_PEEK_OCCLUSION_HOLD_TICKS = 5;
    /**
     * RUSH_DIRECT_SPEED is the horizontal push written each rush tick in continueRush, and
     * RUSH_NAVIGATION_SPEED is passed to the path call in the same tick.
     */
    private static final double RUSH_NAVIGATION_SPEED = 1.25D;
    private static final double RUSH_DIRECT_SPEED = 0.32D;
    /**
     * Minimum gap in ticks between rush footsteps (stepSoundCooldown) and walking footsteps
     * (walkSoundCooldown).
     */
    private static final int RUSH_SOUND_INTERVAL = 2;
    private static final int WALK_SOUND_INTERVAL = 8;
    /**
     * Cooldown set after tryOpenDoorToward opens a door. No other door is opened that way until it
     * has counted down in m_8107_.
     */
    private static final int DOOR_INTERACT_INTERVAL = 180;

    /**
     * Every accessor below gets a starting value in m_8097_. A new accessor needs a line there as
     * well, plus a private setter and a public getter in the same pattern.
     */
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
    /**
     * Chooses which scene tick m_8107_ runs: modes 1 and 2 go to tickForcedWindowPeekScene, mode 3
     * goes to tickForcedDoorReachScene, and 0 means no scene.
     */
    private static final EntityDataAccessor<Integer> FORCED_SCENE_MODE = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> COVER_VISUAL_STAGE = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Mirrors coverStageTicks. Each tick that advances a stage writes it, and enterCoverStage
     * resets it to zero.
     */
    private static final EntityDataAccessor<Integer> COVER_VISUAL_TICKS = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> WINDOW_PEEK_VISUAL = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> FAST_COVER_RETREAT_VISUAL = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> CLASSIC_WINDOW_PEEK = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Yaw in degrees from yawTo. Side peeks keep the value set when the peek was primed, while
     * other cover re-aims it at the player on every tickCoverFsm call.
     */
    private static final EntityDataAccessor<Float> PEEK_YAW = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> CLOSE_WINDOW_SCARE_VISUAL = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> WINDOW_PEEK_MIRRORED = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);

    private int nextCoverSearchTick;
    /**
     * Rushes are blocked until this reaches zero. Many paths raise it with Math.max(…, 160) or
     * similar instead of assigning, so a longer block already running is never shortened.
     */
    private int rushCooldown;
    /**
     * Remaining rush length. rush() sets 140, and while it is above zero the goal sends every call
     * to continueRush.
     */
    private int rushTicks;
    /**
     * rushWatchedTicks is only ever reset to zero by the rush setup paths.
     */
    private int rushWatchedTicks;
    private int rushStuckTicks;
    /**
     * Delay before any rush may start. setChaseMode and forceRushScene set it, and m_8107_ counts
     * it down.
     */
    private int rushStalkTicks;
    private int rushBreakCooldown;
    /**
     * Counts up to 5 in continueRush, then compares the current position with lastRushPosition to
     * decide whether the rush is stuck.
     */
    private int rushProgressSampleTicks;
    /**
     * rushDoorApproachTicks counts calls of transitionRushToDoorReach. Past 140 the entity is
     * placed on the stand spot directly. rushDoorSearchCooldown limits how often a new rush door
     * is searched for.
     */
    private int rushDoorApproachTicks;
    private int rushDoorSearchCooldown;
    private Vec3 lastRushPosition = Vec3.f_82478_;
    /**
     * Set by forceRushScene. While true the goal keeps the entity still, plays the warning when
     * watched, and calls rush() once the delay is over, the warning has played and the player
     * looks away.
     */
    private boolean forcedRushPending;
    private boolean rushWarningPlayed;
    /**
     * Gap between rush warnings, set to 48 each time one plays and cleared by stopRushWarning.
     */
    private int rushWarningRepeatCooldown;
    private boolean rushDoorApproachActive;
    /**
     * Reveal gate set by armNaturalSpawnReveal. m_8107_ keeps the entity frozen until the delay
     * runs out and the assigned player has not been able to see it for 5 calls in a row.
     */
    private boolean waitingForOffscreenReveal;
    /**
     * When true, the first successful reveal reports the player to
     * PaleWatcherSpawner.markDailyStalkVisible and then clears this flag.
     */
    private boolean dailyNaturalStalk;
    private int naturalSpawnRevealDelayTicks;
    private int naturalSpawnRevealWaitTicks;
    private int offscreenRevealTicks;
    /**
     * Cooldowns for the rush footstep, walk footstep and window knock sounds. m_8107_ counts each
     * one down, and walkSoundCooldown is also shared with playApproachStepSound.
     */
    private int stepSoundCooldown;
    private int walkSoundCooldown;
    private int windowKnockCooldown;
    /**
     * Second glass tap queued by playGlassTap. It fires in m_8107_ when the counter reaches zero
     * and a position is stored.
     */
    private int queuedGlassTapTicks;
    /**
     * State of the close-face scare started by playBehindSpawnScare and run in m_8107_: the
     * remaining timer, calls elapsed, calls since the player turned, and the index that alternates
     * footstep sides.
     */
    private int closeFaceTicks;
    private int closeFaceElapsedTicks;
    private int closeFaceSeenTicks;
    private int closeFaceFootstepIndex;
    private boolean closeFaceTurned;
    private boolean closeFaceBlindnessApplied;
    /**
     * Length of a door-reach pause. When it runs out in m_8107_, the reach visual is cleared and
     * the held door is closed.
     */
    private int doorReachTicks;
    private int doorInteractCooldown;
    /**
     * Set to 200 each time the player looks, then counted down while unseen. It stands for being
     * watched recently in the rush trigger and the indoor retreat rule.
     */
    private int watchedRecentlyTicks;
    /**
     * Counts calls in which the player was looking, capped at 100. The rush warning and the rush
     * trigger both need at least 20.
     */
    private int observedStalkTicks;
    /**
     * Counts calls since the player last looked. It is reset only when the player looks again.
     */
    private int unseenTicks;
    private int peekLookTicks;
    private int coverPeekTicks;
    private int coverHideTicks;
    /**
     * Current cover stage (COVER_* constant) and the number of ticks spent in it. Only
     * enterCoverStage should change the stage, so that the counter and the synched copies stay in
     * step.
     */
    private int coverStage;
    private int coverStageTicks;
    private int doorReachState;
    /**
     * While above zero, the entity counts as locked in a forced scene. coverSpotsPlayer and the
     * proximity retreats also skip their checks while it is set.
     */
    private int forcedSceneHoldTicks;
    /**
     * State for hiding when out of line of sight. A true losHidden makes the goal vanish the
     * entity silently on its next call.
     */
    private int losHiddenTicks;
    private int losLookAwayTicks;
    /**
     * Counter for the line-of-sight vanish: 0 means not yet seen, 1 means seen, and it climbs to
     * 10 while the entity stays fully out of view.
     */
    private int stalkUnobservedTicks;
    /**
     * After an entry sequence opens a door, the goal waits this many ticks (240) before the next
     * door entry can start.
     */
    private int entrySequenceCooldown;
    /**
     * Remaining ticks of the hidden walk toward an entry door, run by tickInvisibleDoorApproach.
     */
    private int entryApproachTicks;
    private double lastRushDistanceSqr = Double.MAX_VALUE;
    /**
     * Anchor position used while peekPositionLocked is set. enforcePeekPositionLock moves the
     * entity back here whenever it drifts.
     */
    private double lockedPeekX;
    private double lockedPeekY;
    private double lockedPeekZ;
    /**
     * The m_20068_ value from before the first lock, which unlockPeekPosition restores.
     */
    private boolean lockedPeekPreviousNoGravity;
    private int breathSoundCooldown;
    /**
     * Counts m_8107_ calls after the reveal gate. Transient stalkers leave after 1800 of these,
     * and rushes need at least MIN_STALK_BEFORE_RUSH_TICKS.
     */
    private int lifeTicks;
    private boolean transientStalker;
    private boolean behindSpawn;
    /**
     * Marks the behind-spawn scare as started, so the trigger in m_8107_ and the hold in the goal
     * fire only once.
     */
    private boolean spawnScarePlayed;
    /**
     * Once chaseDecisionMade is true, the goal no longer rolls willChase on first sight. willChase
     * gates both the rush warning and the rush trigger.
     */
    private boolean chaseDecisionMade;
    private boolean willChase;
    /**
     * True while the entity is acting inside a house-like space. Rush warnings and rushes require
     * it to be false.
     */
    private boolean indoorStalker;
    /**
     * Kind of cover for the current stand. The flags can overlap, and primeCoverPeek plus the
     * force methods set them. coverIsSidePeek means the peek leans around a blocker instead of
     * facing the player.
     */
    private boolean coverIsWindow;
    private boolean coverIsHeadPeek;
    private boolean coverIsTree;
    private boolean coverIsSidePeek;
    private boolean coverUsesHandReach;
    /**
     * Set when the stand or the current position is underground. It turns off tree, cave and
     * window visuals and forces the head-only pose.
     */
    private boolean forceHeadOnlyCover;
    /**
     * When true, a finished cover hide removes the entity instead of returning to stalking.
     */
    private boolean vanishAfterCoverHide;
    /**
     * Makes the stage-4 end of tickCoverFsm use vanishWithBlackSmoke, and is cleared there.
     */
    private boolean proximityRetreatWithSmoke;
    private boolean doorReachDespawning;
    private boolean fastCoverRetreat;
    /**
     * Forced close-window scare: a fast retreat after 58 ticks in the forced peek tick.
     * windowTapPlayed makes sure the glass tap plays only once per stage-1 entry.
     */
    private boolean forcedCloseWindowScare;
    private boolean windowTapPlayed;
    /**
     * forceNextEntryReach makes the next entry sequence use a hand reach instead of the coin flip.
     * The forcedWalkReach fields drive tickForcedWalkReach.
     */
    private boolean forceNextEntryReach;
    private boolean forcedWalkReachActive;
    private boolean forcedWalkReachKnocked;
    /**
     * Skips the random knock in the next beginDoorReachScene, because the calling sequence has
     * already knocked or opened the door itself.
     */
    private boolean suppressNextDoorReachKnock;
    /**
     * Tick number of the last tickForcedWalkReach run. It starts at -1 so the first call always
     * runs, and it stops m_8107_ and the goal from both advancing the walk in one tick.
     */
    private int forcedWalkReachLastTick = -1;
    private int forcedWalkReachTicks;
    private double forcedWalkReachStartX;
    private double forcedWalkReachStartY;
    private double forcedWalkReachStartZ;
    private boolean losHidden;
    private boolean peekPositionLocked;
    /**
     * Once set, findTarget only ever returns this player, and assignedPlayer looks it up afresh
     * each time.
     */
    private UUID assignedPlayerUuid;
    /**
     * Non-null while a rush scream that playRushScream started may still be playing.
     * stopRushScream sends stop packets only when it is set, then clears it.
     */
    private UUID rushSoundTargetUuid;

    /**
     * coverStandPos is the current peek spot. doorReachDoorPos is the door that closeDoorReachDoor
     * will close later. entryDoorPos is the door used for entry and rush approaches, normally its
     * lower half. queuedGlassTapPos is where the queued second glass tap plays.
     */
    private BlockPos coverStandPos;
    private BlockPos doorReachDoorPos;
    private BlockPos entryDoorPos;
    private BlockPos queuedGlassTapPos;

    public PaleWatcherEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
        // The custom look control turns faster per step than the inherited one, as its class
        // shows.
        this.f_21365_ = new PaleWatcherLookControl(this);
        this.m_21441_(BlockPathTypes.WATER, -1.0F);
        this.m_21441_(BlockPathTypes.WATER_BORDER, -1.0F);
        this.m_274367_(1.25F);
        this.f_21364_ = 0;
    }

    /**
     * Look control that changes only the per-step turn limit, multiplying it by 1.8. For example,
     * a 10-degree limit becomes 18 degrees.
     */
    private static final class PaleWatcherLookControl extends LookControl {
        private final Mob mob;

        private PaleWatcherLookControl(Mob mob) {
            super(mob);
            this.mob = mob;
        }

        @Override
        protected float m_24956_(float current, float target, float deltaYawLimit) {
            return Mth.m_14148_(current, target, deltaYawLimit * 1.8F);
        }
    }

    /**
     * Starts from Monster.m_33035_ and overrides five attribute values. The result is returned as
     * a builder, not a finished attribute set.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 32.0D)
                .m_22268_(Attributes.f_22279_, 0.31D)
                .m_22268_(Attributes.f_22277_, 80.0D)
                .m_22268_(Attributes.f_22281_, 7.0D)
                .m_22268_(Attributes.f_22278_, 0.65D);
    }

    /**
     * A spot is standable when the block below passes m_60783_ on its UP face, and both the feet
     * block and the block above have open collision and m_76178_ fluid states. The loop checks
     * only the block above. In a Level where m_45527_ holds one block up, the spot must also have
     * no open pocket below. A plain BlockGetter skips that last test.
     */
    public static boolean canStandAt(BlockGetter level, BlockPos pos) {
        BlockState feetState = level.m_8055_(pos);
        if (!level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                || !feetState.m_60812_(level, pos).m_83281_()
                || !feetState.m_60819_().m_76178_()) {
            return false;
        }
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
     * Scans a 7x7 area of columns (dx and dz from -3 to 3) at depths 2 to 5 below pos, and returns
     * true on the first column with two vertically adjacent open blocks. openRun resets on every
     * closed block, so open at depths 3 and 4 returns true, but open at 2 and 4 alone does not.
     */
    private static boolean hasOpenCavityBelow(BlockGetter level, BlockPos pos) {
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                int openRun = 0;
                for (int depth = 2; depth <= 5; depth++) {
                    BlockPos checkPos = pos.m_7918_(dx, -depth, dz);
                    BlockState state = level.m_8055_(checkPos);
                    boolean open = state.m_60812_(level, checkPos).m_83281_() && state.m_60819_().m_76178_();
                    openRun = open ? openRun + 1 : 0;
                    if (openRun >= 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Gives each synched accessor its starting value: STATE_STALKING, COVER_IDLE, zero for the
     * numbers and false for every flag.
     */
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

    /**
     * Adds a StalkPlayerGoal at priority 1 to f_21345_. It is the only goal this method adds, so
     * all decision logic runs through that goal and m_8107_.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new StalkPlayerGoal(this));
    }

    /**
     * Returns false for every distance.
     */
    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    protected boolean m_8028_() {
        return false;
    }

    /**
     * Runs after super.m_8107_ and only when m_5776_ is false. The blocks run in a fixed order:
     * forced scenes, the reveal gate, timer countdowns, the forced walk reach, the door-reach
     * timer, the close-face scare, cover cleanup, then the transient exits. Each early return
     * skips all later blocks for that call, so moving a block changes which timers keep running
     * during a scene.
     */
    @Override
    public void m_8107_()
    {
        super.m_8107_();

        if (this.m_9236_().m_5776_())
            return;

        // Both scene ticks return true on every path they reach, so for modes 1, 2 and 3 the call
        // ends inside these branches. The hold countdown below only handles a visual flag left set
        // with another mode.
        if (this.isForcedSceneVisual() || this.getForcedSceneMode() > 0)
        {
            if (this.getForcedSceneMode() == 3)
            {
                if (this.tickForcedDoorReachScene())
                    return;
            }
            else if (this.getForcedSceneMode() == 1 || this.getForcedSceneMode() == 2)
            {
                if (this.tickForcedWindowPeekScene())
                    return;
            }

            // Leftover case. The hold counts down and clears the scene at zero, or clears it at
            // once when no hold remains. Either way the entity is stopped and the call ends.
            if (this.forcedSceneHoldTicks > 0)
            {
                this.forcedSceneHoldTicks--;

                if (this.forcedSceneHoldTicks == 0)
                {
                    this.setForcedSceneVisual(false);
                    this.setForcedSceneMode(0);
                }
            }
            else
            {
                this.setForcedSceneVisual(false);
                this.setForcedSceneMode(0);
            }

            this.setCoverHidden(false);
            this.vanishAfterCoverHide = false;
            this.m_21573_().m_26573_();
            this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
            return;
        }

        // Reveal gate armed by armNaturalSpawnReveal. The entity stays in the m_6842_(true) state
        // and does not move through the 10-call delay, then waits until the assigned player has
        // not been able to see it for 5 calls in a row. After more than 240 waiting calls,
        // abortHiddenNaturalSpawn ends the spawn.
        if (this.naturalSpawnRevealDelayTicks > 0 || this.waitingForOffscreenReveal)
        {
            this.m_6842_(true);
            this.m_21573_().m_26573_();
            this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
            // Counts delay calls and waiting calls together, so a 10-call delay leaves 230 calls
            // for the out-of-view streak.
            this.naturalSpawnRevealWaitTicks++;

            if (this.naturalSpawnRevealWaitTicks > 240)
            {
                this.abortHiddenNaturalSpawn();
                return;
            }

            if (this.naturalSpawnRevealDelayTicks > 0)
            {
                this.naturalSpawnRevealDelayTicks--;
                return;
            }

            Player revealTarget = this.assignedPlayer();

            // With no assigned player loaded, the streak check is skipped and the reveal happens
            // on this call.
            if (revealTarget != null)
            {
                boolean hiddenFromView;

                // Tree cover needs every sampled model point outside the player's view cone. Other
                // cover only needs the entity to lie behind the player's flat facing.
                if (this.coverIsTree)
                {
                    hiddenFromView = this.isModelFullyOutsidePlayerView(revealTarget);
                }
                else
                {
                    hiddenFromView = this.isSafelyBehindPlayerView(revealTarget);
                }

                // A call in which the player could see the spot restarts the 5-call streak from
                // zero.
                if (!hiddenFromView)
                {
                    this.offscreenRevealTicks = 0;
                    return;
                }

                // A side peek whose blocker no longer sits between the player and the stand is
                // dropped instead of revealed, because it would appear in plain view.
                if (this.coverIsSidePeek && !this.isSidePeekStillOccluded(revealTarget))
                {
                    this.abortHiddenNaturalSpawn();
                    return;
                }

                this.offscreenRevealTicks++;

                // Hidden on calls 1 to 4 keeps waiting, and the 5th hidden call in a row falls
                // through to the reveal below.
                if (this.offscreenRevealTicks < 5)
                    return;
            }

            this.waitingForOffscreenReveal = false;
            this.naturalSpawnRevealWaitTicks = 0;
            this.offscreenRevealTicks = 0;
            // Re-aims PEEK_YAW at the player for a non-side cover run, so the face points at where
            // the player stands now rather than where they stood at priming.
            this.refreshLockedPeekFacing(revealTarget);
            this.m_6842_(false);

            // Clearing the flag limits the report to PaleWatcherSpawner.markDailyStalkVisible to
            // once per setDailyNaturalStalk(true).
            if (this.dailyNaturalStalk && revealTarget instanceof ServerPlayer dailyReveal)
            {
                PaleWatcherSpawner.markDailyStalkVisible(dailyReveal);
                this.dailyNaturalStalk = false;
            }
        }

        // vanish does nothing while isForcedSceneLocked holds. In that case the call continues
        // with the countdowns below.
        if (this.m_20072_())
        {
            this.vanish();
            return;
        }

        // Counted only after the reveal gate, so time spent waiting for the reveal does not count
        // toward the 1800 lifetime limit.
        this.lifeTicks++;

        if (this.rushCooldown > 0)
            this.rushCooldown--;

        if (this.rushStalkTicks > 0)
            this.rushStalkTicks--;

        if (this.rushWarningRepeatCooldown > 0)
            this.rushWarningRepeatCooldown--;

        if (this.rushBreakCooldown > 0)
            this.rushBreakCooldown--;

        if (this.rushTicks > 0)
            this.rushTicks--;

        // Ends the scream as soon as the rush is over: either the state left STATE_RUSHING or
        // rushTicks reached zero.
        if (this.rushSoundTargetUuid != null && (this.getWatcherState() != STATE_RUSHING || this.rushTicks <= 0))
            this.stopRushScream();

        if (this.stepSoundCooldown > 0)
            this.stepSoundCooldown--;

        if (this.walkSoundCooldown > 0)
            this.walkSoundCooldown--;

        if (this.windowKnockCooldown > 0)
            this.windowKnockCooldown--;

        // Second half of the double tap queued by playGlassTap. Four calls after the first tap, it
        // plays again at volume 2.15 with a pitch from 1.76 to 1.84.
        if (this.queuedGlassTapTicks > 0)
        {
            this.queuedGlassTapTicks--;

            if (this.queuedGlassTapTicks == 0 && this.queuedGlassTapPos != null)
            {
                this.playSingleGlassTap(this.queuedGlassTapPos, 2.15F, 1.76F + this.f_19796_.m_188501_() * 0.08F);
                this.queuedGlassTapPos = null;
            }
        }

        if (this.doorInteractCooldown > 0)
            this.doorInteractCooldown--;

        if (this.entrySequenceCooldown > 0)
            this.entrySequenceCooldown--;

        // The forced walk reach takes over the rest of the call. With no assigned player loaded,
        // it uses m_45930_(this, 96.0), and if that finds nobody the call carries on as usual.
        if (this.forcedWalkReachActive)
        {
            Player reachTarget = this.assignedPlayer();

            if (reachTarget == null)
                reachTarget = this.m_9236_().m_45930_(this, 96.0);

            if (reachTarget != null)
            {
                this.tickForcedWalkReach((ServerLevel) this.m_9236_(), reachTarget);
                return;
            }
        }

        // The hidden door approach belongs to indoor stalkers only. If indoorStalker was cleared
        // partway through, the approach is cancelled and the m_6842_ and f_19794_ pair is reset.
        if (this.entryApproachTicks > 0 && !this.indoorStalker)
        {
            this.entryApproachTicks = 0;
            this.m_6842_(false);
            this.f_19794_ = false;
        }

        // Only reached when no forced visual or mode is set, so this counts down a hold that is
        // left over after its scene has ended.
        if (this.forcedSceneHoldTicks > 0)
        {
            this.forcedSceneHoldTicks--;

            if (this.forcedSceneHoldTicks == 0)
            {
                this.setForcedSceneVisual(false);
                this.setForcedSceneMode(0);
            }
        }

        // When the door-reach pause runs out, the reach visual is cleared, the held door is closed
        // and the door-reach state returns to idle.
        if (this.doorReachTicks > 0)
        {
            this.doorReachTicks--;

            if (this.doorReachTicks == 0)
            {
                this.setDoorReachVisual(false);
                this.closeDoorReachDoor();
                this.doorReachState = DOOR_REACH_IDLE;
                this.doorReachDespawning = false;
            }
        }

        if (this.breathSoundCooldown > 0)
            this.breathSoundCooldown--;

        // The close-face scare lasts up to 200 calls. After at least 12 elapsed calls, a turn
        // toward the head plays the sting and freezes the timer. Before that happens, a circling
        // footstep plays every 24 calls from call 36 onwards (36, 60, 84 and so on). Once the
        // player has turned, 26 more calls apply a 160-tick effect and remove the entity.
        if (this.closeFaceTicks > 0)
        {
            this.playBehindBreathSound();
            this.closeFaceElapsedTicks++;

            if (this.m_5448_() instanceof ServerPlayer scareTarget)
            {
                if (!this.closeFaceTurned)
                {
                    this.closeFaceTicks--;

                    // hasTurnedTowardCloseFace wins over the footstep branch, so no footstep plays
                    // on the call where the turn is detected.
                    if (this.closeFaceElapsedTicks >= 12
                            && this.hasTurnedTowardCloseFace(scareTarget))
                    {
                        this.closeFaceTurned = true;
                        this.closeFaceSeenTicks = 0;
                        this.playCloseFaceSting(scareTarget);
                    }
                    else if (this.closeFaceElapsedTicks >= 36
                            && this.closeFaceElapsedTicks % 24 == 0)
                    {
                        this.playCirclingFootstep(scareTarget);
                    }
                }
                else
                {
                    this.closeFaceSeenTicks++;

                    if (!this.closeFaceBlindnessApplied && this.closeFaceSeenTicks >= 26)
                    {
                        // The effect is added once, guarded by closeFaceBlindnessApplied, and the
                        // entity is removed in the same call.
                        scareTarget.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 160, 0, false, false, true));
                        this.closeFaceBlindnessApplied = true;
                        this.setCloseFaceVisual(false);
                        this.vanishSilently();
                        return;
                    }
                }
            }
            else
            {
                // Without a ServerPlayer target, the scare still runs out on its timer.
                this.closeFaceTicks--;
            }

            // Timeout path: 200 calls without the player turning end the scare silently.
            if (!this.closeFaceTurned && this.closeFaceTicks <= 0)
            {
                this.setCloseFaceVisual(false);
                this.vanishSilently();
                return;
            }

            // While the scare runs, the entity holds position with zero velocity on every axis,
            // and everything after this block is skipped.
            this.m_21573_().m_26573_();
            this.m_20334_(0.0, 0.0, 0.0);
            return;
        }

        // A finished cover run (stage idle, hide timer spent) clears the hidden pose. If
        // vanishAfterCoverHide is set, the next block removes the entity instead.
        if (!this.isCoverFsmActive() && this.isCoverHidden() && this.coverHideTicks <= 0 && !this.vanishAfterCoverHide)
        {
            this.setCoverHidden(false);
            this.setHeadOnlyPeek(false);
            this.setHidingVisual(false);
        }

        if (!this.isCoverFsmActive() && this.isCoverHidden() && this.coverHideTicks <= 0 && this.vanishAfterCoverHide)
        {
            this.vanishSilently();
            return;
        }

        // The scare starts once the target is within 30 blocks (900 squared) and standing still.
        if (this.behindSpawn && !this.spawnScarePlayed && this.m_5448_() instanceof ServerPlayer scareTarget)
            if (this.m_20280_(scareTarget) < 30.0 * 30.0 && PaleWatcherEntity.isStandingStill(scareTarget))
                this.playBehindSpawnScare(scareTarget);

        // After at least one night has passed, during the first 2000 of every 24000 m_46468_
        // values, a transient stalker leaves as soon as its player is not looking and no sampled
        // model point is in view. A peek in stage 1 or 2 first retreats fast, an idle entity
        // vanishes, and in stages 3 or 4 the call returns so the retreat already under way can
        // finish.
        if (this.transientStalker
                && HorrorProgressionEvents.nightsElapsed((ServerLevel) this.m_9236_()) > 0
                && Math.floorMod(this.m_9236_().m_46468_(), 24000L) < 2000L)
        {
            Player dawnTarget = this.assignedPlayer();

            if (dawnTarget != null && !this.isPlayerLooking(dawnTarget) && this.isModelFullyOutsidePlayerView(dawnTarget))
            {
                if (this.coverStage == COVER_PEEK_HEAD || this.coverStage == COVER_REACH_HAND)
                {
                    this.setFastCoverRetreat(true);
                    this.enterCoverStage(COVER_RETREAT_HEAD);
                }
                else if (!this.isCoverFsmActive())
                {
                    this.vanishSilently();
                }

                return;
            }
        }

        // The same exit rule applies to transient stalkers once lifeTicks passes 1800.
        if (this.transientStalker && this.lifeTicks > 1800)
        {
            Player lifetimeTarget = this.assignedPlayer();

            if (lifetimeTarget != null && !this.isPlayerLooking(lifetimeTarget) && this.isModelFullyOutsidePlayerView(lifetimeTarget))
            {
                if (this.coverStage == COVER_PEEK_HEAD || this.coverStage == COVER_REACH_HAND)
                {
                    this.setFastCoverRetreat(true);
                    this.enterCoverStage(COVER_RETREAT_HEAD);
                }
                else if (!this.isCoverFsmActive())
                {
                    this.vanishSilently();
                }

                return;
            }
        }
    }

    /**
     * When super reports that damage was taken, a m_188501_ roll under 0.55 makes the entity
     * vanish with particles. During a forced scene the vanish is ignored.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount)
    {
        boolean damaged = super.m_6469_(source, amount);

        if (!this.m_9236_().m_5776_() && damaged && this.f_19796_.m_188501_() < 0.55F)
            this.vanish();

        return damaged;
    }

    /**
     * Returns false in every state except STATE_RUSHING, so contact attacks only happen during a
     * rush.
     */
    @Override
    public boolean m_7327_(Entity target)
    {
        if (this.getWatcherState() != STATE_RUSHING)
            return false;

        return super.m_7327_(target);
    }

    public int getWatcherState()
    {
        return this.f_19804_.m_135370_(STATE);
    }

    public boolean isHeadOnlyPeek()
    {
        return this.f_19804_.m_135370_(HEAD_ONLY_PEEK);
    }

    public boolean isHidingVisual()
    {
        return this.f_19804_.m_135370_(HIDING_VISUAL);
    }

    public boolean isCloseFaceVisual()
    {
        return this.f_19804_.m_135370_(CLOSE_FACE_VISUAL);
    }

    public boolean isCoverHidden()
    {
        return this.f_19804_.m_135370_(COVER_HIDDEN);
    }

    public boolean isDoorReachVisual()
    {
        return this.f_19804_.m_135370_(DOOR_REACH_VISUAL);
    }

    public boolean isTreePeekVisual()
    {
        return this.f_19804_.m_135370_(TREE_PEEK_VISUAL);
    }

    public boolean isCaveWallPeekVisual()
    {
        return this.f_19804_.m_135370_(CAVE_WALL_PEEK_VISUAL);
    }

    public boolean isTreePeekMirrored()
    {
        return this.f_19804_.m_135370_(TREE_PEEK_MIRRORED);
    }

    public boolean isDoorReachMirrored()
    {
        return this.f_19804_.m_135370_(DOOR_REACH_MIRRORED);
    }

    public float getDoorReachHeadExtra()
    {
        return this.f_19804_.m_135370_(DOOR_REACH_HEAD_EXTRA);
    }

    public boolean isReachHandOnlyVisual()
    {
        return this.f_19804_.m_135370_(REACH_HAND_ONLY_VISUAL);
    }

    public boolean isForcedSceneVisual()
    {
        return this.f_19804_.m_135370_(FORCED_SCENE_VISUAL);
    }

    public int getForcedSceneMode()
    {
        return this.f_19804_.m_135370_(FORCED_SCENE_MODE);
    }

    public int getCoverVisualStage()
    {
        return this.f_19804_.m_135370_(COVER_VISUAL_STAGE);
    }

    public int getCoverVisualTicks()
    {
        return this.f_19804_.m_135370_(COVER_VISUAL_TICKS);
    }

    public boolean isClassicWindowPeek()
    {
        return this.f_19804_.m_135370_(CLASSIC_WINDOW_PEEK);
    }

    public boolean isWindowPeekVisual()
    {
        return this.f_19804_.m_135370_(WINDOW_PEEK_VISUAL);
    }

    public boolean isCloseWindowScareVisual()
    {
        return this.f_19804_.m_135370_(CLOSE_WINDOW_SCARE_VISUAL);
    }

    public boolean isWindowPeekMirrored()
    {
        return this.f_19804_.m_135370_(WINDOW_PEEK_MIRRORED);
    }

    /**
     * True if either the local field or the synched flag is set. setFastCoverRetreat writes both,
     * so they normally agree.
     */
    public boolean isFastCoverRetreat()
    {
        return this.fastCoverRetreat || this.f_19804_.m_135370_(FAST_COVER_RETREAT_VISUAL);
    }

    public float getPeekYaw()
    {
        return this.f_19804_.m_135370_(PEEK_YAW);
    }

    public void setTransientStalker(boolean transientStalker)
    {
        this.transientStalker = transientStalker;
    }

    public void setDailyNaturalStalk(boolean dailyNaturalStalk)
    {
        this.dailyNaturalStalk = dailyNaturalStalk;
    }

    /**
     * The stored UUID is what findTarget and assignedPlayer use. Once it is set, findTarget never
     * falls back to another player.
     */
    public void assignToPlayer(ServerPlayer player)
    {
        this.assignedPlayerUuid = player.m_20148_();
        this.m_6710_(player);
    }

    /**
     * False for a null player or an entity without an assignment.
     */
    public boolean isAssignedTo(Player player)
    {
        return player != null
                && this.assignedPlayerUuid != null
                && this.assignedPlayerUuid.equals(player.m_20148_());
    }

    public boolean hasAssignedPlayer()
    {
        return this.assignedPlayerUuid != null;
    }

    /**
     * Looks the UUID up on each call. Returns null when the entity is unassigned, when the level
     * is not a ServerLevel, or when m_46003_ finds no player with that UUID.
     */
    private Player assignedPlayer()
    {
        if (this.assignedPlayerUuid != null && this.m_9236_() instanceof ServerLevel serverLevel)
            return serverLevel.m_46003_(this.assignedPlayerUuid);

        return null;
    }

    public void setBehindSpawn(boolean behindSpawn)
    {
        this.behindSpawn = behindSpawn;
    }

    /**
     * Fixes the chase decision so the goal never makes its own 0.75 roll. Choosing to chase also
     * resets the warning and sets the pre-rush delay to 160 plus m_188503_(121).
     */
    public void setChaseMode(boolean willChase)
    {
        this.chaseDecisionMade = true;
        this.willChase = willChase;
        this.rushWarningPlayed = false;
        this.rushWarningRepeatCooldown = 0;

        if (willChase)
            this.rushStalkTicks = MIN_STALK_BEFORE_RUSH_TICKS + this.f_19796_.m_188503_(121);
    }

    /**
     * Resets every cover, door and rush field so that a scripted rush starts from plain stalking.
     * With forcedRushPending set, the goal keeps the entity still, warns while watched, and rushes
     * once the 100-tick delay is over, a warning has played and the player looks away.
     */
    public void forceRushScene(ServerPlayer player)
    {
        this.assignToPlayer(player);
        this.indoorStalker = false;
        this.chaseDecisionMade = true;
        this.willChase = true;
        this.forcedSceneHoldTicks = 0;
        this.setForcedSceneVisual(false);
        this.setForcedSceneMode(0);
        // When a cover run is active, this unlocks the peek position and clears the cover visuals
        // through the idle branch of applyCoverStageVisuals. When the stage is already idle, the
        // call does nothing.
        this.enterCoverStage(COVER_IDLE);
        this.coverStandPos = null;
        this.coverIsWindow = false;
        this.coverIsHeadPeek = false;
        this.coverIsTree = false;
        this.coverIsSidePeek = false;
        this.coverUsesHandReach = false;
        this.forceHeadOnlyCover = false;
        this.rushTicks = 0;
        this.rushCooldown = 0;
        this.rushStalkTicks = 100;
        this.forcedRushPending = true;
        this.rushWarningPlayed = false;
        this.rushWarningRepeatCooldown = 0;
        this.rushWatchedTicks = 0;
        this.rushStuckTicks = 0;
        this.rushProgressSampleTicks = 0;
        this.rushDoorApproachTicks = 0;
        this.rushDoorSearchCooldown = 0;
        this.rushDoorApproachActive = false;
        this.entryDoorPos = null;
        this.lastRushPosition = this.m_20182_();
        this.lastRushDistanceSqr = this.m_20280_(player);
        this.m_6842_(false);
        this.f_19794_ = false;
        this.m_20242_(false);
        this.setHidingVisual(false);
        this.setHeadOnlyPeek(false);
        this.setCoverHidden(false);
        this.setTreePeekVisual(false);
        this.setCaveWallPeekVisual(false);
        this.setWindowPeekVisual(false);
        this.setDoorReachVisual(false);
        this.setReachHandOnlyVisual(false);
        this.setWatcherState(STATE_STALKING);
        this.m_21573_().m_26573_();
        this.m_20334_(0.0, 0.0, 0.0);
    }

    /**
     * Starts the close-face scare at once: the entity takes the player's m_20186_ height while
     * keeping its own X and Z, stops moving, and runs playBehindSpawnScare. That sets
     * spawnScarePlayed, so the natural trigger in m_8107_ does not fire again.
     */
    public void forceLookBehindScene(ServerPlayer player)
    {
        this.assignToPlayer(player);
        this.transientStalker = true;
        this.behindSpawn = true;
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_6842_(false);
        this.m_6034_(this.m_20185_(), player.m_20186_(), this.m_20189_());
        this.m_20334_(0.0, 0.0, 0.0);
        this.playBehindSpawnScare(player);
    }

    /**
     * Arms the reveal gate in m_8107_. It also clears the line-of-sight state, because a stale
     * losHidden would make the goal vanish the entity on its first call.
     */
    public void armNaturalSpawnReveal()
    {
        this.naturalSpawnRevealDelayTicks = 10;
        this.waitingForOffscreenReveal = true;
        this.naturalSpawnRevealWaitTicks = 0;
        this.offscreenRevealTicks = 0;
        this.losHidden = false;
        this.losHiddenTicks = 0;
        this.losLookAwayTicks = 0;
        this.m_6842_(true);
        this.m_21573_().m_26573_();
    }

    /**
     * Setting true turns off chasing and blocks rushes for 400 ticks. Setting false only clears
     * the flag and leaves the chase fields as they are.
     */
    public void setIndoorStalker(boolean indoorStalker)
    {
        this.indoorStalker = indoorStalker;

        if (indoorStalker)
        {
            this.chaseDecisionMade = true;
            this.willChase = false;
            this.rushTicks = 0;
            this.rushCooldown = 400;
            this.setWatcherState(STATE_STALKING);
        }
    }

    /**
     * Starts a hidden door approach lasting 42 plus m_188503_(25) ticks, and sets the m_6842_ and
     * f_19794_ pair that tickInvisibleDoorApproach keeps set.
     */
    public void primeDoorEntryApproach() {
        this.entryApproachTicks = 42 + this.f_19796_.m_188503_(25);
        this.m_6842_(true);
        this.f_19794_ = true;
        this.m_21573_().m_26573_();
    }

    /**
     * Classifies the stand and starts a stage-1 peek. Window cover needs solid cover nearby plus
     * an opening beside the stand, head-peek cover needs a three-high solid column next to it, and
     * tree cover needs an adjacent natural trunk. The visuals are set from that classification
     * first, and an underground spot then overrides them to head-only.
     */
    public void primeCoverPeek(BlockPos standPos, Vec3 playerPos) {
        this.coverStandPos = standPos;
        this.coverIsWindow = this.isWindowCover(standPos);
        this.coverIsHeadPeek = this.isHeadPeekCover(standPos);
        this.coverIsTree = this.isTreeCover(standPos);
        // && binds tighter than ||, so this reads tree OR (not window AND head-peek). A stand that
        // is both window and head-peek is only a side peek if it is also a tree.
        this.coverIsSidePeek = this.coverIsTree || !this.coverIsWindow && this.coverIsHeadPeek;
        this.coverUsesHandReach = false;
        // Head-only is checked at the stand and at the current position, and side peeks never use
        // it.
        this.forceHeadOnlyCover = !this.coverIsSidePeek && (this.isUndergroundHeadOnlyPosition(standPos) || this.isUndergroundHeadOnlyPosition(this.m_20183_()));
        this.setTreePeekMirrored(this.coverIsSidePeek && this.sidePeekMirrored(standPos, playerPos));
        this.setTreePeekVisual(this.coverIsTree && this.coverIsSidePeek && !this.forceHeadOnlyCover);
        this.setCaveWallPeekVisual(!this.coverIsTree && this.coverIsSidePeek && !this.forceHeadOnlyCover);
        this.setWindowPeekVisual(this.coverIsWindow && !this.forceHeadOnlyCover);
        // Half of the window peeks, chosen by m_188499_, use the classic window pose.
        this.setClassicWindowPeek(this.coverIsWindow && !this.forceHeadOnlyCover && this.f_19796_.m_188499_());
        this.coverPeekTicks = 1;
        this.coverHideTicks = 0;
        this.peekLookTicks = 0;
        this.vanishAfterCoverHide = false;
        this.proximityRetreatWithSmoke = false;
        this.forcedCloseWindowScare = false;
        this.windowTapPlayed = false;
        this.setCloseWindowScareVisual(false);
        this.setWindowPeekMirrored(false);
        this.setFastCoverRetreat(false);
        this.nextCoverSearchTick = this.f_19797_ + 240;
        // Aimed at the player now. Side peeks keep this value, while other cover re-aims it on
        // each tickCoverFsm call.
        this.setPeekYaw(this.yawTo(playerPos));
        if (this.forceHeadOnlyCover) {
            this.coverIsWindow = false;
            this.coverIsHeadPeek = true;
            this.coverIsTree = false;
            this.coverIsSidePeek = false;
            this.setTreePeekVisual(false);
            this.setCaveWallPeekVisual(false);
            this.setTreePeekMirrored(false);
            this.setWindowPeekVisual(false);
            this.setHeadOnlyPeek(true);
        }
        // If coverStage is already COVER_PEEK_HEAD, enterCoverStage returns at once and
        // coverStageTicks keeps its old count. Callers that need a fresh count must leave stage 1
        // first.
        this.lockPeekPosition();
        this.enterCoverStage(COVER_PEEK_HEAD);
        this.setCloseFaceVisual(false);
        this.m_21573_().m_26573_();
    }

    public void forceWindowFacePeek(BlockPos standPos, Vec3 playerPos) {
        this.forceWindowFacePeek(standPos, playerPos, false);
    }

    public void forceWindowFacePeek(BlockPos standPos, Vec3 playerPos, boolean closeScare) {
        this.forceWindowFacePeek(standPos, playerPos, closeScare, false);
    }

    /**
     * Primes a peek and then forces it into a window face peek whatever the blocks are, under
     * forced mode 1, so tickForcedWindowPeekScene drives it. With closeScare set, the face
     * retreats fast after 58 ticks and ignores whether the player looks.
     */
    public void forceWindowFacePeek(BlockPos standPos, Vec3 playerPos, boolean closeScare, boolean mirrored) {
        this.primeCoverPeek(standPos, playerPos);
        this.forceHeadOnlyCover = false;
        this.forcedCloseWindowScare = closeScare;
        this.windowTapPlayed = false;
        this.setCloseWindowScareVisual(closeScare);
        this.setWindowPeekMirrored(mirrored);
        this.coverIsWindow = true;
        this.coverIsHeadPeek = false;
        this.coverIsTree = false;
        this.coverIsSidePeek = false;
        this.setTreePeekVisual(false);
        this.setCaveWallPeekVisual(false);
        this.setTreePeekMirrored(false);
        this.setWindowPeekVisual(true);
        this.setHeadOnlyPeek(false);
        this.coverUsesHandReach = false;
        this.setClassicWindowPeek(true);
        this.holdForcedScene(FORCED_SCENE_HOLD_TICKS, 1);
        this.enterCoverStage(COVER_PEEK_HEAD);
    }

    /**
     * Sets up a head-peek on the stand (window, tree and side-peek flags off, no hand reach) under
     * forced mode 1. Rushes are blocked for 160 ticks.
     */
    public void forceWindowReach(BlockPos standPos, Vec3 playerPos) {
        this.primeCoverPeek(standPos, playerPos);
        this.coverIsWindow = false;
        this.coverIsHeadPeek = true;
        this.coverIsTree = false;
        this.coverIsSidePeek = false;
        this.setTreePeekVisual(false);
        this.setCaveWallPeekVisual(false);
        this.setTreePeekMirrored(false);
        this.setWindowPeekVisual(false);
        this.coverUsesHandReach = false;
        this.holdForcedScene(FORCED_SCENE_HOLD_TICKS, 1);
        this.rushTicks = 0;
        this.rushCooldown = 160;
        this.enterCoverStage(COVER_PEEK_HEAD);
        this.m_21573_().m_26573_();
        this.m_20334_(0.0, 0.0, 0.0);
    }

    /**
     * If the stand has no adjacent natural trunk, coverIsTree and coverIsSidePeek end up false and
     * the scene plays as a plain peek with no tree visual.
     */
    public void forceTreePeekScene(BlockPos standPos, Vec3 playerPos) {
        this.primeCoverPeek(standPos, playerPos);
        this.coverIsWindow = false;
        this.coverIsHeadPeek = false;
        this.coverIsTree = this.isTreeCover(standPos);
        this.coverIsSidePeek = this.coverIsTree;
        this.coverUsesHandReach = false;
        this.forceHeadOnlyCover = false;
        this.setWindowPeekVisual(false);
        this.setCloseWindowScareVisual(false);
        this.setTreePeekMirrored(this.coverIsSidePeek && this.sidePeekMirrored(standPos, playerPos));
        this.setTreePeekVisual(this.coverIsTree);
        this.setCaveWallPeekVisual(false);
        this.setHeadOnlyPeek(this.coverIsTree);
        this.holdForcedScene(FORCED_SCENE_HOLD_TICKS, 1);
        this.enterCoverStage(COVER_PEEK_HEAD);
        this.m_21573_().m_26573_();
        this.m_20334_(0.0, 0.0, 0.0);
    }

    /**
     * The caller chooses the mirror side here. sidePeekMirrored is still called through
     * primeCoverPeek, but its result is overwritten.
     */
    public void forceCaveWallPeekScene(BlockPos standPos, Vec3 playerPos, boolean mirrored) {
        this.primeCoverPeek(standPos, playerPos);
        this.coverIsWindow = false;
        this.coverIsHeadPeek = true;
        this.coverIsTree = false;
        this.coverIsSidePeek = true;
        this.coverUsesHandReach = false;
        this.forceHeadOnlyCover = false;
        this.setWindowPeekVisual(false);
        this.setCloseWindowScareVisual(false);
        this.setTreePeekMirrored(mirrored);
        this.setTreePeekVisual(false);
        this.setCaveWallPeekVisual(true);
        this.setHeadOnlyPeek(true);
        this.holdForcedScene(FORCED_SCENE_HOLD_TICKS, 1);
        this.enterCoverStage(COVER_PEEK_HEAD);
        this.m_21573_().m_26573_();
        this.m_20334_(0.0, 0.0, 0.0);
    }

    private void setWatcherState(int state) {
        this.f_19804_.m_135381_(STATE, state);
    }

    private void setHeadOnlyPeek(boolean value) {
        this.f_19804_.m_135381_(HEAD_ONLY_PEEK, value);
    }

    /**
     * Logs only on a real change, only when m_5776_ is false, and only for window, tree or wall
     * cover runs.
     */
    private void setHidingVisual(boolean value) {
        boolean old = this.f_19804_.m_135370_(HIDING_VISUAL);
        this.f_19804_.m_135381_(HIDING_VISUAL, value);
        if (!this.m_9236_().m_5776_() && old != value && this.isCoverPeekMode()) {
            PaleWatcherMod.LOGGER.debug("Pale Watcher cover peek visible={} type={} pos={}", new Object[]{value, this.coverDebugType(), this.m_20183_()});
        }
    }

    private void setCloseFaceVisual(boolean value) {
        this.f_19804_.m_135381_(CLOSE_FACE_VISUAL, value);
    }

    /**
     * Same logging rule as setHidingVisual.
     */
    private void setCoverHidden(boolean value) {
        boolean old = this.f_19804_.m_135370_(COVER_HIDDEN);
        this.f_19804_.m_135381_(COVER_HIDDEN, value);
        if (!this.m_9236_().m_5776_() && old != value && this.isCoverPeekMode()) {
            PaleWatcherMod.LOGGER.debug("Pale Watcher cover peek hidden={} type={} pos={}", new Object[]{value, this.coverDebugType(), this.m_20183_()});
        }
    }

    private void setDoorReachVisual(boolean value) {
        this.f_19804_.m_135381_(DOOR_REACH_VISUAL, value);
    }

    private void setTreePeekVisual(boolean value) {
        this.f_19804_.m_135381_(TREE_PEEK_VISUAL, value);
    }

    private void setCaveWallPeekVisual(boolean value) {
        this.f_19804_.m_135381_(CAVE_WALL_PEEK_VISUAL, value);
    }

    private void setTreePeekMirrored(boolean value) {
        this.f_19804_.m_135381_(TREE_PEEK_MIRRORED, value);
    }

    private void setDoorReachMirrored(boolean value) {
        this.f_19804_.m_135381_(DOOR_REACH_MIRRORED, value);
    }

    private void setDoorReachHeadExtra(float value) {
        this.f_19804_.m_135381_(DOOR_REACH_HEAD_EXTRA, value);
    }

    private void setReachHandOnlyVisual(boolean value) {
        this.f_19804_.m_135381_(REACH_HAND_ONLY_VISUAL, value);
    }

    private void setForcedSceneVisual(boolean value) {
        this.f_19804_.m_135381_(FORCED_SCENE_VISUAL, value);
    }

    private void setForcedSceneMode(int mode) {
        this.f_19804_.m_135381_(FORCED_SCENE_MODE, mode);
    }

    private void setCoverVisualStage(int stage) {
        this.f_19804_.m_135381_(COVER_VISUAL_STAGE, stage);
    }

    private void setCoverVisualTicks(int ticks) {
        this.f_19804_.m_135381_(COVER_VISUAL_TICKS, ticks);
    }

    private void setClassicWindowPeek(boolean value) {
        this.f_19804_.m_135381_(CLASSIC_WINDOW_PEEK, value);
    }

    private void setWindowPeekVisual(boolean value) {
        this.f_19804_.m_135381_(WINDOW_PEEK_VISUAL, value);
    }

    /**
     * Keeps the local field and the synched flag in step. isFastCoverRetreat reads both.
     */
    private void setFastCoverRetreat(boolean value) {
        this.fastCoverRetreat = value;
        this.f_19804_.m_135381_(FAST_COVER_RETREAT_VISUAL, value);
    }

    private void setCloseWindowScareVisual(boolean value) {
        this.f_19804_.m_135381_(CLOSE_WINDOW_SCARE_VISUAL, value);
    }

    private void setWindowPeekMirrored(boolean value) {
        this.f_19804_.m_135381_(WINDOW_PEEK_MIRRORED, value);
    }

    private void setPeekYaw(float value) {
        this.f_19804_.m_135381_(PEEK_YAW, value);
    }

    /**
     * Keeps the longer of the current hold and the requested one, while the mode always takes the
     * new value.
     */
    private void holdForcedScene(int ticks, int mode) {
        this.forcedSceneHoldTicks = Math.max(this.forcedSceneHoldTicks, ticks);
        this.setForcedSceneVisual(true);
        this.setForcedSceneMode(mode);
    }

    private void clearDoorReachState() {
        this.coverUsesHandReach = false;
        this.setDoorReachVisual(false);
        this.setDoorReachMirrored(false);
        this.setDoorReachHeadExtra(0.0F);
        this.doorReachState = DOOR_REACH_IDLE;
        this.doorReachDespawning = false;
        this.doorReachDoorPos = null;
    }

    private void showDoorReachPause() {
        this.coverUsesHandReach = true;
        this.doorReachTicks = Math.max(this.doorReachTicks, 60);
        this.setDoorReachVisual(true);
    }

    /**
     * The gravity flag is remembered only on the first lock, because later locks would otherwise
     * store the forced true and unlocking could never restore the original value.
     */
    private void lockPeekPosition() {
        if (!this.peekPositionLocked) {
            this.lockedPeekPreviousNoGravity = this.m_20068_();
        }
        this.peekPositionLocked = true;
        this.lockedPeekX = this.m_20185_();
        this.lockedPeekY = this.m_20186_();
        this.lockedPeekZ = this.m_20189_();
        this.m_20242_(true);
        this.m_21573_().m_26573_();
        this.m_20334_(0.0, 0.0, 0.0);
    }

    /**
     * Stops movement and returns to the anchor whenever the squared drift exceeds 1e-5 (about
     * 0.003 blocks). Run each tick of a peek, so pushes or gravity cannot move a pinned peek.
     */
    private void enforcePeekPositionLock() {
        if (this.peekPositionLocked) {
            this.m_21573_().m_26573_();
            this.m_20242_(true);
            this.m_20334_(0.0, 0.0, 0.0);
            if (this.m_20275_(this.lockedPeekX, this.lockedPeekY, this.lockedPeekZ) > 1.0E-5) {
                this.m_7678_(this.lockedPeekX, this.lockedPeekY, this.lockedPeekZ, this.m_146908_(), this.m_146909_());
            }

        }
    }

    /**
     * Restores the saved flag only if a lock was active, so calling this twice is harmless.
     */
    private void unlockPeekPosition() {
        if (this.peekPositionLocked) {
            this.m_20242_(this.lockedPeekPreviousNoGravity);
        }

        this.peekPositionLocked = false;
    }

    /**
     * Skips the indoor check, but beginDoorReachScene still returns false unless the door is
     * already open.
     */
    public boolean forceDoorReachScene(ServerLevel level, BlockPos doorPos, Player target) {
        return this.beginDoorReachScene(level, doorPos, target, false);
    }

    /**
     * Places the entity hidden up to five blocks back from the door, and hands over to
     * tickForcedWalkReach. That glides it to the door, knocks, and opens the door into a
     * door-reach scene. Always returns true.
     */
    public boolean forceDoorWalkReachScene(ServerLevel level, BlockPos doorPos, Player target) {
        BlockPos stand = this.findDoorReachStand(level, doorPos, target).orElseGet(() -> {
            return this.fallbackDoorReachStand(doorPos, target);
        });
        Vec3 doorCenter = Vec3.m_82512_(doorPos);
        Vec3 standPoint = Vec3.m_82512_(stand);
        // Horizontal vector from the door centre to the stand. When the stand lies directly above
        // or below the door it has zero length, and a face direction is used instead, NORTH if the
        // computed one is not horizontal.
        Vec3 outward = standPoint.m_82546_(doorCenter);
        outward = new Vec3(outward.f_82479_, 0.0, outward.f_82481_);
        if (outward.m_82556_() < 1.0E-4) {
            Direction face = Direction.m_122366_(stand.m_123341_() - doorPos.m_123341_(), 0.0, stand.m_123343_() - doorPos.m_123343_());
            if (!face.m_122434_().m_122479_()) {
                face = Direction.NORTH;
            }

            outward = new Vec3(face.m_122429_(), 0.0, face.m_122431_());
        }

        Vec3 away = outward.m_82541_();
        BlockPos safeStand = stand;

        // Step back from the door, taking the farthest standable spot within five blocks.
        for(int backDistance = 5; backDistance >= 1; --backDistance) {
            BlockPos candidate = BlockPos.m_274446_(standPoint.m_82549_(away.m_82490_(backDistance)));
            if (canStandAt(level, candidate)) {
                safeStand = candidate;
                break;
            }
        }

        // Faces the player from the chosen spot. The walk interpolates from here toward the door.
        this.m_7678_(safeStand.m_123341_() + 0.5, safeStand.m_123342_(), safeStand.m_123343_() + 0.5, this.yawTo(target.m_20182_()), 0.0F);
        // The walk and the entry logic work on the door's lower half.
        this.entryDoorPos = lowerDoorPos(level, doorPos, level.m_8055_(doorPos)).m_7949_();
        this.entryApproachTicks = 0;
        this.entrySequenceCooldown = 0;
        this.forceNextEntryReach = true;
        this.forcedWalkReachActive = true;
        this.forcedWalkReachTicks = 0;
        this.forcedWalkReachKnocked = false;
        this.forcedWalkReachStartX = this.m_20185_();
        this.forcedWalkReachStartY = this.m_20186_();
        this.forcedWalkReachStartZ = this.m_20189_();
        this.indoorStalker = true;
        this.chaseDecisionMade = true;
        this.willChase = false;
        this.rushTicks = 0;
        this.rushCooldown = 200;
        this.m_6842_(true);
        this.m_20242_(false);
        this.f_19794_ = true;
        this.m_21573_().m_26573_();
        return true;
    }

    /**
     * Three phases by forcedWalkReachTicks. From 1 to 42 it glides from the start to the door
     * centre with a step sound on ticks 1, 7, 13 and so on. From 43 to 70 it waits at the door and
     * knocks once at 54. After 70 it waits until the player is not looking, then opens the door
     * and starts the door-reach scene. A missing door ends it silently.
     */
    private void tickForcedWalkReach(ServerLevel level, Player player) {
        // m_8107_ and the goal can both call this in the same tick, and the check on f_19797_ lets
        // only the first call advance it.
        if (this.forcedWalkReachLastTick == this.f_19797_) {
            return;
        }
        this.forcedWalkReachLastTick = this.f_19797_;

        if (this.entryDoorPos == null || !(level.m_8055_(this.entryDoorPos).m_60734_() instanceof DoorBlock)) {
            this.forcedWalkReachActive = false;
            this.forceNextEntryReach = false;
            this.vanishSilently();
            return;
        }

        // Re-applied on each tick so that no other path can turn the walk into a rush or a chase.
        this.indoorStalker = true;
        this.chaseDecisionMade = true;
        this.willChase = false;
        this.rushTicks = 0;
        this.rushCooldown = Math.max(this.rushCooldown, 200);
        this.setWatcherState(STATE_STALKING);
        this.setHidingVisual(false);
        this.setCoverHidden(true);
        this.setHeadOnlyPeek(false);
        this.setDoorReachVisual(false);
        this.setReachHandOnlyVisual(false);

        this.m_21573_().m_26573_();
        Vec3 doorCenter = Vec3.m_82512_(this.entryDoorPos);
        this.forcedWalkReachTicks++;

        if (this.forcedWalkReachTicks <= 42) {
            this.m_6842_(true);
            this.f_19794_ = true;
            // With smoothstep, progress 0.25 gives 0.0625 × 2.5 = 0.15625 and progress 0.5 gives
            // 0.5, so the glide starts and ends slowly.
            double progress = Math.min(1.0, this.forcedWalkReachTicks / 42.0);
            // smoothstep easing toward the door
            double eased = progress * progress * (3.0 - 2.0 * progress);
            Vec3 start = new Vec3(this.forcedWalkReachStartX, this.forcedWalkReachStartY, this.forcedWalkReachStartZ);
            Vec3 end = new Vec3(doorCenter.f_82479_, this.entryDoorPos.m_123342_(), doorCenter.f_82481_);
            Vec3 walkPos = start.m_165921_(end, eased);
            this.m_7678_(walkPos.f_82479_, walkPos.f_82480_, walkPos.f_82481_, this.yawTo(player.m_20182_()), 0.0F);
            if (this.forcedWalkReachTicks % 6 == 1) {
                this.playApproachStepSound(BlockPos.m_274446_(walkPos));
            }
        } else if (this.forcedWalkReachTicks <= 70) {
            this.m_6842_(true);
            this.f_19794_ = true;
            this.m_7678_(doorCenter.f_82479_, this.entryDoorPos.m_123342_(), doorCenter.f_82481_, this.yawTo(player.m_20182_()), 0.0F);
            if (!this.forcedWalkReachKnocked && this.forcedWalkReachTicks >= 54) {
                this.playDoorTap(this.entryDoorPos);
                this.forcedWalkReachKnocked = true;
            }
        } else if (!this.isPlayerLooking(player)) {
            this.m_21573_().m_26573_();
            this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
            this.m_6842_(false);
            this.f_19794_ = false;
            this.setCoverHidden(false);
            this.openDoorAt(this.entryDoorPos);
            // If the door did not open, the entity stays hidden and tries again next tick.
            if (!this.isDoorOpenAt(this.entryDoorPos)) {
                this.m_6842_(true);
                this.f_19794_ = true;
                return;
            }

            this.forcedWalkReachActive = false;
            this.forcedWalkReachTicks = 0;
            this.forcedWalkReachKnocked = false;
            this.forceNextEntryReach = false;
            this.entrySequenceCooldown = 240;
            // Prevents beginDoorReachScene from knocking a second time after the knock at tick 54.
            // Passing false for requireIndoor means the scene starts even if the player has left
            // the house.
            this.suppressNextDoorReachKnock = true;
            this.beginDoorReachScene(level, this.entryDoorPos, player, false);
        } else {
            this.m_6842_(true);
            this.f_19794_ = true;
            this.m_7678_(doorCenter.f_82479_, this.entryDoorPos.m_123342_(), doorCenter.f_82481_, this.yawTo(player.m_20182_()), 0.0F);
        }
    }

    private boolean beginDoorReachScene(ServerLevel level, BlockPos doorPos, Player player) {
        return this.beginDoorReachScene(level, doorPos, player, true);
    }

    /**
     * Needs the door to be open already. Moves to the nearest standable spot beside the door (or
     * the fallback block behind it), pins the position, chooses the mirror side from the door
     * frame, and starts COVER_REACH_HAND under forced mode 3. Rushes are blocked for 160 ticks.
     */
    private boolean beginDoorReachScene(ServerLevel level, BlockPos doorPos, Player player, boolean requireIndoor) {
        if (requireIndoor && !this.isHouseLikeIndoor(player)) {
            return false;
        }
        if (!this.isDoorOpenAt(doorPos)) {
            return false;
        }

        BlockPos stand = this.findDoorReachStand(level, doorPos, player).orElseGet(() -> this.fallbackDoorReachStand(doorPos, player));
        this.m_7678_(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5, this.yawTo(player.m_20182_()), 0.0F);
        this.lockPeekPosition();

        this.coverStandPos = stand;
        this.doorReachDoorPos = doorPos.m_7949_();
        // Door reaches count as window cover with hand reach, which makes applyCoverStageVisuals
        // show the door-reach pose and makes tickCoverFsm use the 8-tick hand retreat.
        this.coverIsWindow = true;
        this.coverIsHeadPeek = false;
        this.coverIsTree = false;
        this.coverIsSidePeek = false;
        this.setTreePeekVisual(false);
        this.setCaveWallPeekVisual(false);
        this.setWindowPeekVisual(false);
        this.coverUsesHandReach = true;
        boolean mirrored = chooseDoorReachMirrored(level, doorPos, stand, player);
        this.setDoorReachMirrored(mirrored);
        this.setDoorReachHeadExtra(doorReachHeadExtra(level, doorPos, stand, player, mirrored));
        this.doorReachState = DOOR_REACH_ACTIVE;
        this.doorReachDespawning = false;
        this.setFastCoverRetreat(false);
        this.entryApproachTicks = 0;
        this.m_6842_(false);
        this.f_19794_ = false;

        // Math.max keeps a larger peek count that is already set, with 25 as the minimum.
        this.coverPeekTicks = Math.max(this.coverPeekTicks, 25);
        this.coverHideTicks = 0;
        this.peekLookTicks = 0;
        this.holdForcedScene(FORCED_SCENE_HOLD_TICKS, 3);
        this.vanishAfterCoverHide = false;
        this.rushTicks = 0;
        this.rushCooldown = 160;
        this.setPeekYaw(this.yawTo(player.m_20182_()));
        this.enterCoverStage(COVER_REACH_HAND);
        this.m_21573_().m_26573_();
        this.m_20334_(0.0, 0.0, 0.0);
        // The suppression flag is used up by a single scene.
        if (this.suppressNextDoorReachKnock) {
            this.suppressNextDoorReachKnock = false;
        } else {
            this.tryDoorKnockOnReachStart();
        }
        return true;
    }

    /**
     * Tick for forced mode 3. The hand stays out until the target player is not looking and the
     * stage has run more than 20 ticks. beginLockedDoorReachRetreat then hands over to
     * tickLockedDoorReachRetreat, which closes the door and removes the entity. Returns true on
     * every path, so m_8107_ skips its other work.
     */
    private boolean tickForcedDoorReachScene() {
        if (!(this.m_9236_() instanceof ServerLevel)) {
            return true;
        }
        this.enforcePeekPositionLock();
        this.m_21573_().m_26573_();
        this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);

        if (!this.doorReachDespawning && this.doorReachState < DOOR_REACH_RETREAT_INITIATED) {
            LivingEntity target = this.m_5448_();
            // Without a player target, or outside the ACTIVE state, only the visuals and the stage
            // counter advance.
            if (target instanceof Player doorPlayer && this.doorReachState == DOOR_REACH_ACTIVE) {
                this.applyCoverStageVisuals();
                this.coverStageTicks++;
                this.setCoverVisualTicks(this.coverStageTicks);
                if (!this.isPlayerLooking(doorPlayer) && this.coverStageTicks > 20) {
                    this.beginLockedDoorReachRetreat();
                }
                return true;
            }
            this.applyCoverStageVisuals();
            this.coverStageTicks++;
            this.setCoverVisualTicks(this.coverStageTicks);
        } else {
            this.tickLockedDoorReachRetreat();
        }
        return true;
    }

    /**
     * Tick for forced modes 1 and 2. Stage 1 checks these in order: a side peek from tick 62
     * retreats when the player is close or approaching; a window taps the glass at tick 44; a
     * close scare retreats after tick 58; then look-and-look-away retreats after tick 18, with
     * time caps of 200 ticks for windows and 300 for side peeks. Returns true on every path.
     */
    private boolean tickForcedWindowPeekScene() {
        this.enforcePeekPositionLock();
        this.m_21573_().m_26573_();
        this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
        this.applyCoverStageVisuals();
        this.coverStageTicks++;
        this.setCoverVisualTicks(this.coverStageTicks);
        if (this.coverStage == COVER_PEEK_HEAD) {
            if (this.coverIsSidePeek && this.coverStageTicks >= 62) {
                LivingEntity screenTarget = this.m_5448_();
                if (screenTarget instanceof Player peekPlayer && this.shouldRetreatFromApproachingPlayer(peekPlayer)) {
                    this.setFastCoverRetreat(true);
                    this.enterCoverStage(COVER_RETREAT_HEAD);
                    return true;
                }
            }
            if (this.coverIsWindow && !this.coverUsesHandReach && !this.windowTapPlayed && this.coverStageTicks >= 44) {
                this.playGlassTap(this.m_20183_(), 1.0F);
                this.windowTapPlayed = true;
            }
            if (this.forcedCloseWindowScare && this.coverStageTicks > 58) {
                this.setFastCoverRetreat(true);
                this.forcedCloseWindowScare = false;
                this.enterCoverStage(COVER_RETREAT_HEAD);
                return true;
            }
            if (this.coverIsWindow) {
                LivingEntity windowTarget = this.m_5448_();
                if (windowTarget instanceof Player peekPlayer) {
                    if (this.isPlayerLooking(peekPlayer)) {
                        this.peekLookTicks++;
                    } else if (this.peekLookTicks > 0 && this.coverStageTicks > 18) {
                        this.setFastCoverRetreat(true);
                        this.enterCoverStage(COVER_RETREAT_HEAD);
                        return true;
                    }
                }
                if (this.coverStageTicks >= 200) {
                    this.setFastCoverRetreat(false);
                    this.enterCoverStage(COVER_RETREAT_HEAD);
                    return true;
                }
            } else {
                LivingEntity target = this.m_5448_();
                if (target instanceof Player peekPlayer) {
                    boolean looking = this.isPlayerLooking(peekPlayer);
                    // During a close scare, looks are not counted, so only the 58-tick timer can
                    // end the peek.
                    if (this.forcedCloseWindowScare) {
                        this.peekLookTicks = 0;
                    } else if (looking) {
                        this.peekLookTicks++;
                    } else if (this.peekLookTicks > 0 && this.coverStageTicks > 18) {
                        this.setFastCoverRetreat(true);
                        this.enterCoverStage(COVER_RETREAT_HEAD);
                        return true;
                    }
                }
                if (this.coverIsSidePeek && this.coverStageTicks >= 300) {
                    this.setFastCoverRetreat(false);
                    this.enterCoverStage(COVER_RETREAT_HEAD);
                    return true;
                }
            }
        }

        // Example: a fast retreat from a side peek lasts 12 + 5 = 17 ticks in stage 3 before stage
        // 4 starts.
        int retreatTicks = (this.fastCoverRetreat ? FAST_PEEK_RETREAT_TICKS : NORMAL_PEEK_RETREAT_TICKS) + (this.coverIsSidePeek ? SIDE_PEEK_OCCLUSION_HOLD_TICKS : 0);
        if (this.coverStage == COVER_RETREAT_HEAD && this.coverStageTicks >= retreatTicks) {
            this.enterCoverStage(COVER_RETREAT_HAND);
            return true;
        }
        // Stage 4 lasts 10 ticks. It then clears all three forced-scene markers, so the entity no
        // longer counts as locked, and calls m_146870_ directly without a vanish effect.
        if (this.coverStage == COVER_RETREAT_HAND && this.coverStageTicks >= 10) {
            this.setForcedSceneVisual(false);
            this.setForcedSceneMode(0);
            this.forcedSceneHoldTicks = 0;
            this.setFastCoverRetreat(false);
            this.setCloseWindowScareVisual(false);
            this.forcedCloseWindowScare = false;
            this.m_146870_();
        }
        return true;
    }

    private void beginLockedDoorReachRetreat() {
        // This guard makes repeated calls harmless, so stage 3 is never restarted. The state
        // passes through DOOR_REACH_RETREAT_INITIATED and is left at DOOR_REACH_RETREATING.
        if (this.doorReachDespawning || this.doorReachState >= DOOR_REACH_RETREAT_INITIATED) {
            return;
        }
        this.doorReachState = DOOR_REACH_RETREAT_INITIATED;
        this.doorReachDespawning = true;
        this.enterCoverStage(COVER_RETREAT_HEAD);
        this.doorReachState = DOOR_REACH_RETREATING;
    }

    /**
     * Stage 3 holds for 16 ticks and stage 4 for 8. The door is then closed, the scene markers are
     * cleared and m_146870_ is called. This path does not use the peek retreat constants.
     */
    private void tickLockedDoorReachRetreat() {
        this.applyCoverStageVisuals();
        this.coverStageTicks++;
        this.setCoverVisualTicks(this.coverStageTicks);

        if (this.coverStage == COVER_RETREAT_HEAD && this.coverStageTicks >= 16) {
            this.enterCoverStage(COVER_RETREAT_HAND);
            return;
        }
        if (this.coverStage == COVER_RETREAT_HAND && this.coverStageTicks >= 8) {
            this.doorReachState = DOOR_REACH_HIDDEN;
            this.closeDoorReachDoor();
            this.setForcedSceneVisual(false);
            this.setForcedSceneMode(0);
            this.forcedSceneHoldTicks = 0;
            this.doorReachState = DOOR_REACH_DESPAWNED;
            this.m_146870_();
        }
    }

    /**
     * toward is the Direction nearest to (-dz, 0, dx), which is the stand-to-player vector turned
     * a quarter turn. If frame blocks sit on only one side of either door half, that side decides.
     * If both sides have them, the choice is random. If neither has them, or toward is not
     * horizontal, isDoorReachRightSide decides.
     */
    private static boolean chooseDoorReachMirrored(ServerLevel level, BlockPos doorPos, BlockPos standPos, Player player) {
        Vec3 toPlayer = player.m_20182_().m_82546_(Vec3.m_82512_(standPos));
        Direction toward = Direction.m_122366_(-toPlayer.f_82481_, 0.0, toPlayer.f_82479_);
        if (toward.m_122434_().m_122479_()) {
            Direction behind = toward.m_122424_();
            boolean hasAhead = isDoorFrameBlock(level, doorPos.m_121945_(toward)) || isDoorFrameBlock(level, doorPos.m_7494_().m_121945_(toward));
            boolean hasBehind = isDoorFrameBlock(level, doorPos.m_121945_(behind)) || isDoorFrameBlock(level, doorPos.m_7494_().m_121945_(behind));
            if (hasAhead && hasBehind) {
                return level.f_46441_.m_188499_();
            }
            if (hasAhead != hasBehind) {
                return hasAhead;
            }
        }
        return isDoorReachRightSide(doorPos, standPos);
    }

    /**
     * A frame block here is one that is not m_60795_, whose fluid state passes m_76178_, and whose
     * collision shape is not open.
     */
    private static boolean isDoorFrameBlock(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_() && state.m_60819_().m_76178_() && !state.m_60812_(level, pos).m_83281_();
    }

    /**
     * Compares X first, and Z only when the X values match. For example, a stand at x 5 and a door
     * at x 4 gives true whatever the Z values are.
     */
    private static boolean isDoorReachRightSide(BlockPos doorPos, BlockPos standPos) {
        if (standPos.m_123341_() != doorPos.m_123341_()) {
            return standPos.m_123341_() > doorPos.m_123341_();
        }
        return standPos.m_123343_() > doorPos.m_123343_();
    }

    /**
     * On a ServerLevel, forgets doorReachDoorPos even if nothing was closed, so later calls do
     * nothing. Only a lower half whose f_61446_ property is present and true gets m_153165_ with
     * false.
     */
    private void closeDoorReachDoor() {
        if (!(this.m_9236_() instanceof ServerLevel level) || this.doorReachDoorPos == null) {
            return;
        }
        BlockState state = level.m_8055_(this.doorReachDoorPos);
        BlockPos lower = lowerDoorPos(level, this.doorReachDoorPos, state);
        BlockState lowerState = level.m_8055_(lower);
        if (lowerState.m_60734_() instanceof DoorBlock door && lowerState.m_61138_(BlockStateProperties.f_61446_) && lowerState.m_61143_(BlockStateProperties.f_61446_)) {
            door.m_153165_(this, level, lowerState, lower, false);
        }
        this.doorReachDoorPos = null;
    }

    /**
     * Returns 0.32 (0.24 when mirrored) if another door stands next to this one along the toward
     * axis, and 0.2 (0.12 when mirrored) otherwise, including when toward is not horizontal.
     */
    private static float doorReachHeadExtra(ServerLevel level, BlockPos doorPos, BlockPos standPos, Player player, boolean mirrored) {
        Vec3 toPlayer = player.m_20182_().m_82546_(Vec3.m_82512_(standPos));
        Direction toward = Direction.m_122366_(-toPlayer.f_82481_, 0.0, toPlayer.f_82479_);
        if (!toward.m_122434_().m_122479_()) {
            return mirrored ? 0.12F : 0.2F;
        }

        Direction behind = toward.m_122424_();
        Direction peekSide = mirrored ? toward : behind;
        boolean sideDoor = isDoorBlock(level, doorPos.m_121945_(behind)) || isDoorBlock(level, doorPos.m_121945_(toward));
        boolean peekDoor = isDoorBlock(level, doorPos.m_121945_(peekSide));
        if (sideDoor || peekDoor) {
            return mirrored ? 0.24F : 0.32F;
        }
        return mirrored ? 0.12F : 0.2F;
    }

    /**
     * Also checks the block below, so the block above a door's top half also counts as a door.
     */
    private static boolean isDoorBlock(Level level, BlockPos pos) {
        if (level.m_8055_(pos).m_60734_() instanceof DoorBlock) {
            return true;
        }
        return level.m_8055_(pos.m_7495_()).m_60734_() instanceof DoorBlock;
    }

    /**
     * Returns the door's neighbour on the side opposite the player. A player directly above or
     * below the door gives NORTH for toward, so the SOUTH neighbour is returned.
     */
    private BlockPos fallbackDoorReachStand(BlockPos doorPos, Player player) {
        Direction toward = Direction.m_122366_(player.m_20185_() - (doorPos.m_123341_() + 0.5), 0.0, player.m_20189_() - (doorPos.m_123343_() + 0.5));
        if (!toward.m_122434_().m_122479_()) {
            toward = Direction.NORTH;
        }
        return doorPos.m_121945_(toward.m_122424_());
    }

    /**
     * The candidates are the neighbour opposite the player first, then the other horizontal
     * neighbours except the one toward the player, each checked at one below, level and one above.
     * The standable candidate closest to the door centre wins, and on a tie Stream.min keeps the
     * earlier candidate, so the side opposite the player wins ties.
     */
    private Optional<BlockPos> findDoorReachStand(ServerLevel level, BlockPos doorPos, Player player) {
        Direction toward = Direction.m_122366_(player.m_20185_() - (doorPos.m_123341_() + 0.5), 0.0, player.m_20189_() - (doorPos.m_123343_() + 0.5));
        if (!toward.m_122434_().m_122479_()) {
            toward = Direction.NORTH;
        }
        Direction facing = toward;
        return Stream.concat(Stream.of(doorPos.m_121945_(facing.m_122424_())),
                        Direction.Plane.HORIZONTAL.m_122557_()
                                .filter(direction -> direction != facing)
                                .map(doorPos::m_121945_))
                .flatMap(this::nearGroundPositions)
                .filter(pos -> canStandAt(level, pos))
                .min(Comparator.comparingDouble(pos -> Vec3.m_82512_(pos).m_82557_(Vec3.m_82512_(doorPos))));
    }

    private Stream<BlockPos> nearGroundPositions(BlockPos pos) {
        return Stream.of(pos.m_7495_(), pos, pos.m_7494_());
    }

    private boolean isCoverFsmActive() {
        return this.coverStage != COVER_IDLE;
    }

    private boolean isCoverSpotCheckStage() {
        return this.coverStage == COVER_PEEK_HEAD || this.coverStage == COVER_REACH_HAND;
    }

    /**
     * Entering the stage that is already current is ignored, so coverStageTicks is not reset. A
     * real change zeroes the counter, re-arms the window tap when entering stage 1, syncs the
     * visual stage and tick count, and applies the new pose.
     */
    private void enterCoverStage(int stage) {
        if (this.coverStage == stage) {
            return;
        }
        this.coverStage = stage;
        this.coverStageTicks = 0;
        if (stage == 1) {
            this.windowTapPlayed = false;
        }
        this.setCoverVisualStage(stage);
        this.setCoverVisualTicks(0);
        this.applyCoverStageVisuals();
        if (!this.m_9236_().m_5776_()) {
            PaleWatcherMod.LOGGER.debug("{} at {}", this.coverStageName(stage), this.m_20183_());
        }
    }

    /**
     * Writes the whole pose for the current stage. Scene ticks call it on every tick as well as on
     * entry, so flags changed on the fly (such as coverUsesHandReach) show up at once.
     */
    private void applyCoverStageVisuals() {
        switch (this.coverStage) {
            case COVER_PEEK_HEAD -> {
                this.setWatcherState(STATE_PEEKING);
                this.setCoverHidden(false);
                this.setHeadOnlyPeek(this.shouldUseHeadOnlyPeek() || this.coverIsSidePeek);
                this.setHidingVisual(true);
                this.setTreePeekVisual(this.coverIsTree && this.coverIsSidePeek && !this.forceHeadOnlyCover);
                this.setCaveWallPeekVisual(!this.coverIsTree && this.coverIsSidePeek && !this.forceHeadOnlyCover);
                this.setWindowPeekVisual(this.coverIsWindow && !this.forceHeadOnlyCover && !this.coverUsesHandReach);
                this.setDoorReachVisual(false);
                this.setReachHandOnlyVisual(false);
            }
            // The door-reach arm only shows for hand reaches. Stage 2 entered without
            // coverUsesHandReach shows just the head.
            case COVER_REACH_HAND -> {
                this.setWatcherState(STATE_PEEKING);
                this.setCoverHidden(false);
                this.setHeadOnlyPeek(true);
                this.setHidingVisual(true);
                this.setTreePeekVisual(false);
                this.setCaveWallPeekVisual(false);
                this.setWindowPeekVisual(false);
                this.setDoorReachVisual(this.coverUsesHandReach);
                this.setReachHandOnlyVisual(false);
            }
            // Hand reaches drop every peek visual here and show only the hand, while peeks keep
            // the pose they had in stage 1.
            case COVER_RETREAT_HEAD -> {
                this.setWatcherState(STATE_PEEKING);
                this.setCoverHidden(false);
                this.setHeadOnlyPeek(!this.coverUsesHandReach && (this.shouldUseHeadOnlyPeek() || this.coverIsSidePeek));
                this.setHidingVisual(!this.coverUsesHandReach);
                this.setTreePeekVisual(!this.coverUsesHandReach && this.coverIsTree && this.coverIsSidePeek && !this.forceHeadOnlyCover);
                this.setCaveWallPeekVisual(!this.coverUsesHandReach && !this.coverIsTree && this.coverIsSidePeek && !this.forceHeadOnlyCover);
                this.setWindowPeekVisual(!this.coverUsesHandReach && this.coverIsWindow && !this.forceHeadOnlyCover);
                this.setDoorReachVisual(false);
                this.setReachHandOnlyVisual(this.coverUsesHandReach);
            }
            // COVER_HIDDEN turns on for the final stage, and the close-window scare visual is
            // cleared.
            case COVER_RETREAT_HAND -> {
                this.setWatcherState(STATE_PEEKING);
                this.setCoverHidden(true);
                this.setHeadOnlyPeek(!this.coverUsesHandReach);
                this.setHidingVisual(!this.coverUsesHandReach);
                this.setTreePeekVisual(!this.coverUsesHandReach && this.coverIsTree && this.coverIsSidePeek && !this.forceHeadOnlyCover);
                this.setCaveWallPeekVisual(!this.coverUsesHandReach && !this.coverIsTree && this.coverIsSidePeek && !this.forceHeadOnlyCover);
                this.setWindowPeekVisual(!this.coverUsesHandReach && this.coverIsWindow && !this.forceHeadOnlyCover);
                this.setCloseWindowScareVisual(false);
                this.setDoorReachVisual(false);
                this.setReachHandOnlyVisual(false);
            }
            // The idle branch is the only one that unlocks the peek position, so every cover run
            // must pass through COVER_IDLE to release the gravity override.
            default -> {
                this.unlockPeekPosition();
                this.forceHeadOnlyCover = false;
                this.setTreePeekVisual(false);
                this.setCaveWallPeekVisual(false);
                this.setWindowPeekVisual(false);
                this.setCloseWindowScareVisual(false);
                this.setDoorReachVisual(false);
                this.setReachHandOnlyVisual(false);
                this.setCoverHidden(false);
                this.setCoverVisualStage(COVER_IDLE);
                this.setCoverVisualTicks(0);
            }
        }
    }

    private String coverStageName(int stage) {
        return switch (stage) {
            case COVER_PEEK_HEAD -> "Entering PeekHead";
            case COVER_REACH_HAND -> "Entering ReachHand";
            case COVER_RETREAT_HEAD -> "Retreating: Head";
            case COVER_RETREAT_HAND -> "Retreating: Hand";
            default -> "Idle";
        };
    }

    private boolean shouldUseHeadOnlyPeek() {
        return this.forceHeadOnlyCover || this.isUndergroundHeadOnlyPosition(this.m_20183_());
    }

    /**
     * Does nothing without a player, without a stand spot, or while idle. Side peeks keep their
     * priming yaw.
     */
    private void refreshLockedPeekFacing(Player player) {
        if (player == null || this.coverStandPos == null || !this.isCoverFsmActive()) {
            return;
        }
        if (!this.coverIsSidePeek) {
            this.setPeekYaw(this.yawTo(player.m_20182_()));
        }
    }


    /**
     * True only when there is no forced hold, the stage is 1 or 2, the player is looking, the
     * player lies within about 45.6 degrees of the peek direction (dot above 0.70) from an eye
     * point 1.55 above the feet, and hasWindowLineOfSight passes. tickCoverFsm only calls it
     * outside stage 1, so in practice it applies during the hand reach.
     */
    private boolean coverSpotsPlayer(final Player player, final boolean playerLooking) {
        if(this.forcedSceneHoldTicks > 0) {
            return false;
        }

        if(!playerLooking || !this.isCoverSpotCheckStage()) {
            return false;
        }

        final Vec3 watcherEye = this.m_20182_().m_82520_(0.0D, 1.55D, 0.0D);
        final Vec3 toPlayer = player.m_146892_().m_82546_(watcherEye).m_82541_();
        final Vec3 watcherFacing = Vec3.m_82498_(0.0F, this.getPeekYaw()).m_82541_();
        final boolean playerInFrontOfFace = watcherFacing.m_82526_(toPlayer) > 0.70D;
        final boolean playerLooksThroughOpening = this.hasWindowLineOfSight(player);
        final boolean seen = playerInFrontOfFace && playerLooksThroughOpening;

        if(seen && !this.m_9236_().m_5776_()) {
            PaleWatcherMod.LOGGER.debug("Player Spotted! coverType={} pos={}", this.coverDebugType(), this.m_20183_());
        }

        return seen;
    }

    /**
     * Unlike vanishWithBlackSmoke and vanishSilently, this one leaves forcedWalkReachActive and
     * forceNextEntryReach unchanged. It emits 22 particles 1.3 blocks above the feet before
     * m_146870_.
     */
    private void vanish() {
        if(this.isForcedSceneLocked()) {
            return;
        }

        this.closeDoorReachDoor();
        this.stopRushScream();
        this.setWatcherState(STATE_VANISHING);
        if(this.m_9236_() instanceof final ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123762_, this.m_20185_(), this.m_20186_() + 1.3D, this.m_20189_(), 22, 0.35D, 0.90D, 0.35D, 0.020D);
        }
        this.m_146870_();
    }
    /**
     * Also stops any forced walk reach, then emits two bursts of 38 and 28 particles 1.1 blocks
     * above the feet.
     */
    private void vanishWithBlackSmoke() {
        if(this.isForcedSceneLocked()) {
            return;
        }

        this.forcedWalkReachActive = false;
        this.forceNextEntryReach = false;
        this.closeDoorReachDoor();
        this.stopRushScream();
        this.setWatcherState(STATE_VANISHING);
        if(this.m_9236_() instanceof final ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123765_, this.m_20185_(), this.m_20186_() + 1.1D, this.m_20189_(), 38, 0.45D, 0.80D, 0.45D, 0.030D);
            level.m_8767_(ParticleTypes.f_123755_, this.m_20185_(), this.m_20186_() + 1.1D, this.m_20189_(), 28, 0.40D, 0.65D, 0.40D, 0.025D);
        }
        this.m_146870_();
    }

    /**
     * Same clean-up as vanishWithBlackSmoke without particles. If a forced scene is locked,
     * nothing happens and the entity stays.
     */
    private void vanishSilently() {
        if(this.isForcedSceneLocked()) {
            return;
        }

        this.forcedWalkReachActive = false;
        this.forceNextEntryReach = false;
        this.closeDoorReachDoor();
        this.stopRushScream();
        this.setWatcherState(STATE_VANISHING);
        this.m_146870_();
    }

    private void hideFromLineOfSight() {
        if(this.losHidden || this.isForcedSceneLocked()) {
            return;
        }

        this.losHidden = true;
        this.losHiddenTicks = 0;
        this.losLookAwayTicks = 0;
        this.stalkUnobservedTicks = 0;

        this.rushTicks = 0;
        this.rushCooldown = Math.max(this.rushCooldown, 160);

        this.m_6842_(true);
        this.f_19794_ = true;
        this.setWatcherState(STATE_STALKING);
        this.setHidingVisual(false);
        this.setCoverHidden(true);
        this.setHeadOnlyPeek(false);
        this.setDoorReachVisual(false);
        this.setReachHandOnlyVisual(false);

        this.m_21573_().m_26573_();
        this.m_20334_(0.0D, this.m_20184_().f_82480_, 0.0D);
    }

    private void showAfterLineOfSightBreak(final Player player) {
        final Optional<BlockPos> breakPos = this.findCoverNear(player);
        if(breakPos.isEmpty()) {
            this.vanishSilently();
            return;
        }

        final BlockPos pos = breakPos.get();
        this.m_6842_(false);
        this.f_19794_ = false;
        this.losHidden = false;
        this.losHiddenTicks = 0;
        this.losLookAwayTicks = 0;
        this.stalkUnobservedTicks = 0;
        this.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, this.yawTo(player.m_20182_()), 0.0F);
        this.primeCoverPeek(pos, player.m_20182_());
    }

    /**
     * Allowed only when nothing scripted is running: no forced lock, no close-face timer, door
     * reach idle, cover idle, the plain stalking state, and the hiding, door-reach and hand-only
     * visuals all off.
     */
    private boolean canUseLineOfSightVanish() {
        return !this.isForcedSceneLocked()
            && this.closeFaceTicks == 0
            && this.doorReachState == DOOR_REACH_IDLE
            && !this.isCoverFsmActive()
            && this.getWatcherState() == STATE_STALKING
            && !this.isHidingVisual()
            && !this.isDoorReachVisual()
            && !this.isReachHandOnlyVisual();
    }

    /**
     * Any one of the three markers counts, so ending a scene needs all three reset, as the forced
     * scene ticks do at their end.
     */
    private boolean isForcedSceneLocked() {
        return this.forcedSceneHoldTicks > 0
            || this.isForcedSceneVisual()
            || this.getForcedSceneMode() > 0;
    }

    /**
     * The player counts as looking when their view vector is within about 43.9 degrees (dot above
     * 0.72) of the watcher's chest, which is 0.7 of m_20192_ above the feet, and either m_142582_
     * passes or the sampled sight line crosses only open blocks.
     */
    private boolean isPlayerLooking(final Player player) {
        final Vec3 watcherChest = this.m_20182_().m_82520_(0.0D, this.m_20192_() * 0.70D, 0.0D);
        final Vec3 toWatcher = watcherChest.m_82546_(player.m_146892_()).m_82541_();
        return player.m_20154_().m_82541_().m_82526_(toWatcher) > 0.72D && (player.m_142582_(this) || this.hasWindowLineOfSight(player));
    }

    /**
     * A looser cone of about 58.7 degrees (dot above 0.52) with no sight test. The goal passes it
     * to handleLineOfSightVanish to decide whether direct sight also counts.
     */
    private boolean isPlayerFacing(final Player player) {
        final Vec3 watcherChest = this.m_20182_().m_82520_(0.0D, this.m_20192_() * 0.70D, 0.0D);
        final Vec3 toWatcher = watcherChest.m_82546_(player.m_146892_()).m_82541_();
        return player.m_20154_().m_82541_().m_82526_(toWatcher) > 0.52D;
    }

    private boolean isSafelyBehindPlayerView(final Player player) {
        // Compares only the horizontal directions: the watcher must lie well behind the player's facing.
        final Vec3 playerToWatcher = new Vec3(this.m_20185_() - player.m_20185_(), 0.0D, this.m_20189_() - player.m_20189_());
        final Vec3 playerFacing = player.m_20154_();
        final Vec3 playerFacingFlat = new Vec3(playerFacing.f_82479_, 0.0D, playerFacing.f_82481_);
        if(playerToWatcher.m_82556_() < 0.0001D || playerFacingFlat.m_82556_() < 0.0001D) {
            return false;
        }
        final double dot = playerFacingFlat.m_82541_().m_82526_(playerToWatcher.m_82541_());
        // A dot product of -0.35 or less means more than about 110.5 degrees away from the flat
        // facing. Zero-length vectors, such as the entity directly on the player's column or a
        // player looking straight up or down, count as not behind.
        return dot <= -0.35D;
    }

    private boolean isModelFullyOutsidePlayerView(final Player player) {
        // Samples several points over the model's body, sized by the current visual pose.
        final boolean lowView = this.isCoverFsmActive()
            || this.isHidingVisual()
            || this.isHeadOnlyPeek()
            || this.isTreePeekVisual()
            || this.isWindowPeekVisual();
        // Peek poses are sampled with a 1.0 side radius and a 2.2 height, and full-body poses with
        // 1.95 and 7.65.
        final double radius = lowView ? 1.00D : 1.95D;
        final double topHeight = lowView ? 2.20D : 7.65D;
        final Vec3 playerEye = player.m_146892_();
        final Vec3 playerToWatcherFlat = new Vec3(this.m_20185_() - playerEye.f_82479_, 0.0D, this.m_20189_() - playerEye.f_82481_);
        if(playerToWatcherFlat.m_82556_() < 0.0001D) {
            return false;
        }
        final Vec3 side = new Vec3(-playerToWatcherFlat.f_82481_, 0.0D, playerToWatcherFlat.f_82479_)
            .m_82541_()
            .m_82490_(radius);
        final Vec3 feet = this.m_20182_();
        final Vec3 middle = feet.m_82520_(0.0D, topHeight * 0.50D, 0.0D);
        // The top sample sits topHeight above the feet and the middle sample at half of that. For
        // example, 7.65 puts the top at 7.65 and the middle at 3.825.
        final Vec3[] sampled = new Vec3[]{
            middle,
            feet.m_82520_(0.0D, 0.15D, 0.0D),
            feet.m_82520_(0.0D, topHeight, 0.0D),
            middle.m_82549_(side),
            middle.m_82546_(side)
        };
        final Vec3 facing = player.m_20154_().m_82541_();
        for(final Vec3 point : sampled) {
            final Vec3 playerToPoint = point.m_82546_(playerEye);
            // Every point must be more than about 56.6 degrees away from the full view vector (dot
            // at most 0.55), and a point touching the eye fails. Blocks are not considered, so a
            // wall between them does not count as out of view.
            if(playerToPoint.m_82556_() < 0.0001D || facing.m_82526_(playerToPoint.m_82541_()) > 0.55D) {
                return false;
            }
        }
        return true;
    }

    /**
     * A m_188501_ roll under 0.34 plays BONE_SNAP at volume 2.15 with a pitch from 0.72 to 0.90.
     * The entity then vanishes silently in every case.
     */
    private void abortHiddenNaturalSpawn() {
        if(this.m_9236_() instanceof final ServerLevel level && this.f_19796_.m_188501_() < 0.34F) {
            final float pitch = 0.72F + this.f_19796_.m_188501_() * 0.18F;
            level.m_5594_(null, this.m_20183_(), ModSounds.BONE_SNAP.get(), SoundSource.HOSTILE, 2.15F, pitch);
        }
        this.vanishSilently();
    }

    /**
     * A wide cone of about 77.3 degrees (dot above 0.22) toward a head point 1.55 above the feet,
     * so even a partial turn ends the scare's wait.
     */
    private boolean hasTurnedTowardCloseFace(final Player player) {
        final Vec3 watcherHead = this.m_20182_().m_82520_(0.0D, 1.55D, 0.0D);
        final Vec3 toWatcher = watcherHead.m_82546_(player.m_146892_()).m_82541_();
        return player.m_20154_().m_82541_().m_82526_(toWatcher) > 0.22D;
    }

    /**
     * 57.2957763671875 is 180/π, so the radians from Mth.m_14136_ become degrees, and then 90 is
     * subtracted to match the yaw convention used by m_7678_.
     */
    private float yawTo(final Vec3 target) {
        final double dx = target.f_82479_ - this.m_20185_();
        final double dz = target.f_82481_ - this.m_20189_();
        return (float) (Mth.m_14136_(dz, dx) * 57.2957763671875D) - 90.0F;
    }

    /**
     * Still means m_20184_().m_165925_() below 0.015. The same test gates the behind-spawn scare
     * and the tree cover search.
     */
    private static boolean isStandingStill(final Player player) {
        return player.m_20184_().m_165925_() < 0.015D;
    }

    private boolean isHouseLikeIndoor(final Player player) {
        return this.isHouseLikePosition(player.m_20183_());
    }

    private boolean isConfirmedIndoorForRush(final Player player) {
        final BlockPos feetPos = player.m_20183_();
        // Rejects any position more than 8 below sea level (m_5736_) and any position where the
        // m_45527_ check holds at or one above the position.
        if(feetPos.m_123342_() < this.m_9236_().m_5736_() - 8 || this.m_9236_().m_45527_(feetPos) || this.m_9236_().m_45527_(feetPos.m_7494_())) {
            return false;
        }

        final var belowState = this.m_9236_().m_8055_(feetPos.m_7495_());
        if(!belowState.m_60783_(this.m_9236_(), feetPos.m_7495_(), Direction.UP)) {
            return false;
        }

        // Needs a solid, opaque block somewhere from 2 to 6 blocks above the feet.
        boolean hasSolidRoof = false;
        for(int y = 2; y <= 6; y++) {
            final BlockPos p = feetPos.m_6630_(y);
            if(this.isSolidOpaqueHideBlock(p, this.m_9236_().m_8055_(p))) {
                hasSolidRoof = true;
                break;
            }
        }
        if(!hasSolidRoof) {
            return false;
        }

        // Counts the horizontal sides that have a wall or an opening within reach.
        int walledSides = 0;
        for(final Direction direction : Direction.Plane.HORIZONTAL) {
            boolean walled = false;
            for(int distance = 1; distance <= 4 && !walled; distance++) {
                for(int y = 0; y <= 2 && !walled; y++) {
                    final BlockPos probe = feetPos.m_5484_(direction, distance).m_6630_(y);
                    final var state = this.m_9236_().m_8055_(probe);
                    walled = this.isSolidOpaqueHideBlock(probe, state) || isOpeningBlock(state);
                }
            }
            if(walled) {
                walledSides++;
            }
        }
        // Needs at least two horizontal sides with a solid block or an opening within 4 blocks, at
        // heights 0 to 2.
        return walledSides >= 2;
    }

    /**
     * Rejects only when the spot is both more than 8 below m_5736_ and dim (block light under 7).
     * If m_45527_ is false the spot counts at once; otherwise hasHouseStructureNear decides.
     */
    private boolean isHouseLikePosition(final BlockPos pos) {
        final boolean nearSurface = pos.m_123342_() >= this.m_9236_().m_5736_() - 8;
        final boolean brightEnough = this.m_9236_().m_45517_(LightLayer.BLOCK, pos) >= 7;
        if(!nearSurface && !brightEnough) {
            return false;
        }

        if(!this.m_9236_().m_45527_(pos)) {
            return true;
        }

        return this.hasHouseStructureNear(pos);
    }

    /**
     * Needs m_45527_ false both at the spot and two blocks up, plus the house-structure test.
     */
    private boolean isEnclosedInteriorStand(final BlockPos pos) {
        final boolean roofedAtPos = !this.m_9236_().m_45527_(pos);
        final boolean roofedTwoAbove = !this.m_9236_().m_45527_(pos.m_6630_(2));
        if(!roofedAtPos || !roofedTwoAbove) {
            return false;
        }
        return this.hasHouseStructureNear(pos);
    }

    /**
     * Strict rule: a floor, a solid block 1 to 5 above, and walls or openings on 3 sides within 3
     * blocks at heights 0 to 3. The looser rule at the end accepts 2 walled sides when the floor
     * is there and either the roof or some solid block in the 3x4x3 box 2 to 5 above exists.
     */
    private boolean hasHouseStructureNear(final BlockPos pos) {
        final boolean hasFloor = this.m_9236_().m_8055_(pos.m_7495_())
            .m_60783_(this.m_9236_(), pos.m_7495_(), Direction.UP);

        boolean hasRoofNear = false;
        for(int y = 1; y <= 5; y++) {
            final BlockPos checked = pos.m_6630_(y);
            if(this.isSolidOpaqueHideBlock(checked, this.m_9236_().m_8055_(checked))) {
                hasRoofNear = true;
                break;
            }
        }

        int walledSides = 0;
        for(final Direction direction : Direction.Plane.HORIZONTAL) {
            boolean walled = false;
            for(int distance = 1; distance <= 3 && !walled; distance++) {
                for(int y = 0; y <= 3 && !walled; y++) {
                    final BlockPos probe = pos.m_5484_(direction, distance).m_6630_(y);
                    final var state = this.m_9236_().m_8055_(probe);
                    walled = this.isSolidOpaqueHideBlock(probe, state) || isOpeningBlock(state);
                }
            }
            if(walled) {
                walledSides++;
            }
        }

        if(hasFloor && hasRoofNear && walledSides >= 3) {
            return true;
        }

        // Looser check: any solid block in the area above also counts as cover overhead.
        boolean hasSolidBlockAbove = false;
        final BlockPos nearMin = pos.m_7918_(-1, 2, -1);
        final BlockPos nearMax = pos.m_7918_(1, 5, 1);
        for(final BlockPos checked : BlockPos.m_121940_(nearMin, nearMax)) {
            if(this.isSolidOpaqueHideBlock(checked, this.m_9236_().m_8055_(checked))) {
                hasSolidBlockAbove = true;
                break;
            }
        }

        return hasFloor && (hasRoofNear || hasSolidBlockAbove) && walledSides >= 2;
    }

    /**
     * Samples the segment from the player's eye to 0.65 of m_20192_ above the watcher, at four
     * samples per block and at least 8, skipping both ends. For example, a 5-block gap gives 20
     * samples checked at i = 1 to 19. The first block that is not m_60795_, not m_76170_ fluid,
     * not an opening and not open in collision blocks the line.
     */
    private boolean hasWindowLineOfSight(final Player player) {
        final Vec3 from = player.m_146892_();
        final Vec3 to = this.m_20182_().m_82520_(0.0D, this.m_20192_() * 0.65D, 0.0D);
        final Vec3 delta = to.m_82546_(from);
        final int samples = Math.max(8, Mth.m_14165_(delta.m_82553_() * 4.0D));
        for(int i = 1; i < samples; i++) {
            final Vec3 point = from.m_82549_(delta.m_82490_((double) i / samples));
            final BlockPos blockPos = BlockPos.m_274446_(point);
            final var state = this.m_9236_().m_8055_(blockPos);
            if(state.m_60795_() || state.m_60819_().m_76170_() || isOpeningBlock(state)) {
                continue;
            }
            final var collision = state.m_60812_(this.m_9236_(), blockPos);
            if(collision.m_83281_()) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Clips from eye to eye using ClipContext.Block.COLLIDER and ClipContext.Fluid.NONE. Only a
     * MISS counts as clear, so any collider between them blocks the attack or kill.
     */
    private boolean hasClearAttackLine(final Player player) {
        final Vec3 from = this.m_146892_();
        final Vec3 to = player.m_146892_();
        final HitResult hit = this.m_9236_().m_45547_(new ClipContext(
            from,
            to,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            this
        ));

        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Tries sources in order, and the first present result wins: window cover (house-like
     * interiors only), vertical cover when underground, priority cover next to the entity, tree
     * cover (player standing still), head-peek cover, then a broad scan.
     */
    private Optional<BlockPos> findCoverNear(final Player player) {
        final Optional<BlockPos> windowSpot = this.findWindowCoverNear(player);
        if(windowSpot.isPresent()) {
            return windowSpot;
        }

        // Underground only vertical cover is searched.
        if(this.isUndergroundHeadOnlyPosition(this.m_20183_())) {
            return this.findVerticalCoverNear(player);
        }

        final Optional<BlockPos> priorityCover = this.findPriorityCoverNear(player);
        if(priorityCover.isPresent()) {
            return priorityCover;
        }

        final Optional<BlockPos> treeSpot = this.findTreeCoverNear(player);
        if(treeSpot.isPresent()) {
            return treeSpot;
        }

        final Optional<BlockPos> headSpot = this.findHeadPeekCoverNear(player);
        if(headSpot.isPresent()) {
            return headSpot;
        }

        final BlockPos origin = player.m_20183_();
        final Vec3 playerPos = player.m_20182_();

        // Fallback: scan the area around the player for a stand spot beside a good cover block.
        return BlockPos.m_121990_(origin.m_7918_(-28, -4, -28), origin.m_7918_(28, 5, 28))
            .filter(pos -> pos.m_123331_(origin) > 80.0D && pos.m_123331_(origin) < 1300.0D)
            .filter(this::isGoodCoverBlock)
            .flatMap(wall -> EnumSet.allOf(Direction.class).stream()
                .filter(direction -> direction.m_122434_().m_122479_())
                .map(wall::m_121945_)
                .filter(stand -> canStandAt(this.m_9236_(), stand))
                .filter(stand -> Vec3.m_82512_(stand).m_82554_(playerPos) > 10.0D)
            )
            .min(Comparator.comparingDouble(pos -> this.scoreCover(player, pos)));
    }

    /**
     * Collects stands beside nearby walls and returns the valid one closest to the entity.
     * Right-side candidates are added before left-side ones, which only matters for exact ties.
     */
    private Optional<BlockPos> findPriorityCoverNear(final Player player) {
        final Direction toPlayer = this.directionToward(player.m_20182_());
        final Direction left = toPlayer.m_122427_();
        final Direction right = toPlayer.m_122428_();
        final List<BlockPos> candidates = new ArrayList<>();

        // Underground or in a trench only vertical candidates are used; otherwise lateral ones come first.
        if(this.isUndergroundHeadOnlyPosition(this.m_20183_()) || this.isTrenchEnvironment(toPlayer)) {
            this.addVerticalCoverCandidates(player, candidates, toPlayer, left, right);
        } else {
            this.addLateralCoverCandidates(player, candidates, right);
            this.addLateralCoverCandidates(player, candidates, left);
            this.addVerticalCoverCandidates(player, candidates, toPlayer, left, right);
        }
        return candidates.stream()
            .filter(pos -> this.isValidCoverStand(player, pos))
            .min(Comparator.comparingDouble(pos -> this.m_20182_().m_82557_(Vec3.m_82512_(pos))));
    }

    /**
     * The current block is added as a last candidate, so staying put is allowed when it passes the
     * vertical rules.
     */
    private Optional<BlockPos> findVerticalCoverNear(final Player player) {
        final Direction toPlayer = this.directionToward(player.m_20182_());
        final Direction left = toPlayer.m_122427_();
        final Direction right = toPlayer.m_122428_();
        final List<BlockPos> candidates = new ArrayList<>();
        this.addVerticalCoverCandidates(player, candidates, toPlayer, left, right);
        candidates.add(this.m_20183_());
        return candidates.stream()
            .filter(pos -> this.isValidVerticalCoverStand(player, pos))
            .min(Comparator.comparingDouble(pos -> this.m_20182_().m_82557_(Vec3.m_82512_(pos))));
    }

    /**
     * Horizontal direction to the target, or NORTH when the nearest direction is vertical.
     */
    private Direction directionToward(final Vec3 target) {
        final Vec3 offset = target.m_82546_(this.m_20182_());
        final Direction direction = Direction.m_122366_(offset.f_82479_, 0.0D, offset.f_82481_);
        return direction.m_122434_().m_122479_() ? direction : Direction.NORTH;
    }

    /**
     * A trench needs a solid block 1 to 3 above and walls within 2 blocks on both sides of the
     * line toward the player.
     */
    private boolean isTrenchEnvironment(final Direction toPlayer) {
        final Direction left = toPlayer.m_122427_();
        final Direction right = toPlayer.m_122428_();
        final BlockPos feet = this.m_20183_();
        boolean roof = false;
        for(int y = 1; y <= 3; y++) {
            final BlockPos roofPos = feet.m_6630_(y);
            if(this.isSolidOpaqueHideBlock(roofPos, this.m_9236_().m_8055_(roofPos))) {
                roof = true;
                break;
            }
        }
        return roof && this.hasWallWithin(feet, left, 2) && this.hasWallWithin(feet, right, 2);
    }

    private boolean isUndergroundHeadOnlyPosition(final BlockPos feet) {
        // Needs no sky access, natural rock nearby, and either a low dark spot or an enclosed headroom.
        if(this.m_9236_().m_45527_(feet) || this.m_9236_().m_45527_(feet.m_6630_(2))) {
            return false;
        }
        if(!this.hasNaturalCaveRockNear(feet)) {
            return false;
        }

        // Needs to be more than 4 below sea level and have block light under 10.
        final boolean lowCeiling = feet.m_123342_() < this.m_9236_().m_5736_() - 4
            && this.m_9236_().m_45517_(LightLayer.BLOCK, feet) < 10;
        final boolean enclosedHeadroom = this.hasSolidBlockAboveHead(feet)
            && this.enclosedHorizontalSides(feet) >= 2;
        return lowCeiling || enclosedHeadroom;
    }

    /**
     * Scans a 5x6x5 box around the feet and returns true once three blocks carry either of the two
     * tags.
     */
    private boolean hasNaturalCaveRockNear(final BlockPos feet) {
        int rockHits = 0;
        for(final BlockPos pos : BlockPos.m_121940_(feet.m_7918_(-2, -1, -2), feet.m_7918_(2, 4, 2))) {
            final BlockState state = this.m_9236_().m_8055_(pos);
            if(state.m_204336_(BlockTags.f_13061_) || state.m_204336_(BlockTags.f_13062_)) {
                rockHits++;
                if(rockHits >= 3) {
                    return true;
                }
            }
        }
        return false;
    }

    private int enclosedHorizontalSides(final BlockPos feet) {
        int sides = 0;
        for(final Direction direction : Direction.Plane.HORIZONTAL) {
            if(this.hasWallWithin(feet, direction, 2)) {
                sides++;
            }
        }
        return sides;
    }

    private boolean hasSolidBlockAboveHead(final BlockPos feet) {
        for(int y = 2; y <= 4; y++) {
            final BlockPos roofPos = feet.m_6630_(y);
            if(this.isSolidOpaqueHideBlock(roofPos, this.m_9236_().m_8055_(roofPos))) {
                return true;
            }
        }
        return false;
    }

    private boolean hasWallWithin(final BlockPos feet, final Direction direction, final int maxDistance) {
        for(int distance = 1; distance <= maxDistance; distance++) {
            for(int y = 0; y <= 2; y++) {
                final BlockPos probe = feet.m_5484_(direction, distance).m_6630_(y);
                if(this.isSolidOpaqueHideBlock(probe, this.m_9236_().m_8055_(probe))) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * For each solid block 1 to 7 blocks to one side, adds the block on the far side of it from
     * the player. If the player direction comes out vertical, the side's opposite is used, which
     * puts the stand one block further along that side.
     */
    private void addLateralCoverCandidates(Player player, List<BlockPos> candidates, Direction side) {
        BlockPos home = m_20183_();
        for (int distance = 1; distance <= 7; distance++) {
            BlockPos wallPos = home.m_5484_(side, distance);
            BlockState wallState = m_9236_().m_8055_(wallPos);
            if (!isSolidOpaqueHideBlock(wallPos, wallState)) {
                continue;
            }

            Direction toPlayer = Direction.m_122366_(player.m_20185_() - (wallPos.m_123341_() + 0.5), 0.0, player.m_20189_() - (wallPos.m_123343_() + 0.5));
            if (!toPlayer.m_122434_().m_122479_()) {
                toPlayer = side.m_122424_();
            }

            BlockPos stand = wallPos.m_121945_(toPlayer.m_122424_());
            candidates.add(stand);
        }
    }

    /**
     * Adds the block below each solid neighbour (forward, left, right and back), and the block
     * under the feet when there is solid cover near it.
     */
    private void addVerticalCoverCandidates(Player player, List<BlockPos> candidates, Direction forward, Direction left, Direction right) {
        BlockPos home = m_20183_();
        Direction[] directions = new Direction[]{forward, left, right, forward.m_122424_()};

        for (Direction direction : directions) {
            BlockPos wallPos = home.m_121945_(direction);
            BlockPos stand = wallPos.m_7495_();
            if (isSolidOpaqueHideBlock(wallPos, m_9236_().m_8055_(wallPos))) {
                candidates.add(stand);
            }
        }

        BlockPos under = home.m_7495_();
        if (hasSolidHideBlockNearStand(under)) {
            candidates.add(under);
        }
    }

    /**
     * A stand must be standable, have solid cover within 2 blocks, have headroom if it is tree
     * cover, be reachable along a straight sample line, lie behind the player's flat view, and be
     * hidden from the player's eye.
     */
    private boolean isValidCoverStand(Player player, BlockPos stand) {
        return canStandAt(m_9236_(), stand)
                && hasSolidHideBlockNearStand(stand)
                && (!isTreeCover(stand) || isTreePeekSpaceClear(stand))
                && pathDryRunClear(stand)
                && isOutsidePlayerCameraFrustum(player, stand)
                && hasOccludingCoverFromPlayer(player, stand);
    }

    /**
     * Vertical stands also need a top-face floor, cover overhead or beside, a spot behind the
     * player's view, and more than 10 blocks of distance (100 squared).
     */
    private boolean isValidVerticalCoverStand(Player player, BlockPos stand) {
        return canStandAt(m_9236_(), stand)
                && m_9236_().m_8055_(stand.m_7495_()).m_60783_(m_9236_(), stand.m_7495_(), Direction.UP)
                && (hasSolidBlockAboveHead(stand) || hasSolidHideBlockNearStand(stand))
                && isOutsidePlayerCameraFrustum(player, stand)
                && player.m_20238_(Vec3.m_82512_(stand)) > 100.0;
    }

    /**
     * Behind means more than about 104.5 degrees from the flat look (dot below -0.25). A player
     * looking straight up or down has no flat look, and every spot counts as outside.
     */
    private boolean isOutsidePlayerCameraFrustum(Player player, BlockPos stand) {
        Vec3 toStand = new Vec3(stand.m_123341_() + 0.5 - player.m_20185_(), 0.0, stand.m_123343_() + 0.5 - player.m_20189_());
        if (toStand.m_82556_() < 0.0001) {
            return false;
        }

        Vec3 look = player.m_20154_();
        Vec3 horizontalLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        if (horizontalLook.m_82556_() < 0.0001) {
            return true;
        }

        // Only spots clearly behind the player's horizontal view count as hidden.
        double alignment = horizontalLook.m_82541_().m_82526_(toStand.m_82541_());
        return alignment < -0.25;
    }

    /**
     * Straight samples from 0.7 above the feet to 0.2 above the stand centre, four per block and
     * at least 4. The stand and the block above it are skipped, and each other sample must be open
     * in collision or an opening.
     */
    private boolean pathDryRunClear(BlockPos stand) {
        Vec3 from = m_20182_().m_82520_(0.0, 0.7, 0.0);
        Vec3 to = Vec3.m_82512_(stand).m_82520_(0.0, 0.2, 0.0);

        Vec3 delta = to.m_82546_(from);
        int steps = Math.max(4, Mth.m_14165_(delta.m_82553_() * 4.0));
        for (int i = 1; i < steps; i++) {
            Vec3 point = from.m_82549_(delta.m_82490_(i / (double) steps));
            BlockPos pos = BlockPos.m_274446_(point);
            if (pos.equals(stand) || pos.equals(stand.m_7494_())) {
                continue;
            }

            BlockState state = m_9236_().m_8055_(pos);
            boolean passable = state.m_60812_(m_9236_(), pos).m_83281_() || isOpeningBlock(state);
            if (!passable) {
                return false;
            }
        }
        return true;
    }

    /**
     * True on the first sample from the player's eye toward 1.45 above the stand that hits a solid
     * or closed non-opening block. If none is hit, it falls back to hasSolidHideBlockNearStand, so
     * nearby cover alone also passes.
     */
    private boolean hasOccludingCoverFromPlayer(Player player, BlockPos stand) {
        Vec3 eye = player.m_146892_();
        Vec3 target = Vec3.m_82512_(stand).m_82520_(0.0, 1.45, 0.0);
        Vec3 delta = target.m_82546_(eye);
        int steps = Math.max(8, Mth.m_14165_(delta.m_82553_() * 4.0));

        for (int i = 1; i < steps; i++) {
            Vec3 point = eye.m_82549_(delta.m_82490_(i / (double) steps));
            BlockPos pos = BlockPos.m_274446_(point);
            BlockState state = m_9236_().m_8055_(pos);
            if (isSolidOpaqueHideBlock(pos, state)) {
                return true;
            }
            if (!state.m_60812_(m_9236_(), pos).m_83281_() && !isOpeningBlock(state)) {
                return true;
            }
        }

        return hasSolidHideBlockNearStand(stand);
    }

    /**
     * Only runs while the player stands still. Trunks within squared distance 9 to 1500 (3 to
     * about 38.7 blocks) and within 3 blocks of the player's m_146904_ height give stands that
     * hide the player and are more than 3 blocks away, ranked by scoreTreeCover.
     */
    private Optional<BlockPos> findTreeCoverNear(Player player) {
        if (!isStandingStill(player)) {
            return Optional.empty();
        }

        BlockPos playerPos = player.m_20183_();
        Vec3 playerVec = player.m_20182_();
        return BlockPos.m_121990_(
                playerPos.m_7918_(-30, -4, -30),
                playerPos.m_7918_(30, 6, 30)
        )
                .filter(trunk -> trunk.m_123331_(playerPos) > 9.0 && trunk.m_123331_(playerPos) < 1500.0)
                .filter(trunk -> isNaturalTreeTrunk(trunk) && Math.abs(trunk.m_123342_() - player.m_146904_()) <= 3)
                .flatMap(trunk -> Direction.Plane.HORIZONTAL.m_122557_()
                        .map(trunk::m_121945_)
                        .filter(stand -> canStandAt(m_9236_(), stand))
                        .filter(stand -> isTreeOccludingPlayer(player.m_20182_(), stand))
                        .filter(stand -> Vec3.m_82512_(stand).m_82554_(playerVec) > 3.0))
                .min(Comparator.comparingDouble(stand -> scoreTreeCover(player, stand)));
    }

    /**
     * Only inside house-like spaces. Openings within squared distance 1 to 725 (up to about 26.9
     * blocks) give stands that are standable, near cover, beside an opening and not fully
     * enclosed. The stand closest to 4.5 blocks from the player wins.
     */
    private Optional<BlockPos> findWindowCoverNear(Player player) {
        if (!isHouseLikeIndoor(player)) {
            return Optional.empty();
        }

        BlockPos playerPos = player.m_20183_();
        return BlockPos.m_121990_(
                playerPos.m_7918_(-18, -4, -18),
                playerPos.m_7918_(18, 6, 18)
        )
                .filter(window -> window.m_123331_(playerPos) > 1.0 && window.m_123331_(playerPos) < 725.0)
                .filter(this::isWindowPeekOpeningBlock)
                .flatMap(window -> windowStandPositions(window, player))
                .filter(stand -> canStandAt(m_9236_(), stand))
                .filter(this::hasSolidHideBlockNearStand)
                .filter(this::hasWindowOpeningBesideStand)
                .filter(stand -> !isEnclosedInteriorStand(stand))
                .min(Comparator.comparingDouble(stand -> Math.abs(Vec3.m_82512_(stand).m_82554_(player.m_20182_()) - 4.5)));
    }

    /**
     * Looks for three-high solid columns within squared distance 18 to 900 (about 4.2 to 30
     * blocks) and uses their standable neighbours more than 4 blocks from the player, ranked by
     * scoreHeadPeekCover.
     */
    private Optional<BlockPos> findHeadPeekCoverNear(Player player) {
        BlockPos playerPos = player.m_20183_();
        Vec3 playerVec = player.m_20182_();
        return BlockPos.m_121990_(
                playerPos.m_7918_(-22, -5, -22),
                playerPos.m_7918_(22, 7, 22)
        )
                .filter(pos -> pos.m_123331_(playerPos) > 18.0 && pos.m_123331_(playerPos) < 900.0)
                .filter(this::isTallOrSolidPeekBlock)
                .flatMap(pos -> Direction.Plane.HORIZONTAL.m_122557_()
                        .map(pos::m_121945_)
                        .filter(stand -> canStandAt(m_9236_(), stand))
                        .filter(stand -> Vec3.m_82512_(stand).m_82554_(playerVec) > 4.0))
                .min(Comparator.comparingDouble(stand -> scoreHeadPeekCover(player, stand)));
    }

    /**
     * The side of the window away from the player is tried first, then the other horizontal sides.
     * Each side is checked at two below, one below and level with the window.
     */
    private Stream<BlockPos> windowStandPositions(BlockPos windowPos, Player player) {
        Direction toPlayer = Direction.m_122366_(
                player.m_20185_() - (windowPos.m_123341_() + 0.5),
                0.0,
                player.m_20189_() - (windowPos.m_123343_() + 0.5)
        );
        if (!toPlayer.m_122434_().m_122479_()) {
            toPlayer = Direction.NORTH;
        }

        // The side facing away from the player is tried first.
        List<Direction> directions = new ArrayList<>();
        directions.add(toPlayer.m_122424_());
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (!directions.contains(direction)) {
                directions.add(direction);
            }
        }

        return directions.stream().flatMap(direction -> windowGroundPositions(windowPos.m_121945_(direction)));
    }

    private Stream<BlockPos> windowGroundPositions(BlockPos base) {
        return Stream.of(base.m_6625_(2), base.m_7495_(), base);
    }

    /**
     * Lower is better: distance from an ideal of 24 blocks, plus 1.5 per block of height
     * difference, minus 12 for window cover, plus up to 5 from m_188500_. Example: a stand 20
     * blocks away and 2 higher with no window scores 4 + 3 plus the random part.
     */
    private double scoreCover(Player player, BlockPos stand) {
        double targetDistance = Math.abs(Vec3.m_82512_(stand).m_82554_(player.m_20182_()) - 24.0);
        double heightPenalty = Math.abs(stand.m_123342_() - player.m_146904_()) * 1.5;
        double nearbyWindowBonus = isWindowCover(stand) ? -12.0 : 0.0;
        return targetDistance + heightPenalty + nearbyWindowBonus + f_19796_.m_188500_() * 5.0;
    }

    /**
     * Ideal distance is 10 blocks, with 1.25 per block of height difference. Occlusion weighs 6
     * per unit of trunk offset from the sight line, so trunks that block better win.
     */
    private double scoreTreeCover(Player player, BlockPos stand) {
        double targetDistance = Math.abs(Vec3.m_82512_(stand).m_82554_(player.m_20182_()) - 10.0);
        double heightPenalty = Math.abs(stand.m_123342_() - player.m_146904_()) * 1.25;
        double occlusion = treeOcclusionScore(player.m_20182_(), findAdjacentTreeTrunk(stand), stand);
        return targetDistance + occlusion * 6.0 + heightPenalty + f_19796_.m_188500_() * 3.0;
    }

    /**
     * Ideal distance is 9 blocks, with 1.35 per block of height difference, and 5 points off when
     * m_45527_ is false at the player's block.
     */
    private double scoreHeadPeekCover(Player player, BlockPos stand) {
        double targetDistance = Math.abs(Vec3.m_82512_(stand).m_82554_(player.m_20182_()) - 9.0);
        double heightPenalty = Math.abs(stand.m_123342_() - player.m_146904_()) * 1.35;
        double shelteredBonus = m_9236_().m_45527_(player.m_20183_()) ? 0.0 : -5.0;
        return targetDistance + heightPenalty + shelteredBonus + f_19796_.m_188500_() * 2.5;
    }

    /**
     * Needs the block and the two above it all to be solid, opaque hide blocks.
     */
    private boolean isTallOrSolidPeekBlock(BlockPos pos) {
        for (int offset = 0; offset < 3; offset++) {
            BlockPos check = pos.m_6630_(offset);
            if (!isSolidOpaqueHideBlock(check, m_9236_().m_8055_(check))) {
                return false;
            }
        }
        return true;
    }

    private boolean isHeadPeekCover(BlockPos stand) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (isTallOrSolidPeekBlock(stand.m_121945_(side))) {
                return true;
            }
        }
        return false;
    }

    private boolean isTreeCover(BlockPos stand) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (isNaturalTreeTrunk(stand.m_121945_(side))) {
                return true;
            }
        }
        return false;
    }

    // Picks the best covering side, then the open edge to peek around, and compares it with the player's side.
    private boolean sidePeekMirrored(BlockPos stand, Vec3 playerVec) {
        Direction treeSide = null;
        double bestScore = Double.MAX_VALUE;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos trunk = stand.m_121945_(direction);
            BlockState state = m_9236_().m_8055_(trunk);
            boolean good = coverIsTree
                    ? isNaturalTreeTrunk(trunk)
                    : (!isOpeningBlock(state) && isTallOrSolidPeekBlock(trunk));
            // Tree blockers always qualify. Cave-wall blockers also need an open edge on at least
            // one side to peek around.
            if (good && (coverIsTree
                    || isCavePeekEdgeClear(stand, direction, direction.m_122427_())
                    || isCavePeekEdgeClear(stand, direction, direction.m_122428_()))) {
                double score = treeOcclusionScore(playerVec, trunk, stand);
                if (score < bestScore) {
                    bestScore = score;
                    treeSide = direction;
                }
            }
        }
        if (treeSide == null) {
            return false;
        }

        // A player exactly above or below the stand gives a vertical direction, and the result is
        // then not mirrored.
        Direction playerSide = Direction.m_122366_(playerVec.f_82479_ - (stand.m_123341_() + 0.5), 0.0, playerVec.f_82481_ - (stand.m_123343_() + 0.5));
        if (!playerSide.m_122434_().m_122479_()) {
            return false;
        }

        Direction clockwiseFromTree = treeSide.m_122427_();
        Direction counterClockwiseFromTree = clockwiseFromTree.m_122424_();
        boolean clockwiseOpen = coverIsTree || isCavePeekEdgeClear(stand, treeSide, clockwiseFromTree);
        boolean counterClockwiseOpen = coverIsTree || isCavePeekEdgeClear(stand, treeSide, counterClockwiseFromTree);
        Direction sidePeekDirection;
        if (clockwiseOpen && counterClockwiseOpen) {
            BlockPos trunk = stand.m_121945_(treeSide);
            double clockwiseDistance = Vec3.m_82512_(trunk.m_121945_(clockwiseFromTree)).m_82557_(playerVec);
            double counterClockwiseDistance = Vec3.m_82512_(trunk.m_121945_(counterClockwiseFromTree)).m_82557_(playerVec);
            // When both edges are open, the edge whose block beside the trunk is nearer the player
            // wins, and an exact tie goes to the clockwise edge.
            sidePeekDirection = clockwiseDistance <= counterClockwiseDistance ? clockwiseFromTree : counterClockwiseFromTree;
        } else if (clockwiseOpen) {
            sidePeekDirection = clockwiseFromTree;
        } else if (counterClockwiseOpen) {
            sidePeekDirection = counterClockwiseFromTree;
        } else {
            return false;
        }

        // Mirrored means the chosen peek edge is not the player's side turned clockwise.
        Direction faceSide = playerSide.m_122427_();
        return sidePeekDirection != faceSide;
    }

    /**
     * Both blocks, 1 and 2 above the spot beside the blocker on the edge side, must be open in
     * collision.
     */
    private boolean isCavePeekEdgeClear(BlockPos stand, Direction treeSide, Direction edgeSide) {
        BlockPos trunk = stand.m_121945_(treeSide);
        for (int offset = 1; offset <= 2; offset++) {
            BlockPos surfacePos = trunk.m_121945_(edgeSide).m_6630_(offset);
            if (!m_9236_().m_8055_(surfacePos).m_60812_(m_9236_(), surfacePos).m_83281_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Under 0.72 means the trunk's centre lies less than 0.72 blocks from the player-to-stand
     * line, with no behind-the-stand penalty.
     */
    private boolean isTreeOccludingPlayer(Vec3 playerVec, BlockPos stand) {
        BlockPos treeTrunk = findAdjacentTreeTrunk(stand);
        return treeOcclusionScore(playerVec, treeTrunk, stand) < 0.72;
    }

    /**
     * Uses the same blocker rule as sidePeekMirrored and passes when any adjacent blocker still
     * scores under 0.72. Without a stand spot it returns false.
     */
    private boolean isSidePeekStillOccluded(Player player) {
        if (coverStandPos == null) {
            return false;
        }

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos check = coverStandPos.m_121945_(direction);
            BlockState state = m_9236_().m_8055_(check);
            boolean blocker = coverIsTree
                    ? isNaturalTreeTrunk(check)
                    : (!isOpeningBlock(state) && isTallOrSolidPeekBlock(check));
            if (blocker && treeOcclusionScore(player.m_20182_(), check, coverStandPos) < 0.72) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always true within 6 blocks and always false beyond 8. In between it is true only when the
     * player's horizontal velocity reaches 0.05 (0.0025 squared) and points within about 54.5
     * degrees of straight at the entity (dot above 0.58).
     */
    private boolean shouldRetreatFromApproachingPlayer(Player player) {
        double distanceSqr = m_20280_(player);
        if (distanceSqr <= SIDE_PEEK_PROXIMITY_RETREAT_DISTANCE_SQR) {
            return true;
        }
        if (distanceSqr > SIDE_PEEK_APPROACH_DISTANCE_SQR) {
            return false;
        }

        Vec3 playerVelocity = player.m_20184_().m_82542_(1.0, 0.0, 1.0);
        Vec3 toMonster = m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        if (playerVelocity.m_82556_() < 0.0025 || toMonster.m_82556_() < 0.0001) {
            return false;
        }

        return playerVelocity.m_82541_().m_82526_(toMonster.m_82541_()) > 0.58;
    }

    // Horizontal distance from the trunk to the player-to-stand line; a trunk not closer than the stand adds a penalty.
    private double treeOcclusionScore(Vec3 playerVec, BlockPos treeTrunk, BlockPos stand) {
        if (treeTrunk == null) {
            return 99.0;
        }

        Vec3 player = new Vec3(playerVec.f_82479_, 0.0, playerVec.f_82481_);
        Vec3 tree = new Vec3(treeTrunk.m_123341_() + 0.5, 0.0, treeTrunk.m_123343_() + 0.5);
        Vec3 standVec = new Vec3(stand.m_123341_() + 0.5, 0.0, stand.m_123343_() + 0.5);
        Vec3 playerToStand = standVec.m_82546_(player);
        Vec3 playerToTree = tree.m_82546_(player);
        double standLengthSqr = playerToStand.m_82556_();
        if (standLengthSqr < 0.0001) {
            return 99.0;
        }

        // Worked example with centres: player (0, 0), stand (10, 0), trunk (5, 1). The projection
        // is 50 / 100 = 0.5, the nearest line point is (5, 0), the line distance is 1, and the
        // trunk is closer than the stand, so the score is 1.0, which is not under 0.72.
        double projection = Mth.m_14008_(playerToTree.m_82526_(playerToStand) / standLengthSqr, 0.0, 1.0);
        double lineDistance = tree.m_82554_(player.m_82549_(playerToStand.m_82490_(projection)));
        double playerToTreeDistance = tree.m_82557_(player);
        double playerToStandDistance = standVec.m_82557_(player);
        return lineDistance + (playerToTreeDistance < playerToStandDistance ? 0.0 : 4.0);
    }

    /**
     * Returns the first natural trunk in the horizontal direction order, or null.
     * treeOcclusionScore turns a null into 99.
     */
    private BlockPos findAdjacentTreeTrunk(BlockPos stand) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos treePos = stand.m_121945_(direction);
            if (isNaturalTreeTrunk(treePos)) {
                return treePos;
            }
        }
        return null;
    }

    /**
     * Blocks 2 and 3 above the stand must be open in collision or carry the tag hasNearbyLeaves
     * looks for.
     */
    private boolean isTreePeekSpaceClear(BlockPos stand) {
        for (int offset = 2; offset <= 3; offset++) {
            BlockPos airPos = stand.m_6630_(offset);
            BlockState state = m_9236_().m_8055_(airPos);
            if (!state.m_60812_(m_9236_(), airPos).m_83281_()
                    && !state.m_204336_(BlockTags.f_13035_)) {
                return false;
            }
        }
        return true;
    }

    private boolean isGoodCoverBlock(BlockPos pos) {
        BlockState state = m_9236_().m_8055_(pos);
        return isNaturalTreeTrunk(pos)
                || isSolidOpaqueHideBlock(pos, state);
    }

    /**
     * A trunk carries the BlockTags.f_13106_ tag, has a hasNearbyLeaves match nearby, and is part
     * of a column of at least three tagged blocks.
     */
    private boolean isNaturalTreeTrunk(BlockPos pos) {
        return m_9236_().m_8055_(pos).m_204336_(BlockTags.f_13106_) && hasNearbyLeaves(pos) && hasTallTreeColumn(pos);
    }

    /**
     * Counts unbroken tagged blocks up to 5 above and 2 below, plus the block itself. For example,
     * one tagged block above and one below gives 3, which passes.
     */
    private boolean hasTallTreeColumn(BlockPos trunkPos) {
        int logCount = 1;
        for (int offset = 1; offset <= 5; offset++) {
            if (m_9236_().m_8055_(trunkPos.m_6630_(offset)).m_204336_(BlockTags.f_13106_)) {
                logCount++;
                continue;
            }
            break;
        }

        for (int offset = 1; offset <= 2; offset++) {
            if (m_9236_().m_8055_(trunkPos.m_6625_(offset)).m_204336_(BlockTags.f_13106_)) {
                logCount++;
                continue;
            }
            break;
        }

        return logCount >= 3;
    }

    /**
     * Searches a 5x7x5 box from trunk height up to 6 blocks above.
     */
    private boolean hasNearbyLeaves(BlockPos trunkPos) {
        for (BlockPos check : BlockPos.m_121940_(trunkPos.m_7918_(-2, 0, -2), trunkPos.m_7918_(2, 6, 2))) {
            if (m_9236_().m_8055_(check).m_204336_(BlockTags.f_13035_)) {
                return true;
            }
        }
        return false;
    }

    private boolean isWindowCover(BlockPos stand) {
        if (!hasSolidHideBlockNearStand(stand)) {
            return false;
        }
        return hasWindowOpeningBesideStand(stand);
    }

    /**
     * Searches a 5x3x5 box 1 to 3 blocks above the stand and skips only the four corner columns,
     * where the Manhattan distance of 4 exceeds 3.
     */
    private boolean hasWindowOpeningBesideStand(BlockPos stand) {
        for (BlockPos check : BlockPos.m_121940_(stand.m_7918_(-2, 1, -2), stand.m_7918_(2, 3, 2))) {
            if (Math.abs(check.m_123341_() - stand.m_123341_()) + Math.abs(check.m_123343_() - stand.m_123343_()) > 3) {
                continue;
            }
            if (isWindowPeekOpeningBlock(check)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks 4 directions × 2 distances × 4 heights, 32 blocks in all, and returns true on the
     * first solid hide block.
     */
    private boolean hasSolidHideBlockNearStand(BlockPos stand) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int distance = 1; distance <= 2; distance++) {
                BlockPos base = stand.m_5484_(direction, distance);
                for (int height = 0; height <= 3; height++) {
                    BlockPos check = base.m_6630_(height);
                    if (isSolidOpaqueHideBlock(check, m_9236_().m_8055_(check))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The block must pass m_60796_, have a closed collision shape, lack the tag hasNearbyLeaves
     * matches, not be an opening, and not be one of the three excluded Blocks.
     */
    private boolean isSolidOpaqueHideBlock(BlockPos pos, BlockState state) {
        return state.m_60796_(m_9236_(), pos)
                && !state.m_60812_(m_9236_(), pos).m_83281_()
                && !state.m_204336_(BlockTags.f_13035_)
                && !isOpeningBlock(state)
                && !state.m_60713_(Blocks.f_50126_)
                && !state.m_60713_(Blocks.f_50354_)
                && !state.m_60713_(Blocks.f_50568_);
    }


    /**
     * Glass panes and blocks, iron bars, the two tags, and any DoorBlock count as openings.
     * Openings are treated as see-through by the sight tests.
     */
    private static boolean isOpeningBlock(BlockState state) {
        return isGlassLikeOpeningBlock(state)
                || state.m_204336_(BlockTags.f_13039_)
                || state.m_204336_(BlockTags.f_13055_)
                || state.m_60734_() instanceof DoorBlock;
    }

    /**
     * Glass-like blocks always qualify. A block with the f_13039_ tag qualifies only when a
     * horizontal run of openings ends at a solid wall within 4 blocks on at least one side, and
     * there is a solid block directly above or below it.
     */
    private boolean isWindowPeekOpeningBlock(BlockPos pos) {
        BlockState state = this.m_9236_().m_8055_(pos);
        if (isGlassLikeOpeningBlock(state)) {
            return true;
        }

        if (!state.m_204336_(BlockTags.f_13039_)) {
            return false;
        }

        // Count horizontal directions where the opening run ends in a solid wall block
        int wallSides = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            // Openings in the run are stepped over. The first other block ends the scan in that
            // direction and counts only if it is solid.
            for (int distance = 1; distance <= 4; distance++) {
                BlockPos probe = pos.m_5484_(direction, distance);
                BlockState probeState = this.m_9236_().m_8055_(probe);
                if (probeState.m_204336_(BlockTags.f_13039_) || isGlassLikeOpeningBlock(probeState)) {
                    continue;
                }

                if (isSolidOpaqueHideBlock(probe, probeState)) {
                    wallSides++;
                }
                break;
            }
        }

        boolean verticalWall = isSolidOpaqueHideBlock(pos.m_7494_(), this.m_9236_().m_8055_(pos.m_7494_()))
                || isSolidOpaqueHideBlock(pos.m_7495_(), this.m_9236_().m_8055_(pos.m_7495_()));
        return wallSides >= 1 && verticalWall;
    }

    private static boolean isGlassLikeOpeningBlock(BlockState state) {
        return state.m_60734_() instanceof AbstractGlassBlock
                || state.m_60734_() instanceof IronBarsBlock;
    }

    private boolean isCoverPeekMode() {
        return this.coverIsWindow || this.coverIsTree || this.coverIsHeadPeek;
    }

    /**
     * Window wins over tree, and tree over wall, when several flags are set. The result is used
     * only in debug logs.
     */
    private String coverDebugType() {
        if (this.coverIsWindow) {
            return "window";
        }
        if (this.coverIsTree) {
            return "tree";
        }
        if (this.coverIsHeadPeek) {
            return "wall";
        }
        return "none";
    }

    /**
     * Runs only when the cooldown has expired, the player is not looking, the player is confirmed
     * indoors, and the level is a ServerLevel. Among closed doors in the 7x5x7 box whose lower
     * half is within about 4.24 blocks (18 squared), it scores 1.2 × own squared distance plus
     * 0.45 × player squared distance, and subtracts 8 for doors near the line to the player. The
     * lowest score is opened, the cooldown starts, and an indoor door-reach scene is attempted.
     */
    private void tryOpenDoorToward(Player player) {
        if (this.doorInteractCooldown > 0 || isPlayerLooking(player) || !isConfirmedIndoorForRush(player) || !(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        BlockPos origin = this.m_20183_();
        BlockPos bestDoor = null;
        BlockState bestState = null;
        double bestScore = Double.MAX_VALUE;

        for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-3, -1, -3), origin.m_7918_(3, 3, 3))) {
            BlockState state = level.m_8055_(pos);
            if (!isClosedDoor(state)) {
                continue;
            }

            BlockPos lowerPos = lowerDoorPos(level, pos, state);
            BlockState lowerState = level.m_8055_(lowerPos);
            if (!isClosedDoor(lowerState)) {
                continue;
            }

            Vec3 doorCenter = Vec3.m_82512_(lowerPos);
            double mobDistanceSqr = doorCenter.m_82557_(this.m_20182_());
            if (mobDistanceSqr > 18.0D) {
                continue;
            }

            double score = mobDistanceSqr * 1.2D + doorCenter.m_82557_(player.m_20182_()) * 0.45D;
            if (isDoorBetweenTarget(lowerPos, player)) {
                score -= 8.0D;
            }
            if (score < bestScore) {
                bestScore = score;
                bestDoor = lowerPos.m_7949_();
                bestState = lowerState;
            }
        }

        if (bestDoor != null && bestState != null && bestState.m_60734_() instanceof DoorBlock doorBlock) {
            doorBlock.m_153165_(this, level, bestState, bestDoor, true);
            this.doorInteractCooldown = DOOR_INTERACT_INTERVAL;
            beginDoorReachScene(level, bestDoor, player);
            PaleWatcherMod.LOGGER.debug("Pale Watcher opened door at {} while chasing {}", bestDoor, player.m_36316_().getName());
            // A m_188501_ roll under 0.03 adds an extra sound at the door.
            if (this.f_19796_.m_188501_() < 0.03F) {
                level.m_5594_(null, bestDoor, SoundEvents.f_12599_, SoundSource.HOSTILE, 0.75F, 0.48F);
            }
        }
    }

    /**
     * Considers any door, open or closed, in a 41x12x41 box around the player, and weighs squared
     * distance 0.65 to the player and 0.35 to the entity.
     */
    private Optional<BlockPos> findEntryDoorNear(Player player) {
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return Optional.empty();
        }

        BlockPos origin = player.m_20183_();
        BlockPos bestDoor = null;
        double bestScore = Double.MAX_VALUE;

        for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-20, -5, -20), origin.m_7918_(20, 6, 20))) {
            BlockState state = level.m_8055_(pos);
            if (!(state.m_60734_() instanceof DoorBlock)) {
                continue;
            }

            BlockPos lowerPos = lowerDoorPos(level, pos, state);
            BlockState lowerState = level.m_8055_(lowerPos);
            if (!(lowerState.m_60734_() instanceof DoorBlock)) {
                continue;
            }

            double score = Vec3.m_82512_(lowerPos).m_82557_(player.m_20182_()) * 0.65D
                    + Vec3.m_82512_(lowerPos).m_82557_(this.m_20182_()) * 0.35D;
            if (score < bestScore) {
                bestScore = score;
                bestDoor = lowerPos.m_7949_();
            }
        }

        return Optional.ofNullable(bestDoor);
    }

    /**
     * Only doors near the line toward the player, within 16 blocks of the player (256 squared) and
     * 32 of the entity (1024 squared), weighted 0.7 to 0.3.
     */
    private Optional<BlockPos> findRushEntryDoorNear(Player player) {
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return Optional.empty();
        }

        BlockPos origin = player.m_20183_();
        BlockPos bestDoor = null;
        double bestScore = Double.MAX_VALUE;

        for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-16, -4, -16), origin.m_7918_(16, 5, 16))) {
            BlockState state = level.m_8055_(pos);
            if (!(state.m_60734_() instanceof DoorBlock)) {
                continue;
            }

            BlockPos lowerPos = lowerDoorPos(level, pos, state);
            BlockState lowerState = level.m_8055_(lowerPos);
            if (!(lowerState.m_60734_() instanceof DoorBlock) || !isDoorBetweenTarget(lowerPos, player)) {
                continue;
            }

            Vec3 doorCenter = Vec3.m_82512_(lowerPos);
            double distFromTargetSqr = doorCenter.m_82557_(player.m_20182_());
            double distFromSelfSqr = doorCenter.m_82557_(this.m_20182_());
            if (distFromTargetSqr > 256.0D || distFromSelfSqr > 1024.0D) {
                continue;
            }

            double score = distFromTargetSqr * 0.7D + distFromSelfSqr * 0.3D;
            if (score < bestScore) {
                bestScore = score;
                bestDoor = lowerPos.m_7949_();
            }
        }

        return Optional.ofNullable(bestDoor);
    }

    /**
     * Stays true once an approach is active. Otherwise it needs a house-like player, no clear
     * attack line and a door found, and as a side effect it stores that door in entryDoorPos.
     */
    private boolean shouldStartRushDoorApproach(Player player) {
        if (this.rushDoorApproachActive) {
            return true;
        }

        if (!isHouseLikeIndoor(player) || hasClearAttackLine(player)) {
            return false;
        }

        Optional<BlockPos> door = findRushEntryDoorNear(player);
        if (door.isEmpty()) {
            return false;
        }

        this.entryDoorPos = door.get();
        return true;
    }

    /**
     * Opens only a closed lower half that carries the f_61446_ property. Open doors and non-doors
     * are left alone.
     */
    private void openDoorAt(BlockPos doorPos) {
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        BlockPos lowerPos = lowerDoorPos(level, doorPos, level.m_8055_(doorPos));
        BlockState lowerState = level.m_8055_(lowerPos);
        if (lowerState.m_60734_() instanceof DoorBlock doorBlock
                && lowerState.m_61138_(BlockStateProperties.f_61446_)
                && !lowerState.m_61143_(BlockStateProperties.f_61446_)) {
            doorBlock.m_153165_(this, level, lowerState, lowerPos, true);
        }
    }

    /**
     * Checks the lower half, so passing either half of a door works. A null position returns
     * false.
     */
    private boolean isDoorOpenAt(BlockPos pos) {
        if (pos == null) {
            return false;
        }

        BlockState state = this.m_9236_().m_8055_(pos);
        BlockPos lowerPos = lowerDoorPos(this.m_9236_(), pos, state);
        BlockState lowerState = this.m_9236_().m_8055_(lowerPos);
        return lowerState.m_60734_() instanceof DoorBlock
                && lowerState.m_61138_(BlockStateProperties.f_61446_)
                && lowerState.m_61143_(BlockStateProperties.f_61446_);
    }

    /**
     * Places the entity like beginDoorReachScene, but does not require an open door and uses no
     * hand reach. It starts a stage-1 peek that tickCoverFsm drives, because no forced scene is
     * held. Rushes are blocked for 200 ticks.
     */
    private boolean beginDoorPeekScene(ServerLevel level, BlockPos doorPos, Player player) {
        if (!isHouseLikeIndoor(player)) {
            return false;
        }

        BlockPos stand = findDoorReachStand(level, doorPos, player)
                .orElseGet(() -> fallbackDoorReachStand(doorPos, player));
        this.entryApproachTicks = 0;
        this.m_6842_(false);
        this.f_19794_ = false;
        this.m_7678_(stand.m_123341_() + 0.5D, stand.m_123342_(), stand.m_123343_() + 0.5D, yawTo(player.m_20182_()), 0.0F);
        this.lockPeekPosition();
        this.coverStandPos = stand;
        this.doorReachDoorPos = doorPos.m_7949_();
        this.coverIsWindow = true;
        this.coverIsHeadPeek = false;
        this.coverIsTree = false;
        this.coverIsSidePeek = false;
        this.coverUsesHandReach = false;
        this.doorReachState = DOOR_REACH_ACTIVE;
        this.doorReachDespawning = false;
        this.setFastCoverRetreat(false);
        this.coverPeekTicks = 0;
        this.coverHideTicks = 0;
        this.peekLookTicks = 0;
        this.vanishAfterCoverHide = false;
        this.rushTicks = 0;
        this.rushCooldown = 200;
        this.setPeekYaw(yawTo(player.m_20182_()));
        this.enterCoverStage(COVER_PEEK_HEAD);
        this.m_21573_().m_26573_();
        this.m_20334_(0.0D, this.m_20184_().f_82480_, 0.0D);
        return true;
    }

    private static boolean isClosedDoor(BlockState state) {
        return state.m_60734_() instanceof DoorBlock
                && state.m_61138_(BlockStateProperties.f_61446_)
                && !state.m_61143_(BlockStateProperties.f_61446_);
    }

    /**
     * Steps down one block only for an upper half with a door below it. Any other state, including
     * non-doors, returns pos unchanged.
     */
    private static BlockPos lowerDoorPos(Level level, BlockPos pos, BlockState state) {
        if (state.m_61138_(BlockStateProperties.f_61401_)
                && state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.UPPER
                && level.m_8055_(pos.m_7495_()).m_60734_() instanceof DoorBlock) {
            return pos.m_7495_();
        }

        return pos;
    }

    // A door counts as in the way when it lies within 3 blocks of the segment towards the target
    private boolean isDoorBetweenTarget(BlockPos doorPos, Player target) {
        Vec3 self = this.m_20182_();
        Vec3 toTarget = target.m_20182_().m_82546_(self);
        double lenSq = toTarget.m_82556_();
        if (lenSq < 0.01D) {
            return false;
        }

        Vec3 doorCenter = Vec3.m_82512_(doorPos);
        // Example: entity at (0, 0, 0), target at (10, 0, 0), door centre at (5, 0, 2). The
        // projection is 0.5, the nearest point is (5, 0, 0), and the squared distance is 4 < 9, so
        // the door is in the way.
        double projection = doorCenter.m_82546_(self).m_82526_(toTarget) / lenSq;
        Vec3 nearestPointToDoor = self.m_82549_(toTarget.m_82490_(Mth.m_14008_(projection, 0.0D, 1.0D)));
        return doorCenter.m_82557_(nearestPointToDoor) < 9.0D;
    }

    private void playRushStepSound() {
        if (this.stepSoundCooldown > 0 || this.m_9236_().m_5776_()) {
            return;
        }

        playSurfaceStepSound(3.4F, 0.55F);
        this.stepSoundCooldown = RUSH_SOUND_INTERVAL;
    }

    /**
     * Needs m_20096_, and is skipped when m_26572_ is false and the horizontal speed squared is
     * under 0.002.
     */
    private void playWalkStepSound() {
        if (this.walkSoundCooldown > 0 || this.m_9236_().m_5776_() || !this.m_20096_()) {
            return;
        }

        if (!this.m_21573_().m_26572_() && this.m_20184_().m_165925_() < 0.002D) {
            return;
        }

        playSurfaceStepSound(2.0F, 0.62F);
        this.walkSoundCooldown = WALK_SOUND_INTERVAL;
    }

    /**
     * Moves 0.18 blocks horizontally toward the door centre on each call while the m_165925_ of
     * the offset is above 0.64 (0.8 squared). A step sound plays when the counter is a multiple of
     * 7 before it is decremented. Returns true while counting down, and false on the last call,
     * after placing the entity at the door centre and clearing the hidden pair.
     */
    private boolean tickInvisibleDoorApproach(BlockPos doorPos, Player player) {
        if (this.entryApproachTicks <= 0) {
            this.entryApproachTicks = 42 + this.f_19796_.m_188503_(25);
        }

        this.m_6842_(true);
        this.f_19794_ = true;
        this.setHidingVisual(false);
        this.setCoverHidden(true);
        this.setDoorReachVisual(false);
        this.setReachHandOnlyVisual(false);
        this.m_21573_().m_26573_();

        Vec3 doorTarget = Vec3.m_82512_(doorPos);
        Vec3 toDoor = doorTarget.m_82546_(this.m_20182_());
        if (toDoor.m_165925_() > 0.64D) {
            Vec3 step = new Vec3(toDoor.f_82479_, 0.0D, toDoor.f_82481_).m_82541_().m_82490_(0.18D);
            this.m_7678_(this.m_20185_() + step.f_82479_, this.m_20186_(), this.m_20189_() + step.f_82481_, yawTo(player.m_20182_()), 0.0F);
        }

        if ((this.entryApproachTicks % 7) == 0) {
            playApproachStepSound(this.m_20183_());
        }

        this.entryApproachTicks--;
        if (this.entryApproachTicks > 0) {
            return true;
        }

        this.m_6842_(false);
        this.f_19794_ = false;
        this.setCoverHidden(false);
        this.m_7678_(doorTarget.f_82479_, doorPos.m_123342_(), doorTarget.f_82481_, yawTo(player.m_20182_()), 0.0F);
        return false;
    }

    /**
     * The sound comes from the block below the feet, and nothing plays when that block is
     * m_60795_.
     */
    private void playSurfaceStepSound(float volume, float pitch) {
        BlockPos soundPos = this.m_20183_().m_7495_();
        BlockState state = this.m_9236_().m_8055_(soundPos);
        if (state.m_60795_()) {
            return;
        }

        SoundType soundType = state.getSoundType(this.m_9236_(), soundPos, this);
        this.m_9236_().m_5594_(null, soundPos, soundType.m_56776_(), SoundSource.HOSTILE, soundType.m_56773_() * volume, soundType.m_56774_() * pitch);
    }

    /**
     * Shares walkSoundCooldown with playWalkStepSound and sets it to 7, so the two cannot overlap.
     */
    private void playApproachStepSound(BlockPos feetPos) {
        if (this.walkSoundCooldown > 0 || this.m_9236_().m_5776_()) {
            return;
        }

        BlockPos soundPos = feetPos.m_7495_();
        BlockState state = this.m_9236_().m_8055_(soundPos);
        if (state.m_60795_()) {
            return;
        }

        SoundType soundType = state.getSoundType(this.m_9236_(), soundPos, this);
        this.m_9236_().m_5594_(
                null,
                soundPos,
                soundType.m_56776_(),
                SoundSource.HOSTILE,
                soundType.m_56773_() * 2.45F,
                soundType.m_56774_() * 0.58F
        );
        this.walkSoundCooldown = 7;
    }

    /**
     * Only in STATE_RUSHING with a clear attack line. Plays two sounds at the player and deals
     * Float.MAX_VALUE damage from m_269291_().m_269333_(this). If m_6084_ still holds afterwards,
     * it also sets m_21153_(0.0F) and calls m_6667_. It ends with vanishWithBlackSmoke and returns
     * true.
     */
    private boolean tryCaughtKill(Player player) {
        if (this.m_9236_().m_5776_() || this.getWatcherState() != STATE_RUSHING || !hasClearAttackLine(player)) {
            return false;
        }

        this.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_215771_, SoundSource.HOSTILE, 3.4F, 0.55F);
        this.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11880_, SoundSource.HOSTILE, 2.8F, 0.35F);
        DamageSource dealt = this.m_269291_().m_269333_(this);
        player.m_6469_(dealt, Float.MAX_VALUE);
        if (player.m_6084_()) {
            player.m_21153_(0.0F);
            player.m_6667_(dealt);
        }
        this.vanishWithBlackSmoke();
        return true;
    }

    /**
     * Samples a strip three wide (offsets -0.42, 0 and 0.42) at distances 0.45, 0.8, 1.15 and 1.5,
     * at heights 0 to 2. It breaks each non-air block with closed collision that is not m_155947_
     * and whose m_60800_ is not negative. The HashSet skips blocks already visited, the scan stops
     * after the first distance band that broke something, and a 5-tick cooldown follows.
     */
    private boolean breakRushObstacle(Player player) {
        if (!(this.m_9236_() instanceof ServerLevel level) || this.rushBreakCooldown > 0) {
            return false;
        }

        Vec3 toPlayer = player.m_20182_().m_82546_(this.m_20182_());
        Vec3 flatDir = new Vec3(toPlayer.f_82479_, 0.0D, toPlayer.f_82481_);
        if (flatDir.m_82556_() < 0.01D) {
            return false;
        }

        Vec3 forward = flatDir.m_82541_();
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        boolean brokeAny = false;
        HashSet<BlockPos> checked = new HashSet<>();

        for (double dist = 0.45D; dist <= 1.75D; dist += 0.35D) {
            for (double side : new double[] {-0.42D, 0.0D, 0.42D}) {
                Vec3 sample = this.m_20182_().m_82549_(forward.m_82490_(dist)).m_82549_(right.m_82490_(side));
                BlockPos base = BlockPos.m_274561_(sample.f_82479_, this.m_20186_(), sample.f_82481_);
                for (int y = 0; y <= 2; y++) {
                    BlockPos obstaclePos = base.m_6630_(y);
                    if (!checked.add(obstaclePos)) {
                        continue;
                    }

                    BlockState state = level.m_8055_(obstaclePos);
                    if (state.m_60795_()
                            || state.m_60812_(level, obstaclePos).m_83281_()
                            || state.m_155947_()
                            || state.m_60800_(level, obstaclePos) < 0.0F) {
                        continue;
                    }

                    level.m_46953_(obstaclePos, true, this);
                    brokeAny = true;
                }
            }
            if (brokeAny) {
                break;
            }
        }

        if (brokeAny) {
            this.rushBreakCooldown = 5;
        }
        return brokeAny;
    }

    /**
     * Same strip at distances 0.35, 0.7, 1.05 and 1.4, but only blocks carrying the trunk or leaf
     * tag are broken. It has no cooldown and does not stop early.
     */
    private void breakRushVegetation(Player player) {
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        Vec3 toPlayer = player.m_20182_().m_82546_(this.m_20182_());
        Vec3 flatDir = new Vec3(toPlayer.f_82479_, 0.0D, toPlayer.f_82481_);
        if (flatDir.m_82556_() < 0.01D) {
            return;
        }

        Vec3 forward = flatDir.m_82541_();
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        HashSet<BlockPos> checked = new HashSet<>();

        for (double dist = 0.35D; dist <= 1.6D; dist += 0.35D) {
            for (double side : new double[] {-0.42D, 0.0D, 0.42D}) {
                Vec3 sample = this.m_20182_().m_82549_(forward.m_82490_(dist)).m_82549_(right.m_82490_(side));
                BlockPos base = BlockPos.m_274561_(sample.f_82479_, this.m_20186_(), sample.f_82481_);
                for (int y = 0; y <= 2; y++) {
                    BlockPos vegetationPos = base.m_6630_(y);
                    if (!checked.add(vegetationPos)) {
                        continue;
                    }

                    BlockState state = level.m_8055_(vegetationPos);
                    if (!(state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13035_))
                            || state.m_155947_()
                            || state.m_60800_(level, vegetationPos) < 0.0F) {
                        continue;
                    }

                    level.m_46953_(vegetationPos, false, this);
                }
            }
        }
    }

    /**
     * Turns a rush into an indoor door approach. With no door it follows the player at 0.9;
     * otherwise it walks to the stand at 1.05, after 140 approach ticks it is placed there
     * directly, it waits while watched, then opens the door and starts a door-reach scene. Returns
     * false only when no approach is active or can be started, after clearing the approach fields
     * and indoorStalker.
     */
    private boolean transitionRushToDoorReach(Player target) {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }
        if (!this.rushDoorApproachActive && !this.shouldStartRushDoorApproach(target)) {
            this.rushDoorApproachActive = false;
            this.rushDoorApproachTicks = 0;
            this.rushDoorSearchCooldown = 0;
            this.entryDoorPos = null;
            this.indoorStalker = false;
            return false;
        }

        this.rushDoorApproachActive = true;
        this.forcedRushPending = false;
        this.indoorStalker = true;
        this.chaseDecisionMade = true;
        this.willChase = false;
        // Keeps the rush state alive for at least 240 more ticks, so the goal keeps routing
        // through continueRush while the door approach runs.
        this.rushTicks = Math.max(this.rushTicks, 240);
        this.rushCooldown = Math.max(this.rushCooldown, 240);
        this.setWatcherState(STATE_RUSHING);
        this.m_6842_(false);
        this.f_19794_ = false;
        this.setHidingVisual(false);
        this.setCoverHidden(false);

        // The stored door stays in use while it is still a DoorBlock within 32 blocks of the
        // target (1024 squared).
        boolean stillValidDoor = this.entryDoorPos != null
                && serverLevel.m_8055_(this.entryDoorPos).m_60734_() instanceof DoorBlock
                && Vec3.m_82512_(this.entryDoorPos).m_82557_(target.m_20182_()) <= 32.0 * 32.0;
        if (!stillValidDoor) {
            this.entryDoorPos = null;
            // A new search runs only when the cooldown is zero, and then it is set to 6, so a lost
            // door is searched for at most once every 7 calls.
            if (this.rushDoorSearchCooldown > 0) {
                this.rushDoorSearchCooldown--;
            } else {
                this.entryDoorPos = this.findRushEntryDoorNear(target).orElse(null);
                this.rushDoorSearchCooldown = 6;
            }
        }

        if (this.entryDoorPos == null) {
            this.rushDoorApproachTicks++;
            this.m_21573_().m_5624_(target, 0.9D);
            this.playWalkStepSound();
            return true;
        }

        BlockPos doorPos = this.entryDoorPos;
        BlockPos standPos = this.findDoorReachStand(serverLevel, doorPos, target)
                .orElseGet(() -> this.fallbackDoorReachStand(doorPos, target));
        Vec3 standCenter = new Vec3(standPos.m_123341_() + 0.5D, standPos.m_123342_(), standPos.m_123343_() + 0.5D);
        double distanceSqr = this.m_20182_().m_82557_(standCenter);

        this.rushDoorApproachTicks++;
        // 1.5 * 1.5 = 2.25, the squared distanceSqr for being within 1.5 blocks of the stand spot's
        // centre.
        if (distanceSqr > 1.5D * 1.5D) {
            this.m_21573_().m_26519_(standCenter.f_82479_, standCenter.f_82480_, standCenter.f_82481_, 1.05D);
            this.playWalkStepSound();

            if (this.rushDoorApproachTicks > 140 && PaleWatcherEntity.canStandAt(serverLevel, standPos)) {
                this.m_7678_(standCenter.f_82479_, standCenter.f_82480_, standCenter.f_82481_, this.yawTo(target.m_20182_()), 0.0F);
                this.m_21573_().m_26573_();
            }
            return true;
        }

        this.m_21573_().m_26573_();
        this.m_20334_(0.0D, this.m_20184_().f_82480_, 0.0D);

        // Waits at the stand while the player is watching, because the door only opens unseen.
        if (this.isPlayerLooking(target)) {
            return true;
        }

        this.openDoorAt(doorPos);
        // If the door did not open, it waits and tries again on the next call.
        if (!this.isDoorOpenAt(doorPos)) {
            return true;
        }

        this.stopRushScream();
        this.rushDoorApproachActive = false;
        this.rushDoorApproachTicks = 0;
        this.rushDoorSearchCooldown = 0;
        this.entrySequenceCooldown = 240;
        this.suppressNextDoorReachKnock = true;
        return this.beginDoorReachScene(serverLevel, doorPos, target, false);
    }

    /**
     * At most one breath every 44 ticks, at a low 0.25 volume with a pitch from 0.78 to 0.86.
     */
    private void playBehindBreathSound() {
        if (this.breathSoundCooldown > 0 || this.m_9236_().m_5776_()) {
            return;
        }
        this.m_9236_().m_5594_(null, this.m_20183_(), ModSounds.BEHIND_BREATH.get(), SoundSource.HOSTILE, 0.25F, 0.78F + (this.f_19796_.m_188501_() * 0.08F));
        this.breathSoundCooldown = 44;
    }

    private void playCloseFaceSting(ServerPlayer player) {
        this.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.FACE_STING.get(), SoundSource.HOSTILE, 3.4F, 0.76F + (this.f_19796_.m_188501_() * 0.05F));
    }

    /**
     * Plays a footstep 1.4 blocks behind the player, alternating sides. The side is chosen from
     * the index before it is increased, and the distance from the index after. For example, the
     * first call uses sign -1 and 0.80 + 0.12 = 0.92 blocks, and the offset grows by 0.12 per step
     * up to 2.0. Volume is at least 1.10.
     */
    private void playCirclingFootstep(ServerPlayer player) {
        Vec3 look = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        if (look.m_82556_() < 0.0001D) {
            look = new Vec3(0.0D, 0.0D, 1.0D);
        }

        Vec3 sideways = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
        double sideSign = this.closeFaceFootstepIndex++ % 2 == 0 ? -1.0D : 1.0D;
        double sideDistance = 0.80D + Math.min(1.20D, this.closeFaceFootstepIndex * 0.12D);
        BlockPos stepPos = BlockPos.m_274446_(player.m_20182_()
                .m_82546_(look.m_82490_(1.40D))
                .m_82549_(sideways.m_82490_(sideSign * sideDistance)));

        BlockPos soundPos = stepPos.m_7495_();
        BlockState groundState = this.m_9236_().m_8055_(soundPos);
        SoundType soundType = groundState.getSoundType(this.m_9236_(), soundPos, this);
        this.m_9236_().m_5594_(null, stepPos, soundType.m_56776_(), SoundSource.HOSTILE,
                Math.max(1.10F, soundType.m_56773_() * 1.50F), soundType.m_56774_() * 0.68F);
    }

    /**
     * Records the target's UUID so that stopRushScream knows a scream is playing.
     */
    private void playRushScream(Player target) {
        if (this.m_9236_().m_5776_()) {
            return;
        }
        this.rushSoundTargetUuid = target.m_20148_();
        this.m_9236_().m_5594_(null, target.m_20183_(), ModSounds.RUSH_SCREAM.get(), SoundSource.HOSTILE, 4.8F, 0.65F);
    }

    private void playRushWarning(Player target) {
        if (this.m_9236_().m_5776_()) {
            return;
        }
        this.m_9236_().m_5594_(null, target.m_20183_(), ModSounds.RUSH_WARNING.get(), SoundSource.VOICE, 4.2F, 1.0F);
    }

    /**
     * Plays at most once every 48 ticks and never during a rush. rushWarningPlayed then stays
     * true, and both rush triggers need it.
     */
    private void playRushWarningOnce(Player target) {
        if (this.getWatcherState() == STATE_RUSHING || this.rushWarningRepeatCooldown > 0) {
            return;
        }
        this.playRushWarning(target);
        this.rushWarningPlayed = true;
        this.rushWarningRepeatCooldown = 48;
    }

    /**
     * Sends a stop packet for palewatcher:rush_warning in the VOICE category to each ServerPlayer
     * in m_6907_, then clears the repeat cooldown so a later warning can play at once.
     */
    private void stopRushWarning() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        ResourceLocation warningId = new ResourceLocation("palewatcher", "rush_warning");
        for (ServerPlayer serverPlayer : serverLevel.m_6907_()) {
            serverPlayer.f_8906_.m_9829_(new ClientboundStopSoundPacket(warningId, SoundSource.VOICE));
        }
        this.rushWarningRepeatCooldown = 0;
    }

    private void playRushBodySnap() {
        if (this.m_9236_().m_5776_()) {
            return;
        }
        this.m_9236_().m_5594_(null, this.m_20183_(), ModSounds.BONE_SNAP.get(), SoundSource.HOSTILE, 3.25F,
                0.70F + (this.f_19796_.m_188501_() * 0.10F));
    }

    /**
     * Always clears rushSoundTargetUuid, but sends stop packets for palewatcher:rush_scream only
     * on a ServerLevel and only when a scream was recorded.
     */
    private void stopRushScream() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel) || this.rushSoundTargetUuid == null) {
            this.rushSoundTargetUuid = null;
            return;
        }
        ResourceLocation soundId = new ResourceLocation("palewatcher", "rush_scream");
        for (ServerPlayer serverPlayer : serverLevel.m_6907_()) {
            serverPlayer.f_8906_.m_9829_(new ClientboundStopSoundPacket(soundId, SoundSource.HOSTILE));
        }
        this.rushSoundTargetUuid = null;
    }

    /**
     * Called on each tick of stage 2. A knock needs window cover, an expired cooldown and a
     * m_188501_ roll at or below 0.003, and is followed by a 1200-tick wait.
     */
    private void tryWindowKnock() {
        if (!this.coverIsWindow || this.windowKnockCooldown > 0) {
            return;
        }
        if (this.f_19796_.m_188501_() > 0.003F) {
            return;
        }
        this.playGlassTap(this.m_20183_(), 0.70F);
        this.windowKnockCooldown = 1200;
    }

    private void tryWindowTapOnPeekStart() {
        if (this.m_9236_().m_5776_() || !this.coverIsWindow || this.coverUsesHandReach) {
            return;
        }
        if (this.f_19796_.m_188499_()) {
            this.playGlassTap(this.m_20183_(), 1.0F);
        }
    }

    /**
     * Only for hand reaches. On m_188499_ it knocks at doorReachDoorPos or, without one, at the
     * entity's block.
     */
    private void tryDoorKnockOnReachStart() {
        if (this.m_9236_().m_5776_() || !this.coverUsesHandReach) {
            return;
        }
        if (this.f_19796_.m_188499_()) {
            this.playDoorTap(this.doorReachDoorPos != null ? this.doorReachDoorPos : this.m_20183_());
        }
    }

    /**
     * The first tap plays now at 2.35 × power. The second is queued for 4 ticks later at the fixed
     * volume used in m_8107_. Calling again before it fires replaces the queued position and
     * restarts the wait.
     */
    private void playGlassTap(BlockPos pos, float power) {
        this.playSingleGlassTap(pos, 2.35F * power, 1.66F + (this.f_19796_.m_188501_() * 0.08F));
        this.queuedGlassTapPos = pos.m_7949_();
        this.queuedGlassTapTicks = 4;
    }

    /**
     * Two layered sounds: the second plays at 0.45 of the volume and 0.10 higher in pitch.
     */
    private void playSingleGlassTap(BlockPos pos, float volume, float pitch) {
        this.m_9236_().m_5594_(null, pos, SoundEvents.f_11985_, SoundSource.HOSTILE, volume, pitch);
        this.m_9236_().m_5594_(null, pos, SoundEvents.f_11986_, SoundSource.HOSTILE, volume * 0.45F, pitch + 0.10F);
    }

    /**
     * If the given block is m_60795_, the door-reach door is used instead. If that is also
     * m_60795_, SoundType.f_56736_ is used. Two hits play with a pitch from 1.35 to 1.53, the
     * second 0.12 higher and quieter.
     */
    private void playDoorTap(BlockPos pos) {
        BlockState state = this.m_9236_().m_8055_(pos);
        if (state.m_60795_() && this.doorReachDoorPos != null) {
            state = this.m_9236_().m_8055_(this.doorReachDoorPos);
            pos = this.doorReachDoorPos;
        }
        SoundType soundType = state.m_60795_() ? SoundType.f_56736_ : state.getSoundType(this.m_9236_(), pos, this);
        float pitch = 1.35F + (this.f_19796_.m_188501_() * 0.18F);
        this.m_9236_().m_5594_(null, pos, soundType.m_56778_(), SoundSource.HOSTILE, soundType.m_56773_() * 1.35F, soundType.m_56774_() * pitch);
        this.m_9236_().m_5594_(null, pos, soundType.m_56778_(), SoundSource.HOSTILE, soundType.m_56773_() * 0.95F, soundType.m_56774_() * (pitch + 0.12F));
    }

    /**
     * Starts the close-face scare that m_8107_ runs: a 200-call timer, its counters reset, rushes
     * blocked for 280 ticks, door and cover timers cleared, CLOSE_FACE_VISUAL on. Setting
     * spawnScarePlayed keeps both the m_8107_ trigger and the goal's behind-spawn hold from firing
     * again.
     */
    private void playBehindSpawnScare(ServerPlayer player) {
        this.spawnScarePlayed = true;
        this.closeFaceTicks = 200;
        this.closeFaceElapsedTicks = 0;
        this.closeFaceSeenTicks = 0;
        this.closeFaceFootstepIndex = 0;
        this.closeFaceTurned = false;
        this.closeFaceBlindnessApplied = false;
        this.breathSoundCooldown = 0;
        this.rushCooldown = 280;
        this.rushTicks = 0;
        this.rushWatchedTicks = 0;
        this.rushStuckTicks = 0;
        this.doorReachTicks = 0;
        this.doorInteractCooldown = 0;
        this.doorReachState = DOOR_REACH_IDLE;
        this.doorReachDespawning = false;
        this.setFastCoverRetreat(false);
        this.entryApproachTicks = 0;
        this.doorReachDoorPos = null;
        this.lastRushDistanceSqr = Double.MAX_VALUE;
        this.watchedRecentlyTicks = 0;
        this.unseenTicks = 0;
        this.peekLookTicks = 0;
        this.coverPeekTicks = 0;
        this.coverHideTicks = 0;
        this.vanishAfterCoverHide = false;
        this.setCloseFaceVisual(true);
        this.setHidingVisual(false);
        this.setCoverHidden(false);
        this.setDoorReachVisual(false);
        this.setReachHandOnlyVisual(false);
        this.setWatcherState(STATE_STALKING);
        this.m_21573_().m_26573_();
    }

    /**
     * The entity's only goal. It passes MOVE and LOOK to m_7021_, and both m_8036_ and m_8045_
     * return true exactly when no forced scene is locked. Its m_8037_ walks the decision chain on
     * each call, and the helpers below read and write the outer entity's private fields directly.
     */
    private static final class StalkPlayerGoal extends Goal {
        private final PaleWatcherEntity watcher;

        private StalkPlayerGoal(PaleWatcherEntity watcher) {
            this.watcher = watcher;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return !this.watcher.isForcedSceneLocked();
        }

        @Override
        public boolean m_8045_() {
            return !this.watcher.isForcedSceneLocked();
        }

        /**
         * Decision chain, where the first match ends the call: no target, close-face scare,
         * unspent behind spawn, forced walk reach, forced rush, line-of-sight vanish, rush door
         * approach and indoor entry. Then, after the watch counters update: the cover state
         * machine, an active rush, a rush state left with no ticks, the rush warning and trigger,
         * stalking or peeking, proximity retreat, and the long-watch vanish.
         */
        @Override
        public void m_8037_() {
            Player target = this.findTarget();
            // With no valid target, the watch counters and the pending cover vanish are cleared,
            // and nothing else runs.
            if (target == null) {
                this.watcher.m_6710_(null);
                this.watcher.watchedRecentlyTicks = 0;
                this.watcher.peekLookTicks = 0;
                this.watcher.vanishAfterCoverHide = false;
                return;
            }
            this.watcher.m_6710_(target);
            this.watcher.m_21563_().m_24960_(target, 90.0F, 90.0F);
            double distanceSqr = this.watcher.m_20280_(target);
            boolean rushActive = this.watcher.rushTicks > 0 || this.watcher.getWatcherState() == STATE_RUSHING;
            // A house-like indoor target switches to avoidance unless a rush is already under way,
            // which blocks new rushes for at least 160 ticks.
            boolean indoorAvoidance = this.watcher.isHouseLikeIndoor(target) && !rushActive;
            if (indoorAvoidance) {
                this.watcher.indoorStalker = true;
                this.watcher.chaseDecisionMade = true;
                this.watcher.willChase = false;
                this.watcher.rushTicks = 0;
                this.watcher.rushCooldown = Math.max(this.watcher.rushCooldown, 160);
                this.watcher.setWatcherState(STATE_STALKING);
            }
            if (this.watcher.closeFaceTicks > 0) {
                this.watcher.m_21573_().m_26573_();
                this.watcher.setCloseFaceVisual(true);
                this.watcher.setCoverHidden(false);
                return;
            }
            // Holds still until m_8107_ sees the player within 30 blocks and standing still, and
            // starts the scare.
            if (this.watcher.behindSpawn && !this.watcher.spawnScarePlayed) {
                this.watcher.m_21573_().m_26573_();
                this.watcher.setHidingVisual(false);
                this.watcher.setCoverHidden(false);
                this.watcher.setWatcherState(STATE_STALKING);
                return;
            }
            if (this.watcher.forcedWalkReachActive && this.watcher.m_9236_() instanceof ServerLevel serverLevel) {
                this.watcher.tickForcedWalkReach(serverLevel, target);
                return;
            }
            boolean visible = this.watcher.isPlayerLooking(target);
            boolean facingWatcher = this.watcher.isPlayerFacing(target);
            // Scripted rush: hold position, warn while watched, and rush only after the delay,
            // once a warning has played and while the player is looking away.
            if (this.watcher.forcedRushPending) {
                this.watcher.m_6842_(false);
                this.watcher.f_19794_ = false;
                this.watcher.setWatcherState(STATE_STALKING);
                this.watcher.m_21573_().m_26573_();
                this.watcher.m_20334_(0.0D, this.watcher.m_20184_().f_82480_, 0.0D);
                if (visible) {
                    this.watcher.playRushWarningOnce(target);
                }
                if (this.watcher.rushStalkTicks <= 0 && this.watcher.rushWarningPlayed && !visible) {
                    this.rush(target, distanceSqr);
                }
                return;
            }
            if (this.handleLineOfSightVanish(target, visible, facingWatcher)) {
                return;
            }
            // A running rush, or an approach already active, can turn into the indoor door
            // approach here before the watch counters update.
            if ((rushActive || this.watcher.rushDoorApproachActive) && this.watcher.shouldStartRushDoorApproach(target) && this.watcher.transitionRushToDoorReach(target)) {
                return;
            }
            if (!rushActive && !this.watcher.rushDoorApproachActive && this.handleIndoorEntrySequence(target, visible)) {
                return;
            }
            // Being looked at opens a 200-tick watched window and raises observedStalkTicks up to
            // 100. On first sight, when no decision exists yet, willChase comes from a m_188501_
            // roll under 0.75.
            if (visible) {
                this.watcher.watchedRecentlyTicks = 200;
                this.watcher.unseenTicks = 0;

                if (!rushActive) {
                    this.watcher.observedStalkTicks = Math.min(100, this.watcher.observedStalkTicks + 1);
                }

                if (!this.watcher.chaseDecisionMade) {
                    this.watcher.chaseDecisionMade = true;
                    this.watcher.willChase = this.watcher.f_19796_.m_188501_() < 0.75F;
                }
            } else {
                if (this.watcher.watchedRecentlyTicks > 0) {
                    this.watcher.watchedRecentlyTicks--;
                    this.watcher.unseenTicks++;
                } else {
                    this.watcher.unseenTicks++;
                }
            }

            if (this.watcher.isCoverFsmActive()) {
                this.tickCoverFsm(target, visible);
                return;
            }

            // While the rush lasts, continueRush handles everything. A door-reach pause keeps its
            // own visuals.
            if (this.watcher.rushTicks > 0) {
                if (this.watcher.doorReachTicks <= 0) {
                    this.watcher.setHidingVisual(false);
                    this.watcher.setCloseFaceVisual(false);
                    this.watcher.setCoverHidden(false);
                }
                this.continueRush(target, distanceSqr);
                return;
            }

            // A rush state left with no rush ticks ends in black smoke.
            if (this.watcher.getWatcherState() == STATE_RUSHING) {
                this.watcher.vanishWithBlackSmoke();
                return;
            }

            // The entity counts as hidden at its cover when it is within 5 blocks (25 squared) of
            // the stand centre for window, head-peek or tree cover. No warning or rush starts from
            // there.
            boolean currentlyHiddenAtCoverSpot = this.watcher.coverStandPos != null
                    && (this.watcher.coverIsWindow || this.watcher.coverIsHeadPeek || this.watcher.coverIsTree)
                    && this.watcher.m_20275_(this.watcher.coverStandPos.m_123341_() + 0.5D, this.watcher.coverStandPos.m_123342_(), this.watcher.coverStandPos.m_123343_() + 0.5D) < 25.0D;
            boolean canInfluenceTarget = target.m_142582_(this.watcher) || this.watcher.hasWindowLineOfSight(target);

            // The warning needs an outdoor chaser in sight that has been watched for at least 20
            // ticks, has lived long enough, has no cooldown or delay left, and is between 14 and
            // about 46.9 blocks away (196 and 2200 squared).
            boolean readyForRushWarning = !this.watcher.indoorStalker
                    && canInfluenceTarget
                    && visible
                    && !currentlyHiddenAtCoverSpot
                    && this.watcher.willChase
                    && this.watcher.observedStalkTicks >= 20
                    && this.watcher.lifeTicks >= MIN_STALK_BEFORE_RUSH_TICKS
                    && this.watcher.rushCooldown == 0
                    && this.watcher.rushStalkTicks <= 0
                    && distanceSqr >= 196.0D
                    && distanceSqr < 2200.0D;
            if (readyForRushWarning) {
                this.watcher.playRushWarningOnce(target);
            }

            // The rush starts after a warning once the player has looked away for at least 6 ticks
            // while the watched window is still open, under the same range and timing rules.
            boolean rushWarningHasBeenGivenAndPlayerTurnedAway = !this.watcher.indoorStalker
                    && canInfluenceTarget
                    && !visible
                    && !currentlyHiddenAtCoverSpot
                    && this.watcher.willChase
                    && this.watcher.watchedRecentlyTicks > 0
                    && this.watcher.observedStalkTicks >= 20
                    && this.watcher.unseenTicks >= 6
                    && this.watcher.lifeTicks >= MIN_STALK_BEFORE_RUSH_TICKS
                    && this.watcher.rushCooldown == 0
                    && this.watcher.rushStalkTicks <= 0
                    && this.watcher.rushWarningPlayed
                    && distanceSqr >= 196.0D
                    && distanceSqr < 2200.0D;
            if (rushWarningHasBeenGivenAndPlayerTurnedAway) {
                this.watcher.setHidingVisual(false);
                this.watcher.setCloseFaceVisual(false);
                this.watcher.setCoverHidden(false);
                this.rush(target, distanceSqr);
                return;
            }

            if (distanceSqr < 5.0D && this.watcher.closeFaceTicks == 0 && this.watcher.getWatcherState() == STATE_RUSHING) {
                this.watcher.setHidingVisual(false);
                this.watcher.setCloseFaceVisual(false);
                this.watcher.setCoverHidden(false);
                boolean canAttack = this.watcher.hasClearAttackLine(target);
                if (canAttack && this.watcher.tryCaughtKill(target)) {
                    return;
                }
                if (canAttack) {
                    this.watcher.vanishWithBlackSmoke();
                } else {
                    this.watcher.tryOpenDoorToward(target);
                    this.watcher.rushTicks = Math.min(this.watcher.rushTicks, 40);
                }
                return;
            }

            this.stalkOrPeek(target, visible);

            // Retreat distance is 4.5 blocks when a stand spot exists and 4 blocks without one. A
            // forced hold, the close-face scare, an active rush or a hidden pose suppresses it.
            double avoidDistanceSqr = this.watcher.coverStandPos != null ? PEEK_PROXIMITY_RETREAT_DISTANCE_SQR : FULL_BODY_PROXIMITY_DESPAWN_DISTANCE_SQR;
            boolean tooCloseAndWillRetreat = this.watcher.forcedSceneHoldTicks <= 0
                    && distanceSqr < avoidDistanceSqr
                    && this.watcher.closeFaceTicks == 0
                    && this.watcher.rushTicks == 0
                    && !this.watcher.isCoverHidden();
            if (tooCloseAndWillRetreat) {
                this.watcher.setHidingVisual(false);
                this.watcher.setCloseFaceVisual(false);
                this.watcher.setCoverHidden(false);
                this.retreatFromCoverOrVanish();
                return;
            }

            // While peeking in the hiding pose, being looked at for more than 24 ticks (window or
            // side peek) or 45 ticks (other cover) starts the silent retreat. Looking away or any
            // other state resets the count.
            if (visible && this.watcher.closeFaceTicks == 0 && this.watcher.getWatcherState() == STATE_PEEKING && this.watcher.isHidingVisual()) {
                this.watcher.peekLookTicks++;
                int minimumPeekTicks = this.watcher.coverIsWindow || this.watcher.coverIsSidePeek ? 24 : 45;
                if (this.watcher.peekLookTicks > minimumPeekTicks) {
                    this.startSilentCoverVanish();
                    return;
                }
            } else if (!visible || this.watcher.getWatcherState() != STATE_PEEKING) {
                this.watcher.peekLookTicks = 0;
            }
        }

        private Player findTarget() {
            Player assigned = watcher.assignedPlayer();
            if (assigned != null && valid(assigned)) {
                return assigned;
            }
            // An assigned watcher never falls back to other players.
            if (watcher.hasAssignedPlayer()) {
                return null;
            }
            if (watcher.m_5448_() instanceof Player current && valid(current)) {
                return current;
            }
            // Searches 72 blocks around the bounding box and picks the nearest valid player by
            // m_20280_.
            AABB searchBox = watcher.m_20191_().m_82400_(72.0);
            return watcher.m_9236_().m_6443_(Player.class, searchBox, this::valid).stream()
                    .min(Comparator.comparingDouble(watcher::m_20280_)).orElse(null);
        }

        /**
         * A valid player passes m_6084_ and fails both m_7500_ and m_5833_.
         */
        private boolean valid(Player player) {
            return player.m_6084_() && !player.m_7500_() && !player.m_5833_();
        }

        /**
         * Returns true when it has handled the call. losHidden vanishes at once. Otherwise, after
         * being seen (counter set to 1), each call where the player does not observe it and the
         * whole model is out of view adds one, and at 10, after nine such calls, it vanishes
         * silently. Direct sight only counts as observing when checkSight is set.
         */
        private boolean handleLineOfSightVanish(Player player, boolean playerLooking, boolean checkSight) {
            if (watcher.losHidden) {
                watcher.vanishSilently();
                return true;
            }
            if (!watcher.canUseLineOfSightVanish()) {
                watcher.stalkUnobservedTicks = 0;
                return false;
            }
            boolean observed = playerLooking
                    || checkSight && (player.m_142582_(watcher) || watcher.hasWindowLineOfSight(player));
            if (observed) {
                if (watcher.stalkUnobservedTicks == 0) {
                    watcher.stalkUnobservedTicks = 1;
                }
                return false;
            }
            // Partly in view but unobserved leaves the counter unchanged, so the nine calls do not
            // need to be in a row.
            if (!watcher.isModelFullyOutsidePlayerView(player)) {
                return false;
            }
            // Once seen, vanish after staying out of view for a short while.
            if (watcher.stalkUnobservedTicks > 0) {
                watcher.stalkUnobservedTicks++;
                if (watcher.stalkUnobservedTicks >= 10) {
                    watcher.vanishSilently();
                    return true;
                }
                return true;
            }
            watcher.stalkUnobservedTicks = 0;
            return false;
        }

        /**
         * Outside house-like spaces it clears the entry state and lets the chain continue. Inside,
         * with cover and door reach idle, it forces indoor stalking, picks an entry door,
         * approaches it hidden, waits until entrySequenceCooldown is spent and the player looks
         * away, opens the door, and starts a door peek (coin flip) or a door reach. With cover or
         * a door reach active, it only stops navigation and returns false.
         */
        private boolean handleIndoorEntrySequence(Player player, boolean playerLooking) {
            if (!watcher.isHouseLikeIndoor(player)) {
                watcher.entryDoorPos = null;
                watcher.entryApproachTicks = 0;
                watcher.m_6842_(false);
                watcher.f_19794_ = false;
                return false;
            }
            if (watcher.m_9236_() instanceof ServerLevel level) {
                if (!watcher.isCoverFsmActive() && watcher.doorReachState == DOOR_REACH_IDLE) {
                    watcher.indoorStalker = true;
                    watcher.chaseDecisionMade = true;
                    watcher.willChase = false;
                    watcher.rushTicks = 0;
                    watcher.rushCooldown = Math.max(watcher.rushCooldown, 160);
                    watcher.setWatcherState(STATE_STALKING);
                    watcher.setHidingVisual(false);
                    watcher.setCoverHidden(false);
                    watcher.setHeadOnlyPeek(false);
                    if (watcher.entryDoorPos == null
                            || !(level.m_8055_(watcher.entryDoorPos).m_60734_() instanceof DoorBlock)) {
                        watcher.entryDoorPos = watcher.findEntryDoorNear(player).orElse(null);
                    }
                    if (watcher.entryDoorPos == null) {
                        return false;
                    }
                    Vec3 doorCenter = Vec3.m_82512_(watcher.entryDoorPos);
                    // This groups as (A && B && C) || !approach. The approach tick runs only when
                    // the first group is false, and it returning true keeps the watcher
                    // approaching.
                    if (watcher.entryApproachTicks <= 0 && !(watcher.m_20182_().m_82557_(doorCenter) > 2.25)
                            && !watcher.m_20145_() || !watcher.tickInvisibleDoorApproach(watcher.entryDoorPos, player)) {
                        // The approach ended away from the door, so the entity is placed at the
                        // door centre and the sequence continues next call.
                        if (watcher.m_20182_().m_82557_(doorCenter) > 2.25) {
                            watcher.m_7678_(doorCenter.f_82479_, watcher.entryDoorPos.m_123342_(), doorCenter.f_82481_,
                                    watcher.yawTo(player.m_20182_()), 0.0F);
                            return true;
                        }
                        watcher.m_21573_().m_26573_();
                        watcher.m_20334_(0.0, watcher.m_20184_().f_82480_, 0.0);
                        // Waits at the door until the 240-tick gap since the last entry has
                        // passed.
                        if (watcher.entrySequenceCooldown > 0) {
                            return true;
                        }
                        // Wait hidden at the door while the player is looking.
                        if (playerLooking) {
                            // m_6842_ and f_19794_ are always switched together in this method.
                            // The resets outside the house and at the open door undo this pair.
                            watcher.m_6842_(true);
                            watcher.f_19794_ = true;
                            watcher.m_21573_().m_26573_();
                            return true;
                        }
                        watcher.openDoorAt(watcher.entryDoorPos);
                        // If the door did not open, it stays hidden at the door and tries again
                        // next call.
                        if (!watcher.isDoorOpenAt(watcher.entryDoorPos)) {
                            watcher.m_6842_(true);
                            watcher.f_19794_ = true;
                            return true;
                        }
                        watcher.m_6842_(false);
                        watcher.f_19794_ = false;
                        // forceNextEntryReach forces the hand reach. Otherwise m_188499_ chooses
                        // between a door peek and a door reach.
                        if (!watcher.forceNextEntryReach && watcher.f_19796_.m_188499_()) {
                            watcher.beginDoorPeekScene(level, watcher.entryDoorPos, player);
                        } else {
                            watcher.beginDoorReachScene(level, watcher.entryDoorPos, player);
                        }
                        watcher.forceNextEntryReach = false;
                        watcher.entrySequenceCooldown = 240;
                        return true;
                    }
                    return true;
                }
                watcher.m_21573_().m_26573_();
                return false;
            }
            return false;
        }

        /**
         * With no stand spot it stalks in place. An invalid stand makes it hold still and vanish
         * once fully out of view. If it is more than 0.5 blocks (0.25 squared) from the stand, it
         * only snaps onto it while m_20145_ holds and the model is out of view. On the stand, it
         * runs the hide countdown, enters stage 1 for peek cover, or otherwise sets the peek or
         * stalk pose.
         */
        private void stalkOrPeek(Player player, boolean playerLooking) {
            if (watcher.coverStandPos == null) {
                watcher.m_21573_().m_26573_();
                watcher.setHidingVisual(false);
                watcher.setCoverHidden(false);
                watcher.setHeadOnlyPeek(false);
                watcher.setWatcherState(STATE_STALKING);
                return;
            }
            if (!watcher.isValidCoverStand(player, watcher.coverStandPos)) {
                watcher.m_21573_().m_26573_();
                watcher.m_20334_(0.0, watcher.m_20184_().f_82480_, 0.0);
                if (!playerLooking && watcher.isModelFullyOutsidePlayerView(player)) {
                    watcher.vanishSilently();
                }
                return;
            }
            double standX = watcher.coverStandPos.m_123341_() + 0.5;
            double standY = watcher.coverStandPos.m_123342_();
            double standZ = watcher.coverStandPos.m_123343_() + 0.5;
            if (watcher.m_20275_(standX, standY, standZ) > 0.25) {
                // Only snap onto the stand while invisible and out of view.
                if (watcher.m_20145_() && watcher.isModelFullyOutsidePlayerView(player)) {
                    watcher.m_7678_(standX, standY, standZ, watcher.yawTo(player.m_20182_()), 0.0F);
                    watcher.lockPeekPosition();
                }
                watcher.m_21573_().m_26573_();
                watcher.m_20334_(0.0, 0.0, 0.0);
                return;
            }
            // Past the distance check above, the entity is within 0.5 blocks of the stand, so
            // nearStand is true from here on.
            if (watcher.coverStandPos != null) {
                boolean nearStand = watcher.m_20275_(watcher.coverStandPos.m_123341_() + 0.5, watcher.coverStandPos.m_123342_(),
                        watcher.coverStandPos.m_123343_() + 0.5) < 9.0;
                boolean watchedRecently = watcher.watchedRecentlyTicks > 0 && watcher.unseenTicks < 20;
                boolean headOnly = !watcher.coverIsSidePeek && (watcher.forceHeadOnlyCover
                        || watcher.coverStandPos != null && watcher.isUndergroundHeadOnlyPosition(watcher.coverStandPos));
                boolean peekCover = watcher.coverIsWindow || watcher.coverIsHeadPeek || watcher.coverIsTree || headOnly;
                // The hide countdown runs one tick per call near the stand. At zero it either
                // vanishes or clears coverPeekTicks, so the next peek takes a fresh yaw.
                if (nearStand && peekCover && watcher.coverHideTicks > 0) {
                    watcher.m_21573_().m_26573_();
                    watcher.coverHideTicks--;
                    watcher.setCoverHidden(true);
                    watcher.setHeadOnlyPeek(true);
                    watcher.setHidingVisual(false);
                    watcher.setWatcherState(STATE_PEEKING);
                    if (watcher.coverHideTicks == 0) {
                        if (watcher.vanishAfterCoverHide) {
                            watcher.vanishSilently();
                            return;
                        }
                        watcher.coverPeekTicks = 0;
                    }
                    return;
                }
                if (!playerLooking && !nearStand && !watchedRecently) {
                    if (!watcher.isValidCoverStand(player, watcher.coverStandPos)) {
                        watcher.vanishSilently();
                        return;
                    }
                    watcher.m_21573_().m_26573_();
                    watcher.m_7678_(watcher.coverStandPos.m_123341_() + 0.5, watcher.coverStandPos.m_123342_(),
                            watcher.coverStandPos.m_123343_() + 0.5, watcher.yawTo(player.m_20182_()), 0.0F);
                    watcher.m_20334_(0.0, 0.0, 0.0);
                    nearStand = true;
                } else {
                    watcher.m_21573_().m_26573_();
                    if (peekCover && nearStand) {
                        watcher.enterCoverStage(COVER_PEEK_HEAD);
                        return;
                    }
                }
                boolean peeking = nearStand
                        && (playerLooking || watcher.coverIsWindow || watcher.coverIsHeadPeek || watcher.coverIsTree || headOnly);
                if (peeking) {
                    watcher.setHeadOnlyPeek(headOnly || watcher.coverIsSidePeek);
                    if (watcher.coverPeekTicks == 0) {
                        watcher.setPeekYaw(watcher.yawTo(player.m_20182_()));
                    }
                    watcher.coverPeekTicks++;
                    // Head-only peeks are ended by startSilentCoverVanish after 100 peek ticks.
                    int peekLimit = headOnly ? 100 : 200;
                    if (peekCover && headOnly && watcher.coverPeekTicks > peekLimit) {
                        startSilentCoverVanish();
                        return;
                    }
                }
                watcher.setCoverHidden(false);
                watcher.setHidingVisual(peeking);
                if (!peeking) {
                    watcher.setHeadOnlyPeek(headOnly || watcher.coverIsSidePeek);
                }
                watcher.setWatcherState(peeking ? STATE_PEEKING : STATE_STALKING);
            } else {
                watcher.m_21573_().m_26573_();
                watcher.setHidingVisual(false);
                watcher.setCoverHidden(false);
                watcher.setHeadOnlyPeek(false);
                watcher.setWatcherState(STATE_STALKING);
            }
        }

        private void startSilentCoverVanish() {
            startSilentCoverVanish(40);
        }

        /**
         * Starts a stage-3 retreat with the peek counters zeroed. The stage-4 end in tickCoverFsm
         * then removes the entity.
         */
        private void startSilentCoverVanish(int ticks) {
            watcher.coverHideTicks = 0;
            watcher.coverPeekTicks = 0;
            watcher.peekLookTicks = 0;
            watcher.vanishAfterCoverHide = true;
            watcher.enterCoverStage(COVER_RETREAT_HEAD);
            watcher.m_21573_().m_26573_();
        }

        /**
         * Window, head-peek and tree cover retreat through stages 3 and 4. The smoke flag makes
         * stage 4 end with black smoke (see tickCoverFsm).
         */
        private void retreatFromCoverOrVanish() {
            if (watcher.coverStandPos != null
                    && (watcher.coverIsWindow || watcher.coverIsHeadPeek || watcher.coverIsTree)) {
                watcher.proximityRetreatWithSmoke = true;
                watcher.setFastCoverRetreat(false);
                startSilentCoverVanish();
            } else {
                watcher.vanishWithBlackSmoke();
            }
        }

        // Cover stages: 1 peek, 2 knock, 3 retreat, 4 vanish.
        private void tickCoverFsm(Player player, boolean playerLooking) {
            // While m_20145_ holds or a reveal is pending, only the position lock and the stop
            // run, so a hidden entity keeps its stage frozen.
            watcher.enforcePeekPositionLock();
            watcher.m_21573_().m_26573_();
            watcher.m_20334_(0.0, watcher.m_20184_().f_82480_, 0.0);
            if (!watcher.waitingForOffscreenReveal && watcher.naturalSpawnRevealDelayTicks <= 0 && !watcher.m_20145_()) {
                // Side peeks keep their primed yaw. A hand reach keeps its yaw once the door reach
                // is no longer idle.
                if ((!watcher.coverUsesHandReach || watcher.doorReachState == DOOR_REACH_IDLE) && !watcher.coverIsSidePeek) {
                    watcher.setPeekYaw(watcher.yawTo(player.m_20182_()));
                }
                if (watcher.coverIsSidePeek && watcher.coverStage == COVER_PEEK_HEAD
                        && watcher.shouldRetreatFromApproachingPlayer(player)) {
                    watcher.proximityRetreatWithSmoke = true;
                    watcher.setFastCoverRetreat(true);
                    watcher.enterCoverStage(COVER_RETREAT_HEAD);
                    return;
                }
                // A side peek that lost its blocker waits, and retreats fast once the player is
                // not looking and the model is out of view.
                if (watcher.coverIsSidePeek && !watcher.isSidePeekStillOccluded(player)) {
                    if (!playerLooking && watcher.isModelFullyOutsidePlayerView(player)) {
                        watcher.setFastCoverRetreat(true);
                        watcher.enterCoverStage(COVER_RETREAT_HEAD);
                    }
                    return;
                }
                // Non-side peeks retreat with smoke when the player comes within 4.5 blocks
                // outside a forced hold.
                if (watcher.coverStage == COVER_PEEK_HEAD && !watcher.coverIsSidePeek && watcher.forcedSceneHoldTicks <= 0
                        && watcher.m_20280_(player) < PEEK_PROXIMITY_RETREAT_DISTANCE_SQR) {
                    watcher.proximityRetreatWithSmoke = true;
                    watcher.setFastCoverRetreat(false);
                    watcher.enterCoverStage(COVER_RETREAT_HEAD);
                    return;
                }
                watcher.applyCoverStageVisuals();
                watcher.coverStageTicks++;
                watcher.setCoverVisualTicks(watcher.coverStageTicks);
                // coverSpotsPlayer is checked outside stage 1 only, so being spotted by the player
                // during a hand reach ends it.
                if (watcher.coverStage != COVER_PEEK_HEAD && watcher.coverSpotsPlayer(player, playerLooking)) {
                    watcher.enterCoverStage(COVER_RETREAT_HEAD);
                    return;
                }
                // Indoors, a peek that was watched and is now unwatched and out of view retreats
                // after 10 stage ticks.
                if (watcher.forcedSceneHoldTicks <= 0 && watcher.indoorStalker && !playerLooking && watcher.watchedRecentlyTicks > 0
                        && watcher.isCoverSpotCheckStage() && watcher.coverStageTicks > 10
                        && watcher.isModelFullyOutsidePlayerView(player)) {
                    watcher.enterCoverStage(COVER_RETREAT_HEAD);
                    return;
                }
                if (watcher.coverStage == COVER_PEEK_HEAD) {
                    if (watcher.coverIsWindow && !watcher.coverUsesHandReach && !watcher.windowTapPlayed
                            && watcher.coverStageTicks >= 44) {
                        watcher.playGlassTap(watcher.m_20183_(), 1.0F);
                        watcher.windowTapPlayed = true;
                    }
                    // Window peeks retreat fast once the player has looked and then stops looking,
                    // or slowly after 200 ticks, and only while the model is out of view.
                    if (watcher.coverIsWindow && !watcher.coverUsesHandReach) {
                        if (playerLooking) {
                            watcher.peekLookTicks++;
                        } else if (watcher.peekLookTicks > 0 && watcher.isModelFullyOutsidePlayerView(player)) {
                            watcher.setFastCoverRetreat(true);
                            watcher.enterCoverStage(COVER_RETREAT_HEAD);
                            return;
                        }
                        if (watcher.coverStageTicks >= 200 && !playerLooking && watcher.isModelFullyOutsidePlayerView(player)) {
                            watcher.setFastCoverRetreat(false);
                            watcher.enterCoverStage(COVER_RETREAT_HEAD);
                        }
                        return;
                    }
                    if (playerLooking) {
                        watcher.peekLookTicks++;
                    } else if (watcher.peekLookTicks > 0 && watcher.coverStageTicks > 8
                            && watcher.isModelFullyOutsidePlayerView(player)
                            && (!watcher.coverIsWindow || watcher.peekLookTicks >= 12 && watcher.coverStageTicks > 30)) {
                        watcher.setFastCoverRetreat(true);
                        watcher.enterCoverStage(COVER_RETREAT_HEAD);
                        return;
                    }
                    // Other peeks retreat fast after a look and a look away past tick 8, or after
                    // 300 ticks for trees and 100 for the rest.
                    int peekDuration = watcher.coverIsTree ? TREE_PEEK_DURATION_TICKS : 100;
                    if (watcher.coverStageTicks >= peekDuration && !playerLooking && watcher.isModelFullyOutsidePlayerView(player)) {
                        watcher.setFastCoverRetreat(false);
                        watcher.enterCoverStage(COVER_RETREAT_HEAD);
                    }
                    return;
                }
                // A hand reach may knock on each tick and retreats after 140 ticks.
                if (watcher.coverStage == COVER_REACH_HAND) {
                    watcher.tryWindowKnock();
                    if (watcher.coverStageTicks >= 140) {
                        watcher.enterCoverStage(COVER_RETREAT_HEAD);
                    }
                    return;
                }
                if (watcher.coverStage == COVER_RETREAT_HEAD) {
                    // Stage 3 lasts 8 ticks for hand reaches, 12 or 18 for peeks, plus 5 for side
                    // peeks.
                    int retreatTicks = watcher.coverUsesHandReach ? 8 : watcher.fastCoverRetreat ? FAST_PEEK_RETREAT_TICKS : NORMAL_PEEK_RETREAT_TICKS;
                    if (!watcher.coverUsesHandReach && watcher.coverIsSidePeek) {
                        retreatTicks += SIDE_PEEK_OCCLUSION_HOLD_TICKS;
                    }
                    if (watcher.coverStageTicks >= retreatTicks) {
                        watcher.enterCoverStage(COVER_RETREAT_HAND);
                    }
                    return;
                }
                // After 10 ticks of stage 4, the door is closed and the entity vanishes, with
                // smoke when a proximity retreat started the run. coverStage is set to idle
                // directly, which skips the pose reset in applyCoverStageVisuals.
                if (watcher.coverStage == COVER_RETREAT_HAND && watcher.coverStageTicks >= 10) {
                    watcher.coverStage = COVER_IDLE;
                    watcher.setFastCoverRetreat(false);
                    watcher.closeDoorReachDoor();
                    if (watcher.proximityRetreatWithSmoke) {
                        watcher.proximityRetreatWithSmoke = false;
                        watcher.vanishWithBlackSmoke();
                    } else {
                        watcher.vanishSilently();
                    }
                }
                return;
            }
        }

        /**
         * Unless the indoor door approach takes over, it stops the warning, plays the snap and the
         * scream, sets 140 rush ticks and a 160-tick cooldown, resets progress sampling, and runs
         * the first rush step at once.
         */
        private void rush(Player player, double lastRushDistanceSqr) {
            if (watcher.shouldStartRushDoorApproach(player) && watcher.transitionRushToDoorReach(player)) {
                return;
            }
            watcher.indoorStalker = false;
            watcher.rushDoorApproachActive = false;
            watcher.rushDoorApproachTicks = 0;
            watcher.rushDoorSearchCooldown = 0;
            watcher.entryDoorPos = null;
            watcher.stopRushWarning();
            watcher.playRushBodySnap();
            watcher.setWatcherState(STATE_RUSHING);
            watcher.forcedRushPending = false;
            watcher.playRushScream(player);
            watcher.rushTicks = 140;
            watcher.rushWatchedTicks = 0;
            watcher.rushStuckTicks = 0;
            watcher.rushProgressSampleTicks = 0;
            watcher.lastRushPosition = watcher.m_20182_();
            watcher.lastRushDistanceSqr = lastRushDistanceSqr;
            watcher.rushCooldown = 160;
            continueRush(player, lastRushDistanceSqr);
        }

        private void startRushFromCover(Player player) {
            watcher.enterCoverStage(COVER_IDLE);
            watcher.coverStandPos = null;
            watcher.coverIsWindow = false;
            watcher.coverIsHeadPeek = false;
            watcher.coverIsTree = false;
            watcher.coverIsSidePeek = false;
            watcher.coverUsesHandReach = false;
            watcher.forceHeadOnlyCover = false;
            watcher.setHidingVisual(false);
            watcher.setHeadOnlyPeek(false);
            watcher.setCoverHidden(false);
            watcher.setTreePeekVisual(false);
            watcher.setCaveWallPeekVisual(false);
            watcher.setWindowPeekVisual(false);
            watcher.setDoorReachVisual(false);
            watcher.setReachHandOnlyVisual(false);
            rush(player, watcher.m_20280_(player));
        }

        /**
         * Each rush step checks for the door approach, holds the reach pose during a door-reach
         * pause, breaks trunk and leaf blocks ahead, writes a 0.32 horizontal push plus a path
         * toward the player at 1.25, tries a door, and plays a footstep.
         */
        private void continueRush(Player player, double lastRushDistanceSqr) {
            if (watcher.shouldStartRushDoorApproach(player) && watcher.transitionRushToDoorReach(player)) {
                return;
            }
            watcher.indoorStalker = false;
            if (watcher.doorReachTicks > 0) {
                watcher.setWatcherState(STATE_PEEKING);
                watcher.setHidingVisual(true);
                watcher.setHeadOnlyPeek(true);
                watcher.setCoverHidden(false);
                watcher.setDoorReachVisual(true);
                watcher.m_21573_().m_26573_();
                watcher.m_20334_(0.0, watcher.m_20184_().f_82480_, 0.0);
                return;
            }
            watcher.setWatcherState(STATE_RUSHING);
            watcher.breakRushVegetation(player);
            Vec3 toPlayer = player.m_20182_().m_82546_(watcher.m_20182_());
            Vec3 flat = new Vec3(toPlayer.f_82479_, 0.0, toPlayer.f_82481_);
            if (flat.m_82556_() > 0.01) {
                Vec3 push = flat.m_82541_().m_82490_(RUSH_DIRECT_SPEED);
                watcher.m_20334_(push.f_82479_, watcher.m_20184_().f_82480_, push.f_82481_);
                watcher.f_19812_ = true;
            }
            watcher.m_21573_().m_5624_(player, RUSH_NAVIGATION_SPEED);
            watcher.tryOpenDoorToward(player);
            watcher.playRushStepSound();
            // Sample horizontal progress every 5 ticks to detect being stuck.
            watcher.rushProgressSampleTicks++;
            if (watcher.rushProgressSampleTicks >= 5) {
                Vec3 moved = watcher.m_20182_().m_82546_(watcher.lastRushPosition);
                double movedSqr = moved.f_82479_ * moved.f_82479_ + moved.f_82481_ * moved.f_82481_;
                // A sample counts as stuck when f_19862_ is set or the entity moved less than 0.3
                // blocks horizontally (0.09 squared) in 5 ticks. Each stuck sample adds 5.
                if (!watcher.f_19862_ && !(movedSqr < 0.09)) {
                    watcher.rushStuckTicks = 0;
                } else {
                    watcher.rushStuckTicks += 5;
                }
                watcher.lastRushPosition = watcher.m_20182_();
                watcher.rushProgressSampleTicks = 0;
            }
            watcher.lastRushDistanceSqr = lastRushDistanceSqr;
            // Groups as (A && B) || !broke. With f_19862_ clear and fewer than 10 stuck ticks,
            // breaking is not attempted. Otherwise a break is attempted, and success calls
            // m_26569_ and resets the count. When nothing breaks, an upward 0.42 nudge follows
            // past 32 stuck ticks, which is the 7th stuck sample in a row (35).
            if (!watcher.f_19862_ && watcher.rushStuckTicks < 10 || !watcher.breakRushObstacle(player)) {
                if (watcher.rushStuckTicks > 32 && watcher.m_20096_()) {
                    watcher.m_20334_(watcher.m_20184_().f_82479_, 0.42, watcher.m_20184_().f_82481_);
                    watcher.rushStuckTicks = 0;
                }
            } else {
                watcher.m_21573_().m_26569_();
                watcher.rushStuckTicks = 0;
            }
            // Uses the distance measured at the start of the goal call. Under 8 squared (about
            // 2.83 blocks), a clear line attempts the kill. A blocked line tries a door and cuts
            // the rush to at most 40 more ticks.
            if (lastRushDistanceSqr < 8.0) {
                boolean hasClearAttackLine = watcher.hasClearAttackLine(player);
                if (hasClearAttackLine && watcher.tryCaughtKill(player)) {
                    return;
                }
                if (hasClearAttackLine) {
                    watcher.vanishWithBlackSmoke();
                } else {
                    watcher.tryOpenDoorToward(player);
                    watcher.rushTicks = Math.min(watcher.rushTicks, 40);
                }
            }
        }
    }

}
