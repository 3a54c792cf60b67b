/*
 * Draws the ceiling-hanging watcher from flat textured quads rather than a model. The main render
 * method turns everything by 180 minus the entity's scene yaw. Inside a frame turned a further 90
 * degrees it draws a curled body of three texture slices, two fixed arms and a bobbing head;
 * outside that turn it draws a hanging arm whose length the entity supplies. Every quad goes
 * through drawUv or drawArm and finally vertex, which emits white, full-bright vertices, and each
 * push on the pose stack is matched by a pop in the same method.
 */
package com.norvivex.palewatcher.client.renderer;

import com.norvivex.palewatcher.world.entity.CeilingWatcherEntity;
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

public final class CeilingWatcherRenderer extends EntityRenderer<CeilingWatcherEntity> {
    private static final ResourceLocation BODY = new ResourceLocation("palewatcher", "textures/entity/pale_watcher_cutout.png");
    private static final ResourceLocation HEAD = new ResourceLocation("palewatcher", "textures/entity/pale_watcher_face_peek.png");
    private static final ResourceLocation ARM = new ResourceLocation("palewatcher", "textures/entity/pale_watcher_reach_arm.png");

    public CeilingWatcherRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(
            CeilingWatcherEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight
    ) {
        poseStack.m_85836_();
        // A scene yaw of 30 gives a 150 degree turn; the outer push makes this turn apply to both
        // the body and the hanging arm.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.getSceneYaw()));

        // The inner push keeps the downward shift and the 90 degree turn to the curled body, so
        // the hanging arm is placed in the yawed frame only.
        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, -0.08F, 0.0F);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        // Adding partialTick to the tick count gives a fractional age, so the head's sine motions
        // move smoothly between ticks.
        renderCurledBody(poseStack, buffer, entity.f_19797_ + partialTick);
        poseStack.m_85849_();

        // Sway and reach are passed as 0, so the arm stays at x 0.36 and -88 degrees and only its
        // length changes.
        renderHangingArm(poseStack, buffer, entity.getArmLength(), 0.0F, 0.0F);

        poseStack.m_85849_();
        // The parent call comes after the outer pop, so it sees the pose stack as it was passed
        // in.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    private static void renderCurledBody(PoseStack poseStack, MultiBufferSource buffer, float ageInTicks) {
        // Both values are 0, so every term scaled by them vanishes: the first slice lands at
        // (-0.48, -0.20) turned 92 degrees, the second at (0.48, -0.17) turned -94 and the third
        // turned 82.
        float coilPulse = 0.0F;
        float amount = 0.0F;

