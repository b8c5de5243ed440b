/*
 * Keeps three identity-keyed collections: attachment counts, resources retired but still attached,
 * and resources already handed to the releaser. A resource is released on whichever happens last:
 * retire, or the detach that drops its count to zero. The releaser runs at most once per resource
 * because released.add fails on a repeat. The collections are unsynchronized.
 */
package net.calnotix.compat.opengl;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Reference counted ownership for resources attached to live GL framebuffers. A retired resource is
 * released only after its last attachment reference is removed.
 */
public final class GlAttachmentLifetime<T> {
    private final Consumer<T> releaser;
    private final Map<T, Integer> references = new IdentityHashMap<>();
    private final Set<T> pendingDeletion = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<T> released = Collections.newSetFromMap(new IdentityHashMap<>());

    public GlAttachmentLifetime(Consumer<T> releaser) {
        this.releaser = releaser;
    }

    public void attach(T resource) {
        if (resource == null) {
            return;
        }
        // Reattaching a released resource throws. Attaching one that is retired but not yet
        // released is allowed and keeps it alive longer.
        if (released.contains(resource)) {
            throw new IllegalStateException("Cannot attach an already released resource");
        }
        references.merge(resource, 1, Integer::sum);
    }

    public void detach(T resource) {
        if (resource == null) {
            return;
        }
        Integer count = references.get(resource);
        if (count == null) {
            throw new IllegalStateException("Detaching an untracked resource");
        }
        // Example: attach twice, retire, then detach twice. The count goes 2, then 1 with the
        // resource pending, and the second detach removes the entry and releases it.
        if (count == 1) {
            references.remove(resource);
            releaseIfRetired(resource);
        } else {
            references.put(resource, count - 1);
        }
    }

    public void retire(T resource) {
        // Retiring twice is harmless: the pending set ignores the duplicate, and a released
        // resource returns early.
        if (resource == null || released.contains(resource)) {
            return;
        }
        pendingDeletion.add(resource);
        releaseIfRetired(resource);
    }

    public int referenceCount(T resource) {
        return references.getOrDefault(resource, 0);
    }

    public boolean pending(T resource) {
        return pendingDeletion.contains(resource);
    }

    public boolean released(T resource) {
        return released.contains(resource);
    }

    private void releaseIfRetired(T resource) {
        // Keys match by identity, so two equal but distinct objects are tracked and released
        // separately.
        if (pendingDeletion.contains(resource) && !references.containsKey(resource) && released.add(resource)) {
            pendingDeletion.remove(resource);
            releaser.accept(resource);
        }
    }
}
