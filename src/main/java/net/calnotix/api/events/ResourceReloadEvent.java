package net.calnotix.api.events;

/**
 * Event emitted after a client resource reload has finished.
 *
 * @param generation monotonically increasing generation assigned to the completed reload
 */
public record ResourceReloadEvent(long generation) {
}
