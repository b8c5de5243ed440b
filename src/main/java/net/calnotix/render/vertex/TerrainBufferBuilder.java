/*
 * Writes terrain vertices straight into a native memory block, with a VertexBuilder deciding where
 * each field of a vertex goes relative to a given address. Callers set the block attributes first
 * and then emit vertices in one of three ways: one full call, the 1.21 addVertex-then-setters
 * form, or the 1.20.1 vertex-then-endVertex form. Every form stamps the current block attributes
 * into each vertex. nextElementByte is the byte write cursor and vertices is the count, and clear
 * resets both. elementPtr holds the address of the vertex that the setters write to, and growth
 * and per-vertex work are timed through Phase4Chunks scopes.
 */
package net.calnotix.render.vertex;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;

import net.calnotix.Initializer;
import net.calnotix.dev.Phase4Chunks;
import net.calnotix.render.vertex.format.I32_SNorm;

import org.apache.logging.log4j.Logger;
import org.lwjgl.system.MemoryUtil;

public class TerrainBufferBuilder implements VertexConsumer {

    private static final Logger LOGGER = Initializer.LOGGER;
    /**
     * Uses LWJGL's untracked allocator, so this memory is released only by free().
     */
    private static final MemoryUtil.MemoryAllocator ALLOCATOR = MemoryUtil.getAllocator(false);

    /**
     * Capacity is in bytes at bufferPtr, and vertexSize is the fixed stride of one vertex in
     * bytes.
     */
    private int capacity;
    private int vertexSize ;
    protected long bufferPtr;
    protected int nextElementByte;
    int vertices;
    /**
     * Set by startVertex and read by every setter, so the setters write only to the most recently
     * started vertex.
     */
    private long elementPtr;
    private VertexBuilder vertexBuilder;
    private int materialId, renderTypeId, blockEmission, localPosX, localPosY, localPosZ;

    public TerrainBufferBuilder(int size, int vertexSize, VertexBuilder vertexBuilder) {
        this.bufferPtr = ALLOCATOR.malloc(size);
        this.capacity = size;
        this.vertexSize = vertexSize;
        this.vertexBuilder = vertexBuilder;
    }

    public void ensureCapacity() {
        // Reserves room for one quad of four vertices; the write methods never check bounds
        // themselves, so this must run before each quad is written.
        this.ensureCapacity(this.vertexSize * 4);
    }

    private void ensureCapacity(int size) {
        if(this.nextElementByte + size > this.capacity) {
            int capacity = this.capacity;
            // Grows to twice the old capacity plus the request. For example, with capacity 1000, a
            // cursor at 990 and a 28-byte stride, 990 + 112 exceeds 1000, so the new size is (1000
            // + 112) * 2 = 2224.
            int newSize = (capacity + size) * 2;
            this.resize(newSize);
        }
    }

    private void resize(int newCapacity) {
        long growthTimerStart = Phase4Chunks.start(Phase4Chunks.Scope.GROWTH);
        try {
            long oldAddress = this.bufferPtr;
            // realloc may move the block, so only offsets such as nextElementByte stay valid
            // across a resize. An address saved earlier, such as elementPtr, refers to the old
            // block.
            this.bufferPtr = ALLOCATOR.realloc(this.bufferPtr, newCapacity);
            Phase4Chunks.growth(oldAddress, this.bufferPtr, this.nextElementByte);
            LOGGER.debug("Needed to grow BufferBuilder buffer: Old size {} bytes, new size {} bytes.", this.capacity, newCapacity);
            // A zero result means the reallocation failed, so capacity keeps its old value and an
            // OutOfMemoryError is thrown.
            if (this.bufferPtr == 0L) {
                throw new OutOfMemoryError("Failed to resize buffer from " + this.capacity + " bytes to " + newCapacity + " bytes");
            }
            this.capacity = newCapacity;
        } finally {
            Phase4Chunks.stop(Phase4Chunks.Scope.GROWTH, growthTimerStart);
        }
    }

    @Override
    public void endVertex() {
        // Only moves the cursor one stride forward; no bytes are written here.
        this.nextElementByte += this.vertexSize;
        ++this.vertices;
    }

    public void vertex(float x, float y, float z, int color, float u, float v, int light, int packedNormal) {
        long vertexTimerStart = Phase4Chunks.start(Phase4Chunks.Scope.VERTEX);
        try {
            long ptr = this.bufferPtr + this.nextElementByte;
            // Fills the whole vertex in one pass, then stamps the current block attributes into it
            // before advancing the cursor.
            this.vertexBuilder.vertex(ptr, x, y, z, color, u, v, light, packedNormal);
            this.vertexBuilder.material(ptr, x, y, z, this.materialId, this.renderTypeId, this.blockEmission,
                    this.localPosX, this.localPosY, this.localPosZ);
            this.endVertex();
        } finally {
            Phase4Chunks.stop(Phase4Chunks.Scope.VERTEX, vertexTimerStart);
        }
    }

