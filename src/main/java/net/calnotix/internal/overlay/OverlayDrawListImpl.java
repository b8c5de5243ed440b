/*
 * Records overlay draws for the renderer to read later through commands(). draw accepts only
 * batches made by this overlay implementation that are still open, and it drops zero-count draws.
 */
package net.calnotix.internal.overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.calnotix.api.overlay.OverlayBatch;
import net.calnotix.api.overlay.OverlayDrawList;
import net.calnotix.api.overlay.OverlayScissor;

/**
 * Draw commands recorded by the layers of one stage firing, in recording order.
 */
final class OverlayDrawListImpl implements OverlayDrawList {
    private final List<Command> commands = new ArrayList<>();

    @Override
    public void draw(OverlayBatch batch, int instanceCount, OverlayScissor scissorOrNull) {
        Objects.requireNonNull(batch, "batch cannot be null");
        // Commands keep the implementation type, so a foreign OverlayBatch is refused here rather
        // than later.
        if (!(batch instanceof OverlayBatchImpl implementation)) {
            throw new IllegalArgumentException("Overlay batch was not created by CalnoTix overlay access");
        }
        // Closure is checked only when the draw is recorded.
        if (implementation.isClosed()) throw new IllegalStateException("Overlay batch is closed");
        if (instanceCount < 0) throw new IllegalArgumentException("Instance count cannot be negative");
        // A zero count draws nothing, so it is not recorded.
        if (instanceCount == 0) return;
        commands.add(new Command(implementation, instanceCount, scissorOrNull));
    }

    /**
     * This is a read-only view of the live list, so draws recorded later still show through it.
     */
    List<Command> commands() { return Collections.unmodifiableList(commands); }

    /**
     * The scissor is stored as passed and may be null.
     */
    record Command(OverlayBatchImpl batch, int instanceCount, OverlayScissor scissor) {
    }
}
