package com.norvivex.palewatcher.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.norvivex.palewatcher.world.entity.PaleWatcherEntity;
import host.Host;
import host.Out;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class WindowCommandsTest {
    private static final String FAILURE = "error No usable glass window or opening near you.";

    /**
     * Stone ground groundDepth blocks deep (top at 63), on it a plank house 9 x 9 outside with, when glass is set, a
     * glass pane in its east wall at 4 65 0; the player is still at the start and is placed by each test.
     */
    private static Host house(int groundDepth, boolean glass) {
        Host host = Host.start(3);
        host.fill(new BlockPos(-20, 64 - groundDepth, -20), new BlockPos(20, 63, 20), "stone");
        host.fill(new BlockPos(-4, 64, -4), new BlockPos(4, 68, 4), "oak_planks");
        host.fill(new BlockPos(-3, 64, -3), new BlockPos(3, 67, 3), "air");
        if (glass) {
            host.setBlock(new BlockPos(4, 65, 0), "glass");
        }
        Out.take();
        return host;
    }

    private static PaleWatcherEntity onlyWatcher(Host host) {
        List<PaleWatcherEntity> watchers = host.level.m_6443_(PaleWatcherEntity.class,
                host.player.m_20191_().m_82400_(32.0D), watcher -> true);
        assertEquals(1, watchers.size());
        return watchers.get(0);
    }

    @Test
    void windowPeeksInFromJustOutsideThePaneThePlayerLooksAt() {
        Host host = house(8, true);
        host.teleport(0.5, 64.0, 0.3, -90.0F, 0.0F);
        host.command("/palewatcher window");

        List<String> lines = Out.take();
        assertEquals(2, lines.size(), lines.toString());
        // Outside the pane (stand 5 64 0), against its north frame, 0.55 below the pane.
        assertTrue(lines.get(0).matches("spawn palewatcher:pale_watcher #\\d+ at 5.70 64.45 0.74"), lines.get(0));
        assertEquals("chat Forced Pale Watcher window peek at 4, 65, 0", lines.get(1));
        PaleWatcherEntity watcher = onlyWatcher(host);
        assertEquals(PaleWatcherEntity.STATE_PEEKING, watcher.getWatcherState());
        assertTrue(watcher.isWindowPeekVisual() && watcher.isClassicWindowPeek() && watcher.isForcedSceneVisual());
        assertEquals(1, watcher.getCoverVisualStage());
        assertFalse(watcher.isCloseWindowScareVisual());
    }

    @Test
    void windowReachReplacesTheLastSceneAndScaresUpCloseAtThePane() {
        Host host = house(8, true);
        // Facing away, the pane is found by the search around the player rather than by the look.
        host.teleport(0.5, 64.0, 0.3, 90.0F, 0.0F);
        host.command("/palewatcher window");
        String first = Out.take().get(0);
        assertTrue(first.matches("spawn palewatcher:pale_watcher #\\d+ at 5.70 64.45 0.\\d\\d"), first);
        String firstId = first.split(" ")[2];

        host.teleport(3.5, 64.0, 0.5, -90.0F, 0.0F);
        host.command("/palewatcher windowreach");
        List<String> lines = Out.take();
        assertEquals(3, lines.size(), lines.toString());
        assertEquals("remove palewatcher:pale_watcher " + firstId, lines.get(0));
        assertTrue(lines.get(1).matches("spawn palewatcher:pale_watcher #\\d+ at 5.70 64.45 0.\\d\\d"), lines.get(1));
        assertEquals("chat Forced Pale Watcher window face peek at 4, 65, 0 (use /palewatcher doorreach for hands)",
                lines.get(2));
        PaleWatcherEntity watcher = onlyWatcher(host);
        assertTrue(watcher.isWindowPeekVisual() && watcher.isCloseWindowScareVisual());
    }

    @Test
    void noPaneOrNoGroundOutsideItGivesTheFailureLine() {
        Host host = house(8, false);
        host.teleport(0.5, 64.0, 0.3, -90.0F, 0.0F);
        host.command("/palewatcher window");
        assertEquals(List.of(FAILURE), Out.take());

        // A single layer of ground: the spot outside the pane sits over a hollow, where no watcher may stand.
        host = house(1, true);
        host.teleport(0.5, 64.0, 0.3, -90.0F, 0.0F);
        host.command("/palewatcher windowreach");
        assertEquals(List.of(FAILURE), Out.take());
    }
}
