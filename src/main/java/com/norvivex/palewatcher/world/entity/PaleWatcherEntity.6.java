package com.norvivex.palewatcher.world.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Hunts for hiding spots around a player. Every finder is a read-only scan of the world around the
 * player; none of them moves the entity.
 */
public class PaleWatcherEntity extends Monster {

    /**
     * Chooses the blocker rule in sidePeekMirrored and isSidePeekStillOccluded: natural tree
     * trunks when true, three-high solid columns that are not openings when false.
     */
    private boolean coverIsTree;
    /**
     * When null, isSidePeekStillOccluded always returns false.
     */
    private BlockPos coverStandPos;

    private void addLateralCoverCandidates(Player player, List<BlockPos> candidates, Direction side) {
        BlockPos home = m_20183_();
        // Checks up to 7 blocks along the side. A gap is skipped rather than ending the scan, so
        // walls beyond an opening still produce candidates.
        for (int distance = 1; distance <= 7; distance++) {
            BlockPos wallPos = home.m_5484_(side, distance);
            BlockState wallState = m_9236_().m_8055_(wallPos);
            if (!isSolidOpaqueHideBlock(wallPos, wallState)) {
                continue;
            }

            Direction toPlayer = Direction.m_122366_(player.m_20185_() - (wallPos.m_123341_() + 0.5), 0.0, player.m_20189_() - (wallPos.m_123343_() + 0.5));
            // A non-horizontal result would put the stand above or below the wall, so it falls
            // back to a direction derived from the scan side.
            if (!toPlayer.m_122434_().m_122479_()) {
                toPlayer = side.m_122424_();
            }

            BlockPos stand = wallPos.m_121945_(toPlayer.m_122424_());
            candidates.add(stand);
        }
    }

