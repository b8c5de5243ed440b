package net.calnotix.internal.extension;

import java.util.Arrays;
import java.util.Objects;

import net.calnotix.api.extension.ExtensionLogger;

import org.apache.logging.log4j.Logger;

/**
 * ExtensionLogger over a Log4j logger. With an extension id, every message is prefixed with
 * "[id] ".
 */
final class Log4jExtensionLogger implements ExtensionLogger {
    private final Logger logger;
    private final String prefix;

    Log4jExtensionLogger(Logger logger) {
        this(logger, null);
    }

    Log4jExtensionLogger(Logger logger, String extensionId) {
        this.logger = Objects.requireNonNull(logger, "logger");
        this.prefix = extensionId == null ? "" : "[" + extensionId + "] ";
    }

    @Override
    public void info(String format, Object... args) {
        logger.info(prefix + format, args);
    }

    @Override
    public void warn(String format, Object... args) {
        logger.warn(prefix + format, args);
    }

    /**
     * Log4j takes a trailing throwable after the format arguments as the logged exception.
     */
    @Override
    public void error(String message, Throwable throwable, Object... args) {
        Object[] withThrowable = Arrays.copyOf(args, args.length + 1);
        withThrowable[args.length] = throwable;
        logger.error(prefix + message, withThrowable);
    }
}
