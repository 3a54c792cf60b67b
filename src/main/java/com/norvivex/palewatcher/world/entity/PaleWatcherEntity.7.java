package com.norvivex.palewatcher.world.entity;

import com.norvivex.palewatcher.PaleWatcherMod;
import java.util.HashSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

public class PaleWatcherEntity extends Monster {
    private static final int RUSH_SOUND_INTERVAL = 2;
    private static final int WALK_SOUND_INTERVAL = 8;
    private static final int DOOR_INTERACT_INTERVAL = 180;
    private int rushCooldown;
    private int rushTicks;
    private int rushBreakCooldown;
    private boolean rushDoorApproachActive;
    private int stepSoundCooldown;
    private int walkSoundCooldown;
    private int doorInteractCooldown;
    private int peekLookTicks;
    private int coverPeekTicks;
    private int coverHideTicks;
    private int doorReachState;
    private int entryApproachTicks;
    private boolean coverIsWindow;
    private boolean coverIsHeadPeek;
    private boolean coverIsTree;
    private boolean coverIsSidePeek;
    private boolean coverUsesHandReach;
    private boolean vanishAfterCoverHide;
    private boolean doorReachDespawning;
    private BlockPos coverStandPos;
    private BlockPos doorReachDoorPos;
    private BlockPos entryDoorPos;

