package net.calnotix.api.config;

import java.nio.file.Path;

/**
 * Extension configuration services.
 */
public interface ConfigAccess {

  /**
   * Returns this extension's configuration directory, {@code <config>/calnotix-addons/<id>}. The
   * directory is not created.
   *
   * @return absolute, normalized directory
   */
  Path directory();
}
