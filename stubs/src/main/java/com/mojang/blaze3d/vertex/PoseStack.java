// Plain stand-in for Minecraft's PoseStack: a stack of transforms, on JOML matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void m_85836_() {
        Pose top = poses.peek();
        poses.push(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void pushPose() {
        m_85836_();
    }

    public void m_85849_() {
        // Popping the last pose throws here; Minecraft's PoseStack just removes it.
        if (poses.size() == 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        poses.pop();
    }

    public void popPose() {
        m_85849_();
    }

    public void m_252880_(float x, float y, float z) {
        poses.peek().pose.translate(x, y, z);
    }

    public void translate(float x, float y, float z) {
        m_252880_(x, y, z);
    }

    public void m_85837_(double x, double y, double z) {
        m_252880_((float) x, (float) y, (float) z);
    }

    public void m_85841_(float x, float y, float z) {
        Pose top = poses.peek();
        top.pose.scale(x, y, z);
        // Normals get plain reciprocals, skipped if any factor is zero; Minecraft skips equal
        // positive scales and normalizes the reciprocals by a cube root.
        if (x != 0 && y != 0 && z != 0) {
            top.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }

    public void scale(float x, float y, float z) {
        m_85841_(x, y, z);
    }

    public void m_252781_(Quaternionf rotation) {
        Pose top = poses.peek();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public void mulPose(Quaternionf rotation) {
        m_252781_(rotation);
    }

    public Pose m_85850_() {
        return poses.peek();
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() {
            return pose;
        }

        public Matrix3f m_252943_() {
            return normal;
        }
    }
}
