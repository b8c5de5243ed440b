// Stand-in for the Vulkan renderer core's net.calnotix.render.chunk.build.CompiledSection (not rebuilt): only what CalnoTix calls.
// What a section build produced; nothing is built here, so it holds no block entities.
package net.calnotix.render.chunk.build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.world.level.block.entity.BlockEntity;

public class CompiledSection {
    private final List<BlockEntity> blockEntities = new ArrayList<>();

    public Collection<BlockEntity> getBlockEntities() {
        return blockEntities;
    }
}
