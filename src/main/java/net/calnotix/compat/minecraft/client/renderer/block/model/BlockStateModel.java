package net.calnotix.compat.minecraft.client.renderer.block.model;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.calnotix.compat.minecraft.client.renderer.chunk.ChunkSectionLayer;

/**
 * A block model drawn through the FRAPI block renderer instead of vanilla tesselation.
 */
public interface BlockStateModel {

    /**
     * The quads facing one side; a null side gives the quads that are never culled.
     */
    List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random);

    /**
     * The chunk layer every quad of this model is drawn in.
     */
    ChunkSectionLayer getRenderLayer(BlockState state);
}
