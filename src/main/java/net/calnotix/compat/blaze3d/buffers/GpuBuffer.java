package net.calnotix.compat.blaze3d.buffers;

import java.nio.ByteBuffer;

/**
 * A buffer of the render device. A mapped view exposes its bytes to the host until closed.
 */
public abstract class GpuBuffer implements AutoCloseable {
    @Override
    public abstract void close();

    public interface MappedView extends AutoCloseable {
        /** The mapped bytes, in native byte order. */
        ByteBuffer data();

        @Override
        void close();
    }
}
