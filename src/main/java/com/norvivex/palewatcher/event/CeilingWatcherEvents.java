/*
 * Places a CeilingWatcherEntity on a ceiling near a player who stands in an enclosed, dark room at
 * night. onPlayerTick acts when f_19797_ is a multiple of 20, waits for the per-player time in
 * NEXT_ATTEMPT, then rolls a chance scaled by HorrorProgressionEvents.eventChance and calls
 * spawnForPlayer. Callers may pass forced true, which skips eligibleForNaturalScene and the
 * ceiling light test but still needs isInsideRoom. findScene scans floor columns around the
 * player, drops those that are unwalled, have no clear column up to a ceiling, or lie too far
 * inside the player's view, and keeps the lowest score.
 */
package com.norvivex.palewatcher.event;

import com.norvivex.palewatcher.registry.ModEntities;
import com.norvivex.palewatcher.world.entity.CeilingWatcherEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "palewatcher")
public final class CeilingWatcherEvents {
    /**
     * Per-player next attempt time in m_46467_ ticks; entries are removed only on logout.
     */
    private static final Map<UUID, Long> NEXT_ATTEMPT = new HashMap<>();

    /**
     * The first attempt lands at MIN_INITIAL_DELAY plus m_188503_(2401) ticks after the player is
     * first seen.
     */
    private static final int MIN_INITIAL_DELAY = 20 * 120;
    private static final int MAX_INITIAL_DELAY = 20 * 240;

