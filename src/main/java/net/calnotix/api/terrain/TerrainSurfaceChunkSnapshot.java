package net.calnotix.api.terrain;

import java.nio.IntBuffer;

/**
 * Immutable top surface of one chunk: for each of the 16x16 columns (index {@code z * 16 + x})
 * the block state id and world height of its highest built block.
 *
 * @param worldEpoch world the chunk belongs to; increases on every world reset
 * @param dimensionId dimension id, e.g. "minecraft:overworld"
 * @param chunkX chunk x
 * @param chunkZ chunk z
 * @param generation update generation that published this snapshot
 * @param stateIds 256 block state ids; a negative id marks a column with no block
 * @param heights 256 world heights
 */
public record TerrainSurfaceChunkSnapshot(long worldEpoch, String dimensionId, int chunkX, int chunkZ, long generation,
    IntBuffer stateIds, IntBuffer heights) {

  public TerrainSurfaceChunkSnapshot {
    stateIds = stateIds.asReadOnlyBuffer();
    heights = heights.asReadOnlyBuffer();
  }

  /**
   * Returns a read-only view of the state ids.
   *
   * @return new view positioned at column 0
   */
  @Override
  public IntBuffer stateIds() {
    return stateIds.duplicate();
  }

  /**
   * Returns a read-only view of the heights.
   *
   * @return new view positioned at column 0
   */
  @Override
  public IntBuffer heights() {
    return heights.duplicate();
  }
}
