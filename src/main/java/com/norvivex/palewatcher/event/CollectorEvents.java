/*
 * Runs a nightly visit event in which a CollectorEntity is spawned at a door and chest near
 * sleeping players. When a server player sleeps, the f_151486_ game rule is raised to 101 and a
 * per-server SleepHold records each bed position. The server tick counts how many consecutive
 * ticks every player for whom m_5833_ is false has passed the m_5803_ check. After 40 such ticks
 * it rolls once and, on success, spawns an entity configured with a scene found by scanning the
 * blocks around the sleeper. While that entity lives, players who leave their beds are put back.
 * The hold ends and the saved rule value is written back when the roll fails, no one is sleeping,
 * no collector remains, onCollectorFinished is called, or the server stops.
 */
package com.norvivex.palewatcher.event;

import com.norvivex.palewatcher.PaleWatcherMod;
import com.norvivex.palewatcher.registry.ModEntities;
import com.norvivex.palewatcher.registry.ModSounds;
import com.norvivex.palewatcher.world.entity.CollectorEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "palewatcher")
public final class CollectorEvents {
    /**
     * Base odds of a visit, multiplied by HorrorProgressionEvents.collectorChance for the hold's
     * level before the single roll.
     */
    private static final float NIGHTLY_VISIT_CHANCE = 0.40F;
    /**
     * Horizontal half-width of every scan box, so each box is 33 by 33 columns.
     */
    private static final int SCENE_SEARCH_RADIUS = 16;
    /**
     * Vertical half-height of the scan boxes and flood fill: 21 layers from -10 to +10.
     */
    private static final int INTERIOR_VERTICAL_RANGE = 10;
    /**
     * Cap on flood-fill cells so a huge open area cannot make the interior search unbounded.
     */
    private static final int INTERIOR_NODE_LIMIT = 4096;
    /**
     * One hold per server, created by the first sleeper and removed when the night's event ends;
     * its presence is what keeps the sleep rule raised.
     */
    private static final Map<MinecraftServer, SleepHold> SLEEP_HOLDS = new HashMap<>();
    /**
     * Last whisper index per player UUID, read and written only by speak.
     */
    private static final Map<UUID, Integer> LAST_WHISPER = new HashMap<>();
    private static final String[] BOOK_MESSAGES = {
            "{player}, I counted your breaths until one of them answered me.",
            "I was under the bed before you entered the room.",
            "You opened your eyes three times. I moved closer each time.",
            "The door was locked. That was never meant to stop me.",
            "Do not reach beneath the bed. My hand is already waiting.",
            "You were not the only thing pretending to sleep.",
            "I watched your reflection blink after you stopped moving.",
            "Tonight I left a book. Next time I will leave something breathing.",
            "When the floor creaks again, keep your eyes closed.",
            "I stood beside you long enough to learn your sleeping face."
    };
    private static final String[] BOOK_TITLES = {
            "YOUR BREATH",
            "BENEATH",
            "THREE TIMES",
            "THE LOCK",
            "MY HAND",
            "PRETENDING",
            "THE REFLECTION",
            "NEXT TIME",
            "KEEP THEM CLOSED",
            "YOUR FACE"
    };

    private CollectorEvents() {
    }

