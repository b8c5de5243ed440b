/*
 * Checks that render-state snapshots, and the GUI item and GUI entity boundaries, put global
 * render state back as it was. Each test captures the caller's state, makes the changes a GUI draw
 * makes, and closes or finishes the boundary. It then compares a fresh capture with the first one
 * by State equality. differences supplies a readable list of the differing fields for failure
 * messages.
 */
package net.calnotix.compat.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import net.calnotix.vulkan.VRenderSystem;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class RenderStateSnapshotTest {

    @Test
    void guiRootSnapshotPutsEveryCapturedValueBack() {
        // Gives colour, lights, topology, blend, scissor and GUI pass distinct values, so each of
        // these has something to restore.
        RenderSystem.setShaderColor(0.25f, 0.5f, 0.75f, 1.0f);
        RenderSystem.setShaderLights(new Vector3f(0.2f, 1.0f, -0.7f), new Vector3f(-0.2f, 1.0f, 0.7f));
        VRenderSystem.setPrimitiveTopologyGL(1);
        VRenderSystem.disableBlend();
        VRenderSystem.setScissorBox(1, 2, 30, 40);
        VRenderSystem.setGuiRenderPass(false);
        // The GUI_ROOT capture holds the values from before the changes below.
        RenderStateSnapshot snapshot = RenderStateSnapshot.capture(RenderStateSnapshot.Profile.GUI_ROOT);

        // What a GUI item boundary and an overlay draw change.
        VRenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.setShaderLights(new Vector3f(0, 0, 1), new Vector3f(0, 1, 0));
        VRenderSystem.setPrimitiveTopologyGL(4);
        VRenderSystem.prepareGuiDrawPipelineState();
        VRenderSystem.setScissorBox(0, 0, 5, 5);
        VRenderSystem.setGuiRenderPass(true);
        // A plain capture of the changed state must differ, with blendEnabled among the
        // differences. This shows the changes reached the captured fields.
        RenderStateSnapshot.State changed = RenderStateSnapshot.capture().state();
        assertNotEquals(snapshot.state(), changed);
        assertTrue(snapshot.state().differences(changed).contains("blendEnabled"), snapshot.state().differences(changed));

        // After restore, a fresh capture must equal the snapshot, for example shader colour green
        // back at 0.5 and topology back at 1.
        snapshot.restore();

        assertEquals(snapshot.state(), RenderStateSnapshot.capture().state(),
                () -> snapshot.state().differences(RenderStateSnapshot.capture().state()));
        assertEquals(0.5f, RenderSystem.getShaderColor()[1]);
        assertEquals(1, VRenderSystem.topology);
    }

    @Test
    void guiItemBoundaryRestoresTheCaller() {
        VRenderSystem.disableBlend();
        VRenderSystem.setGuiRenderPass(false);
        RenderStateSnapshot.State caller = RenderStateSnapshot.capture().state();

        // Opening a boundary turns on blend and the GUI pass, and closing it must give back the
        // caller's state. finishBatch then ends the batch the boundary left behind.
        GuiItemRenderState.Boundary boundary = GuiItemRenderState.begin(false);
        RenderStateSnapshot.State inside = RenderStateSnapshot.capture().state();
        assertTrue(inside.blendEnabled() && inside.guiRenderPass());
        boundary.close();

        assertEquals(caller, RenderStateSnapshot.capture().state());
        GuiItemRenderState.finishBatch();
    }

    @Test
    void nestedGuiEntityDeferredRestoreReturnsToTheOriginalCaller() {
        VRenderSystem.disableBlend();
        VRenderSystem.setGuiRenderPass(false);
        RenderStateSnapshot.State caller = RenderStateSnapshot.capture().state();

        // Two nested begins and ends, followed by the deferred prepare and restore. The final
        // state must equal the state from before the outer begin.
        GuiEntityRenderState.begin();
        GuiEntityRenderState.begin();
        GuiEntityRenderState.end();
        GuiEntityRenderState.end();
        GuiEntityRenderState.prepareDeferredDraw();
        GuiEntityRenderState.restoreDeferredDrawState();

        assertEquals(caller, RenderStateSnapshot.capture().state());
    }

    @Test
    void nestedGuiItemFinishBatchReturnsToTheOriginalCaller() {
        VRenderSystem.disableBlend();
        VRenderSystem.setGuiRenderPass(false);
        RenderStateSnapshot.State caller = RenderStateSnapshot.capture().state();

        // The inner boundary opens with true and closes at once inside the outer one. After the
        // outer close, the deferred draw and finishBatch must still land on the original caller's
        // state.
        GuiItemRenderState.Boundary outer = GuiItemRenderState.begin(false);
        GuiItemRenderState.begin(true).close();
        outer.close();
        GuiItemRenderState.prepareDeferredDraw();
        GuiItemRenderState.finishBatch();

        assertEquals(caller, RenderStateSnapshot.capture().state());
    }
}
