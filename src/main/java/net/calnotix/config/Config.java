package net.calnotix.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import net.calnotix.Initializer;

/**
 * The mod's own settings, edited by the video settings screen and kept as JSON in Forge's config
 * folder.
 */
public class Config {
    public static final String FILE_NAME = "calnotix.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Ambient occlusion is on when above zero. */
    public int ambientOcclusion = 1;
    public boolean textureAnimations = true;

    private transient Path path;

    /** Reads the file, or keeps the defaults when there is none yet or it is empty or can't be read. */
    public static Config load(Path path) throws IOException {
        Config config = new Config();
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                Config read = GSON.fromJson(reader, Config.class);
                if (read == null) {
                    throw new JsonParseException("the file is empty");
                }
                config = read;
            } catch (IOException | JsonParseException exception) {
                Initializer.LOGGER.warn("CalnoTix config {} can't be read, keeping the defaults: {}", path, exception.toString());
            }
        }
        config.path = path;
        return config;
    }

    /** Writes the settings back to the file they were loaded from. */
    public void save() throws IOException {
        Files.createDirectories(path.getParent());
        try (Writer writer = Files.newBufferedWriter(path)) {
            GSON.toJson(this, writer);
        }
    }
}
