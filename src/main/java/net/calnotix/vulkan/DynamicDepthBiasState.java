/*
 * Caches a depth-bias pair and sends it through the Command callback only when the pair is stale,
 * which avoids repeated submissions.
 */
package net.calnotix.vulkan;

final class DynamicDepthBiasState {
    private final Command command;
    private float constant;
    private float slope;
    private boolean valid;

    DynamicDepthBiasState(Command command) {
        this.command = command;
    }

    void reset() {
        this.set(0.0f, 0.0f);
    }

    void set(float constant, float slope) {
        this.constant = constant;
        this.slope = slope;
        this.invalidate();
    }

    void invalidate() {
        this.valid = false;
    }

    /**
     * After invalidate or set, the next call sends the values once; later calls do nothing until
     * the pair is marked stale again.
     */
    void emitIfNeeded() {
        if (!this.valid) {
            this.command.set(this.constant, this.slope);
            this.valid = true;
        }
    }

    @FunctionalInterface
    interface Command {
        void set(float constant, float slope);
    }
}
