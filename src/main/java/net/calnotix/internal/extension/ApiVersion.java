package net.calnotix.internal.extension;

/**
 * Extension API version checks. Versions are "major.minor[.patch]".
 */
public final class ApiVersion {
    private ApiVersion() {
    }

    /**
     * Compatible when the majors are equal and the required version is not newer than the
     * installed one. A version that does not parse is never compatible.
     */
    public static boolean isCompatible(String required, String installed) {
        int[] need = parse(required);
        int[] have = parse(installed);
        if (need == null || have == null || need[0] != have[0]) {
            return false;
        }
        return need[1] != have[1] ? need[1] < have[1] : need[2] <= have[2];
    }

    private static int[] parse(String version) {
        if (version == null || !version.trim().matches("\\d{1,9}\\.\\d{1,9}(\\.\\d{1,9})?")) {
            return null;
        }
        String[] parts = version.trim().split("\\.");
        return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
            parts.length > 2 ? Integer.parseInt(parts[2]) : 0};
    }
}
