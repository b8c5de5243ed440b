package net.calnotix.internal.scene;

import net.calnotix.api.scene.SceneAccess;

/**
 * Owns the shared scene service. It is available between the extension manager's initialize and
 * shutdown.
 */
public final class SceneManager {
    public static final SceneManager INSTANCE = new SceneManager();

    private volatile boolean active;
    private final SceneAccess access = () -> active;

    private SceneManager() {
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    /** The one access shared by every extension. */
    public SceneAccess access() {
        return access;
    }
}