        poseStack.m_85836_();
        poseStack.m_252880_(-0.48F, -0.20F + 0.18F * amount, 0.015F);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(92.0F - 8.0F * amount));
        // Each slice shows a different rectangle of the same cutout texture, here u 0.28 to 0.58
        // and v 0.50 to 1.00.
        drawUv(poseStack, buffer, BODY, 0.82F, 1.55F, 0.28F, 0.50F, 0.58F, 1.00F);
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_252880_(0.48F, -0.17F + 0.18F * amount, 0.012F);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-94.0F + 7.0F * amount));
        drawUv(poseStack, buffer, BODY, 0.78F, 1.52F, 0.46F, 0.49F, 0.77F, 1.00F);
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_252880_(0.02F, -0.18F + 0.12F * amount, 0.020F);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(82.0F - 7.0F * coilPulse));
        drawUv(poseStack, buffer, BODY, 1.22F, 1.55F, 0.26F, 0.20F, 0.75F, 0.61F);
        poseStack.m_85849_();

        // The two arms sit at 166 and 14 degrees, mirror images about the vertical, and the second
        // is also flipped so that its texture mirrors the first.
        renderCeilingArm(poseStack, buffer, -0.18F, -0.14F, 166.0F, false);
        renderCeilingArm(poseStack, buffer, 0.20F, -0.12F, 14.0F, true);

        poseStack.m_85836_();
        // Three sines at unrelated rates keep the head from moving on a short, visible loop; the
        // offsets stay within 0.014 and 0.009 units and the tilt within 4.8 degrees either side of
        // 27.
        float headDart = Mth.m_14031_(ageInTicks * 2.35F) * 0.014F;
        float headHover = Mth.m_14031_(ageInTicks * 3.15F) * 0.009F;
        float headTilt = Mth.m_14031_(ageInTicks * 1.85F) * 3.6F + Mth.m_14031_(ageInTicks * 3.7F) * 1.2F;
        poseStack.m_252880_(-0.10F + headDart, -0.55F + headHover, 0.055F);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(27.0F + headTilt));
        drawUv(poseStack, buffer, HEAD, 1.12F, 1.12F, 0.0F, 0.0F, 1.0F, 1.0F);
        poseStack.m_85849_();
    }

    /**
     * Each arm is placed, turned and optionally mirrored inside its own push, so the flip never
     * leaks into later draws.
     */
    private static void renderCeilingArm(PoseStack poseStack, MultiBufferSource buffer, float x, float y, float angle, boolean flip) {
        poseStack.m_85836_();
        poseStack.m_252880_(x, y, 0.010F);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(angle));
        if (flip) {
            // Scaling y by -1 mirrors the quad across its length axis and swaps which long edge
            // carries v 0.
            poseStack.m_85841_(1.0F, -1.0F, 1.0F);
        }
        drawArm(poseStack, buffer, 1.55F, 0.40F);
        poseStack.m_85849_();
    }

    private static void renderHangingArm(
            PoseStack poseStack,
            MultiBufferSource buffer,
            float armLength,
            float sway,
            float reach
    ) {
        // A length of 0.05 or less draws nothing; for example, 0.05 is skipped while 0.06 draws a
        // short arm.
        if (armLength <= 0.05F) {
            return;
        }

        poseStack.m_85836_();
        poseStack.m_252880_(0.36F - 0.12F * reach, -0.10F, 0.080F);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-88.0F + 3.0F * sway));
        drawArm(poseStack, buffer, armLength, 0.46F);
        poseStack.m_85849_();
    }

    /**
     * The quad runs from the current origin along +x to length and is centred on y, so the arm
     * grows outward from its pivot; u follows the length and v spans the width.
     */
    private static void drawArm(PoseStack poseStack, MultiBufferSource buffer, float length, float width) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110458_(ARM));
        vertex(consumer, matrix, normal, 0.0F, -width * 0.5F, 0.0F, 0.0F, 1.0F);
        vertex(consumer, matrix, normal, length, -width * 0.5F, 0.0F, 1.0F, 1.0F);
        vertex(consumer, matrix, normal, length, width * 0.5F, 0.0F, 1.0F, 0.0F);
        vertex(consumer, matrix, normal, 0.0F, width * 0.5F, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Draws a quad of the given size centred on the origin that shows only the (u0, v0) to (u1,
     * v1) part of the texture; v1 goes on the bottom edge and v0 on the top, so the image is not
     * upside down.
     */
    private static void drawUv(
            PoseStack poseStack,
            MultiBufferSource buffer,
            ResourceLocation texture,
            float width,
            float height,
            float u0,
            float v0,
            float u1,
            float v1
    ) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        // Each call fetches the consumer for this texture's render type from the buffer source.
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110458_(texture));
        float left = -width * 0.5F;
        float right = width * 0.5F;
        float bottom = -height * 0.5F;
        float top = height * 0.5F;

        vertex(consumer, matrix, normal, left, bottom, 0.0F, u0, v1);
        vertex(consumer, matrix, normal, right, bottom, 0.0F, u1, v1);
        vertex(consumer, matrix, normal, right, top, 0.0F, u1, v0);
        vertex(consumer, matrix, normal, left, top, 0.0F, u0, v0);
    }

    /**
     * Every vertex is opaque white with the no-overlay value and a +z normal passed through the
     * normal matrix, so its colour comes from the texture alone.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float x, float y, float z, float u, float v) {
        consumer.m_252986_(matrix, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                // full-bright packed light
                .m_85969_(15728880)
                .m_252939_(normal, 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    /**
     * Returns BODY as the entity's texture, though each quad above chooses its own texture
     * directly.
     */
    @Override
    public ResourceLocation m_5478_(CeilingWatcherEntity entity) {
        return BODY;
    }
}
