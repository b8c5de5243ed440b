/*
 * Forge constructs this class as the mod. The constructor loads the config from the config folder
 * and registers the menu registry and the extension bootstrap listeners on the mod bus. It then
 * walks every loaded mod, recording this mod's version and registering any extension that the mod
 * names in its properties. Only after that loop does ExtensionBootstrap.initialize run. If no mod
 * carries MOD_ID, the version stays "unknown".
 */
package net.calnotix;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import net.calnotix.api.extension.BasicExtensionMetadata;
import net.calnotix.api.extension.VulkanExtension;
import net.calnotix.config.Config;
import net.calnotix.internal.extension.ExtensionBootstrap;
import net.calnotix.internal.extension.ExtensionManagerImpl;
import net.calnotix.registry.CalnoTixMenus;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Forge's entry point. Extensions are registered and initialized here, at mod construction, so
 * their device requirements are in before the renderer creates the Vulkan device.
 */
@Mod(Initializer.MOD_ID)
public class Initializer {
    public static final String MOD_ID = "calnotix";
    /** A mod names its VulkanExtension class and the API version it needs in its [modproperties.<modid>]. */
    private static final String EXTENSION_PROPERTY = "calnotixExtension";
    /**
     * A mod that omits this property still registers; String.valueOf turns the missing value into
     * the text "null".
     */
    private static final String API_VERSION_PROPERTY = "calnotixApi";

    public static final Logger LOGGER = LogManager.getLogger("CalnoTix");

    /**
     * Holds a default Config until the constructor replaces it with the loaded one; code that
     * reads it earlier sees the defaults.
     */
    public static Config CONFIG = new Config();

    private static String version = "unknown";

    public Initializer() throws IOException {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        Path configDirectory = FMLPaths.CONFIGDIR.get();
        // An IOException from loading is not caught and propagates out of construction.
        CONFIG = Config.load(configDirectory.resolve(Config.FILE_NAME));

        CalnoTixMenus.REGISTRY.register(modEventBus);
        ExtensionBootstrap.registerModBusListeners(modEventBus);
        for (ModInfo mod : FMLLoader.getLoadingModList().getMods()) {
            if (MOD_ID.equals(mod.getModId())) {
                version = mod.getVersion().toString();
            }
            // Runs for every mod, including this one; mods without the extension property return
            // at once.
            registerExtension(mod);
        }
        // Runs after the loop, so every extension is registered before initialization.
        ExtensionBootstrap.initialize(configDirectory);
        LOGGER.info("CalnoTix {} constructed", version);
    }

    public static String getVersion() {
        return version;
    }

    /** A mod whose extension class can't be created is logged and skipped; the others still load. */
    private static void registerExtension(ModInfo mod) {
        Map<String, Object> properties = mod.getModProperties();
        Object extensionClass = properties.get(EXTENSION_PROPERTY);
        if (extensionClass == null) {
            return;
        }
        try {
            // A missing class or constructor raises a ReflectiveOperationException, and a class
            // that is not a VulkanExtension raises a ClassCastException; both are caught below.
            VulkanExtension extension = (VulkanExtension) Class.forName(extensionClass.toString())
                    .getDeclaredConstructor().newInstance();
            // Only a true result is logged; a false result from the manager is passed over here
            // without a message.
            if (ExtensionManagerImpl.INSTANCE.register(new BasicExtensionMetadata(mod.getModId(), mod.getDisplayName(),
                    mod.getVersion().toString(), String.valueOf(properties.get(API_VERSION_PROPERTY))), extension)) {
                LOGGER.info("Registered extension {} of mod {}", extensionClass, mod.getModId());
            }
        } catch (ReflectiveOperationException | ClassCastException | IllegalArgumentException e) {
            LOGGER.error("Extension {} of mod {} could not be registered", extensionClass, mod.getModId(), e);
        }
    }
}
