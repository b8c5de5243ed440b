// Stand-in for Forge 47's event base class (the loader, not rebuilt): only what CalnoTix uses.
package net.minecraftforge.eventbus.api;

public class Event {

    private boolean canceled;

    /** Only events Forge marks cancelable are ever canceled; the stand-in does not check. */
    public void setCanceled(boolean cancel) {
        canceled = cancel;
    }
}
