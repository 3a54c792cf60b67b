package com.norvivex.palewatcher.world.entity;

import com.norvivex.palewatcher.PaleWatcherMod;
import com.norvivex.palewatcher.registry.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Hostile watcher that peeks from cover, vanishes when it is seen, and can rush the player
 * indoors. Any hide or vanish step is refused while a forced scene is locked.
 */
public class PaleWatcherEntity extends Monster {
    private int rushCooldown;
    private int rushTicks;
    private int closeFaceTicks;
    private int doorReachState;
    private int forcedSceneHoldTicks;
    private int losHiddenTicks;
    private int losLookAwayTicks;
    private int stalkUnobservedTicks;
    private boolean forceNextEntryReach;
    private boolean forcedWalkReachActive;
    private boolean losHidden;

    private boolean coverSpotsPlayer(final Player player, final boolean requireProximity) {
        if(this.forcedSceneHoldTicks > 0) {
            return false;
        }

        if(!requireProximity || !this.isCoverSpotCheckStage()) {
            return false;
        }

        final Vec3 watcherEye = this.m_20182_().m_82520_(0.0D, 1.55D, 0.0D);
        final Vec3 toPlayer = player.m_146892_().m_82546_(watcherEye).m_82541_();
        final Vec3 watcherFacing = Vec3.m_82498_(0.0F, this.getPeekYaw()).m_82541_();
        // Above 0.70 means the player is within about 46 degrees of the watcher's peek direction.
        // Both that and a clear view through an opening are needed.
        final boolean playerInFrontOfFace = watcherFacing.m_82526_(toPlayer) > 0.70D;
        final boolean playerLooksThroughOpening = this.hasWindowLineOfSight(player);
        final boolean seen = playerInFrontOfFace && playerLooksThroughOpening;

        if(seen && !this.m_9236_().m_5776_()) {
            PaleWatcherMod.LOGGER.debug("Player Spotted! coverType={} pos={}", this.coverDebugType(), this.m_20183_());
        }

        return seen;
    }

