package net.calnotix.api.extension;

/**
 * Minimal logging facade that prefixes messages with the extension id.
 */
public interface ExtensionLogger {

  /**
   * Logs an informational message.
   *
   * @param format message format
   * @param args optional format arguments
   */
  void info(String format, Object... args);

  /**
   * Logs a warning message.
   *
   * @param format message format
   * @param args optional format arguments
   */
  void warn(String format, Object... args);

  /**
   * Logs an error with an associated throwable.
   *
   * @param message diagnostic message
   * @param throwable throwable to associate with the message
   * @param args optional format arguments for the diagnostic message
   */
  void error(String message, Throwable throwable, Object... args);
}
