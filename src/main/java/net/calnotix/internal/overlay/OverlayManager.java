/*
 * Keeps overlay layers and batches per owner, and on each fire renders every still-open layer of
 * one stage into a shared draw list that goes to the renderer. Callers get an Access bound to a
 * normalized owner id, and it routes layer registration, batch creation and metrics through the
 * singleton, whose monitor guards the owner map. Stage lists are copy-on-write and are copied
 * before rendering. activateRuntime must run before create succeeds or fire does any work, and
 * shutdown closes everything and keeps the manager unavailable until activateRuntime runs again.
 * Partial upload sizes collect lock-free and are moved into metrics on the first fire of each new
 * frame index.
 */
package net.calnotix.internal.overlay;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.calnotix.Initializer;
import net.calnotix.api.events.EventSubscription;
import net.calnotix.api.gpu.GpuResourceException;
import net.calnotix.api.gpu.GpuResourceFailure;
import net.calnotix.api.overlay.OverlayBatch;
import net.calnotix.api.overlay.OverlayBatchDescriptor;
import net.calnotix.api.overlay.OverlayLayer;
import net.calnotix.api.overlay.OverlayMetrics;
import net.calnotix.api.overlay.OverlayRenderAccess;
import net.calnotix.api.overlay.OverlayRenderContext;
import net.calnotix.api.overlay.OverlayStage;
import net.calnotix.internal.gpu.ManagedGpuResourceManager;
import net.calnotix.render.texture.ImageUploadHelper;

public final class OverlayManager {
    public static final OverlayManager INSTANCE = new OverlayManager();

    /**
     * Owner entries are created on demand and dropped by closeBatch once the owner has no layers
     * and no batches left.
     */
    private final Map<String, OwnerState> owners = new HashMap<>();
    /**
     * Holds every stage's layers across all owners in registration order, which is the order fire
     * renders them in.
     */
    private final EnumMap<OverlayStage, CopyOnWriteArrayList<LayerEntry>> orderedLayers = new EnumMap<>(OverlayStage.class);
    private final OverlayMetricsCollector metrics = new OverlayMetricsCollector();
    private final AtomicLong pendingPartialUploadBytes = new AtomicLong();
    private final AtomicLong pendingPartialUploadCount = new AtomicLong();
    /**
     * Bytes taken for the current frame index, which stay readable for the smoke harness after the
     * pending counter is reset.
     */
    private volatile long currentPartialUploadBytes;
    /**
     * Starts at Long.MIN_VALUE so that the first fire with any other frame index starts a metrics
     * frame.
     */
    private long metricsFrame = Long.MIN_VALUE;
    private volatile boolean runtimeReady;
    private volatile boolean shuttingDown;

    private OverlayManager() {
        // Every stage gets a list up front, so get(stage) in register, layerCount and
        // LayerEntry.close never returns null.
        for (OverlayStage stage : OverlayStage.values()) orderedLayers.put(stage, new CopyOnWriteArrayList<>());
    }

    public static OverlayRenderAccess productionAccess(String ownerId) { return INSTANCE.accessFor(ownerId); }

    public static void activateRuntime() {
        INSTANCE.runtimeReady = true;
        INSTANCE.shuttingDown = false;
        OverlayRenderer.INSTANCE.initialize();
    }

    public static void shutdownRuntime() { INSTANCE.shutdown(); }

    /**
     * The id is trimmed first, so " a " and "a" share one owner, and the owner state is created
     * before any layer or batch exists.
     */
    private synchronized OverlayRenderAccess accessFor(String ownerId) {
        String normalized = requireOwnerId(ownerId);
        OwnerState owner = owners.computeIfAbsent(normalized, ignored -> new OwnerState());
        return new Access(normalized);
    }

    public synchronized boolean isAvailable() { return runtimeReady && !shuttingDown; }

    /**
     * Registering the same layer twice gives two entries, and each one renders. The returned entry
     * is the subscription, and closing it removes it from both the owner list and the stage list.
     */
    public synchronized EventSubscription register(String ownerId, OverlayStage stage, OverlayLayer layer) {
        Objects.requireNonNull(stage, "stage cannot be null");
        Objects.requireNonNull(layer, "layer cannot be null");
        OwnerState owner = owners.computeIfAbsent(ownerId, ignored -> new OwnerState());
        LayerEntry entry = new LayerEntry(ownerId, stage, layer, owner);
        owner.layers.get(stage).add(entry);
        orderedLayers.get(stage).add(entry);
        return entry;
    }

