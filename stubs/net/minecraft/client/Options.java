// Stand-in for Minecraft 1.20.1's net.minecraft.client.Options (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client;

/**
 * Holds fixed defaults that are never loaded from or saved to options.txt, as Minecraft's Options
 * are.
 */
public class Options {
    private final OptionInstance<Boolean> ambientOcclusion = new OptionInstance<>(true);

    public OptionInstance<Boolean> ambientOcclusion() {
        return ambientOcclusion;
    }

    private final OptionInstance<Boolean> operatorItemsTab = new OptionInstance<>(false);

    public OptionInstance<Boolean> operatorItemsTab() {
        return operatorItemsTab;
    }

    public boolean pauseOnLostFocus = true;
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Integer> simulationDistance = new OptionInstance<>(12);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Integer> simulationDistance() {
        return simulationDistance;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }

    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>(GraphicsStatus.FANCY);

    public OptionInstance<GraphicsStatus> graphicsMode() {
        return graphicsMode;
    }
}
