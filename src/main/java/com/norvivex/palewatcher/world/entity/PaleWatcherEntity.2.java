package com.norvivex.palewatcher.world.entity;
import com.norvivex.palewatcher.event.HorrorProgressionEvents;
import com.norvivex.palewatcher.event.PaleWatcherSpawner;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

public class PaleWatcherEntity extends Monster {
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
    private static final EntityDataAccessor<Boolean> CLASSIC_WINDOW_PEEK = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private int rushCooldown;
    private int rushTicks;
    private int rushStalkTicks;
    private int rushBreakCooldown;
    private int rushWarningRepeatCooldown;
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
    private boolean closeFaceTurned;
    private boolean closeFaceBlindnessApplied;
    private int doorReachTicks;
    private int doorInteractCooldown;
    private int coverHideTicks;
    private int coverStage;
    private int doorReachState;
    private int forcedSceneHoldTicks;
    private int entrySequenceCooldown;
    private int entryApproachTicks;
    private int breathSoundCooldown;
    private int lifeTicks;
    private boolean transientStalker;
    private boolean behindSpawn;
    private boolean spawnScarePlayed;
    private boolean indoorStalker;
    private boolean coverIsTree;
    private boolean coverIsSidePeek;
    private boolean vanishAfterCoverHide;
    private boolean doorReachDespawning;
    private boolean fastCoverRetreat;
    private boolean forcedWalkReachActive;
    private UUID rushSoundTargetUuid;
    private BlockPos queuedGlassTapPos;

    @Override
    public void m_8107_()
    {
        super.m_8107_();

        if (this.m_9236_().m_5776_())
            return;

        // While a forced scene is active or its mode is nonzero, this branch owns the whole tick
        // and always returns. Mode 3 is the door-reach scene and modes 1 and 2 are the window-peek
        // scene. A true result from either scene tick ends the tick right away.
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

            // A hold that reaches zero clears the visual flag and the mode. If the hold is already
            // zero, they are cleared at once, so a leftover visual flag without a hold cannot pin
            // the entity in this branch.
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

            // Every tick spent in a forced scene cancels cover hiding and any pending
            // vanish-after-hide. It also zeroes the first and third velocity components and keeps
            // the middle one.
            this.setCoverHidden(false);
            this.vanishAfterCoverHide = false;
            this.m_21573_().m_26573_();
            this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
            return;
        }

        // This is the hidden natural-spawn phase. The wait counter grows on every tick, including
        // the delay ticks. The 10-tick delay and the off-screen wait together must finish within
        // 240 ticks, or the spawn is aborted.
        if (this.naturalSpawnRevealDelayTicks > 0 || this.waitingForOffscreenReveal)
        {
            this.m_6842_(true);
            this.m_21573_().m_26573_();
            this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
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

            if (revealTarget != null)
            {
                boolean hiddenFromView;

                // Tree cover needs the whole model outside the player's view. Other cover only
                // needs to be behind the view.
                if (this.coverIsTree)
                {
                    hiddenFromView = this.isModelFullyOutsidePlayerView(revealTarget);
                }
                else
                {
                    hiddenFromView = this.isSafelyBehindPlayerView(revealTarget);
                }

                if (!hiddenFromView)
                {
                    // Any tick in view resets the streak, so the reveal needs 5 consecutive hidden
                    // ticks.
                    this.offscreenRevealTicks = 0;
                    return;
                }

                // Side-peek cover that is no longer occluded aborts the spawn instead of revealing
                // it in plain sight.
                if (this.coverIsSidePeek && !this.isSidePeekStillOccluded(revealTarget))
                {
                    this.abortHiddenNaturalSpawn();
                    return;
                }

                this.offscreenRevealTicks++;

                if (this.offscreenRevealTicks < 5)
                    return;
            }

            // With no assigned player found, the reveal happens as soon as the delay ends, and
            // revealTarget passes through here as null. After the reveal, the rest of this tick
            // keeps running.
            this.waitingForOffscreenReveal = false;
            this.naturalSpawnRevealWaitTicks = 0;
            this.offscreenRevealTicks = 0;
            this.refreshLockedPeekFacing(revealTarget);
            this.m_6842_(false);

            // The daily stalk is reported visible once. The flag is then cleared, so later ticks
            // do not report it again.
            if (this.dailyNaturalStalk && revealTarget instanceof ServerPlayer dailyReveal)
            {
                PaleWatcherSpawner.markDailyStalkVisible(dailyReveal);
                this.dailyNaturalStalk = false;
            }
        }

        if (this.m_20072_())
        {
            this.vanish();
            return;
        }