    private static boolean isOpeningBlock(BlockState state) {
        return isGlassLikeOpeningBlock(state)
                || state.m_204336_(BlockTags.f_13039_)
                || state.m_204336_(BlockTags.f_13055_)
                || state.m_60734_() instanceof DoorBlock;
    }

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
            // Each horizontal direction is scanned up to 4 blocks. Same-tag or glass-like blocks
            // extend the opening, and the first other block ends the run; it counts as a wall only
            // if it is solid.
            for (int distance = 1; distance <= 4; distance++) {
                BlockPos pos2 = pos.m_5484_(direction, distance);
                BlockState state2 = this.m_9236_().m_8055_(pos2);
                if (state2.m_204336_(BlockTags.f_13039_) || isGlassLikeOpeningBlock(state2)) {
                    continue;
                }

                if (isSolidOpaqueHideBlock(pos2, state2)) {
                    wallSides++;
                }
                break;
            }
        }

        boolean verticalWall = isSolidOpaqueHideBlock(pos.m_7494_(), this.m_9236_().m_8055_(pos.m_7494_()))
                || isSolidOpaqueHideBlock(pos.m_7495_(), this.m_9236_().m_8055_(pos.m_7495_()));
        // Needs at least one solid side and a solid block directly above or below.
        return wallSides >= 1 && verticalWall;
    }

    private static boolean isGlassLikeOpeningBlock(BlockState state) {
        return state.m_60734_() instanceof AbstractGlassBlock
                || state.m_60734_() instanceof IronBarsBlock;
    }

    private boolean isCoverPeekMode() {
        // Side peek is not part of this mode.
        return this.coverIsWindow || this.coverIsTree || this.coverIsHeadPeek;
    }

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

    private void tryOpenDoorToward(Player player) {
        // No door is opened while the player looks at the mob, while the cooldown runs, or unless
        // the player counts as indoors for a rush.
        if (this.doorInteractCooldown > 0 || isPlayerLooking(player) || !isConfirmedIndoorForRush(player) || !(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        BlockPos origin = this.m_20183_();
        BlockPos bestDoor = null;
        BlockState bestState = null;
        double bestScore = Double.MAX_VALUE;

        // Search box runs 3 blocks around the mob horizontally, from 1 below to 3 above.
        for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-3, -1, -3), origin.m_7918_(3, 3, 3))) {
            BlockState state = level.m_8055_(pos);
            if (!isClosedDoor(state)) {
                continue;
            }

            // Both halves are folded onto the lower block and rechecked, so a lone upper half with
            // no door beneath is handled as its own position.
            BlockPos lowerPos = lowerDoorPos(level, pos, state);
            BlockState lowerState = level.m_8055_(lowerPos);
            if (!isClosedDoor(lowerState)) {
                continue;
            }

            Vec3 doorCenter = Vec3.m_82512_(lowerPos);
            double mobDistanceSqr = doorCenter.m_82557_(this.m_20182_());
            // 18.0 is squared, so only doors within about 4.24 blocks of the mob are considered.
            if (mobDistanceSqr > 18.0D) {
                continue;
            }

            // Lower score wins; nearness to the mob weighs more than nearness to the player.
            // Example: mob distance squared 4, player distance squared 20 gives 4.8 + 9.0 = 13.8,
            // or 5.8 if the door lies between them.
            double score = mobDistanceSqr * 1.2D + doorCenter.m_82557_(player.m_20182_()) * 0.45D;
            if (isDoorBetweenTarget(lowerPos, player)) {
                score -= 8.0D;
            }
            // Strict less-than keeps the first door found on a tie. Both halves of one door
            // resolve to the same lower position and score the same, so the door is not picked
            // twice.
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
            // The extra sound plays only when the draw is below 0.03.
            if (this.f_19796_.m_188501_() < 0.03F) {
                level.m_5594_(null, bestDoor, SoundEvents.f_12599_, SoundSource.HOSTILE, 0.75F, 0.48F);
            }
        }
    }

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

            // Weighted 0.65 toward the player, so this picks the door nearest the player rather
            // than the mob. The scan box is 41 x 12 x 41, about 20,000 block reads per call.
            double score = Vec3.m_82512_(lowerPos).m_82557_(player.m_20182_()) * 0.65D
                    + Vec3.m_82512_(lowerPos).m_82557_(this.m_20182_()) * 0.35D;
            if (score < bestScore) {
                bestScore = score;
                bestDoor = lowerPos.m_7949_();
            }
        }

        return Optional.ofNullable(bestDoor);
    }

    private Optional<BlockPos> findRushEntryDoorNear(Player player) {
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return Optional.empty();
        }

        BlockPos origin = player.m_20183_();
        BlockPos bestDoor = null;
        double bestScore = Double.MAX_VALUE;

        // Scan box is 33 x 10 x 33 around the player, about 10,900 block reads per call.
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
            // Squared cutoffs: the door must be within 16 blocks of the player and 32 blocks of
            // the mob.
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

    private boolean shouldStartRushDoorApproach(Player player) {
        // Once the approach is active this returns true without searching again, and entryDoorPos
        // keeps the door chosen earlier.
        if (this.rushDoorApproachActive) {
            return true;
        }

        // A door search happens only for an indoor target with no clear attack line.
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

    private boolean beginDoorPeekScene(ServerLevel level, BlockPos doorPos, Player player) {
        if (!isHouseLikeIndoor(player)) {
            return false;
        }

        // Falls back to fallbackDoorReachStand when no stand is found, so the scene always starts
        // once the indoor check passes.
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
        this.doorReachState = 1;
        this.doorReachDespawning = false;
        this.setFastCoverRetreat(false);
        this.coverPeekTicks = 0;
        this.coverHideTicks = 0;
        this.peekLookTicks = 0;
        this.vanishAfterCoverHide = false;
        this.rushTicks = 0;
        // Rush state is cleared and the rush is held off for 200 ticks while the door scene plays.
        this.rushCooldown = 200;
        this.setPeekYaw(yawTo(player.m_20182_()));
        this.enterCoverStage(1);
        this.m_21573_().m_26573_();
        // Horizontal motion is zeroed and vertical motion kept, so the locked position is not
        // carried off by leftover speed.
        this.m_20334_(0.0D, this.m_20184_().f_82480_, 0.0D);
        return true;
    }

    private static boolean isClosedDoor(BlockState state) {
        return state.m_60734_() instanceof DoorBlock
                && state.m_61138_(BlockStateProperties.f_61446_)
                && !state.m_61143_(BlockStateProperties.f_61446_);
    }

    /**
     * Steps down only when the state is an upper half and the block below is also a door. Anything
     * else, including non-door states, returns the given position unchanged.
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
        // Stops a division by zero when the mob stands on the target; a door is then never treated
        // as in the way.
        if (lenSq < 0.01D) {
            return false;
        }

        Vec3 doorCenter = Vec3.m_82512_(doorPos);
        // The projection is clamped to 0..1 so a door behind the mob or past the target is
        // measured against the nearer endpoint, not the infinite line. Example: mob at origin,
        // target at (10,0,0), door centre (5,0,2): projection 0.5, nearest point (5,0,0), distance
        // squared 4, below 9, so the door is in the way.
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

    private void playWalkStepSound() {
        if (this.walkSoundCooldown > 0 || this.m_9236_().m_5776_() || !this.m_20096_()) {
            return;
        }

        // Without an active path, a horizontal speed squared below 0.002 (about 0.045 blocks per
        // tick) counts as standing still, and no step plays.
        if (!this.m_21573_().m_26572_() && this.m_20184_().m_165925_() < 0.002D) {
            return;
        }

        playSurfaceStepSound(2.0F, 0.62F);
        this.walkSoundCooldown = WALK_SOUND_INTERVAL;
    }

    private boolean tickInvisibleDoorApproach(BlockPos doorPos, Player player) {
        // A zero or negative counter starts a new approach of at least 42 ticks. Because the
        // counter ends at zero, the next call after completion re-arms it.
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
        Vec3 wisp = doorTarget.m_82546_(this.m_20182_());
        // 0.64 is squared, so the mob glides 0.18 blocks per call until it is within 0.8 blocks
        // horizontally. Height is left unchanged during the glide.
        if (wisp.m_165925_() > 0.64D) {
            Vec3 step = new Vec3(wisp.f_82479_, 0.0D, wisp.f_82481_).m_82541_().m_82490_(0.18D);
            this.m_7678_(this.m_20185_() + step.f_82479_, this.m_20186_(), this.m_20189_() + step.f_82481_, yawTo(player.m_20182_()), 0.0F);
        }

        // Sound is attempted every seventh tick, and playApproachStepSound also sets a cooldown of
        // 7.
        if ((this.entryApproachTicks % 7) == 0) {
            playApproachStepSound(this.m_20183_());
        }

        this.entryApproachTicks--;
        // Returns true while the approach is still running. On the final tick it becomes visible,
        // is snapped to the door's centre and base height, and returns false.
        if (this.entryApproachTicks > 0) {
            return true;
        }

        this.m_6842_(false);
        this.f_19794_ = false;
        this.setCoverHidden(false);
        this.m_7678_(doorTarget.f_82479_, doorPos.m_123342_(), doorTarget.f_82481_, yawTo(player.m_20182_()), 0.0F);
        return false;
    }

    private void playSurfaceStepSound(float volume, float pitch) {
        BlockPos soundPos = this.m_20183_().m_7495_();
        BlockState state = this.m_9236_().m_8055_(soundPos);
        if (state.m_60795_()) {
            return;
        }

        SoundType soundType = state.getSoundType(this.m_9236_(), soundPos, this);
        this.m_9236_().m_5594_(null, soundPos, soundType.m_56776_(), SoundSource.HOSTILE, soundType.m_56773_() * volume, soundType.m_56774_() * pitch);
    }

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

    private boolean tryCaughtKill(Player player) {
        // Runs only on the server, in watcher state 2, with a clear attack line.
        if (this.m_9236_().m_5776_() || this.getWatcherState() != 2 || !hasClearAttackLine(player)) {
            return false;
        }

        this.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_215771_, SoundSource.HOSTILE, 3.4F, 0.55F);
        this.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11880_, SoundSource.HOSTILE, 2.8F, 0.35F);
        DamageSource dealt = this.m_269291_().m_269333_(this);
        player.m_6469_(dealt, Float.MAX_VALUE);
        // If m_6084_ still holds after the maximum-damage hit, the two direct calls are applied.
        if (player.m_6084_()) {
            player.m_21153_(0.0F);
            player.m_6667_(dealt);
        }
        this.vanishWithBlackSmoke();
        return true;
    }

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

        // Samples at 0.45, 0.80, 1.15 and 1.50 blocks ahead (1.85 exceeds the limit), each at
        // three side offsets and three heights.
        for (double dist = 0.45D; dist <= 1.75D; dist += 0.35D) {
            for (double side : new double[] {-0.42D, 0.0D, 0.42D}) {
                Vec3 sample = this.m_20182_().m_82549_(forward.m_82490_(dist)).m_82549_(right.m_82490_(side));
                BlockPos base = BlockPos.m_274561_(sample.f_82479_, this.m_20186_(), sample.f_82481_);
                for (int y = 0; y <= 2; y++) {
                    BlockPos obstaclePos = base.m_6630_(y);
                    // Nearby samples often land in the same block; the set makes sure each block
                    // is tested and broken at most once per call.
                    if (!checked.add(obstaclePos)) {
                        continue;
                    }

                    BlockState state = level.m_8055_(obstaclePos);
                    // Skips empty blocks, blocks with an empty m_60812_ shape, block entities, and
                    // blocks with a negative m_60800_ value.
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
            // Stops after the nearest distance that broke anything, so only the closest layer is
            // cleared per call, followed by a five-tick cooldown.
            if (brokeAny) {
                break;
            }
        }

        if (brokeAny) {
            this.rushBreakCooldown = 5;
        }
        return brokeAny;
    }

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

        // Samples at 0.35, 0.70, 1.05 and 1.40 blocks ahead. Unlike breakRushObstacle this has no
        // early stop and no cooldown, so every matching block in range goes each call.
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
}