    public void end() {
        // Reports the bytes used against the allocated capacity to the Phase4Chunks output
        // counters.
        Phase4Chunks.output(this.nextElementByte, this.capacity);
    }

    public void clear() {
        // Keeps the allocation and capacity, so the next vertices overwrite from offset zero.
        this.nextElementByte = 0;
        this.vertices = 0;
    }

    public void free() {
        ALLOCATOR.free(this.bufferPtr);
    }

    public ByteBuffer getBuffer() {
        // Wraps the native memory without copying, sized to the whole vertices written; for
        // example, 4 vertices with a 28-byte stride give 112 bytes.
        return MemoryUtil.memByteBuffer(this.bufferPtr, this.vertices * this.vertexSize);
    }

    public long getPtr() {
        return this.bufferPtr;
    }

    public int getVertices() {
        return this.vertices;
    }

    public int getNextElementByte() {
        return nextElementByte;
    }

    /**
     * The 1.21 form: the cursor advances here. The setters below write through the saved
     * elementPtr to this same vertex.
     */
    public VertexConsumer addVertex(float x, float y, float z) {
        this.startVertex(x, y, z);
        this.endVertex();
        return this;
    }

    private void startVertex(float x, float y, float z) {
        this.elementPtr = this.bufferPtr + this.nextElementByte;
        this.vertexBuilder.position(this.elementPtr, x, y, z);
        this.vertexBuilder.material(this.elementPtr, x, y, z, this.materialId, this.renderTypeId,
                    this.blockEmission, this.localPosX, this.localPosY, this.localPosZ);
    }

    void verifyBlockAttributes(int material, int type, int emission, int x, int y, int z) {
        if (this.materialId != material || this.renderTypeId != type || this.blockEmission != emission
                || this.localPosX != x || this.localPosY != y || this.localPosZ != z) throw new IllegalStateException("Block attribute parity: metadata differs before quad submission");
    }

    public void setMaterialId(int materialId) {
        this.materialId = materialId;
    }

    public void setBlockAttributes(
            int materialId, int renderTypeId, int blockEmission,
            int localPosX, int localPosY, int localPosZ) {
        this.materialId = materialId;
        this.renderTypeId = renderTypeId;
        this.blockEmission = blockEmission;
        this.localPosX = localPosX;
        this.localPosY = localPosY;
        this.localPosZ = localPosZ;
    }

    public VertexConsumer setColor(int r, int g, int b, int a) {
        // Packs the channels with red in the low byte, so r=0x11, g=0x22, b=0x33, a=0xFF gives
        // 0xFF332211.
        int color = (a & 0xFF) << 24 | (b & 0xFF) << 16 | (g & 0xFF) << 8 | r & 0xFF;
        this.vertexBuilder.color(this.elementPtr, color);
        return this;
    }

    public VertexConsumer setUv(float u, float v) {
        this.vertexBuilder.uv(this.elementPtr, u, v);
        return this;
    }

    public VertexConsumer setLight(int light) {
        this.vertexBuilder.light(this.elementPtr, light);
        return this;
    }

    public VertexConsumer setNormal(float x, float y, float z) {
        // Packs the three components into one int through I32_SNorm before the write.
        int packedNormal = I32_SNorm.packNormal(x, y, z);
        this.vertexBuilder.normal(this.elementPtr, packedNormal);
        return this;
    }

    /**
     * Does nothing, so no default color is ever applied.
     */
    public void defaultColor(int r, int g, int b, int a) {
    }

    public VertexConsumer setUv1(int u, int v) {
        // Overlay coordinates are dropped and never written.
        return this;
    }

    public VertexConsumer setUv2(int u, int v) {
        // Puts v in the high 16 bits and u in the low 16 bits, so u=240, v=15 gives 0x000F00F0.
        this.vertexBuilder.light(this.elementPtr, v << 16 | u & '\uffff');
        return this;
    }

    /**
     * The 1.20.1 form: the caller finishes the vertex with endVertex(), which advances the cursor.
     */
    @Override
    public VertexConsumer vertex(double x, double y, double z) {
        // Unlike addVertex, this leaves the cursor in place until the caller invokes endVertex.
        this.startVertex((float) x, (float) y, (float) z);
        return this;
    }

    @Override
    public VertexConsumer color(int r, int g, int b, int a) {
        return this.setColor(r, g, b, a);
    }

    @Override
    public VertexConsumer uv(float u, float v) {
        return this.setUv(u, v);
    }

    public VertexConsumer overlayCoords(int u, int v) {
        return this.setUv1(u, v);
    }

    public VertexConsumer uv2(int u, int v) {
        return this.setUv2(u, v);
    }

    @Override
    public VertexConsumer normal(float x, float y, float z) {
        return this.setNormal(x, y, z);
    }

    public void unsetDefaultColor() {

    }
}