        // lifeTicks only counts ticks that get past the forced-scene and hidden-reveal phases. The
        // 1800-tick lifetime check below uses it.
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

        // This runs after the rushTicks decrement, so the scream stops on the same tick the rush
        // runs out or the state leaves 2.
        if (this.rushSoundTargetUuid != null && (this.getWatcherState() != 2 || this.rushTicks <= 0))
            this.stopRushScream();

        if (this.stepSoundCooldown > 0)
            this.stepSoundCooldown--;

        if (this.walkSoundCooldown > 0)
            this.walkSoundCooldown--;

        if (this.windowKnockCooldown > 0)
            this.windowKnockCooldown--;

        if (this.queuedGlassTapTicks > 0)
        {
            this.queuedGlassTapTicks--;

            // The tap fires once, on the tick the countdown hits zero. The position is then
            // cleared so it cannot repeat. A countdown with no position just lapses.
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

        if (this.forcedWalkReachActive)
        {
            Player reachTarget = this.assignedPlayer();

            // If no assigned player resolves, a second lookup with radius 96 is tried. If neither
            // finds a player, the normal tick continues.
            if (reachTarget == null)
                reachTarget = this.m_9236_().m_45930_(this, 96.0);

            if (reachTarget != null)
            {
                this.tickForcedWalkReach((ServerLevel) this.m_9236_(), reachTarget);
                return;
            }
        }

        // Entry approach only applies to indoor stalkers. Otherwise it is cancelled and both flags
        // are restored.
        if (this.entryApproachTicks > 0 && !this.indoorStalker)
        {
            this.entryApproachTicks = 0;
            this.m_6842_(false);
            this.f_19794_ = false;
        }

        // The hold also counts down outside a forced scene, so a leftover hold still expires.
        if (this.forcedSceneHoldTicks > 0)
        {
            this.forcedSceneHoldTicks--;

            if (this.forcedSceneHoldTicks == 0)
            {
                this.setForcedSceneVisual(false);
                this.setForcedSceneMode(0);
            }
        }

        if (this.doorReachTicks > 0)
        {
            this.doorReachTicks--;

            // When the door reach ends, the visual, the door, the reach state and the despawning
            // flag are all reset together.
            if (this.doorReachTicks == 0)
            {
                this.setDoorReachVisual(false);
                this.closeDoorReachDoor();
                this.doorReachState = 0;
                this.doorReachDespawning = false;
            }
        }

        if (this.breathSoundCooldown > 0)
            this.breathSoundCooldown--;

        // While the close-face scare runs, it owns the tick. Before the player turns, the
        // countdown runs down. Once turned, the countdown stops, and the only exit is the 26-tick
        // blindness path.
        if (this.closeFaceTicks > 0)
        {
            this.playBehindBreathSound();
            this.closeFaceElapsedTicks++;

            if (this.m_5448_() instanceof ServerPlayer scareTarget)
            {
                if (!this.closeFaceTurned)
                {
                    this.closeFaceTicks--;

                    // The turn check waits 12 elapsed ticks, so an instant glance does not trigger
                    // the sting.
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
                        // The blindness lasts 160 ticks and is applied once. The entity then
                        // vanishes silently and skips the rest of the tick.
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
                this.closeFaceTicks--;
            }

            // If the scare expires without the player turning, the entity vanishes silently.
            if (!this.closeFaceTurned && this.closeFaceTicks <= 0)
            {
                this.setCloseFaceVisual(false);
                this.vanishSilently();
                return;
            }

            this.m_21573_().m_26573_();
            this.m_20334_(0.0, 0.0, 0.0);
            return;
        }

        // These two checks are mutually exclusive on vanishAfterCoverHide. Once the cover machine
        // is idle and the hide time is spent, the entity either drops all hiding visuals or
        // vanishes.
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

        // This is checked every tick until it fires. It needs the target within 30 blocks (squared
        // distance under 900) and standing still.
        if (this.behindSpawn && !this.spawnScarePlayed && this.m_5448_() instanceof ServerPlayer scareTarget)
            if (this.m_20280_(scareTarget) < 30.0 * 30.0 && PaleWatcherEntity.isStandingStill(scareTarget))
                this.playBehindSpawnScare(scareTarget);

        // After at least one night has passed, a transient stalker leaves during the first 2000
        // ticks of each 24000-tick day. It only leaves when the player is not looking and the
        // model is fully out of view. Otherwise it keeps acting normally.
        if (this.transientStalker
                && HorrorProgressionEvents.nightsElapsed((ServerLevel) this.m_9236_()) > 0
                && Math.floorMod(this.m_9236_().m_46468_(), 24000L) < 2000L)
        {
            Player dawnTarget = this.assignedPlayer();

            if (dawnTarget != null && !this.isPlayerLooking(dawnTarget) && this.isModelFullyOutsidePlayerView(dawnTarget))
            {
                // Stages 1 and 2 retreat quickly through stage 3. Any other active cover stage is
                // left to finish, but the tick still ends here.
                if (this.coverStage == 1 || this.coverStage == 2)
                {
                    this.setFastCoverRetreat(true);
                    this.enterCoverStage(3);
                }
                else if (!this.isCoverFsmActive())
                {
                    this.vanishSilently();
                }

                return;
            }
        }

        // This is the same unseen-exit rule, applied once a transient stalker has lived more than
        // 1800 counted ticks.
        if (this.transientStalker && this.lifeTicks > 1800)
        {
            Player summerTarget = this.assignedPlayer();

            if (summerTarget != null && !this.isPlayerLooking(summerTarget) && this.isModelFullyOutsidePlayerView(summerTarget))
            {
                if (this.coverStage == 1 || this.coverStage == 2)
                {
                    this.setFastCoverRetreat(true);
                    this.enterCoverStage(3);
                }
                else if (!this.isCoverFsmActive())
                {
                    this.vanishSilently();
                }

                return;
            }
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount)
    {
        boolean damaged = super.m_6469_(source, amount);

        // When the first check is false, accepted damage has a 55% chance to make the entity
        // vanish. Rejected damage never does.
        if (!this.m_9236_().m_5776_() && damaged && this.f_19796_.m_188501_() < 0.55F)
            this.vanish();

        return damaged;
    }

    @Override
    public boolean m_7327_(Entity target)
    {
        // Attacks only go through in watcher state 2.
        if (this.getWatcherState() != 2)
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

    public boolean isFastCoverRetreat()
    {
        // Fast retreat is true if either the local field or the synced flag is set.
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

    public void assignToPlayer(ServerPlayer player)
    {
        this.assignedPlayerUuid = player.m_20148_();
        this.m_6710_(player);
    }

    public boolean isAssignedTo(Player player)
    {
        // This returns false for a null player or when no player is assigned.
        return player != null
                && this.assignedPlayerUuid != null
                && this.assignedPlayerUuid.equals(player.m_20148_());
    }

    public boolean hasAssignedPlayer()
    {
        return this.assignedPlayerUuid != null;
    }

    private Player assignedPlayer()
    {
        // This returns null when unassigned, when the level is not a ServerLevel, or when the
        // lookup finds nothing.
        if (this.assignedPlayerUuid != null && this.m_9236_() instanceof ServerLevel serverLevel)
            return serverLevel.m_46003_(this.assignedPlayerUuid);

        return null;
    }

    public void setBehindSpawn(boolean behindSpawn)
    {
        this.behindSpawn = behindSpawn;
    }

    public void setChaseMode(boolean willChase)
    {
        this.chaseDecisionMade = true;
        this.willChase = willChase;
        this.rushWarningPlayed = false;
        this.rushWarningRepeatCooldown = 0;

        // Only a chase gets a stalk window: 160 ticks plus a random extra.
        if (willChase)
            this.rushStalkTicks = 160 + this.f_19796_.m_188503_(121);
    }

    /**
     * This resets cover, rush, door and visual state so the scene starts from a known baseline.
     * The stalk window is a fixed 100 ticks. The rush position and distance are sampled here, so
     * rush progress is measured from this moment.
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
        this.enterCoverStage(0);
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
        this.setWatcherState(0);
        this.m_21573_().m_26573_();
        this.m_20334_(0.0, 0.0, 0.0);
    }

    public void forceLookBehindScene(ServerPlayer player)
    {
        this.assignToPlayer(player);
        this.transientStalker = true;
        this.behindSpawn = true;
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_6842_(false);
        // The entity keeps its own first and third coordinates and takes the player's middle one.
        // The scare then plays immediately, without the standing-still check.
        this.m_6034_(this.m_20185_(), player.m_20186_(), this.m_20189_());
        this.m_20334_(0.0, 0.0, 0.0);
        this.playBehindSpawnScare(player);
    }

    /**
     * The 240-tick reveal limit counts from this call. The line-of-sight counters are reset so
     * earlier state does not skip the wait.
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

    public void setIndoorStalker(boolean indoorStalker)
    {
        this.indoorStalker = indoorStalker;

        // An indoor stalker never chases and gets a 400-tick rush cooldown. Passing false later
        // does not undo these settings.
        if (indoorStalker)
        {
            this.chaseDecisionMade = true;
            this.willChase = false;
            this.rushTicks = 0;
            this.rushCooldown = 400;
            this.setWatcherState(0);
        }
    }
}
