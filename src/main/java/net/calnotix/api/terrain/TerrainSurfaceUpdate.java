package net.calnotix.api.terrain;

import java.nio.LongBuffer;
import java.util.Optional;

/**
 * One terrain-surface update.
 *
 * @param type update kind
 * @param snapshot the chunk's new surface, present for {@code CHUNK_PUBLISHED}
 * @param world dimension id the update belongs to
 * @param chunk chunk the update belongs to, absent for {@code WORLD_RESET}
 * @param generation increasing update number
 * @param dirtyColumns 4 words (256 bits, bit {@code z * 16 + x}) of the columns that changed
 */
public record TerrainSurfaceUpdate(TerrainSurfaceUpdateType type, Optional<TerrainSurfaceChunkSnapshot> snapshot,
    Optional<String> world, Optional<ChunkId> chunk, long generation, LongBuffer dirtyColumns) {

  public TerrainSurfaceUpdate {
    dirtyColumns = dirtyColumns.asReadOnlyBuffer();
  }

  @Override
  public LongBuffer dirtyColumns() {
    return dirtyColumns.duplicate();
  }

  /**
   * Chunk coordinates.
   */
  public record ChunkId(int x, int z) {
    @Override
    public String toString() {
      return x + "," + z;
    }
  }
}
