// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.GameRenderer (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.Camera;
public class GameRenderer {

    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }

    private static ShaderInstance positionColorShader;

    public static ShaderInstance getPositionColorShader() {
        return positionColorShader;
    }
}
