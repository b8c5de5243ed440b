package net.calnotix.api.terrain;

/**
 * Kinds of terrain-surface updates.
 */
public enum TerrainSurfaceUpdateType {
  /** A chunk's surface was published or changed; the update carries its snapshot. */
  CHUNK_PUBLISHED,
  /** A chunk's surface is no longer tracked. */
  CHUNK_REMOVED,
  /** Every chunk of the previous world was dropped; a new world epoch began. */
  WORLD_RESET
}
