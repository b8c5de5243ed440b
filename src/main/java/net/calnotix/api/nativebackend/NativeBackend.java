package net.calnotix.api.nativebackend;

import java.util.Set;

/**
 * A native backend an extension registers with CalnoTix.
 */
public interface NativeBackend {

  NativeBackendMetadata metadata();

  /**
   * Returns the capability names the backend offers.
   *
   * @return non-null set of capability names
   */
  Set<String> capabilities();

  NativeBackendLifecycle lifecycle();
}
