/*
 * Holds callbacks for later execution, keyed either by frame slot or by submission serial.
 * retireAfterFrame queues onto a slot that beginFrameAfterFence later runs; retireAfterSubmission
 * queues with a serial that drainCompletedSubmission runs once that serial or a later one
 * completes; drainAfterDeviceIdle runs everything in both groups. Every public method synchronizes
 * on the instance, so callbacks run while that lock is held.
 */
package net.calnotix.vulkan.sync;

import java.util.ArrayList;
import java.util.List;

public final class GpuRetirementQueue {
    /**
     * One list per frame slot, indexed 0 to frameCount-1; checkFrame rejects any other index.
     */
    private final List<Runnable>[] callbacks;
    private final List<SerialCallback> submissionCallbacks = new ArrayList<>();

    public GpuRetirementQueue(int frameCount) {
        if (frameCount <= 0) {
            throw new IllegalArgumentException("frameCount must be positive");
        }
        @SuppressWarnings("unchecked")
        List<Runnable>[] raw = (List<Runnable>[]) new List<?>[frameCount];
        callbacks = raw;
        for (int i = 0; i < frameCount; ++i) {
            callbacks[i] = new ArrayList<>();
        }
    }

    public synchronized void retireAfterFrame(int frame, Runnable callback) {
        checkFrame(frame);
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }
        callbacks[frame].add(callback);
    }

    public synchronized int beginFrameAfterFence(int frame) {
        checkFrame(frame);
        return drain(callbacks[frame]);
    }

    public synchronized int drainAfterDeviceIdle() {
        int drained = 0;
        boolean hadCallbacks;
        // Repeat until callbacks stop queueing further callbacks
        do {
            hadCallbacks = false;
            for (List<Runnable> frameCallbacks : callbacks) {
                if (!frameCallbacks.isEmpty()) {
                    hadCallbacks = true;
                    drained += drain(frameCallbacks);
                }
            }
            if (!submissionCallbacks.isEmpty()) {
                // Snapshot and clear before running, so a callback that queues another submission
                // callback adds to the emptied list and is run on the next loop pass instead of
                // altering the list being iterated.
                List<SerialCallback> ready = new ArrayList<>(submissionCallbacks);
                submissionCallbacks.clear();
                ready.forEach(callback -> callback.callback().run());
                drained += ready.size();
                hadCallbacks = true;
            }
        } while (hadCallbacks);
        return drained;
    }

    public synchronized void retireAfterSubmission(long submissionSerial, Runnable callback) {
        if (submissionSerial < 0L) {
            throw new IllegalArgumentException("submissionSerial must not be negative");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }
        submissionCallbacks.add(new SerialCallback(submissionSerial, callback));
    }

    public synchronized int drainCompletedSubmission(long completedSerial) {
        if (completedSerial < 0L) {
            throw new IllegalArgumentException("completedSerial must not be negative");
        }
        int drained = 0;
        // Walks backwards so remove(i) does not shift elements still to be visited, which means
        // ready callbacks run in reverse queue order. Example: serials 3, 5, 7 with
        // completedSerial 5 runs 5, then 3, and leaves 7 queued.
        for (int i = submissionCallbacks.size() - 1; i >= 0; --i) {
            SerialCallback callback = submissionCallbacks.get(i);
            if (callback.submissionSerial() <= completedSerial) {
                submissionCallbacks.remove(i);
                callback.callback().run();
                ++drained;
            }
        }
        return drained;
    }

    public synchronized int pendingCount() {
        int pending = 0;
        for (List<Runnable> frameCallbacks : callbacks) {
            pending += frameCallbacks.size();
        }
        // Adds submission callbacks to the per-frame total, so zero means both groups are empty.
        return pending + submissionCallbacks.size();
    }

    private static int drain(List<Runnable> frameCallbacks) {
        if (frameCallbacks.isEmpty()) {
            return 0;
        }
        // Copies and clears first, so a callback that queues onto this same slot is kept for the
        // next drain rather than run in this loop.
        List<Runnable> ready = new ArrayList<>(frameCallbacks);
        frameCallbacks.clear();
        ready.forEach(Runnable::run);
        return ready.size();
    }

    private void checkFrame(int frame) {
        if (frame < 0 || frame >= callbacks.length) {
            throw new IllegalArgumentException("frame index is outside the retirement queue: " + frame);
        }
    }

    private record SerialCallback(long submissionSerial, Runnable callback) {
    }
}
