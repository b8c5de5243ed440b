package net.calnotix.api.overlay;

/**
 * Per-stage list of batch draws, rendered in the order they are recorded.
 */
public interface OverlayDrawList {

  /**
   * Draws the first {@code instanceCount} instances of a batch.
   *
   * @param batch open batch created through the same overlay access
   * @param instanceCount number of instances to draw from the start of the batch; zero draws nothing
   * @param scissorOrNull framebuffer-pixel clip rectangle, or {@code null} for no clipping
   * @throws IllegalArgumentException for a batch not created through overlay access or a negative
   *     count
   * @throws IllegalStateException for a closed batch
   */
  void draw(OverlayBatch batch, int instanceCount, OverlayScissor scissorOrNull);
}
