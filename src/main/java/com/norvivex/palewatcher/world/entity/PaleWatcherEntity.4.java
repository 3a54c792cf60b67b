package com.norvivex.palewatcher.world.entity;

import com.norvivex.palewatcher.PaleWatcherMod;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

public class PaleWatcherEntity extends Monster {
    private int rushCooldown;
    private int rushTicks;
    private int peekLookTicks;
    private int coverPeekTicks;
    private int coverHideTicks;
    private int coverStage;
    private int coverStageTicks;
    private int doorReachState;
    private int forcedSceneHoldTicks;
    private int entrySequenceCooldown;
    private int entryApproachTicks;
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
    private BlockPos coverStandPos;
    private BlockPos doorReachDoorPos;
    private BlockPos entryDoorPos;

    private void tickForcedWalkReach(ServerLevel level, Player player) {
        // Runs at most once per value of f_19797_, so a second call with the same value cannot
        // advance forcedWalkReachTicks twice or replay a sound.
        if (this.forcedWalkReachLastTick == this.f_19797_) {
            return;
        }
        this.forcedWalkReachLastTick = this.f_19797_;

        // A missing or replaced door ends the whole sequence: the flags are cleared so it will not
        // restart, and the entity vanishes.
        if (this.entryDoorPos == null || !(level.m_8055_(this.entryDoorPos).m_60734_() instanceof DoorBlock)) {
            this.forcedWalkReachActive = false;
            this.forceNextEntryReach = false;
            this.vanishSilently();
            return;
        }

        this.indoorStalker = true;
        this.chaseDecisionMade = true;
        this.willChase = false;
        this.rushTicks = 0;
        // Math.max keeps a longer cooldown that is already running and raises a shorter one to
        // 200.
        this.rushCooldown = Math.max(this.rushCooldown, 200);
        this.setWatcherState(0);
        this.setHidingVisual(false);
        this.setCoverHidden(true);
        this.setHeadOnlyPeek(false);
        this.setDoorReachVisual(false);
        this.setReachHandOnlyVisual(false);

        this.m_21573_().m_26573_();
        Vec3 doorCenter = Vec3.m_82512_(this.entryDoorPos);
        this.forcedWalkReachTicks++;

        // Phases by tick: 1-42 walk to the door, 43-70 hold at the door, and after 70 wait for the
        // player to look away before opening it.
        if (this.forcedWalkReachTicks <= 42) {
            this.m_6842_(true);
            this.f_19794_ = true;
            double progress = Math.min(1.0, this.forcedWalkReachTicks / 42.0);
            // smoothstep easing toward the door
            double eased = progress * progress * (3.0 - 2.0 * progress);
            Vec3 start = new Vec3(this.forcedWalkReachStartX, this.forcedWalkReachStartY, this.forcedWalkReachStartZ);
            // The end point uses the door block's own Y rather than the centre's Y, so the walk
            // ends at floor level.
            Vec3 end = new Vec3(doorCenter.f_82479_, this.entryDoorPos.m_123342_(), doorCenter.f_82481_);
            Vec3 walkPos = start.m_165921_(end, eased);
            this.m_7678_(walkPos.f_82479_, walkPos.f_82480_, walkPos.f_82481_, this.yawTo(player.m_20182_()), 0.0F);
            // This matches ticks 1, 7, 13, 19, 25, 31 and 37, so seven step sounds play over the
            // walk.
            if (this.forcedWalkReachTicks % 6 == 1) {
                this.playApproachStepSound(BlockPos.m_274446_(walkPos));
            }
        } else if (this.forcedWalkReachTicks <= 70) {
            this.m_6842_(true);
            this.f_19794_ = true;
            this.m_7678_(doorCenter.f_82479_, this.entryDoorPos.m_123342_(), doorCenter.f_82481_, this.yawTo(player.m_20182_()), 0.0F);
            // The knock plays once, on the first tick of the hold at or after tick 54; the flag
            // stops repeats.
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
            // If the door did not open, the entity is put back into its waiting state and returns.
            // forcedWalkReachTicks keeps growing past 70, so the next call takes the same branch
            // and tries again.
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
            // The knock already played during the wait at the door, so beginDoorReachScene skips
            // its own knock once; it clears this flag itself.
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

    private boolean beginDoorReachScene(ServerLevel level, BlockPos doorPos, Player player, boolean requireIndoor) {
        // Both early returns happen before any state changes, so a false result leaves the entity
        // as it was.
        if (requireIndoor && !this.isHouseLikeIndoor(player)) {
            return false;
        }
        if (!this.isDoorOpenAt(doorPos)) {
            return false;
        }

        // The fallback position is used unchecked when no neighbour passes canStandAt.
        BlockPos stand = this.findDoorReachStand(level, doorPos, player).orElseGet(() -> this.fallbackDoorReachStand(doorPos, player));
        this.m_7678_(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5, this.yawTo(player.m_20182_()), 0.0F);
        this.lockPeekPosition();

        this.coverStandPos = stand;
        this.doorReachDoorPos = doorPos.m_7949_();
        // Door reach runs on the window-cover flags. coverUsesHandReach is what separates it from
        // a real window peek, for example to skip the glass tap.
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
        this.doorReachState = 1;
        this.doorReachDespawning = false;
        this.setFastCoverRetreat(false);
        this.entryApproachTicks = 0;
        this.m_6842_(false);
        this.f_19794_ = false;

        this.coverPeekTicks = Math.max(this.coverPeekTicks, 25);
        this.coverHideTicks = 0;
        this.peekLookTicks = 0;
        this.holdForcedScene(6000, 3);
        this.vanishAfterCoverHide = false;
        this.rushTicks = 0;
        this.rushCooldown = 160;
        this.setPeekYaw(this.yawTo(player.m_20182_()));
        // This must come after coverUsesHandReach is set, because enterCoverStage reapplies
        // visuals from it. If coverStage is already 2, enterCoverStage does nothing, and
        // coverStageTicks is not reset.
        this.enterCoverStage(2);
        this.m_21573_().m_26573_();
        this.m_20334_(0.0, 0.0, 0.0);
        if (this.suppressNextDoorReachKnock) {
            this.suppressNextDoorReachKnock = false;
        } else {
            this.tryDoorKnockOnReachStart();
        }
        return true;
    }

    private boolean tickForcedDoorReachScene() {
        if (!(this.m_9236_() instanceof ServerLevel)) {
            return true;
        }
        this.enforcePeekPositionLock();
        this.m_21573_().m_26573_();
        this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);

        if (!this.doorReachDespawning && this.doorReachState < 2) {
            LivingEntity target = this.m_5448_();
            if (target instanceof Player doorPlayer && this.doorReachState == 1) {
                this.applyCoverStageVisuals();
                this.coverStageTicks++;
                this.setCoverVisualTicks(this.coverStageTicks);
                // The retreat waits until more than 20 ticks into the reach and until the player
                // is not looking. While the target is not a player, the reach just keeps ticking.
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

    private boolean tickForcedWindowPeekScene() {
        this.enforcePeekPositionLock();
        this.m_21573_().m_26573_();
        this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
        this.applyCoverStageVisuals();
        this.coverStageTicks++;
        this.setCoverVisualTicks(this.coverStageTicks);
        if (this.coverStage == 1) {
            if (this.coverIsSidePeek && this.coverStageTicks >= 62) {
                LivingEntity screenTarget = this.m_5448_();
                if (screenTarget instanceof Player peekPlayer && this.shouldRetreatFromApproachingPlayer(peekPlayer)) {
                    this.setFastCoverRetreat(true);
                    this.enterCoverStage(3);
                    return true;
                }
            }
            if (this.coverIsWindow && !this.coverUsesHandReach && !this.windowTapPlayed && this.coverStageTicks >= 44) {
                this.playGlassTap(this.m_20183_(), 1.0F);
                this.windowTapPlayed = true;
            }
            // This returns before the look checks below. In the non-window branch peekLookTicks is
            // held at 0 during this scare, so only this 58-tick limit ends it.
            if (this.forcedCloseWindowScare && this.coverStageTicks > 58) {
                this.setFastCoverRetreat(true);
                this.forcedCloseWindowScare = false;
                this.enterCoverStage(3);
                return true;
            }
            if (this.coverIsWindow) {
                LivingEntity windowTarget = this.m_5448_();
                if (windowTarget instanceof Player peekPlayer) {
                    if (this.isPlayerLooking(peekPlayer)) {
                        this.peekLookTicks++;
                    } else if (this.peekLookTicks > 0 && this.coverStageTicks > 18) {
                        this.setFastCoverRetreat(true);
                        this.enterCoverStage(3);
                        return true;
                    }
                }
                if (this.coverStageTicks >= 200) {
                    this.setFastCoverRetreat(false);
                    this.enterCoverStage(3);
                    return true;
                }
            } else {
                LivingEntity target = this.m_5448_();
                if (target instanceof Player peekPlayer) {
                    boolean looking = this.isPlayerLooking(peekPlayer);
                    if (this.forcedCloseWindowScare) {
                        this.peekLookTicks = 0;
                    } else if (looking) {
                        this.peekLookTicks++;
                    } else if (this.peekLookTicks > 0 && this.coverStageTicks > 18) {
                        this.setFastCoverRetreat(true);
                        this.enterCoverStage(3);
                        return true;
                    }
                }
                // Only side peeks time out here. Other non-window peeks in stage 1 end only
                // through the look-away check.
                if (this.coverIsSidePeek && this.coverStageTicks >= 300) {
                    this.setFastCoverRetreat(false);
                    this.enterCoverStage(3);
                    return true;
                }
            }
        }

        // Example: a fast side-peek retreat lasts 17 ticks and a slow one 23.
        int retreatTicks = (this.fastCoverRetreat ? 12 : 18) + (this.coverIsSidePeek ? 5 : 0);
        if (this.coverStage == 3 && this.coverStageTicks >= retreatTicks) {
            this.enterCoverStage(4);
            return true;
        }
        if (this.coverStage == 4 && this.coverStageTicks >= 10) {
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
        // passes through 2 and is left at 3.
        if (this.doorReachDespawning || this.doorReachState >= 2) {
            return;
        }
        this.doorReachState = 2;
        this.doorReachDespawning = true;
        this.enterCoverStage(3);
        this.doorReachState = 3;
    }

    private void tickLockedDoorReachRetreat() {
        this.applyCoverStageVisuals();
        this.coverStageTicks++;
        this.setCoverVisualTicks(this.coverStageTicks);

        // Stage 3 lasts 16 ticks and stage 4 lasts 8, so about 24 calls pass from the retreat
        // start to removal.
        if (this.coverStage == 3 && this.coverStageTicks >= 16) {
            this.enterCoverStage(4);
            return;
        }
        if (this.coverStage == 4 && this.coverStageTicks >= 8) {
            // The door is closed before removal. closeDoorReachDoor clears doorReachDoorPos, so
            // this can happen only once.
            this.doorReachState = 4;
            this.closeDoorReachDoor();
            this.setForcedSceneVisual(false);
            this.setForcedSceneMode(0);
            this.forcedSceneHoldTicks = 0;
            this.doorReachState = 5;
            this.m_146870_();
        }
    }

    private static boolean chooseDoorReachMirrored(ServerLevel level, BlockPos doorPos, BlockPos standPos, Player player) {
        Vec3 toPlayer = player.m_20182_().m_82546_(Vec3.m_82512_(standPos));
        // (-dz, 0, dx) is the offset toward the player turned a quarter turn in the horizontal
        // plane. It tests the door's two side neighbours rather than the blocks in line with the
        // player.
        Direction toward = Direction.m_122366_(-toPlayer.f_82481_, 0.0, toPlayer.f_82479_);
        if (toward.m_122434_().m_122479_()) {
            Direction behind = toward.m_122424_();
            boolean hasAhead = isDoorFrameBlock(level, doorPos.m_121945_(toward)) || isDoorFrameBlock(level, doorPos.m_7494_().m_121945_(toward));
            boolean hasBehind = isDoorFrameBlock(level, doorPos.m_121945_(behind)) || isDoorFrameBlock(level, doorPos.m_7494_().m_121945_(behind));
            // With frame blocks on both sides the choice is random. With frame blocks on one side,
            // mirrored is true only when that side is toward. With none, or when the axis check
            // fails, it falls back to the position rule.
            if (hasAhead && hasBehind) {
                return level.f_46441_.m_188499_();
            }
            if (hasAhead != hasBehind) {
                return hasAhead;
            }
        }
        return isDoorReachRightSide(doorPos, standPos);
    }

    private static boolean isDoorFrameBlock(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_() && state.m_60819_().m_76178_() && !state.m_60812_(level, pos).m_83281_();
    }

    private static boolean isDoorReachRightSide(BlockPos doorPos, BlockPos standPos) {
        // X decides first, and Z is used only when both X values match. For example, stand x=5
        // against door x=4 gives true.
        if (standPos.m_123341_() != doorPos.m_123341_()) {
            return standPos.m_123341_() > doorPos.m_123341_();
        }
        return standPos.m_123343_() > doorPos.m_123343_();
    }

    private void closeDoorReachDoor() {
        if (!(this.m_9236_() instanceof ServerLevel level) || this.doorReachDoorPos == null) {
            return;
        }
        BlockState state = level.m_8055_(this.doorReachDoorPos);
        BlockPos lower = lowerDoorPos(level, this.doorReachDoorPos, state);
        BlockState lowerState = level.m_8055_(lower);
        // Only the lower half is used, and only when it carries property f_61446_ and that
        // property is true.
        if (lowerState.m_60734_() instanceof DoorBlock door && lowerState.m_61138_(BlockStateProperties.f_61446_) && lowerState.m_61143_(BlockStateProperties.f_61446_)) {
            door.m_153165_(this, level, lowerState, lower, false);
        }
        // This is cleared even when no open door was found, so a later call is a no-op.
        this.doorReachDoorPos = null;
    }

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
        // Values are 0.12 or 0.2 without an adjacent door and 0.24 or 0.32 with one. The mirrored
        // value is always 0.08 lower.
        if (sideDoor || peekDoor) {
            return mirrored ? 0.24F : 0.32F;
        }
        return mirrored ? 0.12F : 0.2F;
    }

    private static boolean isDoorBlock(Level level, BlockPos pos) {
        if (level.m_8055_(pos).m_60734_() instanceof DoorBlock) {
            return true;
        }
        // This also matches when the door block is directly below pos.
        return level.m_8055_(pos.m_7495_()).m_60734_() instanceof DoorBlock;
    }

    private BlockPos fallbackDoorReachStand(BlockPos doorPos, Player player) {
        Direction toward = Direction.m_122366_(player.m_20185_() - (doorPos.m_123341_() + 0.5), 0.0, player.m_20189_() - (doorPos.m_123343_() + 0.5));
        if (!toward.m_122434_().m_122479_()) {
            toward = Direction.NORTH;
        }
        return doorPos.m_121945_(toward.m_122424_());
    }

    private Optional<BlockPos> findDoorReachStand(ServerLevel level, BlockPos doorPos, Player player) {
        Direction toward = Direction.m_122366_(player.m_20185_() - (doorPos.m_123341_() + 0.5), 0.0, player.m_20189_() - (doorPos.m_123343_() + 0.5));
        if (!toward.m_122434_().m_122479_()) {
            toward = Direction.NORTH;
        }
        // This copy exists because the lambdas below need an effectively final variable, and
        // toward may be reassigned above.
        Direction facing = toward;
        // The candidates are the neighbour given by facing.m_122424_() plus every horizontal
        // neighbour except facing. Each is widened one block down and up, and the one nearest the
        // door centre wins. A same-height neighbour has squared distance 1.0 and a raised or
        // lowered one 2.0. On a tie, min keeps the earliest element, so candidate order decides; a
        // repeated position changes nothing.
        return Stream.concat(Stream.of(doorPos.m_121945_(facing.m_122424_())),
                        Direction.Plane.HORIZONTAL.m_122557_()
                                .filter(direction -> direction != facing)
                                .map(doorPos::m_121945_))
                .flatMap(this::nearGroundPositions)
                .filter(pos -> canStandAt(level, pos))
                .min(Comparator.comparingDouble(pos -> Vec3.m_82512_(pos).m_82557_(Vec3.m_82512_(doorPos))));
    }

    private Stream<BlockPos> nearGroundPositions(BlockPos pos) {
        // Order matters for ties in findDoorReachStand: below comes before same height, which
        // comes before above.
        return Stream.of(pos.m_7495_(), pos, pos.m_7494_());
    }

    private boolean isCoverFsmActive() {
        return this.coverStage != 0;
    }

    private boolean isCoverSpotCheckStage() {
        return this.coverStage == 1 || this.coverStage == 2;
    }

    private void enterCoverStage(int stage) {
        // Re-entering the current stage keeps coverStageTicks running instead of resetting them.
        if (this.coverStage == stage) {
            return;
        }
        this.coverStage = stage;
        this.coverStageTicks = 0;
        // The glass tap is re-armed only when a fresh stage-1 peek starts.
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

    private void applyCoverStageVisuals() {
        switch (this.coverStage) {
            case 1 -> {
                this.setWatcherState(1);
                this.setCoverHidden(false);
                this.setHeadOnlyPeek(this.shouldUseHeadOnlyPeek() || this.coverIsSidePeek);
                this.setHidingVisual(true);
                this.setTreePeekVisual(this.coverIsTree && this.coverIsSidePeek && !this.forceHeadOnlyCover);
                this.setCaveWallPeekVisual(!this.coverIsTree && this.coverIsSidePeek && !this.forceHeadOnlyCover);
                this.setWindowPeekVisual(this.coverIsWindow && !this.forceHeadOnlyCover && !this.coverUsesHandReach);
                this.setDoorReachVisual(false);
                this.setReachHandOnlyVisual(false);
            }
            case 2 -> {
                this.setWatcherState(1);
                this.setCoverHidden(false);
                this.setHeadOnlyPeek(true);
                this.setHidingVisual(true);
                this.setTreePeekVisual(false);
                this.setCaveWallPeekVisual(false);
                this.setWindowPeekVisual(false);
                this.setDoorReachVisual(this.coverUsesHandReach);
                this.setReachHandOnlyVisual(false);
            }
            case 3 -> {
                this.setWatcherState(1);
                this.setCoverHidden(false);
                this.setHeadOnlyPeek(!this.coverUsesHandReach && (this.shouldUseHeadOnlyPeek() || this.coverIsSidePeek));
                this.setHidingVisual(!this.coverUsesHandReach);
                this.setTreePeekVisual(!this.coverUsesHandReach && this.coverIsTree && this.coverIsSidePeek && !this.forceHeadOnlyCover);
                this.setCaveWallPeekVisual(!this.coverUsesHandReach && !this.coverIsTree && this.coverIsSidePeek && !this.forceHeadOnlyCover);
                this.setWindowPeekVisual(!this.coverUsesHandReach && this.coverIsWindow && !this.forceHeadOnlyCover);
                this.setDoorReachVisual(false);
                // In a hand-reach retreat only the hand stays visible, and head and hiding visuals
                // are off.
                this.setReachHandOnlyVisual(this.coverUsesHandReach);
            }
            case 4 -> {
                this.setWatcherState(1);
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
            // Any stage other than 1-4 releases the position lock and clears every cover visual
            // and the forced head-only flag.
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
                this.setCoverVisualStage(0);
                this.setCoverVisualTicks(0);
            }
        }
    }

    private String coverStageName(int stage) {
        // These labels are used only in the debug log line of enterCoverStage.
        return switch (stage) {
            case 1 -> "Entering PeekHead";
            case 2 -> "Entering ReachHand";
            case 3 -> "Retreating: Head";
            case 4 -> "Retreating: Hand";
            default -> "Idle";
        };
    }

    private boolean shouldUseHeadOnlyPeek() {
        // The forced flag wins; otherwise the current block position decides.
        return this.forceHeadOnlyCover || this.isUndergroundHeadOnlyPosition(this.m_20183_());
    }

    private void refreshLockedPeekFacing(Player player) {
        // This does nothing without a player or stand position, or outside a cover stage.
        if (player == null || this.coverStandPos == null || !this.isCoverFsmActive()) {
            return;
        }
        // Side peeks keep the yaw they were given; every other peek turns to face the player.
        if (!this.coverIsSidePeek) {
            this.setPeekYaw(this.yawTo(player.m_20182_()));
        }
    }

}
