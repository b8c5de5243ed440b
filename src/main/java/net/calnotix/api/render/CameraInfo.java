package net.calnotix.api.render;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Camera state of a world stage. The rotation and matrices are copies owned by the event.
 *
 * @param x camera x
 * @param y camera y
 * @param z camera z
 * @param xRot pitch in degrees
 * @param yRot yaw in degrees
 * @param rotation camera rotation
 * @param pose model-view matrix of the stage
 * @param projection projection matrix of the stage
 */
public record CameraInfo(double x, double y, double z, float xRot, float yRot, Quaternionf rotation, Matrix4f pose,
    Matrix4f projection) {
}
