package com.norvivex.palewatcher.world.entity;
import com.norvivex.palewatcher.registry.ModSounds;
import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class PaleWatcherEntity extends Monster {
    private int rushCooldown;
    private int rushTicks;
    private int rushWatchedTicks;
    private int rushStuckTicks;
    private int rushDoorApproachTicks;
    private int rushDoorSearchCooldown;
    private boolean forcedRushPending;
    private boolean rushWarningPlayed;
    private int rushWarningRepeatCooldown;
    private boolean rushDoorApproachActive;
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
    private int unseenTicks;
    private int peekLookTicks;
    private int coverPeekTicks;
    private int coverHideTicks;
    private int doorReachState;
    private double lastRushDistanceSqr = Double.MAX_VALUE;
    private int entrySequenceCooldown;
    private int entryApproachTicks;
    private int breathSoundCooldown;
    private boolean spawnScarePlayed;
    private boolean chaseDecisionMade;
    private boolean willChase;
    private boolean indoorStalker;
    private boolean coverIsWindow;
    private boolean coverUsesHandReach;
    private boolean vanishAfterCoverHide;
    private boolean doorReachDespawning;
    private boolean suppressNextDoorReachKnock;
    private UUID rushSoundTargetUuid;
    private BlockPos doorReachDoorPos;
    private BlockPos entryDoorPos;
    private BlockPos queuedGlassTapPos;

    /**
     * Returns true when this call has taken over the goal tick and false when the caller should
     * carry on. Once rushDoorApproachActive is set, this method does not check
     * shouldStartRushDoorApproach again until the approach finishes.
     */
    private boolean transitionRushToDoorReach(Player target) {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }
        // Not approaching and no reason to start, so all door-approach state is cleared, including
        // indoorStalker, before handing back.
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
        // Marking the chase decision as made with willChase false stops the goal's 75% roll from
        // later turning this watcher into a chaser.
        this.chaseDecisionMade = true;
        this.willChase = false;
        // Both are raised, never lowered, to at least 240 so the rush neither runs out nor
        // restarts partway through the door approach.
        this.rushTicks = Math.max(this.rushTicks, 240);
        this.rushCooldown = Math.max(this.rushCooldown, 240);
        this.setWatcherState(2);
        this.m_6842_(false);
        this.f_19794_ = false;
        this.setHidingVisual(false);
        this.setCoverHidden(false);

        // The door is checked again on every call. It must still be a DoorBlock and lie within 32
        // blocks of the target (32 * 32 = 1024, squared).
        boolean stillValidDoor = this.entryDoorPos != null
                && serverLevel.m_8055_(this.entryDoorPos).m_60734_() instanceof DoorBlock
                && Vec3.m_82512_(this.entryDoorPos).m_82557_(target.m_20182_()) <= 32.0 * 32.0;
        if (!stillValidDoor) {
            this.entryDoorPos = null;
            // Searching is throttled. With the cooldown at 6 and one decrement per call, a fresh
            // search runs on every 7th call while no valid door is held.
            if (this.rushDoorSearchCooldown > 0) {
                this.rushDoorSearchCooldown--;
            } else {
                this.entryDoorPos = this.findRushEntryDoorNear(target).orElse(null);
                this.rushDoorSearchCooldown = 6;
            }
        }

        // With no door found, it walks straight at the target and still counts approach ticks, so
        // the 140-tick limit below keeps running.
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
        double distance = this.m_20182_().m_82557_(standCenter);

        this.rushDoorApproachTicks++;
        // 1.5 * 1.5 = 2.25, the squared distance for being within 1.5 blocks of the stand spot's
        // centre.
        if (distance > 1.5D * 1.5D) {
            this.m_21573_().m_26519_(standCenter.f_82479_, standCenter.f_82480_, standCenter.f_82481_, 1.05D);
            this.playWalkStepSound();

            // After more than 140 ticks spent walking toward the door, the watcher is placed on
            // the stand spot, turned toward the target, but only if canStandAt accepts that spot.
            if (this.rushDoorApproachTicks > 140 && PaleWatcherEntity.canStandAt(serverLevel, standPos)) {
                this.m_7678_(standCenter.f_82479_, standCenter.f_82480_, standCenter.f_82481_, this.yawTo(target.m_20182_()), 0.0F);
                this.m_21573_().m_26573_();
            }
            return true;
        }

        this.m_21573_().m_26573_();
        // Horizontal velocity is zeroed and vertical velocity kept, so the watcher can still fall
        // while it waits at the door.
        this.m_20334_(0.0D, this.m_20184_().f_82480_, 0.0D);

        // Nothing happens at the door while the player is looking. It stays parked until they look
        // away.
        if (this.isPlayerLooking(target)) {
            return true;
        }

        this.openDoorAt(doorPos);
        // If the door did not open, the same steps are tried again next call.
        if (!this.isDoorOpenAt(doorPos)) {
            return true;
        }

        // The scream has to be stopped before the scene starts. suppressNextDoorReachKnock keeps
        // the scene from knocking on the door that was just opened.
        this.stopRushScream();
        this.rushDoorApproachActive = false;
        this.rushDoorApproachTicks = 0;
        this.rushDoorSearchCooldown = 0;
        this.entrySequenceCooldown = 240;
        this.suppressNextDoorReachKnock = true;
        return this.beginDoorReachScene(serverLevel, doorPos, target, false);
    }

    private void playBehindBreathSound() {
        if (this.breathSoundCooldown > 0 || this.m_9236_().m_5776_()) {
            return;
        }
        this.m_9236_().m_5594_(null, this.m_20183_(), ModSounds.BEHIND_BREATH.get(), SoundSource.HOSTILE, 0.25F, 0.78F + (this.f_19796_.m_188501_() * 0.08F));
        // Whatever the random pitch, the next breath waits at least 44 calls of the cooldown.
        this.breathSoundCooldown = 44;
    }

    private void playCloseFaceSting(ServerPlayer player) {
        this.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.FACE_STING.get(), SoundSource.HOSTILE, 3.4F, 0.76F + (this.f_19796_.m_188501_() * 0.05F));
    }

    private void playCirclingFootstep(ServerPlayer player) {
        Vec3 look = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        // When the flattened look direction has almost no length, a fixed +Z direction is used
        // instead of the bad direction.
        if (look.m_82556_() < 0.0001D) {
            look = new Vec3(0.0D, 0.0D, 1.0D);
        }

        // (-z, 0, x) is look turned a quarter circle in the horizontal plane, which gives the side
        // offset.
        Vec3 sideways = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
        // The side flips on each call, starting with -1. The post-increment means sideDistance
        // below already sees the new index.
        double sideSign = this.closeFaceFootstepIndex++ % 2 == 0 ? -1.0D : 1.0D;
        // The first step sits 0.80 + 0.12 = 0.92 to the side, and each later step adds 0.12. From
        // the tenth step on it is capped at 0.80 + 1.20 = 2.00. All steps sit 1.40 behind the
        // player.
        double sideDistance = 0.80D + Math.min(1.20D, this.closeFaceFootstepIndex * 0.12D);
        BlockPos stepPos = BlockPos.m_274446_(player.m_20182_()
                .m_82546_(look.m_82490_(1.40D))
                .m_82549_(sideways.m_82490_(sideSign * sideDistance)));

        BlockPos soundPos = stepPos.m_7495_();
        BlockState groundState = this.m_9236_().m_8055_(soundPos);
        SoundType soundType = groundState.getSoundType(this.m_9236_(), soundPos, this);
        // Volume never drops below 1.10, so quiet ground types can still be heard.
        this.m_9236_().m_5594_(null, stepPos, soundType.m_56776_(), SoundSource.HOSTILE,
                Math.max(1.10F, soundType.m_56773_() * 1.50F), soundType.m_56774_() * 0.68F);
    }

    private void playRushScream(Player target) {
        if (this.m_9236_().m_5776_()) {
            return;
        }
        // The UUID being non-null is what lets stopRushScream send its stop packets.
        this.rushSoundTargetUuid = target.m_20148_();
        this.m_9236_().m_5594_(null, target.m_20183_(), ModSounds.RUSH_SCREAM.get(), SoundSource.HOSTILE, 4.8F, 0.65F);
    }

    private void playRushWarning(Player target) {
        if (this.m_9236_().m_5776_()) {
            return;
        }
        this.m_9236_().m_5594_(null, target.m_20183_(), ModSounds.RUSH_WARNING.get(), SoundSource.VOICE, 4.2F, 1.0F);
    }

    private void playRushWarningOnce(Player target) {
        // No warning is played during state 2. Warnings repeat no sooner than 48 cooldown ticks
        // apart. rushWarningPlayed arms the goal's turned-away rush check.
        if (this.getWatcherState() == 2 || this.rushWarningRepeatCooldown > 0) {
            return;
        }
        this.playRushWarning(target);
        this.rushWarningPlayed = true;
        this.rushWarningRepeatCooldown = 48;
    }

    private void stopRushWarning() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        // The id and the VOICE category match playRushWarning. Keep them in step or the stop
        // packet will not silence the warning.
        ResourceLocation warningId = new ResourceLocation("palewatcher", "rush_warning");
        for (ServerPlayer serverPlayer : serverLevel.m_6907_()) {
            serverPlayer.f_8906_.m_9829_(new ClientboundStopSoundPacket(warningId, SoundSource.VOICE));
        }
        // Clearing the cooldown lets the warning play again straight away.
        this.rushWarningRepeatCooldown = 0;
    }

    private void playRushBodySnap() {
        if (this.m_9236_().m_5776_()) {
            return;
        }
        this.m_9236_().m_5594_(null, this.m_20183_(), ModSounds.BONE_SNAP.get(), SoundSource.HOSTILE, 3.25F,
                0.70F + (this.f_19796_.m_188501_() * 0.10F));
    }

    private void stopRushScream() {
        // The UUID is cleared on every path, so repeated calls send nothing more.
        if (!(this.m_9236_() instanceof ServerLevel serverLevel) || this.rushSoundTargetUuid == null) {
            this.rushSoundTargetUuid = null;
            return;
        }
        // The stop goes to every player in the level, not only the target. The id and HOSTILE
        // category match playRushScream.
        ResourceLocation soundId = new ResourceLocation("palewatcher", "rush_scream");
        for (ServerPlayer serverPlayer : serverLevel.m_6907_()) {
            serverPlayer.f_8906_.m_9829_(new ClientboundStopSoundPacket(soundId, SoundSource.HOSTILE));
        }
        this.rushSoundTargetUuid = null;
    }

    private void tryWindowKnock() {
        if (!this.coverIsWindow || this.windowKnockCooldown > 0) {
            return;
        }
        // Knocks only when the roll is 0.003 or lower, about 1 in 333 calls. After that come 1200
        // cooldown ticks.
        if (this.f_19796_.m_188501_() > 0.003F) {
            return;
        }
        this.playGlassTap(this.m_20183_(), 0.70F);
        this.windowKnockCooldown = 1200;
    }

    private void tryWindowTapOnPeekStart() {
        // Taps happen only on window cover that is not a hand-reach spot, with a 50% chance.
        if (this.m_9236_().m_5776_() || !this.coverIsWindow || this.coverUsesHandReach) {
            return;
        }
        if (this.f_19796_.m_188499_()) {
            this.playGlassTap(this.m_20183_(), 1.0F);
        }
    }

    private void tryDoorKnockOnReachStart() {
        if (this.m_9236_().m_5776_() || !this.coverUsesHandReach) {
            return;
        }
        if (this.f_19796_.m_188499_()) {
            this.playDoorTap(this.doorReachDoorPos != null ? this.doorReachDoorPos : this.m_20183_());
        }
    }

    private void playGlassTap(BlockPos pos, float power) {
        // With power 0.70, volume is 2.35 * 0.70 = 1.645. With 1.0 it is 2.35. A second tap is
        // queued 4 ticks out at the same spot.
        this.playSingleGlassTap(pos, 2.35F * power, 1.66F + (this.f_19796_.m_188501_() * 0.08F));
        this.queuedGlassTapPos = pos.m_7949_();
        this.queuedGlassTapTicks = 4;
    }

    private void playSingleGlassTap(BlockPos pos, float volume, float pitch) {
        this.m_9236_().m_5594_(null, pos, SoundEvents.f_11985_, SoundSource.HOSTILE, volume, pitch);
        // The second layer plays at 45% volume and 0.10 higher pitch.
        this.m_9236_().m_5594_(null, pos, SoundEvents.f_11986_, SoundSource.HOSTILE, volume * 0.45F, pitch + 0.10F);
    }

    private void playDoorTap(BlockPos pos) {
        BlockState state = this.m_9236_().m_8055_(pos);
        // When the check on pos holds and a door is stored, the tap moves onto the stored door's
        // position and state.
        if (state.m_60795_() && this.doorReachDoorPos != null) {
            state = this.m_9236_().m_8055_(this.doorReachDoorPos);
            pos = this.doorReachDoorPos;
        }
        // The fixed SoundType is only used if the state still passes that check.
        SoundType soundType = state.m_60795_() ? SoundType.f_56736_ : state.getSoundType(this.m_9236_(), pos, this);
        float pitch = 1.35F + (this.f_19796_.m_188501_() * 0.18F);
        // Two taps: the first at 135% volume, the second at 95% and 0.12 higher pitch.
        this.m_9236_().m_5594_(null, pos, soundType.m_56778_(), SoundSource.HOSTILE, soundType.m_56773_() * 1.35F, soundType.m_56774_() * pitch);
        this.m_9236_().m_5594_(null, pos, soundType.m_56778_(), SoundSource.HOSTILE, soundType.m_56773_() * 0.95F, soundType.m_56774_() * (pitch + 0.12F));
    }

    private void playBehindSpawnScare(ServerPlayer player) {
        this.spawnScarePlayed = true;
        // Sets closeFaceTicks to 200, which holds the goal in the close-face branch. rushCooldown
        // 280 keeps a rush from starting straight after the scare.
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
        this.doorReachState = 0;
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
        this.setWatcherState(0);
        this.m_21573_().m_26573_();
    }

    private static final class StalkPlayerGoal extends Goal {
        private final PaleWatcherEntity watcher;

        private StalkPlayerGoal(PaleWatcherEntity watcher) {
            this.watcher = watcher;
            // Holding MOVE and LOOK keeps other goals with those flags from running alongside this
            // one.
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

        @Override
        public void m_8037_() {
            Player target = this.watcher.findTarget();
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
            boolean rushActive = this.watcher.rushTicks > 0 || this.watcher.getWatcherState() == 2;
            // Indoor targets cancel any new rush and force state 0. This does not happen if a rush
            // is already running.
            boolean indoorAvoidance = this.watcher.isHouseLikeIndoor(target) && !rushActive;
            if (indoorAvoidance) {
                this.watcher.indoorStalker = true;
                this.watcher.chaseDecisionMade = true;
                this.watcher.willChase = false;
                this.watcher.rushTicks = 0;
                this.watcher.rushCooldown = Math.max(this.watcher.rushCooldown, 160);
                this.watcher.setWatcherState(0);
            }
            if (this.watcher.closeFaceTicks > 0) {
                this.watcher.m_21573_().m_26573_();
                this.watcher.setCloseFaceVisual(true);
                this.watcher.setCoverHidden(false);
                return;
            }
            if (this.watcher.behindSpawn && !this.watcher.spawnScarePlayed) {
                this.watcher.m_21573_().m_26573_();
                this.watcher.setHidingVisual(false);
                this.watcher.setCoverHidden(false);
                this.watcher.setWatcherState(0);
                return;
            }
            if (this.watcher.forcedWalkReachActive && this.watcher.m_9236_() instanceof ServerLevel serverLevel) {
                this.watcher.tickForcedWalkReach(serverLevel, target);
                return;
            }
            boolean visible = this.watcher.isPlayerLooking(target);
            boolean facingWatcher = this.watcher.isPlayerFacing(target);
            // While a forced rush is pending the watcher freezes. It warns when seen and rushes
            // only once the warning has played and the player has looked away.
            if (this.watcher.forcedRushPending) {
                this.watcher.m_6842_(false);
                this.watcher.f_19794_ = false;
                this.watcher.setWatcherState(0);
                this.watcher.m_21573_().m_26573_();
                this.watcher.m_20334_(0.0D, this.watcher.m_20184_().f_82480_, 0.0D);
                if (visible) {
                    this.watcher.playRushWarningOnce(target);
                }
                if (this.watcher.rushStalkTicks <= 0 && this.watcher.rushWarningPlayed && !visible) {
                    this.watcher.rush(target, distanceSqr);
                }
                return;
            }
            // The order matters here: vanish, then the door approach (only when rushing), then the
            // entry sequence (only when not rushing).
            if (this.watcher.handleLineOfSightVanish(target, visible, facingWatcher)) {
                return;
            }
            if ((rushActive || this.watcher.rushDoorApproachActive) && this.watcher.shouldStartRushDoorApproach(target) && this.watcher.transitionRushToDoorReach(target)) {
                return;
            }
            if (!rushActive && !this.watcher.rushDoorApproachActive && this.watcher.handleIndoorEntrySequence(target, visible)) {
                return;
            }
            if (visible) {
                // Being seen opens a 200-tick window. The turned-away rush below needs to fall
                // inside it.
                this.watcher.watchedRecentlyTicks = 200;
                this.watcher.unseenTicks = 0;

                if (!rushActive) {
                    // Capped at 100. Rushes need at least 20.
                    this.watcher.observedStalkTicks = Math.min(100, this.watcher.observedStalkTicks + 1);
                }

                if (!this.watcher.chaseDecisionMade) {
                    this.watcher.chaseDecisionMade = true;
                    // Rolled once, on the first sighting: a 75% chance to be a chaser.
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
                this.watcher.tickCoverFsm(target, visible);
                return;
            }

            if (this.watcher.rushTicks > 0) {
                if (this.watcher.doorReachTicks <= 0) {
                    this.watcher.setHidingVisual(false);
                    this.watcher.setCloseFaceVisual(false);
                    this.watcher.setCoverHidden(false);
                }
                this.watcher.continueRush(target, distanceSqr);
                return;
            }

            if (this.watcher.getWatcherState() == 2) {
                this.watcher.vanishWithBlackSmoke();
                return;
            }

            boolean currentlyHiddenAtCoverSpot = this.watcher.coverStandPos != null
                    && (this.watcher.coverIsWindow || this.watcher.coverIsHeadPeek || this.watcher.coverIsTree)
                    && this.watcher.m_20275_(this.watcher.coverStandPos.m_123341_() + 0.5D, this.watcher.coverStandPos.m_123342_(), this.watcher.coverStandPos.m_123343_() + 0.5D) < 25.0D;
            boolean canInfluenceTarget = target.m_142582_(this.watcher) || this.watcher.hasWindowLineOfSight(target);

            boolean readyForRushWarning = !this.watcher.indoorStalker
                    && canInfluenceTarget
                    && visible
                    && !currentlyHiddenAtCoverSpot
                    && this.watcher.willChase
                    && this.watcher.observedStalkTicks >= 20
                    && this.watcher.lifeTicks >= 160
                    && this.watcher.rushCooldown == 0
                    && this.watcher.rushStalkTicks <= 0
                    && distanceSqr >= 196.0D
                    && distanceSqr < 2200.0D;
            if (readyForRushWarning) {
                this.watcher.playRushWarningOnce(target);
            }

            boolean rushWarningHasBeenGivenAndPlayerTurnedAway = !this.watcher.indoorStalker
                    && canInfluenceTarget
                    && !visible
                    && !currentlyHiddenAtCoverSpot
                    && this.watcher.willChase
                    && this.watcher.watchedRecentlyTicks > 0
                    && this.watcher.observedStalkTicks >= 20
                    && this.watcher.unseenTicks >= 6
                    && this.watcher.lifeTicks >= 160
                    && this.watcher.rushCooldown == 0
                    && this.watcher.rushStalkTicks <= 0
                    && this.watcher.rushWarningPlayed
                    && distanceSqr >= 196.0D
                    && distanceSqr < 2200.0D;
            if (rushWarningHasBeenGivenAndPlayerTurnedAway) {
                this.watcher.setHidingVisual(false);
                this.watcher.setCloseFaceVisual(false);
                this.watcher.setCoverHidden(false);
                this.watcher.rush(target, distanceSqr);
                return;
            }

            if (distanceSqr < 5.0D && this.watcher.closeFaceTicks == 0 && this.watcher.getWatcherState() == 2) {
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

            this.watcher.stalkOrPeek(target, visible);

            // 20.25 = 4.5² when a cover spot is held, otherwise 16 = 4².
            double avoidDistanceSqr = this.watcher.coverStandPos != null ? 20.25D : 16.0D;
            boolean tooCloseAndWillRetreat = this.watcher.forcedSceneHoldTicks <= 0
                    && distanceSqr < avoidDistanceSqr
                    && this.watcher.closeFaceTicks == 0
                    && this.watcher.rushTicks == 0
                    && !this.watcher.isCoverHidden();
            if (tooCloseAndWillRetreat) {
                this.watcher.setHidingVisual(false);
                this.watcher.setCloseFaceVisual(false);
                this.watcher.setCoverHidden(false);
                this.watcher.retreatFromCoverOrVanish();
                return;
            }

            if (visible && this.watcher.closeFaceTicks == 0 && this.watcher.getWatcherState() == 1 && this.watcher.isHidingVisual()) {
                this.watcher.peekLookTicks++;
                // The count must exceed the minimum, so the vanish comes on tick 25 for window and
                // side peeks and on tick 46 for the rest.
                int minimumPeekTicks = this.watcher.coverIsWindow || this.watcher.coverIsSidePeek ? 24 : 45;
                if (this.watcher.peekLookTicks > minimumPeekTicks) {
                    this.watcher.startSilentCoverVanish();
                    return;
                }
            } else if (!visible || this.watcher.getWatcherState() != 1) {
                this.watcher.peekLookTicks = 0;
            }
        }

    }
}
