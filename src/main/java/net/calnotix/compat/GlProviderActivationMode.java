package net.calnotix.compat;

import java.util.Locale;

/**
 * Activation policy for the semantic GL function provider, read from the
 * {@code calnotix.glCompatProvider} system property. AUTO (the default) and ON both install the
 * provider; OFF keeps it disabled.
 */
public enum GlProviderActivationMode {
    AUTO,
    ON,
    OFF;

    /**
     * A null value yields the default. Surrounding whitespace and case are ignored; any other
     * value throws IllegalArgumentException, which callers treat as OFF.
     */
    public static GlProviderActivationMode parse(String configured, GlProviderActivationMode defaultMode) {
        if (configured == null) {
            return defaultMode;
        }
        return switch (configured.trim().toLowerCase(Locale.ROOT)) {
            case "auto" -> AUTO;
            case "on" -> ON;
            case "off" -> OFF;
            default -> throw new IllegalArgumentException(
                    "Unknown GL provider activation mode '" + configured + "'; expected auto, on or off");
        };
    }
}