    private void vanish() {
        if(this.isForcedSceneLocked()) {
            return;
        }

        this.closeDoorReachDoor();
        this.stopRushScream();
        this.setWatcherState(3);
        if(this.m_9236_() instanceof final ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123762_, this.m_20185_(), this.m_20186_() + 1.3D, this.m_20189_(), 22, 0.35D, 0.90D, 0.35D, 0.020D);
        }
        // Every vanish path closes the door reach and stops the scream before removal, so that
        // neither outlives the watcher.
        this.m_146870_();
    }
    private void vanishWithBlackSmoke() {
        if(this.isForcedSceneLocked()) {
            return;
        }

        this.forcedWalkReachActive = false;
        this.forceNextEntryReach = false;
        this.closeDoorReachDoor();
        this.stopRushScream();
        this.setWatcherState(3);
        // Particles are spawned only on a server level. Removal happens either way.
        if(this.m_9236_() instanceof final ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123765_, this.m_20185_(), this.m_20186_() + 1.1D, this.m_20189_(), 38, 0.45D, 0.80D, 0.45D, 0.030D);
            level.m_8767_(ParticleTypes.f_123755_, this.m_20185_(), this.m_20186_() + 1.1D, this.m_20189_(), 28, 0.40D, 0.65D, 0.40D, 0.025D);
        }
        this.m_146870_();
    }

    private void vanishSilently() {
        if(this.isForcedSceneLocked()) {
            return;
        }

        this.forcedWalkReachActive = false;
        this.forceNextEntryReach = false;
        this.closeDoorReachDoor();
        this.stopRushScream();
        this.setWatcherState(3);
        this.m_146870_();
    }

    private void hideFromLineOfSight() {
        if(this.losHidden || this.isForcedSceneLocked()) {
            return;
        }

        // Setting losHidden first makes repeat calls return early. The counters reset so that
        // hidden and look-away timing start fresh.
        this.losHidden = true;
        this.losHiddenTicks = 0;
        this.losLookAwayTicks = 0;
        this.stalkUnobservedTicks = 0;

        this.rushTicks = 0;
        // Only raises the cooldown to at least 160 and never shortens a longer one.
        this.rushCooldown = Math.max(this.rushCooldown, 160);

        this.m_6842_(true);
        this.f_19794_ = true;
        this.setWatcherState(0);
        this.setHidingVisual(false);
        this.setCoverHidden(true);
        this.setHeadOnlyPeek(false);
        this.setDoorReachVisual(false);
        this.setReachHandOnlyVisual(false);

        this.m_21573_().m_26573_();
        // Only the horizontal velocity is cleared, so falling continues.
        this.m_20334_(0.0D, this.m_20184_().f_82480_, 0.0D);
    }

    private void showAfterLineOfSightBreak(final Player player) {
        final Optional<BlockPos> breakPos = this.findCoverNear(player);
        if(breakPos.isEmpty()) {
            // If no cover is found the watcher is removed instead. Under a forced-scene lock that
            // call does nothing, and the watcher stays hidden.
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
        // Places the watcher at the block centre, turned toward the player.
        this.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, this.yawTo(player.m_20182_()), 0.0F);
        this.primeCoverPeek(pos, player.m_20182_());
    }

    private boolean canUseLineOfSightVanish() {
        // Only the idle state 0 with no active pose, door reach or close-face timer may be swapped
        // for a line-of-sight hide.
        return !this.isForcedSceneLocked()
            && this.closeFaceTicks == 0
            && this.doorReachState == 0
            && !this.isCoverFsmActive()
            && this.getWatcherState() == 0
            && !this.isHidingVisual()
            && !this.isDoorReachVisual()
            && !this.isReachHandOnlyVisual();
    }

    private boolean isForcedSceneLocked() {
        return this.forcedSceneHoldTicks > 0
            || this.isForcedSceneVisual()
            || this.getForcedSceneMode() > 0;
    }

    private boolean isPlayerLooking(final Player player) {
        final Vec3 watcherChest = this.m_20182_().m_82520_(0.0D, this.m_20192_() * 0.70D, 0.0D);
        final Vec3 toWatcher = watcherChest.m_82546_(player.m_146892_()).m_82541_();
        // Looking is the tighter test: it needs the player within about 44 degrees (0.72) and also
        // a view of the watcher, directly or through an opening.
        return player.m_20154_().m_82541_().m_82526_(toWatcher) > 0.72D && (player.m_142582_(this) || this.hasWindowLineOfSight(player));
    }

    private boolean isPlayerFacing(final Player player) {
        final Vec3 watcherChest = this.m_20182_().m_82520_(0.0D, this.m_20192_() * 0.70D, 0.0D);
        final Vec3 toWatcher = watcherChest.m_82546_(player.m_146892_()).m_82541_();
        // Facing is the looser test: it needs only about 59 degrees (0.52) and ignores blocks in
        // between.
        return player.m_20154_().m_82541_().m_82526_(toWatcher) > 0.52D;
    }

    private boolean isSafelyBehindPlayerView(final Player player) {
        // Compares only the horizontal directions: the watcher must lie well behind the player's facing.
        final Vec3 playerToWatcher = new Vec3(this.m_20185_() - player.m_20185_(), 0.0D, this.m_20189_() - player.m_20189_());
        final Vec3 playerFacing = player.m_20154_();
        final Vec3 playerFacingFlat = new Vec3(playerFacing.f_82479_, 0.0D, playerFacing.f_82481_);
        // Returns false when the watcher is in the player's column or the player looks straight up
        // or down, because no horizontal direction exists then.
        if(playerToWatcher.m_82556_() < 0.0001D || playerFacingFlat.m_82556_() < 0.0001D) {
            return false;
        }
        final double dot = playerFacingFlat.m_82541_().m_82526_(playerToWatcher.m_82541_());
        // -0.35 means at least about 110 degrees away from the player's horizontal facing.
        return dot <= -0.35D;
    }

    private boolean isModelFullyOutsidePlayerView(final Player player) {
        // Samples several points over the model's body, sized by the current visual pose.
        final boolean lowView = this.isCoverFsmActive()
            || this.isHidingVisual()
            || this.isHeadOnlyPeek()
            || this.isTreePeekVisual()
            || this.isWindowPeekVisual();
        final double radius = lowView ? 1.00D : 1.95D;
        final double halfHeight = lowView ? 2.20D : 7.65D;
        final Vec3 playerEye = player.m_146892_();
        final Vec3 playerToWatcherFlat = new Vec3(this.m_20185_() - playerEye.f_82479_, 0.0D, this.m_20189_() - playerEye.f_82481_);
        if(playerToWatcherFlat.m_82556_() < 0.0001D) {
            return false;
        }
        final Vec3 side = new Vec3(-playerToWatcherFlat.f_82481_, 0.0D, playerToWatcherFlat.f_82479_)
            .m_82541_()
            .m_82490_(radius);
        final Vec3 down = this.m_20182_();
        final Vec3 middle = down.m_82520_(0.0D, halfHeight * 0.50D, 0.0D);
        // The top sample sits halfHeight above the feet and the middle sample at half of that. For
        // example, 7.65 puts the top at 7.65 and the middle at 3.825.
        final Vec3[] sampled = new Vec3[]{
            middle,
            down.m_82520_(0.0D, 0.15D, 0.0D),
            down.m_82520_(0.0D, halfHeight, 0.0D),
            middle.m_82549_(side),
            middle.m_82546_(side)
        };
        final Vec3 facing = player.m_20154_().m_82541_();
        for(final Vec3 point : sampled) {
            final Vec3 playerToPoint = point.m_82546_(playerEye);
            // A single sample within about 57 degrees of the player's facing (dot 0.55) counts the
            // model as in view. A sample at the eye itself also fails, to stay on the cautious
            // side.
            if(playerToPoint.m_82556_() < 0.0001D || facing.m_82526_(playerToPoint.m_82541_()) > 0.55D) {
                return false;
            }
        }
        return true;
    }

    private void abortHiddenNaturalSpawn() {
        // Plays the snap about 34% of the time, with pitch between 0.72 and 0.90.
        if(this.m_9236_() instanceof final ServerLevel level && this.f_19796_.m_188501_() < 0.34F) {
            final float pitch = 0.72F + this.f_19796_.m_188501_() * 0.18F;
            level.m_5594_(null, this.m_20183_(), ModSounds.BONE_SNAP.get(), SoundSource.HOSTILE, 2.15F, pitch);
        }
        this.vanishSilently();
    }

    private boolean hasTurnedTowardCloseFace(final Player player) {
        final Vec3 watcherHead = this.m_20182_().m_82520_(0.0D, 1.55D, 0.0D);
        final Vec3 toWatcher = watcherHead.m_82546_(player.m_146892_()).m_82541_();
        // 0.22 allows about 77 degrees, so even a partial turn toward the close face counts.
        return player.m_20154_().m_82541_().m_82526_(toWatcher) > 0.22D;
    }

    private float yawTo(final Vec3 target) {
        final double dx = target.f_82479_ - this.m_20185_();
        final double dz = target.f_82481_ - this.m_20189_();
        // 57.2957763671875 is 180/pi, which turns radians into degrees. The 90-degree shift puts
        // the result into the entity's yaw convention.
        return (float) (Mth.m_14136_(dz, dx) * 57.2957763671875D) - 90.0F;
    }

    private static boolean isStandingStill(final Player player) {
        return player.m_20184_().m_165925_() < 0.015D;
    }

    private boolean isHouseLikeIndoor(final Player player) {
        return this.isHouseLikePosition(player.m_20183_());
    }

    private boolean isConfirmedIndoorForRush(final Player player) {
        final BlockPos eye = player.m_20183_();
        // Rejects any position within 8 of that height level and any position where the m_45527_
        // check holds at or one above the position.
        if(eye.m_123342_() < this.m_9236_().m_5736_() - 8 || this.m_9236_().m_45527_(eye) || this.m_9236_().m_45527_(eye.m_7494_())) {
            return false;
        }

        final var belowState = this.m_9236_().m_8055_(eye.m_7495_());
        if(!belowState.m_60783_(this.m_9236_(), eye.m_7495_(), Direction.UP)) {
            return false;
        }

        boolean hasSolidRoof = false;
        // A roof must exist 2 to 6 blocks above. Together with the walls below, this keeps a rush
        // to enclosed rooms.
        for(int y = 2; y <= 6; y++) {
            final BlockPos p = eye.m_6630_(y);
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
                    final BlockPos probe = eye.m_5484_(direction, distance).m_6630_(y);
                    final var state = this.m_9236_().m_8055_(probe);
                    walled = this.isSolidOpaqueHideBlock(probe, state) || isOpeningBlock(state);
                }
            }
            if(walled) {
                walledSides++;
            }
        }
        // Openings count as walls, so a room with doors or windows on two sides still passes.
        return walledSides >= 2;
    }

    private boolean isHouseLikePosition(final BlockPos pos) {
        final boolean sky = pos.m_123342_() >= this.m_9236_().m_5736_() - 8;
        final boolean brightEnough = this.m_9236_().m_45517_(LightLayer.BLOCK, pos) >= 7;
        if(!sky && !brightEnough) {
            return false;
        }

        if(!this.m_9236_().m_45527_(pos)) {
            // Positions that fail the m_45527_ check count as house-like at once. Only the others
            // need nearby structure.
            return true;
        }

        return this.hasHouseStructureNear(pos);
    }

    private boolean isEnclosedInteriorStand(final BlockPos pos) {
        final boolean currentSpotFree = !this.m_9236_().m_45527_(pos);
        final boolean standSlotFree = !this.m_9236_().m_45527_(pos.m_6630_(2));
        if(!currentSpotFree || !standSlotFree) {
            return false;
        }
        return this.hasHouseStructureNear(pos);
    }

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

        // The strict tier needs a floor, a roof 1 to 5 blocks up, and walls on three sides within
        // 3 blocks.
        if(hasFloor && hasRoofNear && walledSides >= 3) {
            return true;
        }

        // Looser check: any solid block in the area above also counts as cover overhead.
        boolean hasNearbyTrustedBlock = false;
        final BlockPos nearMin = pos.m_7918_(-1, 2, -1);
        final BlockPos nearMax = pos.m_7918_(1, 5, 1);
        for(final BlockPos checked : BlockPos.m_121940_(nearMin, nearMax)) {
            if(this.isSolidOpaqueHideBlock(checked, this.m_9236_().m_8055_(checked))) {
                hasNearbyTrustedBlock = true;
                break;
            }
        }

        // The loose tier accepts two walled sides, provided some solid block in the 3 x 4 x 3 area
        // above exists.
        return hasFloor && (hasRoofNear || hasNearbyTrustedBlock) && walledSides >= 2;
    }

    /**
     * Walks the straight segment from the player's eye to a point at 0.65 of the watcher's eye
     * height, about four samples per block and never fewer than 8. A 10-block gap gives 40 samples
     * 0.25 apart. The loop skips i = 0 and i = samples, so neither end block is tested. Air,
     * fluid, openings and blocks with no collision shape let the view through.
     */
    private boolean hasWindowLineOfSight(final Player player) {
        final Vec3 from = player.m_146892_();
        final Vec3 to = this.m_20182_().m_82520_(0.0D, this.m_20192_() * 0.65D, 0.0D);
        final Vec3 delta = to.m_82546_(from);
        final int samples = Math.max(8, Mth.m_14165_(delta.m_82553_() * 4.0D));
        for(int i = 1; i < samples; i++) {
            final Vec3 point = from.m_82549_(delta.m_82490_((double) i / (double) samples));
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

        // Only a miss counts as clear. The line runs eye to eye and ignores fluids.
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    private Optional<BlockPos> findCoverNear(final Player player) {
        // The order sets preference: a window spot first, then priority, tree and head-peek cover,
        // then the wide scan.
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
        // When two candidates are equally near, min keeps the first one added. Right-side lateral
        // candidates therefore win ties over left ones, and left ones over vertical ones.
        return candidates.stream()
            .filter(pos -> this.isValidCoverStand(player, pos))
            .min(Comparator.comparingDouble(pos -> this.m_20182_().m_82557_(Vec3.m_82512_(pos))));
    }

    private Optional<BlockPos> findVerticalCoverNear(final Player player) {
        final Direction toPlayer = this.directionToward(player.m_20182_());
        final Direction left = toPlayer.m_122427_();
        final Direction right = toPlayer.m_122428_();
        final List<BlockPos> candidates = new ArrayList<>();
        this.addVerticalCoverCandidates(player, candidates, toPlayer, left, right);
        // The current block is added last, so it wins only when it is strictly nearest.
        candidates.add(this.m_20183_());
        return candidates.stream()
            .filter(pos -> this.isValidVerticalCoverStand(player, pos))
            .min(Comparator.comparingDouble(pos -> this.m_20182_().m_82557_(Vec3.m_82512_(pos))));
    }

    private Direction directionToward(final Vec3 target) {
        final Vec3 offset = target.m_82546_(this.m_20182_());
        final Direction direction = Direction.m_122366_(offset.f_82479_, 0.0D, offset.f_82481_);
        // A purely vertical or zero offset would give a vertical direction, so NORTH stands in to
        // keep left and right defined.
        return direction.m_122434_().m_122479_() ? direction : Direction.NORTH;
    }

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
        // A trench needs a roof within 3 blocks and walls within 2 blocks on both the left and the
        // right of the player direction.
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

        // Needs to be more than 4 below that height level and have block light under 10.
        final boolean lowCeiling = feet.m_123342_() < this.m_9236_().m_5736_() - 4
            && this.m_9236_().m_45517_(LightLayer.BLOCK, feet) < 10;
        final boolean enclosedHeadroom = this.hasSolidBlockAboveHead(feet)
            && this.enclosedHorizontalSides(feet) >= 2;
        return lowCeiling || enclosedHeadroom;
    }

    private boolean hasNaturalCaveRockNear(final BlockPos feet) {
        int rockHits = 0;
        // Scans 5 x 6 x 5 = 150 blocks and stops at the third match.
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
        // Starts 2 blocks up, so the block at head height does not count as a roof.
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

}