    @SubscribeEvent
    public static void onSleep(PlayerSleepInBedEvent event) {
        // Only ServerPlayer instances are handled, and nothing happens when m_9236_().m_5776_() is
        // true.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().m_5776_()) {
            return;
        }
        ServerLevel level = player.m_284548_();
        MinecraftServer server = level.m_7654_();
        // computeIfAbsent saves the rule value only for the first sleeper; later sleepers reuse
        // the hold, so the saved value is never overwritten with the 101 set here.
        SleepHold hold = SLEEP_HOLDS.computeIfAbsent(server, ignored -> {
            int originalPercentage = level.m_46469_().m_46215_(GameRules.f_151486_);
            // Above 100% so the night cannot be skipped while a visit may still happen
            level.m_46469_().m_46170_(GameRules.f_151486_).m_151489_(101, server);
            return new SleepHold(level, originalPercentage);
        });
        var bedPos = event.getPos();
        // A player with no recorded bed is skipped by keepPlayersSleeping, so they cannot be
        // returned to a bed.
        if (bedPos != null) {
            hold.bedPositions.put(player.m_20148_(), bedPos.m_7949_());
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work happens once per tick, in the END phase, and only while at least one hold exists.
        if (event.phase != TickEvent.Phase.END || SLEEP_HOLDS.isEmpty()) {
            return;
        }
        // An explicit iterator is used so holds can be removed while looping without a concurrent
        // modification error.
        var iterator = SLEEP_HOLDS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            SleepHold hold = entry.getValue();
            // The player list comes from the map key's server, not from hold.level, so players in
            // every level are counted.
            List<ServerPlayer> players = entry.getKey().m_6846_().m_11314_();
            if (hold.active) {
                keepPlayersSleeping(hold, players);
            }
            // allMatch on an empty stream is true, so if every player is m_5833_ the counter still
            // advances; the roll then finds no player and ends the hold.
            boolean anyoneSleeping = players.stream().anyMatch(ServerPlayer::m_5803_);
            boolean allLivingPlayersAsleep = players.stream().filter(player -> !player.m_5833_()).allMatch(ServerPlayer::m_5803_);
            // Any tick where some counted player fails m_5803_ resets the streak to zero, so the
            // 40 ticks must be consecutive.
            hold.allSleepingTicks = allLivingPlayersAsleep ? hold.allSleepingTicks + 1 : 0;
            // rolled makes this a single roll per hold; a failed roll does not retry the same
            // night because the hold is removed.
            if (!hold.rolled && allLivingPlayersAsleep && hold.allSleepingTicks >= 40) {
                hold.rolled = true;
                ServerPlayer player = players.stream()
                        .filter(candidate -> !candidate.m_5833_() && candidate.m_5803_())
                        .findFirst()
                        .orElse(null);
                // The conditions short-circuit left to right. For example, if collectorChance
                // returned 0.5, the threshold would be 0.20, and a random value of 0.15 would
                // pass; hasCollector and spawnCollector run only after that.
                if (player != null
                        && hold.level.f_46441_.m_188501_() < NIGHTLY_VISIT_CHANCE * HorrorProgressionEvents.collectorChance(hold.level)
                        && !hasCollector(hold.level)
                        && spawnCollector(player, false)) {
                    hold.active = true;
                    // On success the hold stays in the map as active, and continue skips the end
                    // check below for this tick.
                    continue;
                }
                // A failed roll, or no eligible player, restores the rule at once so the night can
                // be skipped normally.
                restoreSleepRule(entry.getKey(), hold);
                iterator.remove();
                continue;
            }
            // An inactive hold ends when no one passes m_5803_. An active hold ends once no live
            // CollectorEntity remains in hold.level.
            if ((!hold.active && !anyoneSleeping) || (hold.active && !hasCollector(hold.level))) {
                restoreSleepRule(entry.getKey(), hold);
                iterator.remove();
            }
        }
    }

    /**
     * Applies only to players for whom m_5833_ is false, m_6084_ is true and m_5803_ is false.
     * Each one has its velocity zeroed before m_7720_ is called with their recorded bed.
     */
    private static void keepPlayersSleeping(SleepHold hold, List<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            if (player.m_5833_() || !player.m_6084_() || player.m_5803_()) {
                continue;
            }
            BlockPos bedPos = hold.bedPositions.get(player.m_20148_());
            if (bedPos == null) {
                continue;
            }
            player.m_20334_(0.0D, 0.0D, 0.0D);
            player.m_7720_(bedPos);
        }
    }

    /**
     * Public entry point for other code to end the hold for this level's server; it does nothing
     * if no hold exists.
     */
    public static void onCollectorFinished(ServerLevel level) {
        releaseSleep(level.m_7654_());
    }

    /** A hold still running when the server stops is released before the world is saved. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        releaseSleep(event.getServer());
    }

    /**
     * The hold is removed before the rule is restored, so a later tick cannot restore it a second
     * time.
     */
    private static void releaseSleep(MinecraftServer server) {
        SleepHold hold = SLEEP_HOLDS.remove(server);
        if (hold != null) {
            restoreSleepRule(server, hold);
        }
    }

    /**
     * Writes back the value saved when the hold was created, on the level the first sleeper was
     * in.
     */
    private static void restoreSleepRule(MinecraftServer server, SleepHold hold) {
        hold.level.m_46469_().m_46170_(GameRules.f_151486_).m_151489_(hold.originalPercentage, server);
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // Registers /collector visit for sources passing m_6761_(2). It spawns for the command's
        // player with reporting on and returns 1 on success and 0 otherwise.
        event.getDispatcher().register(Commands.m_82127_("collector")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("visit").executes(context -> {
                    if (spawnCollector(context.getSource().m_81375_(), true)) {
                        context.getSource().m_288197_(() -> Component.m_237113_("Something is outside the door."), false);
                        return 1;
                    }
                    return 0;
                })));
    }

    /**
     * Returns true only if a scene was found, the entity was created and m_7967_ accepted it. With
     * report set, a missing scene is explained to the player in chat.
     */
    private static boolean spawnCollector(ServerPlayer player, boolean report) {
        ServerLevel level = player.m_284548_();
        // At most one live collector per player: if one is already assigned to this UUID, nothing
        // is spawned.
        if (hasCollectorFor(level, player.m_20148_())) {
            return false;
        }
        CollectorScene scene = findCollectorScene(level, player.m_20183_(), SCENE_SEARCH_RADIUS);
        if (scene == null) {
            if (report) {
                player.m_5661_(Component.m_237113_("No chest and outside door connected to this room were found within 16 blocks."), false);
            }
            return false;
        }
        CollectorEntity collector = ModEntities.COLLECTOR.get().m_20615_(level);
        // m_20615_ can return null, in which case the spawn quietly fails.
        if (collector == null) {
            return false;
        }
        // The scene is configured and m_21530_ is called before m_7967_ adds the entity, so it
        // enters the level already set up.
        collector.configureScene(player, scene.door(), scene.chest(), scene.outside(), scene.inside(), scene.chestStand());
        collector.m_21530_();
        return level.m_7967_(collector);
    }

    /**
     * The room-based search is tried first. The looser door-and-chest pairing is used only when it
     * finds nothing, and each fallback result is logged with its positions.
     */
    private static CollectorScene findCollectorScene(ServerLevel level, BlockPos playerPos, int radius) {
        CollectorScene connectedScene = findConnectedCollectorScene(level, playerPos, radius);
        if (connectedScene != null) {
            return connectedScene;
        }
        CollectorScene nearbyScene = findNearbyCollectorScene(level, playerPos, radius);
        if (nearbyScene != null) {
            PaleWatcherMod.LOGGER.info(
                    "Collector used compact-room fallback: door={} chest={} inside={} outside={}",
                    nearbyScene.door(),
                    nearbyScene.chest(),
                    nearbyScene.inside(),
                    nearbyScene.outside()
            );
        }
        return nearbyScene;
    }

    /**
     * Needs a stand cell near the player, a flood-filled interior and at least one chest with a
     * stand inside it. Any missing piece returns null before the door scan.
     */
    private static CollectorScene findConnectedCollectorScene(ServerLevel level, BlockPos playerPos, int radius) {
        BlockPos interiorStart = findInteriorStart(level, playerPos);
        if (interiorStart == null) {
            return null;
        }
        Set<BlockPos> interior = collectInterior(level, interiorStart, playerPos, radius);
        if (interior.isEmpty()) {
            return null;
        }
        List<ChestTarget> chestTargets = findInteriorChests(level, playerPos, radius, interior);
        if (chestTargets.isEmpty()) {
            return null;
        }

        CollectorScene best = null;
        double bestScore = Double.MAX_VALUE;
        // Scans 33 × 33 × 21 = 22,869 positions for lower door halves that have the f_61374_
        // property.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -INTERIOR_VERTICAL_RANGE; dy <= INTERIOR_VERTICAL_RANGE; dy++) {
                    BlockPos doorPos = playerPos.m_7918_(dx, dy, dz);
                    BlockState doorState = level.m_8055_(doorPos);
                    if (!isLowerDoor(doorState) || !doorState.m_61138_(BlockStateProperties.f_61374_)) {
                        continue;
                    }
                    Direction facing = doorState.m_61143_(BlockStateProperties.f_61374_);
                    // The cells in front of and behind the door, at the door's own height, must
                    // split into one interior cell and one standable cell outside the interior.
                    DoorSides sides = validatedDoorSides(
                            level,
                            interior,
                            doorPos.m_121945_(facing),
                            doorPos.m_121945_(facing.m_122424_())
                    );
                    if (sides == null) {
                        continue;
                    }
                    for (ChestTarget chest : chestTargets) {
                        // Lower scores win. For example, with inside-to-stand 4, door-to-player
                        // 20, chest-to-player 10 and 3 open sides around the stand: 4 + 6 + 1.5 −
                        // 7.5 = 4.
                        double score = sides.inside().m_123331_(chest.stand())
                                + doorPos.m_123331_(playerPos) * 0.3D
                                + chest.pos().m_123331_(playerPos) * 0.15D
                                - openSpaceScore(level, chest.stand()) * 2.5D;
                        // A strict comparison keeps the first-scanned pair on ties.
                        if (score < bestScore) {
                            bestScore = score;
                            best = new CollectorScene(
                                    doorPos.m_7949_(),
                                    chest.pos(),
                                    sides.outside(),
                                    sides.inside(),
                                    chest.stand()
                            );
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Fallback that needs no enclosed room: any lower door with standable cells on both sides is
     * paired with any chest in the same box.
     */
    private static CollectorScene findNearbyCollectorScene(ServerLevel level, BlockPos playerPos, int radius) {
        List<BlockPos> chestPositions = new ArrayList<>();
        List<BlockPos> doorPositions = new ArrayList<>();
        Set<BlockPos> chestCells = new HashSet<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -INTERIOR_VERTICAL_RANGE; dy <= INTERIOR_VERTICAL_RANGE; dy++) {
                    BlockPos candidate = playerPos.m_7918_(dx, dy, dz);
                    BlockState state = level.m_8055_(candidate);
                    // Adding the partner half of a double chest to chestCells makes the later
                    // visit of that half fail the add. The partner then drops to the door check,
                    // which it fails, so each double chest is listed once.
                    if (state.m_60734_() instanceof ChestBlock && chestCells.add(candidate.m_7949_())) {
                        chestPositions.add(candidate.m_7949_());
                        if (state.m_61138_(ChestBlock.f_51479_) && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
                            chestCells.add(candidate.m_121945_(ChestBlock.m_51584_(state)).m_7949_());
                        }
                    } else if (isLowerDoor(state)) {
                        doorPositions.add(candidate.m_7949_());
                    }
                }
            }
        }

        CollectorScene best = null;
        double bestScore = Double.MAX_VALUE;
        // Door states are read again because only positions were stored during the scan.
        for (BlockPos doorPos : doorPositions) {
            BlockState doorState = level.m_8055_(doorPos);
            if (!doorState.m_61138_(BlockStateProperties.f_61374_)) {
                continue;
            }
            Direction facing = doorState.m_61143_(BlockStateProperties.f_61374_);
            BlockPos sideA = findDoorSideStand(level, doorPos.m_121945_(facing));
            BlockPos sideB = findDoorSideStand(level, doorPos.m_121945_(facing.m_122424_()));
            if (sideA == null || sideB == null) {
                continue;
            }
            for (BlockPos chestPos : chestPositions) {
                // Pairs whose door and chest give an m_123331_ value above 196 are skipped.
                if (doorPos.m_123331_(chestPos) > 196.0D) {
                    continue;
                }
                // The side nearer the player and the chest is taken as the room's inside
                BlockPos inside = sideA.m_123331_(playerPos) * 2.0D + sideA.m_123331_(chestPos)
                        <= sideB.m_123331_(playerPos) * 2.0D + sideB.m_123331_(chestPos) ? sideA : sideB;
                BlockPos outside = inside == sideA ? sideB : sideA;
                // Rejects pairs where the chosen inside is farther from the player than the
                // outside by more than 2. For example, inside 12 and outside 9 is rejected because
                // 12 > 11.
                if (inside.m_123331_(playerPos) > outside.m_123331_(playerPos) + 2.0D) {
                    continue;
                }
                // The chest stand is searched near the chosen inside cell, so the entity's path
                // runs from the door toward the chest.
                BlockPos chestStand = findNearbyChestStand(level, chestPos, inside, playerPos);
                if (chestStand == null) {
                    continue;
                }
                // For example, door-to-player 10, chest-to-player 8, door-to-chest 6,
                // inside-to-stand 5 and 2 open sides give 6.5 + 3.6 + 4.8 + 5 − 4 = 15.9.
                double score = doorPos.m_123331_(playerPos) * 0.65D
                        + chestPos.m_123331_(playerPos) * 0.45D
                        + doorPos.m_123331_(chestPos) * 0.8D
                        + inside.m_123331_(chestStand)
                        - openSpaceScore(level, chestStand) * 2.0D;
                if (score < bestScore) {
                    bestScore = score;
                    best = new CollectorScene(
                            doorPos.m_7949_(),
                            chestPos.m_7949_(),
                            outside,
                            inside,
                            chestStand
                    );
                }
            }
        }
        return best;
    }

    /**
     * Tries the door's height first, then one above, then one below, and returns the first cell
     * that passes isExteriorStand.
     */
    private static BlockPos findDoorSideStand(ServerLevel level, BlockPos doorSide) {
        int[] heights = {0, 1, -1};
        for (int dy : heights) {
            BlockPos candidate = doorSide.m_7918_(0, dy, 0);
            if (isExteriorStand(level, candidate)) {
                return candidate.m_7949_();
            }
        }
        return null;
    }

    /**
     * Picks the standable horizontal neighbour of the chest at up to one block of height
     * difference. Closeness to nearTo counts fully, closeness to playerPos counts 0.2, and each
     * open side subtracts 1.5.
     */
    private static BlockPos findNearbyChestStand(ServerLevel level, BlockPos chestPos, BlockPos nearTo, BlockPos playerPos) {
        // Returns null when none of the 12 candidates (4 directions × 3 heights) is a stand. For
        // example, a candidate at 4 from nearTo and 10 from the player with 2 open sides scores 4
        // + 2 − 3 = 3.
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int dy : new int[] {0, 1, -1}) {
                BlockPos candidate = chestPos.m_121945_(direction).m_7918_(0, dy, 0);
                if (!isInteriorStand(level, candidate)) {
                    continue;
                }
                double score = candidate.m_123331_(nearTo) + candidate.m_123331_(playerPos) * 0.2D
                        - openSpaceScore(level, candidate) * 1.5D;
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate.m_7949_();
                }
            }
        }
        return best;
    }

    /**
     * Checks a 7 × 5 × 7 box around the player and returns the interior stand with the smallest
     * m_123331_ to the player; the first found wins ties. It returns null if there is none.
     */
    private static BlockPos findInteriorStart(ServerLevel level, BlockPos playerPos) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    BlockPos candidate = playerPos.m_7918_(dx, dy, dz);
                    if (isInteriorStand(level, candidate)) {
                        double distance = candidate.m_123331_(playerPos);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            best = candidate.m_7949_();
                        }
                    }
                }
            }
        }
        return best;
    }

    // Flood fill of walkable cells around the player, bounded by the search box and node limit
    private static Set<BlockPos> collectInterior(ServerLevel level, BlockPos start, BlockPos playerPos, int radius) {
        // The start cell is always in the result, so the returned set is never empty once a start
        // exists.
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        visited.add(start);
        queue.add(start);
        // The limit is checked only before each dequeue, so the last expansion can add a few cells
        // past it.
        while (!queue.isEmpty() && visited.size() < INTERIOR_NODE_LIMIT) {
            BlockPos current = queue.removeFirst();
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                for (int dy : new int[] {0, 1, -1}) {
                    // Moves to the four horizontal neighbours at the same height or one block up
                    // or down, so stairs and single steps stay connected.
                    BlockPos next = current.m_121945_(direction).m_7918_(0, dy, 0);
                    // Door columns fail isInteriorStand, so the fill stops at doorways. This lets
                    // validatedDoorSides treat the far side of a door as outside.
                    if (Math.abs(next.m_123341_() - playerPos.m_123341_()) > radius
                            || Math.abs(next.m_123343_() - playerPos.m_123343_()) > radius
                            || Math.abs(next.m_123342_() - playerPos.m_123342_()) > INTERIOR_VERTICAL_RANGE
                            || visited.contains(next)
                            || !isInteriorStand(level, next)) {
                        continue;
                    }
                    visited.add(next.m_7949_());
                    queue.addLast(next.m_7949_());
                }
            }
        }
        return visited;
    }

    /**
     * A chest counts only if one of its horizontal neighbours is in the interior. Its partner half
     * is marked as seen only after that succeeds, so the partner can still qualify on its own.
     */
    private static List<ChestTarget> findInteriorChests(ServerLevel level, BlockPos playerPos, int radius, Set<BlockPos> interior) {
        List<ChestTarget> targets = new ArrayList<>();
        Set<BlockPos> chestCells = new HashSet<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -INTERIOR_VERTICAL_RANGE; dy <= INTERIOR_VERTICAL_RANGE; dy++) {
                    BlockPos candidate = playerPos.m_7918_(dx, dy, dz);
                    BlockState state = level.m_8055_(candidate);
                    if (!(state.m_60734_() instanceof ChestBlock) || !chestCells.add(candidate.m_7949_())) {
                        continue;
                    }
                    BlockPos stand = findChestStand(interior, candidate);
                    if (stand != null) {
                        targets.add(new ChestTarget(candidate.m_7949_(), stand));
                        if (state.m_61138_(ChestBlock.f_51479_) && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
                            chestCells.add(candidate.m_121945_(ChestBlock.m_51584_(state)).m_7949_());
                        }
                    }
                }
            }
        }
        return targets;
    }

    /**
     * Among horizontal neighbours in the interior, picks the one with the most interior
     * neighbours. Starting at −1 lets a neighbour with zero count still be chosen, and ties keep
     * the first direction.
     */
    private static BlockPos findChestStand(Set<BlockPos> interior, BlockPos chestPos) {
        BlockPos best = null;
        int bestAccessibleSides = -1;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos candidate = chestPos.m_121945_(direction);
            if (!interior.contains(candidate)) {
                continue;
            }
            int accessibleSides = 0;
            for (Direction sideDirection : Direction.Plane.HORIZONTAL) {
                if (interior.contains(candidate.m_121945_(sideDirection))) {
                    accessibleSides++;
                }
            }
            if (accessibleSides > bestAccessibleSides) {
                bestAccessibleSides = accessibleSides;
                best = candidate.m_7949_();
            }
        }
        return best;
    }

    /**
     * Returns the sides ordered inside first, then outside, matching DoorSides. If both or neither
     * side is in the interior, the result is null.
     */
    private static DoorSides validatedDoorSides(ServerLevel level, Set<BlockPos> interior, BlockPos sideA, BlockPos sideB) {
        if (interior.contains(sideA) && !interior.contains(sideB) && isExteriorStand(level, sideB)) {
            return new DoorSides(sideA.m_7949_(), sideB.m_7949_());
        }
        if (interior.contains(sideB) && !interior.contains(sideA) && isExteriorStand(level, sideA)) {
            return new DoorSides(sideB.m_7949_(), sideA.m_7949_());
        }
        return null;
    }

    /**
     * Accepting only the lower half, or a door without the f_61401_ property, makes each door
     * count once.
     */
    private static boolean isLowerDoor(BlockState state) {
        return state.m_60734_() instanceof DoorBlock
                && (!state.m_61138_(BlockStateProperties.f_61401_) || state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.LOWER);
    }

    /**
     * Has the same body as isExteriorStand; interior cells are separated from exterior ones by
     * flood-fill membership, not by this test.
     */
    private static boolean isInteriorStand(ServerLevel level, BlockPos pos) {
        return isClearStand(level, pos) && !isDoorColumn(level, pos);
    }

    private static boolean isExteriorStand(ServerLevel level, BlockPos pos) {
        return isClearStand(level, pos) && !isDoorColumn(level, pos);
    }

    /**
     * A cell is a door column if it or the cell above holds a DoorBlock, which keeps standing
     * spots out of doorways.
     */
    private static boolean isDoorColumn(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60734_() instanceof DoorBlock
                || level.m_8055_(pos.m_7494_()).m_60734_() instanceof DoorBlock;
    }

    /**
     * Counts 0–4 horizontal neighbours whose cell and the cell above both pass the same emptiness
     * test isClearStand uses for body space; higher counts lower the scene scores.
     */
    private static int openSpaceScore(ServerLevel level, BlockPos pos) {
        int score = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.m_121945_(direction);
            if (level.m_8055_(side).m_60812_(level, side).m_83281_()
                    && level.m_8055_(side.m_7494_()).m_60812_(level, side.m_7494_()).m_83281_()) {
                score++;
            }
        }
        return score;
    }

    // Loaded, supported from below, two free blocks for the body and no fluid
    private static boolean isClearStand(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) {
            return false;
        }
        BlockPos support = pos.m_7495_();
        BlockState supportState = level.m_8055_(support);
        // Support passes either the m_60783_ check on its upper face or a non-empty shape under
        // m_60812_.
        return (supportState.m_60783_(level, support, Direction.UP) || !supportState.m_60812_(level, support).m_83281_())
                && level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                && level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_()
                && level.m_6425_(pos).m_76178_();
    }

    /**
     * Puts one book in the first empty slot, checking this half's container before its partner. It
     * returns 1, or 0 when the block is not a chest or every slot is filled.
     */
    public static int collectFromChest(ServerLevel level, BlockPos pos, ServerPlayer player) {
        List<Container> containers = getChestContainers(level, pos);
        for (Container container : containers) {
            for (int slot = 0; slot < container.m_6643_(); slot++) {
                if (container.m_8020_(slot).m_41619_()) {
                    container.m_6836_(slot, creepyBook(player));
                    container.m_6596_();
                    markChestChanged(level, pos);
                    return 1;
                }
            }
        }
        return 0;
    }

    private static void markChestChanged(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        var chest = level.m_7702_(pos);
        if (chest != null) {
            chest.m_6596_();
        }
        // The update is applied to both this position and, for double chests, the connected half,
        // because the book may have landed in either container.
        level.m_7260_(pos, state, state, 3);
        if (state.m_60734_() instanceof ChestBlock && state.m_61138_(ChestBlock.f_51479_)
                && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
            BlockPos connected = pos.m_121945_(ChestBlock.m_51584_(state));
            BlockState connectedState = level.m_8055_(connected);
            var connectedEntity = level.m_7702_(connected);
            if (connectedEntity != null) {
                connectedEntity.m_6596_();
            }
            level.m_7260_(connected, connectedState, connectedState, 3);
        }
    }

    /**
     * Returns zero, one or two containers. The partner is added only when it is a different object
     * from this block's entity, so one container is never listed twice.
     */
    private static List<Container> getChestContainers(ServerLevel level, BlockPos pos) {
        List<Container> containers = new ArrayList<>(2);
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof ChestBlock)) {
            return containers;
        }
        var entity = level.m_7702_(pos);
        if (entity instanceof Container container) {
            containers.add(container);
        }
        if (state.m_61138_(ChestBlock.f_51479_) && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
            var connected = level.m_7702_(pos.m_121945_(ChestBlock.m_51584_(state)));
            if (connected instanceof Container container && connected != entity) {
                containers.add(container);
            }
        }
        return containers;
    }

    /**
     * One random index selects both the title and the message, so they stay paired; the two arrays
     * must keep the same length and order.
     */
    private static ItemStack creepyBook(ServerPlayer player) {
        int index = player.m_217043_().m_188503_(BOOK_MESSAGES.length);
        ItemStack stack = new ItemStack(Items.f_42615_);
        var tag = stack.m_41784_();
        tag.m_128359_("title", BOOK_TITLES[index]);
        tag.m_128359_("author", " ");
        var pages = new ListTag();
        // The page is stored as a serialized text component, with {player} replaced by
        // m_36316_().getName().
        pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(BOOK_MESSAGES[index].replace("{player}", player.m_36316_().getName())))));
        tag.m_128365_("pages", pages);
        tag.m_128379_("resolved", true);
        return stack;
    }

    public static void speak(CollectorEntity collector, ServerPlayer player) {
        // A player with no entry starts at −1, so the first whisper may be any of the 10 indices.
        // Later ones reroll while they match the previous index.
        int last = LAST_WHISPER.getOrDefault(player.m_20148_(), -1);
        int index;
        // Never repeat the previous whisper twice in a row
        do {
            index = player.m_217043_().m_188503_(10);
        } while (index == last);
        LAST_WHISPER.put(player.m_20148_(), index);
        SoundEvent event = ModSounds.collectorWhisper(index).get();
        // Volume is fixed at 2.35. Pitch is 0.96 plus 0.05 times a random float from the player's
        // random source.
        levelSound(player.m_284548_(), collector.m_20183_(), event, 2.35F, 0.96F + player.m_217043_().m_188501_() * 0.05F);
    }

    private static void levelSound(ServerLevel level, BlockPos pos, SoundEvent event, float volume, float pitch) {
        // Passing null as the player to m_5594_ plays the sound at pos in the AMBIENT category.
        level.m_5594_(null, pos, event, SoundSource.AMBIENT, volume, pitch);
    }

    /**
     * Counts only entities passing m_6084_, so a collector assigned to this player that fails that
     * check does not block a new spawn.
     */
    private static boolean hasCollectorFor(ServerLevel level, UUID playerId) {
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof CollectorEntity collector) {
                if (collector.m_6084_() && collector.isAssignedTo(playerId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike hasCollectorFor, any live collector in the level counts, whoever it is assigned to.
     */
    private static boolean hasCollector(ServerLevel level) {
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof CollectorEntity collector && collector.m_6084_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Field order matches the arguments passed to configureScene, so reordering components changes
     * what the entity receives.
     */
    private record CollectorScene(BlockPos door, BlockPos chest, BlockPos outside, BlockPos inside, BlockPos chestStand) {
    }

    private record ChestTarget(BlockPos pos, BlockPos stand) {
    }

    /**
     * Constructed with inside first; swapping the arguments in validatedDoorSides would put the
     * entity on the wrong side of the door.
     */
    private record DoorSides(BlockPos inside, BlockPos outside) {
    }

    /**
     * Per-server state for one night's event, from the first sleep until release.
     */
    private static final class SleepHold {
        private final ServerLevel level;
        private final int originalPercentage;
        /**
         * Bed positions by player UUID, filled by onSleep and read by keepPlayersSleeping.
         */
        private final Map<UUID, BlockPos> bedPositions = new HashMap<>();
        /**
         * Set once the single roll has happened for this hold.
         */
        private boolean rolled;
        /**
         * True only after a successful spawn; while true, awake players are returned to their
         * beds.
         */
        private boolean active;
        /**
         * Consecutive ticks in which every counted player passed m_5803_; the roll waits for 40.
         */
        private int allSleepingTicks;

        private SleepHold(ServerLevel level, int originalPercentage) {
            this.level = level;
            this.originalPercentage = originalPercentage;
        }
    }
}
