// Stand-in for the Vulkan renderer core's net.calnotix.render.shader.ShaderLoadUtil (not rebuilt): only what CalnoTix calls.
// Shader configs and their sources are read from the classpath; the sources are compiled for real
// through SPIRVUtils, though no shader module is made (nothing is drawn).
package net.calnotix.render.shader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.calnotix.vulkan.shader.Pipeline;
import net.calnotix.vulkan.shader.SPIRVUtils;

public class ShaderLoadUtil {
    public static final String SHADERS_PATH = "/assets/calnotix/shaders/";

    public static String resolveShaderPath(String root) {
        return SHADERS_PATH + root + "/";
    }

    /** The config's JSON, or null when there is none. */
    public static JsonObject getJsonConfig(String path, String configName) {
        try (InputStream stream = ShaderLoadUtil.class.getResourceAsStream(path + configName + "/" + configName + ".json")) {
            return stream == null ? null
                    : JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Compiles the config's sources, <configName>.vsh and .fsh beside it, so that a source that
     * does not compile fails the pipeline's creation. The core's own configs are not shipped here:
     * with no config there is nothing to compile.
     */
    public static void loadShaders(Pipeline.Builder builder, JsonObject config, String configName, String path) {
        if (config == null) return;
        String file = path + configName + "/" + configName;
        SPIRVUtils.compileShader(configName + ".vsh", readSource(file + ".vsh"), SPIRVUtils.ShaderKind.VERTEX_SHADER).free();
        SPIRVUtils.compileShader(configName + ".fsh", readSource(file + ".fsh"), SPIRVUtils.ShaderKind.FRAGMENT_SHADER).free();
    }

    private static String readSource(String file) {
        try (InputStream stream = ShaderLoadUtil.class.getResourceAsStream(file)) {
            if (stream == null) throw new IllegalStateException("Missing shader source " + file);
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
