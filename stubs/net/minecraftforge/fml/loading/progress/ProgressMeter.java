// Stand-in for Forge 47's net.minecraftforge.fml.loading.progress.ProgressMeter (the host, not rebuilt): only what CalnoTix calls.
package net.minecraftforge.fml.loading.progress;

public final class ProgressMeter {
    private int current;
    private boolean complete;

    public void setAbsolute(int absolute) {
        this.current = absolute;
    }

    public void complete() {
        this.complete = true;
    }
}
