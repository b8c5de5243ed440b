// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.LevelStorageSource (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.world.level.validation.ContentValidationException;

/**
 * validateAndCreateAccess checks nothing and locks nothing, and close does nothing, unlike
 * Minecraft, which locks the save folder while access is open.
 */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public boolean levelExists(String saveName) {
        return Files.isDirectory(this.baseDir.resolve(saveName));
    }

    public LevelStorageSource.LevelStorageAccess validateAndCreateAccess(String saveName) throws IOException, ContentValidationException {
        return new LevelStorageSource.LevelStorageAccess(saveName);
    }

    public class LevelStorageAccess implements AutoCloseable {
        final String levelId;

        LevelStorageAccess(String levelId) {
            this.levelId = levelId;
        }

        @Override
        public void close() throws IOException {
        }
    }
}
