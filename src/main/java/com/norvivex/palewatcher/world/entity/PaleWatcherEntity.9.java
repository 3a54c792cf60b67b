package com.norvivex.palewatcher.world.entity;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class PaleWatcherEntity extends Monster {

    /**
     * All state lives in fields of the watcher, so these helpers share progress between ticks
     * through those fields and not through locals.
     */
    private static final class StalkPlayerGoal extends Goal {
        private final PaleWatcherEntity watcher;

        /**
         * The search order is: the assigned player if valid; null if an assigned player exists but
         * is invalid; the current target if it is a valid player; otherwise the valid player in
         * range that is lowest by m_20280_. Returns null when none qualifies.
         */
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
            // Reached only by watchers with no assigned player and no valid player target.
            AABB searchBox = watcher.m_20191_().m_82400_(72.0);
            return watcher.m_9236_().m_6443_(Player.class, searchBox, this::valid).stream()
                    .min(Comparator.comparingDouble(watcher::m_20280_)).orElse(null);
        }

        private boolean valid(Player player) {
            return player.m_6084_() && !player.m_7500_() && !player.m_5833_();
        }

        /**
         * Returns true when the watcher vanished or is counting toward a vanish this tick.
         * stalkUnobservedTicks is 0 until first observed and is then held at 1 or above.
         */
        private boolean handleLineOfSightVanish(Player player, boolean playerLooking, boolean checkSight) {
            if (watcher.losHidden) {
                watcher.vanishSilently();
                return true;
            }
            // Resetting here means that, when vanishing is allowed again, counting restarts from
            // "never seen".
            if (!watcher.canUseLineOfSightVanish()) {
                watcher.stalkUnobservedTicks = 0;
                return false;
            }
            boolean observed = playerLooking
                    || checkSight && (player.m_142582_(watcher) || watcher.hasWindowLineOfSight(player));
            if (observed) {
                // Being observed again does not reset a running count, so unobserved ticks add up
                // even when they are not consecutive.
                if (watcher.stalkUnobservedTicks == 0) {
                    watcher.stalkUnobservedTicks = 1;
                }
                return false;
            }
            if (!watcher.isModelFullyOutsidePlayerView(player)) {
                return false;
            }
            // Once seen, vanish after staying out of view for a short while.
            if (watcher.stalkUnobservedTicks > 0) {
                // The count starts at 1, so the vanish comes on the ninth counted tick out of
                // view.
                watcher.stalkUnobservedTicks++;
                if (watcher.stalkUnobservedTicks >= 10) {
                    watcher.vanishSilently();
                    return true;
                }
                return true;
            }
            // Only reached with the count at 0, so nothing is counted before the first sighting.
            watcher.stalkUnobservedTicks = 0;
            return false;
        }

        private boolean handleIndoorEntrySequence(Player player, boolean playerLooking) {
            if (!watcher.isHouseLikeIndoor(player)) {
                watcher.entryDoorPos = null;
                watcher.entryApproachTicks = 0;
                watcher.m_6842_(false);
                watcher.f_19794_ = false;
                return false;
            }
            if (watcher.m_9236_() instanceof ServerLevel level) {
                // The stalker setup runs on every call while indoors. Math.max keeps any longer
                // rush cooldown that is already pending.
                if (!watcher.isCoverFsmActive() && watcher.doorReachState == 0) {
                    watcher.indoorStalker = true;
                    watcher.chaseDecisionMade = true;
                    watcher.willChase = false;
                    watcher.rushTicks = 0;
                    watcher.rushCooldown = Math.max(watcher.rushCooldown, 160);
                    watcher.setWatcherState(0);
                    watcher.setHidingVisual(false);
                    watcher.setCoverHidden(false);
                    watcher.setHeadOnlyPeek(false);
                    // The door is searched for again when none is stored or when the stored block
                    // is no longer a DoorBlock.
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
                    // approaching (return at 139).
                    if (watcher.entryApproachTicks <= 0 && !(watcher.m_20182_().m_82557_(doorCenter) > 2.25)
                            && !watcher.m_20145_() || !watcher.tickInvisibleDoorApproach(watcher.entryDoorPos, player)) {
                        // While still past 2.25 from the door centre, it is placed at the centre
                        // x/z and the door's block y, facing the player, and retries next call.
                        if (watcher.m_20182_().m_82557_(doorCenter) > 2.25) {
                            watcher.m_7678_(doorCenter.f_82479_, watcher.entryDoorPos.m_123342_(), doorCenter.f_82481_,
                                    watcher.yawTo(player.m_20182_()), 0.0F);
                            return true;
                        }
                        watcher.m_21573_().m_26573_();
                        watcher.m_20334_(0.0, watcher.m_20184_().f_82480_, 0.0);
                        // Set to 240 once a scene begins, which holds the watcher at the door
                        // between scenes.
                        if (watcher.entrySequenceCooldown > 0) {
                            return true;
                        }
                        // Wait hidden at the door while the player is looking.
                        if (playerLooking) {
                            // m_6842_ and f_19794_ are always switched together in this method.
                            // The resets at 80 and 128 undo this pair.
                            watcher.m_6842_(true);
                            watcher.f_19794_ = true;
                            watcher.m_21573_().m_26573_();
                            return true;
                        }
                        watcher.openDoorAt(watcher.entryDoorPos);
                        // If the door did not open, stay in the hidden pair and try to open it
                        // again on the next call.
                        if (!watcher.isDoorOpenAt(watcher.entryDoorPos)) {
                            watcher.m_6842_(true);
                            watcher.f_19794_ = true;
                            return true;
                        }
                        watcher.m_6842_(false);
                        watcher.f_19794_ = false;
                        // A forced reach skips the random choice once. The flag is cleared after
                        // either scene starts.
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

        private void stalkOrPeek(Player player, boolean playerLooking) {
            if (watcher.coverStandPos == null) {
                watcher.m_21573_().m_26573_();
                watcher.setHidingVisual(false);
                watcher.setCoverHidden(false);
                watcher.setHeadOnlyPeek(false);
                watcher.setWatcherState(0);
                return;
            }
            // An invalid stand only causes a vanish when the player is not looking and the model
            // is fully out of view. Otherwise the watcher freezes in place.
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
                // Unlike the other stops, this also zeroes vertical velocity while waiting to
                // snap.
                watcher.m_20334_(0.0, 0.0, 0.0);
                return;
            }
            if (watcher.coverStandPos != null) {
                boolean nearStand = watcher.m_20275_(watcher.coverStandPos.m_123341_() + 0.5, watcher.coverStandPos.m_123342_(),
                        watcher.coverStandPos.m_123343_() + 0.5) < 9.0;
                boolean watchedRecently = watcher.watchedRecentlyTicks > 0 && watcher.unseenTicks < 20;
                boolean headOnly = !watcher.coverIsSidePeek && (watcher.forceHeadOnlyCover
                        || watcher.coverStandPos != null && watcher.isUndergroundHeadOnlyPosition(watcher.coverStandPos));
                boolean peekCover = watcher.coverIsWindow || watcher.coverIsHeadPeek || watcher.coverIsTree || headOnly;
                // The hide countdown runs one tick per call near the stand. At zero it either
                // vanishes or clears coverPeekTicks, so the next peek takes a fresh yaw (see 221).
                if (nearStand && peekCover && watcher.coverHideTicks > 0) {
                    watcher.m_21573_().m_26573_();
                    watcher.coverHideTicks--;
                    watcher.setCoverHidden(true);
                    watcher.setHeadOnlyPeek(true);
                    watcher.setHidingVisual(false);
                    watcher.setWatcherState(1);
                    if (watcher.coverHideTicks == 0) {
                        if (watcher.vanishAfterCoverHide) {
                            watcher.vanishSilently();
                            return;
                        }
                        watcher.coverPeekTicks = 0;
                    }
                    return;
                }
                // The stand is checked again right before relocation, and the watcher vanishes
                // rather than move onto a stand that is no longer valid.
                if (!playerLooking && !nearStand && !watchedRecently) {
                    if (!watcher.isValidCoverStand(player, watcher.coverStandPos)) {
                        watcher.vanishSilently();
                        return;
                    }
                    watcher.m_21573_().m_26573_();
                    watcher.m_7678_(watcher.coverStandPos.m_123341_() + 0.5, watcher.coverStandPos.m_123342_(),
                            watcher.coverStandPos.m_123343_() + 0.5, watcher.yawTo(player.m_20182_()), 0.0F);
                    watcher.m_20334_(0.0, 0.0, 0.0);
                    // After relocating, nearStand is true, so peek cover can go on to peek in this
                    // same tick instead of entering stage 1.
                    nearStand = true;
                } else {
                    watcher.m_21573_().m_26573_();
                    if (peekCover && nearStand) {
                        watcher.enterCoverStage(1);
                        return;
                    }
                }
                boolean peeking = nearStand
                        && (playerLooking || watcher.coverIsWindow || watcher.coverIsHeadPeek || watcher.coverIsTree || headOnly);
                if (peeking) {
                    watcher.setHeadOnlyPeek(headOnly || watcher.coverIsSidePeek);
                    // The yaw is captured only at the start of a peek and is not updated
                    // afterwards.
                    if (watcher.coverPeekTicks == 0) {
                        watcher.setPeekYaw(watcher.yawTo(player.m_20182_()));
                    }
                    watcher.coverPeekTicks++;
                    int peekLimit = headOnly ? 100 : 200;
                    // Only head-only peek cover ends here, once coverPeekTicks passes 100.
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
                watcher.setWatcherState(peeking ? 1 : 0);
            } else {
                watcher.m_21573_().m_26573_();
                watcher.setHidingVisual(false);
                watcher.setCoverHidden(false);
                watcher.setHeadOnlyPeek(false);
                watcher.setWatcherState(0);
            }
        }

        private void startSilentCoverVanish() {
            startSilentCoverVanish(40);
        }

        /**
         * Zeroing the counters lets a later cover start fresh. vanishAfterCoverHide is set before
         * stage 3 is entered.
         */
        private void startSilentCoverVanish(int ticks) {
            watcher.coverHideTicks = 0;
            watcher.coverPeekTicks = 0;
            watcher.peekLookTicks = 0;
            watcher.vanishAfterCoverHide = true;
            watcher.enterCoverStage(3);
            watcher.m_21573_().m_26573_();
        }

        /**
         * Window, head-peek and tree cover retreat through stages 3 and 4. The smoke flag makes
         * stage 4 end with black smoke (see 370).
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
            // Every tick, the watcher is pinned, navigation is stopped and horizontal velocity is
            // zeroed, even while the reveal gates below skip everything else.
            watcher.enforcePeekPositionLock();
            watcher.m_21573_().m_26573_();
            watcher.m_20334_(0.0, watcher.m_20184_().f_82480_, 0.0);
            if (!watcher.waitingForOffscreenReveal && watcher.naturalSpawnRevealDelayTicks <= 0 && !watcher.m_20145_()) {
                // During a hand reach in progress, and for every side peek, the yaw is left as it
                // is.
                if ((!watcher.coverUsesHandReach || watcher.doorReachState == 0) && !watcher.coverIsSidePeek) {
                    watcher.setPeekYaw(watcher.yawTo(player.m_20182_()));
                }
                if (watcher.coverIsSidePeek && watcher.coverStage == 1
                        && watcher.shouldRetreatFromApproachingPlayer(player)) {
                    watcher.proximityRetreatWithSmoke = true;
                    watcher.setFastCoverRetreat(true);
                    watcher.enterCoverStage(3);
                    return;
                }
                // A side peek that is no longer occluded freezes and only retreats once unseen.
                // Stage ticks do not advance while it waits.
                if (watcher.coverIsSidePeek && !watcher.isSidePeekStillOccluded(player)) {
                    if (!playerLooking && watcher.isModelFullyOutsidePlayerView(player)) {
                        watcher.setFastCoverRetreat(true);
                        watcher.enterCoverStage(3);
                    }
                    return;
                }
                // 20.25 is 4.5 * 4.5. forcedSceneHoldTicks above 0 suppresses this proximity
                // retreat.
                if (watcher.coverStage == 1 && !watcher.coverIsSidePeek && watcher.forcedSceneHoldTicks <= 0
                        && watcher.m_20280_(player) < 20.25) {
                    watcher.proximityRetreatWithSmoke = true;
                    watcher.setFastCoverRetreat(false);
                    watcher.enterCoverStage(3);
                    return;
                }
                // Visuals and the stage tick count advance only after all the early exits above.
                watcher.applyCoverStageVisuals();
                watcher.coverStageTicks++;
                watcher.setCoverVisualTicks(watcher.coverStageTicks);
                if (watcher.coverStage != 1 && watcher.coverSpotsPlayer(player, playerLooking)) {
                    watcher.enterCoverStage(3);
                    return;
                }
                if (watcher.forcedSceneHoldTicks <= 0 && watcher.indoorStalker && !playerLooking && watcher.watchedRecentlyTicks > 0
                        && watcher.isCoverSpotCheckStage() && watcher.coverStageTicks > 10
                        && watcher.isModelFullyOutsidePlayerView(player)) {
                    watcher.enterCoverStage(3);
                    return;
                }
                if (watcher.coverStage == 1) {
                    if (watcher.coverIsWindow && !watcher.coverUsesHandReach && !watcher.windowTapPlayed
                            && watcher.coverStageTicks >= 44) {
                        watcher.playGlassTap(watcher.m_20183_(), 1.0F);
                        watcher.windowTapPlayed = true;
                    }
                    if (watcher.coverIsWindow && !watcher.coverUsesHandReach) {
                        if (playerLooking) {
                            watcher.peekLookTicks++;
                        } else if (watcher.peekLookTicks > 0 && watcher.isModelFullyOutsidePlayerView(player)) {
                            watcher.setFastCoverRetreat(true);
                            watcher.enterCoverStage(3);
                            return;
                        }
                        if (watcher.coverStageTicks >= 200 && !playerLooking && watcher.isModelFullyOutsidePlayerView(player)) {
                            watcher.setFastCoverRetreat(false);
                            watcher.enterCoverStage(3);
                        }
                        return;
                    }
                    if (playerLooking) {
                        watcher.peekLookTicks++;
                    } else if (watcher.peekLookTicks > 0 && watcher.coverStageTicks > 8
                            && watcher.isModelFullyOutsidePlayerView(player)
                            && (!watcher.coverIsWindow || watcher.peekLookTicks >= 12 && watcher.coverStageTicks > 30)) {
                        watcher.setFastCoverRetreat(true);
                        watcher.enterCoverStage(3);
                        return;
                    }
                    int peekDuration = watcher.coverIsTree ? 300 : 100;
                    if (watcher.coverStageTicks >= peekDuration && !playerLooking && watcher.isModelFullyOutsidePlayerView(player)) {
                        watcher.setFastCoverRetreat(false);
                        watcher.enterCoverStage(3);
                    }
                    return;
                }
                if (watcher.coverStage == 2) {
                    watcher.tryWindowKnock();
                    if (watcher.coverStageTicks >= 140) {
                        watcher.enterCoverStage(3);
                    }
                    return;
                }
                if (watcher.coverStage == 3) {
                    // Example: a side peek without hand reach and with a slow retreat waits 18 + 5
                    // = 23 ticks.
                    int retreatTicks = watcher.coverUsesHandReach ? 8 : watcher.fastCoverRetreat ? 12 : 18;
                    if (!watcher.coverUsesHandReach && watcher.coverIsSidePeek) {
                        retreatTicks += 5;
                    }
                    if (watcher.coverStageTicks >= retreatTicks) {
                        watcher.enterCoverStage(4);
                    }
                    return;
                }
                if (watcher.coverStage == 4 && watcher.coverStageTicks >= 10) {
                    // The stage is cleared directly instead of through enterCoverStage. The smoke
                    // flag is consumed and reset here.
                    watcher.coverStage = 0;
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

        private void rush(Player player, double lastRushDistanceSqr) {
            // A door approach can take over the rush. In that case none of the rush state below is
            // reset.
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
            watcher.setWatcherState(2);
            watcher.forcedRushPending = false;
            watcher.playRushScream(player);
            watcher.rushTicks = 140;
            watcher.rushWatchedTicks = 0;
            watcher.rushStuckTicks = 0;
            watcher.rushProgressSampleTicks = 0;
            // This baseline makes the first stuck sample measure from where the rush started.
            watcher.lastRushPosition = watcher.m_20182_();
            watcher.lastRushDistanceSqr = lastRushDistanceSqr;
            watcher.rushCooldown = 160;
            continueRush(player, lastRushDistanceSqr);
        }

        /**
         * All cover flags and visuals are cleared before rushing, so no peek pose or stand
         * survives into the rush.
         */
        private void startRushFromCover(Player player) {
            watcher.enterCoverStage(0);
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

        private void continueRush(Player player, double lastRushDistanceSqr) {
            if (watcher.shouldStartRushDoorApproach(player) && watcher.transitionRushToDoorReach(player)) {
                return;
            }
            watcher.indoorStalker = false;
            // While a door reach is counting down, the watcher holds the reach pose with no
            // horizontal movement.
            if (watcher.doorReachTicks > 0) {
                watcher.setWatcherState(1);
                watcher.setHidingVisual(true);
                watcher.setHeadOnlyPeek(true);
                watcher.setCoverHidden(false);
                watcher.setDoorReachVisual(true);
                watcher.m_21573_().m_26573_();
                watcher.m_20334_(0.0, watcher.m_20184_().f_82480_, 0.0);
                return;
            }
            watcher.setWatcherState(2);
            watcher.breakRushVegetation(player);
            Vec3 toPlayer = player.m_20182_().m_82546_(watcher.m_20182_());
            Vec3 flat = new Vec3(toPlayer.f_82479_, 0.0, toPlayer.f_82481_);
            // The push keeps the current vertical velocity and is only applied past the 0.01
            // check.
            if (flat.m_82556_() > 0.01) {
                Vec3 push = flat.m_82541_().m_82490_(0.32);
                watcher.m_20334_(push.f_82479_, watcher.m_20184_().f_82480_, push.f_82481_);
                watcher.f_19812_ = true;
            }
            watcher.m_21573_().m_5624_(player, 1.25);
            watcher.tryOpenDoorToward(player);
            watcher.playRushStepSound();
            // Sample horizontal progress every 5 ticks to detect being stuck.
            watcher.rushProgressSampleTicks++;
            if (watcher.rushProgressSampleTicks >= 5) {
                Vec3 moved = watcher.m_20182_().m_82546_(watcher.lastRushPosition);
                // 0.09 is 0.3 * 0.3, so under 0.3 horizontal units of movement in 5 ticks counts
                // as stuck.
                double movedSqr = moved.f_82479_ * moved.f_82479_ + moved.f_82481_ * moved.f_82481_;
                if (!watcher.f_19862_ && !(movedSqr < 0.09)) {
                    watcher.rushStuckTicks = 0;
                } else {
                    // The count grows in steps of 5, so passing 32 means 35, which is seven stuck
                    // samples in a row.
                    watcher.rushStuckTicks += 5;
                }
                watcher.lastRushPosition = watcher.m_20182_();
                watcher.rushProgressSampleTicks = 0;
            }
            watcher.lastRushDistanceSqr = lastRushDistanceSqr;
            // This groups as (!f_19862_ && stuck < 10) || !break. breakRushObstacle is only tried
            // when f_19862_ is set or stuck is 10 or more. A successful break takes the else
            // branch.
            if (!watcher.f_19862_ && watcher.rushStuckTicks < 10 || !watcher.breakRushObstacle(player)) {
                if (watcher.rushStuckTicks > 32 && watcher.m_20096_()) {
                    watcher.m_20334_(watcher.m_20184_().f_82479_, 0.42, watcher.m_20184_().f_82481_);
                    watcher.rushStuckTicks = 0;
                }
            } else {
                watcher.m_21573_().m_26569_();
                watcher.rushStuckTicks = 0;
            }
            if (lastRushDistanceSqr < 8.0) {
                boolean hasClearAttackLine = watcher.hasClearAttackLine(player);
                if (hasClearAttackLine && watcher.tryCaughtKill(player)) {
                    return;
                }
                // A failed kill with a clear line still ends the rush in black smoke.
                if (hasClearAttackLine) {
                    watcher.vanishWithBlackSmoke();
                } else {
                    watcher.tryOpenDoorToward(player);
                    // Math.min only shortens the remaining rush and never extends it.
                    watcher.rushTicks = Math.min(watcher.rushTicks, 40);
                }
            }
        }
    }

    private static final class PaleWatcherLookControl extends LookControl {
        private final Mob mob;

        private PaleWatcherLookControl(Mob mob) {
            super(mob);
            this.mob = mob;
        }

        // Turns 1.8 times faster than the default look control.
        @Override
        protected float m_24956_(float from, float to, float maxDelta) {
            // Example: a maxDelta of 10 becomes a step of 18.
            return Mth.m_14148_(from, to, maxDelta * 1.8F);
        }
    }
}
