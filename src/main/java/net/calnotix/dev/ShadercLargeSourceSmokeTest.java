/*
 * Standalone entry point that compiles generated vertex shaders of 64, 128, 256 and 1024 KiB
 * through SPIRVUtils.compileShader and fails if any result has no bytecode. Each source is mostly
 * comment padding around a trivial main, so source size is the only thing that varies between
 * runs.
 */
package net.calnotix.dev;

import net.calnotix.vulkan.shader.SPIRVUtils;

public final class ShadercLargeSourceSmokeTest {
    private static final int[] SOURCE_SIZES = {
            64 << 10,
            128 << 10,
            256 << 10,
            1024 << 10
    };

    private ShadercLargeSourceSmokeTest() {
    }

    public static void main(String[] args) {
        for (int targetSize : SOURCE_SIZES) {
            String source = createLargeVertexShader(targetSize);
            // try-with-resources closes each SPIRV result before the next size is compiled.
            try (SPIRVUtils.SPIRV spirv = SPIRVUtils.compileShader(
                    "large_source_" + targetSize + ".vsh",
                    source,
                    SPIRVUtils.ShaderKind.VERTEX_SHADER)) {
                if (spirv.bytecode() == null || !spirv.bytecode().hasRemaining()) {
                    throw new IllegalStateException("Shaderc returned empty SPIR-V for " + targetSize + " byte source");
                }
            }
            System.out.println("compiled large shader source: target=" + targetSize + " actual=" + source.length());
        }
    }

    private static String createLargeVertexShader(int targetSize) {
        StringBuilder source = new StringBuilder(targetSize + 1024);
        source.append("#version 450\n");
        source.append("layout(location = 0) in vec3 vaPosition;\n");

        int line = 0;
        // Padding stops once the length reaches the target, so the final source exceeds it by up
        // to one padding line plus the closing main; the extra 1024 capacity covers that
        // overshoot.
        while (source.length() < targetSize) {
            source.append("// shaderc large source padding line ")
                    .append(line++)
                    .append(" abcdefghijklmnopqrstuvwxyz0123456789\n");
        }

        source.append("void main() {\n");
        source.append("    gl_Position = vec4(vaPosition, 1.0);\n");
        source.append("}\n");
        return source.toString();
    }
}
