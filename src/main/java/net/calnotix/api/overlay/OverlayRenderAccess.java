package net.calnotix.api.overlay;

import net.calnotix.api.events.EventSubscription;
import net.calnotix.api.gpu.GpuResourceException;
import net.calnotix.api.gpu.GpuResourceFailure;

/**
 * Extension-owned HUD and screen overlay rendering.
 *
 * <p>Layers and batches created through this object belong to the calling extension and are
 * closed when it shuts down.</p>
 */
public interface OverlayRenderAccess {

  /**
   * Reports whether overlay rendering is currently available.
   *
   * @return {@code true} after renderer readiness and before shutdown
   */
  boolean isAvailable();

  /**
   * Registers a layer that runs at every firing of a stage, after layers registered earlier.
   *
   * @param stage stage to run at
   * @param layer layer callback
   * @return subscription used to remove the layer
   */
  EventSubscription registerLayer(OverlayStage stage, OverlayLayer layer);

  /**
   * Creates a batch sampling one of this extension's managed images.
   *
   * @param descriptor validated batch request
   * @return open batch owned by this extension
   * @throws GpuResourceException when overlays are unavailable or the texture is not an open image
   *     of this extension
   */
  OverlayBatch createBatch(OverlayBatchDescriptor descriptor);

  /**
   * Returns the overlay counters of the most recent frame.
   */
  OverlayMetrics metrics();

  /**
   * Returns unavailable overlay access.
   *
   * @return service whose layers never run and whose batch creation fails
   */
  static OverlayRenderAccess unavailable() {
    return new OverlayRenderAccess() {
      @Override
      public boolean isAvailable() {
        return false;
      }

      @Override
      public EventSubscription registerLayer(OverlayStage stage, OverlayLayer layer) {
        // Registration is permitted but nothing is stored, so closing does nothing.
        return () -> {
        };
      }

      @Override
      public OverlayBatch createBatch(OverlayBatchDescriptor descriptor) {
        throw new GpuResourceException(GpuResourceFailure.SERVICE_UNAVAILABLE,
            "Overlay rendering is unavailable from this overlay access object");
      }

      @Override
      public OverlayMetrics metrics() {
        return new OverlayMetrics(false, 0, 0, 0, 0, 0, 0, 0, 0);
      }
    };
  }
}
