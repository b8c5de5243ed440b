package net.calnotix.internal.extension;

import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.calnotix.api.rendering.WorldRenderContext;

/** Small internal adapter kept outside the public api package. */
record ForgeWorldRenderContext(String stageId, float partialTick) implements WorldRenderContext {
    static ForgeWorldRenderContext from(RenderLevelStageEvent event) {
        // stageId is Forge's stage string, not an API RenderStage name, and is produced for every
        // level stage.
        return new ForgeWorldRenderContext(event.getStage().toString(), event.getPartialTick());
    }
}
