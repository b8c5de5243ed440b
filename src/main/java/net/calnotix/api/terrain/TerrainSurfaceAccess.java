package net.calnotix.api.terrain;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.calnotix.api.events.EventSubscription;

/**
 * Feed of the top surface of the chunks the renderer has built.
 */
public interface TerrainSurfaceAccess {

  boolean isAvailable();

  /**
   * Registers a listener. The chunks current at subscription are replayed to it at once as
   * {@code CHUNK_PUBLISHED} updates with every column dirty.
   *
   * @param listener listener; must not be {@code null}
   * @return subscription that removes the listener
   */
  EventSubscription subscribe(Consumer<TerrainSurfaceUpdate> listener);

  /**
   * Returns the current chunk surfaces.
   *
   * @return snapshot copy of the live chunks
   */
  Collection<TerrainSurfaceChunkSnapshot> currentChunks();

  /**
   * Returns an access that never publishes.
   *
   * @return inert terrain-surface access
   */
  static TerrainSurfaceAccess unavailable() {
    return new TerrainSurfaceAccess() {
      @Override
      public boolean isAvailable() {
        return false;
      }

      @Override
      public EventSubscription subscribe(Consumer<TerrainSurfaceUpdate> listener) {
        if (listener == null) {
          throw new NullPointerException("listener cannot be null");
        }
        return () -> {
        };
      }

      @Override
      public Collection<TerrainSurfaceChunkSnapshot> currentChunks() {
        return List.of();
      }
    };
  }
}
