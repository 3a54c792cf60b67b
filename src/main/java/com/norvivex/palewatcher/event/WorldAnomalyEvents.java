/*
 * Places a sign with a short message or a redstone torch a few blocks behind survival and
 * adventure players in the overworld, once at least one night has passed. Every 20 player ticks
 * the tick handler checks the player's next attempt time, held in an in-memory map that is cleared
 * on logout, and skips placement while two tracked anomalies already lie within 40 blocks.
 * Placement picks random columns behind the player, scans them for an empty, supported block, and
 * records each placed position in overworld saved data capped at 128 entries. An operator command
 * forces a placement with more attempts and none of the timing checks.
 */
package com.norvivex.palewatcher.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "palewatcher")
public final class WorldAnomalyEvents {
    private enum AnomalyType {
        SIGN,
        REDSTONE_TORCH
    }

    private static final String DATA_NAME = "palewatcher_placed_anomalies";
    private static final String[] SIGN_MESSAGES = {
            "its watching", "look behind you", "its waiting"
    };
    /**
     * Next game tick at which each player may get an anomaly. The map is never saved, so after a
     * restart or relog the initial delay starts over.
     */
    private static final Map<UUID, Long> NEXT_ATTEMPT = new HashMap<>();

    /**
     * Delays are in game ticks: the first attempt comes 6000–9600 ticks after a player is first
     * seen, and later ones come 24000–42000 ticks apart.
     */
    private static final int MIN_INITIAL_DELAY = 6000;
    private static final int MAX_INITIAL_DELAY = 9600;
    private static final int MIN_REPEAT_DELAY = 24000;
    private static final int MAX_REPEAT_DELAY = 42000;
    private static final int MAX_NEARBY_ANOMALIES = 2;
    private static final int MAX_TRACKED_ANOMALIES = 128;

    private WorldAnomalyEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Server-side only, once every 20 of the player's own ticks.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()
                || event.player.f_19797_ % 20 != 0
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        ServerLevel level = player.m_284548_();
        if (!eligible(player) || HorrorProgressionEvents.nightsElapsed(level) < 1) {
            return;
        }

        long now = level.m_46467_();
        // The first time a player is seen this only schedules the attempt; the delay is at least
        // 6000, so the check below then returns.
        long nextAttempt = NEXT_ATTEMPT.computeIfAbsent(player.m_20148_(),
                id -> now + randomDelay(level, MIN_INITIAL_DELAY, MAX_INITIAL_DELAY));
        if (now < nextAttempt) {
            return;
        }

        // countNearby also drops stale entries; at most two anomalies may be within 40 blocks.
        if (data(level).countNearby(level, player.m_20183_(), 40) < MAX_NEARBY_ANOMALIES) {
            // Chooses a sign with probability 0.55, otherwise a torch.
            AnomalyType type = level.f_46441_.m_188501_() < 0.55F
                    ? AnomalyType.SIGN : AnomalyType.REDSTONE_TORCH;
            placeBehindPlayer(player, type, false);
        }

