// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.shaders.Uniform (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

public class Uniform implements AutoCloseable {
    private final String name;
    private final int type;
    private final IntBuffer intValues;
    private final FloatBuffer floatValues;

    /**
     * Takes no parent shader, unlike Minecraft's constructor, which also needs one.
     */
    public Uniform(String name, int type, int count) {
        this.name = name;
        this.type = type;
        if (type <= 3) {
            this.intValues = MemoryUtil.memAllocInt(count);
            this.floatValues = null;
        } else {
            this.intValues = null;
            this.floatValues = MemoryUtil.memAllocFloat(count);
        }
    }

    public String getName() {
        return this.name;
    }

    public int getType() {
        return this.type;
    }

    public IntBuffer getIntBuffer() {
        return this.intValues;
    }

    public FloatBuffer getFloatBuffer() {
        return this.floatValues;
    }

    /**
     * The setters here only write the buffers; Minecraft's also mark the uniform dirty so the new
     * values are uploaded.
     */
    public void set(float x) {
        this.floatValues.position(0);
        this.floatValues.put(0, x);
    }

    public void set(float x, float y) {
        this.floatValues.position(0);
        this.floatValues.put(0, x);
        this.floatValues.put(1, y);
    }

    public void set(int x) {
        this.intValues.position(0);
        this.intValues.put(0, x);
    }

    public void set(int x, int y) {
        this.intValues.position(0);
        this.intValues.put(0, x);
        this.intValues.put(1, y);
    }

    public void set(float[] values) {
        this.floatValues.position(0);
        this.floatValues.put(values);
        this.floatValues.position(0);
    }

    public void set(Matrix4f matrix) {
        this.floatValues.position(0);
        matrix.get(this.floatValues);
    }

    public void set(Matrix3f matrix) {
        this.floatValues.position(0);
        matrix.get(this.floatValues);
    }

    @Override
    public void close() {
        MemoryUtil.memFree(this.intValues);
        MemoryUtil.memFree(this.floatValues);
    }
}
