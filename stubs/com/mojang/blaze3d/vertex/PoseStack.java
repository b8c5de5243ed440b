// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.PoseStack (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class PoseStack {
    private final Deque<PoseStack.Pose> poseStack = new ArrayDeque<>();

    public PoseStack() {
        this.poseStack.add(new PoseStack.Pose(new Matrix4f(), new Matrix3f()));
    }

    public void translate(float x, float y, float z) {
        PoseStack.Pose pose = this.poseStack.getLast();
        pose.pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        PoseStack.Pose pose = this.poseStack.getLast();
        // Leaves the normal matrix unchanged, while Minecraft's PoseStack also rescales it by
        // inverse factors, so normals differ after non-uniform or negative scaling.
        pose.pose.scale(x, y, z);
    }

    public void pushPose() {
        PoseStack.Pose pose = this.poseStack.getLast();
        this.poseStack.addLast(new PoseStack.Pose(new Matrix4f(pose.pose), new Matrix3f(pose.normal)));
    }

    public void popPose() {
        this.poseStack.removeLast();
    }

    public PoseStack.Pose last() {
        return this.poseStack.getLast();
    }

    public boolean clear() {
        return this.poseStack.size() == 1;
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return this.pose;
        }

        public Matrix3f normal() {
            return this.normal;
        }
    }
}
