package net.calnotix.api.gpu;

/**
 * Result of submitted GPU work.
 *
 * <p>A submitted operation may become {@linkplain #isComplete() complete} and {@linkplain #status()
 * succeed} or fail while observation continues.</p>
 */
public interface GpuCompletion {

  /** Current state of the submitted operation. */
  enum Status {
    /** Work has been submitted but has not reported a result. */
    PENDING,
    /** Work has finished successfully. */
    COMPLETE,
    /** Work failed; inspect {@link #diagnostic()}. */
    FAILED
  }

  /**
   * Returns the current operation state.
   *
   * @return terminal or pending status
   */
  Status status();

  /**
   * Returns an actionable failure diagnostic.
   *
   * @return diagnostic for a failed operation, otherwise an empty string
   */
  String diagnostic();

  /**
   * Reports whether this operation has reached a terminal result.
   *
   * @return {@code true} for {@link Status#COMPLETE} or {@link Status#FAILED}
   */
  default boolean isComplete() {
    // Both COMPLETE and FAILED count as complete, so check status() or diagnostic() to tell
    // success from failure.
    return status() != Status.PENDING;
  }
}
