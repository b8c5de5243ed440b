package net.calnotix.compat;

import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import net.calnotix.compat.create.CreateDynamicObjectContract;

/**
 * Reads the loading mod list, which exists already during mixin bootstrap. The list is fixed once
 * loading has begun, so the first successful snapshot is cached; probes call this every tick.
 */
public final class CompatModDetection {
    private static final String CREATE = "create";
    private static final String FLYWHEEL = "flywheel";
    private static final String CONNECTOR = "connector";
    private static final String INDIGO = "fabric_renderer_indigo";

    private static volatile CompatEnvironment cached;

    private CompatModDetection() {
    }

    /**
     * Never throws: a missing mod list, or any Throwable while reading it, yields a snapshot with
     * detectionFailed set, which is not cached.
     */
    public static CompatEnvironment snapshot() {
        CompatEnvironment environment = cached;
        if (environment != null) {
            return environment;
        }
        try {
            LoadingModList modList = FMLLoader.getLoadingModList();
            if (modList == null) {
                return failed();
            }
            Map<String, String> versions = new HashMap<>();
            for (ModInfo mod : modList.getMods()) {
                versions.put(mod.getModId(), mod.getVersion().toString());
            }
            String create = versions.get(CREATE);
            String flywheel = versions.get(FLYWHEEL);
            environment = new CompatEnvironment(
                    create != null, create, CreateDynamicObjectContract.TARGET_CREATE.equals(create),
                    flywheel != null, flywheel, CreateDynamicObjectContract.TARGET_FLYWHEEL.equals(flywheel),
                    versions.containsKey(CONNECTOR), versions.get(CONNECTOR),
                    versions.containsKey(INDIGO), versions.get(INDIGO),
                    false);
            cached = environment;
            return environment;
        } catch (Throwable throwable) {
            return failed();
        }
    }

    private static CompatEnvironment failed() {
        return new CompatEnvironment(false, null, false, false, null, false, false, null, false, null, true);
    }
}
