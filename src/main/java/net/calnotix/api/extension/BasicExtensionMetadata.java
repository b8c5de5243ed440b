package net.calnotix.api.extension;

import java.util.Objects;

/**
 * Basic immutable metadata implementation.
 */
public record BasicExtensionMetadata(
    String id,
    String name,
    String version,
    String apiVersion
) implements ExtensionMetadata {

  /**
   * Validates extension metadata.
   *
   * @param id extension id; must not be blank
   * @param name human-readable extension name; must not be blank
   * @param version extension version; must not be blank
   * @param apiVersion CalnoTix API version required by the extension; must not be blank
   * @throws NullPointerException if any field is {@code null}
   * @throws IllegalArgumentException if any field is blank
   */
  public BasicExtensionMetadata {
    // Each component is stored trimmed, so " core " is kept as "core" and accessors never return
    // surrounding whitespace.
    id = requireText(id, "id");
    name = requireText(name, "name");
    version = requireText(version, "version");
    apiVersion = requireText(apiVersion, "apiVersion");
  }

  private static String requireText(String value, String field) {
    // Null is rejected first, then blank after trimming. throwInvalid returns String only so it
    // can sit in this conditional.
    return Objects.requireNonNull(value, field + " cannot be null").trim().isEmpty()
        ? throwInvalid(field)
        : value.trim();
  }

  private static String throwInvalid(String field) {
    throw new IllegalArgumentException(field + " cannot be blank");
  }
}
