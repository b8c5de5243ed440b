// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.shader.SPIRVUtils (not rebuilt): only what CalnoTix calls.
// Compiles GLSL to SPIR-V for real through shaderc (lwjgl-shaderc).
package net.calnotix.vulkan.shader;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.util.shaderc.Shaderc.*;

public class SPIRVUtils {
    public enum ShaderKind {
        VERTEX_SHADER(shaderc_glsl_vertex_shader),
        FRAGMENT_SHADER(shaderc_glsl_fragment_shader),
        COMPUTE_SHADER(shaderc_glsl_compute_shader);

        final int kind;

        ShaderKind(int kind) {
            this.kind = kind;
        }
    }

    /** Throws with shaderc's error message when compilation fails. */
    public static SPIRV compileShader(String filename, String source, ShaderKind kind) {
        long compiler = shaderc_compiler_initialize();
        long options = shaderc_compile_options_initialize();
        // The source goes through heap buffers: LWJGL's CharSequence overload encodes it on the
        // thread's MemoryStack, which a large source overflows.
        ByteBuffer sourceText = MemoryUtil.memUTF8(source, false);
        ByteBuffer inputName = MemoryUtil.memUTF8(filename);
        ByteBuffer entryPoint = MemoryUtil.memUTF8("main");
        try {
            shaderc_compile_options_set_target_env(options, shaderc_target_env_vulkan, shaderc_env_version_vulkan_1_2);
            long result = shaderc_compile_into_spv(compiler, sourceText, kind.kind, inputName, entryPoint, options);
            if (shaderc_result_get_compilation_status(result) != shaderc_compilation_status_success) {
                String message = shaderc_result_get_error_message(result);
                shaderc_result_release(result);
                throw new RuntimeException("Failed to compile shader " + filename + ": " + message);
            }
            return new SPIRV(result, shaderc_result_get_bytes(result));
        } finally {
            MemoryUtil.memFree(sourceText);
            MemoryUtil.memFree(inputName);
            MemoryUtil.memFree(entryPoint);
            shaderc_compile_options_release(options);
            shaderc_compiler_release(compiler);
        }
    }

    /** Compiled SPIR-V, valid until freed. */
    public static final class SPIRV implements AutoCloseable {
        private final long result;
        private ByteBuffer bytecode;

        SPIRV(long result, ByteBuffer bytecode) {
            this.result = result;
            this.bytecode = bytecode;
        }

        public ByteBuffer bytecode() {
            return this.bytecode;
        }

        public void free() {
            if (this.bytecode == null) return;
            shaderc_result_release(this.result);
            this.bytecode = null;
        }

        @Override
        public void close() {
            free();
        }
    }
}
