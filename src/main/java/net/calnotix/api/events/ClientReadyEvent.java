package net.calnotix.api.events;

/**
 * Event emitted when CalnoTix client initialization has completed.
 *
 * @param apiVersion public API version that fired the event
 */
public record ClientReadyEvent(String apiVersion) {
}
