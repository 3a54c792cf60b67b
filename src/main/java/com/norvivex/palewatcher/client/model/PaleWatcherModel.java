/*
 * Defines a tall humanoid mesh for PaleWatcherEntity and poses it each frame. createBodyLayer adds
 * one body part to the root and hangs the head, two arms, two legs and ten thin spikes from it, on
 * a 64 by 64 texture. The constructor then fetches the five named limbs by the same strings, so
 * renaming a part in one place means renaming it in the other. The pose method resets the parts
 * and sets the head angles and a walk swing. It then adds a lean for the entity's peeking or
 * rushing state, and the render method draws the whole tree from the root.
 */
package com.norvivex.palewatcher.client.model;

import com.norvivex.palewatcher.world.entity.PaleWatcherEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class PaleWatcherModel extends HierarchicalModel<PaleWatcherEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            new ResourceLocation("palewatcher", "pale_watcher"),
            "main"
    );

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;

    /**
     * Every limb is fetched from body rather than root because createBodyLayer attaches them
     * there; the spikes are never fetched because nothing poses them.
     */
    public PaleWatcherModel(ModelPart root) {
        this.root = root;
        this.body = root.m_171324_("body");
        this.head = this.body.m_171324_("head");
        this.leftArm = this.body.m_171324_("left_arm");
        this.rightArm = this.body.m_171324_("right_arm");
        this.leftLeg = this.body.m_171324_("left_leg");
        this.rightLeg = this.body.m_171324_("right_leg");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition roots = mesh.m_171576_();

        // The body pivot sits at y 7 and its box spans y -19 to 0 from that pivot, so the head
        // pivot at -20.5 lies 1.5 past the box's end, the arms at -16.5 sit near its shoulders and
        // the legs at -1 sit at its base; since every other part is a child of body, any body
        // rotation carries them all.
        PartDefinition bodyDef = roots.m_171599_(
                "body",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 22)
                        .m_171488_(-3.0F, -19.0F, -1.6F, 6.0F, 19.0F, 3.0F, new CubeDeformation(-0.35F)),
                PartPose.m_171419_(0.0F, 7.0F, 0.0F)
        );

        // The second, small box at z -5.8 sticks out 0.8 past the front face of the head box,
        // which is at z -5.
        bodyDef.m_171599_(
                "head",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171488_(-5.0F, -9.0F, -5.0F, 10.0F, 9.0F, 9.0F, new CubeDeformation(0.15F))
                        .m_171514_(39, 0)
                        .m_171488_(-1.5F, -3.2F, -5.8F, 3.0F, 2.0F, 1.0F, new CubeDeformation(0.05F)),
                PartPose.m_171419_(0.0F, -20.5F, -0.5F)
        );

        bodyDef.m_171599_(
                "left_arm",
                CubeListBuilder.m_171558_()
                        .m_171514_(24, 22)
                        .m_171488_(-0.8F, -1.0F, -0.8F, 2.0F, 27.0F, 2.0F, new CubeDeformation(-0.35F)),
                PartPose.m_171419_(3.1F, -16.5F, 0.0F)
        );

        bodyDef.m_171599_(
                "right_arm",
                CubeListBuilder.m_171558_()
                        .m_171514_(32, 22)
                        .m_171488_(-1.2F, -1.0F, -0.8F, 2.0F, 27.0F, 2.0F, new CubeDeformation(-0.35F)),
                PartPose.m_171419_(-3.1F, -16.5F, 0.0F)
        );

        bodyDef.m_171599_(
                "left_leg",
                CubeListBuilder.m_171558_()
                        .m_171514_(40, 22)
                        .m_171488_(-0.9F, 0.0F, -0.9F, 2.0F, 25.0F, 2.0F, new CubeDeformation(-0.25F)),
                PartPose.m_171419_(1.2F, -1.0F, 0.0F)
        );

        bodyDef.m_171599_(
                "right_leg",
                CubeListBuilder.m_171558_()
                        .m_171514_(48, 22)
                        .m_171488_(-1.1F, 0.0F, -0.9F, 2.0F, 25.0F, 2.0F, new CubeDeformation(-0.25F)),
                PartPose.m_171419_(-1.2F, -1.0F, 0.0F)
        );

        // Ring of spikes around the top of the body, tilted outward
        for (int i = 0; i < 10; i++) {
            // Each spike is i tenths of a full turn round the body, 36 degrees apart; i = 1 gives
            // about 0.628 rad, so x is about 3.72 and z about 2.70, and i % 3 staggers the heights
            // -27, -26, -25 in a repeating pattern.
            float angle = i / 10.0F * (float) Math.PI * 2.0F;
            bodyDef.m_171599_(
                    "spike_" + i,
                    CubeListBuilder.m_171558_()
                            .m_171514_(58, 0)
                            .m_171488_(-0.2F, -12.0F, -0.2F, 1.0F, 12.0F, 1.0F, new CubeDeformation(-0.35F)),
                    PartPose.m_171423_(
                            Mth.m_14089_(angle) * 4.6F,
                            -27.0F + (i % 3),
                            Mth.m_14031_(angle) * 4.6F,
                            Mth.m_14031_(angle) * 0.9F,
                            0.0F,
                            -Mth.m_14089_(angle) * 0.9F
                    )
            );
        }

        // The texture offsets above index into this 64 by 64 space; all ten spikes share the
        // offset (58, 0), so they show identical texels.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Hands back the same root kept by the constructor; the reset in the pose method walks the
     * parts from here.
     */
    @Override
    public ModelPart m_142109_() {
        return this.root;
    }

    @Override
    public void m_6973_(
            PaleWatcherEntity entity,
            float animationPosition,
            float animationSpeed,
            float ageInTicks,
            float headYaw,
            float headPitch
    ) {
        // All parts are reset before any angle is set, so angles written only in some states, such
        // as the body and head values below, do not carry over from a previous frame.
        this.m_142109_().m_171331_().forEach(ModelPart::m_233569_);

        // Both head angles arrive in degrees and are multiplied by π/180; for example, 90 becomes
        // about 1.571 rad.
        this.head.f_104204_ = headYaw * ((float) Math.PI / 180.0F);
        this.head.f_104203_ = headPitch * ((float) Math.PI / 180.0F);

        // The swing is capped at 0.9 so that a fast walk cannot widen limb arcs without bound;
        // legs and arms use different rates, 0.85 and 0.65, so they drift in and out of step.
        float swingAmount = Math.min(animationSpeed, 0.9F);
        float stride = animationPosition * 0.85F;
        float armSwing = animationPosition * 0.65F;

        // Adding π to one side flips its cosine, so the legs always swing in opposite directions;
        // position 0 and speed 0.5 give left leg 0.45, right leg -0.45, left arm -0.475 and right
        // arm 0.075, both arms carrying a constant -0.2 offset.
        this.leftLeg.f_104203_ = Mth.m_14089_(stride) * 0.9F * swingAmount;
        this.rightLeg.f_104203_ = Mth.m_14089_(stride + (float) Math.PI) * 0.9F * swingAmount;
        this.leftArm.f_104203_ = Mth.m_14089_(armSwing + (float) Math.PI) * 0.55F * swingAmount - 0.2F;
        this.rightArm.f_104203_ = Mth.m_14089_(armSwing) * 0.55F * swingAmount - 0.2F;

        // The state branches run after the walk cycle. The rushing state subtracts from the arm
        // pitch already set above, so moving this block earlier would lose the swing. Any other
        // state value leaves only the walk pose.
        if (entity.getWatcherState() == PaleWatcherEntity.STATE_PEEKING) {
            // Head is a child of body, so its opposite value partly cancels the lean it inherits.
            this.body.f_104205_ = 0.22F;
            this.head.f_104205_ = -0.18F;
        } else if (entity.getWatcherState() == PaleWatcherEntity.STATE_RUSHING) {
            // With the walk example above, the arms end at -1.275 and -0.725.
            this.body.f_104203_ = 0.18F;
            this.leftArm.f_104203_ -= 0.8F;
            this.rightArm.f_104203_ -= 0.8F;
        }
    }

    @Override
    public void m_7695_(
            PoseStack poseStack,
            VertexConsumer vertexConsumer,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // Drawing from root draws every child part, spikes included, with the given light, overlay
        // and colour.
        this.root.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
