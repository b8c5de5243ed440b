/*
 * Mutable carrier of level render data: a final camera-state object whose position starts at
 * Vec3.ZERO, and a block-entity state list that starts empty; callers change both in place.
 */
package net.calnotix.compat.minecraft.client.renderer.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;
import net.calnotix.compat.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

// Compatibility replacement for the LevelRenderState data carrier.
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final List<BlockEntityRenderState> blockEntityRenderStates = new ArrayList<>();

    public static class CameraRenderState {
        public Vec3 pos = Vec3.ZERO;
    }
}
