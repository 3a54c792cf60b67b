/*
 * Registers the operator /palewatcher subcommands that force a Pale Watcher scene near the calling
 * player for testing, plus commands that play a sound, send a broadcast or remove watchers. Most
 * scene commands first remove watchers around the player, then search nearby blocks for a spot
 * that fits the scene: a window, door, tree trunk, stone wall or open ground behind the player.
 * They then build a watcher, position it, hand it the scene through a force call and add it to the
 * level, with the look-behind scene running its call after the add. Searches score candidates and
 * keep the lowest, sharing block tests for hiding blocks, openings, clearance and house detection.
 * The class keeps no mutable state; the three records only carry a chosen scene from search to
 * spawn.
 */
package com.norvivex.palewatcher.event;

import com.norvivex.palewatcher.network.ModNetwork;
import com.norvivex.palewatcher.registry.ModEntities;
import com.norvivex.palewatcher.registry.ModSounds;
import com.norvivex.palewatcher.world.entity.PaleWatcherEntity;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Static-only holder subscribed to the Forge event bus under the palewatcher mod id, so the static
 * register method runs when commands are registered; the private constructor blocks instances.
 */
@Mod.EventBusSubscriber(modid = "palewatcher")
public final class PaleWatcherCommands {
    /**
     * Half-width of every clearance box built in isClearToHeight and also its vertical step, so
     * each box is 0.84 wide and consecutive boxes overlap by half their height.
     */
    private static final double COMMAND_BODY_RADIUS = 0.42D;
    /**
     * Height tested for a rush spawn: boxes are centered 0.42, 0.84 up to 2.94 above the feet
     * (seven boxes, reaching 3.36), because the next center, 3.36, exceeds 3.25.
     */
    private static final double COMMAND_BODY_HEIGHT = 3.25D;

