package net.calnotix.api.nativebackend;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Registry of native backends shared by all extensions.
 */
public interface NativeBackendAccess {

  /**
   * Returns the installed native backend contract version.
   *
   * @return installed version
   */
  NativeBackendApiVersion apiVersion();

  /**
   * Registers a backend in the DISCOVERED state.
   *
   * @param backend backend to register
   * @return registration handle
   * @throws NativeBackendException if access is inactive, the API is incompatible or the id is taken
   */
  NativeBackendRegistration register(NativeBackend backend);

  Optional<NativeBackend> backend(String id);

  Collection<NativeBackendMetadata> registeredBackends();

  Optional<NativeBackendStatus> status(String id);

  /**
   * Runs the backend's initialization once; a usable backend is not initialized again.
   *
   * @param id backend id
   * @return resulting status
   */
  NativeBackendStatus initialize(String id);

  NativeBackendStatus shutdown(String id);

  /**
   * Returns an access that rejects registrations and knows no backends.
   *
   * @return inert native backend access
   */
  static NativeBackendAccess unavailable() {
    return new NativeBackendAccess() {
      @Override
      public NativeBackendApiVersion apiVersion() {
        return NativeBackendApiVersion.CURRENT;
      }

      @Override
      public NativeBackendRegistration register(NativeBackend backend) {
        throw new NativeBackendException(NativeBackendFailure.REGISTRATION_REJECTED,
            "Native backend access is unavailable");
      }

      @Override
      public Optional<NativeBackend> backend(String id) {
        return Optional.empty();
      }

      @Override
      public Collection<NativeBackendMetadata> registeredBackends() {
        return List.of();
      }

      @Override
      public Optional<NativeBackendStatus> status(String id) {
        return Optional.empty();
      }

      @Override
      public NativeBackendStatus initialize(String id) {
        return NativeBackendStatus.unavailable("Native backend access is unavailable");
      }

      @Override
      public NativeBackendStatus shutdown(String id) {
        return NativeBackendStatus.unavailable("Native backend access is unavailable");
      }
    };
  }
}
