package net.calnotix.internal.extension;

import java.nio.file.Path;

import net.calnotix.api.extension.ExtensionContext;
import net.calnotix.api.extension.ExtensionMetadata;

/** Creates the API facade seen by this one extension. */
@FunctionalInterface
interface ExtensionContextFactory {
    /**
     * When the manager calls this, configDirectory is already absolute and normalized.
     */
    ExtensionContext create(ExtensionMetadata metadata, CalnoTixEventsImpl events, Path configDirectory);
}
