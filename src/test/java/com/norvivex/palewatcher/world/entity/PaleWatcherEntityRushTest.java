package com.norvivex.palewatcher.world.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.Out;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class PaleWatcherEntityRushTest {
    private static final BlockPos DOOR = new BlockPos(3, 64, 0);
    private static final String WARNING = "sound palewatcher:rush_warning voice at 0 64 0 volume 4.20 pitch 1.00";
    private static final String SCREAM = "sound palewatcher:rush_scream hostile at ";
    private static final String SMOKE = "particles minecraft:large_smoke";
    private static final String RUSH_STEP = "sound minecraft:block.grass.step hostile at ";
    private static final List<String> DOOR_OPENS = List.of(
            "block 3 64 0 minecraft:oak_door[facing=west,half=lower,hinge=left,open=true]",
            "block 3 65 0 minecraft:oak_door[facing=west,half=upper,hinge=left,open=true]");
    private static final List<String> DOOR_SHUTS = List.of(
            "block 3 64 0 minecraft:oak_door[facing=west,half=lower,hinge=left,open=false]",
            "block 3 65 0 minecraft:oak_door[facing=west,half=upper,hinge=left,open=false]");

    /** Open grass six blocks deep (top at y 63); the player stands at 0.5 64 0.5 facing south. */
    private static Host meadow() {
        Host host = Host.start(7);
        host.fill(new BlockPos(-10, 58, -30), new BlockPos(10, 63, 12), "grass_block");
        host.teleport(0.5, 64, 0.5, 0, 0);
        Out.take();
        return host;
    }

    /** A plank house east of the player (inside x 4..8, z -2..2) with its shut door in the west wall at 3 64 0. */
    private static Host house(Host host) {
        host.fill(new BlockPos(3, 64, -3), new BlockPos(9, 67, 3), "oak_planks");
        host.fill(new BlockPos(4, 64, -2), new BlockPos(8, 66, 2), "air");
        host.setBlock(DOOR, "oak_door[facing=west]");
        Out.take();
        return host;
    }

    /** The player in the house, facing the door (yaw 90) or away from it (-90), runs the door command. */
    private static Host inHouse(float yaw, String command) {
        Host host = house(meadow());
        host.teleport(6.5, 64, 0.5, yaw, 0);
        host.command(command);
        return host;
    }

    private static PaleWatcherEntity watcher(Host host) {
        List<PaleWatcherEntity> watchers = host.level.m_6443_(PaleWatcherEntity.class,
                host.player.m_20191_().m_82400_(64.0), watcher -> true);
        assertEquals(1, watchers.size());
        return watchers.get(0);
    }

    private static boolean doorOpen(Host host) {
        return host.level.m_8055_(DOOR).m_61143_(DoorBlock.OPEN);
    }

    /** The lines printed since the last take, entity ids left out. */
    private static List<String> lines() {
        return Out.take().stream().map(line -> line.replaceAll(" #\\d+", "")).toList();
    }

    /** Ticks until a line starting with the text is printed; gives the ticks that took, keeping the lines printed in seen. */
    private static int ticksUntil(Host host, String start, int limit, List<String> seen) {
        for (int tick = 1; tick <= limit; tick++) {
            host.tick();
            List<String> printed = lines();
            seen.addAll(printed);
            if (printed.stream().anyMatch(line -> line.startsWith(start))) {
                return tick;
            }
        }
        return fail("no " + start + " within " + limit + " ticks: " + seen);
    }

    /**
     * /palewatcher rush with the player at height y; the player glances at the watcher (the warning) and turns away:
     * it screams once its 100-tick stalk window is over.
     */
    private static PaleWatcherEntity startRush(Host host, double y) {
        host.command("/palewatcher rush");
        PaleWatcherEntity watcher = watcher(host);
        host.teleport(0.5, y, 0.5, 180, 0);
        host.tick();
        host.teleport(0.5, y, 0.5, 0, 0);
        assertTrue(ticksUntil(host, SCREAM, 110, new ArrayList<>()) >= 99);
        return watcher;
    }

    @Test
    void rushWaitsToBeSeenWarnsThenRunsTheTurnedAwayPlayerDownAndKillsThem() {
        Host host = meadow();
        host.command("/palewatcher rush");
        PaleWatcherEntity watcher = watcher(host);
        Out.take();
        // Never seen, it stands where it came, silent.
        host.tick(120);
        assertEquals(List.of(), lines());
        assertEquals(new Vec3(0.5, 64.0, -13.5), watcher.m_20182_());

        // Watched, it warns at once and again every 48 ticks, and still stands.
        host.teleport(0.5, 64, 0.5, 180, 0);
        host.tick(50);
        assertEquals(List.of(WARNING, WARNING), lines());
        assertEquals(0, watcher.getWatcherState());

        // Turned away from: its bones snap where it stands and it screams at the player.
        host.teleport(0.5, 64, 0.5, 0, 0);
        List<String> seen = new ArrayList<>();
        ticksUntil(host, SCREAM, 2, seen);
        assertTrue(seen.get(0).startsWith("sound palewatcher:bone_snap hostile at 0 64 -14 volume 3.25"), seen.toString());
        assertEquals(SCREAM + "0 64 0 volume 4.80 pitch 0.65", seen.get(1));
        assertEquals(2, watcher.getWatcherState());

        // Looking back doesn't stop it: it runs, a heavy step on every other tick, and kills the player.
        host.teleport(0.5, 64, 0.5, 180, 0);
        seen.clear();
        int ticks = ticksUntil(host, "death Dev", 40, seen);
        assertTrue(ticks > 20, "caught after " + ticks);
        long steps = seen.stream().filter(line -> line.startsWith(RUSH_STEP) && line.endsWith(" volume 3.40 pitch 0.55")).count();
        assertEquals(ticks / 2, steps, seen.toString());
        List<String> caught = seen.subList(seen.indexOf("hurt Dev 3.4028235E38") - 2, seen.size());
        assertEquals(List.of("sound minecraft:entity.warden.sonic_boom hostile at 0 64 0 volume 3.40 pitch 0.55",
                "sound minecraft:entity.elder_guardian.curse hostile at 0 64 0 volume 2.80 pitch 0.35",
                "hurt Dev 3.4028235E38", "death Dev", "client-sound-stop palewatcher:rush_scream"), caught.subList(0, 5));
        assertTrue(caught.get(5).startsWith("particles minecraft:squid_ink"));
        assertTrue(caught.get(6).startsWith(SMOKE));
        assertEquals("remove palewatcher:pale_watcher", caught.get(7));
        assertEquals(0.0F, host.player.getHealth());
    }

    @Test
    void aPlayerSealedInABunkerOutlastsTheRushWhichGivesUpFortyTicksAfterReachingItInSmoke() {
        Host host = meadow();
        host.fill(new BlockPos(4, 64, -1), new BlockPos(6, 66, 1), "bedrock");
        host.fill(new BlockPos(5, 64, 0), new BlockPos(5, 65, 0), "air");
        PaleWatcherEntity watcher = startRush(host, 64);
        host.teleport(5.5, 64, 0.5, 0, 0);
        // It comes within reach of the player (under 8 squared) but has no clear line through the walls.
        int reached = 0;
        int tick = 0;
        List<String> seen = new ArrayList<>();
        while (seen.stream().noneMatch(line -> line.startsWith(SMOKE))) {
            tick++;
            reached = reached == 0 && watcher.m_20280_(host.player) < 8.0 ? tick : reached;
            host.tick();
            seen.addAll(lines());
            assertTrue(tick < 140, seen.toString());
        }
        assertTrue(reached > 0 && tick - reached >= 40 && tick - reached <= 42, "reached " + reached + ", smoke " + tick);
        assertEquals("client-sound-stop palewatcher:rush_scream", seen.get(seen.size() - 4));
        assertEquals("remove palewatcher:pale_watcher", seen.get(seen.size() - 1));
        assertEquals(20.0F, host.player.getHealth());
    }

    @Test
    void aPlayerOutOfReachOnAPillarOutlastsTheRushWhichEndsInSmokeAfterSevenSeconds() {
        Host host = meadow();
        host.fill(new BlockPos(0, 64, 0), new BlockPos(0, 68, 0), "bedrock");
        host.teleport(0.5, 69, 0.5, 0, 0);
        startRush(host, 69);
        List<String> seen = new ArrayList<>();
        assertEquals(140, ticksUntil(host, SMOKE, 150, seen));
        assertTrue(seen.contains("client-sound-stop palewatcher:rush_scream"));
        assertFalse(seen.stream().anyMatch(line -> line.startsWith("hurt")));
    }

    @Test
    void glassIsNoCoverTheWatcherSmashesThroughAndCatchesThePlayer() {
        Host host = meadow();
        host.fill(new BlockPos(-1, 64, -1), new BlockPos(1, 65, 1), "glass");
        host.fill(new BlockPos(0, 64, 0), new BlockPos(0, 65, 0), "air");
        startRush(host, 64);
        List<String> seen = new ArrayList<>();
        ticksUntil(host, "death Dev", 40, seen);
        assertTrue(seen.containsAll(List.of("sound minecraft:block.glass.break blocks at 0 64 -1 volume 1.00 pitch 0.80",
                "block 0 64 -1 minecraft:air", "block 0 65 -1 minecraft:air")), seen.toString());
    }

    @Test
    void fromNightFourTheSpawnerMakesAChaserThatWarnsWhenWatchedThenRushesWhenThePlayerGlancesAside() {
        // Seed 51: at stage 4, the spawner's first watcher of the morning, behind the player, is a chaser.
        Host host = Host.start(51);
        // Leaving and joining again starts the mod's per-player schedules afresh, whatever earlier tests left.
        host.logout();
        host.login();
        host.fill(new BlockPos(-24, 56, -24), new BlockPos(24, 63, 24), "grass_block");
        host.teleport(0.5, 64, 0.5, 180, 0);
        host.command("/horrorprogression set 4");
        host.level.setDayTime(2_000L);
        List<String> seen = new ArrayList<>();
        ticksUntil(host, "spawn palewatcher:pale_watcher", 100, seen);
        PaleWatcherEntity watcher = watcher(host);
        // It shows itself out of view; then the player turns to it.
        for (int tick = 0; tick < 100 && watcher.m_20145_(); tick++) {
            host.tick();
        }
        float toWatcher = (float) Math.toDegrees(Math.atan2(-(watcher.m_20185_() - 0.5), watcher.m_20189_() - 0.5));
        host.teleport(0.5, 64, 0.5, toWatcher, 0);
        assertTrue(ticksUntil(host, WARNING, 400, seen) >= 160);
        // Watched, it doesn't come.
        host.tick(30);
        assertEquals(0, watcher.getWatcherState());
        // The player looks 50 degrees aside: after six unseen goal ticks it rushes.
        host.teleport(0.5, 64, 0.5, toWatcher - 50, 0);
        int ticks = ticksUntil(host, SCREAM, 20, seen);
        assertTrue(ticks >= 11 && ticks <= 13, "rushed after " + ticks);
        assertEquals(2, watcher.getWatcherState());
    }

    @Test
    void aPlayerWhoShutsThemselvesInAHouseMidRushGetsADoorReachOnceTheyStopWatchingTheDoor() {
        Host host = house(meadow());
        // The house's west wall is a glass front around the door.
        host.fill(new BlockPos(3, 64, -3), new BlockPos(3, 66, -1), "glass");
        host.fill(new BlockPos(3, 64, 1), new BlockPos(3, 66, 3), "glass");
        host.setBlock(new BlockPos(3, 66, 0), "glass");
        startRush(host, 64);
        // Inside, facing the door through the glass: the watcher slows to a walk, comes up to the door and waits.
        host.teleport(6.5, 64, 0.5, 90, 0);
        List<String> seen = new ArrayList<>();
        host.tick(150);
        seen.addAll(lines());
        assertTrue(seen.stream().anyMatch(line -> line.startsWith(RUSH_STEP) && line.endsWith(" volume 2.00 pitch 0.62")));
        PaleWatcherEntity watcher = watcher(host);
        assertTrue(watcher.m_20238_(new Vec3(2.5, 64.0, 0.5)) < 2.25, watcher.m_20182_().toString());
        assertFalse(doorOpen(host));
        // Looked away from, it stops screaming, opens the door and reaches in; a second later it leaves and shuts the
        // door.
        host.teleport(6.5, 64, 0.5, -90, 0);
        seen.clear();
        ticksUntil(host, DOOR_OPENS.get(0), 2, seen);
        assertTrue(seen.contains("client-sound-stop palewatcher:rush_scream"));
        assertEquals(new Vec3(2.5, 64.0, 0.5), watcher.m_20182_());
        assertTrue(watcher.isDoorReachVisual());
        seen.clear();
        assertEquals(44, ticksUntil(host, DOOR_SHUTS.get(0), 50, seen));
        assertFalse(seen.stream().anyMatch(line -> line.startsWith("hurt")));
    }

    @Test
    void reachKeepsItsHandInWhileWatchedThenShutsTheDoorOnceThePlayerLooksAway() {
        Host host = inHouse(90, "/palewatcher reach");
        Out.take();
        PaleWatcherEntity watcher = watcher(host);

        // Watched, it keeps its hand in.
        host.tick(100);
        assertEquals(List.of(), lines());
        assertTrue(doorOpen(host) && watcher.isDoorReachVisual());

        // Looked away from, it draws back for 24 ticks, then shuts the door and is gone.
        host.teleport(6.5, 64, 0.5, -90, 0);
        host.tick(24);
        assertEquals(List.of(), lines());
        assertTrue(doorOpen(host));
        host.tick();
        List<String> seen = lines();
        assertEquals(DOOR_SHUTS, seen.subList(0, 2));
        assertTrue(seen.get(2).startsWith("sound minecraft:block.wooden_door.close blocks at 3 64 0"));
        assertEquals(List.of("remove palewatcher:pale_watcher"), seen.subList(3, seen.size()));
        assertFalse(doorOpen(host));
    }

    @Test
    void unwatchedTheReachLastsASecondAndADoorThePlayerShutMeanwhileStaysShut() {
        Host host = inHouse(-90, "/palewatcher reach");
        Out.take();
        host.tick(10);
        host.use(DOOR);
        assertEquals(DOOR_SHUTS, lines().subList(0, 2));
        host.tick(34);
        assertEquals(List.of(), lines());
        host.tick();
        assertEquals(List.of("remove palewatcher:pale_watcher"), lines());
        assertFalse(doorOpen(host));
    }
}