        // The next attempt is scheduled whether or not a block was placed.
        NEXT_ATTEMPT.put(player.m_20148_(),
                now + randomDelay(level, MIN_REPEAT_DELAY, MAX_REPEAT_DELAY));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        NEXT_ATTEMPT.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("watcheranomaly")
                .requires(stack -> stack.m_6761_(2))
                .then(Commands.m_82127_("sign").executes(context -> forcePlacement(
                        context.getSource().m_81375_(), AnomalyType.SIGN)))
                .then(Commands.m_82127_("torch").executes(context -> forcePlacement(
                        context.getSource().m_81375_(), AnomalyType.REDSTONE_TORCH))));
    }

    /**
     * Returns the command result, 1 on success and 0 if no spot was found; eligibility, the night
     * count and the nearby limit are not checked here.
     */
    private static int forcePlacement(ServerPlayer player, AnomalyType type) {
        if (!placeBehindPlayer(player, type, true)) {
            player.m_5661_(Component.m_237113_("No empty, supported position was found behind you."), false);
            return 0;
        }
        player.m_5661_(Component.m_237113_(type == AnomalyType.SIGN
                ? "A sign was placed behind you."
                : "A redstone torch was placed behind you."), false);
        return 1;
    }

    private static boolean eligible(ServerPlayer player) {
        if (!player.m_6084_() || player.m_5833_()
                || player.m_284548_().m_46472_() != Level.f_46428_) {
            return false;
        }
        GameType gameType = player.f_8941_.m_9290_();
        return gameType == GameType.SURVIVAL || gameType == GameType.ADVENTURE;
    }

    private static boolean placeBehindPlayer(ServerPlayer player, AnomalyType type, boolean manual) {
        ServerLevel level = player.m_284548_();
        // Only the horizontal part of the look vector is kept.
        Vec3 look = new Vec3(player.m_20154_().f_82479_, 0.0D, player.m_20154_().f_82481_);
        // Looking straight up or down leaves no horizontal direction, so fall back to the yaw.
        if (look.m_82556_() < 0.0001D) {
            look = Vec3.m_82498_(0.0F, player.m_146908_());
        }

        Vec3 lookDirection = look.m_82541_();
        Vec3 behind = lookDirection.m_82490_(-1.0D);
        // Horizontal perpendicular to behind, used to spread attempts sideways.
        Vec3 side = new Vec3(-behind.f_82481_, 0.0D, behind.f_82479_);
        int attempts = manual ? 160 : 72;

        for (int attempt = 0; attempt < attempts; attempt++) {
            // Each attempt picks a column 6–13 blocks behind the player and up to 4 blocks to
            // either side.
            double distance = 6.0D + level.f_46441_.m_188500_() * 7.0D;
            double sideways = (level.f_46441_.m_188500_() - 0.5D) * 8.0D;
            int x = (int) Math.floor(player.m_20185_() + behind.f_82479_ * distance + side.f_82479_ * sideways);
            int z = (int) Math.floor(player.m_20189_() + behind.f_82481_ * distance + side.f_82481_ * sideways);

            // Scans from 3 blocks above the player's block to 5 below, top first, and keeps the
            // first spot that works.
            for (int dy = 3; dy >= -5; dy--) {
                BlockPos pos = new BlockPos(x, player.m_20183_().m_123342_() + dy, z);
                if (!isBehindPlayer(player, pos, lookDirection) || !canPlaceAt(level, pos, type)) {
                    continue;
                }

                if (place(level, pos, player, type)) {
                    data(level).record(pos, MAX_TRACKED_ANOMALIES);
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isBehindPlayer(ServerPlayer player, BlockPos pos, Vec3 look) {
        Vec3 toBlock = Vec3.m_82512_(pos).m_82546_(player.m_20182_());
        Vec3 flat = new Vec3(toBlock.f_82479_, 0.0D, toBlock.f_82481_);
        // Requires a squared horizontal distance of at least 20 (about 4.5 blocks) and a direction
        // more than about 107 degrees from where the player looks.
        return flat.m_82556_() >= 20.0D && look.m_82526_(flat.m_82541_()) < -0.30D;
    }

    private static boolean canPlaceAt(ServerLevel level, BlockPos pos, AnomalyType type) {
        // The position must be loaded, air and free of fluid; the sign gets one of 16 random
        // rotations before its survival check.
        if (!level.m_46805_(pos) || !level.m_8055_(pos).m_60795_()
                || !level.m_6425_(pos).m_76178_()) {
            return false;
        }
        BlockState state = type == AnomalyType.SIGN
                ? Blocks.f_50095_.m_49966_().m_61124_(StandingSignBlock.f_56987_,
                level.f_46441_.m_188503_(16))
                : Blocks.f_50174_.m_49966_();
        return state.m_60710_(level, pos);
    }

    private static boolean place(ServerLevel level, BlockPos pos, ServerPlayer player, AnomalyType type) {
        if (type == AnomalyType.REDSTONE_TORCH) {
            BlockState torch = Blocks.f_50174_.m_49966_();
            // Checks survival again before setting the block, with update flags 3.
            return torch.m_60710_(level, pos) && level.m_7731_(pos, torch, 3);
        }

        BlockState sign = Blocks.f_50095_.m_49966_()
                .m_61124_(StandingSignBlock.f_56987_, level.f_46441_.m_188503_(16));
        if (!sign.m_60710_(level, pos) || !level.m_7731_(pos, sign, 3)) {
            return false;
        }

        // If the placed sign has no sign block entity, the block is removed and the attempt fails.
        if (!(level.m_7702_(pos) instanceof SignBlockEntity signEntity)) {
            level.m_7471_(pos, false);
            return false;
        }

        Component message = Component.m_237113_(SIGN_MESSAGES[
                player.m_217043_().m_188503_(SIGN_MESSAGES.length)]);
        // The chosen message goes on the second line of both faces.
        SignText front = signEntity.m_277142_().m_276913_(1, message);
        SignText back = signEntity.m_277159_().m_276913_(1, message);
        signEntity.m_276956_(front, true);
        signEntity.m_276956_(back, false);
        // Marks the block entity changed and sends a block update so clients see the new text.
        signEntity.m_6596_();
        level.m_7260_(pos, sign, sign, 3);
        return true;
    }

    private static int randomDelay(ServerLevel level, int min, int max) {
        // Both bounds are inclusive: 24000 and 42000 give nextInt(18001), so results run from
        // 24000 to 42000.
        return min + level.f_46441_.m_188503_(max - min + 1);
    }

    private static AnomalyData data(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(AnomalyData::load, AnomalyData::new, DATA_NAME);
    }

    private static final class AnomalyData extends SavedData {
        /**
         * Packed block positions in insertion order, oldest first.
         */
        private final List<Long> positions = new ArrayList<>();

        private static AnomalyData load(CompoundTag tag) {
            AnomalyData data = new AnomalyData();
            for (long pos : tag.m_128467_("Positions")) {
                data.positions.add(pos);
            }
            return data;
        }

        private void record(BlockPos pos, int maxTracked) {
            long packed = pos.m_121878_();
            // The explicit Long removes by value, not by index; a repeated position is moved to
            // the end, and trimming from the front drops the oldest entries.
            this.positions.remove(Long.valueOf(packed));
            this.positions.add(packed);
            while (this.positions.size() > maxTracked) {
                this.positions.remove(0);
            }
            this.m_77762_();
        }

        // Drops loaded positions whose anomaly block is gone, then counts those within the radius.
        private int countNearby(ServerLevel level, BlockPos origin, int radius) {
            int count = 0;
            // Squared radius as a long, so 40 becomes 1600.
            long radiusSqr = (long) radius * radius;
            boolean dirty = false;
            Iterator<Long> iterator = positions.iterator();
            while (iterator.hasNext()) {
                BlockPos pos = BlockPos.m_122022_(iterator.next());
                // Positions in unloaded chunks are kept and still count if they are in range.
                if (level.m_46805_(pos)) {
                    BlockState state = level.m_8055_(pos);
                    if (!state.m_60713_(Blocks.f_50095_) && !state.m_60713_(Blocks.f_50174_)) {
                        iterator.remove();
                        dirty = true;
                        continue;
                    }
                }
                if (pos.m_123331_(origin) <= radiusSqr) {
                    count++;
                }
            }
            if (dirty) {
                this.m_77762_();
            }
            return count;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // Saved as a long array under the key load reads.
            long[] positions = new long[this.positions.size()];
            for (int index = 0; index < this.positions.size(); index++) {
                positions[index] = this.positions.get(index);
            }
            tag.m_128388_("Positions", positions);
            return tag;
        }
    }
}
