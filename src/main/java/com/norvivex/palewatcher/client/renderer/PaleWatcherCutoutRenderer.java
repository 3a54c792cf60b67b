/*
 * Draws the Pale Watcher as flat textured sprites rather than a block model. Each frame it picks
 * one of: a head peek, an arm reach, or both together; an animated rush pose; a stalking pose with
 * a spinning head; or one plain full-body quad. AlphaMesh turns a texture once into horizontal
 * runs of visible pixels, so only those pixels become quads, and the rigs use pixel selectors to
 * cut the body image into parts posed on their own. Meshes and rigs are built lazily and cached in
 * fields, and two maps keyed by entity hold per-entity animation start ticks. Every quad is
 * emitted twice, once in each winding order, so it can be seen from both faces.
 */
package com.norvivex.palewatcher.client.renderer;

import com.norvivex.palewatcher.PaleWatcherMod;
import com.norvivex.palewatcher.world.entity.PaleWatcherEntity;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class PaleWatcherCutoutRenderer extends EntityRenderer<PaleWatcherEntity> {
    private static final ResourceLocation BODY_TEXTURE = new ResourceLocation(
            "palewatcher",
            "textures/entity/pale_watcher_cutout.png");
    private static final ResourceLocation HEAD_TEXTURE = new ResourceLocation(
            "palewatcher",
            "textures/entity/pale_watcher_head_peek.png");
    private static final ResourceLocation BLACK_PIXEL_TEXTURE = new ResourceLocation(
            "palewatcher",
            "textures/entity/black_pixel.png");
    /**
     * Ticks over which the head slides into view during COVER_PEEK_HEAD. For example, at 21 ticks
     * the raw progress is 0.5, and smoothStep leaves it at 0.5.
     */
    private static final float HEAD_PEEK_ENTER_TICKS = 42.0F;
    private static final float WINDOW_EXTERIOR_PUSH = 0.04F;
    private static final float CLOSE_WINDOW_EXTERIOR_PUSH = 0.20F;
    /**
     * The only push openingVisualPush ever returns above zero. It moves the sprite 0.08 blocks
     * outward along its facing for forced scene 3 and for door or hand reaches.
     */
    private static final float DOOR_EXTERIOR_PUSH = 0.08F;
    /**
     * Head offsets in blocks, in the yaw-rotated local frame. *_SIDE_PEEK_X is the sideways
     * position when fully out, *_RETREAT_HIDDEN_* is the position when fully withdrawn, and
     * renderIsolatedPeekMode lerps between them by animation progress.
     */
    private static final float WINDOW_HEAD_SIDE_PEEK_X = 0.12F;
    private static final float CLOSE_WINDOW_HEAD_SIDE_PEEK_X = 0.22F;
    private static final float WINDOW_HEAD_BOTTOM_Y = 0.02F;
    private static final float WINDOW_HEAD_Z = -0.08F;
    private static final float WINDOW_RETREAT_HIDDEN_X = -0.22F;
    private static final float WINDOW_RETREAT_HIDDEN_Z = 0.58F;
    private static final float TREE_HEAD_SIDE_PEEK_X = 0.40F;
    private static final float TREE_HEAD_BOTTOM_Y = 1.55F;
    private static final float TREE_RETREAT_HIDDEN_X = 0.0F;
    private static final float TREE_HEAD_Z = -0.20F;
    private static final float TREE_RETREAT_HIDDEN_Z = 1.08F;
    /**
     * Head roll in degrees for tree peeks. renderIsolatedPeekMode takes the sign from the tree
     * mirror flag, so a peek from either side tilts toward the trunk it hides behind.
     */
    private static final float TREE_HEAD_ROLL = 34.0F;
    private static final float CAVE_HEAD_SIDE_PEEK_X = 0.32F;
    private static final float CAVE_HEAD_BOTTOM_Y = 1.50F;
    private static final float CAVE_RETREAT_HIDDEN_X = -0.62F;
    private static final float CAVE_HEAD_Z = -0.20F;
    private static final float CAVE_ENTER_HIDDEN_Z = -0.20F;
    private static final float CAVE_RETREAT_HIDDEN_Z = -0.20F;
    private static final float CAVE_HEAD_ROLL = 62.0F;
    private static final float DOOR_HEAD_SIDE_PEEK_X = -0.66F;
    private static final float DOOR_HEAD_Z = -0.22F;
    private static final float DOOR_RETREAT_HIDDEN_X = -1.34F;
    private static final float DOOR_RETREAT_HIDDEN_Z = 0.44F;
    /**
     * One full head turn takes 160 ticks. The angle wraps, so after 200 ticks the head sits a
     * quarter turn in (40 of 160 ticks).
     */
    private static final float STALK_HEAD_SPIN_TICKS = 160.0F;
    /**
     * The pivot as fractions of sprite width and height, measured from the left and top edges like
     * the run fractions. STALK_HEAD_PIVOT_V also sets the row where StalkSpriteRig splits the head
     * from the body.
     */
    private static final float STALK_HEAD_PIVOT_U = 0.445F;
    private static final float STALK_HEAD_PIVOT_V = 0.205F;
    /**
     * One sixteenth of a block. The keyframe z values below are written in these units, so 10
     * units is 0.625 blocks.
     */
    private static final float MODEL_UNIT = 1.0F / 16.0F;
    /**
     * Arm keyframes. doorReachPose blends START to MID for progress up to 0.44 and MID to END
     * after that, and drawDoorReachArm reads the y, z and curlDegrees of the blended pose.
     */
    private static final DoorReachKeyframe DOOR_REACH_START = new DoorReachKeyframe(0.18F, 1.22F, 10.0F * MODEL_UNIT, 0.0F, 0.0F);
    private static final DoorReachKeyframe DOOR_REACH_MID = new DoorReachKeyframe(0.48F, 1.12F, -5.0F * MODEL_UNIT, -45.0F, 16.0F);
    private static final DoorReachKeyframe DOOR_REACH_END = new DoorReachKeyframe(0.74F, 1.00F, -20.0F * MODEL_UNIT, -90.0F, 28.0F);
    /**
     * A pixel counts as visible only when visibleAlpha is above 18, so values 0 to 18 are treated
     * as empty space when the mesh is built.
     */
    private static final int MASK_ALPHA_THRESHOLD = 18;
    /**
     * Rows per strip in the mesh scan. At 1, every pixel row gets its own runs, which keeps the
     * outline exact at the cost of more quads.
     */
    private static final int MASK_ROW_STEP = 1;
    /**
     * Values compared with getCoverVisualStage to pick which peek, retreat or hand-retreat timing
     * applies.
     */
    private static final int COVER_PEEK_HEAD = 1;
    private static final int COVER_RETREAT_HEAD = 3;
    private static final int COVER_RETREAT_HAND = 4;
    private static final int FULL_BRIGHT = 15728880;

    /**
     * Built on first use and never rebuilt. A failed load caches an empty mesh or rig, so the
     * texture is not re-read every frame.
     */
    private AlphaMesh headMesh;
    private StalkSpriteRig stalkSpriteRig;
    private RushSpriteRig rushSpriteRig;
    /**
     * Keyed by the entity's m_19879_ value. The value is the entity's f_19797_ on the first frame
     * of the pose, and the entry is removed as soon as the pose ends, so each new stalk or rush
     * starts its animation from zero.
     */
    private final Map<Integer, Integer> stalkHeadSpinStartTicks = new HashMap<>();
    private final Map<Integer, Integer> rushStartTicks = new HashMap<>();
    /**
     * Keep each validation error to a single log line for the renderer's lifetime.
     */
    private boolean warnedHeadMissing;
    private boolean warnedStalkRigMissing;
    private boolean warnedRushRigMissing;

    public PaleWatcherCutoutRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.25F;
    }

    /**
     * Culling test. The existing comment covers the forced-scene distance check; outside forced
     * scenes the superclass test is tried first, and the larger box is only considered within 128
     * blocks.
     */
    @Override
    public boolean m_5523_(PaleWatcherEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Forced scenes only use a distance check; otherwise an enlarged box keeps visuals drawn
        // above or beside the hitbox from being culled.
        if (entity.isForcedSceneVisual() || entity.getForcedSceneMode() > 0) {
            // Compared squared, to avoid a square root. An entity 150 blocks away gives 22500,
            // which is under 25600, so it is drawn even when off screen.
            return distanceSquared(entity, camX, camY, camZ) <= 160.0D * 160.0D;
        }
        if (super.m_5523_(entity, frustum, camX, camY, camZ)) {
            return true;
        }
        // 128 squared is 16384. Beyond that range, the enlarged-box test is skipped and the entity
        // is culled.
        if (distanceSquared(entity, camX, camY, camZ) > 128.0D * 128.0D) {
            return false;
        }
        return frustum.m_113029_(entity.m_20191_().m_82377_(6.0D, 8.0D, 6.0D).m_82363_(0.0D, 8.0D, 0.0D));
    }

    /**
     * Squared straight-line distance from the entity's position to the camera. Callers compare it
     * with squared limits.
     */
    private static double distanceSquared(PaleWatcherEntity entity, double camX, double camY, double camZ) {
        double dx = entity.m_20185_() - camX;
        double dy = entity.m_20186_() - camY;
        double dz = entity.m_20189_() - camZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Draws the entity each frame. It works out mode flags, drops stale animation start ticks, and
     * returns early for the states that draw no sprite. Otherwise it transforms the pose stack and
     * draws exactly one of four paths: the peek path, rush, stalking, or the plain body quad.
     */
    @Override
    public void m_7392_(PaleWatcherEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        boolean force = entity.isForcedSceneVisual() || entity.getForcedSceneMode() > 0;
        // Head-only applies only while hiding and in a head-only or tree peek. It feeds both
        // peekVisualMode and the lighting choice.
        boolean headOnly = entity.isHidingVisual() && (entity.isHeadOnlyPeek() || entity.isTreePeekVisual());
        PeekVisualMode peekMode = peekVisualMode(entity, entity.getForcedSceneMode(), headOnly);
        boolean retreatingHead = entity.getCoverVisualStage() == COVER_RETREAT_HEAD;
        // Stalking draws the full-body rig only when no forced scene, hiding, head-only or peek
        // visual takes priority.
        boolean stalkPose = entity.getWatcherState() == PaleWatcherEntity.STATE_STALKING && !force && !entity.isHidingVisual() && !headOnly && peekMode == PeekVisualMode.NONE;
        // Dropping the start tick here means the next stalking pose begins its head spin at zero
        // degrees.
        if (!stalkPose) {
            stalkHeadSpinStartTicks.remove(entity.m_19879_());
        }
        // The same reset for the rush, so its arm raise replays from the start on every new rush.
        if (entity.getWatcherState() != PaleWatcherEntity.STATE_RUSHING) {
            rushStartTicks.remove(entity.m_19879_());
        }
        // Every early return still calls super.m_7392_, so only this renderer's sprite geometry is
        // skipped.
        if (entity.m_20145_()) {
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffers, packedLight);
            return;
        }

        // During COVER_RETREAT_HAND in forced scenes 1, 2 and 3, no sprite is drawn at all.
        if (entity.getForcedSceneMode() == 3 && entity.getCoverVisualStage() == COVER_RETREAT_HAND) {
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffers, packedLight);
            return;
        }
        if ((entity.getForcedSceneMode() == 1 || entity.getForcedSceneMode() == 2) && entity.getCoverVisualStage() == COVER_RETREAT_HAND) {
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffers, packedLight);
            return;
        }
        // Cover-hidden entities are skipped, except for a hand-only reach, a forced scene, or a
        // head mid-retreat. The last exception keeps the retreat animation visible until it ends.
        if (entity.isCoverHidden() && !entity.isReachHandOnlyVisual() && !force && !retreatingHead) {
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffers, packedLight);
            return;
        }
        // A close-face visual draws no sprite in this renderer.
        if (entity.isCloseFaceVisual()) {
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffers, packedLight);
            return;
        }

        poseStack.m_85836_();
        // Peek and forced visuals use getPeekYaw so the sprite stays aligned with its opening.
        // Every other state takes its yaw from f_114476_.f_114358_.
        float effectiveYaw = headOnly || force || peekMode != PeekVisualMode.NONE ? entity.getPeekYaw() : f_114476_.f_114358_.m_90590_();
        Vec3 exteriorPush = Vec3.m_82498_(0.0F, effectiveYaw).m_82541_();
        float push = openingVisualPush(entity, headOnly, entity.getForcedSceneMode());
        if (push > 0.0F) {
            // The push is applied before the rotation below, because it is already expressed in
            // world X and Z. Applying it after the rotation would send it along the sprite's local
            // axes instead.
            poseStack.m_85837_(exteriorPush.f_82479_ * push, 0.0D, exteriorPush.f_82481_ * push);
        }
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - effectiveYaw));
        if (!entity.isCloseFaceVisual() && entity.getWatcherState() != PaleWatcherEntity.STATE_RUSHING && peekMode == PeekVisualMode.NONE && !headOnly) {
            // A sideways wobble of up to 0.025 blocks at 1.7 radians per tick, which repeats about
            // every 3.7 ticks. It applies only to the full-body, non-rush, non-peek poses.
            double sway = Math.sin((entity.f_19797_ + partialTicks) * 1.7D) * 0.025D;
            poseStack.m_85837_(sway, 0.0D, 0.0D);
        }
        if (peekMode == PeekVisualMode.HEAD_AND_REACH && entity.isDoorReachMirrored()) {
            // Flips local X, so the reaching arm and the head offsets both come from the other
            // side of the door.
            poseStack.m_85841_(-1.0F, 1.0F, 1.0F);
        }

        // Captured after every transform. The drawing helpers bake vertices with these matrices
        // directly and do not touch the stack again.
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();

        // bodyLight only feeds the peek path. Rush, stalk and the plain body quad always pass
        // FULL_BRIGHT.
        int bodyLight = force || entity.isDoorReachVisual() || entity.isReachHandOnlyVisual() || headOnly ? FULL_BRIGHT : packedLight;
        if (peekMode != PeekVisualMode.NONE) {
            renderIsolatedPeekMode(entity, peekMode, buffers, matrix, normal, bodyLight);
        } else if (entity.getWatcherState() == PaleWatcherEntity.STATE_RUSHING) {
            renderRushPose(entity, partialTicks, buffers, matrix, normal, FULL_BRIGHT);
        } else if (stalkPose) {
            renderFullBodyStalkingPose(entity, partialTicks, buffers, matrix, normal, FULL_BRIGHT);
        } else {
            VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(BODY_TEXTURE));
            // Hiding uses a narrower quad, 3.15 instead of 3.7 blocks wide, at the same 7.5 blocks
            // tall, mapping the whole texture.
            float bodyWidth = entity.isHidingVisual() ? 3.15F : 3.7F;
            drawTexturedQuad(consumer, matrix, normal, bodyWidth, 7.5F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, FULL_BRIGHT);
        }

        // Popped before super.m_7392_ runs, so the push, rotation, sway and mirror scale never
        // affect what super draws.
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffers, packedLight);
    }

    /**
     * Draws the peek visuals. The reach arm goes first using the black texture, then the head mesh
     * at a position chosen per peek kind (door, tree, cave wall, window, classic window, default),
     * each easing between hidden and shown offsets by the cover stage and its tick count.
     */
    private void renderIsolatedPeekMode(PaleWatcherEntity entity, PeekVisualMode mode, MultiBufferSource buffers, Matrix4f matrix, Matrix3f normal, int light) {
        AlphaMesh mesh = headMesh();
        // With an empty head mesh, any mode that draws a head returns here. In HEAD_AND_REACH,
        // that means the arm is not drawn either.
        if (mode.drawHead && mesh.isEmpty()) return;

        if (mode.drawReach) {
            // The arm strips use the single-colour texture, so their 0 to 1 UVs give a solid
            // silhouette.
            VertexConsumer hand = buffers.m_6299_(RenderType.m_110458_(BLACK_PIXEL_TEXTURE));
            drawDoorReachArm(entity, hand, matrix, normal, light);
        }

        if (mode.drawHead) {
            VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(HEAD_TEXTURE));
            // Only door reaches retreat here, over 16 ticks. For example, at 8 ticks the result is
            // smoothStep(0.5), which is 0.5, halfway to the hidden offsets.
            float closeRetreat = mode.drawReach && entity.getCoverVisualStage() == COVER_RETREAT_HEAD
                    ? smoothStep(Math.min(1.0F, entity.getCoverVisualTicks() / 16.0F))
                    : 0.0F;
            boolean treePeek = !mode.drawReach && entity.isTreePeekVisual();
            boolean caveWall = !mode.drawReach && entity.isCaveWallPeekVisual();
            boolean lateralSidePeek = treePeek || caveWall;
            boolean windowPeek = !mode.drawReach && !lateralSidePeek && entity.isWindowPeekVisual();
            boolean classicWindowPeek = windowPeek && entity.isClassicWindowPeek();
            // Close-window scares and fast retreats withdraw in 12 ticks; the rest take 18. The
            // value stays linear here and is smoothed where it is used.
            float retreatTicks = entity.isCloseWindowScareVisual() ? 12.0F : (entity.isFastCoverRetreat() ? 12.0F : 18.0F);
            float retreat = !mode.drawReach && entity.getCoverVisualStage() == COVER_RETREAT_HEAD
                    ? Math.min(1.0F, entity.getCoverVisualTicks() / retreatTicks)
                    : 0.0F;
            // Outside COVER_PEEK_HEAD this is 1, so the head sits fully out unless it is
            // retreating.
            float peekEntry = !mode.drawReach && entity.getCoverVisualStage() == COVER_PEEK_HEAD
                    ? smoothStep(Math.min(1.0F, entity.getCoverVisualTicks() / HEAD_PEEK_ENTER_TICKS))
                    : 1.0F;
            // Affects only the default branch below. Tree, cave and window peeks ignore it and use
            // peekEntry.
            float windowEntry = !mode.drawReach && !windowPeek && !lateralSidePeek && entity.getCoverVisualStage() == COVER_PEEK_HEAD
                    ? smoothStep(Math.min(1.0F, entity.getCoverVisualTicks() / HEAD_PEEK_ENTER_TICKS))
                    : 1.0F;
            float treeSide = entity.isTreePeekMirrored() ? -1.0F : 1.0F;
            boolean windowMirrored = windowPeek && entity.isWindowPeekMirrored();
            float windowSide = windowMirrored ? -1.0F : 1.0F;
            float windowSidePeek = entity.isCloseWindowScareVisual() ? CLOSE_WINDOW_HEAD_SIDE_PEEK_X : WINDOW_HEAD_SIDE_PEEK_X;
            // At full entry with retreat at 0.5, smoothStep(0.5) is 0.5, so the head is halfway
            // back.
            float windowProgress = peekEntry * (1.0F - smoothStep(retreat));
            float treeProgress = peekEntry * (1.0F - smoothStep(retreat));
            boolean caveRetreat = caveWall && entity.getCoverVisualStage() == COVER_RETREAT_HEAD;
            // Cave retreats finish once retreat reaches 0.72, about 13 ticks of an 18-tick
            // retreat, and then hold at the hidden offset.
            float caveRetreatProgress = caveRetreat ? smoothStep(Math.min(1.0F, retreat / 0.72F)) : 0.0F;
            // While retreating, the head slides from the peek offset toward the hidden offset.
            // Otherwise it slides the other way by peekEntry. treeSide flips both for a mirrored
            // peek.
            float caveSidePeek = caveRetreat
                    ? treeSide * lerp(CAVE_HEAD_SIDE_PEEK_X, CAVE_RETREAT_HIDDEN_X, caveRetreatProgress)
                    : treeSide * lerp(CAVE_RETREAT_HIDDEN_X, CAVE_HEAD_SIDE_PEEK_X, peekEntry);
            // Door reaches add getDoorReachHeadExtra to the peek offset. Classic window peeks stay
            // centred at x 0, and the default branch holds a fixed 0.12.
            float headX = mode.drawReach
                    ? lerp(DOOR_HEAD_SIDE_PEEK_X + entity.getDoorReachHeadExtra(), DOOR_RETREAT_HIDDEN_X, closeRetreat)
                    : treePeek ? treeSide * lerp(TREE_RETREAT_HIDDEN_X, TREE_HEAD_SIDE_PEEK_X, treeProgress)
                    : caveWall ? caveSidePeek
                    : windowPeek ? classicWindowPeek ? 0.0F : windowSide * lerp(WINDOW_RETREAT_HIDDEN_X, windowSidePeek, windowProgress)
                    : WINDOW_HEAD_SIDE_PEEK_X;
            // Classic window peeks rise from 1.48 below to 0.02. The default branch rises from
            // -1.05 to -0.03 by smoothed entry and sinks back by smoothed retreat.
            float headY = mode.drawReach
                    ? 0.48F
                    : treePeek ? TREE_HEAD_BOTTOM_Y
                    : caveWall ? CAVE_HEAD_BOTTOM_Y
                    : classicWindowPeek ? lerp(-1.48F, WINDOW_HEAD_BOTTOM_Y, windowProgress)
                    : windowPeek ? WINDOW_HEAD_BOTTOM_Y
                    : lerp(-1.05F, -0.03F, smoothStep(windowEntry) * (1.0F - smoothStep(retreat)));
            // Depth follows the same easing. Tree, side-window and door heads move from behind the
            // cover to just in front of it, while cave and classic window heads keep a fixed
            // depth.
            float headZ = mode.drawReach
                    ? lerp(DOOR_HEAD_Z, DOOR_RETREAT_HIDDEN_Z, closeRetreat)
                    : treePeek ? lerp(TREE_RETREAT_HIDDEN_Z, TREE_HEAD_Z, treeProgress)
                    : caveWall ? CAVE_HEAD_Z
                    : classicWindowPeek ? WINDOW_HEAD_Z
                    : windowPeek ? lerp(WINDOW_RETREAT_HIDDEN_Z, WINDOW_HEAD_Z, windowProgress)
                    : WINDOW_HEAD_Z;
            // Every branch draws the head at the same 1.85 by 1.72 size; only position, roll, skew
            // and mirroring differ.
            if (mode.drawReach) {
                boolean trackPlayer = closeRetreat <= 0.0F;
                // mirrorU is the inverse of the door-mirror flag. Exactly one of the stack's -1 X
                // scale and the texture mirror applies, so the head image comes out mirrored the
                // same way on either side.
                mesh.drawTexturedRotated(consumer, matrix, normal, 1.85F, 1.72F, headX, headY, headZ, doorHeadRoll(entity, trackPlayer), !entity.isDoorReachMirrored(), light);
            } else if (treePeek || caveWall) {
                boolean treeLeft = entity.isTreePeekMirrored();
                // Left-side peeks roll positive and right-side peeks roll negative. Cave walls
                // tilt 62 degrees and trees 34.
                float rollSign = treeLeft ? 1.0F : -1.0F;
                float roll = rollSign * (caveWall ? CAVE_HEAD_ROLL : TREE_HEAD_ROLL);
                mesh.drawTexturedRotated(consumer, matrix, normal, 1.85F, 1.72F, headX, headY, headZ, roll, !treeLeft, light);
            } else {
                // Only close-window scares lean the head, 0.10 blocks across its height, with the
                // sign following the mirror. All other window peeks draw it upright.
                float skew = entity.isCloseWindowScareVisual() ? (windowMirrored ? -0.10F : 0.10F) : 0.0F;
                mesh.drawTexturedSkewed(consumer, matrix, normal, 1.85F, 1.72F, headX, headY, headZ, skew, windowMirrored, light);
            }
        }
    }

    /**
     * Builds the head mesh once. An empty result is cached as well; loadAlphaMesh has already
     * logged the cause, and this adds one validation error the first time.
     */
    private AlphaMesh headMesh() {
        if (headMesh == null) {
            headMesh = loadAlphaMesh(HEAD_TEXTURE, "head peek");
            if (headMesh.isEmpty() && !warnedHeadMissing) {
                warnedHeadMissing = true;
                PaleWatcherMod.LOGGER.error("Pale Watcher head peek texture failed validation: {}", HEAD_TEXTURE);
            }
        }
        return headMesh;
    }

    /**
     * Cuts BODY_TEXTURE into head and body meshes once. A missing resource or an IOException
     * leaves an empty rig, which renderFullBodyStalkingPose handles by drawing the plain quad.
     */
    private StalkSpriteRig stalkSpriteRig() {
        if (stalkSpriteRig == null) {
            Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(BODY_TEXTURE);
            if (resource.isEmpty()) {
                stalkSpriteRig = StalkSpriteRig.empty();
            } else {
                // try-with-resources closes the stream and the image once the runs are built. The
                // runs hold only float fractions, so the image is not needed afterwards.
                try (InputStream input = resource.get().m_215507_(); NativeImage image = NativeImage.m_85058_(input)) {
                    stalkSpriteRig = StalkSpriteRig.fromImage(image);
                } catch (IOException e) {
                    PaleWatcherMod.LOGGER.error("Could not build Pale Watcher stalking sprite rig from {}", BODY_TEXTURE, e);
                    stalkSpriteRig = StalkSpriteRig.empty();
                }
            }
            if (stalkSpriteRig.isEmpty() && !warnedStalkRigMissing) {
                warnedStalkRigMissing = true;
                PaleWatcherMod.LOGGER.error("Pale Watcher stalking sprite rig failed validation: {}", BODY_TEXTURE);
            }
        }
        return stalkSpriteRig;
    }

    /**
     * Draws the stalking body unmoved, with the head mesh spinning about STALK_HEAD_PIVOT. If the
     * rig could not be built, it falls back to the plain 3.7 by 7.5 quad.
     */
    private void renderFullBodyStalkingPose(PaleWatcherEntity entity, float partialTicks, MultiBufferSource buffers, Matrix4f matrix, Matrix3f normal, int light) {
        StalkSpriteRig rig = stalkSpriteRig();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(BODY_TEXTURE));
        if (rig.isEmpty()) {
            drawTexturedQuad(consumer, matrix, normal, 3.7F, 7.5F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, light);
            return;
        }

        // The first frame stores the current f_19797_ as the spin start. Later frames measure from
        // it until m_7392_ clears the entry.
        int startTick = stalkHeadSpinStartTicks.computeIfAbsent(entity.m_19879_(), ignored -> entity.f_19797_);
        float elapsed = Math.max(0.0F, entity.f_19797_ + partialTicks - startTick);
        // For example, 40 elapsed ticks give a progress of 0.25, so the roll is -90 degrees. At
        // 160 ticks it wraps back to zero.
        float spinProgress = elapsed % STALK_HEAD_SPIN_TICKS / STALK_HEAD_SPIN_TICKS;
        float headRoll = -360.0F * spinProgress;

        rig.body.drawTextured(consumer, matrix, normal, 3.7F, 7.5F, 0.0F, 0.0F, 0.0F, light);
        // The head sits 0.006 blocks off the body's plane, so once rotated over the body it does
        // not share the same depth.
        rig.head.drawTexturedRotatedAroundPivot(consumer, matrix, normal, 3.7F, 7.5F, 0.0F, 0.0F, -0.006F, headRoll,
                STALK_HEAD_PIVOT_U, STALK_HEAD_PIVOT_V, light);
    }

    /**
     * Built once from BODY_TEXTURE like the stalking rig. Any missing limb or core mesh counts as
     * empty and makes renderRushPose fall back to a plain quad.
     */
    private RushSpriteRig rushSpriteRig() {
        if (rushSpriteRig == null) {
            Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(BODY_TEXTURE);
            if (resource.isEmpty()) {
                rushSpriteRig = RushSpriteRig.empty();
            } else {
                try (InputStream input = resource.get().m_215507_(); NativeImage image = NativeImage.m_85058_(input)) {
                    rushSpriteRig = RushSpriteRig.fromImage(image);
                } catch (IOException e) {
                    PaleWatcherMod.LOGGER.error("Could not build Pale Watcher rush sprite rig from {}", BODY_TEXTURE, e);
                    rushSpriteRig = RushSpriteRig.empty();
                }
            }
            if (rushSpriteRig.isEmpty() && !warnedRushRigMissing) {
                warnedRushRigMissing = true;
                PaleWatcherMod.LOGGER.error("Pale Watcher rush sprite rig failed validation: {}", BODY_TEXTURE);
            }
        }
        return rushSpriteRig;
    }

    /**
     * Animates the rush sprite. Both arms rise over 9 ticks to 76 degrees with a small sway, the
     * legs swing opposite each other, and the whole figure bobs. Each limb rotates about its own
     * shoulder or hip pivot, given as texture fractions, and the core is drawn last, without
     * rotation.
     */
    private void renderRushPose(PaleWatcherEntity entity, float partialTicks, MultiBufferSource buffers, Matrix4f matrix, Matrix3f normal, int light) {
        RushSpriteRig rig = rushSpriteRig();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(BODY_TEXTURE));
        if (rig.isEmpty()) {
            drawTexturedQuad(consumer, matrix, normal, 3.7F, 8.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, light);
            return;
        }

        int startTick = rushStartTicks.computeIfAbsent(entity.m_19879_(), ignored -> entity.f_19797_);
        float time = entity.f_19797_ + partialTicks;
        // Example: 4.5 ticks after the start, the raise is smoothStep(0.5), which is 0.5. The left
        // arm then sits at -38 degrees plus half the sway.
        float raise = smoothStep(Math.min(1.0F, (time - startTick) / 9.0F));
        float phase = (float) Math.sin(time * 1.18F);
        // Using the absolute value bobs twice per leg cycle, lifting by up to 0.075 blocks.
        float bob = Math.abs(phase) * 0.075F;
        float sway = (float) Math.sin(time * 2.65F) * 2.2F;
        float leftArmRoll = lerp(0.0F, -76.0F, raise) + sway * raise;
        float rightArmRoll = lerp(0.0F, 76.0F, raise) - sway * raise;
        // The legs mirror each other at up to 20 degrees and share the phase that drives the bob.
        float leftLegRoll = phase * 20.0F;
        float rightLegRoll = -phase * 20.0F;

        // The hip pivots sit at v 0.522, the same row where rushPart starts splitting the legs, so
        // each leg turns about its top edge.
        rig.leftLeg.drawTexturedRotatedAroundPivot(consumer, matrix, normal, 3.7F, 8.0F, 0.0F, bob, 0.0F, leftLegRoll, 0.445F, 0.522F, light);
        rig.rightLeg.drawTexturedRotatedAroundPivot(consumer, matrix, normal, 3.7F, 8.0F, 0.0F, bob, 0.0F, rightLegRoll, 0.557F, 0.522F, light);
        rig.leftArm.drawTexturedRotatedAroundPivot(consumer, matrix, normal, 3.7F, 8.0F, 0.0F, bob, 0.0F, leftArmRoll, 0.432F, 0.295F, light);
        rig.rightArm.drawTexturedRotatedAroundPivot(consumer, matrix, normal, 3.7F, 8.0F, 0.0F, bob, 0.0F, rightArmRoll, 0.628F, 0.285F, light);
        rig.core.drawTextured(consumer, matrix, normal, 3.7F, 8.0F, 0.0F, bob, 0.0F, light);
    }

    /**
     * Reads a texture into a full-image AlphaMesh. A missing or unreadable texture is logged and
     * returns the shared empty mesh. An image with no pixel above the alpha threshold is logged
     * too, and still returns the empty mesh from fromImage.
     */
    private static AlphaMesh loadAlphaMesh(ResourceLocation texture, String label) {
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(texture);
        if (resource.isEmpty()) {
            PaleWatcherMod.LOGGER.error("Missing Pale Watcher {} texture: {}", label, texture);
            return AlphaMesh.empty();
        }
        try (InputStream input = resource.get().m_215507_(); NativeImage image = NativeImage.m_85058_(input)) {
            AlphaMesh mesh = AlphaMesh.fromImage(image);
            if (mesh.isEmpty()) {
                PaleWatcherMod.LOGGER.error("Pale Watcher {} texture has no visible alpha pixels: {}", label, texture);
            } else {
                PaleWatcherMod.LOGGER.debug("Validated Pale Watcher {} texture {} with {} alpha runs", label, texture, mesh.runCount());
            }
            return mesh;
        } catch (IOException e) {
            PaleWatcherMod.LOGGER.error("Could not read Pale Watcher {} texture: {}", label, texture, e);
            return AlphaMesh.empty();
        }
    }

    /**
     * The first match wins, in this order: forced scene 3 or a door reach, then any other forced
     * scene or head-only, then a hand-only reach. So forced scene 2 combined with a hand-only
     * reach gives HEAD_ONLY.
     */
    private static PeekVisualMode peekVisualMode(PaleWatcherEntity entity, int forcedSceneMode, boolean headOnly) {
        if (forcedSceneMode == 3 || entity.isDoorReachVisual()) {
            return PeekVisualMode.HEAD_AND_REACH;
        }
        if (forcedSceneMode > 0 || headOnly) {
            return PeekVisualMode.HEAD_ONLY;
        }
        if (entity.isReachHandOnlyVisual()) {
            return PeekVisualMode.REACH_ONLY;
        }
        return PeekVisualMode.NONE;
    }

    /**
     * Angle from the entity to the camera eye in the same sense as peek yaw. A camera directly
     * along +Z gives atan2(1, 0), which is 90 degrees, minus 90, which is 0.
     */
    private float yawToCamera(PaleWatcherEntity entity) {
        Vec3 eye = f_114476_.f_114358_.m_90583_();
        double dx = eye.f_82479_ - entity.m_20185_();
        double dz = eye.f_82481_ - entity.m_20189_();
        return (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
    }

    private float doorHeadYawSkew(PaleWatcherEntity entity, boolean trackPlayer) {
        if (!trackPlayer) return -0.48F;
        float relative = wrapDegrees(yawToCamera(entity) - entity.getPeekYaw());
        return -0.48F + clamp(relative, -45.0F, 45.0F) / 45.0F * 0.06F;
    }

    /**
     * Not tracking fixes the roll at -36 degrees. Tracking adds up to 2.5 degrees as the camera
     * moves up to 45 degrees off the peek yaw, so a relative angle of 90 clamps to 45 and gives
     * -33.5.
     */
    private float doorHeadRoll(PaleWatcherEntity entity, boolean trackPlayer) {
        if (!trackPlayer) return -36.0F;
        float relative = wrapDegrees(yawToCamera(entity) - entity.getPeekYaw());
        return -36.0F + clamp(relative, -45.0F, 45.0F) / 45.0F * 2.5F;
    }

    private static boolean windowHeadMirrored(PaleWatcherEntity entity) {
        Vec3 facing = Vec3.m_82498_(0.0F, entity.getPeekYaw()).m_82541_();
        Direction opening = Direction.m_122366_(-facing.f_82481_, 0.0D, facing.f_82479_);
        if (!opening.m_122434_().m_122479_()) return false;

        Direction right = opening.m_122424_();
        Direction left = opening;
        boolean leftHasCover = hasPeekCoverOnSide(entity, left);
        boolean rightHasCover = hasPeekCoverOnSide(entity, right);
        return leftHasCover && !rightHasCover;
    }

    private static boolean hasPeekCoverOnSide(PaleWatcherEntity entity, Direction side) {
        BlockPos anchor = entity.m_20183_().m_121945_(side);
        for (int y = 0; y <= 3; y++) {
            BlockPos pos = anchor.m_6630_(y);
            BlockState state = entity.m_9236_().m_8055_(pos);
            if (state.m_60796_(entity.m_9236_(), pos)
                    && !state.m_60812_(entity.m_9236_(), pos).m_83281_()
                    && !state.m_204336_(BlockTags.f_13035_)
                    && !isOpeningBlock(state)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Not clamped: a t outside 0 to 1 extrapolates. Callers in this file feed it progress values
     * already limited to that range.
     */
    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * If min were above max, min would win. The calls here always pass -45 and 45.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Maps any angle into [-180, 180). For example, 190 becomes -170, -190 becomes 170, and 540
     * becomes 180 and then -180.
     */
    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    /**
     * Clamps to 0 to 1, then applies 3t squared minus 2t cubed, easing both ends. For example,
     * 0.25 becomes 0.15625 and 0.5 stays 0.5.
     */
    private static float smoothStep(float value) {
        float clamped = Math.max(0.0F, Math.min(1.0F, value));
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Returns DOOR_EXTERIOR_PUSH for forced scene 3, and for door or hand reaches outside forced
     * scenes. Close-window scares and every other case give zero.
     */
    private static float openingVisualPush(PaleWatcherEntity entity, boolean headOnly, int forcedSceneMode) {
        if (entity.isCloseWindowScareVisual()) return 0.0F;
        if (forcedSceneMode > 0) {
            return switch (forcedSceneMode) {
                case 1, 2 -> 0.0F;
                case 3 -> DOOR_EXTERIOR_PUSH;
                default -> 0.0F;
            };
        }
        if (entity.isDoorReachVisual() || entity.isReachHandOnlyVisual()) return DOOR_EXTERIOR_PUSH;
        if (entity.isTreePeekVisual()) return 0.0F;
        if (headOnly) return 0.0F;
        return 0.0F;
    }

    private boolean checkOcclusion(PaleWatcherEntity entity) {
        if (entity.isForcedSceneVisual() || entity.getForcedSceneMode() > 0) return false;
        Vec3 eye = f_114476_.f_114358_.m_90583_();
        Vec3 base = entity.m_20182_();
        boolean headOnlyPeek = entity.isHidingVisual() && (entity.isHeadOnlyPeek() || entity.isTreePeekVisual());
        float effectiveYaw = headOnlyPeek || entity.isDoorReachVisual() || entity.isReachHandOnlyVisual() ? entity.getPeekYaw() : entity.m_146908_();
        float push = openingVisualPush(entity, headOnlyPeek, 0);
        if (push > 0.0F) {
            Vec3 exteriorPush = Vec3.m_82498_(0.0F, effectiveYaw).m_82541_();
            base = base.m_82549_(exteriorPush.m_82490_(push));
        }
        if (rayHitsWallBeforeTarget(entity, eye, headTarget(entity, base))) return true;
        if (!entity.isDoorReachVisual() && !entity.isReachHandOnlyVisual()) return false;
        return rayHitsWallBeforeTarget(entity, eye, handTarget(entity, base));
    }

    private static Vec3 headTarget(PaleWatcherEntity entity, Vec3 base) {
        if (entity.isReachHandOnlyVisual()) return base.m_82520_(0.0D, 1.65D, 0.0D);
        if (entity.isDoorReachVisual()) return base.m_82520_(0.0D, 2.20D, 0.0D);
        if (entity.isHidingVisual() && entity.isTreePeekVisual()) return base.m_82520_(0.0D, 3.00D, 0.0D);
        if (entity.isHidingVisual() && entity.isHeadOnlyPeek()) return base.m_82520_(0.0D, 2.75D, 0.0D);
        return base.m_82520_(0.0D, 5.70D, 0.0D);
    }

    private static Vec3 handTarget(PaleWatcherEntity entity, Vec3 base) {
        float yaw = entity.isHidingVisual() || entity.isDoorReachVisual() || entity.isReachHandOnlyVisual() ? entity.getPeekYaw() : entity.m_146908_();
        Vec3 forward = Vec3.m_82498_(0.0F, yaw).m_82541_();
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_).m_82541_();
        return base.m_82549_(right.m_82490_(0.55D)).m_82549_(forward.m_82490_(0.25D)).m_82520_(0.0D, 1.55D, 0.0D);
    }

    private static boolean rayHitsWallBeforeTarget(PaleWatcherEntity entity, Vec3 start, Vec3 end) {
        Vec3 delta = end.m_82546_(start);
        int steps = Math.max(8, (int) Math.ceil(delta.m_82553_() * 6.0D));
        for (int i = 1; i < steps; i++) {
            Vec3 point = start.m_82549_(delta.m_82490_((double) i / steps));
            BlockPos pos = BlockPos.m_274446_(point);
            BlockState state = entity.m_9236_().m_8055_(pos);
            if (state.m_60795_() || !state.m_60819_().m_76178_() || isOpeningBlock(state)) continue;
            if (!state.m_60812_(entity.m_9236_(), pos).m_83281_()) return true;
        }
        return false;
    }

    private static boolean isOpeningBlock(BlockState state) {
        return isGlassLikeOpeningBlock(state)
                || state.m_204336_(BlockTags.f_13039_)
                || state.m_204336_(BlockTags.f_13055_)
                || state.m_60734_() instanceof DoorBlock;
    }

    private static boolean isGlassLikeOpeningBlock(BlockState state) {
        return state.m_60734_() instanceof AbstractGlassBlock
                || state.m_60734_() instanceof IronBarsBlock;
    }

    /**
     * Draws the reaching arm as flat strips in the sprite's local frame. The path runs elbow to
     * palm, palm to finger root, and then four fingers. The upper arm travels during the first 42%
     * of progress and the forearm from 28% onward, so their motions overlap.
     */
    private static void drawDoorReachArm(PaleWatcherEntity entity, VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, int light) {
        DoorReachKeyframe pose = doorReachPose(entity);
        float wrist = (float) Math.toRadians(pose.curlDegrees());
        float progress = doorReachProgress(entity);
        float upperReach = smoothStep(Math.min(1.0F, progress / 0.42F));
        // Example: at progress 0.21, upperReach is smoothStep(0.5), which is 0.5, so the elbow x
        // is -1.11. foreReach is still 0, leaving the palm at the middle x of -0.64.
        float foreReach = smoothStep(Math.max(0.0F, Math.min(1.0F, (progress - 0.28F) / 0.72F)));
        float reachStartX = -1.58F;
        float reachMidX = -0.64000005F;
        float reachEndX = -0.04000002F;
        Vec3 elbow = new Vec3(lerp(reachStartX, reachMidX, upperReach), pose.y() - 0.13D - progress * 0.05D, lerp(0.5F, -0.1875F, upperReach));
        // The wrist curl lowers the palm by sin(curl) times 0.06. At the END curl of 28 degrees,
        // that is about 0.028 blocks.
        Vec3 palm = new Vec3(lerp(reachMidX, reachEndX, foreReach), elbow.f_82480_ - 0.15D - Math.sin(wrist) * 0.06D, lerp(-0.1875F, pose.z() - 0.52F, foreReach));
        Vec3 fingerRoot = new Vec3(palm.f_82479_ + 0.2D + 0.1D * foreReach, palm.f_82480_ - 0.08D - Math.sin(wrist) * 0.04D, lerp(-0.25F, pose.z() - 0.88F, foreReach));

        drawSegment(consumer, matrix, normal, elbow, palm, 0.055F, light);
        drawSegment(consumer, matrix, normal, palm, fingerRoot, 0.085F, light);
        // Each finger is a fixed offset from the root. drawSegment ignores z when sizing a strip,
        // so a finger's width follows only its x and y spread.
        drawFinger(consumer, matrix, normal, fingerRoot, 0.110F, 0.140F, -0.360F, light);
        drawFinger(consumer, matrix, normal, fingerRoot, 0.180F, 0.030F, -0.480F, light);
        drawFinger(consumer, matrix, normal, fingerRoot, 0.150F, -0.080F, -0.440F, light);
        drawFinger(consumer, matrix, normal, fingerRoot, 0.060F, -0.180F, -0.300F, light);
    }

    /**
     * Blends the keyframes by reach progress, with a smoothed ease in each half. For example,
     * progress 0.22 gives an entry of 0.5, so y is 1.17 and the curl is 8 degrees.
     */
    private static DoorReachKeyframe doorReachPose(PaleWatcherEntity entity) {
        float progress = doorReachProgress(entity);
        if (progress <= 0.44F) {
            float entry = smoothStep(progress / 0.44F);
            return DoorReachKeyframe.lerp(DOOR_REACH_START, DOOR_REACH_MID, entry);
        }
        float exit = smoothStep((progress - 0.44F) / 0.56F);
        return DoorReachKeyframe.lerp(DOOR_REACH_MID, DOOR_REACH_END, exit);
    }

    /**
     * Hand retreats snap to 0. Head retreats fall from 1 over 16 ticks. Every other stage rises
     * over 20 ticks, so 10 ticks gives 0.5.
     */
    private static float doorReachProgress(PaleWatcherEntity entity) {
        float ticks = entity.getCoverVisualTicks();
        if (entity.getCoverVisualStage() == COVER_RETREAT_HAND) return 0.0F;
        if (entity.getCoverVisualStage() == COVER_RETREAT_HEAD) {
            return 1.0F - smoothStep(Math.min(1.0F, ticks / 16.0F));
        }
        return smoothStep(Math.min(1.0F, ticks / 20.0F));
    }

    /**
     * A finger is a 0.025-wide strip from the shared root to the root plus the given offset.
     */
    private static void drawFinger(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 root, float fx, float fy, float fz, int light) {
        drawSegment(consumer, matrix, normal, root, root.m_82520_(fx, fy, fz), 0.025F, light);
    }

    private static void drawSegment(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float ax, float ay, float az, float bx, float by, float bz, float width, int light) {
        drawSegment(consumer, matrix, normal, new Vec3(ax, ay, az), new Vec3(bx, by, bz), width, light);
    }

    /**
     * Draws a flat strip from a to b of the given total width, with each edge width/2 from the
     * centre line. The width is measured in the XY plane only. Each end keeps its own z, but dz
     * does not count toward the length, so a segment that runs only along z falls under 0.0001 and
     * draws nothing.
     */
    private static void drawSegment(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 a, Vec3 b, float width, int light) {
        float ax = (float) a.f_82479_;
        float ay = (float) a.f_82480_;
        float az = (float) a.f_82481_;
        float bx = (float) b.f_82479_;
        float by = (float) b.f_82480_;
        float bz = (float) b.f_82481_;
        float dx = bx - ax;
        float dy = by - ay;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.0001F) return;
        // The strip's half-width offset runs along (-dy, dx) divided by the length. For example,
        // from (0,0) to (0,1) at width 0.1, px is -0.05 and py is 0, so the edges lie at x ±0.05.
        float px = -dy / len * width * 0.5F;
        float py = dx / len * width * 0.5F;
        // U runs along the strip and V across it. The second four vertices repeat the first four
        // in reverse winding.
        vertex(consumer, matrix, normal, ax + px, ay + py, az, 0.0F, 0.0F, light);
        vertex(consumer, matrix, normal, ax - px, ay - py, az, 0.0F, 1.0F, light);
        vertex(consumer, matrix, normal, bx - px, by - py, bz, 1.0F, 1.0F, light);
        vertex(consumer, matrix, normal, bx + px, by + py, bz, 1.0F, 0.0F, light);
        vertex(consumer, matrix, normal, bx + px, by + py, bz, 1.0F, 0.0F, light);
        vertex(consumer, matrix, normal, bx - px, by - py, bz, 1.0F, 1.0F, light);
        vertex(consumer, matrix, normal, ax - px, ay - py, az, 0.0F, 1.0F, light);
        vertex(consumer, matrix, normal, ax + px, ay + py, az, 0.0F, 0.0F, light);
    }

    /**
     * The quad is centred on x, but centerY is its bottom edge: it spans from centerY up to
     * centerY plus height. minV maps to the top edge, so the image stands upright.
     */
    private static void drawTexturedQuad(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float width, float height, float centerY, float minU, float minV, float maxU, float maxV, int light) {
        float halfWidth = width / 2.0F;
        float minY = centerY;
        float maxY = centerY + height;
        vertex(consumer, matrix, normal, -halfWidth, minY, 0.0F, minU, maxV, light);
        vertex(consumer, matrix, normal, halfWidth, minY, 0.0F, maxU, maxV, light);
        vertex(consumer, matrix, normal, halfWidth, maxY, 0.0F, maxU, minV, light);
        vertex(consumer, matrix, normal, -halfWidth, maxY, 0.0F, minU, minV, light);
        vertex(consumer, matrix, normal, -halfWidth, maxY, 0.0F, minU, minV, light);
        vertex(consumer, matrix, normal, halfWidth, maxY, 0.0F, maxU, minV, light);
        vertex(consumer, matrix, normal, halfWidth, minY, 0.0F, maxU, maxV, light);
        vertex(consumer, matrix, normal, -halfWidth, minY, 0.0F, minU, maxV, light);
    }

    /**
     * The corner named top comes from maxY, the run's lower edge in image rows, so it is the lower
     * edge in world space. Skew shifts x by (0.5 - row fraction) times skew, leaving the middle
     * row in place. At a skew of 0.10, the image's top row moves +0.05 and its bottom row -0.05.
     */
    private static void drawSkewedRun(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float width, float height, float centerX, float centerY, float z, float skew, float minX, float maxX, float minY, float maxY, float minU, float maxU, float minV, float maxV, int light) {
        float left = centerX - width / 2.0F + minX * width;
        float right = centerX - width / 2.0F + maxX * width;
        float bottom = centerY + height - minY * height;
        float top = centerY + height - maxY * height;
        float leftTopSkew = (0.5F - maxY) * skew;
        float rightTopSkew = (0.5F - maxY) * skew;
        float leftBottomSkew = (0.5F - minY) * skew;
        float rightBottomSkew = (0.5F - minY) * skew;
        vertex(consumer, matrix, normal, left + leftTopSkew, top, z, minU, maxV, light);
        vertex(consumer, matrix, normal, right + rightTopSkew, top, z, maxU, maxV, light);
        vertex(consumer, matrix, normal, right + rightBottomSkew, bottom, z, maxU, minV, light);
        vertex(consumer, matrix, normal, left + leftBottomSkew, bottom, z, minU, minV, light);
        vertex(consumer, matrix, normal, left + leftBottomSkew, bottom, z, minU, minV, light);
        vertex(consumer, matrix, normal, right + rightBottomSkew, bottom, z, maxU, minV, light);
        vertex(consumer, matrix, normal, right + rightTopSkew, top, z, maxU, maxV, light);
        vertex(consumer, matrix, normal, left + leftTopSkew, top, z, minU, maxV, light);
    }

    /**
     * Mirrors each run's x about the sprite centre and swaps its U ends. The same skew then
     * applies, so the image flips while the lean follows the sign of skew.
     */
    private static void drawSkewedRunMirrored(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float width, float height, float centerX, float centerY, float z, float skew, float minX, float maxX, float minY, float maxY, float minU, float maxU, float minV, float maxV, int light) {
        float right = centerX + width / 2.0F - minX * width;
        float left = centerX + width / 2.0F - maxX * width;
        float bottom = centerY + height - minY * height;
        float top = centerY + height - maxY * height;
        float leftTopSkew = (0.5F - maxY) * skew;
        float rightTopSkew = (0.5F - maxY) * skew;
        float leftBottomSkew = (0.5F - minY) * skew;
        float rightBottomSkew = (0.5F - minY) * skew;
        vertex(consumer, matrix, normal, left + leftTopSkew, top, z, maxU, maxV, light);
        vertex(consumer, matrix, normal, right + rightTopSkew, top, z, minU, maxV, light);
        vertex(consumer, matrix, normal, right + rightBottomSkew, bottom, z, minU, minV, light);
        vertex(consumer, matrix, normal, left + leftBottomSkew, bottom, z, maxU, minV, light);
        vertex(consumer, matrix, normal, left + leftBottomSkew, bottom, z, maxU, minV, light);
        vertex(consumer, matrix, normal, right + rightBottomSkew, bottom, z, minU, minV, light);
        vertex(consumer, matrix, normal, right + rightTopSkew, top, z, minU, maxV, light);
        vertex(consumer, matrix, normal, left + leftTopSkew, top, z, maxU, maxV, light);
    }

    private static void drawSkewedRunTilted(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float width, float height, float centerX, float centerY, float z, float skew, float tiltSlope, float minX, float maxX, float minY, float maxY, float minU, float maxU, float minV, float maxV, int light) {
        float left = centerX - width / 2.0F + minX * width;
        float right = centerX - width / 2.0F + maxX * width;
        float bottom = centerY + height - minY * height;
        float top = centerY + height - maxY * height;
        float leftTopSkew = (0.5F - maxY) * skew;
        float rightTopSkew = (0.5F - maxY) * skew;
        float leftBottomSkew = (0.5F - minY) * skew;
        float rightBottomSkew = (0.5F - minY) * skew;
        float c1x = left + leftTopSkew;
        float c2x = right + rightTopSkew;
        float c2y = top + (c2x - centerX) * tiltSlope;
        float c1y = top + (c1x - centerX) * tiltSlope;
        float c3x = right + rightBottomSkew;
        float c3y = bottom + (c3x - centerX) * tiltSlope;
        float c4x = left + leftBottomSkew;
        float c4y = bottom + (c4x - centerX) * tiltSlope;
        vertex(consumer, matrix, normal, c1x, c1y, z, minU, maxV, light);
        vertex(consumer, matrix, normal, c2x, c2y, z, maxU, maxV, light);
        vertex(consumer, matrix, normal, c3x, c3y, z, maxU, minV, light);
        vertex(consumer, matrix, normal, c4x, c4y, z, minU, minV, light);
        vertex(consumer, matrix, normal, c4x, c4y, z, minU, minV, light);
        vertex(consumer, matrix, normal, c3x, c3y, z, maxU, minV, light);
        vertex(consumer, matrix, normal, c2x, c2y, z, maxU, maxV, light);
        vertex(consumer, matrix, normal, c1x, c1y, z, minU, maxV, light);
    }

    private static void drawSkewedRunTiltedMirrored(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float width, float height, float centerX, float centerY, float z, float skew, float tiltSlope, float minX, float maxX, float minY, float maxY, float minU, float maxU, float minV, float maxV, int light) {
        float right = centerX + width / 2.0F - minX * width;
        float left = centerX + width / 2.0F - maxX * width;
        float bottom = centerY + height - minY * height;
        float top = centerY + height - maxY * height;
        float leftTopSkew = (0.5F - maxY) * skew;
        float rightTopSkew = (0.5F - maxY) * skew;
        float leftBottomSkew = (0.5F - minY) * skew;
        float rightBottomSkew = (0.5F - minY) * skew;
        float c1x = left + leftTopSkew;
        float c2x = right + rightTopSkew;
        float c2y = top + (c2x - centerX) * tiltSlope;
        float c1y = top + (c1x - centerX) * tiltSlope;
        float c3x = right + rightBottomSkew;
        float c3y = bottom + (c3x - centerX) * tiltSlope;
        float c4x = left + leftBottomSkew;
        float c4y = bottom + (c4x - centerX) * tiltSlope;
        vertex(consumer, matrix, normal, c1x, c1y, z, maxU, maxV, light);
        vertex(consumer, matrix, normal, c2x, c2y, z, minU, maxV, light);
        vertex(consumer, matrix, normal, c3x, c3y, z, minU, minV, light);
        vertex(consumer, matrix, normal, c4x, c4y, z, maxU, minV, light);
        vertex(consumer, matrix, normal, c4x, c4y, z, maxU, minV, light);
        vertex(consumer, matrix, normal, c3x, c3y, z, minU, minV, light);
        vertex(consumer, matrix, normal, c2x, c2y, z, minU, maxV, light);
        vertex(consumer, matrix, normal, c1x, c1y, z, maxU, maxV, light);
    }

    /**
     * Places the run like drawTextured, then rotates every corner about the sprite's middle, at
     * centerY plus half the height. Rotating about that point turns the whole head in place.
     */
    private static void drawRotatedRun(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float width, float height, float centerX, float centerY, float z, float sin, float cos, float minX, float maxX, float minY, float maxY, float minU, float maxU, float minV, float maxV, int light) {
        float left = centerX - width / 2.0F + minX * width;
        float right = centerX - width / 2.0F + maxX * width;
        float bottom = centerY + height - maxY * height;
        float top = centerY + height - minY * height;
        vertexRotated(consumer, matrix, normal, left, bottom, centerX, centerY + height * 0.5F, z, sin, cos, minU, maxV, light);
        vertexRotated(consumer, matrix, normal, right, bottom, centerX, centerY + height * 0.5F, z, sin, cos, maxU, maxV, light);
        vertexRotated(consumer, matrix, normal, right, top, centerX, centerY + height * 0.5F, z, sin, cos, maxU, minV, light);
        vertexRotated(consumer, matrix, normal, left, top, centerX, centerY + height * 0.5F, z, sin, cos, minU, minV, light);
        vertexRotated(consumer, matrix, normal, left, top, centerX, centerY + height * 0.5F, z, sin, cos, minU, minV, light);
        vertexRotated(consumer, matrix, normal, right, top, centerX, centerY + height * 0.5F, z, sin, cos, maxU, minV, light);
        vertexRotated(consumer, matrix, normal, right, bottom, centerX, centerY + height * 0.5F, z, sin, cos, maxU, maxV, light);
        vertexRotated(consumer, matrix, normal, left, bottom, centerX, centerY + height * 0.5F, z, sin, cos, minU, maxV, light);
    }

    /**
     * The mirrored counterpart: x positions are reflected about the centre and U is swapped before
     * the shared rotation.
     */
    private static void drawRotatedRunMirrored(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float width, float height, float centerX, float centerY, float z, float sin, float cos, float minX, float maxX, float minY, float maxY, float minU, float maxU, float minV, float maxV, int light) {
        float right = centerX + width / 2.0F - minX * width;
        float left = centerX + width / 2.0F - maxX * width;
        float bottom = centerY + height - maxY * height;
        float top = centerY + height - minY * height;
        vertexRotated(consumer, matrix, normal, left, bottom, centerX, centerY + height * 0.5F, z, sin, cos, maxU, maxV, light);
        vertexRotated(consumer, matrix, normal, right, bottom, centerX, centerY + height * 0.5F, z, sin, cos, minU, maxV, light);
        vertexRotated(consumer, matrix, normal, right, top, centerX, centerY + height * 0.5F, z, sin, cos, minU, minV, light);
        vertexRotated(consumer, matrix, normal, left, top, centerX, centerY + height * 0.5F, z, sin, cos, maxU, minV, light);
        vertexRotated(consumer, matrix, normal, left, top, centerX, centerY + height * 0.5F, z, sin, cos, maxU, minV, light);
        vertexRotated(consumer, matrix, normal, right, top, centerX, centerY + height * 0.5F, z, sin, cos, minU, minV, light);
        vertexRotated(consumer, matrix, normal, right, bottom, centerX, centerY + height * 0.5F, z, sin, cos, minU, maxV, light);
        vertexRotated(consumer, matrix, normal, left, bottom, centerX, centerY + height * 0.5F, z, sin, cos, maxU, maxV, light);
    }

    /**
     * Rotates (x, y) counter-clockwise about the centre by the angle whose sine and cosine are
     * given. For example, at 90 degrees a point 1 to the right of the centre ends up 1 above it.
     */
    private static void vertexRotated(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float x, float y, float centerX, float centerY, float z, float sin, float cos, float u, float v, int light) {
        float dx = x - centerX;
        float dy = y - centerY;
        float rotatedX = centerX + dx * cos - dy * sin;
        float rotatedY = centerY + dx * sin + dy * cos;
        vertex(consumer, matrix, normal, rotatedX, rotatedY, z, u, v, light);
    }

    /**
     * Each vertex is opaque white, so the texture colour passes unchanged. The normal is a fixed
     * +Y run through the pose's normal matrix.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float x, float y, float z, float u, float v, int light) {
        consumer.m_252986_(matrix, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    /**
     * Every entity reports BODY_TEXTURE, whichever texture its current pose actually draws with.
     */
    @Override
    public ResourceLocation m_5478_(PaleWatcherEntity entity) {
        return BODY_TEXTURE;
    }

    /**
     * Tells renderIsolatedPeekMode whether to draw the head, the arm, or both. m_7392_ only calls
     * it for modes other than NONE.
     */
    private enum PeekVisualMode {
        NONE(false, false),
        HEAD_ONLY(true, false),
        REACH_ONLY(false, true),
        HEAD_AND_REACH(true, true);

        private final boolean drawHead;
        private final boolean drawReach;

        PeekVisualMode(boolean drawHead, boolean drawReach) {
            this.drawHead = drawHead;
            this.drawReach = drawReach;
        }
    }

    private record DoorReachKeyframe(float x, float y, float z, float yawDegrees, float curlDegrees) {
        /**
         * Interpolates each field independently with the file's unclamped lerp.
         */
        private static DoorReachKeyframe lerp(DoorReachKeyframe a, DoorReachKeyframe b, float t) {
            return new DoorReachKeyframe(
                    PaleWatcherCutoutRenderer.lerp(a.x(), b.x(), t),
                    PaleWatcherCutoutRenderer.lerp(a.y(), b.y(), t),
                    PaleWatcherCutoutRenderer.lerp(a.z(), b.z(), t),
                    PaleWatcherCutoutRenderer.lerp(a.yawDegrees(), b.yawDegrees(), t),
                    PaleWatcherCutoutRenderer.lerp(a.curlDegrees(), b.curlDegrees(), t));
        }
    }

    /**
     * Run edges as fractions of the image, with x from the left and y from the top. fromImage sets
     * the UV fields to the same fractions, because each mesh maps the whole texture.
     */
    private record AlphaRun(float minX, float maxX, float minY, float maxY, float minU, float maxU, float minV, float maxV) {
    }

    /**
     * Decides which pixels a mesh may include. It receives the image size so tests can use
     * fractional boundaries.
     */
    @FunctionalInterface
    private interface PixelSelector {
        boolean includes(int x, int y, int width, int height);
    }

    private record StalkSpriteRig(AlphaMesh body, AlphaMesh head) {
        private static StalkSpriteRig empty() {
            return new StalkSpriteRig(AlphaMesh.empty(), AlphaMesh.empty());
        }

        /**
         * The head takes rows at or above STALK_HEAD_PIVOT_V and the body takes the rest, so every
         * pixel falls in exactly one mesh. In a 256-row image, rows 0 to 52 are head (52/256 is
         * about 0.203) and row 53 (about 0.207) starts the body.
         */
        private static StalkSpriteRig fromImage(NativeImage image) {
            AlphaMesh head = AlphaMesh.fromImage(image, StalkSpriteRig::isHeadPixel);
            AlphaMesh body = AlphaMesh.fromImage(image, (x, y, width, height) -> !isHeadPixel(x, y, width, height));
            return new StalkSpriteRig(body, head);
        }

        private static boolean isHeadPixel(int x, int y, int width, int height) {
            float v = (float) y / height;
            return v <= STALK_HEAD_PIVOT_V;
        }

        /**
         * Either half missing counts as empty, so the caller never draws a headless body or a
         * floating head.
         */
        private boolean isEmpty() {
            return body.isEmpty() || head.isEmpty();
        }
    }

    private enum RushPart {
        CORE,
        LEFT_ARM,
        RIGHT_ARM,
        LEFT_LEG,
        RIGHT_LEG
    }

    private record RushSpriteRig(AlphaMesh core, AlphaMesh leftArm, AlphaMesh rightArm, AlphaMesh leftLeg, AlphaMesh rightLeg) {
        private static RushSpriteRig empty() {
            return new RushSpriteRig(AlphaMesh.empty(), AlphaMesh.empty(), AlphaMesh.empty(), AlphaMesh.empty(), AlphaMesh.empty());
        }

        /**
         * Each of the five meshes is built by a full scan of the image with its own selector.
         */
        private static RushSpriteRig fromImage(NativeImage image) {
            AlphaMesh core = AlphaMesh.fromImage(image, RushSpriteRig::isCorePixel);
            AlphaMesh leftArm = AlphaMesh.fromImage(image, (x, y, width, height) -> rushPart(x, y, width, height) == RushPart.LEFT_ARM);
            AlphaMesh rightArm = AlphaMesh.fromImage(image, (x, y, width, height) -> rushPart(x, y, width, height) == RushPart.RIGHT_ARM);
            AlphaMesh leftLeg = AlphaMesh.fromImage(image, (x, y, width, height) -> rushPart(x, y, width, height) == RushPart.LEFT_LEG);
            AlphaMesh rightLeg = AlphaMesh.fromImage(image, (x, y, width, height) -> rushPart(x, y, width, height) == RushPart.RIGHT_LEG);
            return new RushSpriteRig(core, leftArm, rightArm, leftLeg, rightLeg);
        }

        /**
         * Along with the core region, the core also claims thin bands of arm pixels at the
         * shoulders and leg pixels at the hips. Those seam rows then draw both in the unrotated
         * core and in the rotating limb.
         */
        private static boolean isCorePixel(int x, int y, int width, int height) {
            float fy = (float) y / height;
            RushPart part = rushPart(x, y, width, height);
            boolean torsoJoint = fy >= 0.292F && fy < 0.318F && (part == RushPart.LEFT_ARM || part == RushPart.RIGHT_ARM);
            boolean hipJoint = fy >= 0.522F && fy < 0.545F && (part == RushPart.LEFT_LEG || part == RushPart.RIGHT_LEG);
            return part == RushPart.CORE || torsoJoint || hipJoint;
        }

        /**
         * Rows above fy 0.292 are all core. Below that, slanted lines separate the arms: at fy
         * 0.5, the left arm is fx under about 0.381 and the right arm over about 0.662. Below fy
         * 0.522, the rest splits into legs at fx 0.486. The arm tests come first, so arm bands
         * continue into the leg rows.
         */
        private static RushPart rushPart(int x, int y, int width, int height) {
            float fx = (float) x / width;
            float fy = (float) y / height;
            if (fy >= 0.292F) {
                if (fx < 0.445F - 0.31F * (fy - 0.293F)) return RushPart.LEFT_ARM;
                if (fx > 0.621F + 0.20F * (fy - 0.293F)) return RushPart.RIGHT_ARM;
            }
            if (fy >= 0.522F) {
                return fx < 0.486F ? RushPart.LEFT_LEG : RushPart.RIGHT_LEG;
            }
            return RushPart.CORE;
        }

        private boolean isEmpty() {
            return core.isEmpty() || leftArm.isEmpty() || rightArm.isEmpty() || leftLeg.isEmpty() || rightLeg.isEmpty();
        }
    }

    /**
     * An immutable list of alpha runs. One shared EMPTY instance stands for every failed or blank
     * texture.
     */
    private static final class AlphaMesh {
        private static final AlphaMesh EMPTY = new AlphaMesh(List.of());

        private final List<AlphaRun> runs;

        private AlphaMesh(List<AlphaRun> runs) {
            this.runs = runs;
        }

        private static AlphaMesh empty() {
            return EMPTY;
        }

        private static AlphaMesh fromImage(NativeImage image) {
            return fromImage(image, (x, y, width, height) -> true);
        }

        /**
         * Each band of MASK_ROW_STEP rows is scanned left to right for maximal spans of columns
         * holding a selected visible pixel, and each span becomes one run. For example, in a
         * 64-wide, 128-tall image, columns 10 to 19 on row 5 give x from 0.15625 to 0.3125 and y
         * from 5/128 to 6/128.
         */
        private static AlphaMesh fromImage(NativeImage image, PixelSelector selector) {
            int width = image.m_84982_();
            int height = image.m_85084_();
            List<AlphaRun> runs = new ArrayList<>();
            for (int y = 0; y < height; y += MASK_ROW_STEP) {
                int y2 = Math.min(height, y + MASK_ROW_STEP);
                int x = 0;
                while (x < width) {
                    while (x < width && !hasVisiblePixel(image, x, y, x + 1, y2, selector)) {
                        x++;
                    }
                    // No visible pixel remains in this band, so the scan moves to the next one.
                    if (x >= width) break;
                    int start = x;
                    while (x < width && hasVisiblePixel(image, x, y, x + 1, y2, selector)) {
                        x++;
                    }
                    float minX = (float) start / width;
                    float maxX = (float) x / width;
                    float minY = (float) y / height;
                    float maxY = (float) y2 / height;
                    runs.add(new AlphaRun(minX, maxX, minY, maxY, minX, maxX, minY, maxY));
                }
            }
            // The list is copied into an immutable one. An image with no runs returns the shared
            // EMPTY, so callers' isEmpty checks see it.
            return runs.isEmpty() ? EMPTY : new AlphaMesh(List.copyOf(runs));
        }

        private static boolean hasVisiblePixel(NativeImage image, int minX, int minY, int maxX, int maxY, PixelSelector selector) {
            for (int y = minY; y < maxY; y++) {
                for (int x = minX; x < maxX; x++) {
                    if (selector.includes(x, y, image.m_84982_(), image.m_85084_()) && visibleAlpha(image, x, y) > MASK_ALPHA_THRESHOLD) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Takes the larger of the packed pixel's top 8 bits and its low 8 bits.
         */
        private static int visibleAlpha(NativeImage image, int x, int y) {
            int color = image.m_84985_(x, y);
            return Math.max(color >>> 24, color & 0xFF);
        }

        private boolean isEmpty() {
            return runs.isEmpty();
        }

        private int runCount() {
            return runs.size();
        }

        /**
         * Draws each run as an axis-aligned rectangle. Row fractions count down from centerY plus
         * height, so centerY is the sprite's bottom edge, as in drawTexturedQuad.
         */
        private void drawTextured(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float width, float height, float centerX, float centerY, float z, int light) {
            for (AlphaRun run : runs) {
                float left = centerX - width / 2.0F + run.minX() * width;
                float right = centerX - width / 2.0F + run.maxX() * width;
                float bottom = centerY + height - run.maxY() * height;
                float top = centerY + height - run.minY() * height;
                vertex(consumer, matrix, normal, left, bottom, z, run.minU(), run.maxV(), light);
                vertex(consumer, matrix, normal, right, bottom, z, run.maxU(), run.maxV(), light);
                vertex(consumer, matrix, normal, right, top, z, run.maxU(), run.minV(), light);
                vertex(consumer, matrix, normal, left, top, z, run.minU(), run.minV(), light);
                vertex(consumer, matrix, normal, left, top, z, run.minU(), run.minV(), light);
                vertex(consumer, matrix, normal, right, top, z, run.maxU(), run.minV(), light);
                vertex(consumer, matrix, normal, right, bottom, z, run.maxU(), run.maxV(), light);
                vertex(consumer, matrix, normal, left, bottom, z, run.minU(), run.maxV(), light);
            }
        }

        private void drawTexturedSkewed(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float width, float height, float centerX, float centerY, float z, float skew, int light) {
            drawTexturedSkewed(consumer, matrix, normal, width, height, centerX, centerY, z, skew, false, light);
        }

        private void drawTexturedSkewed(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float width, float height, float centerX, float centerY, float z, float skew, boolean mirrorU, int light) {
            for (AlphaRun run : runs) {
                if (mirrorU) {
                    drawSkewedRunMirrored(consumer, matrix, normal, width, height, centerX, centerY, z, skew, run.minX(), run.maxX(), run.minY(), run.maxY(), run.minU(), run.maxU(), run.minV(), run.maxV(), light);
                } else {
                    drawSkewedRun(consumer, matrix, normal, width, height, centerX, centerY, z, skew, run.minX(), run.maxX(), run.minY(), run.maxY(), run.minU(), run.maxU(), run.minV(), run.maxV(), light);
                }
            }
        }

        private void drawTexturedSkewedTilted(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float width, float height, float centerX, float centerY, float z, float skew, float tiltSlope, boolean mirrorU, int light) {
            for (AlphaRun run : runs) {
                if (mirrorU) {
                    drawSkewedRunTiltedMirrored(consumer, matrix, normal, width, height, centerX, centerY, z, skew, tiltSlope, run.minX(), run.maxX(), run.minY(), run.maxY(), run.minU(), run.maxU(), run.minV(), run.maxV(), light);
                } else {
                    drawSkewedRunTilted(consumer, matrix, normal, width, height, centerX, centerY, z, skew, tiltSlope, run.minX(), run.maxX(), run.minY(), run.maxY(), run.minU(), run.maxU(), run.minV(), run.maxV(), light);
                }
            }
        }

        /**
         * The sine and cosine are computed once per call and shared by every run.
         */
        private void drawTexturedRotated(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float width, float height, float centerX, float centerY, float z, float rollDegrees, boolean mirrorU, int light) {
            float rad = (float) Math.toRadians(rollDegrees);
            float sin = (float) Math.sin(rad);
            float cos = (float) Math.cos(rad);
            for (AlphaRun run : runs) {
                if (mirrorU) {
                    drawRotatedRunMirrored(consumer, matrix, normal, width, height, centerX, centerY, z, sin, cos, run.minX(), run.maxX(), run.minY(), run.maxY(), run.minU(), run.maxU(), run.minV(), run.maxV(), light);
                } else {
                    drawRotatedRun(consumer, matrix, normal, width, height, centerX, centerY, z, sin, cos, run.minX(), run.maxX(), run.minY(), run.maxY(), run.minU(), run.maxU(), run.minV(), run.maxV(), light);
                }
            }
        }

        /**
         * The pivot uses the same fraction scheme as the runs. For the stalking head, width 3.7
         * and pivot U 0.445 give pivotX -0.2035, and height 7.5 with pivot V 0.205 gives pivotY
         * 5.9625.
         */
        private void drawTexturedRotatedAroundPivot(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float width, float height, float centerX, float centerY, float z, float rollDegrees, float pivotU, float pivotV, int light) {
            float rad = (float) Math.toRadians(rollDegrees);
            float sin = (float) Math.sin(rad);
            float cos = (float) Math.cos(rad);
            float pivotX = centerX - width / 2.0F + pivotU * width;
            float pivotY = centerY + height - pivotV * height;
            for (AlphaRun run : runs) {
                float left = centerX - width / 2.0F + run.minX() * width;
                float right = centerX - width / 2.0F + run.maxX() * width;
                float bottom = centerY + height - run.maxY() * height;
                float top = centerY + height - run.minY() * height;
                vertexRotated(consumer, matrix, normal, left, bottom, pivotX, pivotY, z, sin, cos, run.minU(), run.maxV(), light);
                vertexRotated(consumer, matrix, normal, right, bottom, pivotX, pivotY, z, sin, cos, run.maxU(), run.maxV(), light);
                vertexRotated(consumer, matrix, normal, right, top, pivotX, pivotY, z, sin, cos, run.maxU(), run.minV(), light);
                vertexRotated(consumer, matrix, normal, left, top, pivotX, pivotY, z, sin, cos, run.minU(), run.minV(), light);
                vertexRotated(consumer, matrix, normal, left, top, pivotX, pivotY, z, sin, cos, run.minU(), run.minV(), light);
                vertexRotated(consumer, matrix, normal, right, top, pivotX, pivotY, z, sin, cos, run.maxU(), run.minV(), light);
                vertexRotated(consumer, matrix, normal, right, bottom, pivotX, pivotY, z, sin, cos, run.maxU(), run.maxV(), light);
                vertexRotated(consumer, matrix, normal, left, bottom, pivotX, pivotY, z, sin, cos, run.minU(), run.maxV(), light);
            }
        }
    }
}
