/*
 * Wraps a non-null value so hash-based maps match it only by the same instance, never by the
 * value's own equals, with the identity hash computed once at construction.
 */
package net.calnotix.vulkan.memory.mesh;

/**
 * Map key that compares the wrapped value by reference identity.
 */
public final class IdentityKey<T>
{
    private final T value;
    private final int hash;

    public IdentityKey(T value)
    {
        if(value == null) throw new IllegalArgumentException("identity key value must not be null");
        this.value = value;
        this.hash = System.identityHashCode(value);
    }

    public T value()
    {
        return this.value;
    }

    @Override
    public boolean equals(Object other)
    {
        // Two distinct but equal values stay unequal as keys; the type argument plays no part in
        // the match.
        return other instanceof IdentityKey<?> identity && identity.value == this.value;
    }

    @Override
    public int hashCode()
    {
        return this.hash;
    }
}