    /**
     * The first availability check and texture validation run outside the monitor; availability is
     * checked again and the batch is attached to its owner under the monitor.
     */
    public OverlayBatch create(String ownerId, OverlayBatchDescriptor descriptor) {
        Objects.requireNonNull(descriptor, "descriptor cannot be null");
        if (!isAvailable()) {
            throw new GpuResourceException(GpuResourceFailure.SERVICE_UNAVAILABLE,
                    "Overlay rendering is unavailable before renderer readiness or after shutdown");
        }
        ManagedGpuResourceManager.validateOverlayTexture(ownerId, descriptor.texture());
        OverlayBatchImpl batch = new OverlayBatchImpl(this, ownerId, descriptor);
        synchronized (this) {
            if (isAvailable()) {
                owners.computeIfAbsent(ownerId, ignored -> new OwnerState()).batches.add(batch);
                return batch;
            }
        }
        // The batch was built but never attached to an owner, so it is closed here before the
        // failure is thrown.
        batch.close();
        throw new GpuResourceException(GpuResourceFailure.SERVICE_UNAVAILABLE,
                "Overlay rendering is unavailable before renderer readiness or after shutdown");
    }

    public void fire(OverlayStage stage, float partialTick, long frameIndex, int mouseX, int mouseY) {
        if (!isAvailable()) return;
        OverlaySmokeHarness.ensure();

        // The copy is taken under the monitor, so layers that register or close during rendering
        // do not change this frame's iteration.
        List<LayerEntry> entries = snapshot(stage);
        if (entries.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft.getWindow();
        OverlayRenderContext context = new OverlayRenderContext(
                window.getWidth(), window.getHeight(),
                window.getGuiScaledWidth(), window.getGuiScaledHeight(),
                (float) window.getGuiScale(), partialTick, frameIndex, mouseX, mouseY);
        OverlayDrawListImpl drawList = new OverlayDrawListImpl();
        // Only the first fire of a frame index drains the upload counters. For example, if uploads
        // of 100 and 50 bytes were recorded, the next frame's first fire reports 150 bytes over 2
        // uploads and resets both counters to 0, and later stages in the same frame skip this
        // block.
        if (this.metricsFrame != frameIndex) {
            this.metricsFrame = frameIndex;
            this.metrics.beginFrame();
            this.currentPartialUploadBytes = this.pendingPartialUploadBytes.getAndSet(0L);
            this.metrics.partialUploads(this.currentPartialUploadBytes,
                    this.pendingPartialUploadCount.getAndSet(0L));
        }
        this.metrics.queueDepth(ImageUploadHelper.INSTANCE.pendingWorkCount());
        for (LayerEntry entry : entries) {
            // Catches entries that were closed after the snapshot was taken, because the closed
            // flag is volatile.
            if (entry.closed) continue;
            try {
                entry.layer.render(context, drawList);
            } catch (Throwable throwable) {
                Initializer.LOGGER.error("CalnoTix overlay layer failed for owner {} at stage {}", entry.ownerId, stage, throwable);
            }
        }

        // The renderer runs only when some layer queued commands, but the frame's metrics are
        // still ended and observed either way.
        if (!drawList.commands().isEmpty())
            OverlayRenderer.INSTANCE.render(context, drawList.commands(), this.metrics);
        this.metrics.endFrame();
        OverlaySmokeHarness.observe(stage, this.metrics.snapshot(), frameIndex);
    }

    public OverlayMetrics metrics() { return this.metrics.snapshot(); }
    int layerCount(OverlayStage stage) { return orderedLayers.get(stage).size(); }

    /**
     * Records a partial image upload. The event is queued lock-free and consumed by the next overlay fire.
     */
    public static void recordPartialImageUpload(long bytes) {
        // Non-positive sizes, and any upload while metrics are disabled, are dropped without being
        // counted.
        if (bytes <= 0 || !INSTANCE.metrics.enabled()) return;
        INSTANCE.pendingPartialUploadBytes.addAndGet(bytes);
        INSTANCE.pendingPartialUploadCount.incrementAndGet();
    }

    static long partialImageUploadBytesForSmoke() { return INSTANCE.currentPartialUploadBytes; }

    /**
     * Detaches a closed batch and removes its owner once it has no batches and no layers in any
     * stage.
     */
    synchronized void closeBatch(OverlayBatchImpl batch) {
        OwnerState owner = owners.get(batch.ownerId());
        if (owner != null) {
            owner.batches.remove(batch);
            if (owner.layers.values().stream().allMatch(List::isEmpty) && owner.batches.isEmpty())
                owners.remove(batch.ownerId());
        }
    }

    /**
     * The owner is removed before anything is closed. LayerEntry.close removes entries from the
     * lists being iterated, which copy-on-write iteration tolerates.
     */
    public synchronized void shutdownOwner(String ownerId) {
        OwnerState owner = owners.remove(ownerId);
        if (owner == null) return;
        owner.layers.values().forEach(entries -> entries.forEach(LayerEntry::close));
        List.copyOf(owner.batches).forEach(OverlayBatchImpl::close);
    }

    /**
     * Returns early if already shutting down. Clearing runtimeReady first makes the check that
     * create repeats under the monitor fail, and batches are gathered into a list and closed only
     * after the owner map is cleared.
     */
    public synchronized void shutdown() {
        if (shuttingDown) return;
        shuttingDown = true;
        runtimeReady = false;
        OverlaySmokeHarness.shutdown();
        List<OverlayBatchImpl> batches = new ArrayList<>();
        owners.values().forEach(owner -> {
            owner.layers.values().forEach(entries -> entries.forEach(LayerEntry::close));
            batches.addAll(owner.batches);
        });
        owners.clear();
        batches.forEach(OverlayBatchImpl::close);
    }

    private synchronized List<LayerEntry> snapshot(OverlayStage stage) {
        return List.copyOf(orderedLayers.get(stage));
    }

    /**
     * A null id throws NullPointerException, and an id that is empty after trimming, such as "
     * ", throws IllegalArgumentException.
     */
    private static String requireOwnerId(String ownerId) {
        ownerId = Objects.requireNonNull(ownerId, "ownerId cannot be null").trim();
        if (ownerId.isEmpty()) throw new IllegalArgumentException("ownerId cannot be blank");
        return ownerId;
    }

    /**
     * Per-owner bookkeeping, with one layer list per stage plus the owner's live batches, used to
     * close everything an owner holds.
     */
    private static final class OwnerState {
        private final EnumMap<OverlayStage, CopyOnWriteArrayList<LayerEntry>> layers = new EnumMap<>(OverlayStage.class);
        private final CopyOnWriteArrayList<OverlayBatchImpl> batches = new CopyOnWriteArrayList<>();

        private OwnerState() {
            for (OverlayStage stage : OverlayStage.values()) layers.put(stage, new CopyOnWriteArrayList<>());
        }
    }

    /**
     * One registration of a layer at a stage, which also serves as the subscription handed back to
     * the caller.
     */
    private final class LayerEntry implements EventSubscription {
        private final String ownerId;
        private final OverlayStage stage;
        private final OverlayLayer layer;
        private final OwnerState owner;
        private volatile boolean closed;

        private LayerEntry(String ownerId, OverlayStage stage, OverlayLayer layer, OwnerState owner) {
            this.ownerId = ownerId;
            this.stage = stage;
            this.layer = layer;
            this.owner = owner;
        }

        @Override
        public void close() {
            // Repeated closes do nothing, and setting the flag before removal lets an in-flight
            // fire skip this entry.
            if (closed) return;
            closed = true;
            owner.layers.get(stage).remove(this);
            orderedLayers.get(stage).remove(this);
        }
    }

    /**
     * Bound to a trimmed owner id, so every call made through it lands on the same owner state.
     */
    private final class Access implements OverlayRenderAccess {
        private final String ownerId;

        private Access(String ownerId) { this.ownerId = ownerId; }

        @Override
        public boolean isAvailable() { return OverlayManager.this.isAvailable(); }

        @Override
        public EventSubscription registerLayer(OverlayStage stage, OverlayLayer layer) {
            return OverlayManager.this.register(ownerId, stage, layer);
        }

        @Override
        public OverlayBatch createBatch(OverlayBatchDescriptor descriptor) {
            return OverlayManager.this.create(ownerId, descriptor);
        }

        @Override
        public OverlayMetrics metrics() { return OverlayManager.this.metrics(); }
    }
}
