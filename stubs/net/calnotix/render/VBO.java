// Stand-in for the Vulkan renderer core's net.calnotix.render.VBO (not rebuilt): only what CalnoTix calls.
// A retained mesh: upload keeps the mesh's sizes; draws record nothing (nothing is drawn).
package net.calnotix.render;

import net.calnotix.compat.blaze3d.vertex.MeshData;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VBO {
    private final boolean staticUsage;
    private int vertexCount;
    private int indexCount;

    public VBO(boolean staticUsage) {
        this.staticUsage = staticUsage;
    }

    public void upload(MeshData meshData) {
        this.vertexCount = meshData.drawState().vertexCount();
        this.indexCount = meshData.drawState().indexCount();
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        VboRouteDiagnostics.record("vbo", shader == null ? null : shader.getName(), null, null, null, VboRouteDiagnostics.Route.SKIPPED, this.vertexCount, this.indexCount);
    }

    public void draw() {
    }

    public void close() {
        this.vertexCount = 0;
        this.indexCount = 0;
    }
}
