package net.calnotix.api.overlay;

import java.nio.ByteBuffer;

/**
 * Extension-owned set of instanced textured quads, laid out as {@link OverlayInstanceLayout}.
 */
public interface OverlayBatch extends AutoCloseable {

  /**
   * Replaces the batch's instances with a copy of the given records.
   *
   * <p>The bytes are copied at once; the source buffer's position and limit are not changed, so
   * one buffer may feed several batches.</p>
   *
   * @param instances buffer holding at least {@code OverlayInstanceLayout.byteSize(instanceCount)}
   *     bytes from its position
   * @param instanceCount number of instances, at most the batch capacity
   * @throws IllegalStateException when the batch is closed
   * @throws IllegalArgumentException for a count outside the capacity or a short buffer
   */
  void updateInstances(ByteBuffer instances, int instanceCount);

  /**
   * Closes the batch. Repeated calls do nothing.
   */
  @Override
  void close();
}
