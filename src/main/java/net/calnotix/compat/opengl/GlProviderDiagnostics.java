/*
 * Counts address lookups, advertised hits, misses, callback calls, wrong-thread calls and faults
 * in atomic counters that any thread can read. Two concurrent sets record which names have missed
 * or faulted, so callers can log each name once. A thread-local slot holds a pending GL error for
 * calls made off the render thread.
 */
package net.calnotix.compat.opengl;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/// Lightweight counters that make lookup misses and callback faults
/// observable.
public final class GlProviderDiagnostics {
    private final AtomicLong addressRequests = new AtomicLong();
    private final AtomicLong advertisedHits = new AtomicLong();
    private final AtomicLong missingRequests = new AtomicLong();
    private final AtomicLong callbackCalls = new AtomicLong();
    private final AtomicLong wrongThreadCalls = new AtomicLong();
    private final AtomicLong callbackFaults = new AtomicLong();
    private final Set<String> reportedMissing = ConcurrentHashMap.newKeySet();
    private final Set<String> reportedFaults = ConcurrentHashMap.newKeySet();
    /**
     * Zero means no pending error.
     */
    private final ThreadLocal<Integer> threadError = ThreadLocal.withInitial(() -> 0);

    void addressRequest() {
        addressRequests.incrementAndGet();
    }

    void advertisedHit() {
        advertisedHits.incrementAndGet();
    }

    /**
     * Returns true only the first time a name misses, while the counter rises on every call.
     */
    boolean missingRequest(String name) {
        missingRequests.incrementAndGet();
        return reportedMissing.add(name);
    }

    void callbackCall() {
        callbackCalls.incrementAndGet();
    }

    void wrongThreadCall() {
        wrongThreadCalls.incrementAndGet();
    }

    boolean callbackFault(String name) {
        callbackFaults.incrementAndGet();
        return reportedFaults.add(name);
    }

    void recordThreadError(int error) {
        // The first error stays until it is consumed: recording A then B leaves A, and
        // consumeThreadError returns A and then 0.
        if (threadError.get() == 0) {
            threadError.set(error);
        }
    }

    int consumeThreadError() {
        int error = threadError.get();
        threadError.set(0);
        return error;
    }

    public long addressRequests() { return addressRequests.get(); }
    public long advertisedHits() { return advertisedHits.get(); }
    public long missingRequests() { return missingRequests.get(); }
    public long callbackCalls() { return callbackCalls.get(); }
    public long wrongThreadCalls() { return wrongThreadCalls.get(); }
    public long callbackFaults() { return callbackFaults.get(); }
    /**
     * Read-only views backed by the live sets, not snapshots.
     */
    public Set<String> reportedMissing() { return Collections.unmodifiableSet(reportedMissing); }
    public Set<String> reportedFaults() { return Collections.unmodifiableSet(reportedFaults); }
}
