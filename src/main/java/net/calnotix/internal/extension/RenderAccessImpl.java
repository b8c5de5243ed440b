/*
 * Gives extensions render-stage registration by forwarding to a shared RenderHooksImpl, and
 * reports availability from whether the Renderer instance exists.
 */
package net.calnotix.internal.extension;

import java.util.function.Consumer;

import net.calnotix.api.events.EventSubscription;
import net.calnotix.api.render.RenderEvent;
import net.calnotix.api.render.RenderStage;
import net.calnotix.api.rendering.RenderAccess;
import net.calnotix.vulkan.Renderer;

final class RenderAccessImpl implements RenderAccess {
    private final RenderHooksImpl hooks;

    RenderAccessImpl(RenderHooksImpl hooks) {
        this.hooks = hooks;
    }

    @Override
    public boolean isAvailable() {
        // Depends only on the renderer instance, not on whether the hooks are active, so
        // registerStage can still return a no-op subscription while this returns true.
        return Renderer.getInstance() != null;
    }

    @Override
    public EventSubscription registerStage(RenderStage stage, Consumer<RenderEvent> callback) {
        return hooks.registerStage(stage, callback);
    }

    @Override
    public boolean isStageSupported(RenderStage stage) {
        return hooks.isStageSupported(stage);
    }
}
