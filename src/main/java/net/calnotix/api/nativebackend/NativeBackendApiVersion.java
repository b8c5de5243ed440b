package net.calnotix.api.nativebackend;

/**
 * Version of the native backend contract.
 *
 * @param major incompatible contract changes
 * @param minor compatible additions
 */
public record NativeBackendApiVersion(int major, int minor) {

  /** Version of the installed contract. */
  public static final NativeBackendApiVersion CURRENT = new NativeBackendApiVersion(1, 9);

  /**
   * Reports whether a backend targeting this version runs on the installed version: same major,
   * and a minor no newer than the installed one.
   *
   * @param installed installed contract version
   * @return {@code true} when compatible
   */
  public boolean isCompatibleWith(NativeBackendApiVersion installed) {
    return installed != null && major == installed.major && minor <= installed.minor;
  }

  @Override
  public String toString() {
    return major + "." + minor;
  }
}
