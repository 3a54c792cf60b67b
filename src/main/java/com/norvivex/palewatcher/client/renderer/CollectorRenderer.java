/*
 * Draws the collector as a stack of flat textured quads, one per body part, posed by animation
 * weights that depend on the entity's phase. The render method reads the scene tick, phase and
 * yaw. It turns them into weights between 0 and 1 through smooth and window, then applies those
 * weights as translations and pivot rotations before each renderLayer call. Nested push and pop
 * pairs make each arm segment inherit the transform of the torso and of the segment above it, so
 * the order of the calls decides what moves with what. When backView is set, every part is drawn
 * with the matching texture from the back set.
 */
package com.norvivex.palewatcher.client.renderer;

import com.norvivex.palewatcher.world.entity.CollectorEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class CollectorRenderer extends EntityRenderer<CollectorEntity> {
    private static final String TEXTURE_ROOT = "textures/entity/collector_rig/";
    private static final ResourceLocation UPPER = texture("upper");
    private static final ResourceLocation LOWER = texture("lower");
    private static final ResourceLocation LEFT_UPPER_ARM = texture("left_upper_arm");
    private static final ResourceLocation LEFT_FOREARM = texture("left_forearm");
    private static final ResourceLocation LEFT_HAND = texture("left_hand");
    private static final ResourceLocation RIGHT_UPPER_ARM = texture("right_upper_arm");
    private static final ResourceLocation RIGHT_FOREARM = texture("right_forearm");
    private static final ResourceLocation RIGHT_HAND = texture("right_hand");
    private static final ResourceLocation BACK_UPPER = backTexture("upper");
    private static final ResourceLocation BACK_LOWER = backTexture("lower");
    private static final ResourceLocation BACK_LEFT_UPPER_ARM = backTexture("left_upper_arm");
    private static final ResourceLocation BACK_LEFT_FOREARM = backTexture("left_forearm");
    private static final ResourceLocation BACK_LEFT_HAND = backTexture("left_hand");
    private static final ResourceLocation BACK_RIGHT_UPPER_ARM = backTexture("right_upper_arm");
    private static final ResourceLocation BACK_RIGHT_FOREARM = backTexture("right_forearm");
    private static final ResourceLocation BACK_RIGHT_HAND = backTexture("right_hand");

    /**
     * Every layer is a WIDTH by HEIGHT quad, centred on x with its bottom edge at y = 0; all pivot
     * coordinates below use these same units.
     */
    private static final float WIDTH = 2.15F;
    private static final float HEIGHT = 3.30F;
    /**
     * The upper body and both arms hinge at this height on the lower layer.
     */
    private static final float HIP_Y = 1.36F;

    public CollectorRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(CollectorEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.getSceneYaw()));

        // Adding partialTick gives a fractional tick, so the weights change smoothly between game
        // ticks.
        float tick = entity.getSceneTick() + partialTick;
        int phase = entity.getCollectorPhase();
        // Entering and exiting ease from 0 to 1 over 8 ticks, and straightening eases from 1 back
        // to 0 over 10 ticks; at tick 4 while entering, smooth(0.5) gives 0.5.
        float raise = switch (phase) {
            case CollectorEntity.PHASE_ENTERING, CollectorEntity.PHASE_EXITING ->
                    smooth(tick / 8.0F);
            case CollectorEntity.PHASE_STRAIGHTENING ->
                    1.0F - smooth(tick / 10.0F);
            default -> 0.0F;
        };
        // Rises over ticks 0–8, holds until 22, then falls until 32; at tick 27 the fall is half
        // done, so window returns smooth(0.5) = 0.5.
        float reach = phase == CollectorEntity.PHASE_REACHING
                ? window(tick, 0.0F, 8.0F, 22.0F, 32.0F)
                : 0.0F;
        float sleepArm = phase == CollectorEntity.PHASE_BEDSIDE_INSPECTING
                ? window(tick, 0.0F, 22.0F, 122.0F, 136.0F)
                : 0.0F;
        // The grab starts after the arm is fully up and starts letting go 2 ticks before the arm
        // starts to drop, so the hand lets go first.
        float sleepGrab = phase == CollectorEntity.PHASE_BEDSIDE_INSPECTING
                ? window(tick, 58.0F, 70.0F, 120.0F, 134.0F)
                : 0.0F;
        // While inspecting at the bedside, this steps 0→3 as ticks pass; while entering under the
        // bed it stays at 3, the same as the bedside maximum.
        float blink = phase == CollectorEntity.PHASE_BEDSIDE_INSPECTING
                ? bedsideBlinkAdvance(tick) : phase == CollectorEntity.PHASE_UNDER_BED_ENTERING ? 3.0F : 0.0F;
        float leap = phase == CollectorEntity.PHASE_UNDER_BED_ENTERING
                ? smooth(tick / 24.0F) : 0.0F;
        // Starts at tick 18 and completes at tick 68; earlier ticks give a negative input, which
        // smooth clamps to 0.
        float crumple = phase == CollectorEntity.PHASE_UNDER_BED_ENTERING
                ? smooth((tick - 18.0F) / 50.0F) : 0.0F;
        float armAlpha = 1.0F;
        // && binds tighter than ||, so the tick >= 7 test applies only to the turning phase.
        boolean backView = phase == CollectorEntity.PHASE_LEAVING
                || phase == CollectorEntity.PHASE_EXITING
                || phase == CollectorEntity.PHASE_ESCAPING
                || phase == CollectorEntity.PHASE_TURNING && tick >= 7.0F;
        // This runs before any nested push, so it moves the lower layer and everything drawn after
        // it; at blink 3 the z offset is −0.72.
        poseStack.m_252880_(0.0F, -0.035F * blink - 0.08F * leap,
                -0.24F * blink - 1.12F * crumple);
        // At leap 1 the whole figure tips −86° about the pivot at y = 0.12 and its height is
        // squashed to 0.68.
        rotateAround(poseStack, 0.0F, 0.12F, Axis.f_252529_, -86.0F * leap);
        poseStack.m_85841_(1.0F - 0.04F * leap, 1.0F - 0.32F * leap, 1.0F);
        renderLayer(poseStack, buffer, backView ? BACK_LOWER : LOWER);

        poseStack.m_85836_();
        // The torso bends at HIP_Y, and both arms inherit this bend because they are drawn inside
        // the same push.
        rotateAround(poseStack, 0.0F, HIP_Y, Axis.f_252403_,
                armAlpha * (13.0F * reach + 4.0F * sleepArm));
        rotateAround(poseStack, 0.0F, HIP_Y, Axis.f_252529_,
                -56.0F * raise - 24.0F * reach - 58.0F * sleepArm);
        poseStack.m_252880_(
                0.0F,
                -0.32F * raise - 0.05F * reach,
                -0.30F * raise - 0.18F * reach - 0.34F * sleepArm);
        renderLayer(poseStack, buffer, backView ? BACK_UPPER : UPPER);
        // During the grab the passive arm lifts to at most 0.28, unless raise is already larger.
        renderPassiveArm(poseStack, buffer, armAlpha > 0.0F,
                Math.max(raise, 0.28F * sleepGrab), backView);
        // Both arm calls get the same flag, but renderReachingArm flips side and swaps the
        // textures, so it draws the arm opposite to the passive one.
        renderReachingArm(poseStack, buffer, armAlpha > 0.0F,
                reach, sleepGrab, raise, backView);
        poseStack.m_85849_();

        poseStack.m_85849_();
        // The base renderer is called only after both pops, so it sees the pose as it was when
        // this method was entered.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * The upper arm, forearm and hand each open one nested push, so each rotation stacks on its
     * parent's and the hand follows the elbow and shoulder; side = −1 mirrors both the x pivots
     * and the angle signs.
     */
    private static void renderPassiveArm(
            PoseStack poseStack, MultiBufferSource buffer, boolean left,
            float raise, boolean backView) {
        ResourceLocation upper = backView ? (left ? BACK_LEFT_UPPER_ARM : BACK_RIGHT_UPPER_ARM)
                : (left ? LEFT_UPPER_ARM : RIGHT_UPPER_ARM);
        ResourceLocation forearm = backView ? (left ? BACK_LEFT_FOREARM : BACK_RIGHT_FOREARM)
                : (left ? LEFT_FOREARM : RIGHT_FOREARM);
        ResourceLocation hand = backView ? (left ? BACK_LEFT_HAND : BACK_RIGHT_HAND)
                : (left ? LEFT_HAND : RIGHT_HAND);
        float side = left ? -1.0F : 1.0F;
        float shoulderX = side * 0.58F;
        float elbowX = side * 0.70F;
        float handX = side * 0.84F;
        poseStack.m_85836_();
        // The pivots are the shoulder at (±0.58, 2.25), the elbow at (±0.70, 1.62) and the hand at
        // (±0.84, 0.83).
        rotateAround(poseStack, shoulderX, 2.25F, Axis.f_252403_, side * -30.0F * raise);
        rotateAround(poseStack, shoulderX, 2.25F, Axis.f_252436_, side * -34.0F * raise);
        renderLayer(poseStack, buffer, upper);

        poseStack.m_85836_();
        rotateAround(poseStack, elbowX, 1.62F, Axis.f_252403_, side * -18.0F * raise);
        renderLayer(poseStack, buffer, forearm);
        poseStack.m_85836_();
        rotateAround(poseStack, handX, 0.83F, Axis.f_252403_, side * 12.0F * raise);
        renderLayer(poseStack, buffer, hand);
        poseStack.m_85849_();
        poseStack.m_85849_();
        poseStack.m_85849_();
    }

    private static void renderReachingArm(
            PoseStack poseStack, MultiBufferSource buffer, boolean left,
            float reach, float sleepGrab, float raise, boolean backView) {
        // The sign here is the opposite of the one renderPassiveArm gives for the same flag; with
        // left = true, side is +1 and the right-arm textures are used.
        float side = left ? 1.0F : -1.0F;
        ResourceLocation upper = backView ? (left ? BACK_RIGHT_UPPER_ARM : BACK_LEFT_UPPER_ARM)
                : (left ? RIGHT_UPPER_ARM : LEFT_UPPER_ARM);
        ResourceLocation forearm = backView ? (left ? BACK_RIGHT_FOREARM : BACK_LEFT_FOREARM)
                : (left ? RIGHT_FOREARM : LEFT_FOREARM);
        ResourceLocation hand = backView ? (left ? BACK_RIGHT_HAND : BACK_LEFT_HAND)
                : (left ? RIGHT_HAND : LEFT_HAND);
        float shoulderX = side * 0.58F;
        float elbowX = side * 0.70F;
        float handX = side * 0.84F;
        poseStack.m_85836_();
        // The angles add the raise, reach and grab terms; at reach 1 with the other two at 0, the
        // first rotation is side × −38°.
        rotateAround(poseStack, shoulderX, 2.25F, Axis.f_252403_,
                side * (-30.0F * raise - 38.0F * reach - 24.0F * sleepGrab));
        rotateAround(poseStack, shoulderX, 2.25F, Axis.f_252436_,
                side * (-34.0F * raise - 52.0F * reach - 66.0F * sleepGrab));
        rotateAround(poseStack, shoulderX, 2.25F, Axis.f_252529_, -28.0F * sleepGrab);
        renderLayer(poseStack, buffer, upper);

        poseStack.m_85836_();
        rotateAround(poseStack, elbowX, 1.62F, Axis.f_252403_,
                side * (-18.0F * raise - 72.0F * reach - 58.0F * sleepGrab));
        rotateAround(poseStack, elbowX, 1.62F, Axis.f_252529_,
                -18.0F * reach - 36.0F * sleepGrab);
        // The forearm slides 0.18 forward and 0.03 down at a full grab.
        poseStack.m_252880_(0.0F, -0.03F * sleepGrab, -0.18F * sleepGrab);
        renderLayer(poseStack, buffer, forearm);

        poseStack.m_85836_();
        rotateAround(poseStack, handX, 0.83F, Axis.f_252403_,
                side * (12.0F * raise - 34.0F * reach - 28.0F * sleepGrab));
        rotateAround(poseStack, handX, 0.83F, Axis.f_252529_, -22.0F * sleepGrab);
        // At reach 1 the hand moves by (0.10 × side, 0.04, −0.12).
        poseStack.m_252880_(side * (0.10F * reach + 0.06F * sleepGrab),
                0.04F * reach - 0.05F * sleepGrab,
                -0.12F * reach - 0.22F * sleepGrab);
        renderLayer(poseStack, buffer, hand);
        poseStack.m_85849_();
        poseStack.m_85849_();
        poseStack.m_85849_();
    }

    // Rotates about a pivot point in the layer plane; negligible angles are skipped.
    private static void rotateAround(
            PoseStack poseStack, float originX, float originY, Axis axis, float degrees) {
        if (Math.abs(degrees) < 0.001F) {
            return;
        }
        // Translating to the pivot, rotating and translating back makes the turn happen about
        // (originX, originY, 0) rather than about the layer's origin.
        poseStack.m_252880_(originX, originY, 0.0F);
        poseStack.m_252781_(axis.m_252977_(degrees));
        poseStack.m_252880_(-originX, -originY, 0.0F);
    }

    /**
     * Returns 0 outside (start, end), eases up from start to fullStart, holds 1 through fullEnd,
     * then eases down to end; for sleepGrab at tick 64, (64 − 58) / 12 = 0.5 gives 0.5.
     */
    private static float window(
            float tick, float start, float fullStart, float fullEnd, float end) {
        if (tick <= start || tick >= end) {
            return 0.0F;
        }
        if (tick < fullStart) {
            return smooth((tick - start) / (fullStart - start));
        }
        if (tick <= fullEnd) {
            return 1.0F;
        }
        return smooth(1.0F - (tick - fullEnd) / (end - fullEnd));
    }

    /**
     * Returns 0, 1, 2 or 3, gaining one step at each of the ticks 37, 69 and 101.
     */
    private static float bedsideBlinkAdvance(float tick) {
        float adv = 0.0F;
        if (tick >= 37.0F) {
            adv += 1.0F;
        }
        if (tick >= 69.0F) {
            adv += 1.0F;
        }
        if (tick >= 101.0F) {
            adv += 1.0F;
        }
        return adv;
    }

    /**
     * Clamps the input to [0, 1], then applies 3x² − 2x³, so the ends have zero slope;
     * smooth(0.25) = 0.0625 × 2.5 = 0.15625.
     */
    private static float smooth(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Emits one quad spanning (−WIDTH/2, 0) to (WIDTH/2, HEIGHT) at z = 0 in the current pose; v =
     * 1 at the bottom keeps the texture upright.
     */
    private static void renderLayer(
            PoseStack poseStack, MultiBufferSource buffer, ResourceLocation texture) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110458_(texture));
        vertex(consumer, matrix, normal, -WIDTH / 2.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        vertex(consumer, matrix, normal, WIDTH / 2.0F, 0.0F, 0.0F, 1.0F, 1.0F);
        vertex(consumer, matrix, normal, WIDTH / 2.0F, HEIGHT, 0.0F, 1.0F, 0.0F);
        vertex(consumer, matrix, normal, -WIDTH / 2.0F, HEIGHT, 0.0F, 0.0F, 0.0F);
    }

    private static void vertex(
            VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
            float x, float y, float z, float u, float v) {
        // Each vertex gets full white colour, a fixed light value instead of the caller's
        // packedLight, and the normal (0, 0, 1) transformed by the pose's normal matrix.
        consumer.m_252986_(matrix, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normal, 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    private static ResourceLocation texture(String partName) {
        return new ResourceLocation("palewatcher", TEXTURE_ROOT + partName + ".png");
    }

    private static ResourceLocation backTexture(String partName) {
        // Back textures use the same part names as the front ones, under a separate folder.
        return new ResourceLocation("palewatcher",
                "textures/entity/collector_rig_back/" + partName + ".png");
    }

    @Override
    public ResourceLocation m_5478_(CollectorEntity entity) {
        // Returns the front upper-body texture for every entity.
        return UPPER;
    }
}