    private CeilingWatcherEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_() || event.player.f_19797_ % 20 != 0) {
            return;
        }

        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        long nextAttempt = NEXT_ATTEMPT.computeIfAbsent(player.m_20148_(),
                id -> now + MIN_INITIAL_DELAY + level.f_46441_.m_188503_(MAX_INITIAL_DELAY - MIN_INITIAL_DELAY + 1));
        if (now < nextAttempt) {
            return;
        }

        // An ineligible player is retried 500 ticks later instead of waiting the full interval set
        // below.
        if (!eligibleForNaturalScene(player)) {
            NEXT_ATTEMPT.put(player.m_20148_(), now + 500L);
            return;
        }

        // Base chance 0.32 times eventChance; a scale of 0.5 gives 0.16, compared with
        // m_188501_().
        float chance = 0.32F * HorrorProgressionEvents.eventChance(level);
        if (level.f_46441_.m_188501_() <= chance) {
            spawnForPlayer(player, false);
        }

        // Set whether or not the roll or spawn succeeded; a draw of 90 gives 20*300 = 6000 ticks.
        NEXT_ATTEMPT.put(player.m_20148_(), now + 20L * (210 + level.f_46441_.m_188503_(271)));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        NEXT_ATTEMPT.remove(event.getEntity().m_20148_());
    }

    /**
     * Returns true only when a watcher was created and m_7967_ accepted it. Earlier watchers
     * assigned to this player are discarded before findScene runs, even if it then finds nothing.
     */
    public static boolean spawnForPlayer(ServerPlayer player, boolean forced) {
        ServerLevel level = player.m_284548_();
        if (!forced && !eligibleForNaturalScene(player)) {
            return false;
        }
        // Checked even when forced; forced only skips eligibleForNaturalScene.
        if (!isInsideRoom(level, player.m_20183_())) {
            return false;
        }

        clearAssignedScene(level, player);
        CeilingScene scene = findScene(level, player, forced);
        if (scene == null) {
            return false;
        }

        CeilingWatcherEntity watcher = ModEntities.CEILING_WATCHER.get().m_20615_(level);
        if (watcher == null) {
            return false;
        }

        // Facing is always NORTH; the ceiling position and arm length come from the chosen scene.
        watcher.configure(player, scene.ceiling(), Direction.NORTH, scene.armLength());
        return level.m_7967_(watcher);
    }

    /**
     * All must hold: m_6084_ true, m_5833_ false, SURVIVAL or ADVENTURE mode, the night window,
     * isInsideRoom, head block light at most 8, and no horror entity within 48 blocks.
     */
    private static boolean eligibleForNaturalScene(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        if (!player.m_6084_() || player.m_5833_()) {
            return false;
        }

        GameType mode = player.f_8941_.m_9290_();
        if (mode != GameType.SURVIVAL && mode != GameType.ADVENTURE) {
            return false;
        }

        // m_46468_ modulo 24000 must lie in 13000..23000 inclusive; 12999 and 23001 are rejected.
        long dayTick = level.m_46468_() % 24000L;
        if (dayTick < 13000L || dayTick > 23000L) {
            return false;
        }

        BlockPos pos = player.m_20183_();
        if (!isInsideRoom(level, pos)) {
            return false;
        }

        // Skip when the space at the player's head is lit by block light.
        if (level.m_45517_(LightLayer.BLOCK, pos.m_7494_()) > 8) {
            return false;
        }

        return !hasActiveHorrorEntity(level, player);
    }

    /**
     * Any live entity of the three types inside the player's box grown by 48 counts; checks stop
     * at the first type found.
     */
    private static boolean hasActiveHorrorEntity(ServerLevel level, ServerPlayer player) {
        AABB search = player.m_20191_().m_82400_(48.0);
        if (!level.m_142425_(ModEntities.CEILING_WATCHER.get(), search, Entity::m_6084_).isEmpty()) {
            return true;
        }
        if (!level.m_142425_(ModEntities.PALE_WATCHER.get(), search, Entity::m_6084_).isEmpty()) {
            return true;
        }
        return !level.m_142425_(ModEntities.COLLECTOR.get(), search, Entity::m_6084_).isEmpty();
    }

    /**
     * Scans an 11x11 square one block below the player's feet, keeping columns 1 to 5.5 blocks
     * away; dx=0,dz=0 and dx=4,dz=4 (about 5.66) are skipped. Only a strictly lower score replaces
     * best, so ties keep the earlier column.
     */
    private static CeilingScene findScene(ServerLevel level, ServerPlayer player, boolean forced) {
        BlockPos playerPos = player.m_20183_();
        CeilingScene best = null;
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();

        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
                if (horizontalDistance < 1.0 || horizontalDistance > 5.5) {
                    continue;
                }

                BlockPos floor = new BlockPos(playerPos.m_123341_() + dx, playerPos.m_123342_() - 1, playerPos.m_123343_() + dz);
                if (!isSolidFloor(level, floor)) {
                    continue;
                }

                BlockPos stand = floor.m_7494_();
                if (!hasHorizontalEnclosure(level, stand, 12)) {
                    continue;
                }

                BlockPos ceiling = findCeilingAbove(level, stand);
                if (ceiling == null || !isColumnClear(level, stand, ceiling)) {
                    continue;
                }

                // Aims at the underside centre of the ceiling block lowered by 0.12; both vectors
                // are normalised, so dot is the cosine of the angle from the look direction.
                Vec3 playerToCeiling = new Vec3(ceiling.m_123341_() + 0.5, ceiling.m_123342_() - 0.12, ceiling.m_123343_() + 0.5).m_82546_(eye).m_82541_();
                double dot = look.m_82526_(playerToCeiling);
                // Only spots outside the player's direct view qualify.
                if (dot > 0.42) {
                    continue;
                }

                // Light is read at the block under the ceiling.
                if (!forced && level.m_45517_(LightLayer.BLOCK, ceiling.m_7495_()) > 8) {
                    continue;
                }

                // Lower is better: distance near 3, direction further from the look, then a slight
                // bias to lower ceilings. Distance 3, dot -0.8, ceiling 4 above gives 0 + 0 +
                // 0.04; dot 0.0 instead adds 4.4.
                double score = Math.abs(horizontalDistance - 3.0) * 2.0 + Math.max(0.0, dot + 0.55) * 8.0 + (ceiling.m_123342_() - playerPos.m_123342_()) * 0.01;
                // 0.52 per block of ceiling height, clamped to 2.6..5.2; height 4 gives 2.08,
                // raised to 2.6, and height 8 gives 4.16.
                float armLength = (float) Math.max(2.6, Math.min(5.2, (ceiling.m_123342_() - playerPos.m_123342_()) * 0.52));
                if (best == null || score < best.score()) {
                    best = new CeilingScene(ceiling.m_7949_(), armLength, score);
                }
            }
        }

        return best;
    }

    /**
     * Starts two above stand, so stand and the block above it are never the ceiling; returns the
     * first solid block below m_151558_, or null.
     */
    private static BlockPos findCeilingAbove(ServerLevel level, BlockPos stand) {
        for (int y = stand.m_123342_() + 2; y < level.m_151558_(); y++) {
            BlockPos candidate = new BlockPos(stand.m_123341_(), y, stand.m_123343_());
            if (isSolidCeiling(level, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Needs a non-empty m_60812_ shape and an empty fluid state; isSolidFloor adds the m_60783_
     * test on the UP face.
     */
    private static boolean isSolidCeiling(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return !state.m_60812_(level, pos).m_83281_() && state.m_60819_().m_76178_();
    }

    private static boolean isSolidFloor(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return !state.m_60812_(level, pos).m_83281_() && state.m_60783_(level, pos, Direction.UP) && state.m_60819_().m_76178_();
    }

    /**
     * Each block from stand up to just below the ceiling needs an empty shape and no fluid.
     */
    private static boolean isColumnClear(ServerLevel level, BlockPos stand, BlockPos ceiling) {
        for (int y = stand.m_123342_(); y < ceiling.m_123342_(); y++) {
            BlockPos check = new BlockPos(stand.m_123341_(), y, stand.m_123343_());
            if (!level.m_8055_(check).m_60812_(level, check).m_83281_() || !level.m_6425_(check).m_76178_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs m_45527_ false one block above pos, a solid floor below, a ceiling somewhere above,
     * and walls in five of eight directions.
     */
    private static boolean isInsideRoom(ServerLevel level, BlockPos pos) {
        if (level.m_45527_(pos.m_7494_())) {
            return false; // We do not want sky exposure here.
        }

        if (!isSolidFloor(level, pos.m_7495_())) {
            return false;
        }

        if (findCeilingAbove(level, pos) == null) {
            return false;
        }

        return hasHorizontalEnclosure(level, pos, 12);
    }

    /**
     * Walks each of eight directions up to range steps, at pos height and one above; a non-empty
     * shape at either counts as a wall. Diagonal steps move both axes, so step 12 is about 17
     * blocks away. Five walled directions suffice, so up to three can be open.
     */
    private static boolean hasHorizontalEnclosure(ServerLevel level, BlockPos pos, int range) {
        int walledDirections = 0;
        int[][] horizontalDirections = {
                {1, 0}, {-1, 0}, {0, 1}, {0, -1},
                {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
        };

        for (int[] direction : horizontalDirections) {
            boolean foundWall = false;
            for (int step = 1; step <= range; step++) {
                BlockPos lower = pos.m_7918_(direction[0] * step, 0, direction[1] * step);
                BlockPos upper = lower.m_7494_();
                if (!level.m_8055_(lower).m_60812_(level, lower).m_83281_()
                        || !level.m_8055_(upper).m_60812_(level, upper).m_83281_()) {
                    foundWall = true;
                    break;
                }
            }

            if (foundWall) {
                walledDirections++;
            }
        }

        return walledDirections >= 5;
    }

    /**
     * Discards every CEILING_WATCHER within 64 blocks whose getAssignedPlayer equals this player's
     * UUID, so a new scene replaces nearby ones for the same player.
     */
    private static void clearAssignedScene(ServerLevel level, ServerPlayer player) {
        UUID playerId = player.m_20148_();
        level.m_142425_(ModEntities.CEILING_WATCHER.get(), player.m_20191_().m_82400_(64.0),
                        watcher -> playerId.equals(watcher.getAssignedPlayer()))
                .forEach(Entity::m_146870_);
    }

    /**
     * score is used only to compare candidates inside findScene.
     */
    private record CeilingScene(BlockPos ceiling, float armLength, double score) {
    }
}
