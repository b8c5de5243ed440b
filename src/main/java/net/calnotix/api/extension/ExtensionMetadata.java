package net.calnotix.api.extension;

/**
 * Identity metadata exposed for a discovered extension.
 */
public interface ExtensionMetadata {

  /**
   * Returns the stable extension identifier.
   *
   * @return trimmed non-blank id used in diagnostics
   */
  String id();

  /**
   * Returns the human-readable extension name.
   *
   * @return trimmed non-blank display name
   */
  String name();

  /**
   * Returns the extension implementation version.
   *
   * @return trimmed non-blank version string
   */
  String version();

  /**
   * Returns the CalnoTix API version declared by the extension.
   *
   * @return trimmed non-blank API version string
   */
  String apiVersion();

  /**
   * Creates extension metadata with trimmed values.
   *
   * @param id extension identifier; must not be blank
   * @param name display name; must not be blank
   * @param version extension version; must not be blank
   * @param apiVersion required CalnoTix API version; must not be blank
   * @return validated immutable metadata
   * @throws NullPointerException if any argument is {@code null}
   * @throws IllegalArgumentException if any argument is blank
   */
  static ExtensionMetadata of(
      String id,
      String name,
      String version,
      String apiVersion
  ) {
    // Delegates to the record so validation and trimming happen in one place. Null and blank
    // arguments fail at creation rather than later.
    return new BasicExtensionMetadata(id, name, version, apiVersion);
  }
}
