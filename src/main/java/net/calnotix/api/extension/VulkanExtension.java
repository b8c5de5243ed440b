package net.calnotix.api.extension;

import net.calnotix.api.device.DeviceRequirementAccess;

/**
 * Entry point for extensions registered with CalnoTix's Fabric entrypoint.
 *
 * <p>CalnoTix calls {@link #onInitialize(ExtensionContext)} after extension discovery.
 * Lifecycle callbacks run on the client thread unless an event or service method documents
 * stricter requirements.</p>
 */
public interface VulkanExtension {

  /**
   * Registers required device capabilities before device creation.
   *
   * <p>External extensions should target {@code onInitialize} instead.</p>
   *
   * @param requirements mutable access to feature and extension requirements
   */
  @Deprecated(since = "1.1.0", forRemoval = false)
  default void onRegisterDeviceRequirements(DeviceRequirementAccess requirements) {
  }

  /**
   * Initializes the extension after CalnoTix services are available.
   *
   * @param context curated access to hooks, lifecycle services, configuration, and logging
   */
  void onInitialize(ExtensionContext context);

  /**
   * Performs best-effort cleanup before shutdown.
   */
  default void onShutdown() {
  }

}
