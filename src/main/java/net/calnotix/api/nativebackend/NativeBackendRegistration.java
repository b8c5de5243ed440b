package net.calnotix.api.nativebackend;

/**
 * Handle returned by {@link NativeBackendAccess#register(NativeBackend)}. Closing it shuts the
 * backend down and unregisters it.
 */
public interface NativeBackendRegistration extends AutoCloseable {

  String backendId();

  boolean isRegistered();

  @Override
  void close();
}
