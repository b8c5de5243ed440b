package net.calnotix.compat;

/**
 * Which of the mods CalnoTix adapts to are loaded, with their versions. A version is supported only
 * when it is exactly the one the compat code targets; a supported version implies the mod is
 * loaded. When detection failed, nothing is reported loaded or supported.
 */
public record CompatEnvironment(
        boolean createLoaded, String createVersion, boolean createVersionSupported,
        boolean flywheelLoaded, String flywheelVersion, boolean flywheelVersionSupported,
        boolean connectorLoaded, String connectorVersion,
        boolean indigoLoaded, String indigoVersion,
        boolean detectionFailed) {

    /** ABSENT, SUPPORTED, UNSUPPORTED_VERSION, or UNKNOWN when detection failed. */
    public String flywheelPolicyCompatibility() {
        if (detectionFailed) {
            return "UNKNOWN";
        }
        if (!flywheelLoaded) {
            return "ABSENT";
        }
        return flywheelVersionSupported ? "SUPPORTED" : "UNSUPPORTED_VERSION";
    }
}
