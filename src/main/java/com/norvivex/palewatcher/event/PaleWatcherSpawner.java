/*
 * Decides, for each server player on a fixed tick cadence, whether to spawn a PaleWatcherEntity
 * near them and where, and plays bone-snap sounds as ambience or after a spawn attempt. Each
 * qualifying player tick reads per-player schedules from static maps, waits out a server-wide gap
 * between scenes, and rolls a chance built from the player's surroundings, night count and time of
 * day. It then picks a spawn style and runs block-scanning finders that return null on failure, so
 * the caller falls back to another finder. Validators combine a body-column clearance test,
 * distance floors and a horizontal view-cone test. Login, logout and server-stop handlers clear
 * the static maps, and two public hooks let other code reset the schedule or mark the daily stalk
 * as seen.
 */
package com.norvivex.palewatcher.event;

import com.norvivex.palewatcher.registry.ModEntities;
import com.norvivex.palewatcher.registry.ModSounds;
import com.norvivex.palewatcher.world.entity.CollectorEntity;
import com.norvivex.palewatcher.world.entity.PaleWatcherEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Holds only static state and event handlers; the private constructor below keeps it from being
 * instantiated. The HashMaps are plain maps shared by every handler and helper in the class.
 */
@Mod.EventBusSubscriber(modid = "palewatcher")
public final class PaleWatcherSpawner {
    /**
     * Spawn and ambient logic run only when the player's f_19797_ counter is a multiple of this
     * value, so at most once every 20 counts.
     */
    private static final int CHECK_INTERVAL = 20;
    /**
     * A spawn is refused when this many live watchers are already tied to the player, either
     * assigned to them or with the player as their m_5448_ value, inside the 80-block search box.
     */
    private static final int MAX_NEAR_PLAYER = 1;
    /**
     * Half-width of the cubes sampled by isBodyColumnClear for a full-body spawn; paired with
     * FULL_BODY_HEIGHT as the sampled column height.
     */
    private static final double FULL_BODY_HALF_WIDTH = 1.85;
    private static final double FULL_BODY_HEIGHT = 7.65;
    /**
     * Sample radius and height for cover peeks (window, tree, wall, door), which need much less
     * free space than a full body.
     */
    private static final double PEEK_BODY_RADIUS = 0.46;
    private static final double PEEK_BODY_HEIGHT = 2.25;
    /**
     * Squared distances, compared against m_20238_ with a strict greater-than, so a position
     * exactly 6 blocks away (36) is rejected.
     */
    private static final double MIN_PEEK_SPAWN_DISTANCE_SQR = 6.0 * 6.0;
    private static final double MIN_FULL_BODY_SPAWN_DISTANCE_SQR = 12.0 * 12.0;
    /**
     * Cosine threshold on the horizontal angle between the look direction and the direction to a
     * block; below -0.25 means more than about 104.5 degrees off the view direction.
     */
    private static final double SPAWN_FRUSTUM_DOT = -0.25;
    /**
     * Level time (m_46467_) of the next spawn attempt per player; a missing entry reads as 0, so
     * the first check after a reset is due at once.
     */
    private static final Map<UUID, Long> NEXT_SPAWN_TICK = new HashMap<>();
    /**
     * A missing entry does not trigger a sound; maybePlayAmbientBoneSnap only schedules the first
     * play when it finds none.
     */
    private static final Map<UUID, Long> NEXT_AMBIENT_BONE_TICK = new HashMap<>();
    /**
     * Compared with the player's f_19797_ counter rather than level time, so this cooldown runs on
     * a different clock from the other maps.
     */
    private static final Map<UUID, Integer> NEXT_BEHIND_SCARE_TICK = new HashMap<>();
    /**
     * Keyed by server, not by player: once a scene starts or is seen active, every player on that
     * server waits until this tick before the next spawn.
     */
    private static final Map<MinecraftServer, Long> NEXT_WORLD_SCENE_TICK = new HashMap<>();
    /**
     * 400 ticks, applied after a spawn and while a scene stays active.
     */
    private static final int MULTIPLAYER_SCENE_GAP = 20 * 20;
    /**
     * Persistent-data key holding the 1-based day number of the last daily stalk marked as seen.
     */
    private static final String LAST_DAILY_STALK_TAG = "palewatcher:last_daily_stalk_v2";

    /**
     * Selects both the validation rule and the priming call: COVER uses the peek-size check with a
     * 6-block floor and primeCoverPeek; BEHIND uses the full-body check with a 6-block floor;
     * NORMAL and DOOR_ENTRY use the full-body check with a 12-block floor; only DOOR_ENTRY skips
     * armNaturalSpawnReveal.
     */
    private enum SpawnStyle {
        NORMAL,
        COVER,
        BEHIND,
        DOOR_ENTRY
    }

    /**
     * Produced by spawnContext, where HOUSE is tested first, so a position that qualifies as both
     * never comes out as CAVE.
     */
    private enum SpawnContext {
        HOUSE,
        CAVE,
        OUTSIDE
    }

    private PaleWatcherSpawner() {
    }

