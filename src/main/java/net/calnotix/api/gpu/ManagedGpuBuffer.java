package net.calnotix.api.gpu;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.Set;

/**
 * A CalnoTix-owned buffer allocation.
 */
public interface ManagedGpuBuffer extends AutoCloseable {

  /**
   * Returns the allocation size.
   *
   * @return size in bytes
   */
  long size();

  /**
   * Returns immutable allocation-time usage.
   *
   * @return unmodifiable usage set
   */
  Set<GpuBufferUsage> usage();

  /**
   * Returns the request's diagnostic label.
   *
   * @return trimmed diagnostic label, or an empty string
   */
  String debugLabel();

  /**
   * Returns the current lifecycle state.
   *
   * @return closed resources report {@link GpuResourceState#CLOSED}
   */
  GpuResourceState state();

  /**
   * Returns the actionable failure, when one exists.
   *
   * @return failure diagnostic; empty for active and closed resources
   */
  Optional<String> failureDiagnostic();

  /**
   * Uploads bytes from a contiguous region of the source buffer.
   *
   * <p>Failures after staging are returned as a failed completion rather than a thrown
   * exception.</p>
   *
   * @param source buffer whose {@code remaining()} contiguous bytes are copied starting at
   *     {@code position}
   * @param destinationOffset destination offset in bytes
   * @return completion of the upload
   * @throws GpuResourceException for lifecycle and thread-affinity failures
   */
  GpuCompletion upload(ByteBuffer source, long destinationOffset);

  /**
   * Closes the buffer and releases the allocation.
   *
   * @throws GpuResourceException when GPU-owned teardown cannot be completed safely
   */
  @Override
  void close();
}
