package dev.engine_room.flywheel.impl;

/**
 * Test fixture in place of Flywheel's backend manager: the members the compat adapter reaches by
 * reflection, with the backend a test selects.
 */
public final class BackendManagerImpl {
    public static final Backend OFF_BACKEND = new Backend("flywheel:off");
    public static Backend backend = new Backend("flywheel:instancing");

    private static String getBackendString() {
        return backend.id();
    }

    public record Backend(String id) { }
}