    private void addVerticalCoverCandidates(Player player, List<BlockPos> candidates, Direction forward, Direction back, Direction left) {
        BlockPos home = m_20183_();
        Direction[] directions = new Direction[]{forward, back, left, forward.m_122424_()};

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

    private boolean isValidCoverStand(Player player, BlockPos stand) {
        // The checks short-circuit in this order. The tree peek-space test only applies when the
        // stand is beside a natural trunk.
        return canStandAt(m_9236_(), stand)
                && hasSolidHideBlockNearStand(stand)
                && (!isTreeCover(stand) || isTreePeekSpaceClear(stand))
                && pathDryRunClear(stand)
                && isOutsidePlayerCameraFrustum(player, stand)
                && hasOccludingCoverFromPlayer(player, stand);
    }

    private boolean isValidVerticalCoverStand(Player player, BlockPos stand) {
        return canStandAt(m_9236_(), stand)
                && m_9236_().m_8055_(stand.m_7495_()).m_60783_(m_9236_(), stand.m_7495_(), Direction.UP)
                && (hasSolidBlockAboveHead(stand) || hasSolidHideBlockNearStand(stand))
                && isOutsidePlayerCameraFrustum(player, stand)
                && player.m_20238_(Vec3.m_82512_(stand)) > 100.0;
    }

    private boolean isOutsidePlayerCameraFrustum(Player player, BlockPos stand) {
        Vec3 toStand = new Vec3(stand.m_123341_() + 0.5 - player.m_20185_(), 0.0, stand.m_123343_() + 0.5 - player.m_20189_());
        // A stand in the player's own column can never count as hidden.
        if (toStand.m_82556_() < 0.0001) {
            return false;
        }

        Vec3 look = player.m_20154_();
        Vec3 horizontalLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // When the look has almost no horizontal part, every stand counts as outside the view.
        if (horizontalLook.m_82556_() < 0.0001) {
            return true;
        }

        // Only spots clearly behind the player's horizontal view count as hidden.
        double alignment = horizontalLook.m_82541_().m_82526_(toStand.m_82541_());
        // Zero or slightly negative alignment still fails, so spots beside the player are rejected
        // as well as those ahead.
        return alignment < -0.25;
    }

    private boolean pathDryRunClear(BlockPos stand) {
        Vec3 from = m_20182_().m_82520_(0.0, 0.7, 0.0);
        Vec3 to = Vec3.m_82512_(stand).m_82520_(0.0, 0.2, 0.0);

        Vec3 flat = to.m_82546_(from);
        // Takes at least 4 samples. Sampling starts at i = 1 and stops before steps, so neither
        // endpoint is tested.
        int steps = Math.max(4, Mth.m_14165_(flat.m_82553_() * 4.0));
        for (int i = 1; i < steps; i++) {
            Vec3 point = from.m_82549_(flat.m_82490_(i / (double) steps));
            BlockPos pos = BlockPos.m_274446_(point);
            // The stand block and the one above it are the destination itself, so they are not
            // held against the path.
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

    private boolean hasOccludingCoverFromPlayer(Player player, BlockPos stand) {
        Vec3 eye = player.m_146892_();
        Vec3 target = Vec3.m_82512_(stand).m_82520_(0.0, 1.45, 0.0);
        Vec3 flat = target.m_82546_(eye);
        // Takes at least 8 samples. Starting at i = 1 keeps the player's own eye block out of the
        // test.
        int steps = Math.max(8, Mth.m_14165_(flat.m_82553_() * 4.0));

        for (int i = 1; i < steps; i++) {
            Vec3 point = eye.m_82549_(flat.m_82490_(i / (double) steps));
            BlockPos pos = BlockPos.m_274446_(point);
            BlockState state = m_9236_().m_8055_(pos);
            if (isSolidOpaqueHideBlock(pos, state)) {
                return true;
            }
            // Any collidable block that is not an opening blocks the line, even if it fails the
            // stricter hide-block test.
            if (!state.m_60812_(m_9236_(), pos).m_83281_() && !isOpeningBlock(state)) {
                return true;
            }
        }

        // A clear line can still pass, but only if a hide block stands near the stand.
        return hasSolidHideBlockNearStand(stand);
    }

    private Optional<BlockPos> findTreeCoverNear(Player player) {
        // Tree cover is only searched while the player stands still.
        if (!isStandingStill(player)) {
            return Optional.empty();
        }

        BlockPos playerPos = player.m_20183_();
        Vec3 playerVec = player.m_20182_();
        // Fixed cost per call: 61 × 11 × 61 = 40,931 positions, each running the full trunk test.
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

    private Optional<BlockPos> findWindowCoverNear(Player player) {
        if (!isHouseLikeIndoor(player)) {
            return Optional.empty();
        }

        BlockPos playerPos = player.m_20183_();
        // Scans 37 × 11 × 37 = 15,059 positions.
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

    private Optional<BlockPos> findHeadPeekCoverNear(Player player) {
        BlockPos playerPos = player.m_20183_();
        Vec3 playerVec = player.m_20182_();
        // Scans 45 × 13 × 45 = 26,325 positions.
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

    private Stream<BlockPos> windowStandPositions(BlockPos windowPos, Player player) {
        Direction toPlayer = Direction.m_122366_(
                player.m_20185_() - (windowPos.m_123341_() + 0.5),
                0.0,
                player.m_20189_() - (windowPos.m_123343_() + 0.5)
        );
        if (!toPlayer.m_122434_().m_122479_()) {
            // When the player is straight above or below, NORTH is used so the ordering is still
            // defined.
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
        // Each side yields three heights, lowest first. Among equal scores, min keeps the first,
        // so this order matters.
        return Stream.of(base.m_6625_(2), base.m_7495_(), base);
    }

    private double scoreCover(Player player, BlockPos stand) {
        // Stands about 24 away score best. Each block of height difference adds 1.5, window cover
        // subtracts 12, and a random term scaled by 5 breaks near-ties.
        double targetDistance = Math.abs(Vec3.m_82512_(stand).m_82554_(player.m_20182_()) - 24.0);
        double heightPenalty = Math.abs(stand.m_123342_() - player.m_146904_()) * 1.5;
        double nearbyWindowBonus = isWindowCover(stand) ? -12.0 : 0.0;
        return targetDistance + heightPenalty + nearbyWindowBonus + f_19796_.m_188500_() * 5.0;
    }

    private double scoreTreeCover(Player player, BlockPos stand) {
        // Tree cover aims for distance 10. Occlusion is weighted by 6, so a trunk behind the stand
        // (+4 penalty) costs 24 points.
        double targetDistance = Math.abs(Vec3.m_82512_(stand).m_82554_(player.m_20182_()) - 10.0);
        double heightPenalty = Math.abs(stand.m_123342_() - player.m_146904_()) * 1.25;
        double occlusion = treeOcclusionScore(player.m_20182_(), findAdjacentTreeTrunk(stand), stand);
        return targetDistance + occlusion * 6.0 + heightPenalty + f_19796_.m_188500_() * 3.0;
    }

    private double scoreHeadPeekCover(Player player, BlockPos stand) {
        double targetDistance = Math.abs(Vec3.m_82512_(stand).m_82554_(player.m_20182_()) - 9.0);
        double heightPenalty = Math.abs(stand.m_123342_() - player.m_146904_()) * 1.35;
        // A player whose position fails m_45527_ gives every stand a 5-point bonus.
        double shelteredBonus = m_9236_().m_45527_(player.m_20183_()) ? 0.0 : -5.0;
        return targetDistance + heightPenalty + shelteredBonus + f_19796_.m_188500_() * 2.5;
    }

    private boolean isTallOrSolidPeekBlock(BlockPos pos) {
        // All three stacked blocks, from pos upward, must be hide blocks.
        for (int offset = 0; offset < 3; offset++) {
            BlockPos check = pos.m_6630_(offset);
            if (!isSolidOpaqueHideBlock(check, m_9236_().m_8055_(check))) {
                return false;
            }
        }
        return true;
    }

    private boolean isHeadPeekCover(BlockPos playerPos) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (isTallOrSolidPeekBlock(playerPos.m_121945_(side))) {
                return true;
            }
        }
        return false;
    }

    private boolean isTreeCover(BlockPos playerPos) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (isNaturalTreeTrunk(playerPos.m_121945_(side))) {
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
            if (good && (coverIsTree
                    || isCavePeekEdgeClear(stand, direction, direction.m_122427_())
                    || isCavePeekEdgeClear(stand, direction, direction.m_122428_()))) {
                // The lowest occlusion score among qualifying sides wins. Ties keep the first side
                // in horizontal iteration order.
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

        Direction playerSide = Direction.m_122366_(playerVec.f_82479_ - (stand.m_123341_() + 0.5), 0.0, playerVec.f_82481_ - (stand.m_123343_() + 0.5));
        if (!playerSide.m_122434_().m_122479_()) {
            return false;
        }

        Direction clockwiseFromTree = treeSide.m_122427_();
        Direction counterClockwiseFromTree = clockwiseFromTree.m_122424_();
        // For tree cover both edges count as open, so the edge nearer the player is chosen.
        boolean clockwiseOpen = coverIsTree || isCavePeekEdgeClear(stand, treeSide, clockwiseFromTree);
        boolean counterClockwiseOpen = coverIsTree || isCavePeekEdgeClear(stand, treeSide, counterClockwiseFromTree);
        Direction sidePeekDirection;
        if (clockwiseOpen && counterClockwiseOpen) {
            BlockPos trunk = stand.m_121945_(treeSide);
            double clockwiseDistance = Vec3.m_82512_(trunk.m_121945_(clockwiseFromTree)).m_82557_(playerVec);
            double counterClockwiseDistance = Vec3.m_82512_(trunk.m_121945_(counterClockwiseFromTree)).m_82557_(playerVec);
            // On equal distances clockwiseFromTree is chosen.
            sidePeekDirection = clockwiseDistance <= counterClockwiseDistance ? clockwiseFromTree : counterClockwiseFromTree;
        } else if (clockwiseOpen) {
            sidePeekDirection = clockwiseFromTree;
        } else if (counterClockwiseOpen) {
            sidePeekDirection = counterClockwiseFromTree;
        } else {
            return false;
        }

        Direction faceSide = playerSide.m_122427_();
        // Returns true only when the chosen peek edge differs from faceSide.
        return sidePeekDirection != faceSide;
    }

    private boolean isCavePeekEdgeClear(BlockPos stand, Direction treeSide, Direction edgeSide) {
        BlockPos trunk = stand.m_121945_(treeSide);
        // Checks the two blocks above the edge position; both must have an empty collision shape.
        for (int offset = 1; offset <= 2; offset++) {
            BlockPos surfacePos = trunk.m_121945_(edgeSide).m_6630_(offset);
            if (!m_9236_().m_8055_(surfacePos).m_60812_(m_9236_(), surfacePos).m_83281_()) {
                return false;
            }
        }
        return true;
    }

    private boolean isTreeOccludingPlayer(Vec3 playerVec, BlockPos stand) {
        BlockPos treeTrunk = findAdjacentTreeTrunk(stand);
        // The 0.72 cut means any trunk not closer to the player than the stand fails, because that
        // case adds 4.
        return treeOcclusionScore(playerVec, treeTrunk, stand) < 0.72;
    }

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

    private boolean shouldRetreatFromApproachingPlayer(Player player) {
        double distance = m_20280_(player);
        // Within 36 the entity always retreats; beyond 64 it never does. In between, it retreats
        // only while the player moves toward it.
        if (distance <= 36.0) {
            return true;
        }
        if (distance > 64.0) {
            return false;
        }

        Vec3 playerVelocity = player.m_20184_().m_82542_(1.0, 0.0, 1.0);
        Vec3 toMonster = m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        // A nearly motionless player, or one at the monster's position, never triggers the moving
        // case.
        if (playerVelocity.m_82556_() < 0.0025 || toMonster.m_82556_() < 0.0001) {
            return false;
        }

        return playerVelocity.m_82541_().m_82526_(toMonster.m_82541_()) > 0.58;
    }

    // Horizontal distance from the trunk to the player-to-stand line; a trunk not closer than the stand adds a penalty.
    private double treeOcclusionScore(Vec3 playerVec, BlockPos treeTrunk, BlockPos stand) {
        // A missing trunk scores 99, far above the 0.72 cut, so such stands never count as
        // occluded.
        if (treeTrunk == null) {
            return 99.0;
        }

        Vec3 player = new Vec3(playerVec.f_82479_, 0.0, playerVec.f_82481_);
        Vec3 tree = new Vec3(treeTrunk.m_123341_() + 0.5, 0.0, treeTrunk.m_123343_() + 0.5);
        Vec3 standVec = new Vec3(stand.m_123341_() + 0.5, 0.0, stand.m_123343_() + 0.5);
        Vec3 playerToStand = standVec.m_82546_(player);
        Vec3 playerToTree = tree.m_82546_(player);
        double standLengthSqr = playerToStand.m_82556_();
        // A stand at the player's position would divide by almost zero, so it also scores 99.
        if (standLengthSqr < 0.0001) {
            return 99.0;
        }

        // Keeping projection in the 0..1 range measures from the segment. A trunk beyond the stand
        // is measured to the stand itself, and one behind the player to the player.
        double projection = Mth.m_14008_(playerToTree.m_82526_(playerToStand) / standLengthSqr, 0.0, 1.0);
        double lineDistance = tree.m_82554_(player.m_82549_(playerToStand.m_82490_(projection)));
        double playerToTreeDistance = tree.m_82557_(player);
        double playerToStandDistance = standVec.m_82557_(player);
        return lineDistance + (playerToTreeDistance < playerToStandDistance ? 0.0 : 4.0);
    }

    private BlockPos findAdjacentTreeTrunk(BlockPos stand) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos treePos = stand.m_121945_(direction);
            if (isNaturalTreeTrunk(treePos)) {
                return treePos;
            }
        }
        return null;
    }

    private boolean isTreePeekSpaceClear(BlockPos stand) {
        for (int offset = 2; offset <= 3; offset++) {
            BlockPos airPos = stand.m_6630_(offset);
            BlockState state = m_9236_().m_8055_(airPos);
            // Leaves count as clear here, so a canopy does not block the peek space.
            if (!state.m_60812_(m_9236_(), airPos).m_83281_()
                    && !state.m_204336_(BlockTags.f_13035_)) {
                return false;
            }
        }
        return true;
    }

    private boolean isGoodCoverBlock(BlockPos playerPos) {
        BlockState state = m_9236_().m_8055_(playerPos);
        return isNaturalTreeTrunk(playerPos)
                || isSolidOpaqueHideBlock(playerPos, state);
    }

    private boolean isNaturalTreeTrunk(BlockPos playerPos) {
        return m_9236_().m_8055_(playerPos).m_204336_(BlockTags.f_13106_) && hasNearbyLeaves(playerPos) && hasTallTreeColumn(playerPos);
    }

    private boolean hasTallTreeColumn(BlockPos trunkPos) {
        // The count starts at 1 for the trunk block. Only contiguous logs count, up to 5 above and
        // 2 below (at most 8), and at least 3 are required.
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

    private boolean hasNearbyLeaves(BlockPos trunkPos) {
        // Checks a 5 × 7 × 5 box (175 blocks) from trunk level up to 6 blocks above it.
        for (BlockPos check : BlockPos.m_121940_(trunkPos.m_7918_(-2, 0, -2), trunkPos.m_7918_(2, 6, 2))) {
            if (m_9236_().m_8055_(check).m_204336_(BlockTags.f_13035_)) {
                return true;
            }
        }
        return false;
    }

    private boolean isWindowCover(BlockPos playerPos) {
        if (!hasSolidHideBlockNearStand(playerPos)) {
            return false;
        }
        return hasWindowOpeningBesideStand(playerPos);
    }

    private boolean hasWindowOpeningBesideStand(BlockPos playerPos) {
        for (BlockPos check : BlockPos.m_121940_(playerPos.m_7918_(-2, 1, -2), playerPos.m_7918_(2, 3, 2))) {
            // Keeps only columns within horizontal Manhattan distance 3, trimming the corners of
            // the 5 × 5 square. The rows checked are 1 to 3 above the stand.
            if (Math.abs(check.m_123341_() - playerPos.m_123341_()) + Math.abs(check.m_123343_() - playerPos.m_123343_()) > 3) {
                continue;
            }
            if (isWindowPeekOpeningBlock(check)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSolidHideBlockNearStand(BlockPos playerPos) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            // At most 4 directions × 2 distances × 4 heights = 32 lookups. The first hit returns.
            for (int distance = 1; distance <= 2; distance++) {
                BlockPos base = playerPos.m_5484_(direction, distance);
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

    private boolean isSolidOpaqueHideBlock(BlockPos pos, BlockState state) {
        // Leaves, openings and the three listed blocks never count, even when they pass the
        // solidity tests.
        return state.m_60796_(m_9236_(), pos)
                && !state.m_60812_(m_9236_(), pos).m_83281_()
                && !state.m_204336_(BlockTags.f_13035_)
                && !isOpeningBlock(state)
                && !state.m_60713_(Blocks.f_50126_)
                && !state.m_60713_(Blocks.f_50354_)
                && !state.m_60713_(Blocks.f_50568_);
    }

}
