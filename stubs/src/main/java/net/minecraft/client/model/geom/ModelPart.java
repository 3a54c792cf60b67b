// Plain stand-in for Minecraft's ModelPart: a posed part of a model, with its boxes and named children.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Quaternionf;

public final class ModelPart {
    private float x;
    private float y;
    private float z;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    /** The pose this part returns to on resetPose; the part takes it at once. */
    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
        m_233569_();
    }

    public void m_233569_() {
        x = initialPose.x;
        y = initialPose.y;
        z = initialPose.z;
        f_104203_ = initialPose.xRot;
        f_104204_ = initialPose.yRot;
        f_104205_ = initialPose.zRot;
    }

    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    /** This part and every part below it. */
    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::m_171331_));
    }

    /** Draws this part's boxes and then its children, moved to this part's pivot and turned by its rotation. */
    public void m_104306_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        poseStack.m_85836_();
        poseStack.m_252880_(x / 16.0F, y / 16.0F, z / 16.0F);
        poseStack.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        for (Cube cube : cubes) {
            cube.draw(poseStack.m_85850_(), consumer, packedLight, packedOverlay, red, green, blue, alpha);
        }
        for (ModelPart child : children.values()) {
            child.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
        }
        poseStack.m_85849_();
    }

    /** A box in pixels. Each face shows the texture from the cube's offset on, as many pixels wide and high as the face. */
    public static final class Cube {
        private final float[] min;
        private final float[] max;
        private final float texU;
        private final float texV;
        private final float texWidth;
        private final float texHeight;

        public Cube(int texU, int texV, float originX, float originY, float originZ, float sizeX, float sizeY, float sizeZ,
                    float growX, float growY, float growZ, float texWidth, float texHeight) {
            this.min = new float[] {originX - growX, originY - growY, originZ - growZ};
            this.max = new float[] {originX + sizeX + growX, originY + sizeY + growY, originZ + sizeZ + growZ};
            this.texU = texU;
            this.texV = texV;
            this.texWidth = texWidth;
            this.texHeight = texHeight;
        }

        /** One quad a face: the side where one axis is at its low or high end, its corners going round the other two. */
        private void draw(PoseStack.Pose pose, VertexConsumer consumer, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
            for (int axis = 0; axis < 3; axis++) {
                int across = (axis + 1) % 3;
                int up = (axis + 2) % 3;
                for (int high = 0; high < 2; high++) {
                    float[] normal = new float[3];
                    normal[axis] = high == 0 ? -1.0F : 1.0F;
                    for (int corner = 0; corner < 4; corner++) {
                        // The low face goes round the other way, so each face winds counter-clockwise seen from outside.
                        int step = high == 0 ? 3 - corner : corner;
                        float[] at = new float[3];
                        at[axis] = high == 0 ? min[axis] : max[axis];
                        at[across] = step == 1 || step == 2 ? max[across] : min[across];
                        at[up] = step >= 2 ? max[up] : min[up];
                        consumer.m_252986_(pose.m_252922_(), at[0] / 16.0F, at[1] / 16.0F, at[2] / 16.0F)
                                .m_6122_(channel(red), channel(green), channel(blue), channel(alpha))
                                .m_7421_((texU + at[across] - min[across]) / texWidth, (texV + at[up] - min[up]) / texHeight)
                                .m_86008_(packedOverlay)
                                .m_85969_(packedLight)
                                .m_252939_(pose.m_252943_(), normal[0], normal[1], normal[2]);
                        consumer.m_5752_();
                    }
                }
            }
        }

        private static int channel(float value) {
            return (int) (value * 255.0F);
        }
    }
}
