// Stand-in for Minecraft 1.20.1's net.minecraft.client.Camera (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;
public class Camera {

    private Vec3 position = Vec3.ZERO;

    public Vec3 getPosition() {
        return position;
    }

    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    /** The camera's live rotation, changed in place as the camera turns. */
    public Quaternionf rotation() {
        return rotation;
    }

    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);

    public Vector3f getLookVector() {
        return this.forwards;
    }
}
