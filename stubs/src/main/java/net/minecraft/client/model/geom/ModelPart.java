// Plain stand-in for Minecraft's ModelPart: a posed part of a model, with its cubes and named children.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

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

    /** Draws this part's cubes and then its children, each under this part's pivot and rotation. */
    public void m_104306_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        if (cubes.isEmpty() && children.isEmpty()) {
            return;
        }
        poseStack.m_85836_();
        poseStack.m_252880_(x / 16.0F, y / 16.0F, z / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        PoseStack.Pose pose = poseStack.m_85850_();
        for (Cube cube : cubes) {
            cube.compile(pose.m_252922_(), pose.m_252943_(), consumer, packedLight, packedOverlay, red, green, blue, alpha);
        }
        for (ModelPart child : children.values()) {
            child.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
        }
        poseStack.m_85849_();
    }

    /** A box in pixels with its six faces mapped onto the texture as Minecraft lays out a cube's UVs. */
    public static final class Cube {
        private final Polygon[] polygons;

        public Cube(int texU, int texV, float originX, float originY, float originZ, float sizeX, float sizeY, float sizeZ,
                    float growX, float growY, float growZ, float texWidth, float texHeight) {
            float minX = originX - growX;
            float minY = originY - growY;
            float minZ = originZ - growZ;
            float maxX = originX + sizeX + growX;
            float maxY = originY + sizeY + growY;
            float maxZ = originZ + sizeZ + growZ;
            Vertex a = new Vertex(minX, minY, minZ, 0.0F, 0.0F);
            Vertex b = new Vertex(maxX, minY, minZ, 0.0F, 8.0F);
            Vertex c = new Vertex(maxX, maxY, minZ, 8.0F, 8.0F);
            Vertex d = new Vertex(minX, maxY, minZ, 8.0F, 0.0F);
            Vertex e = new Vertex(minX, minY, maxZ, 0.0F, 0.0F);
            Vertex f = new Vertex(maxX, minY, maxZ, 0.0F, 8.0F);
            Vertex g = new Vertex(maxX, maxY, maxZ, 8.0F, 8.0F);
            Vertex h = new Vertex(minX, maxY, maxZ, 8.0F, 0.0F);
            float u0 = texU;
            float u1 = texU + sizeZ;
            float u2 = texU + sizeZ + sizeX;
            float u3 = texU + sizeZ + sizeX + sizeX;
            float u4 = texU + sizeZ + sizeX + sizeZ;
            float u5 = texU + sizeZ + sizeX + sizeZ + sizeX;
            float v0 = texV;
            float v1 = texV + sizeZ;
            float v2 = texV + sizeZ + sizeY;
            polygons = new Polygon[] {
                new Polygon(new Vertex[] {f, e, a, b}, u1, v0, u2, v1, texWidth, texHeight, 0.0F, -1.0F, 0.0F),
                new Polygon(new Vertex[] {c, d, h, g}, u2, v1, u3, v0, texWidth, texHeight, 0.0F, 1.0F, 0.0F),
                new Polygon(new Vertex[] {a, e, h, d}, u0, v1, u1, v2, texWidth, texHeight, -1.0F, 0.0F, 0.0F),
                new Polygon(new Vertex[] {b, a, d, c}, u1, v1, u2, v2, texWidth, texHeight, 0.0F, 0.0F, -1.0F),
                new Polygon(new Vertex[] {f, b, c, g}, u2, v1, u4, v2, texWidth, texHeight, 1.0F, 0.0F, 0.0F),
                new Polygon(new Vertex[] {e, f, g, h}, u4, v1, u5, v2, texWidth, texHeight, 0.0F, 0.0F, 1.0F),
            };
        }

        private void compile(Matrix4f pose, Matrix3f normalMatrix, VertexConsumer consumer, int packedLight, int packedOverlay,
                             float red, float green, float blue, float alpha) {
            for (Polygon polygon : polygons) {
                Vector3f normal = normalMatrix.transform(new Vector3f(polygon.normal));
                for (Vertex vertex : polygon.vertices) {
                    Vector4f position = pose.transform(new Vector4f(vertex.x / 16.0F, vertex.y / 16.0F, vertex.z / 16.0F, 1.0F));
                    consumer.m_5483_(position.x(), position.y(), position.z())
                            .m_6122_(channel(red), channel(green), channel(blue), channel(alpha))
                            .m_7421_(vertex.u, vertex.v)
                            .m_86008_(packedOverlay)
                            .m_85969_(packedLight)
                            .m_5601_(normal.x(), normal.y(), normal.z());
                    consumer.m_5752_();
                }
            }
        }

        private static int channel(float value) {
            return (int) (value * 255.0F);
        }
    }

    private static final class Polygon {
        private final Vertex[] vertices;
        private final Vector3f normal;

        private Polygon(Vertex[] corners, float u1, float v1, float u2, float v2, float texWidth, float texHeight,
                        float normalX, float normalY, float normalZ) {
            this.vertices = new Vertex[] {
                corners[0].remap(u2 / texWidth, v1 / texHeight),
                corners[1].remap(u1 / texWidth, v1 / texHeight),
                corners[2].remap(u1 / texWidth, v2 / texHeight),
                corners[3].remap(u2 / texWidth, v2 / texHeight),
            };
            this.normal = new Vector3f(normalX, normalY, normalZ);
        }
    }

    private record Vertex(float x, float y, float z, float u, float v) {
        private Vertex remap(float u, float v) {
            return new Vertex(x, y, z, u, v);
        }
    }
}
