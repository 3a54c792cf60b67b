package com.norvivex.palewatcher.client.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import com.norvivex.palewatcher.world.entity.CollectorEntity;
import com.norvivex.palewatcher.world.entity.PaleWatcherEntity;
import com.norvivex.palewatcher.Scenes;
import host.Host;
import host.Out;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * Vertex counts: every texture here is opaque, so each image row is one alpha run, drawn as a double-sided quad
 * (8 vertices). The 256-row cutout and head textures give 2048; the rush rig splits the cutout into a core of 140 rows
 * (with the shoulder and hip bands drawn again in it), two arms of 181 rows and two legs of 122, 746 runs in all.
 */
class EntityRenderersTest {
    private static final String STALKING = "pale_watcher 2048 pale_watcher_cutout";
    private static final String HEAD = "pale_watcher 2048 pale_watcher_head_peek";
    private static final List<String> FRONT_RIG = rig("collector_rig");
    private static final List<String> BACK_RIG = rig("collector_rig_back");

    /** The entities one frame draws, each as "<entity> <vertices> <texture>". */
    private static List<String> frame(Host host) {
        Out.take();
        host.frame();
        return Out.take().stream().filter(line -> line.startsWith("render "))
                .map(line -> line.replaceAll("render palewatcher:(\\S+) #\\d+ (\\d+) vertices "
                        + "entity_cutout_no_cull\\(palewatcher:textures/entity/(\\S+)\\.png\\)", "$1 $2 $3"))
                .toList();
    }

    /** A frame drawn with the player turned to look at the entity; the player turns back afterwards. */
    private static List<String> frameLookingAt(Host host, Entity entity) {
        Vec3 eye = host.player.m_146892_();
        double dx = entity.m_20185_() - eye.f_82479_;
        double dy = entity.m_20186_() + 1.0 - eye.f_82480_;
        double dz = entity.m_20189_() - eye.f_82481_;
        float yaw = host.player.m_146908_();
        float pitch = host.player.m_146909_();
        float toYaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        float toPitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        host.teleport(host.player.m_20185_(), host.player.m_20186_(), host.player.m_20189_(), toYaw, toPitch);
        List<String> drawn = frame(host);
        host.teleport(host.player.m_20185_(), host.player.m_20186_(), host.player.m_20189_(), yaw, pitch);
        return drawn;
    }

    private static List<String> rig(String folder) {
        return List.of("lower", "upper", "left_upper_arm", "left_forearm", "left_hand", "right_upper_arm",
                "right_forearm", "right_hand").stream().map(part -> "collector 4 " + folder + "/" + part).toList();
    }

    private static void tickUntil(Host host, BooleanSupplier done) {
        for (int tick = 0; tick < 600 && !done.getAsBoolean(); tick++) {
            host.tick();
        }
        assertTrue(done.getAsBoolean());
    }