    /**
     * Main pipeline: filters, schedules, chance roll, position search, validation, entity setup,
     * then schedule updates. Every early return after the rescheduling step still leaves the
     * player waiting a full attempt delay.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The START phase and players whose level reports m_5776_ are dropped; the cast below
        // assumes that what passes is a ServerPlayer.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.player;
        // Players for which m_7500_ or m_5833_ is true are skipped before the ambient sound too,
        // not only before spawning.
        if (player.f_19797_ % CHECK_INTERVAL != 0 || player.m_7500_() || player.m_5833_()) {
            return;
        }

        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        int nights = HorrorProgressionEvents.nightsElapsed(level);
        // Runs ahead of the spawn gate so ambient snaps follow their own schedule even while spawn
        // attempts are waiting.
        maybePlayAmbientBoneSnap(level, player, now, nights);
        // The attempt delay is stored before any later check, so a failed roll or a failed search
        // still costs a full delay; for example a draw of 6 on night 2 gives 20 × (8 + 6) = 280
        // ticks.
        if (now < NEXT_SPAWN_TICK.getOrDefault(player.m_20148_(), 0L)) {
            return;
        }
        NEXT_SPAWN_TICK.put(player.m_20148_(), now + progressionAttemptDelay(level, nights));
        // With no nights elapsed the method only reschedules; spawning starts once the night
        // counter reaches 1.
        if (nights == 0) {
            return;
        }
        // floorDiv and floorMod keep day and time of day consistent for negative times; a time of
        // 30000 gives day 2 and time of day 6000.
        long day = Math.floorDiv(level.m_46468_(), 24000L) + 1L;
        long timeOfDay = Math.floorMod(level.m_46468_(), 24000L);
        // one stalk is owed per in-game day, from tick 5000 of that day onwards
        boolean dailyStalkDue = player.getPersistentData().m_128454_(LAST_DAILY_STALK_TAG) != day
                && timeOfDay >= 5000L;
        // While any scene is active the server-wide gap keeps moving forward, so a new scene can
        // start no sooner than 400 ticks after the last check that found one.
        if (hasActivePlayerScene(level)) {
            NEXT_WORLD_SCENE_TICK.put(level.m_7654_(), now + MULTIPLAYER_SCENE_GAP);
            return;
        }
        if (now < NEXT_WORLD_SCENE_TICK.getOrDefault(level.m_7654_(), 0L)) {
            return;
        }

        // Counts only watchers that are alive (m_6084_) and tied to this player, inside the
        // player's bounding box grown by 80 blocks on every side.
        AABB box = player.m_20191_().m_82400_(80.0D);
        int nearby = level.m_142425_(ModEntities.PALE_WATCHER.get(), box,
                watcher -> watcher.m_6084_()
                        && (watcher.isAssignedTo(player) || watcher.m_5448_() == player)).size();
        SpawnContext context = spawnContext(level, player);
        // Worked example: outside, not a cave, m_46462_ true gives 0.82; night 2 multiplies by
        // 1.45; time of day 14000 by 1.10; with an eventChance of 1.0 that is about 1.31, which
        // the cap below brings down to 0.95.
        float chance = spawnChance(level, player.m_20183_(), context)
                * HorrorProgressionEvents.eventChance(level)
                * (progressionChanceMultiplier(nights) * daytimeActivityMultiplier(level));
        // From progression stage 4 onward, after time of day 5000, the chance has a floor of 0.72
        // indoors and 0.60 elsewhere.
        if (HorrorProgressionEvents.stage(level) >= 4 && timeOfDay >= 5000L) {
            chance = Math.max(chance, context == SpawnContext.HOUSE ? 0.72F : 0.60F);
        }
        // Nothing in this method writes the daily tag; markDailyStalkVisible does. Until it runs,
        // every later attempt that day still counts as due and gets this 0.92 floor.
        if (dailyStalkDue) {
            chance = Math.max(chance, 0.92F);
        }
        // The cap keeps a miss possible even when a stalk is due; the roll rejects when the
        // m_188501_ draw is above the chance.
        chance = Math.min(chance, 0.95F);
        if (nearby >= MAX_NEAR_PLAYER || level.f_46441_.m_188501_() > chance) {
            return;
        }
        // earlyNight only shifts the house roll thresholds below.
        boolean earlyNight = nights >= 1 && nights <= 3;
        boolean indoor = context == SpawnContext.HOUSE;
        boolean caveScheduled = context == SpawnContext.CAVE;
        // canBehindScare compares the f_19797_ counter with a stored Integer; a missing entry (0)
        // allows the scare.
        boolean canBehindScare = player.f_19797_ >= NEXT_BEHIND_SCARE_TICK.getOrDefault(player.m_20148_(), 0);
        // The 4.5% draw is the last operand, so short-circuiting means random numbers are drawn
        // only when every other condition holds; this keeps the level's random sequence unchanged
        // for most ticks.
        boolean behindSpawn = !dailyStalkDue
                && nights >= 4
                && context == SpawnContext.OUTSIDE
                && canBehindScare
                && isStandingStill(player)
                && level.f_46441_.m_188501_() < 0.045F;
        SpawnStyle spawnStyle = behindSpawn ? SpawnStyle.BEHIND : SpawnStyle.NORMAL;

        // Each branch tries a preferred finder first and falls back, setting spawnStyle to match
        // whichever finder produced the position.
        BlockPos spawnPos = null;
        if (dailyStalkDue) {
            if (context == SpawnContext.HOUSE) {
                spawnPos = findWindowStalkPos(level, player);
                spawnStyle = SpawnStyle.COVER;
                if (spawnPos == null) {
                    spawnPos = findReliableStalkPos(level, player);
                    spawnStyle = SpawnStyle.NORMAL;
                }
            } else if (context == SpawnContext.CAVE) {
                spawnPos = findWallPeekStalkPos(level, player);
                spawnStyle = SpawnStyle.COVER;
                if (spawnPos == null) {
                    spawnPos = findReliableStalkPos(level, player);
                    spawnStyle = SpawnStyle.NORMAL;
                }
            } else {
                spawnPos = findTreeStalkPos(level, player);
                spawnStyle = SpawnStyle.COVER;
                if (spawnPos == null) {
                    spawnPos = findReliableStalkPos(level, player);
                    spawnStyle = SpawnStyle.NORMAL;
                }
            }
        } else if (behindSpawn) {
            // Behind spawns have no fallback; a null result goes straight to the failure sound.
            spawnPos = findBehindPos(level, player);
        } else if (context == SpawnContext.HOUSE) {
            // One roll picks the order. On early nights a roll below 0.78 tries a window first,
            // 0.78 to 0.94 a door first, and anything higher the open-ground search; later nights
            // use 0.68 and 0.88.
            float houseRoll = level.f_46441_.m_188501_();
            float coverChance = earlyNight ? 0.78F : 0.68F;
            float doorEntryChance = earlyNight ? 0.94F : 0.88F;
            if (houseRoll < coverChance) {
                spawnPos = findWindowStalkPos(level, player);
                spawnStyle = SpawnStyle.COVER;
                if (spawnPos == null) {
                    spawnPos = findDoorEntrySpawn(level, player);
                    spawnStyle = SpawnStyle.DOOR_ENTRY;
                }
            } else if (houseRoll < doorEntryChance) {
                spawnPos = findDoorEntrySpawn(level, player);
                spawnStyle = SpawnStyle.DOOR_ENTRY;
                if (spawnPos == null) {
                    spawnPos = findWindowStalkPos(level, player);
                    spawnStyle = SpawnStyle.COVER;
                }
            } else {
                spawnPos = findStalkPos(level, player);
                spawnStyle = SpawnStyle.NORMAL;
                if (spawnPos == null) {
                    spawnPos = findWindowStalkPos(level, player);
                    spawnStyle = SpawnStyle.COVER;
                }
            }
            // Last resort for houses when both of the preferred finders returned null.
            if (spawnPos == null) {
                spawnPos = findReliableStalkPos(level, player);
                spawnStyle = SpawnStyle.NORMAL;
            }
        } else if (context == SpawnContext.CAVE) {
            spawnPos = findWallPeekStalkPos(level, player);
            spawnStyle = SpawnStyle.COVER;
            if (spawnPos == null) {
                spawnPos = findReliableStalkPos(level, player);
                spawnStyle = SpawnStyle.NORMAL;
            }
        } else {
            // spawnStyle is still NORMAL here, because behindSpawn is false on this branch, and it
            // changes to COVER only when a tree position is found.
            spawnPos = findTreeStalkPos(level, player);
            if (spawnPos == null) {
                spawnPos = findReliableStalkPos(level, player);
                spawnStyle = SpawnStyle.NORMAL;
            } else {
                spawnStyle = SpawnStyle.COVER;
            }
        }
        // With no position the sound uses the distant chance and lands 7 blocks behind the player
        // (see maybePlayBoneCrunch).
        if (spawnPos == null) {
            maybePlayBoneCrunch(level, player, null, false);
            return;
        }
        // Re-checks the finder result with the rule for its style. COVER is not tested against the
        // view cone here; only finders that call isOutsidePlayerCameraFrustum impose it.
        boolean validSpawn = spawnStyle == SpawnStyle.COVER
                ? validateInteractionPoint(level, spawnPos) && player.m_20238_(Vec3.m_82512_(spawnPos)) > MIN_PEEK_SPAWN_DISTANCE_SQR
                : spawnStyle == SpawnStyle.BEHIND
                ? validateSpawnPoint(level, player, spawnPos) && player.m_20238_(Vec3.m_82512_(spawnPos)) > MIN_PEEK_SPAWN_DISTANCE_SQR
                : validateSpawnPoint(level, player, spawnPos) && player.m_20238_(Vec3.m_82512_(spawnPos)) > MIN_FULL_BODY_SPAWN_DISTANCE_SQR;
        if (!validSpawn) {
            maybePlayBoneCrunch(level, player, spawnPos, false);
            return;
        }

        // m_20615_ can yield null; that case takes the failure sound path, like a failed
        // validation.
        PaleWatcherEntity watcher = ModEntities.PALE_WATCHER.get().m_20615_(level);
        if (watcher == null) {
            maybePlayBoneCrunch(level, player, spawnPos, false);
            return;
        }

        // Centred on the block, with yaw from a single m_188501_ draw times 360 and pitch 0.
        watcher.m_7678_(
                spawnPos.m_123341_() + 0.5D,
                spawnPos.m_123342_(),
                spawnPos.m_123343_() + 0.5D,
                level.f_46441_.m_188501_() * 360.0F,
                0.0F
        );
        watcher.assignToPlayer(player);
        watcher.setTransientStalker(true);
        watcher.setDailyNaturalStalk(dailyStalkDue);
        watcher.setBehindSpawn(behindSpawn);
        // Chase mode applies only to non-daily outdoor spawns from night 4 on, at 15%; the draw
        // happens only when the earlier conditions pass.
        watcher.setChaseMode(!dailyStalkDue && nights >= 4 && context == SpawnContext.OUTSIDE && level.f_46441_.m_188501_() < 0.15F);
        watcher.setIndoorStalker(indoor);
        if (spawnStyle == SpawnStyle.COVER) {
            // Receives the spawn block and the player's m_20182_ position at the moment of
            // spawning.
            watcher.primeCoverPeek(spawnPos, player.m_20182_());
        } else if (spawnStyle == SpawnStyle.DOOR_ENTRY) {
            watcher.primeDoorEntryApproach();
        }
        // Door-entry watchers are primed for their approach and are not armed for the natural
        // reveal.
        if (spawnStyle != SpawnStyle.DOOR_ENTRY) {
            watcher.armNaturalSpawnReveal();
        }

        // If m_7967_ refuses the entity, no schedule is extended, so the next attempt follows the
        // delay set earlier in this tick.
        if (!level.m_7967_(watcher)) {
            maybePlayBoneCrunch(level, player, spawnPos, false);
            return;
        }
        maybePlayBoneCrunch(level, player, spawnPos, true);
        // On success both schedules are pushed out; the per-player scene delay replaces the
        // shorter attempt delay stored earlier.
        NEXT_WORLD_SCENE_TICK.put(level.m_7654_(), now + MULTIPLAYER_SCENE_GAP);
        NEXT_SPAWN_TICK.put(player.m_20148_(), now + progressionSceneDelay(level, context, nights));
        if (behindSpawn) {
            // 3600 counts of f_19797_ before another behind scare.
            NEXT_BEHIND_SCARE_TICK.put(player.m_20148_(), player.f_19797_ + 20 * 180);
        }
    }

    /**
     * Clears earlier per-player state, then holds the first attempt back by 20 × (35 + draw)
     * ticks; a draw of 10 gives 900 ticks.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            resetPlayerState(player.m_20148_());
            long now = player.m_284548_().m_46467_();
            NEXT_SPAWN_TICK.put(player.m_20148_(), now + 20L * (35 + player.m_217043_().m_188503_(36)));
        }
    }

    /**
     * Leaves the server-wide scene gap untouched.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            resetPlayerState(player.m_20148_());
        }
    }

    /**
     * Drops this server's scene-gap entry so the static map does not keep the stopped server as a
     * key.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        NEXT_WORLD_SCENE_TICK.remove(event.getServer());
    }

    /**
     * Per-player cleanup only; NEXT_WORLD_SCENE_TICK is keyed by server and is left alone.
     */
    private static void resetPlayerState(UUID playerId) {
        NEXT_SPAWN_TICK.remove(playerId);
        NEXT_BEHIND_SCARE_TICK.remove(playerId);
        NEXT_AMBIENT_BONE_TICK.remove(playerId);
    }