    private PaleWatcherCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Builds one literal tree under palewatcher, usable only by sources passing the level-2
        // check in requires. Several literals are aliases: reach, door and doorreach share one
        // handler, as do walkreach and doorwalk, cavepeek and stonepeek, and bonesnap and
        // bonecrack. window and windowreach run the same scene and differ only in the reply text.
        // clear and clearall differ in radius, filter and whether the natural spawn schedule is
        // reset.
        event.getDispatcher().register(Commands.m_82127_("palewatcher")
                .requires(stack -> stack.m_6761_(2))
                .then(Commands.m_82127_("window")
                        .executes(ctx -> forceWindowPeek(ctx.getSource(), false)))
                .then(Commands.m_82127_("windowreach")
                        .executes(ctx -> forceWindowPeek(ctx.getSource(), true)))
                .then(Commands.m_82127_("reach")
                        .executes(ctx -> forceDoorReach(ctx.getSource())))
                .then(Commands.m_82127_("door")
                        .executes(ctx -> forceDoorReach(ctx.getSource())))
                .then(Commands.m_82127_("doorreach")
                        .executes(ctx -> forceDoorReach(ctx.getSource())))
                .then(Commands.m_82127_("walkreach")
                        .executes(ctx -> forceDoorWalkReach(ctx.getSource())))
                .then(Commands.m_82127_("doorwalk")
                        .executes(ctx -> forceDoorWalkReach(ctx.getSource())))
                .then(Commands.m_82127_("tree")
                        .executes(ctx -> forceTreeStalk(ctx.getSource())))
                .then(Commands.m_82127_("cavepeek")
                        .executes(ctx -> forceCavePeek(ctx.getSource())))
                .then(Commands.m_82127_("stonepeek")
                        .executes(ctx -> forceCavePeek(ctx.getSource())))
                .then(Commands.m_82127_("rush")
                        .executes(ctx -> forceRush(ctx.getSource())))
                .then(Commands.m_82127_("lookbehind")
                        .executes(ctx -> forceLookBehind(ctx.getSource())))
                .then(Commands.m_82127_("ceiling")
                        .executes(ctx -> forceCeilingWatcher(ctx.getSource())))
                .then(Commands.m_82127_("broadcast")
                        .executes(ctx -> forceEmergencyBroadcast(ctx.getSource())))
                .then(Commands.m_82127_("bonesnap")
                        .executes(ctx -> forceBoneSnap(ctx.getSource())))
                .then(Commands.m_82127_("bonecrack")
                        .executes(ctx -> forceBoneSnap(ctx.getSource())))
                .then(Commands.m_82127_("clear")
                        .executes(ctx -> clearForcedWatchers(ctx.getSource(), false)))
                .then(Commands.m_82127_("clearall")
                        .executes(ctx -> clearForcedWatchers(ctx.getSource(), true))));
    }

    /**
     * Plays the bone snap sound at the caller's block position, with 4.0 and 0.76 as the two float
     * arguments; no watcher is created or cleared, and the command always reports success.
     */
    private static int forceBoneSnap(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        player.m_284548_().m_5594_(null, player.m_20183_(), ModSounds.BONE_SNAP.get(), SoundSource.HOSTILE, 4.0F, 0.76F);
        source.m_288197_(() -> Component.m_237113_("Played the Pale Watcher bone snap."), false);
        return 1;
    }

    private static int forceEmergencyBroadcast(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // Sends the broadcast to this player only, with a variant drawn from the player's random
        // source using bound 4; nothing is spawned.
        ModNetwork.sendEmergencyBroadcast(player, player.m_217043_().m_188503_(4));
        source.m_288197_(() -> Component.m_237113_("Emergency transmission forced."), false);
        return 1;
    }

    /**
     * Removes earlier watchers within 128 blocks first, so repeated runs do not leave older ones
     * nearby. It then finds a window scene, builds the watcher, places it with windowPeekSpawn and
     * hands the scene over before adding it to the level. armReachScene only changes the reply
     * text; both paths spawn the same face peek.
     */
    private static int forceWindowPeek(CommandSourceStack source, boolean armReachScene) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ServerLevel level = player.m_284548_();
        clearForcedTestWatchers(level, player);

        WindowScene scene = findWindowScene(level, player);
        if (scene == null) {
            // Returning 0 with a failure message is the pattern every scene handler follows when a
            // search or step comes up empty.
            source.m_81352_(Component.m_237113_("No usable glass window or opening near you."));
            return 0;
        }

        PaleWatcherEntity watcher = createTestWatcher(level, player);
        if (watcher == null) {
            source.m_81352_(Component.m_237113_("Could not create Pale Watcher."));
            return 0;
        }

        Vec3 spawn = windowPeekSpawn(scene);
        // Yaw and pitch are passed as zero here; forceWindowFacePeek receives the stand, the
        // player's position, closeScare and mirrored to set up the scene.
        watcher.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, 0.0F, 0.0F);
        watcher.forceWindowFacePeek(scene.stand(), player.m_20182_(), scene.closeScare(), scene.mirrored());

        // The scene is set before the add; on a failed add the watcher stays unspawned and 0 is
        // returned.
        if (!level.m_7967_(watcher)) {
            source.m_81352_(Component.m_237113_("Pale Watcher was created, but Minecraft refused to add it to the world."));
            return 0;
        }

        String message = armReachScene
                ? "Forced Pale Watcher window face peek at " + scene.opening().m_123344_() + " (use /palewatcher doorreach for hands)"
                : "Forced Pale Watcher window peek at " + scene.opening().m_123344_();
        source.m_288197_(() -> Component.m_237113_(message), false);
        return 1;
    }

    /**
     * Same flow as the window peek, but built around the nearest door. The door is opened with the
     * watcher as the acting entity before forceDoorReachScene decides whether an outside spot
     * exists. When the scene refuses, the unspawned watcher gets m_146870_ and 0 is returned,
     * while the door stays in whatever state openDoorIfNeeded left it.
     */
    private static int forceDoorReach(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ServerLevel level = player.m_284548_();
        clearForcedTestWatchers(level, player);

        BlockPos doorPos = findNearestDoor(level, player);
        if (doorPos == null) {
            source.m_81352_(Component.m_237113_("No usable door near you. Try /palewatcher windowreach by a window instead."));
            return 0;
        }

        PaleWatcherEntity watcher = createTestWatcher(level, player);
        if (watcher == null) {
            source.m_81352_(Component.m_237113_("Could not create Pale Watcher."));
            return 0;
        }

        openDoorIfNeeded(level, doorPos, watcher);
        if (!watcher.forceDoorReachScene(level, doorPos, player)) {
            watcher.m_146870_();
            source.m_81352_(Component.m_237113_("Found a door, but no outside spot was clear enough for the reach scene."));
            return 0;
        }

        if (!level.m_7967_(watcher)) {
            source.m_81352_(Component.m_237113_("Pale Watcher was created, but Minecraft refused to add it to the world."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Forced Pale Watcher door reach at " + doorPos.m_123344_()), false);
        return 1;
    }

    /**
     * Walk variant of the door reach: it uses the same door search but never touches the door, and
     * lets forceDoorWalkReachScene choose the outside walking spot.
     */
    private static int forceDoorWalkReach(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ServerLevel level = player.m_284548_();
        clearForcedTestWatchers(level, player);

        BlockPos doorPos = findNearestDoor(level, player);
        if (doorPos == null) {
            source.m_81352_(Component.m_237113_("No usable door near you for walk reach."));
            return 0;
        }

        PaleWatcherEntity watcher = createTestWatcher(level, player);
        if (watcher == null) {
            source.m_81352_(Component.m_237113_("Could not create Pale Watcher."));
            return 0;
        }

        if (!watcher.forceDoorWalkReachScene(level, doorPos, player)) {
            watcher.m_146870_();
            source.m_81352_(Component.m_237113_("Found a door, but no outside walking spot was clear enough."));
            return 0;
        }

        if (!level.m_7967_(watcher)) {
            source.m_81352_(Component.m_237113_("Pale Watcher was created, but Minecraft refused to add it to the world."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Forced Pale Watcher walk-to-door reach at " + doorPos.m_123344_()), false);
        return 1;
    }

    /**
     * Unlike the other scene commands, this clears every watcher passing the m_6084_ filter within
     * 256 blocks and builds the watcher by hand instead of through createTestWatcher.
     */
    private static int forceTreeStalk(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ServerLevel level = player.m_284548_();
        clearAllWatchers(level, player);

        TreeScene scene = findTreeScene(level, player);
        if (scene == null) {
            source.m_81352_(Component.m_237113_("No usable tree trunk near you. Stand outside near a normal log tree and try again."));
            return 0;
        }

        PaleWatcherEntity watcher = ModEntities.PALE_WATCHER.get().m_20615_(level);
        if (watcher == null) {
            source.m_81352_(Component.m_237113_("Could not create Pale Watcher."));
            return 0;
        }

        // Differs from createTestWatcher in that m_20242_ and setIndoorStalker get false, and
        // m_146915_ and m_21557_ are not called at all.
        watcher.m_21530_();
        watcher.m_20242_(false);
        watcher.assignToPlayer(player);
        watcher.setTransientStalker(false);
        watcher.setBehindSpawn(false);
        watcher.setChaseMode(false);
        watcher.setIndoorStalker(false);
        // Places the watcher at the stand block's x and z plus 0.5, yawed toward the player's
        // position through yawTo.
        watcher.m_7678_(scene.stand().m_123341_() + 0.5D, scene.stand().m_123342_(), scene.stand().m_123343_() + 0.5D,
                yawTo(scene.stand(), player.m_20182_()), 0.0F);
        watcher.forceTreePeekScene(scene.stand(), player.m_20182_());

        if (!level.m_7967_(watcher)) {
            source.m_81352_(Component.m_237113_("Pale Watcher was created, but Minecraft refused to add it to the world."));
            return 0;
        }

        // Reports the trunk block, not the stand, so the message names the log the scene was built
        // on.
        source.m_288197_(() -> Component.m_237113_("Forced Pale Watcher tree stalk at log " + scene.trunk().m_123344_()), false);
        return 1;
    }

    /**
     * Finds a stone-type wall with a usable edge, places the watcher at the stand block's x and z
     * plus 0.5 facing the player, and passes the mirrored flag computed from the chosen edge.
     */
    private static int forceCavePeek(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ServerLevel level = player.m_284548_();
        clearForcedTestWatchers(level, player);

        CavePeekScene scene = findCavePeekScene(level, player);
        if (scene == null) {
            source.m_81352_(Component.m_237113_("No usable stone or cobblestone wall near you. Stand in a cave beside a solid wall and try again."));
            return 0;
        }

        PaleWatcherEntity watcher = createTestWatcher(level, player);
        if (watcher == null) {
            source.m_81352_(Component.m_237113_("Could not create Pale Watcher."));
            return 0;
        }

        watcher.m_7678_(scene.stand().m_123341_() + 0.5D, scene.stand().m_123342_(), scene.stand().m_123343_() + 0.5D,
                yawTo(scene.stand(), player.m_20182_()), 0.0F);
        watcher.forceCaveWallPeekScene(scene.stand(), player.m_20182_(), scene.mirrored());

        if (!level.m_7967_(watcher)) {
            source.m_81352_(Component.m_237113_("Pale Watcher was created, but Minecraft refused to add it to the world."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Forced Pale Watcher cave wall peek at " + scene.wall().m_123344_()), false);
        return 1;
    }

    private static int forceRush(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ServerLevel level = player.m_284548_();
        // The m_45527_ check at the player's block runs before anything is cleared, so a refused
        // rush leaves existing watchers in place.
        if (!level.m_45527_(player.m_20183_())) {
            source.m_81352_(Component.m_237113_("Rush testing only works outside."));
            return 0;
        }

        clearForcedTestWatchers(level, player);

        BlockPos spawnPos = findRushSpawn(level, player);
        if (spawnPos == null) {
            source.m_81352_(Component.m_237113_("No clear outdoor rush spawn found behind you."));
            return 0;
        }

        PaleWatcherEntity watcher = createTestWatcher(level, player);
        if (watcher == null) {
            source.m_81352_(Component.m_237113_("Could not create Pale Watcher."));
            return 0;
        }

        // Overrides the true that createTestWatcher passed to m_20242_, so the rush watcher
        // differs from the other test watchers in that setting.
        watcher.m_20242_(false);
        watcher.m_7678_(spawnPos.m_123341_() + 0.5D, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5D,
                yawTo(spawnPos, player.m_20182_()), 0.0F);
        watcher.forceRushScene(player);

        if (!level.m_7967_(watcher)) {
            source.m_81352_(Component.m_237113_("Pale Watcher was created, but Minecraft refused to add it to the world."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Forced Pale Watcher rush."), false);
        return 1;
    }

    /**
     * Places a watcher 1.65 blocks behind the player's flattened facing at the player's own
     * height. It adds the watcher first and only then calls forceLookBehindScene, the reverse of
     * the other handlers' order.
     */
    private static int forceLookBehind(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ServerLevel level = player.m_284548_();
        clearForcedTestWatchers(level, player);

        PaleWatcherEntity watcher = createTestWatcher(level, player);
        if (watcher == null) {
            source.m_81352_(Component.m_237113_("Could not create Pale Watcher."));
            return 0;
        }

        // Flattening drops the vertical part; looking straight up or down leaves a near-zero
        // vector, so +Z is used instead to keep normalization defined.
        Vec3 look = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        if (look.m_82556_() < 0.0001D) {
            look = new Vec3(0.0D, 0.0D, 1.0D);
        }
        look = look.m_82541_();
        // Example: facing +X with feet at (10, 64, 5) gives (8.35, 64, 5). The yaw is computed
        // from the block containing that point plus 0.5, not from the exact spot.
        Vec3 behindPos = player.m_20182_().m_82546_(look.m_82490_(1.65D));
        watcher.m_7678_(behindPos.f_82479_, player.m_20186_(), behindPos.f_82481_, yawTo(BlockPos.m_274446_(behindPos), player.m_20182_()), 0.0F);

        if (!level.m_7967_(watcher)) {
            source.m_81352_(Component.m_237113_("Pale Watcher was created, but Minecraft refused to add it to the world."));
            return 0;
        }

        watcher.forceLookBehindScene(player);
        source.m_288197_(() -> Component.m_237113_("Something is behind you."), false);
        return 1;
    }

    private static int forceCeilingWatcher(CommandSourceStack source) throws CommandSyntaxException {
        // Delegates entirely to CeilingWatcherEvents.spawnForPlayer with true as the second
        // argument; no clearing or watcher setup happens in this class.
        if (!CeilingWatcherEvents.spawnForPlayer(source.m_81375_(), true)) {
            source.m_81352_(Component.m_237113_("No safe ceiling scene found. Stand fully inside a room beneath a solid ceiling."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Something is holding onto the ceiling."), false);
        return 1;
    }

    /**
     * Searches rings 14, 16 up to 24 blocks behind the player's flattened look. Each ring tries
     * the center offset, then 3 and 6 blocks to either side. Each column is tried from 4 above to
     * 5 below the player's height, for at most 300 probes. The first candidate that passes
     * canStandAt and isBodyClear wins, so nearer rings, central offsets and higher spots are
     * preferred.
     */
    private static BlockPos findRushSpawn(ServerLevel level, ServerPlayer player) {
        Vec3 look = new Vec3(player.m_20154_().f_82479_, 0.0D, player.m_20154_().f_82481_);
        if (look.m_82556_() < 0.0001D) {
            look = new Vec3(0.0D, 0.0D, 1.0D);
        }
        look = look.m_82541_();
        // Side is the look turned a quarter turn in the horizontal plane: a look of (0, 0, 1)
        // gives (-1, 0, 0), so offset 3 moves 3 blocks toward -X.
        Vec3 side = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
        double[] sideOffsets = new double[]{0.0D, 3.0D, -3.0D, 6.0D, -6.0D};

        // Search behind the player, widening sideways, for a spot at least 10 blocks away
        for (double distance = 14.0D; distance <= 24.0D; distance += 2.0D) {
            for (double sideOffset : sideOffsets) {
                Vec3 probe = player.m_20182_()
                        .m_82546_(look.m_82490_(distance))
                        .m_82549_(side.m_82490_(sideOffset));
                // Columns start at the player's Y rather than the probe's, so ground height
                // changes are handled only by the dy sweep.
                BlockPos column = BlockPos.m_274561_(probe.f_82479_, player.m_20186_(), probe.f_82481_);

                for (int dy = 4; dy >= -5; dy--) {
                    BlockPos candidate = column.m_7918_(0, dy, 0);
                    // Per the comment above, 100 here stands for 10 blocks, so candidates nearer
                    // than that are skipped.
                    if (player.m_20238_(Vec3.m_82512_(candidate)) < 100.0D) {
                        continue;
                    }
                    if (PaleWatcherEntity.canStandAt(level, candidate)
                            && isBodyClear(level, candidate)) {
                        return candidate.m_7949_();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Shared setup for the test scenes. It builds a watcher from the registered type, returning
     * null if the type yields none, and assigns it to the player. It clears the transient,
     * behind-spawn and chase flags and marks it an indoor stalker. Callers still position it and
     * start a scene before adding it.
     */
    private static PaleWatcherEntity createTestWatcher(ServerLevel level, ServerPlayer player) {
        PaleWatcherEntity watcher = ModEntities.PALE_WATCHER.get().m_20615_(level);
        if (watcher == null) {
            return null;
        }

        watcher.m_21530_();
        watcher.m_146915_(false);
        watcher.m_20242_(true);
        watcher.assignToPlayer(player);
        watcher.setTransientStalker(false);
        watcher.setBehindSpawn(false);
        watcher.setChaseMode(false);
        watcher.setIndoorStalker(true);
        watcher.m_21557_(false);
        return watcher;
    }

    /**
     * clearall removes watchers passing m_6084_ within 256 blocks and resets the player's natural
     * spawn schedule; clear removes watchers within 128 blocks. The reply reports the count, and
     * the command returns 1 even when nothing was removed.
     */
    private static int clearForcedWatchers(CommandSourceStack source, boolean clearEveryone) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        int removed = clearEveryone
                ? clearAllWatchers(player.m_284548_(), player)
                : clearForcedTestWatchers(player.m_284548_(), player);
        if (clearEveryone) {
            PaleWatcherSpawner.resetNaturalSpawnSchedule(player);
        }
        String label = clearEveryone ? "Pale Watcher(s)" : "Pale Watcher test scene(s)";
        source.m_288197_(() -> Component.m_237113_("Cleared " + removed + " " + label + "."), false);
        return 1;
    }

    /**
     * Removes every Pale Watcher the level returns for the player's box inflated by 128, whatever
     * created it, and returns how many it found.
     */
    private static int clearForcedTestWatchers(ServerLevel level, ServerPlayer player) {
        AABB box = player.m_20191_().m_82400_(128.0D);
        List<PaleWatcherEntity> watchers = level.m_142425_(ModEntities.PALE_WATCHER.get(), box, watcher -> true);
        watchers.forEach(Entity::m_146870_);
        return watchers.size();
    }

    /**
     * Wider 256-block sweep restricted to watchers passing m_6084_; used by clearall and before a
     * tree stalk.
     */
    private static int clearAllWatchers(ServerLevel level, ServerPlayer player) {
        AABB box = player.m_20191_().m_82400_(256.0D);
        List<PaleWatcherEntity> watchers = level.m_142425_(ModEntities.PALE_WATCHER.get(), box, LivingEntity::m_6084_);
        watchers.forEach(Entity::m_146870_);
        return watchers.size();
    }

    /**
     * Prefers a window the player is aiming at. Otherwise it scans x and z within 20 and y from 5
     * below to 8 above (23,534 positions) and keeps the scene with the lowest scoreWindowStand. In
     * a house-like indoor spot each opening gets one indoor attempt; elsewhere, every horizontal
     * side is tried in preference order.
     */
    private static WindowScene findWindowScene(ServerLevel level, ServerPlayer player) {
        WindowScene aimed = findAimedWindowScene(level, player);
        if (aimed != null) {
            return aimed;
        }

        BlockPos origin = player.m_20183_();
        WindowScene best = null;
        double bestScore = Double.MAX_VALUE;
        boolean houseLikeIndoor = isHouseLikeIndoor(level, player);

        for (BlockPos candidate : BlockPos.m_121940_(origin.m_7918_(-20, -5, -20), origin.m_7918_(20, 8, 20))) {
            // The bounds on m_123331_ drop the player's own block and anything farther than 25
            // blocks, trimming the corners of the box.
            if (candidate.m_123331_(origin) < 1.0D || candidate.m_123331_(origin) > 625.0D) {
                continue;
            }
            if (!isWindowOpeningBlock(level, candidate)) {
                continue;
            }

            // Facing points from the opening toward the player, so its opposite, the side away
            // from the player, serves as the fallback when no exterior side is detected.
            Direction facing = Direction.m_122366_(
                    player.m_20185_() - (candidate.m_123341_() + 0.5D),
                    0.0D,
                    player.m_20189_() - (candidate.m_123343_() + 0.5D)
            );
            // Keeps the fallback horizontal in case m_122366_ yields a vertical direction.
            if (!facing.m_122434_().m_122479_()) {
                facing = Direction.NORTH;
            }

            // A null result means findWindowExteriorSide found no clear winner.
            Direction exteriorSide = findWindowExteriorSide(level, candidate);
            Direction fallbackSide = facing.m_122424_();
            // Indoors, only the detected exterior side or the away-from-player fallback is tried,
            // and the loop moves on without trying the other sides.
            if (houseLikeIndoor) {
                WindowScene indoorCandidate = createIndoorWindowScene(level, player, candidate,
                        exteriorSide != null ? exteriorSide : fallbackSide, false, false);
                if (indoorCandidate != null) {
                    double score = scoreWindowStand(player, candidate, indoorCandidate.stand());
                    if (score < bestScore) {
                        bestScore = score;
                        best = indoorCandidate;
                    }
                }
                continue;
            }

            // Sides are listed once each: exterior first, then the away side, then the remaining
            // horizontals. Scores are compared strictly, so an equal later score never replaces an
            // earlier one.
            List<Direction> candidateSides = new ArrayList<>();
            if (exteriorSide != null) {
                candidateSides.add(exteriorSide);
            }
            if (!candidateSides.contains(fallbackSide)) {
                candidateSides.add(fallbackSide);
            }
            for (Direction side : Direction.Plane.HORIZONTAL) {
                if (!candidateSides.contains(side)) {
                    candidateSides.add(side);
                }
            }

            for (Direction side : candidateSides) {
                WindowScene candidateScene = buildWindowScene(level, player, candidate, side, false, false);
                if (candidateScene == null) {
                    continue;
                }
                double score = scoreWindowStand(player, candidate, candidateScene.stand());
                if (score < bestScore) {
                    bestScore = score;
                    best = candidateScene;
                }
            }
        }

        return best;
    }

    /**
     * Casts a 10-block ray from the eye with ClipContext.Block.COLLIDER and
     * ClipContext.Fluid.NONE. The hit block is used if it is a window opening; otherwise a window
     * block beside it is used. The first side in preference order that yields a scene is returned
     * without scoring.
     */
    private static WindowScene findAimedWindowScene(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        Vec3 end = eye.m_82549_(look.m_82541_().m_82490_(10.0D));
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return null;
        }

        BlockPos opening = hit.m_82425_();
        if (!isWindowOpeningBlock(level, opening)) {
            opening = findWindowOpeningBesideHit(level, opening);
        }
        if (opening == null) {
            return null;
        }

        Direction side = hit.m_82434_();
        // A hit on a top or bottom face gives a vertical side, so the side is recomputed as the
        // direction from the opening toward the player, with NORTH as the last fallback.
        if (!side.m_122434_().m_122479_()) {
            side = Direction.m_122366_(
                    player.m_20185_() - (opening.m_123341_() + 0.5D),
                    0.0D,
                    player.m_20189_() - (opening.m_123343_() + 0.5D)
            );
        }
        if (!side.m_122434_().m_122479_()) {
            side = Direction.NORTH;
        }

        // closeScare is true when the eye lies within 2.75 of the opening's m_82512_ point; for
        // example, an eye 2.0 away qualifies and 3.0 away does not.
        boolean closeScare = player.m_146892_().m_82554_(Vec3.m_82512_(opening)) <= 2.75D;
        boolean houseLikeIndoor = isHouseLikeIndoor(level, player);
        Direction exteriorSide = findWindowExteriorSide(level, opening);
        // The side opposite the hit face points away from the player, toward the wall's far side.
        Direction fallbackSide = side.m_122424_();
        if (houseLikeIndoor) {
            return createIndoorWindowScene(level, player, opening, exteriorSide != null ? exteriorSide : fallbackSide, closeScare, true);
        }

        List<Direction> candidateSides = new ArrayList<>();
        if (exteriorSide != null) {
            candidateSides.add(exteriorSide);
        }
        if (!candidateSides.contains(fallbackSide)) {
            candidateSides.add(fallbackSide);
        }
        for (Direction candidateSide : Direction.Plane.HORIZONTAL) {
            if (!candidateSides.contains(candidateSide)) {
                candidateSides.add(candidateSide);
            }
        }

        for (Direction candidateSide : candidateSides) {
            WindowScene scene = buildWindowScene(level, player, opening, candidateSide, closeScare, true);
            if (scene != null) {
                return scene;
            }
        }

        return null;
    }

    /**
     * Indoor strategy chain: forced exterior placement first, then the legacy stand outside the
     * opening, then a stand beside a frame block; the first non-null scene wins.
     */
    private static WindowScene createIndoorWindowScene(ServerLevel level, ServerPlayer player, BlockPos opening,
                                                       Direction exteriorSide, boolean closeScare, boolean aimed) {
        WindowScene forcedExteriorScene = createForcedExteriorWindowScene(level, player, opening, exteriorSide, closeScare);
        if (forcedExteriorScene != null) {
            return forcedExteriorScene;
        }

        WindowScene legacyScene = createLegacyWindowScene(level, player, opening, exteriorSide, closeScare, aimed);
        if (legacyScene != null) {
            return legacyScene;
        }

        return createFrameAnchoredWindowScene(level, player, opening, exteriorSide, closeScare, aimed);
    }

    /**
     * Requires a solid frame beside the opening on one of the two frame sides, trying the side
     * chooseWindowFrameSide prefers first. The stand is searched in the column just outside the
     * opening with only canStandAt and isPeekClear. It therefore skips the hide-block and
     * sight-line tests the other strategies apply, and the scene is marked as legacy placement.
     */
    private static WindowScene createForcedExteriorWindowScene(ServerLevel level, ServerPlayer player, BlockPos opening,
                                                               Direction exteriorSide, boolean closeScare) {
        if (!exteriorSide.m_122434_().m_122479_()) {
            return null;
        }

        Direction firstFrameSide = exteriorSide.m_122428_();
        Direction secondFrameSide = exteriorSide.m_122427_();
        Direction chosenFrameSide = chooseWindowFrameSide(level, player, opening, exteriorSide, firstFrameSide, secondFrameSide);

        BlockPos frame = findSolidWindowFrame(level, opening, chosenFrameSide);
        if (frame == null) {
            chosenFrameSide = chosenFrameSide == firstFrameSide ? secondFrameSide : firstFrameSide;
            frame = findSolidWindowFrame(level, opening, chosenFrameSide);
        }
        if (frame == null) {
            return null;
        }

        BlockPos stand = findForcedExteriorStand(level, opening.m_121945_(exteriorSide));
        if (stand == null || !isStandOnWindowExteriorSide(opening, stand, exteriorSide)) {
            return null;
        }

        boolean mirrored = windowPeekMirrored(level, opening, stand, player.m_20182_());
        return new WindowScene(opening.m_7949_(), stand.m_7949_(), frame.m_7949_(), exteriorSide, chosenFrameSide, closeScare, mirrored, true);
    }

    /**
     * Tries 2 below, 1 below, then level with the base, returning the lowest spot that fits.
     */
    private static BlockPos findForcedExteriorStand(ServerLevel level, BlockPos base) {
        for (int dy = -2; dy <= 0; dy++) {
            BlockPos candidate = base.m_7918_(0, dy, 0);
            if (PaleWatcherEntity.canStandAt(level, candidate) && isPeekClear(level, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Outside scenes first let findBestEdgeOpening move the opening along the wall, keeping the
     * original when nothing qualifies. They then try the legacy stand and the frame-anchored stand
     * at that opening.
     */
    private static WindowScene buildWindowScene(ServerLevel level, ServerPlayer player, BlockPos opening,
                                                Direction side, boolean closeScare, boolean aimed) {
        BlockPos resolvedOpening = opening;
        BlockPos edgeOpening = findBestEdgeOpening(level, player, opening, side);
        if (edgeOpening != null) {
            resolvedOpening = edgeOpening;
        }

        WindowScene legacyScene = createLegacyWindowScene(level, player, resolvedOpening, side, closeScare, aimed);
        if (legacyScene != null) {
            return legacyScene;
        }

        return createFrameAnchoredWindowScene(level, player, resolvedOpening, side, closeScare, aimed);
    }

    /**
     * Tries the preferred frame side, then the other; null when the side is vertical or neither
     * frame yields a stand.
     */
    private static WindowScene createFrameAnchoredWindowScene(ServerLevel level, ServerPlayer player, BlockPos opening,
                                                              Direction side, boolean closeScare, boolean aimed) {
        if (!side.m_122434_().m_122479_()) {
            return null;
        }

        Direction firstFrameSide = side.m_122428_();
        Direction secondFrameSide = side.m_122427_();
        Direction chosenFrameSide = chooseWindowFrameSide(level, player, opening, side, firstFrameSide, secondFrameSide);

        WindowScene preferred = createFrameAnchoredWindowSceneOnSide(level, player, opening, side, chosenFrameSide, closeScare, aimed);
        if (preferred != null) {
            return preferred;
        }

        Direction otherFrameSide = chosenFrameSide == firstFrameSide ? secondFrameSide : firstFrameSide;
        return createFrameAnchoredWindowSceneOnSide(level, player, opening, side, otherFrameSide, closeScare, aimed);
    }

    /**
     * When exactly one side has a solid frame, that side is returned. With both, a player looking
     * along the wall gets the frame nearer the eye. Otherwise, including when neither side has a
     * frame, the side whose neighbour of the opening lies closer to the look ray wins, with ties
     * going to the first side.
     */
    private static Direction chooseWindowFrameSide(ServerLevel level, ServerPlayer player, BlockPos opening,
                                                   Direction side, Direction firstFrameSide, Direction secondFrameSide) {
        BlockPos firstFrame = findSolidWindowFrame(level, opening, firstFrameSide);
        BlockPos secondFrame = findSolidWindowFrame(level, opening, secondFrameSide);
        if (firstFrame == null && secondFrame != null) {
            return secondFrameSide;
        }
        if (secondFrame == null && firstFrame != null) {
            return firstFrameSide;
        }

        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 wallAxis = Vec3.m_82528_(side.m_122436_());
        // The dot is taken against the side's own direction vector, so values below 0.48 mean the
        // look runs mostly parallel to the wall face. Example: side +X with a look of (0.3, 0,
        // 0.95) gives 0.3 and counts as along the wall; (0.8, 0, 0.6) gives 0.8 and does not.
        boolean playerLookingAlongWall = Math.abs(look.f_82479_ * wallAxis.f_82479_ + look.f_82481_ * wallAxis.f_82481_) < 0.48D;

        if (playerLookingAlongWall && firstFrame != null && secondFrame != null) {
            return eye.m_82557_(Vec3.m_82512_(firstFrame)) <= eye.m_82557_(Vec3.m_82512_(secondFrame))
                    ? firstFrameSide
                    : secondFrameSide;
        }

        double firstScore = openingRayScore(eye, look, opening.m_121945_(firstFrameSide));
        double secondScore = openingRayScore(eye, look, opening.m_121945_(secondFrameSide));
        return firstScore <= secondScore ? firstFrameSide : secondFrameSide;
    }

    /**
     * Anchors the stand beside the frame block rather than the opening: the base is the frame's
     * neighbour on the watcher side, searched up to 2 blocks down. The stand must still lie on the
     * watcher side of the opening, and the scene is marked non-legacy.
     */
    private static WindowScene createFrameAnchoredWindowSceneOnSide(ServerLevel level, ServerPlayer player, BlockPos opening,
                                                                    Direction side, Direction chosenFrameSide,
                                                                    boolean closeScare, boolean aimed) {
        BlockPos frame = findSolidWindowFrame(level, opening, chosenFrameSide);
        if (frame == null) {
            return null;
        }

        BlockPos standBase = frame.m_121945_(side);
        BlockPos stand = findWindowFrameStand(level, player, standBase, aimed);
        if (stand == null) {
            return null;
        }

        if (!isStandOnWindowExteriorSide(opening, stand, side)) {
            return null;
        }

        boolean mirrored = windowPeekMirrored(level, opening, stand, player.m_20182_());
        return new WindowScene(opening.m_7949_(), stand.m_7949_(), frame.m_7949_(), side, chosenFrameSide, closeScare, mirrored, false);
    }

    /**
     * Looks for a stand in the column directly outside the opening, then picks a frame side.
     * Unlike the other strategies, a missing solid frame does not fail the scene: the block beside
     * the opening on the chosen side is stored instead, so frame is never null here.
     */
    private static WindowScene createLegacyWindowScene(ServerLevel level, ServerPlayer player, BlockPos opening,
                                                       Direction side, boolean closeScare, boolean aimed) {
        if (!side.m_122434_().m_122479_()) {
            return null;
        }

        BlockPos standBase = opening.m_121945_(side);
        BlockPos stand = findWindowStand(level, player, opening, standBase, aimed);
        if (stand == null) {
            return null;
        }

        if (!isStandOnWindowExteriorSide(opening, stand, side)) {
            return null;
        }

        Direction firstFrameSide = side.m_122428_();
        Direction secondFrameSide = side.m_122427_();
        Direction chosenFrameSide = chooseWindowFrameSide(level, player, opening, side, firstFrameSide, secondFrameSide);
        BlockPos frame = findSolidWindowFrame(level, opening, chosenFrameSide);
        if (frame == null) {
            chosenFrameSide = chosenFrameSide == firstFrameSide ? secondFrameSide : firstFrameSide;
            frame = findSolidWindowFrame(level, opening, chosenFrameSide);
        }
        if (frame == null) {
            frame = opening.m_121945_(chosenFrameSide);
        }
        boolean mirrored = windowPeekMirrored(level, opening, stand, player.m_20182_());
        return new WindowScene(opening.m_7949_(), stand.m_7949_(), frame.m_7949_(), side, chosenFrameSide, closeScare, mirrored, true);
    }

    // Nudges the spawn out along the watcher side and back behind the frame edge
    private static Vec3 windowPeekSpawn(WindowScene scene) {
        // Legacy scenes push farther, 0.20 out and 0.24 back, versus 0.16 and 0.16. Example:
        // legacy stand (10, 64, 5), watcher side +X, frame side -Z and opening at y 65 give x
        // 10.70, z 5.74, y 64.45.
        double alongWatcherSide = scene.legacyPlacement() ? 0.20D : 0.16D;
        double alongFrame = scene.legacyPlacement() ? 0.24D : 0.16D;
        double x = scene.stand().m_123341_() + 0.5D
                + scene.watcherSide().m_122429_() * alongWatcherSide
                - scene.frameSide().m_122429_() * alongFrame;
        double z = scene.stand().m_123343_() + 0.5D
                + scene.watcherSide().m_122431_() * alongWatcherSide
                - scene.frameSide().m_122431_() * alongFrame;
        // Height follows the opening, not the stand, so the spawn sits 0.55 below the opening
        // block's y whatever level the stand was found at.
        double y = scene.opening().m_123342_() - 0.55D;
        return new Vec3(x, y, z);
    }

    /**
     * Projects the stand's block offset onto the side's x and z steps. Example: opening (0, 64, 0)
     * with side +X accepts stand (1, 63, 2), which gives 1, and rejects stand (0, 63, 2), which
     * gives 0.
     */
    private static boolean isStandOnWindowExteriorSide(BlockPos opening, BlockPos stand, Direction exteriorSide) {
        int dx = stand.m_123341_() - opening.m_123341_();
        int dz = stand.m_123343_() - opening.m_123343_();
        return dx * exteriorSide.m_122429_() + dz * exteriorSide.m_122431_() > 0;
    }

    /**
     * Scores all four horizontal sides and keeps the first on ties. The winner is returned only if
     * it reaches 3 and either its opposite looks interior or it leads the opposite by at least 2.
     * Otherwise null tells callers to use their fallback side.
     */
    private static Direction findWindowExteriorSide(ServerLevel level, BlockPos opening) {
        Direction bestSide = null;
        int bestScore = Integer.MIN_VALUE;

        for (Direction side : Direction.Plane.HORIZONTAL) {
            int score = scoreWindowExteriorSide(level, opening, side);
            if (score > bestScore) {
                bestScore = score;
                bestSide = side;
            }
        }

        if (bestSide == null) {
            return null;
        }

        int oppositeScore = scoreWindowExteriorSide(level, opening, bestSide.m_122424_());
        boolean oppositeIsInterior = isWindowInteriorSide(level, opening, bestSide.m_122424_());
        // Example: a best of 11 against an opposite of 10 passes only when the opposite is
        // interior; 11 against 9 passes outright.
        return bestScore >= 3 && (oppositeIsInterior || bestScore - oppositeScore >= 2) ? bestSide : null;
    }

    /**
     * A side is interior if the block just beyond it, or the one below that, is an enclosed stand.
     * It also counts as interior if neither that block nor the one two above passes m_45527_ and
     * house structure surrounds it.
     */
    private static boolean isWindowInteriorSide(ServerLevel level, BlockPos opening, Direction side) {
        BlockPos outside = opening.m_121945_(side);
        if (isEnclosedInteriorStand(level, outside) || isEnclosedInteriorStand(level, outside.m_7495_())) {
            return true;
        }

        return !level.m_45527_(outside)
                && !level.m_45527_(outside.m_6630_(2))
                && hasHouseStructureNear(level, outside);
    }

    /**
     * Points: +6 when the outside block or one or two above passes m_45527_, +3 for an open
     * three-high column, and -9 when that side is interior. It adds +2 when neither the outside
     * block nor the one below has house structure, and subtracts one per solid neighbour. Example:
     * an open yard scores 6 + 3 + 2 = 11; a walled indoor corner with an open column and two
     * neighbours scores 3 - 9 - 2 = -8.
     */
    private static int scoreWindowExteriorSide(ServerLevel level, BlockPos opening, Direction side) {
        BlockPos outside = opening.m_121945_(side);
        BlockPos belowOutside = outside.m_7495_();
        int score = 0;

        if (level.m_45527_(outside) || level.m_45527_(outside.m_7494_()) || level.m_45527_(outside.m_6630_(2))) {
            score += 6;
        }
        if (isOpenPeekColumn(level, outside)) {
            score += 3;
        }
        if (isWindowInteriorSide(level, opening, side)) {
            score -= 9;
        }
        if (!hasHouseStructureNear(level, outside) && !hasHouseStructureNear(level, belowOutside)) {
            score += 2;
        }
        score -= adjacentWallCount(level, outside);

        return score;
    }

    /**
     * Checks the base and the two blocks above; blocks passing m_60795_ and opening blocks pass,
     * and any other block passes only when its m_60812_ shape passes m_83281_.
     */
    private static boolean isOpenPeekColumn(ServerLevel level, BlockPos base) {
        for (int dy = 0; dy <= 2; dy++) {
            BlockPos pos = base.m_6630_(dy);
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || isOpeningBlock(state)) {
                continue;
            }
            if (!state.m_60812_(level, pos).m_83281_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts horizontal neighbours that are solid hide blocks, from 0 to 4.
     */
    private static int adjacentWallCount(ServerLevel level, BlockPos pos) {
        int count = 0;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos neighbor = pos.m_121945_(side);
            if (isSolidOpaqueHideBlock(level, neighbor, level.m_8055_(neighbor))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Checks beside the opening on that side at the same height, then one below, then one above.
     * The first solid hide block is the frame, so a lower frame wins over an upper one.
     */
    private static BlockPos findSolidWindowFrame(ServerLevel level, BlockPos opening, Direction side) {
        BlockPos middle = opening.m_121945_(side);
        if (isSolidWindowEdge(level, middle)) {
            return middle;
        }

        BlockPos below = middle.m_7495_();
        if (isSolidWindowEdge(level, below)) {
            return below;
        }

        BlockPos above = middle.m_7494_();
        if (isSolidWindowEdge(level, above)) {
            return above;
        }

        return null;
    }

    /**
     * Derives mirrored from the opening's two sides across the stand-to-eye direction. That
     * direction is turned a quarter turn, so an eye due +X of the stand gives (0, 0, 1). If
     * exactly one side has a solid edge, mirrored is true when it is the turned side. Otherwise it
     * is true when the turned side's neighbour lies nearer the eye. An eye straight above the
     * stand returns false.
     */
    private static boolean windowPeekMirrored(ServerLevel level, BlockPos opening, BlockPos stand, Vec3 eye) {
        Vec3 standCenter = Vec3.m_82512_(stand);
        Vec3 away = new Vec3(eye.f_82479_ - standCenter.f_82479_, 0.0D, eye.f_82481_ - standCenter.f_82481_);
        if (away.m_82556_() < 0.0001D) {
            return false;
        }
        away = away.m_82541_();
        Direction perpendicular = Direction.m_122366_(-away.f_82481_, 0.0D, away.f_82479_);
        if (!perpendicular.m_122434_().m_122479_()) {
            return false;
        }

        Direction opposite = perpendicular.m_122424_();
        boolean perpendicularSolid = hasSolidWindowEdgeOnSide(level, opening, perpendicular);
        boolean oppositeSolid = hasSolidWindowEdgeOnSide(level, opening, opposite);
        if (perpendicularSolid != oppositeSolid) {
            return perpendicularSolid;
        }
        return Vec3.m_82512_(opening.m_121945_(perpendicular)).m_82557_(eye)
                < Vec3.m_82512_(opening.m_121945_(opposite)).m_82557_(eye);
    }

    /**
     * A solid edge on a side means a solid hide block at the neighbour on that side, one below it
     * or one above it.
     */
    private static boolean hasSolidWindowEdgeOnSide(ServerLevel level, BlockPos opening, Direction side) {
        return isSolidWindowEdge(level, opening.m_121945_(side))
                || isSolidWindowEdge(level, opening.m_121945_(side).m_7495_())
                || isSolidWindowEdge(level, opening.m_121945_(side).m_7494_());
    }

    /**
     * Returns the first window opening among the hit block's horizontal neighbours at one below,
     * level and one above, in direction order and then height order.
     */
    private static BlockPos findWindowOpeningBesideHit(ServerLevel level, BlockPos hit) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            for (int dy = -1; dy <= 1; dy++) {
                BlockPos candidate = hit.m_121945_(side).m_6630_(dy);
                if (isWindowOpeningBlock(level, candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * UP with offset 0 tests only the clicked block itself; each wall direction then walks 1 to 5
     * blocks and stops at the first non-window block, so only contiguous runs count. An opening
     * qualifies only with a solid frame beside it relative to its outside block. The lowest ray
     * distance plus 0.08 per block from the eye wins, and null leaves the caller on the clicked
     * block.
     */
    private static BlockPos findBestEdgeOpening(ServerLevel level, ServerPlayer player, BlockPos clicked, Direction wallSide) {
        Direction firstEdge = wallSide.m_122428_();
        Direction secondEdge = wallSide.m_122427_();
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();

        BlockPos bestOpening = null;
        double bestScore = Double.MAX_VALUE;

        for (Direction searchSide : new Direction[]{Direction.UP, firstEdge, secondEdge}) {
            int minimumOffset = searchSide == Direction.UP ? 0 : 1;
            int maximumOffset = searchSide == Direction.UP ? 0 : 5;
            for (int offset = minimumOffset; offset <= maximumOffset; offset++) {
                BlockPos opening = clicked.m_5484_(searchSide, offset);
                if (!isWindowOpeningBlock(level, opening)) {
                    // Example: window blocks at offsets 1 and 2 with wall at 3 test offsets 1 and
                    // 2, then stop.
                    break;
                }

                BlockPos wallBackedOutside = opening.m_121945_(wallSide);
                if (!hasSolidHideBlockAdjacentToOpening(level, opening, wallBackedOutside)) {
                    continue;
                }

                double score = openingRayScore(eye, look, opening)
                        + eye.m_82554_(Vec3.m_82512_(opening)) * 0.08D;
                if (score < bestScore) {
                    bestScore = score;
                    bestOpening = opening;
                }
            }
        }

        return bestOpening;
    }

    // Distance from the block center to the closest point on the forward look ray
    private static double openingRayScore(Vec3 eye, Vec3 look, BlockPos opening) {
        Vec3 openingCenter = Vec3.m_82512_(opening);
        // Clamping at zero makes points behind the eye measure straight to the eye. Example: eye
        // at origin looking +X scores 4 for point (3, 4, 0) and 5 for (-3, 4, 0).
        double along = Math.max(0.0D, openingCenter.m_82546_(eye).m_82526_(look));
        Vec3 closest = eye.m_82549_(look.m_82490_(along));
        return openingCenter.m_82554_(closest);
    }

    /**
     * Scans x and z within 26 and y from 4 below to 8 above for trunks 3 to 30 blocks away (bounds
     * 9 and 900 on m_123331_). It tries a stand on each horizontal side and keeps the lowest
     * score, with ties keeping the first.
     */
    private static TreeScene findTreeScene(ServerLevel level, ServerPlayer player) {
        BlockPos origin = player.m_20183_();
        TreeScene best = null;
        double bestScore = Double.MAX_VALUE;

        for (BlockPos candidate : BlockPos.m_121940_(origin.m_7918_(-26, -4, -26), origin.m_7918_(26, 8, 26))) {
            if (candidate.m_123331_(origin) < 9.0D || candidate.m_123331_(origin) > 900.0D) {
                continue;
            }
            if (!isNaturalTreeTrunk(level, candidate)) {
                continue;
            }

            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos stand = candidate.m_121945_(side);
                if (!isGoodTreeStand(level, player, stand)) {
                    continue;
                }

                // The score prefers stands about 8 blocks out, a trunk near the line between
                // player and stand (weight 6), matching height (1.2 per block) and a trunk in
                // front of the eye (up to 5). Example: stand 8 blocks away, occlusion 0.3, same
                // height and trunk dead ahead scores 1.8.
                double score = Math.abs(Vec3.m_82512_(stand).m_82554_(player.m_20182_()) - 8.0D)
                        + treeOcclusionScore(player.m_20182_(), candidate, stand) * 6.0D
                        + Math.abs(stand.m_123342_() - player.m_146904_()) * 1.2D
                        + (1.0D - Math.max(0.0D, lookDot(player, Vec3.m_82512_(candidate)))) * 5.0D;
                if (score < bestScore) {
                    bestScore = score;
                    best = new TreeScene(candidate.m_7949_(), stand.m_7949_());
                }
            }
        }

        return best;
    }

    /**
     * Scans x and z within 24 and y from 8 below to 9 above for wall bases. It then tests each
     * horizontal neighbour as a stand with m_20238_ between 4 and 625, standing room, 1.35
     * clearance and a usable edge. Stands whose occlusion reaches 0.92 are skipped, and the lowest
     * score wins.
     */
    private static CavePeekScene findCavePeekScene(ServerLevel level, ServerPlayer player) {
        BlockPos origin = player.m_20183_();
        CavePeekScene best = null;
        double bestScore = Double.MAX_VALUE;

        for (BlockPos wall : BlockPos.m_121940_(origin.m_7918_(-24, -8, -24), origin.m_7918_(24, 9, 24))) {
            if (!isTallCaveWall(level, wall)) {
                continue;
            }

            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos stand = wall.m_121945_(side);
                double distanceSq = player.m_20238_(Vec3.m_82512_(stand));
                if (distanceSq < 4.0D || distanceSq > 625.0D) {
                    continue;
                }
                if (!PaleWatcherEntity.canStandAt(level, stand) || !isPeekClear(level, stand)) {
                    continue;
                }

                Direction peekSide = chooseCavePeekEdge(level, wall, stand, player.m_20182_());
                if (peekSide == null) {
                    continue;
                }
                // The wall block takes the trunk's place, so the same segment-distance measure
                // rewards walls lying between player and stand.
                if (treeOcclusionScore(player.m_20182_(), wall, stand) >= 0.92D) {
                    continue;
                }

                // Example: a stand 9 blocks away with occlusion 0.5, the wall straight ahead and
                // the same height scores 3.5; a wall behind the player adds 4 more.
                double score = Math.abs(Math.sqrt(distanceSq) - 9.0D)
                        + treeOcclusionScore(player.m_20182_(), wall, stand) * 7.0D
                        + (1.0D - Math.max(0.0D, lookDot(player, Vec3.m_82512_(wall)))) * 4.0D
                        + Math.abs(stand.m_123342_() - player.m_146904_()) * 1.4D;
                if (score < bestScore) {
                    bestScore = score;
                    Direction facing = Direction.m_122366_(
                            player.m_20185_() - (stand.m_123341_() + 0.5D),
                            0.0D,
                            player.m_20189_() - (stand.m_123343_() + 0.5D)
                    );
                    // mirrored is true when the facing toward the player is horizontal and the
                    // chosen edge is not facing.m_122427_(); it is computed only when this stand
                    // beats the best so far.
                    boolean mirrored = facing.m_122434_().m_122479_() && peekSide != facing.m_122427_();
                    best = new CavePeekScene(wall.m_7949_(), stand.m_7949_(), mirrored);
                }
            }
        }

        return best;
    }

    /**
     * The direction from stand to wall gives the wall face, and the two edges come from m_122427_
     * and its opposite. An edge is usable when the blocks beside the wall on that side, one and
     * two above the wall base, have an m_60812_ shape passing m_83281_. With both usable the edge
     * nearer the eye wins, ties going to the first; null when neither is usable.
     */
    private static Direction chooseCavePeekEdge(ServerLevel level, BlockPos wall, BlockPos stand, Vec3 eye) {
        Direction wallSide = Direction.m_122366_(
                wall.m_123341_() - stand.m_123341_(),
                0.0D,
                wall.m_123343_() - stand.m_123343_()
        );
        if (!wallSide.m_122434_().m_122479_()) {
            return null;
        }

        Direction firstEdge = wallSide.m_122427_();
        Direction secondEdge = firstEdge.m_122424_();
        boolean firstClear = isCavePeekEdgeClear(level, wall, stand, firstEdge);
        boolean secondClear = isCavePeekEdgeClear(level, wall, stand, secondEdge);

        if (firstClear && secondClear) {
            return Vec3.m_82512_(wall.m_121945_(firstEdge)).m_82557_(eye)
                    <= Vec3.m_82512_(wall.m_121945_(secondEdge)).m_82557_(eye)
                            ? firstEdge
                            : secondEdge;
        }
        return firstClear ? firstEdge : (secondClear ? secondEdge : null);
    }

    private static boolean isCavePeekEdgeClear(ServerLevel level, BlockPos wall, BlockPos stand, Direction edge) {
        for (int h = 1; h <= 2; h++) {
            BlockPos corner = wall.m_121945_(edge).m_6630_(h);
            if (!level.m_8055_(corner).m_60812_(level, corner).m_83281_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires the base and the two blocks above to be solid hide blocks. At least one of the
     * three must also carry the BlockTags.f_13061_ tag or be one of the six listed blocks. The
     * first non-solid block returns false at once.
     */
    private static boolean isTallCaveWall(ServerLevel level, BlockPos base) {
        boolean caveConfirmation = false;
        for (int dy = 0; dy < 3; dy++) {
            BlockPos pos = base.m_6630_(dy);
            BlockState state = level.m_8055_(pos);
            caveConfirmation |= state.m_204336_(BlockTags.f_13061_)
                    || state.m_60713_(Blocks.f_50652_)
                    || state.m_60713_(Blocks.f_50079_)
                    || state.m_60713_(Blocks.f_152551_)
                    || state.m_60713_(Blocks.f_50222_)
                    || state.m_60713_(Blocks.f_50223_)
                    || state.m_60713_(Blocks.f_152589_);
            if (!isSolidOpaqueHideBlock(level, pos, state)) {
                return false;
            }
        }
        return caveConfirmation;
    }

    /**
     * Checks run in this order: standing room and clearance, a trunk on some horizontal side, room
     * two and three above, a trunk between stand and player, and finally m_20238_ above 4.
     */
    private static boolean isGoodTreeStand(ServerLevel level, ServerPlayer player, BlockPos stand) {
        if (!PaleWatcherEntity.canStandAt(level, stand) || !isPeekClear(level, stand)) {
            return false;
        }

        boolean hasAdjacentTrunk = false;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (isNaturalTreeTrunk(level, stand.m_121945_(side))) {
                hasAdjacentTrunk = true;
                break;
            }
        }
        if (!hasAdjacentTrunk) {
            return false;
        }
        if (!isTreePeekSpaceClear(level, stand)) {
            return false;
        }
        if (!isTreeOccludingPlayer(level, player.m_20182_(), stand)) {
            return false;
        }

        return player.m_20238_(Vec3.m_82512_(stand)) > 4.0D;
    }

    /**
     * Uses the first adjacent trunk in direction order. Since the penalty adds 4 whenever the
     * trunk is not nearer than the stand, such a trunk always fails the 0.72 limit.
     */
    private static boolean isTreeOccludingPlayer(ServerLevel level, Vec3 eye, BlockPos stand) {
        BlockPos trunk = findAdjacentTreeTrunk(level, stand);
        double score = treeOcclusionScore(eye, trunk, stand);
        return score < 0.72D;
    }

    // Horizontal distance of the trunk from the eye-to-stand segment, penalized when the trunk is farther than the stand
    private static double treeOcclusionScore(Vec3 eye, BlockPos trunk, BlockPos stand) {
        if (trunk == null) {
            // 99 marks a missing trunk, far above both thresholds that read this score (0.72 and
            // 0.92).
            return 99.0D;
        }

        Vec3 eye2D = new Vec3(eye.f_82479_, 0.0D, eye.f_82481_);
        Vec3 trunk2D = new Vec3(trunk.m_123341_() + 0.5D, 0.0D, trunk.m_123343_() + 0.5D);
        Vec3 stand2D = new Vec3(stand.m_123341_() + 0.5D, 0.0D, stand.m_123343_() + 0.5D);
        Vec3 segment = stand2D.m_82546_(eye2D);
        Vec3 toTrunk = trunk2D.m_82546_(eye2D);
        double lengthSq = segment.m_82556_();
        if (lengthSq < 0.0001D) {
            return 99.0D;
        }

        // t clamps the projection to the segment. Example: eye at x 0.5, z 0.5 with stand block
        // (8, 0) and trunk block (7, 0) gives distance 0 and score 0. A trunk at (7, 1) gives 1.0,
        // which is not occluding under the 0.72 limit.
        double t = Math.max(0.0D, Math.min(1.0D, toTrunk.m_82526_(segment) / lengthSq));
        double distance = trunk2D.m_82554_(eye2D.m_82549_(segment.m_82490_(t)));
        double beyondPenalty = trunk2D.m_82557_(eye2D) < stand2D.m_82557_(eye2D) ? 0.0D : 4.0D;
        return distance + beyondPenalty;
    }

    private static BlockPos findAdjacentTreeTrunk(ServerLevel level, BlockPos stand) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos trunk = stand.m_121945_(side);
            if (isNaturalTreeTrunk(level, trunk)) {
                return trunk;
            }
        }
        return null;
    }

    /**
     * The blocks two and three above the stand must have an m_60812_ shape passing m_83281_ or
     * carry the f_13035_ tag.
     */
    private static boolean isTreePeekSpaceClear(ServerLevel level, BlockPos stand) {
        for (int dy = 2; dy <= 3; dy++) {
            BlockPos pos = stand.m_6630_(dy);
            BlockState state = level.m_8055_(pos);
            if (!state.m_60812_(level, pos).m_83281_() && !state.m_204336_(BlockTags.f_13035_)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A trunk is a BlockTags.f_13106_ block with f_13035_ blocks nearby and at least three tagged
     * blocks stacked through it; the single tag check runs before the two scans.
     */
    private static boolean isNaturalTreeTrunk(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_204336_(BlockTags.f_13106_)
                && hasNearbyLeaves(level, pos)
                && hasTallTreeColumn(level, pos);
    }

    /**
     * Counts the block itself plus contiguous tagged blocks up to 5 above and 2 below, stopping at
     * the first gap each way. Example: one above and one below make 3 and pass, while a block with
     * only one above makes 2 and fails; the count tops out at 8.
     */
    private static boolean hasTallTreeColumn(ServerLevel level, BlockPos pos) {
        int logsNear = 1;
        for (int dy = 1; dy <= 5; dy++) {
            if (level.m_8055_(pos.m_6630_(dy)).m_204336_(BlockTags.f_13106_)) {
                logsNear++;
            } else {
                break;
            }
        }
        for (int dy = 1; dy <= 2; dy++) {
            if (level.m_8055_(pos.m_6625_(dy)).m_204336_(BlockTags.f_13106_)) {
                logsNear++;
            } else {
                break;
            }
        }
        return logsNear >= 3;
    }

    /**
     * Searches a 5 by 7 by 5 box from the block's level to 6 above and returns on the first
     * f_13035_ block.
     */
    private static boolean hasNearbyLeaves(ServerLevel level, BlockPos pos) {
        for (BlockPos check : BlockPos.m_121940_(pos.m_7918_(-2, 0, -2), pos.m_7918_(2, 6, 2))) {
            if (level.m_8055_(check).m_204336_(BlockTags.f_13035_)) {
                return true;
            }
        }
        return false;
    }

    private static BlockPos findWindowStand(ServerLevel level, ServerPlayer player, BlockPos opening, BlockPos candidate) {
        return findWindowStand(level, player, opening, candidate, false);
    }

    /**
     * Tries 2 below, 1 below, then level with the base and returns the lowest spot that passes;
     * aimed is forwarded as allowPlayerOverlap.
     */
    private static BlockPos findWindowFrameStand(ServerLevel level, ServerPlayer player, BlockPos base, boolean aimed) {
        for (int dy = -2; dy <= 0; dy++) {
            BlockPos stand = base.m_7918_(0, dy, 0);
            if (isGoodWindowFrameStand(level, player, stand, aimed)) {
                return stand;
            }
        }
        return null;
    }

    /**
     * Same lowest-first sweep as findWindowFrameStand, but using the legacy stand tests against
     * the given opening.
     */
    private static BlockPos findWindowStand(ServerLevel level, ServerPlayer player, BlockPos opening,
                                            BlockPos base, boolean aimed) {
        for (int dy = -2; dy <= 0; dy++) {
            BlockPos stand = base.m_7918_(0, dy, 0);
            if (isGoodWindowStand(level, player, opening, stand, aimed)) {
                return stand;
            }
        }
        return null;
    }

    /**
     * Lower is better. It adds how far the stand sits from 4 blocks off the player, the
     * stand-to-opening distance, 0.8 per block of height difference, and up to 12 when the opening
     * is not ahead of the eye. Example: stand 4 out, 1 from the opening, same height, opening dead
     * ahead scores 1.0; with the opening behind the player it scores 13.0.
     */
    private static double scoreWindowStand(ServerPlayer player, BlockPos opening, BlockPos stand) {
        return Math.abs(Vec3.m_82512_(stand).m_82554_(player.m_20182_()) - 4.0D)
                + Vec3.m_82512_(stand).m_82554_(Vec3.m_82512_(opening))
                + Math.abs(stand.m_123342_() - player.m_146904_()) * 0.8D
                + (1.0D - Math.max(0.0D, lookDot(player, Vec3.m_82512_(opening)))) * 12.0D;
    }

    private static boolean isGoodWindowStand(ServerLevel level, ServerPlayer player, BlockPos opening, BlockPos stand) {
        return isGoodWindowStand(level, player, opening, stand, false);
    }

    /**
     * Legacy stand tests: standing room and clearance, a solid hide block nearby, a solid frame
     * beside the opening relative to the stand, and not an enclosed interior. The stand must also
     * be more than 1 away from the player unless overlap is allowed. Finally it needs either a
     * sight line through an opening or a window block near the stand.
     */
    private static boolean isGoodWindowStand(ServerLevel level, ServerPlayer player, BlockPos opening, BlockPos stand,
                                             boolean allowPlayerOverlap) {
        if (!PaleWatcherEntity.canStandAt(level, stand) || !isPeekClear(level, stand)) {
            return false;
        }
        if (!hasSolidHideBlockNearStand(level, stand)) {
            return false;
        }
        if (!hasSolidHideBlockAdjacentToOpening(level, opening, stand)) {
            return false;
        }
        if (isEnclosedInteriorStand(level, stand)) {
            return false;
        }
        // Aimed scenes pass true here, so a stand within 1 of the player is still accepted when
        // the player stands at the window.
        if (!allowPlayerOverlap && player.m_20238_(Vec3.m_82512_(stand)) <= 1.0D) {
            return false;
        }
        return hasOpeningLine(level, player, stand) || hasWindowOpeningNearStand(level, stand);
    }

    /**
     * Mirrors the legacy tests, but requires a window block near the stand in place of both the
     * frame-beside-opening test and the sight-line alternative.
     */
    private static boolean isGoodWindowFrameStand(ServerLevel level, ServerPlayer player, BlockPos stand,
                                                  boolean allowPlayerOverlap) {
        if (!PaleWatcherEntity.canStandAt(level, stand) || !isPeekClear(level, stand)) {
            return false;
        }
        if (!hasSolidHideBlockNearStand(level, stand)) {
            return false;
        }
        if (!hasWindowOpeningNearStand(level, stand)) {
            return false;
        }
        if (isEnclosedInteriorStand(level, stand)) {
            return false;
        }
        return allowPlayerOverlap || player.m_20238_(Vec3.m_82512_(stand)) > 1.0D;
    }

    /**
     * Takes the horizontal direction from opening to stand and looks for a solid hide block beside
     * the opening on either frame side, at the opening's height or one below.
     */
    private static boolean hasSolidHideBlockAdjacentToOpening(ServerLevel level, BlockPos opening, BlockPos stand) {
        Direction standSide = Direction.m_122366_(
                stand.m_123341_() - opening.m_123341_(),
                0.0D,
                stand.m_123343_() - opening.m_123343_()
        );
        if (!standSide.m_122434_().m_122479_()) {
            return false;
        }

        Direction leftFrame = standSide.m_122428_();
        Direction rightFrame = standSide.m_122427_();
        return isSolidWindowEdge(level, opening.m_121945_(leftFrame))
                || isSolidWindowEdge(level, opening.m_121945_(rightFrame))
                || isSolidWindowEdge(level, opening.m_121945_(leftFrame).m_7495_())
                || isSolidWindowEdge(level, opening.m_121945_(rightFrame).m_7495_());
    }

    private static boolean isSolidWindowEdge(ServerLevel level, BlockPos pos) {
        return isSolidOpaqueHideBlock(level, pos, level.m_8055_(pos));
    }

    /**
     * Looks 1 to 3 above the stand inside a diamond where |dx| + |dz| is at most 3 within the 5 by
     * 5 square.
     */
    private static boolean hasWindowOpeningNearStand(ServerLevel level, BlockPos stand) {
        for (BlockPos check : BlockPos.m_121940_(stand.m_7918_(-2, 1, -2), stand.m_7918_(2, 3, 2))) {
            if (Math.abs(check.m_123341_() - stand.m_123341_()) + Math.abs(check.m_123343_() - stand.m_123343_()) > 3) {
                continue;
            }
            if (isWindowOpeningBlock(level, check)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any solid hide block in the four neighbouring columns, from the stand's level to 3 above,
     * counts.
     */
    private static boolean hasSolidHideBlockNearStand(ServerLevel level, BlockPos stand) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos base = stand.m_121945_(side);
            for (int dy = 0; dy <= 3; dy++) {
                BlockPos pos = base.m_6630_(dy);
                BlockState state = level.m_8055_(pos);
                if (isSolidOpaqueHideBlock(level, pos, state)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A hide block must pass m_60796_ and have an m_60812_ shape not passing m_83281_. It must
     * also not be f_13035_-tagged, an opening block or one of the three listed blocks. Frames,
     * walls, ceilings and cave walls all rely on this test.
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

    private static boolean isBodyClear(ServerLevel level, BlockPos pos) {
        return isClearToHeight(level, pos, COMMAND_BODY_HEIGHT);
    }

    /**
     * Short check: boxes centered 0.42, 0.84 and 1.26 above the feet, reaching 1.68.
     */
    private static boolean isPeekClear(ServerLevel level, BlockPos pos) {
        return isClearToHeight(level, pos, 1.35D);
    }

    // Stacks body-sized boxes up to the given height and requires each to be free of blocks and fluid
    private static boolean isClearToHeight(ServerLevel level, BlockPos pos, double height) {
        Vec3 center = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        // Each box is centered h above the feet, and the loop stops once h passes the height, so
        // the top box reaches between the height and one radius beyond it. A box fails when
        // level.m_45772_ rejects it or containsFluid finds fluid in it.
        for (double h = COMMAND_BODY_RADIUS; h <= height; h += COMMAND_BODY_RADIUS) {
            AABB body = new AABB(
                    center.f_82479_ - COMMAND_BODY_RADIUS,
                    center.f_82480_ + h - COMMAND_BODY_RADIUS,
                    center.f_82481_ - COMMAND_BODY_RADIUS,
                    center.f_82479_ + COMMAND_BODY_RADIUS,
                    center.f_82480_ + h + COMMAND_BODY_RADIUS,
                    center.f_82481_ + COMMAND_BODY_RADIUS
            );
            if (!level.m_45772_(body)) {
                return false;
            }
            if (containsFluid(level, body)) {
                return false;
            }
        }
        return true;
    }

    private static boolean containsFluid(ServerLevel level, AABB box) {
        // Visits every block position between the two box corners as converted by m_274561_,
        // checking each one's m_6425_ state.
        for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_), BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) {
            if (!level.m_6425_(pos).m_76178_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests lines from the eye to three points on the stand's column, 1.45, 2.15 and 3.05 above
     * its base; any one qualifying line is enough.
     */
    private static boolean hasOpeningLine(ServerLevel level, ServerPlayer player, BlockPos stand) {
        Vec3 eye = player.m_146892_();
        Vec3 center = new Vec3(stand.m_123341_() + 0.5D, stand.m_123342_() + 1.45D, stand.m_123343_() + 0.5D);
        Vec3 chest = new Vec3(stand.m_123341_() + 0.5D, stand.m_123342_() + 2.15D, stand.m_123343_() + 0.5D);
        Vec3 head = new Vec3(stand.m_123341_() + 0.5D, stand.m_123342_() + 3.05D, stand.m_123343_() + 0.5D);
        return hasOpeningLine(level, eye, center) || hasOpeningLine(level, eye, chest) || hasOpeningLine(level, eye, head);
    }

    // True when the line passes through at least one opening block and no other solid block
    private static boolean hasOpeningLine(ServerLevel level, Vec3 eye, Vec3 target) {
        Vec3 delta = target.m_82546_(eye);
        // Uses at least 8 samples, or about four per block. Example: a 6-block line gives 24
        // samples spaced 0.25 apart, and since i runs 1 to 23, the two end points themselves are
        // not sampled.
        int samples = Math.max(8, (int) Math.ceil(delta.m_82553_() * 4.0D));
        boolean foundOpening = false;

        for (int i = 1; i < samples; i++) {
            double progress = i / (double) samples;
            BlockPos pos = BlockPos.m_274446_(eye.m_82549_(delta.m_82490_(progress)));
            BlockState state = level.m_8055_(pos);
            // Blocks passing m_60795_ and blocks whose m_60819_ state is not empty are skipped
            // without counting either way.
            if (state.m_60795_() || !state.m_60819_().m_76178_()) {
                continue;
            }
            if (isOpeningBlock(state)) {
                foundOpening = true;
                continue;
            }
            // Any other block with a non-empty shape ends the line as false, even after an opening
            // was found.
            if (!state.m_60812_(level, pos).m_83281_()) {
                return false;
            }
        }

        return foundOpening;
    }

    /**
     * Scans x and z within 9 and y from 4 below to 5 above for door blocks, maps upper halves to
     * the lower one and keeps the lowest score. The score is the squared distance plus up to 48
     * when the door is not ahead. Example: a door 3 blocks dead ahead scores 9, and one 2 blocks
     * behind scores 52. Both halves score alike, so the first one kept stays.
     */
    private static BlockPos findNearestDoor(ServerLevel level, ServerPlayer player) {
        BlockPos origin = player.m_20183_();
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;

        for (BlockPos candidate : BlockPos.m_121940_(origin.m_7918_(-9, -4, -9), origin.m_7918_(9, 5, 9))) {
            BlockState state = level.m_8055_(candidate);
            if (!(state.m_60734_() instanceof DoorBlock)) {
                continue;
            }

            BlockPos doorPos = lowerDoorPos(level, candidate, state);
            double score = Vec3.m_82512_(doorPos).m_82557_(player.m_20182_())
                    + (1.0D - Math.max(0.0D, lookDot(player, Vec3.m_82512_(doorPos)))) * 48.0D;
            if (score < bestScore) {
                bestScore = score;
                best = doorPos.m_7949_();
            }
        }

        return best;
    }

    /**
     * Dot of the normalized look with the normalized eye-to-target direction, from -1 behind to 1
     * dead ahead; a target at the eye gives 0.
     */
    private static double lookDot(ServerPlayer player, Vec3 target) {
        Vec3 toTarget = target.m_82546_(player.m_146892_());
        if (toTarget.m_82556_() < 0.0001D) {
            return 0.0D;
        }
        return player.m_20154_().m_82541_().m_82526_(toTarget.m_82541_());
    }

    /**
     * Turns the horizontal offset from the stand block plus 0.5 to the target into a yaw by
     * subtracting 90 from the atan2 angle. Example: a target due +Z gives 0, due +X gives -90 and
     * due -X gives 90.
     */
    private static float yawTo(BlockPos stand, Vec3 target) {
        double dx = target.f_82479_ - (stand.m_123341_() + 0.5D);
        double dz = target.f_82481_ - (stand.m_123343_() + 0.5D);
        return (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
    }

    /**
     * Acts only on door blocks whose state has BlockStateProperties.f_61446_. When that value is
     * false it calls the door's m_153165_ with the watcher as the entity and true; otherwise it
     * does nothing.
     */
    private static void openDoorIfNeeded(ServerLevel level, BlockPos pos, PaleWatcherEntity watcher) {
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof DoorBlock door) || !state.m_61138_(BlockStateProperties.f_61446_)) {
            return;
        }
        if (!state.m_61143_(BlockStateProperties.f_61446_)) {
            door.m_153165_(watcher, level, state, pos, true);
        }
    }

    /**
     * For an upper half this returns the block below when that is also a door, so both halves
     * resolve to one position. Lower halves and blocks without the half property come back
     * unchanged.
     */
    private static BlockPos lowerDoorPos(Level level, BlockPos pos, BlockState state) {
        if (state.m_61138_(BlockStateProperties.f_61401_) && state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.UPPER) {
            BlockPos lower = pos.m_7495_();
            if (level.m_8055_(lower).m_60734_() instanceof DoorBlock) {
                return lower;
            }
        }
        return pos;
    }

    /**
     * Broad opening test used by sight lines, frames and house walls: glass-like blocks, the
     * f_13039_ and f_13055_ tags, and any door.
     */
    private static boolean isOpeningBlock(BlockState state) {
        return isGlassLikeOpeningBlock(state)
                || state.m_204336_(BlockTags.f_13039_)
                || state.m_204336_(BlockTags.f_13055_)
                || state.m_60734_() instanceof DoorBlock;
    }

    /**
     * Narrower test for windows: glass-like blocks, or f_13039_ blocks framed as a window; doors
     * and f_13055_ blocks never count.
     */
    private static boolean isWindowOpeningBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return isGlassLikeOpeningBlock(state) || isFramedFenceWindow(level, pos, state);
    }

    /**
     * Walks up to 4 blocks in each horizontal direction across f_13039_ and glass-like blocks. The
     * first other block counts as a frame side when it is a solid hide block, and the walk stops
     * there. A window needs at least one frame side plus a solid hide block directly above or
     * below. Example: the middle of three such blocks in a wall gap finds wall at both ends,
     * giving 2 sides.
     */
    private static boolean isFramedFenceWindow(ServerLevel level, BlockPos pos, BlockState state) {
        if (!state.m_204336_(BlockTags.f_13039_)) {
            return false;
        }

        int frameSides = 0;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            for (int distance = 1; distance <= 4; distance++) {
                BlockPos neighbor = pos.m_5484_(side, distance);
                BlockState neighborState = level.m_8055_(neighbor);
                if (neighborState.m_204336_(BlockTags.f_13039_) || isGlassLikeOpeningBlock(neighborState)) {
                    continue;
                }
                if (isSolidOpaqueHideBlock(level, neighbor, neighborState)) {
                    frameSides++;
                }
                break;
            }
        }

        BlockPos above = pos.m_7494_();
        BlockPos below = pos.m_7495_();
        boolean enclosedVertically = isSolidOpaqueHideBlock(level, above, level.m_8055_(above))
                || isSolidOpaqueHideBlock(level, below, level.m_8055_(below));
        return frameSides >= 1 && enclosedVertically;
    }

    /**
     * Glass-like means a block whose class extends AbstractGlassBlock or IronBarsBlock.
     */
    private static boolean isGlassLikeOpeningBlock(BlockState state) {
        return state.m_60734_() instanceof AbstractGlassBlock
                || state.m_60734_() instanceof IronBarsBlock;
    }

    private static boolean isHouseLikeIndoor(ServerLevel level, ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        // Deep means the feet block's y is below level.m_5736_() minus 8, and dark means block
        // light there is under 6. Example: y 40 against a value of 63 with block light 3 is both,
        // so the result is false even under a roof. Otherwise, failing m_45527_ at the feet or
        // having house structure around them makes it true.
        boolean undergroundByHeight = pos.m_123342_() < level.m_5736_() - 8;
        boolean verySuppressedLight = level.m_45517_(LightLayer.BLOCK, pos) < 6;
        // Deep and dark counts as a cave rather than a house
        return !(undergroundByHeight && verySuppressedLight) && (!level.m_45527_(pos) || hasHouseStructureNear(level, pos));
    }

    /**
     * Enclosed when neither the stand nor the block two above passes m_45527_ and house structure
     * surrounds the stand.
     */
    private static boolean isEnclosedInteriorStand(ServerLevel level, BlockPos stand) {
        boolean skyAtStand = level.m_45527_(stand);
        boolean skyAbove = level.m_45527_(stand.m_6630_(2));
        return !skyAtStand && !skyAbove && hasHouseStructureNear(level, stand);
    }

    /**
     * Floor means the block below passes m_60783_ for Direction.UP, and ceiling means a solid hide
     * block 1 to 5 above. A wall side is one where the column two blocks out holds a solid hide or
     * opening block 0 to 3 above.
     */
    private static boolean hasHouseStructureNear(ServerLevel level, BlockPos base) {
        boolean supportedByFloor = level.m_8055_(base.m_7495_()).m_60783_(level, base.m_7495_(), Direction.UP);
        boolean hasCeilingAbove = false;
        for (int dy = 1; dy <= 5; dy++) {
            BlockPos pos = base.m_6630_(dy);
            BlockState state = level.m_8055_(pos);
            if (isSolidOpaqueHideBlock(level, pos, state)) {
                hasCeilingAbove = true;
                break;
            }
        }

        int wallSides = 0;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            boolean hasWallAtBodyLevel = false;
            for (int dy = 0; dy <= 3; dy++) {
                BlockPos pos = base.m_5484_(side, 2).m_6630_(dy);
                BlockState state = level.m_8055_(pos);
                if (isSolidOpaqueHideBlock(level, pos, state) || isOpeningBlock(state)) {
                    hasWallAtBodyLevel = true;
                    break;
                }
            }
            if (hasWallAtBodyLevel) {
                wallSides++;
            }
        }

        if (supportedByFloor && hasCeilingAbove && wallSides >= 3) {
            return true;
        }

        // Three wall sides pass with or without floor and ceiling, since the last line also
        // accepts them; otherwise one wall side is enough when a solid hide block lies in the 3 by
        // 4 by 3 area from 2 to 5 above.
        boolean hasNearbyInteriorCeiling = false;
        for (BlockPos pos : BlockPos.m_121940_(base.m_7918_(-1, 2, -1), base.m_7918_(1, 5, 1))) {
            BlockState state = level.m_8055_(pos);
            if (isSolidOpaqueHideBlock(level, pos, state)) {
                hasNearbyInteriorCeiling = true;
                break;
            }
        }
        // && binds before ||, so this reads as (nearby ceiling and one wall side) or three wall
        // sides.
        return hasNearbyInteriorCeiling && wallSides >= 1 || wallSides >= 3;
    }

    /**
     * Wall base block, stand beside it and whether the cave peek is mirrored, passed from
     * findCavePeekScene to forceCavePeek.
     */
    private record CavePeekScene(BlockPos wall, BlockPos stand, boolean mirrored) {
    }

    /**
     * Trunk block used in the reply message and the stand the watcher is placed on.
     */
    private record TreeScene(BlockPos trunk, BlockPos stand) {
    }

    /**
     * Chosen window scene: opening block, stand, frame block, the side the watcher stands on, the
     * frame side, closeScare and mirrored. legacyPlacement selects the larger offsets in
     * windowPeekSpawn; it is true for forced-exterior and legacy scenes and false for
     * frame-anchored ones.
     */
    private record WindowScene(BlockPos opening, BlockPos stand, BlockPos frame, Direction watcherSide,
                               Direction frameSide, boolean closeScare, boolean mirrored, boolean legacyPlacement) {
    }
}
