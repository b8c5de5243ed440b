/*
 * Reports block entity insertions and removals on a chunk. Each operation is bracketed by two
 * hooks. The HEAD hook saves the entity currently at the position in a unique field. The RETURN
 * hook passes the old and new entity to recordBlockEntityLifecycle for client levels only, clears
 * the field, and then calls invalidateBlockEntity for the position on any level. Each field holds
 * a value only between a HEAD hook and its matching RETURN hook.
 */
package net.calnotix.mixin.chunk;

import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.calnotix.render.invalidation.ExternalVisualInvalidationService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelChunk.class)
public abstract class LevelChunkM {
    @Unique
    private BlockEntity calnotix$pendingReplacement;

    @Unique
    private BlockEntity calnotix$pendingRemovalEntity;

    @Shadow
    public abstract Level getLevel();

    @Shadow
    public abstract BlockEntity getBlockEntity(BlockPos pos);

    @Shadow
    public abstract Map<BlockPos, BlockEntity> getBlockEntities();

    @Inject(method = "setBlockEntity", at = @At("HEAD"))
    private void calnotix$traceBlockEntityReplacement(BlockEntity blockEntity, CallbackInfo ci) {
        // Captures what sat at the incoming entity's position before the insert runs; null when
        // the position was empty, and that null is passed on as the previous entity.
        this.calnotix$pendingReplacement = getBlockEntity(blockEntity.getBlockPos());
    }

    @Inject(method = "setBlockEntity", at = @At("RETURN"))
    private void calnotix$invalidateInsertedBlockEntity(BlockEntity blockEntity, CallbackInfo ci) {
        Level level = getLevel();
        if (level instanceof ClientLevel clientLevel) {
            ExternalVisualInvalidationService
                    .recordBlockEntityLifecycle(
                            clientLevel,
                            blockEntity.getBlockPos(),
                            this.calnotix$pendingReplacement,
                            blockEntity
                    );
        }

        // Cleared so the chunk keeps no reference to the replaced entity after the call.
        this.calnotix$pendingReplacement = null;
        // Invalidation is outside the ClientLevel check, so it runs for server-side chunks too.
        ExternalVisualInvalidationService
                .invalidateBlockEntity(getLevel(), blockEntity.getBlockPos());
    }

    @Inject(method = "removeBlockEntity", at = @At("HEAD"))
    private void calnotix$traceBlockEntityRemoval(BlockPos pos, CallbackInfo ci) {
        // Reads the raw map; if no entity is at pos this is null, and the lifecycle record below
        // then sees null for both old and new.
        this.calnotix$pendingRemovalEntity = this.getBlockEntities().get(pos);
    }

    @Inject(method = "removeBlockEntity", at = @At("RETURN"))
    private void calnotix$invalidateRemovedBlockEntity(BlockPos pos, CallbackInfo ci) {
        Level level = getLevel();
        if (level instanceof ClientLevel clientLevel) {
            ExternalVisualInvalidationService
                    .recordBlockEntityLifecycle(
                            clientLevel,
                            pos,
                            this.calnotix$pendingRemovalEntity,
                            null
                    );
        }

        this.calnotix$pendingRemovalEntity = null;
        ExternalVisualInvalidationService
                .invalidateBlockEntity(getLevel(), pos);
    }
}