    /**
     * Makes the next attempt due 40 ticks from now and clears the server-wide gap, so the next
     * eligible player tick can spawn without the 400-tick wait. Ambient and behind-scare timers
     * are untouched.
     */
    public static void resetNaturalSpawnSchedule(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        NEXT_SPAWN_TICK.put(player.m_20148_(), now + 20L * 2);
        NEXT_WORLD_SCENE_TICK.remove(player.m_284548_().m_7654_());
    }

    /**
     * A scene is active when a live watcher with m_20145_ false is within 128 blocks of the
     * specific player it is assigned to, or a live assigned collector is within 128 blocks of any
     * player in the level. Distances are squared, so the limit is 16384.
     */
    private static boolean hasActivePlayerScene(ServerLevel level) {
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof PaleWatcherEntity watcher
                    && watcher.m_6084_()
                    && !watcher.m_20145_()
                    && watcher.hasAssignedPlayer()) {
                for (ServerPlayer player : level.m_6907_()) {
                    if (watcher.isAssignedTo(player) && watcher.m_20280_(player) < 128.0D * 128.0D) {
                        return true;
                    }
                }
            }
            if (entity instanceof CollectorEntity collector
                    && collector.m_6084_()
                    && collector.hasAssignedPlayer()) {
                for (ServerPlayer player : level.m_6907_()) {
                    if (collector.m_20280_(player) < 128.0D * 128.0D) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Stores floorDiv plus one, matching the 1-based day in onPlayerTick; a time of 30000 stores
     * 2, which stops that day's stalk from counting as due.
     */
    public static void markDailyStalkVisible(ServerPlayer player) {
        long day = Math.floorDiv(player.m_284548_().m_46468_(), 24000L);
        player.getPersistentData().m_128356_(LAST_DAILY_STALK_TAG, day + 1L);
    }

    /**
     * True when the level's m_46462_ flag is set or the position passes isCave.
     */
    private static boolean isHauntedPlace(Level level, BlockPos pos) {
        return level.m_46462_() || isCave(level, pos);
    }

    /**
     * The house value is fixed at 0.92 whatever the time or cave state; the other contexts are
     * graded by the m_46462_ flag and the cave test on the player's block position.
     */
    private static float spawnChance(Level level, BlockPos pos, SpawnContext context) {
        if (context == SpawnContext.HOUSE) {
            return 0.92F;
        }
        boolean cave = isCave(level, pos);
        if (level.m_46462_() && cave) {
            return 0.48F;
        }
        if (cave) {
            return 0.34F;
        }
        if (level.m_46462_()) {
            return 0.82F;
        }
        return 0.48F;
    }

    /**
     * The gap between attempts; for example night 1 with a draw of 5 gives 20 × 15 = 300 ticks,
     * while the nights-0 branch starts from a 45-unit base.
     */
    private static int progressionAttemptDelay(ServerLevel level, int nights) {
        if (nights == 0) {
            return 20 * (45 + level.f_46441_.m_188503_(61));
        }
        if (nights == 1) {
            return 20 * (10 + level.f_46441_.m_188503_(11));
        }
        if (nights <= 3) {
            return 20 * (8 + level.f_46441_.m_188503_(9));
        }
        return 20 * (10 + level.f_46441_.m_188503_(11));
    }

    /**
     * Multipliers applied to the spawn chance: 1.30 on night 1, 1.45 on nights 2 and 3 (and any
     * lower count), 1.35 later.
     */
    private static float progressionChanceMultiplier(int nights) {
        if (nights == 1) {
            return 1.30F;
        }
        if (nights <= 3) {
            return 1.45F;
        }
        return 1.35F;
    }

    /**
     * Bands on time of day: below 2000 gives 0, which zeroes the chance unless a floor applies;
     * below 5000 gives 0.20, below 8000 0.45, below 11000 0.72, below 13000 0.95, and anything
     * later 1.10. A time of 9000 gives 0.72.
     */
    private static float daytimeActivityMultiplier(ServerLevel level) {
        long timeOfDay = Math.floorMod(level.m_46468_(), 24000L);
        if (timeOfDay < 2000L) {
            return 0.0F;
        }
        if (timeOfDay < 5000L) {
            return 0.20F;
        }
        if (timeOfDay < 8000L) {
            return 0.45F;
        }
        if (timeOfDay < 11000L) {
            return 0.72F;
        }
        if (timeOfDay < 13000L) {
            return 0.95F;
        }
        return 1.10F;
    }

    /**
     * Delay after a successful spawn, scaled by eventCooldown and a night factor. Example: night
     * 2, outside, draw 6 gives 20 × 21 = 420; with a cooldown of 1.0 and factor 0.70 that is 294
     * ticks. The result is never below 20.
     */
    private static int progressionSceneDelay(ServerLevel level, SpawnContext context, int nights) {
        int delay;
        if (nights == 0) {
            delay = switch (context) {
                case HOUSE -> 20 * (45 + level.f_46441_.m_188503_(31));
                case CAVE -> 20 * (65 + level.f_46441_.m_188503_(41));
                case OUTSIDE -> 20 * (75 + level.f_46441_.m_188503_(46));
            };
        } else if (nights == 1) {
            delay = switch (context) {
                case HOUSE -> 20 * (10 + level.f_46441_.m_188503_(9));
                case CAVE -> 20 * (15 + level.f_46441_.m_188503_(11));
                case OUTSIDE -> 20 * (18 + level.f_46441_.m_188503_(13));
            };
        } else if (nights <= 3) {
            delay = switch (context) {
                case HOUSE -> 20 * (8 + level.f_46441_.m_188503_(9));
                case CAVE -> 20 * (13 + level.f_46441_.m_188503_(10));
                case OUTSIDE -> 20 * (15 + level.f_46441_.m_188503_(12));
            };
        } else {
            delay = switch (context) {
                case HOUSE -> 20 * (20 + level.f_46441_.m_188503_(21));
                case CAVE -> 20 * (35 + level.f_46441_.m_188503_(21));
                case OUTSIDE -> 20 * (35 + level.f_46441_.m_188503_(21));
            };
        }
        float nightFactor = nights == 0 ? 1.0F : nights == 1 ? 0.75F : nights <= 3 ? 0.70F : 0.90F;
        return Math.max(20, Math.round(delay * HorrorProgressionEvents.eventCooldown(level) * nightFactor));
    }

    private static boolean isCave(Level level, BlockPos pos) {
        // Underground means m_45527_ is false at the position and either it lies more than 8 below
        // m_5736_ or its block light is under 6.
        boolean underground = !level.m_45527_(pos)
                && (pos.m_123342_() < level.m_5736_() - 8 || level.m_45517_(LightLayer.BLOCK, pos) < 6);
        if (!underground) {
            return false;
        }
        // An underground spot with house structure around it is not a cave, so a dark house
        // interior stays HOUSE; outside a ServerLevel the structure test is skipped.
        return !(level instanceof ServerLevel serverLevel) || !hasHouseStructureNear(serverLevel, pos);
    }

    private static SpawnContext spawnContext(ServerLevel level, ServerPlayer player) {
        if (isHouseLikeIndoor(level, player)) {
            return SpawnContext.HOUSE;
        }
        if (isCave(level, player.m_20183_())) {
            return SpawnContext.CAVE;
        }
        return SpawnContext.OUTSIDE;
    }

    /**
     * Still when the m_165925_ value of the m_20184_ vector is below 0.015.
     */
    private static boolean isStandingStill(Player player) {
        return player.m_20184_().m_165925_() < 0.015D;
    }

    /**
     * Eight tries at 5 + draw × 5 blocks along the look vector, each scanning its column from 2
     * above to 3 below the player's block y and returning the first spot that isGoodSpawn accepts
     * with a squared floor of 16.
     */
    private static BlockPos findPopupPos(ServerLevel level, Player player) {
        Vec3 look = player.m_20154_().m_82541_();
        for (int attempt = 0; attempt < 8; attempt++) {
            double dist = 5.0D + level.f_46441_.m_188500_() * 5.0D;
            Vec3 basePos = player.m_20182_().m_82549_(look.m_82490_(dist));
            BlockPos base = new BlockPos((int) Math.floor(basePos.f_82479_), player.m_146904_(),
                    (int) Math.floor(basePos.f_82481_));
            for (int dy = 2; dy >= -3; dy--) {
                BlockPos pos = base.m_7918_(0, dy, 0);
                if (isGoodSpawn(level, player, pos, 16.0D, 3, isCave(level, player.m_20183_()))) {
                    return pos;
                }
            }
        }
        return null;
    }

    private static BlockPos findBehindPos(ServerLevel level, Player player) {
        Vec3 look = player.m_20154_().m_82541_();
        // A horizontal vector perpendicular to the look, used to shift the spot sideways by (draw
        // − 0.5) × 0.75.
        Vec3 right = new Vec3(-look.f_82481_, 0.0D, look.f_82479_).m_82541_();
        boolean cave = isCave(level, player.m_20183_());
        // 24 tries at 6.5 to 8.5 blocks opposite the look vector; the cave flag is computed once
        // and reused for every candidate.
        for (int attempt = 0; attempt < 24; attempt++) {
            double dist = 6.5D + level.f_46441_.m_188500_() * 2.0D;
            double side = (level.f_46441_.m_188500_() - 0.5D) * 0.75D;
            Vec3 basePos = player.m_20182_().m_82546_(look.m_82490_(dist)).m_82549_(right.m_82490_(side));
            BlockPos base = new BlockPos((int) Math.floor(basePos.f_82479_), player.m_146904_(),
                    (int) Math.floor(basePos.f_82481_));
            for (int dy = 2; dy >= -3; dy--) {
                BlockPos pos = base.m_7918_(0, dy, 0);
                if (isGoodSpawn(level, player, pos, MIN_PEEK_SPAWN_DISTANCE_SQR, 3, cave)) {
                    return pos;
                }
            }
        }
        return null;
    }

    /**
     * Scans a 49 × 14 × 49 box (33614 positions) around the player, keeping openings whose squared
     * distance is between 1 and 500 (about 22 blocks). When an exterior side is found only that
     * side is tried; otherwise all four sides are tried, starting with the one facing away from
     * the player.
     */
    private static BlockPos findWindowStalkPos(ServerLevel level, Player player) {
        if (!isHouseLikeIndoor(level, player)) {
            return null;
        }
        BlockPos origin = player.m_20183_();
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (BlockPos candidate : BlockPos.m_121940_(origin.m_7918_(-24, -5, -24), origin.m_7918_(24, 8, 24))) {
            if (candidate.m_123331_(origin) < 1.0D || candidate.m_123331_(origin) > 500.0D) {
                continue;
            }
            if (!isWindowStalkOpeningBlock(level, candidate)) {
                continue;
            }
            Direction outside = findWindowExteriorSide(level, candidate);
            if (outside != null) {
                BlockPos stand = findGoodWindowStand(level, player, candidate, candidate.m_121945_(outside));
                if (stand != null) {
                    // The score depends only on the window, not the stand, so with the strict
                    // less-than the first stand found for a window is kept.
                    double score = naturalWindowScore(player, candidate);
                    if (score < bestScore) {
                        bestScore = score;
                        best = stand.m_7949_();
                    }
                }
                continue;
            }

            // If the direction from the block toward the player fails the m_122479_ axis test,
            // NORTH stands in for it.
            Direction towardPlayer = Direction.m_122366_(player.m_20185_() - (candidate.m_123341_() + 0.5D), 0.0D,
                    player.m_20189_() - (candidate.m_123343_() + 0.5D));
            if (!towardPlayer.m_122434_().m_122479_()) {
                towardPlayer = Direction.NORTH;
            }
            List<Direction> sides = new ArrayList<>();
            sides.add(towardPlayer.m_122424_());
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                if (!sides.contains(direction)) {
                    sides.add(direction);
                }
            }
            for (Direction direction : sides) {
                BlockPos stand = findGoodWindowStand(level, player, candidate, candidate.m_121945_(direction));
                if (stand == null) {
                    continue;
                }
                double score = naturalWindowScore(player, candidate);
                if (score < bestScore) {
                    bestScore = score;
                    best = stand.m_7949_();
                }
            }
        }
        return best;
    }

    /**
     * Lower is better. The facing penalty is 0 when the player looks straight at the window, 24
     * when it is perpendicular and 48 when behind; the distance penalty favours 5 blocks, so a
     * window dead ahead 9 blocks away scores 1.4.
     */
    private static double naturalWindowScore(Player player, BlockPos window) {
        Vec3 toWindow = Vec3.m_82512_(window).m_82546_(player.m_146892_());
        double distance = toWindow.m_82553_();
        if (distance < 0.0001D) {
            return 0.0D;
        }
        double facingPenalty = (1.0D - player.m_20154_().m_82541_().m_82526_(toWindow.m_82490_(1.0D / distance))) * 24.0D;
        double distancePenalty = Math.abs(distance - 5.0D) * 0.35D;
        return facingPenalty + distancePenalty;
    }

    private static boolean isHouseLikeIndoor(ServerLevel level, Player player) {
        return isHouseLikePosition(level, player.m_20183_());
    }

    /**
     * Not a cave, and either m_45527_ is false at the position or house structure surrounds it.
     */
    private static boolean isHouseLikePosition(ServerLevel level, BlockPos pos) {
        return !isCave(level, pos) && (!level.m_45527_(pos) || hasHouseStructureNear(level, pos));
    }

    /**
     * Both the feet block and the block two above must have m_45527_ false, and house structure
     * must pass.
     */
    private static boolean isEnclosedInteriorStand(ServerLevel level, BlockPos pos) {
        boolean feetSeesSky = level.m_45527_(pos);
        boolean headSeesSky = level.m_45527_(pos.m_6630_(2));
        return !feetSeesSky && !headSeesSky && hasHouseStructureNear(level, pos);
    }

    /**
     * Strict rule: a floor face under the position, a hide block 1 to 5 above, and walls in at
     * least 3 horizontal directions. A wall is a hide block or an opening up to 3 out and 0 to 3
     * up. Relaxed rule: a floor, 2 walls, and either that ceiling or a hide block anywhere in the
     * 3x3 area 2 to 5 above.
     */
    private static boolean hasHouseStructureNear(ServerLevel level, BlockPos pos) {
        // The floor is the block below offering an UP face by m_60783_.
        boolean floor = level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP);
        boolean ceiling = false;
        for (int dy = 1; dy <= 5; dy++) {
            BlockPos ceilingPos = pos.m_6630_(dy);
            if (isSolidOpaqueHideBlock(level, ceilingPos, level.m_8055_(ceilingPos))) {
                ceiling = true;
                break;
            }
        }
        int walls = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            boolean wall = false;
            // Each direction counts at most once; the loop conditions stop as soon as one wall
            // block is found within 3 out and 0 to 3 up.
            for (int dy = 0; dy <= 3 && !wall; dy++) {
                for (int step = 1; step <= 3 && !wall; step++) {
                    BlockPos wallPos = pos.m_5484_(direction, step).m_6630_(dy);
                    BlockState wallState = level.m_8055_(wallPos);
                    wall = isSolidOpaqueHideBlock(level, wallPos, wallState) || isOpeningBlock(wallState);
                }
            }
            if (wall) {
                walls++;
            }
        }
        if (floor && ceiling && walls >= 3) {
            return true;
        }

