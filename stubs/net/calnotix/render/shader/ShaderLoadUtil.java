// Stand-in for the Vulkan renderer core's net.calnotix.render.shader.ShaderLoadUtil (not rebuilt): only what CalnoTix calls.
// Shader configs are read from the classpath; shaders are not compiled (nothing is drawn).
package net.calnotix.render.shader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.calnotix.vulkan.shader.Pipeline;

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

    public static void loadShaders(Pipeline.Builder builder, JsonObject config, String configName, String path) {
    }
}
