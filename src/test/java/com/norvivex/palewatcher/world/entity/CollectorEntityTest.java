/*
 * Drives a collector's night visit on a test server through Host and checks the lines that Out
 * collects. Each test builds the same bedroom with bedroom(seed), usually lays the player in the
 * bed with sleep(), then steps ticks and compares the printed lines, the collector's phases and
 * the level's state. The seed decides the roll made 40 ticks into the sleep: seed 2 brings a visit
 * that whispers, 19 one that breathes and crawls under the bed, and 1 no visit. The game rule read
 * by sleepRule() stays at 101 while the night is held and goes back to its earlier value when the
 * hold ends.
 */
package com.norvivex.palewatcher.world.entity;

import static com.norvivex.palewatcher.world.entity.CollectorEntity.PHASE_BEDSIDE_INSPECTING;
import static com.norvivex.palewatcher.world.entity.CollectorEntity.PHASE_BEDSIDE_WALKING;
import static com.norvivex.palewatcher.world.entity.CollectorEntity.PHASE_ENTERING;
import static com.norvivex.palewatcher.world.entity.CollectorEntity.PHASE_ESCAPING;
import static com.norvivex.palewatcher.world.entity.CollectorEntity.PHASE_EXITING;
import static com.norvivex.palewatcher.world.entity.CollectorEntity.PHASE_LEAVING;
import static com.norvivex.palewatcher.world.entity.CollectorEntity.PHASE_REACHING;
import static com.norvivex.palewatcher.world.entity.CollectorEntity.PHASE_STRAIGHTENING;
import static com.norvivex.palewatcher.world.entity.CollectorEntity.PHASE_TURNING;
import static com.norvivex.palewatcher.world.entity.CollectorEntity.PHASE_UNDER_BED_ENTERING;
import static com.norvivex.palewatcher.world.entity.CollectorEntity.PHASE_WAITING;
import static com.norvivex.palewatcher.world.entity.CollectorEntity.PHASE_WALKING;
import static com.norvivex.palewatcher.world.entity.CollectorEntity.PHASE_WATCHING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.norvivex.palewatcher.registry.ModEntities;
import host.Host;
import host.Out;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CollectorEntityTest {
    /**
     * The room's air runs from -2 to 2 on x and z, so CHEST and BED_FOOT sit inside it and DOOR
     * lies in the plank wall at z 3.
     */
    private static final BlockPos CHEST = new BlockPos(-2, 64, -2);
    private static final BlockPos BED_FOOT = new BlockPos(2, 64, -1);
    private static final BlockPos DOOR = new BlockPos(0, 64, 3);

    /**
     * Set only by bedroom(), so stop() needs every test to call bedroom() first.
     */
    private Host host;

    /** The player leaves and the server stops, as between two games, so the next test starts afresh. */
    @AfterEach
    void stop() {
        host.stop();
    }

    /**
     * Deep ground, a 5x5 plank room with its door in the south wall, a chest in one corner and a bed in another; the
     * horror stage at 4 (a visit comes on 40 % of nights), midnight, the player beside the bed.
     */
    private void bedroom(long seed) {
        host = Host.start(seed);
        host.fill(new BlockPos(-12, 56, -12), new BlockPos(12, 63, 12), "grass_block");
        // A plank shell from -3 to 3, four blocks high; hollowing -2..2 up to y 66 leaves
        // one-block walls and a roof at y 67.
        host.fill(new BlockPos(-3, 64, -3), new BlockPos(3, 67, 3), "oak_planks");
        host.fill(new BlockPos(-2, 64, -2), new BlockPos(2, 66, 2), "air");
        host.setBlock(DOOR, "oak_door[facing=south]");
        host.setBlock(CHEST, "chest[facing=east]");
        // A bed facing north with its foot at 2 64 -1 has its head at 2 64 -2, the spot the sleep
        // line reports.
        host.setBlock(BED_FOOT, "red_bed[facing=north]");
        host.command("/horrorprogression set 4");
        host.level.setDayTime(18000);
        host.teleport(1.5, 64, -0.5, 0, 0);
        // Drops the setup lines, so the next take starts with the sleep.
        Out.take();
    }

    private CollectorEntity collector() {
        // Gives the first collector the level query finds around the player, or null when there is
        // none. It is run again on every call, so a removal shows at once.
        List<CollectorEntity> collectors = host.level.m_142425_(ModEntities.COLLECTOR.get(), host.player.m_20191_().m_82400_(64.0D), entity -> true);
        return collectors.isEmpty() ? null : collectors.get(0);
    }

    private int sleepRule() {
        // Reads the rule as an int: 100 unless a test changes it, 101 while a visit holds the
        // night.
        return host.level.m_46469_().m_46215_(GameRules.f_151486_);
    }

    /** Ticks while the collector is in the level, noting each phase it goes through; the lines printed stay to be taken. */
    private List<Integer> followVisit() {
        List<Integer> phases = new ArrayList<>();
        // Stops after 1200 ticks or once the collector is gone. The phase is read before each
        // tick, so the last entry is the phase it had when it was removed.
        for (int tick = 0; tick < 1200 && collector() != null; tick++) {
            int phase = collector().getCollectorPhase();
            // Adds a phase only when it differs from the last one, so each run of equal ticks
            // counts once. For example, 5, 5, 6, 6, 5 gives [5, 6, 5].
            if (phases.isEmpty() || phases.get(phases.size() - 1) != phase) {
                phases.add(phase);
            }
            host.tick();
        }
        return phases;
    }

    /** The player lies down in the bed. */
    private void sleep() {
        host.useBed(BED_FOOT);
        // The sleeper is also told no rest can pass this night, but the client hides that while the player sleeps.
        assertEquals(List.of("sleep Dev at 2 64 -2"), Out.take());
    }

    /** The lines of the scene itself: the blindness kept up and the footsteps left out. */
    private static List<String> scene(List<String> lines) {
        // Repeated blindness refreshes and footsteps vary in number with the walk, so dropping
        // them leaves only the one-time events.
        return lines.stream().filter(line -> !line.endsWith("blindness 80") && !line.contains(".step ")).toList();
    }

    @Test
    void aWonRollSendsTheCollectorToTheChestAndTheBedsideAndOutAgainThenTheNightPasses() {
        bedroom(2);
        sleep();
        // The rule is raised as soon as the player lies down, before the roll.
        assertEquals(101, sleepRule());

        host.tick(40);
        List<String> lines = Out.take();
        // The collector appears outside the door, half a block into the cell at z 4.
        assertTrue(lines.get(0).matches("spawn palewatcher:collector #\\d+ at 0.50 64.00 4.50"), lines.toString());
        assertTrue(collector().m_20145_());

        assertEquals(List.of(PHASE_WAITING, PHASE_ENTERING, PHASE_STRAIGHTENING, PHASE_WALKING, PHASE_REACHING,
                PHASE_BEDSIDE_WALKING, PHASE_BEDSIDE_INSPECTING, PHASE_WATCHING, PHASE_TURNING, PHASE_LEAVING,
                PHASE_EXITING, PHASE_ESCAPING), followVisit());
        List<String> scene = scene(Out.take());
        // Every line but the last is compared exactly. The last one holds an entity id that
        // changes, so it is matched by pattern below.
        assertEquals(List.of(
                "block 0 64 3 minecraft:oak_door[facing=south,half=lower,hinge=left,open=true]",
                "block 0 65 3 minecraft:oak_door[facing=south,half=upper,hinge=left,open=true]",
                "sound minecraft:block.wooden_door.open blocks at 0 64 3 volume 1.00 pitch 0.72",
                "block-event -2 64 -2 minecraft:chest 1 1",
                "sound minecraft:block.chest.open blocks at -2 64 -2 volume 1.00 pitch 0.72",
                "block-event -2 64 -2 minecraft:chest 1 0",
                "sound minecraft:block.chest.close blocks at -2 64 -2 volume 1.00 pitch 0.66",
                "sound palewatcher:collector_whisper_6 ambient at 0 64 -2 volume 2.35 pitch 0.97",
                "block 0 64 3 minecraft:oak_door[facing=south,half=lower,hinge=left,open=false]",
                "block 0 65 3 minecraft:oak_door[facing=south,half=upper,hinge=left,open=false]",
                "sound minecraft:block.wooden_door.close blocks at 0 64 3 volume 1.00 pitch 0.72",
                "effect Dev minecraft:blindness 0"), scene.subList(0, scene.size() - 1));
        assertTrue(scene.get(scene.size() - 1).matches("remove palewatcher:collector #\\d+"), scene.toString());
        // The visit leaves a written item in the chest's first slot, and its name and first page
        // are checked.
        ItemStack book = ((Container) host.level.m_7702_(CHEST)).m_8020_(0);
        assertEquals(Items.f_42615_, book.getItem());
        assertEquals("PRETENDING", book.getHoverName());
        assertEquals("{\"text\":\"You were not the only thing pretending to sleep.\"}",
                ((StringTag) ((ListTag) book.getTag().getTag("pages")).get(0)).getAsString());

        // The visit outlasted the hundred ticks of deep sleep, yet the night waited for it; the rule is back now.
        assertEquals(100, sleepRule());
        assertTrue(host.player.m_5803_());
        host.tick();
        // One more tick ends the held night: the day jumps to 24000 and the player wakes.
        assertEquals(List.of("morning 24000", "wake Dev"), Out.take());
    }

    @Test
    void aCollectorThatBreathesAtTheBedsideCrawlsUnderTheBedAndLeavesTheDoorOpen() {
        // With seed 19 the roll still brings a visit, but it ends under the bed instead of leaving
        // by the door.
        bedroom(19);
        sleep();
        host.tick(40);
        Out.take();
        assertEquals(List.of(PHASE_WAITING, PHASE_ENTERING, PHASE_STRAIGHTENING, PHASE_WALKING, PHASE_REACHING,
                PHASE_BEDSIDE_WALKING, PHASE_BEDSIDE_INSPECTING, PHASE_UNDER_BED_ENTERING), followVisit());
        // Two breaths at the bedside and no whisper.
        List<String> sounds = scene(Out.take()).stream().filter(line -> line.startsWith("sound palewatcher:"))
                .map(line -> line.substring(0, line.indexOf(" at "))).toList();
        assertEquals(List.of("sound palewatcher:behind_breath ambient", "sound palewatcher:behind_breath ambient"), sounds);
        // The collector never closes the door, so the property read here is still true.
        assertTrue(host.level.m_8055_(DOOR).m_61143_(BlockStateProperties.f_61446_));
        assertEquals(100, sleepRule());
        host.tick();
        assertEquals(List.of("morning 24000", "wake Dev"), Out.take());
    }

    @Test
    void aWatchedCollectorWithNowhereToHideLooksNoFartherThanItsReach() {
        bedroom(2);
        sleep();
        // Ticks until the collector is escaping, at most 1200 ticks.
        for (int tick = 0; tick < 1200 && (collector() == null || collector().getCollectorPhase() != PHASE_ESCAPING); tick++) {
            host.tick();
        }
        // Ground far beyond the plot, where no escape target should reach.
        host.fill(new BlockPos(-40, 63, 30), new BlockPos(40, 63, 34), "grass_block");
        // Waking the player makes them able to watch the collector while it escapes.
        host.player.stopSleeping();
        double farthest = 0.0;
        for (int tick = 0; tick < 600 && collector() != null; tick++) {
            // Distance from the collector to the centre of the door block, kept as a running
            // maximum.
            farthest = Math.max(farthest, collector().m_20182_().m_82554_(Vec3.m_82512_(DOOR)));
            Vec3 toCollector = collector().m_20182_().m_82546_(new Vec3(0.5, 64.0, 8.5));
            // Turns the player at 0.5 64 8.5 to face the collector. The yaw is atan2(-dx, dz) in
            // degrees, so a collector straight north (dx 0, dz -5) gives 180.
            host.teleport(0.5, 64, 8.5, (float) Math.toDegrees(Math.atan2(-toCollector.f_82479_, toCollector.f_82481_)), 0);
            host.tick();
        }
        assertTrue(farthest < 14.0, "went " + farthest + " from the door");
    }

    @Test
    void aLostRollRestoresTheSleepingRuleAndTheNightPassesWithNoVisit() {
        bedroom(1);
        // Sets the rule to 50 first, so the restore is checked against a value other than the
        // default.
        host.level.m_46469_().m_46170_(GameRules.f_151486_).m_151489_(50, host.server);
        sleep();
        // Until the roll, 40 ticks into the sleep, the night is held.
        host.tick(39);
        // After 39 ticks the roll has not happened yet. The 40th tick makes it, and a lost roll
        // puts the rule back to 50.
        assertEquals(101, sleepRule());
        host.tick();
        assertEquals(50, sleepRule());
        // Sixty more ticks pass with the player still in bed, and the next tick brings the
        // morning.
        host.tick(60);
        assertTrue(host.player.m_5803_());
        host.tick();
        assertEquals(List.of("morning 24000", "wake Dev"), Out.take());
        assertNull(collector());
    }

    @Test
    void aSleeperWhoGetsUpDuringTheVisitIsLaidBackInTheBed() {
        bedroom(2);
        sleep();
        host.tick(60);
        Out.take();
        // The player is got out of bed mid-visit. On the next tick they are woken and laid at the
        // bed head again, and the hold goes on.
        host.player.stopSleeping();
        host.tick();
        assertEquals(List.of("wake Dev", "sleep Dev at 2 64 -2"), scene(Out.take()));
        assertEquals(101, sleepRule());
    }

    @Test
    void anAttemptToSleepByDayRaisesTheRuleOnlyUntilTheNextTick() {
        bedroom(2);
        host.level.setDayTime(6000);
        // The bed refuses sleep by day, yet the rule is raised for that tick; the next tick lowers
        // it again.
        host.useBed(BED_FOOT);
        assertEquals(List.of("actionbar You can sleep only at night or during thunderstorms"), Out.take());
        assertEquals(101, sleepRule());
        host.tick();
        assertEquals(100, sleepRule());
    }

    @Test
    void aSleeperWhoLeavesTheGameEndsTheVisitAndTheHold() {
        bedroom(2);
        sleep();
        host.tick(100);
        // Logging out after 100 ticks, mid-visit. The lines from the logout are dropped before the
        // next tick is checked.
        host.logout();
        Out.take();
        host.tick();
        List<String> lines = Out.take();
        assertEquals(List.of(
                "block 0 64 3 minecraft:oak_door[facing=south,half=lower,hinge=left,open=false]",
                "block 0 65 3 minecraft:oak_door[facing=south,half=upper,hinge=left,open=false]",
                "sound minecraft:block.wooden_door.close blocks at 0 64 3 volume 1.00 pitch 0.72"), lines.subList(0, 3));
        // That tick closes the door, removes the collector and lowers the rule, in that order.
        assertTrue(lines.get(3).matches("remove palewatcher:collector #\\d+"), lines.toString());
        assertEquals(100, sleepRule());
    }

    @Test
    void aServerStoppedDuringTheVisitSavesTheSleepingRuleAsItWas() {
        bedroom(2);
        sleep();
        host.tick(100);
        assertEquals(101, sleepRule());
        // Stopping the server during the hold writes the rule back to 100, and the value is read
        // after the stop.
        host.stop();
        assertEquals(100, sleepRule());
    }
}