        // Searches a 3 × 3 area from 2 to 5 above for the relaxed rule, used only after the strict
        // rule fails.
        boolean hideBlockAbove = false;
        for (BlockPos around : BlockPos.m_121940_(pos.m_7918_(-1, 2, -1), pos.m_7918_(1, 5, 1))) {
            if (isSolidOpaqueHideBlock(level, around, level.m_8055_(around))) {
                hideBlockAbove = true;
                break;
            }
        }
        return floor && (ceiling || hideBlockAbove) && walls >= 2;
    }

    /**
     * Glass-like blocks, either of two block tags, or any DoorBlock.
     */
    private static boolean isOpeningBlock(BlockState state) {
        return isGlassLikeOpeningBlock(state)
                || state.m_204336_(BlockTags.f_13039_)
                || state.m_204336_(BlockTags.f_13055_)
                || state.m_60734_() instanceof DoorBlock;
    }

    private static boolean isWindowStalkOpeningBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return isGlassLikeOpeningBlock(state) || isFramedFenceWindow(level, pos, state);
    }

    /**
     * Walks up to 4 blocks in each horizontal direction past blocks of the same tag or glass-like
     * blocks; the first other block ends that walk and counts as a frame only if it is a hide
     * block. For example, three fence-tag blocks in a row with stone at one end and stone below
     * qualify.
     */
    private static boolean isFramedFenceWindow(ServerLevel level, BlockPos pos, BlockState state) {
        if (!state.m_204336_(BlockTags.f_13039_)) {
            return false;
        }
        int sideFrames = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int step = 1; step <= 4; step++) {
                BlockPos candidate = pos.m_5484_(direction, step);
                BlockState candidateState = level.m_8055_(candidate);
                if (candidateState.m_204336_(BlockTags.f_13039_) || isGlassLikeOpeningBlock(candidateState)) {
                    continue;
                }
                if (isSolidOpaqueHideBlock(level, candidate, candidateState)) {
                    sideFrames++;
                }
                break;
            }
        }
        boolean hasHeaderOrSill = isSolidOpaqueHideBlock(level, pos.m_7494_(), level.m_8055_(pos.m_7494_()))
                || isSolidOpaqueHideBlock(level, pos.m_7495_(), level.m_8055_(pos.m_7495_()));
        return sideFrames >= 1 && hasHeaderOrSill;
    }

    private static boolean isGlassLikeOpeningBlock(BlockState state) {
        return state.m_60734_() instanceof AbstractGlassBlock
                || state.m_60734_() instanceof IronBarsBlock;
    }

    /**
     * Checks up to 32 positions: 1 or 2 blocks out in each horizontal direction, at heights 0 to
     * 3.
     */
    private static boolean hasSolidHideBlockNearStand(ServerLevel level, BlockPos pos) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int forward = 1; forward <= 2; forward++) {
                BlockPos around = pos.m_5484_(direction, forward);
                for (int dy = 0; dy <= 3; dy++) {
                    BlockPos candidate = around.m_6630_(dy);
                    if (isSolidOpaqueHideBlock(level, candidate, level.m_8055_(candidate))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Needs m_60796_ true and a non-empty collision shape, and excludes the f_13035_ tag, opening
     * blocks and the three listed blocks.
     */
    private static boolean isSolidOpaqueHideBlock(ServerLevel level, BlockPos pos, BlockState state) {
        return state.m_60796_(level, pos)
                && !state.m_60812_(level, pos).m_83281_()
                && !state.m_204336_(BlockTags.f_13035_)
                && !isOpeningBlock(state)
                && !state.m_60713_(Blocks.f_50126_)
                && !state.m_60713_(Blocks.f_50354_)
                && !state.m_60713_(Blocks.f_50568_);
    }

    /**
     * Tries two below, then one below, then level with the block beside the window, returning the
     * lowest acceptable stand.
     */
    private static BlockPos findGoodWindowStand(ServerLevel level, Player player, BlockPos window, BlockPos around) {
        for (int dy = -2; dy <= 0; dy++) {
            BlockPos candidate = around.m_7918_(0, dy, 0);
            if (isGoodWindowSpawn(level, player, window, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Ties keep the earliest direction in Plane.HORIZONTAL order. The best side needs a score of
     * at least 3 and either an interior opposite side or a lead of 2; for example 8 against -3 is
     * accepted.
     */
    private static Direction findWindowExteriorSide(ServerLevel level, BlockPos pos) {
        Direction best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            int score = scoreWindowExteriorSide(level, pos, direction);
            if (score > bestScore) {
                bestScore = score;
                best = direction;
            }
        }
        if (best == null) {
            return null;
        }
        int oppositeScore = scoreWindowExteriorSide(level, pos, best.m_122424_());
        boolean oppositeIsInterior = isWindowInteriorSide(level, pos, best.m_122424_());
        return bestScore >= 3 && (oppositeIsInterior || bestScore - oppositeScore >= 2) ? best : null;
    }

    private static boolean isWindowInteriorSide(ServerLevel level, BlockPos pos, Direction direction) {
        BlockPos interior = pos.m_121945_(direction);
        return isEnclosedInteriorStand(level, interior)
                || isEnclosedInteriorStand(level, interior.m_7495_())
                || (!level.m_45527_(interior) && !level.m_45527_(interior.m_6630_(2)) && hasHouseStructureNear(level, interior));
    }

    /**
     * +6 if m_45527_ holds at any of the three blocks, +3 for an open column, -9 if it looks like
     * interior, +2 when neither the block nor the one below has house structure, and -1 per
     * adjacent hide block. The best possible score is 11.
     */
    private static int scoreWindowExteriorSide(ServerLevel level, BlockPos pos, Direction direction) {
        BlockPos exterior = pos.m_121945_(direction);
        BlockPos stand = exterior.m_7495_();
        int score = 0;
        if (level.m_45527_(exterior) || level.m_45527_(exterior.m_7494_()) || level.m_45527_(exterior.m_6630_(2))) {
            score += 6;
        }
        if (isOpenPeekColumn(level, exterior)) {
            score += 3;
        }
        if (isWindowInteriorSide(level, pos, direction)) {
            score -= 9;
        }
        if (!hasHouseStructureNear(level, exterior) && !hasHouseStructureNear(level, stand)) {
            score += 2;
        }
        score -= adjacentWallCount(level, exterior);
        return score;
    }

    /**
     * Each of the three blocks must pass m_60795_, be an opening, or have an empty collision
     * shape.
     */
    private static boolean isOpenPeekColumn(ServerLevel level, BlockPos pos) {
        for (int dy = 0; dy <= 2; dy++) {
            BlockPos body = pos.m_6630_(dy);
            BlockState state = level.m_8055_(body);
            if (!state.m_60795_()
                    && !isOpeningBlock(state)
                    && !state.m_60812_(level, body).m_83281_()) {
                return false;
            }
        }
        return true;
    }

    private static int adjacentWallCount(ServerLevel level, BlockPos pos) {
        int walls = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.m_121945_(direction);
            if (isSolidOpaqueHideBlock(level, side, level.m_8055_(side))) {
                walls++;
            }
        }
        return walls;
    }

    /**
     * Returns null in caves. Scans a 69 × 13 × 69 box (61893 positions) for trunks 3 to about 38
     * blocks away and within 3 blocks of the player's height, then scores stands beside them.
     */
    private static BlockPos findTreeStalkPos(ServerLevel level, Player player) {
        if (isCave(level, player.m_20183_())) {
            return null;
        }
        BlockPos origin = player.m_20183_();
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;

        for (BlockPos logPos : BlockPos.m_121940_(origin.m_7918_(-34, -4, -34), origin.m_7918_(34, 8, 34))) {
            if (logPos.m_123331_(origin) < 9.0D || logPos.m_123331_(origin) > 1450.0D) {
                continue;
            }
            if (!isNaturalTreeTrunk(level, logPos) || Math.abs(logPos.m_123342_() - player.m_146904_()) > 3) {
                continue;
            }
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos stand = logPos.m_121945_(direction);
                if (!isGoodTreeSpawn(level, player, stand)) {
                    continue;
                }
                // The score prefers a stand 10 blocks away at the player's height, with the trunk
                // between the two; the occlusion term is 99 when no trunk is found, and a random 0
                // to 2 breaks near-ties.
                double distanceMiss = Math.abs(Vec3.m_82512_(stand).m_82554_(player.m_20182_()) - 10.0D);
                double heightMiss = Math.abs(stand.m_123342_() - player.m_146904_()) * 1.2D;
                double coverMiss = treeOcclusionScore(player.m_20182_(), logPos, stand) * 6.0D;
                double score = distanceMiss + coverMiss + heightMiss + level.f_46441_.m_188500_() * 2.0D;
                if (score < bestScore) {
                    bestScore = score;
                    best = stand.m_7949_();
                }
            }
        }
        return best;
    }

    /**
     * True when any horizontally adjacent block passes isNaturalTreeTrunk.
     */
    private static boolean isTreeCoverSpot(ServerLevel level, BlockPos pos) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (isNaturalTreeTrunk(level, pos.m_121945_(direction))) {
                return true;
            }
        }
        return false;
    }

    private static BlockPos findWallPeekStalkPos(ServerLevel level, Player player) {
        BlockPos origin = player.m_20183_();
        boolean cave = isCave(level, origin);
        // Caves use an 18-block radius with a range of 10 to about 20.5 blocks and an ideal of 7;
        // elsewhere the radius is 30, the range about 5.5 to 33 blocks and the ideal 16.
        int radiusXZ = cave ? 18 : 30;
        int minDistSqr = cave ? 10 * 10 : 30;
        int maxDistSqr = cave ? 420 : 1100;
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;

        for (BlockPos cover : BlockPos.m_121940_(origin.m_7918_(-radiusXZ, -5, -radiusXZ), origin.m_7918_(radiusXZ, 7, radiusXZ))) {
            double distSqr = cover.m_123331_(origin);
            if (distSqr < minDistSqr || distSqr > maxDistSqr) {
                continue;
            }
            if (!isWallPeekCoverColumn(level, cover)) {
                continue;
            }
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos stand = cover.m_121945_(direction);
                if (!isGoodWallPeekSpawn(level, player, stand, cave)) {
                    continue;
                }
                double idealDist = cave ? 7.0D : 16.0D;
                double distScore = Math.abs(Vec3.m_82512_(stand).m_82554_(player.m_20182_()) - idealDist);
                double heightScore = Math.abs(stand.m_123342_() - player.m_146904_()) * 1.4D;
                double score = distScore + heightScore + level.f_46441_.m_188500_() * 2.5D;
                if (score < bestScore) {
                    bestScore = score;
                    best = stand.m_7949_();
                }
            }
        }
        return best;
    }

    private static boolean isWallPeekCoverBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return isSolidOpaqueHideBlock(level, pos, state)
                && !state.m_204336_(BlockTags.f_13106_)
                && !state.m_204336_(BlockTags.f_13035_);
    }

    /**
     * The block and the two above it must all be cover blocks.
     */
    private static boolean isWallPeekCoverColumn(ServerLevel level, BlockPos pos) {
        return isWallPeekCoverBlock(level, pos)
                && isWallPeekCoverBlock(level, pos.m_7494_())
                && isWallPeekCoverBlock(level, pos.m_6630_(2));
    }

    /**
     * Outside caves the block two above the stand must pass m_45527_, and the squared distance
     * floor is 36 instead of 100.
     */
    private static boolean isGoodWallPeekSpawn(ServerLevel level, Player player, BlockPos stand, boolean cave) {
        if (!validateInteractionPoint(level, stand)) {
            return false;
        }
        if (!isWallCoverSpot(level, stand)) {
            return false;
        }
        if (!hasOpenWallPeekEdge(level, stand)) {
            return false;
        }
        if (!hasOccludingWallFromPlayer(level, player.m_20182_(), stand)) {
            return false;
        }
        if (!cave && !level.m_45527_(stand.m_6630_(2))) {
            return false;
        }
        if (Math.abs(stand.m_123342_() - player.m_146904_()) > 6) {
            return false;
        }
        double minDistSqr = cave ? 10.0D * 10.0D : 6.0D * 6.0D;
        if (player.m_20238_(Vec3.m_82512_(stand)) <= minDistSqr) {
            return false;
        }
        return isOutsidePlayerCameraFrustum(player, stand);
    }

    /**
     * For each adjacent cover column, the lane to one side of it (m_122427_ or its opposite) must
     * have empty collision shapes at heights 1 and 2, leaving room to lean out.
     */
    private static boolean hasOpenWallPeekEdge(ServerLevel level, BlockPos stand) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos cover = stand.m_121945_(direction);
            if (!isWallPeekCoverColumn(level, cover)) {
                continue;
            }
            Direction side = direction.m_122427_();
            if (isWallPeekEdgeClear(level, cover, stand, side) || isWallPeekEdgeClear(level, cover, stand, side.m_122424_())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWallPeekEdgeClear(ServerLevel level, BlockPos cover, BlockPos stand, Direction side) {
        for (int dy = 1; dy <= 2; dy++) {
            BlockPos lane = cover.m_121945_(side).m_6630_(dy);
            if (!level.m_8055_(lane).m_60812_(level, lane).m_83281_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Passes if any adjacent cover column scores under 0.68.
     */
    private static boolean hasOccludingWallFromPlayer(ServerLevel level, Vec3 playerPos, BlockPos stand) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos cover = stand.m_121945_(direction);
            if (!isWallPeekCoverColumn(level, cover)) {
                continue;
            }
            double score = coverOcclusionScore(playerPos, cover, stand);
            if (score < 0.68D) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flattened to x and z. The score is the distance from the cover centre to the nearest point
     * on the player-to-stand segment, plus 4 when the cover is not closer to the player than the
     * stand. Example: player at (0.5, 0.5) and stand at (10.5, 0.5); cover at (9.5, 0.5) scores 0,
     * cover at (10.5, 1.5) scores 1 + 4 = 5.
     */
    private static double coverOcclusionScore(Vec3 playerPos, BlockPos coverCol, BlockPos standCol) {
        Vec3 p = new Vec3(playerPos.f_82479_, 0.0D, playerPos.f_82481_);
        Vec3 c = new Vec3(coverCol.m_123341_() + 0.5D, 0.0D, coverCol.m_123343_() + 0.5D);
        Vec3 s = new Vec3(standCol.m_123341_() + 0.5D, 0.0D, standCol.m_123343_() + 0.5D);
        Vec3 line = s.m_82546_(p);
        double lengthSqr = line.m_82556_();
        if (lengthSqr < 0.0001D) {
            return 99.0D;
        }
        double t = Math.max(0.0D, Math.min(1.0D, c.m_82546_(p).m_82526_(line) / lengthSqr));
        Vec3 closest = p.m_82549_(line.m_82490_(t));
        boolean coverNearerThanStand = c.m_82557_(p) < s.m_82557_(p);
        return c.m_82554_(closest) + (coverNearerThanStand ? 0.0D : 4.0D);
    }

    private static boolean isWallCoverSpot(ServerLevel level, BlockPos pos) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (isWallPeekCoverColumn(level, pos.m_121945_(direction))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 36 tries at 18 + draw × 44 blocks; the first 14 are aimed behind the player within 0.7
     * radians of the reversed look. For a look of (0, 0, 1) the base angle is -π/2, giving an
     * offset along negative z.
     */
    private static BlockPos findStalkPos(ServerLevel level, Player player) {
        Vec3 look = player.m_20154_().m_82541_();
        for (int attempt = 0; attempt < 36; attempt++) {
            double dist = 18.0D + level.f_46441_.m_188500_() * 44.0D;
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            if (attempt < 14) {
                angle = Math.atan2(-look.f_82481_, -look.f_82479_) + (level.f_46441_.m_188500_() - 0.5D) * 1.4D;
            }

            int x = player.m_146903_() + (int) Math.round(Math.cos(angle) * dist);
            int z = player.m_146907_() + (int) Math.round(Math.sin(angle) * dist);
            // More than 8 blocks below m_5736_ the player's own height is used; otherwise the
            // column's MOTION_BLOCKING_NO_LEAVES heightmap surface. Each column is then scanned
            // from 4 above to 7 below.
            BlockPos base = player.m_20186_() < level.m_5736_() - 8
                    ? new BlockPos(x, player.m_146904_(), z)
                    : level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(x, player.m_146904_(), z));
            for (int dy = 4; dy >= -7; dy--) {
                BlockPos pos = base.m_7918_(0, dy, 0);
                if (isGoodSpawn(level, player, pos, MIN_FULL_BODY_SPAWN_DISTANCE_SQR, 6, isCave(level, player.m_20183_()))) {
                    return pos;
                }
            }
        }
        return null;
    }

    /**
     * 96 tries at 12 + draw × 34 blocks, with the first 40 aimed behind within about 0.58 radians;
     * the cave test, not the height test, picks between the player's height and the heightmap
     * surface.
     */
    private static BlockPos findReliableStalkPos(ServerLevel level, Player player) {
        Vec3 look = player.m_20154_().m_82541_();
        boolean cave = isCave(level, player.m_20183_());
        for (int attempt = 0; attempt < 96; attempt++) {
            double dist = 12.0D + level.f_46441_.m_188500_() * 34.0D;
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            if (attempt < 40) {
                angle = Math.atan2(-look.f_82481_, -look.f_82479_) + (level.f_46441_.m_188500_() - 0.5D) * 1.15D;
            }
            int x = player.m_146903_() + (int) Math.round(Math.cos(angle) * dist);
            int z = player.m_146907_() + (int) Math.round(Math.sin(angle) * dist);
            BlockPos base = cave
                    ? new BlockPos(x, player.m_146904_(), z)
                    : level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(x, player.m_146904_(), z));
            for (int dy = 4; dy >= -8; dy--) {
                BlockPos pos = base.m_7918_(0, dy, 0);
                if (isGoodSpawn(level, player, pos, MIN_FULL_BODY_SPAWN_DISTANCE_SQR, 6, cave)) {
                    return pos;
                }
            }
        }
        return null;
    }

    /**
     * The stand must be reachable, flanked by hide blocks, outside any enclosed interior, within 5
     * blocks of the player's height, beyond 6 blocks, visible through an opening, and outside the
     * view cone.
     */
    private static boolean isGoodWindowSpawn(ServerLevel level, Player player, BlockPos window, BlockPos pos) {
        if (!validateInteractionPoint(level, pos)) {
            return false;
        }
        if (!hasSolidHideBlockNearStand(level, pos)) {
            return false;
        }
        if (!hasSolidHideBlockAdjacentToWindow(level, window, pos)) {
            return false;
        }
        if (isEnclosedInteriorStand(level, pos)) {
            return false;
        }
        if (Math.abs(pos.m_123342_() - player.m_146904_()) > 5) {
            return false;
        }
        if (player.m_20238_(Vec3.m_82512_(pos)) <= MIN_PEEK_SPAWN_DISTANCE_SQR) {
            return false;
        }
        if (!hasWindowPeekLineOfSight(level, player, pos)) {
            return false;
        }
        return isOutsidePlayerCameraFrustum(player, pos);
    }

    private static boolean hasSolidHideBlockAdjacentToWindow(ServerLevel level, BlockPos window, BlockPos stand) {
        // The exterior direction runs from the window toward the stand; the blocks to its left and
        // right, at window level and one below, are checked for a hide block.
        Direction exterior = Direction.m_122366_(stand.m_123341_() - window.m_123341_(), 0.0D,
                stand.m_123343_() - window.m_123343_());
        if (!exterior.m_122434_().m_122479_()) {
            return false;
        }
        Direction left = exterior.m_122428_();
        Direction right = exterior.m_122427_();
        return isSolidWindowEdge(level, window.m_121945_(left))
                || isSolidWindowEdge(level, window.m_121945_(right))
                || isSolidWindowEdge(level, window.m_121945_(left).m_7495_())
                || isSolidWindowEdge(level, window.m_121945_(right).m_7495_());
    }

    private static boolean isSolidWindowEdge(ServerLevel level, BlockPos pos) {
        return isSolidOpaqueHideBlock(level, pos, level.m_8055_(pos));
    }

    /**
     * Rays go from the player's m_146892_ position to points 1.45, 2.15 and 3.05 above the stand;
     * any single one passing is enough.
     */
    private static boolean hasWindowPeekLineOfSight(ServerLevel level, Player player, BlockPos pos) {
        Vec3 from = player.m_146892_();
        Vec3 lowerBody = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 1.45D, pos.m_123343_() + 0.5D);
        Vec3 upperBody = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 2.15D, pos.m_123343_() + 0.5D);
        Vec3 head = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 3.05D, pos.m_123343_() + 0.5D);
        return hasGlassLine(level, from, lowerBody)
                || hasGlassLine(level, from, upperBody)
                || hasGlassLine(level, from, head);
    }

    /**
     * Samples points strictly between the ends, 4 per block with a minimum of 8 steps, so a
     * 10-block ray takes 39 samples. Air and fluid samples are skipped; an opening sets
     * foundWindow, and any other block with collision fails the ray.
     */
    private static boolean hasGlassLine(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 delta = to.m_82546_(from);
        int steps = Math.max(8, (int) Math.ceil(delta.m_82553_() * 4.0D));
        boolean foundWindow = false;
        boolean foundBlocker = false;
        for (int i = 1; i < steps; i++) {
            Vec3 point = from.m_82549_(delta.m_82490_(i / (double) steps));
            BlockPos sample = BlockPos.m_274446_(point);
            BlockState state = level.m_8055_(sample);
            if (state.m_60795_() || state.m_60819_().m_76170_()) {
                continue;
            }
            if (isOpeningBlock(state)) {
                foundWindow = true;
            } else if (!state.m_60812_(level, sample).m_83281_()) {
                foundBlocker = true;
                break;
            }
        }
        return foundWindow && !foundBlocker;
    }

    /**
     * Needs a trunk beside the stand, clear space above it, the trunk between stand and player, a
     * height difference of at most 6, and more than 6 blocks of distance; no view-cone test is
     * applied.
     */
    private static boolean isGoodTreeSpawn(ServerLevel level, Player player, BlockPos pos) {
        if (!validateInteractionPoint(level, pos)) {
            return false;
        }
        if (!isTreeCoverSpot(level, pos)) {
            return false;
        }
        if (!isTreePeekSpaceClear(level, pos)) {
            return false;
        }
        if (!isTreeOccludingPlayer(level, player.m_20182_(), pos)) {
            return false;
        }
        if (Math.abs(pos.m_123342_() - player.m_146904_()) > 6) {
            return false;
        }
        return player.m_20238_(Vec3.m_82512_(pos)) > MIN_PEEK_SPAWN_DISTANCE_SQR;
    }

    /**
     * Uses the first trunk found in Plane.HORIZONTAL order, which can differ from the trunk that
     * led findTreeStalkPos to this stand.
     */
    private static boolean isTreeOccludingPlayer(ServerLevel level, Vec3 playerPos, BlockPos stand) {
        BlockPos coverCol = findAdjacentTreeTrunk(level, stand);
        return treeOcclusionScore(playerPos, coverCol, stand) < 0.72D;
    }

    /**
     * Same geometry as coverOcclusionScore, with a missing trunk scoring 99 so it always fails the
     * 0.72 threshold.
     */
    private static double treeOcclusionScore(Vec3 playerPos, BlockPos coverCol, BlockPos standCol) {
        if (coverCol == null) {
            return 99.0D;
        }
        Vec3 p = new Vec3(playerPos.f_82479_, 0.0D, playerPos.f_82481_);
        Vec3 c = new Vec3(coverCol.m_123341_() + 0.5D, 0.0D, coverCol.m_123343_() + 0.5D);
        Vec3 s = new Vec3(standCol.m_123341_() + 0.5D, 0.0D, standCol.m_123343_() + 0.5D);
        Vec3 line = s.m_82546_(p);
        Vec3 trunkFromPlayer = c.m_82546_(p);
        double lengthSqr = line.m_82556_();
        if (lengthSqr < 0.0001D) {
            return 99.0D;
        }
        double t = Math.max(0.0D, Math.min(1.0D, trunkFromPlayer.m_82526_(line) / lengthSqr));
        Vec3 closest = p.m_82549_(line.m_82490_(t));
        double offset = c.m_82554_(closest);
        boolean trunkNearerThanStand = c.m_82557_(p) < s.m_82557_(p);
        return offset + (trunkNearerThanStand ? 0.0D : 4.0D);
    }

    private static BlockPos findAdjacentTreeTrunk(ServerLevel level, BlockPos stand) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos trunk = stand.m_121945_(direction);
            if (isNaturalTreeTrunk(level, trunk)) {
                return trunk;
            }
        }
        return null;
    }

    /**
     * The blocks two and three above the stand must have empty collision or carry the f_13035_
     * tag.
     */
    private static boolean isTreePeekSpaceClear(ServerLevel level, BlockPos stand) {
        for (int dy = 2; dy <= 3; dy++) {
            BlockPos body = stand.m_6630_(dy);
            BlockState state = level.m_8055_(body);
            if (!state.m_60812_(level, body).m_83281_() && !state.m_204336_(BlockTags.f_13035_)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isNaturalTreeTrunk(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_204336_(BlockTags.f_13106_)
                && hasNearbyLeaves(level, pos)
                && hasTallTreeColumn(level, pos);
    }

    /**
     * Counts consecutive f_13106_ blocks up to 5 above and 2 below, so at most 8; a block with two
     * more on top reaches the required 3.
     */
    private static boolean hasTallTreeColumn(ServerLevel level, BlockPos pos) {
        int logCount = 1;
        for (int dy = 1; dy <= 5; dy++) {
            if (!level.m_8055_(pos.m_6630_(dy)).m_204336_(BlockTags.f_13106_)) {
                break;
            }
            logCount++;
        }
        for (int dy = 1; dy <= 2; dy++) {
            if (!level.m_8055_(pos.m_6625_(dy)).m_204336_(BlockTags.f_13106_)) {
                break;
            }
            logCount++;
        }
        return logCount >= 3;
    }

    /**
     * Checks a 5 × 7 × 5 box (175 positions) from the block's level up to 6 above.
     */
    private static boolean hasNearbyLeaves(ServerLevel level, BlockPos pos) {
        for (BlockPos nearby : BlockPos.m_121940_(pos.m_7918_(-2, 0, -2), pos.m_7918_(2, 6, 2))) {
            if (level.m_8055_(nearby).m_204336_(BlockTags.f_13035_)) {
                return true;
            }
        }
        return false;
    }

    /**
     * minDistSq is squared, so 16 means more than 4 blocks. Outside caves the block above must
     * pass m_45527_ and the spot must not sit on a house roof.
     */
    private static boolean isGoodSpawn(ServerLevel level, Player player, BlockPos pos, double minDistSq, int maxDy,
                                       boolean cave) {
        if (!validateSpawnPoint(level, player, pos)) {
            return false;
        }
        if (!cave && !level.m_45527_(pos.m_7494_())) {
            return false;
        }
        if (!cave && isOnTopOfHouseStructure(level, pos)) {
            return false;
        }
        if (Math.abs(pos.m_123342_() - player.m_146904_()) > maxDy) {
            return false;
        }
        return player.m_20238_(Vec3.m_82512_(pos)) > minDistSq;
    }

    /**
     * Requires a floor face below, then looks 2 to 5 blocks down for air or opening cells that are
     * themselves enclosed interior or sit next to one, which marks the spot as a rooftop.
     */
    private static boolean isOnTopOfHouseStructure(ServerLevel level, BlockPos pos) {
        BlockPos roof = pos.m_7495_();
        if (!level.m_8055_(roof).m_60783_(level, roof, Direction.UP)) {
            return false;
        }

        for (int dy = 2; dy <= 5; dy++) {
            BlockPos body = pos.m_6625_(dy);
            BlockState state = level.m_8055_(body);
            if (!state.m_60795_() && !isOpeningBlock(state)) {
                continue;
            }
            if (isEnclosedInteriorStand(level, body)) {
                return true;
            }
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos interior = body.m_121945_(direction);
                BlockState interiorState = level.m_8055_(interior);
                if ((interiorState.m_60795_() || isOpeningBlock(interiorState))
                        && isEnclosedInteriorStand(level, interior)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans a 37 × 12 × 37 box for DoorBlock positions; for each door it walks 4 to 10 blocks out
     * on the side away from the player, checks heights 2 down to -3, and keeps the spot nearest
     * the door after a random 0 to 4 added to the squared distance.
     */
    private static BlockPos findDoorEntrySpawn(ServerLevel level, Player player) {
        if (!isHouseLikeIndoor(level, player)) {
            return null;
        }
        BlockPos origin = player.m_20183_();
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (BlockPos candidate : BlockPos.m_121940_(origin.m_7918_(-18, -5, -18), origin.m_7918_(18, 6, 18))) {
            BlockState state = level.m_8055_(candidate);
            if (!(state.m_60734_() instanceof DoorBlock)) {
                continue;
            }
            Direction towardPlayer = Direction.m_122366_(player.m_20185_() - (candidate.m_123341_() + 0.5D), 0.0D,
                    player.m_20189_() - (candidate.m_123343_() + 0.5D));
            if (!towardPlayer.m_122434_().m_122479_()) {
                towardPlayer = Direction.NORTH;
            }
            Direction exterior = towardPlayer.m_122424_();
            for (int outward = 4; outward <= 10; outward++) {
                BlockPos around = candidate.m_5484_(exterior, outward);
                for (int dy = 2; dy >= -3; dy--) {
                    BlockPos pos = around.m_7918_(0, dy, 0);
                    if (isGoodDoorEntrySpawn(level, player, pos)) {
                        double score = Vec3.m_82512_(pos).m_82557_(Vec3.m_82512_(candidate))
                                + level.f_46441_.m_188500_() * 4.0D;
                        if (score < bestScore) {
                            bestScore = score;
                            best = pos.m_7949_();
                        }
                    }
                }
            }
        }
        return best;
    }

    private static boolean isGoodDoorEntrySpawn(ServerLevel level, Player player, BlockPos pos) {
        if (!validateInteractionPoint(level, pos)) {
            return false;
        }
        if (Math.abs(pos.m_123342_() - player.m_146904_()) > 5) {
            return false;
        }
        // Uses the 12-block full-body floor even though only peek-size clearance is checked here.
        if (player.m_20238_(Vec3.m_82512_(pos)) <= MIN_FULL_BODY_SPAWN_DISTANCE_SQR) {
            return false;
        }
        return isOutsidePlayerCameraFrustum(player, pos);
    }

    /**
     * When the player is in a cave the spot must also be more than 10 blocks away.
     */
    private static boolean validateSpawnPoint(ServerLevel level, Player player, BlockPos pos) {
        if (!validateFullBodyPoint(level, pos)) {
            return false;
        }
        if (isCave(level, player.m_20183_()) && player.m_20238_(Vec3.m_82512_(pos)) <= 10.0D * 10.0D) {
            return false;
        }
        return isOutsidePlayerCameraFrustum(player, pos);
    }

    private static boolean validateInteractionPoint(ServerLevel level, BlockPos pos) {
        return validatePhysicalPoint(level, pos, PEEK_BODY_RADIUS, PEEK_BODY_HEIGHT);
    }

    private static boolean validateFullBodyPoint(ServerLevel level, BlockPos pos) {
        return validatePhysicalPoint(level, pos, FULL_BODY_HALF_WIDTH, FULL_BODY_HEIGHT)
                && !hasTreeGeometryNearFullBody(level, pos);
    }

    /**
     * Any f_13106_ or f_13035_ block in a 7 × 9 × 7 box (441 positions) rejects the spot.
     */
    private static boolean hasTreeGeometryNearFullBody(ServerLevel level, BlockPos pos) {
        for (BlockPos nearby : BlockPos.m_121940_(pos.m_7918_(-3, 0, -3), pos.m_7918_(3, 8, 3))) {
            BlockState state = level.m_8055_(nearby);
            if (state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13035_)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs three checks in order: PaleWatcherEntity.canStandAt, an UP face on the block below,
     * then column clearance.
     */
    private static boolean validatePhysicalPoint(ServerLevel level, BlockPos pos, double radius, double height) {
        if (!PaleWatcherEntity.canStandAt(level, pos)) {
            return false;
        }
        BlockPos ground = pos.m_7495_();
        if (!level.m_8055_(ground).m_60783_(level, ground, Direction.UP)) {
            return false;
        }
        return isBodyColumnClear(level, pos, radius, height);
    }

    /**
     * step is the radius clamped to 0.35–0.75. For a full body, centres run 1.85, 2.6, … 5.6 and
     * then clamp at 5.8, so the cubes cover 0 to 7.65; for a peek, centres 0.46 to 1.38 and then
     * 1.79, covering 0 to 2.25. A sample fails if m_45772_ is false or it touches fluid.
     */
    private static boolean isBodyColumnClear(ServerLevel level, BlockPos pos, double radius, double height) {
        Vec3 center = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        double step = Math.max(0.35D, Math.min(radius, 0.75D));
        for (double y = radius; y <= height + step; y += step) {
            double clampedY = Math.min(y, height - radius);
            AABB sample = new AABB(
                    center.f_82479_ - radius,
                    center.f_82480_ + clampedY - radius,
                    center.f_82481_ - radius,
                    center.f_82479_ + radius,
                    center.f_82480_ + clampedY + radius,
                    center.f_82481_ + radius
            );
            if (!level.m_45772_(sample)) {
                return false;
            }
            if (containsFluid(level, sample)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 62% chance for near sounds (source HOSTILE, volume 2.75) and 34% otherwise (volume 2.15),
     * with pitch from 0.72 to 0.90.
     */
    private static void maybePlayBoneCrunch(ServerLevel level, Player player, BlockPos spawnPos, boolean near) {
        float chance = near ? 0.62F : 0.34F;
        if (level.f_46441_.m_188501_() >= chance) {
            return;
        }
        BlockPos soundPos = spawnPos;
        if (soundPos == null) {
            // no spawn point: play the sound behind the player
            Vec3 look = player.m_20154_();
            Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
            // A look with no horizontal part falls back to +z so the sound still has a direction.
            if (flat.m_82556_() < 0.0001D) {
                flat = new Vec3(0.0D, 0.0D, 1.0D);
            }
            soundPos = BlockPos.m_274446_(player.m_20182_().m_82546_(flat.m_82541_().m_82490_(7.0D)));
        }
        float pitch = 0.72F + level.f_46441_.m_188501_() * 0.18F;
        float volume = near ? 2.75F : 2.15F;
        level.m_5594_(null, soundPos, ModSounds.BONE_SNAP.get(), SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * The first call only schedules; each due call reschedules 20 × (90 + draw) ticks ahead and
     * then plays with 70% odds once at least one night has passed.
     */
    private static void maybePlayAmbientBoneSnap(ServerLevel level, ServerPlayer player, long now, int nights) {
        UUID playerId = player.m_20148_();
        Long next = NEXT_AMBIENT_BONE_TICK.get(playerId);
        if (next == null) {
            NEXT_AMBIENT_BONE_TICK.put(playerId, now + 20L * (50 + level.f_46441_.m_188503_(51)));
            return;
        }
        if (now < next) {
            return;
        }
        NEXT_AMBIENT_BONE_TICK.put(playerId, now + 20L * (90 + level.f_46441_.m_188503_(91)));
        if (nights < 1 || level.f_46441_.m_188501_() >= 0.70F) {
            return;
        }

        // Placed 8 to 15 blocks away in a random horizontal direction, with a vertical offset of
        // (draw − 2) blocks.
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        double dist = 8.0D + level.f_46441_.m_188500_() * 7.0D;
        BlockPos soundPos = BlockPos.m_274561_(player.m_20185_() + Math.cos(angle) * dist,
                player.m_20186_() + level.f_46441_.m_188503_(5) - 2.0D,
                player.m_20189_() + Math.sin(angle) * dist);
        level.m_5594_(null, soundPos, ModSounds.BONE_SNAP.get(), SoundSource.AMBIENT,
                2.35F, 0.74F + level.f_46441_.m_188501_() * 0.17F);
    }

    /**
     * Walks every block between the block positions of the box's two corners and reports any
     * non-empty fluid state.
     */
    private static boolean containsFluid(ServerLevel level, AABB box) {
        for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) {
            if (!level.m_6425_(pos).m_76178_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Horizontal only. A target in the player's own column is never outside, and a look with no
     * horizontal part counts as outside. With a look of (0, 0, 1), a target at (+1, -1) gives a
     * dot of -0.707 (outside), while (+1, 0) gives 0 (inside).
     */
    private static boolean isOutsidePlayerCameraFrustum(Player player, BlockPos pos) {
        Vec3 toPos = new Vec3(pos.m_123341_() + 0.5D - player.m_20185_(), 0.0D, pos.m_123343_() + 0.5D - player.m_20189_());
        if (toPos.m_82556_() < 0.0001D) {
            return false;
        }
        Vec3 look = player.m_20154_();
        Vec3 horizontalLook = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (horizontalLook.m_82556_() < 0.0001D) {
            return true;
        }
        return horizontalLook.m_82541_().m_82526_(toPos.m_82541_()) < SPAWN_FRUSTUM_DOT;
    }
}
