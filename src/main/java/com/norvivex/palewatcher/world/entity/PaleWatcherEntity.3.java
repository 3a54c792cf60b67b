package com.norvivex.palewatcher.world.entity;

import com.norvivex.palewatcher.PaleWatcherMod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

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
    private static final EntityDataAccessor<Boolean> WINDOW_PEEK_VISUAL = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> FAST_COVER_RETREAT_VISUAL = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> CLASSIC_WINDOW_PEEK = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> PEEK_YAW = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> CLOSE_WINDOW_SCARE_VISUAL = SynchedEntityData.m_135353_(PaleWatcherEntity.class, EntityDataSerializers.f_135035_);
    private int nextCoverSearchTick;
    private int rushCooldown;
    private int rushTicks;
    private int peekLookTicks;
    private int coverPeekTicks;
    private int coverHideTicks;
    private int entryApproachTicks;
    private boolean coverIsWindow;
    private boolean coverIsHeadPeek;
    private boolean coverIsTree;
    private boolean coverIsSidePeek;
    private boolean coverUsesHandReach;
    private boolean forceHeadOnlyCover;
    private boolean vanishAfterCoverHide;
    private boolean proximityRetreatWithSmoke;
    private boolean fastCoverRetreat;
    private boolean forcedCloseWindowScare;
    private boolean windowTapPlayed;
    private BlockPos coverStandPos;

    public void primeDoorEntryApproach() {
        // Approach length is 42 ticks plus a random offset from f_19796_; for example, an offset
        // of 10 gives 52 ticks.
        this.entryApproachTicks = 42 + this.f_19796_.m_188503_(25);
        this.m_6842_(true);
        this.f_19794_ = true;
        this.m_21573_().m_26573_();
    }

    public void primeCoverPeek(BlockPos standPos, Vec3 trainerPos) {
        this.coverStandPos = standPos;
        this.coverIsWindow = this.isWindowCover(standPos);
        this.coverIsHeadPeek = this.isHeadPeekCover(standPos);
        this.coverIsTree = this.isTreeCover(standPos);
        // Tree cover always counts as a side peek. Otherwise only a head-peek spot that is not a
        // window counts, because && binds tighter than ||.
        this.coverIsSidePeek = this.coverIsTree || !this.coverIsWindow && this.coverIsHeadPeek;
        this.coverUsesHandReach = false;
        // Head-only is forced only for non-side peeks. Both the chosen stand and the current
        // position are checked, so either one being underground is enough.
        this.forceHeadOnlyCover = !this.coverIsSidePeek && (this.isUndergroundHeadOnlyPosition(standPos) || this.isUndergroundHeadOnlyPosition(this.m_20183_()));
        this.setTreePeekMirrored(this.coverIsSidePeek && this.sidePeekMirrored(standPos, trainerPos));
        // Tree and cave-wall visuals are exclusive: one needs coverIsTree and the other needs
        // !coverIsTree.
        this.setTreePeekVisual(this.coverIsTree && this.coverIsSidePeek && !this.forceHeadOnlyCover);
        this.setCaveWallPeekVisual(!this.coverIsTree && this.coverIsSidePeek && !this.forceHeadOnlyCover);
        this.setWindowPeekVisual(this.coverIsWindow && !this.forceHeadOnlyCover);
        // The classic window style is picked at random, and only for a window that is not forced
        // to head-only.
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
        // Further cover searches are held off until 240 ticks past f_19797_.
        this.nextCoverSearchTick = this.f_19797_ + 240;
        this.setPeekYaw(this.yawTo(trainerPos));
        // This must run after the visual flags above, because it overrides them. The spot then
        // becomes a plain head peek with no side, tree or window visuals.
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
        // The position is locked before entering stage 1, so the peek starts from a fixed spot.
        this.lockPeekPosition();
        this.enterCoverStage(1);
        this.setCloseFaceVisual(false);
        this.m_21573_().m_26573_();
    }

    public void forceWindowFacePeek(BlockPos standPos, Vec3 trainerPos) {
        this.forceWindowFacePeek(standPos, trainerPos, false);
    }

    public void forceWindowFacePeek(BlockPos standPos, Vec3 trainerPos, boolean closeScare) {
        this.forceWindowFacePeek(standPos, trainerPos, closeScare, false);
    }

    public void forceWindowFacePeek(BlockPos standPos, Vec3 trainerPos, boolean closeScare, boolean mirrored) {
        // primeCoverPeek runs first because it clears the scare, mirror and tap flags. The
        // overrides below would be lost if the order were reversed.
        this.primeCoverPeek(standPos, trainerPos);
        // A forced window face ignores the underground head-only rule that primeCoverPeek may have
        // applied.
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
        // The hold only grows. A longer hold that is already running is kept, not shortened to
        // 6000.
        this.holdForcedScene(6000, 1);
        this.enterCoverStage(1);
    }

    /**
     * This ends as a head peek rather than a window peek, with rushing paused for 160 ticks.
     */
    public void forceWindowReach(BlockPos standPos, Vec3 trainerPos) {
        this.primeCoverPeek(standPos, trainerPos);
        this.coverIsWindow = false;
        this.coverIsHeadPeek = true;
        this.coverIsTree = false;
        this.coverIsSidePeek = false;
        this.setTreePeekVisual(false);
        this.setCaveWallPeekVisual(false);
        this.setTreePeekMirrored(false);
        this.setWindowPeekVisual(false);
        this.coverUsesHandReach = false;
        this.holdForcedScene(6000, 1);
        this.rushTicks = 0;
        this.rushCooldown = 160;
        this.enterCoverStage(1);
        this.m_21573_().m_26573_();
        this.m_20334_(0.0, 0.0, 0.0);
    }

    public void forceTreePeekScene(BlockPos standPos, Vec3 trainerPos) {
        this.primeCoverPeek(standPos, trainerPos);
        this.coverIsWindow = false;
        this.coverIsHeadPeek = false;
        // If standPos is not tree cover, every tree and side flag stays false. The scene then has
        // neither window nor head-peek flags set.
        this.coverIsTree = this.isTreeCover(standPos);
        this.coverIsSidePeek = this.coverIsTree;
        this.coverUsesHandReach = false;
        this.forceHeadOnlyCover = false;
        this.setWindowPeekVisual(false);
        this.setCloseWindowScareVisual(false);
        this.setTreePeekMirrored(this.coverIsSidePeek && this.sidePeekMirrored(standPos, trainerPos));
        this.setTreePeekVisual(this.coverIsTree);
        this.setCaveWallPeekVisual(false);
        // Head-only follows coverIsTree, so a valid tree peek shows only the head.
        this.setHeadOnlyPeek(this.coverIsTree);
        this.holdForcedScene(6000, 1);
        this.enterCoverStage(1);
        this.m_21573_().m_26573_();
        this.m_20334_(0.0, 0.0, 0.0);
    }

    public void forceCaveWallPeekScene(BlockPos standPos, Vec3 trainerPos, boolean mirrored) {
        this.primeCoverPeek(standPos, trainerPos);
        this.coverIsWindow = false;
        this.coverIsHeadPeek = true;
        this.coverIsTree = false;
        this.coverIsSidePeek = true;
        this.coverUsesHandReach = false;
        this.forceHeadOnlyCover = false;
        this.setWindowPeekVisual(false);
        this.setCloseWindowScareVisual(false);
        // Mirroring comes from the caller here instead of being computed by sidePeekMirrored.
        this.setTreePeekMirrored(mirrored);
        this.setTreePeekVisual(false);
        this.setCaveWallPeekVisual(true);
        this.setHeadOnlyPeek(true);
        this.holdForcedScene(6000, 1);
        this.enterCoverStage(1);
        this.m_21573_().m_26573_();
        this.m_20334_(0.0, 0.0, 0.0);
    }

    private void setWatcherState(int state) {
        this.f_19804_.m_135381_(STATE, state);
    }

    private void setHeadOnlyPeek(boolean value) {
        this.f_19804_.m_135381_(HEAD_ONLY_PEEK, value);
    }

    private void setHidingVisual(boolean value) {
        // The old value is read before the write so the debug line fires only on a real change. It
        // also fires only when m_5776_() is false and cover peek mode is active.
        boolean old = (Boolean)this.f_19804_.m_135370_(HIDING_VISUAL);
        this.f_19804_.m_135381_(HIDING_VISUAL, value);
        if (!this.m_9236_().m_5776_() && old != value && this.isCoverPeekMode()) {
            PaleWatcherMod.LOGGER.debug("Pale Watcher cover peek visible={} type={} pos={}", new Object[]{value, this.coverDebugType(), this.m_20183_()});
        }
    }

    private void setCloseFaceVisual(boolean value) {
        this.f_19804_.m_135381_(CLOSE_FACE_VISUAL, value);
    }

    private void setCoverHidden(boolean value) {
        boolean old = (Boolean)this.f_19804_.m_135370_(COVER_HIDDEN);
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

    private void setFastCoverRetreat(boolean value) {
        // The field and the synched flag are set together so they never disagree.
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

    private void holdForcedScene(int ticks, int mode) {
        // Math.max keeps the longer of the running hold and the new request.
        this.forcedSceneHoldTicks = Math.max(this.forcedSceneHoldTicks, ticks);
        this.setForcedSceneVisual(true);
        this.setForcedSceneMode(mode);
    }

    /**
     * This clears every door-reach field, including the door position, which becomes null.
     */
    private void showOpeningReach() {
        this.coverUsesHandReach = false;
        this.setDoorReachVisual(false);
        this.setDoorReachMirrored(false);
        this.setDoorReachHeadExtra(0.0F);
        this.doorReachState = 0;
        this.doorReachDespawning = false;
        this.doorReachDoorPos = null;
    }

    private void showDoorReachPause() {
        this.coverUsesHandReach = true;
        // This guarantees at least 60 ticks of reach but never cuts a longer one short.
        this.doorReachTicks = Math.max(this.doorReachTicks, 60);
        this.setDoorReachVisual(true);
    }

    private void lockPeekPosition() {
        // The prior gravity setting is saved only on the first lock. Relocking would otherwise
        // record the value this method itself sets, and unlock would restore that instead of the
        // original.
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

    private void enforcePeekPositionLock() {
        if (this.peekPositionLocked) {
            this.m_21573_().m_26573_();
            this.m_20242_(true);
            this.m_20334_(0.0, 0.0, 0.0);
            // The entity is moved back only when it drifts past 1.0E-5, so a lock that is already
            // in place causes no repositioning.
            if (this.m_20275_(this.lockedPeekX, this.lockedPeekY, this.lockedPeekZ) > 1.0E-5) {
                this.m_7678_(this.lockedPeekX, this.lockedPeekY, this.lockedPeekZ, this.m_146908_(), this.m_146909_());
            }

        }
    }

    private void unlockPeekPosition() {
        // The saved setting is restored only while locked, so a second unlock never applies a
        // stale value.
        if (this.peekPositionLocked) {
            this.m_20242_(this.lockedPeekPreviousNoGravity);
        }

        this.peekPositionLocked = false;
    }

    public boolean forceDoorReachScene(ServerLevel level, BlockPos doorPos, Player target) {
        return this.beginDoorReachScene(level, doorPos, target, false);
    }

    public boolean forceDoorWalkReachScene(ServerLevel level, BlockPos doorPos, Player target) {
        // If no proper stand is found, the fallback stand is used. This method never fails for
        // lack of a stand.
        BlockPos stand = (BlockPos)this.findDoorReachStand(level, doorPos, target).orElseGet(() -> {
            return this.fallbackDoorReachStand(doorPos, target);
        });
        Vec3 doorCenter = Vec3.m_82512_(doorPos);
        Vec3 standPoint = Vec3.m_82512_(stand);
        // The outward direction runs horizontally from the door centre to the stand; the vertical
        // part is dropped on the next line.
        Vec3 outward = standPoint.m_82546_(doorCenter);
        outward = new Vec3(outward.f_82479_, 0.0, outward.f_82481_);
        // A near-zero vector, such as a stand directly above or below the door, cannot be
        // normalised. The block offset picks a facing instead, and NORTH is used when that facing
        // is not horizontal.
        if (outward.m_82556_() < 1.0E-4) {
            Direction face = Direction.m_122366_((double)(stand.m_123341_() - doorPos.m_123341_()), 0.0, (double)(stand.m_123343_() - doorPos.m_123343_()));
            if (!face.m_122434_().m_122479_()) {
                face = Direction.NORTH;
            }

            outward = new Vec3((double)face.m_122429_(), 0.0, (double)face.m_122431_());
        }

        Vec3 away = outward.m_82541_();
        // If no distance from 5 down to 1 is standable, the original stand is kept.
        BlockPos safeStand = stand;

        // Step back from the door, taking the farthest standable spot within five blocks.
        for(int backDistance = 5; backDistance >= 1; --backDistance) {
            // Example: stand centre (10.5, 64.5, 3.5) with away (1, 0, 0) at distance 5 gives
            // (15.5, 64.5, 3.5), which is block (15, 64, 3).
            BlockPos candidate = BlockPos.m_274446_(standPoint.m_82549_(away.m_82490_((double)backDistance)));
            if (canStandAt(level, candidate)) {
                safeStand = candidate;
                break;
            }
        }

        // The entity is centred on the block, facing the target with zero pitch.
        this.m_7678_((double)safeStand.m_123341_() + 0.5, (double)safeStand.m_123342_(), (double)safeStand.m_123343_() + 0.5, this.yawTo(target.m_20182_()), 0.0F);
        this.entryDoorPos = lowerDoorPos(level, doorPos, level.m_8055_(doorPos)).m_7949_();
        this.entryApproachTicks = 0;
        this.entrySequenceCooldown = 0;
        this.forceNextEntryReach = true;
        this.forcedWalkReachActive = true;
        this.forcedWalkReachTicks = 0;
        this.forcedWalkReachKnocked = false;
        // The start point is recorded after the move above, so it is the stepped-back stand and
        // not the old position.
        this.forcedWalkReachStartX = this.m_20185_();
        this.forcedWalkReachStartY = this.m_20186_();
        this.forcedWalkReachStartZ = this.m_20189_();
        this.indoorStalker = true;
        // The chase decision is marked as made with willChase false, so this scene does not turn
        // into a chase.
        this.chaseDecisionMade = true;
        this.willChase = false;
        this.rushTicks = 0;
        this.rushCooldown = 200;
        this.m_6842_(true);
        this.m_20242_(false);
        this.f_19794_ = true;
        this.m_21573_().m_26573_();
        // This always reports success once a stand exists, and the lookup above always supplies
        // one.
        return true;
    }
}