    private static <T extends Entity> T only(Host host, Class<T> type) {
        List<T> found = host.level.m_6443_(type, host.player.m_20191_().m_82400_(64.0), entity -> true);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** Solid ground from z -30 to 12; the player stands at 0.5 64 0.5 facing +z. */
    private static Host meadow() {
        Host host = Host.start(7);
        host.fill(new BlockPos(-10, 58, -30), new BlockPos(10, 62, 12), "dirt");
        host.fill(new BlockPos(-10, 63, -30), new BlockPos(10, 63, 12), "grass_block");
        host.teleport(0.5, 64, 0.5, 0, 0);
        return host;
    }
    /** A 5x5 plank room with its door in the south wall at 0 64 3 (and a chest if asked); the player faces the door. */
    private static Host doorRoom(boolean chest) {
        Host host = Host.start(1);
        host.fill(new BlockPos(-12, 56, -12), new BlockPos(12, 63, 12), "grass_block");
        host.fill(new BlockPos(-3, 64, -3), new BlockPos(3, 67, 3), "oak_planks");
        host.fill(new BlockPos(-2, 64, -2), new BlockPos(2, 66, 2), "air");
        host.setBlock(new BlockPos(0, 64, 3), "oak_door[facing=south]");
        if (chest) {
            host.setBlock(new BlockPos(-2, 64, -2), "chest");
        }
        host.teleport(0.5, 64, 0.5, 0, 0);
        return host;
    }

    @Test
    void aStalkingWatcherIsDrawnWholeAndARushingOneWithItsLimbsApart() {
        Host host = meadow();
        host.command("/palewatcher rush");
        PaleWatcherEntity watcher = only(host, PaleWatcherEntity.class);
        host.teleport(0.5, 64, 0.5, 180, 0);
        assertEquals(List.of(STALKING), frame(host));

        // Seen, it warns; once its 100-tick stalk is over and the player looks away, it rushes.
        host.tick();
        host.teleport(0.5, 64, 0.5, 0, 0);
        host.tick(101);
        assertEquals(PaleWatcherEntity.STATE_RUSHING, watcher.getWatcherState());
        host.teleport(0.5, 64, 0.5, 180, 0);
        assertEquals(List.of("pale_watcher 5968 pale_watcher_cutout"), frame(host));
    }

    @Test
    void aWindowPeekDrawsOnlyTheHeadUntilItHasDrawnBackBehindTheFrame() {
        Host host = Scenes.houseWithWindow();
        host.command("/palewatcher window");
        host.tick(20);
        assertEquals(List.of(HEAD), frame(host));

        // Looked away from, it draws its head back for 12 ticks, then hides for 10 before it goes.
        host.teleport(0.5, 64.0, 0.3, 90.0F, 0.0F);
        host.tick(12);
        host.teleport(0.5, 64.0, 0.3, -90.0F, 0.0F);
        assertEquals(List.of(HEAD), frame(host));
        host.tick();
        assertEquals(List.of(), frame(host));
    }

    @Test
    void aDoorReachDrawsTheArmAndHeadUntilTheyHaveDrawnBackOutOfTheDoor() {
        Host host = doorRoom(false);
        host.command("/palewatcher reach");
        // The arm is two segments and four fingers, each a double-sided quad of the black pixel.
        List<String> reaching = List.of("pale_watcher 48 black_pixel", HEAD);
        assertEquals(reaching, frame(host));

        // Looked away from after 20 ticks, arm and head draw back for 16 ticks, then it hides for 8 before it goes.
        host.tick(21);
        host.teleport(0.5, 64, 0.5, 180, 0);
        host.tick(16);
        host.teleport(0.5, 64, 0.5, 0, 0);
        assertEquals(reaching, frame(host));
        host.tick();
        assertEquals(List.of(), frame(host));
    }

    @Test
    void aCeilingWatcherIsDrawnAsItsCurledBodyItsArmsAndItsFace() {
        Host host = Host.start(3);
        host.fill(new BlockPos(-3, 63, -3), new BlockPos(3, 69, 3), "oak_planks");
        host.fill(new BlockPos(-2, 64, -2), new BlockPos(2, 68, 2), "air");
        host.teleport(0.5, 64, 0.5, 0, 0);
        host.command("/palewatcher ceiling");
        // It hangs from the roof in the corner behind the player, who turns to look up at it.
        host.teleport(0.5, 64, 0.5, 135, -30);
        // Three body quads, two curled arms and the hanging one, one face.
        assertEquals(List.of("ceiling_watcher 12 pale_watcher_cutout", "ceiling_watcher 12 pale_watcher_reach_arm",
                "ceiling_watcher 4 pale_watcher_face_peek"), frame(host));
    }

    @Test
    void theCollectorIsDrawnFromTheBackRigFromSevenTicksIntoItsTurnToLeave() {
        Host host = doorRoom(true);
        host.command("/collector visit");
        CollectorEntity collector = only(host, CollectorEntity.class);
        tickUntil(host, () -> collector.getCollectorPhase() == CollectorEntity.PHASE_TURNING
                && collector.getSceneTick() == 6);
        assertEquals(FRONT_RIG, frameLookingAt(host, collector));
        host.tick();
        assertEquals(BACK_RIG, frameLookingAt(host, collector));
        int[] leaving = {CollectorEntity.PHASE_LEAVING, CollectorEntity.PHASE_EXITING, CollectorEntity.PHASE_ESCAPING};
        for (int phase : leaving) {
            tickUntil(host, () -> collector.getCollectorPhase() == phase);
            assertEquals(BACK_RIG, frameLookingAt(host, collector));
        }
    }

    @Test
    void aForcedSceneIsDrawnWhereverThePlayerLooksWithin160Blocks() {
        Host host = Scenes.houseWithWindow();
        host.command("/palewatcher window");
        // Facing away from the watcher, which stands outside the pane at x 5.70.
        host.teleport(-145.0, 64.0, 0.5, 90.0F, 0.0F);
        assertEquals(List.of(HEAD), frame(host));
        host.teleport(-155.0, 64.0, 0.5, 90.0F, 0.0F);
        assertEquals(List.of(), frame(host));
    }

    @Test
    void anUnforcedWatcherIsDrawnWhileTheSpaceAroundItIsInViewWithin128Blocks() {
        Host host = meadow();
        host.command("/palewatcher rush");
        // It stands 14 blocks north: behind the player, then 70 degrees to the side, outside the view but for the
        // space beside and above it.
        assertEquals(List.of(), frame(host));
        host.teleport(0.5, 64, 0.5, 250, 0);
        assertEquals(List.of(STALKING), frame(host));
        // Beyond the 80 blocks its own size would allow, up to 128.
        host.teleport(0.5, 64, 105.0, 180, 0);
        assertEquals(List.of(STALKING), frame(host));
        host.teleport(0.5, 64, 120.0, 180, 0);
        assertEquals(List.of(), frame(host));
    }

    @Test
    void anInvisibleWatcherAndALookBehindWatcherAreNotDrawn() {
        Host host = doorRoom(false);
        // The walk-reach watcher waits invisible outside the shut door, in full view.
        host.command("/palewatcher walkreach");
        assertEquals(List.of(), frame(host));

        // The look-behind watcher stands right behind the player; the player turns round to it.
        host.command("/palewatcher lookbehind");
        host.teleport(0.5, 64, 0.5, 180, 0);
        assertEquals(List.of(), frame(host));
    }
}
