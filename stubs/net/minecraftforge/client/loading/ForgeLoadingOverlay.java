// Stand-in for Forge 47's net.minecraftforge.client.loading.ForgeLoadingOverlay (the host, not rebuilt): only what CalnoTix calls.
package net.minecraftforge.client.loading;

import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraftforge.fml.earlydisplay.DisplayWindow;
import net.minecraftforge.fml.loading.progress.ProgressMeter;

/**
 * Only stores its arguments and a new meter and draws nothing, unlike Forge's overlay, which
 * renders the early window's loading progress.
 */
public class ForgeLoadingOverlay extends LoadingOverlay {
    private final Minecraft minecraft;
    private final ReloadInstance reload;
    private final Consumer<Optional<Throwable>> onFinish;
    private final DisplayWindow displayWindow;
    private final ProgressMeter progress;
    private long fadeOutStart = -1L;

    public ForgeLoadingOverlay(Minecraft minecraft, ReloadInstance reloader, Consumer<Optional<Throwable>> errorConsumer, DisplayWindow displayWindow) {
        super(minecraft, reloader, errorConsumer, false);
        this.minecraft = minecraft;
        this.reload = reloader;
        this.onFinish = errorConsumer;
        this.displayWindow = displayWindow;
        this.progress = new ProgressMeter();
    }
}
