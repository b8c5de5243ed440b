package net.calnotix.api.nativebackend;

import java.util.Objects;

/**
 * Identity of a native backend.
 *
 * @param id unique backend id
 * @param name display name
 * @param version backend implementation version
 * @param apiVersion native backend contract version the backend targets
 */
public record NativeBackendMetadata(String id, String name, String version, NativeBackendApiVersion apiVersion) {

  public NativeBackendMetadata {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(version, "version");
    Objects.requireNonNull(apiVersion, "apiVersion");
    if (id.isBlank()) {
      throw new IllegalArgumentException("id cannot be blank");
    }
  }
}
