/*
 * Represents one owner's hold on a managed GPU image through the compositor manager. It counts as
 * active only while it has not been closed or deactivated, the manager still treats it as current,
 * and the image is ACTIVE.
 */
package net.calnotix.internal.gpu;

import net.calnotix.api.gpu.CompositorRegistration;
import net.calnotix.api.gpu.GpuResourceState;

final class CompositorRegistrationImpl implements CompositorRegistration {

    private final WorldCompositorManager manager;
    private final String ownerId;
    private final ManagedGpuImageImpl image;
    private boolean active = true;

    CompositorRegistrationImpl(WorldCompositorManager manager, String ownerId, ManagedGpuImageImpl image) {
        this.manager = manager;
        this.ownerId = ownerId;
        this.image = image;
    }

    @Override
    public synchronized boolean isActive() {
        return active && manager.isCurrent(this)
                && image.state() == GpuResourceState.ACTIVE;
    }

    @Override
    public void close() {
        synchronized (this) {
            if (!active) return;
        }
        // release runs outside this object's monitor, and the flag is cleared only after it
        // returns.
        manager.release(this, ownerId, image);
        synchronized (this) {
            active = false;
        }
    }

    synchronized void deactivate() {
        active = false;
    }

    ManagedGpuImageImpl image() {
        return image;
    }

    String ownerId() {
        return ownerId;
    }
}
