/*
 * Decides which of this mod's mixins the Mixin framework applies. onLoad runs once, before any
 * shouldApplyMixin call, and probes the mod loading list, a compat environment snapshot and the
 * bytecode of one class. It caches the answers in four boolean fields. shouldApplyMixin then only
 * reads those fields and, for one debug mixin, system properties, and applies every mixin it does
 * not name. The other plugin callbacks are empty or return null, so the plugin adds no mixins and
 * no refmap of its own.
 */
package net.calnotix.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.LoadingModList;
import net.calnotix.compat.CompatEnvironment;
import net.calnotix.compat.CompatModDetection;
import net.calnotix.compat.flywheel.FlywheelCompatAdapter;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public class MixinPlugin implements IMixinConfigPlugin {
    private static final String INDIGO_MOD_ID = "fabric_renderer_indigo";
    private static final String CONNECTOR_MOD_ID = "connector";
    private static final String FABRIC_REGISTRY_SYNC_MOD_ID = "fabric_registry_sync_v0";
    /**
     * Fully qualified mixin class names compared with equals against mixinClassName, so they must
     * match exactly, package included.
     */
    private static final String FRAPI_ITEM_RENDERER_MIXIN = "net.calnotix.mixin.render.frapi.ItemRendererM";
    private static final String RESOURCE_KEY_LOCATION_ALIAS_MIXIN =
            "net.calnotix.mixin.compatibility.sinytra.ResourceKeyLocationAliasMixin";
    private static final String FLYWHEEL_BACKEND_MANAGER_MIXIN =
            "net.calnotix.mixin.compatibility.FlywheelBackendManagerMixin";
    private static final String CREATE_KINETIC_RENDERER_MIXIN =
            "net.calnotix.mixin.compatibility.CreateKineticRendererM";
    /**
     * Internal slash-separated name, because classNeedsMethodAlias appends ".class" to it to build
     * a classpath resource path.
     */
    private static final String RESOURCE_KEY_CLASS = "net/minecraft/resources/ResourceKey";
    /**
     * JVM descriptor of a no-argument method returning ResourceLocation, compared verbatim against
     * each parsed method's desc.
     */
    private static final String RESOURCE_LOCATION_DESCRIPTOR = "()Lnet/minecraft/resources/ResourceLocation;";

    /**
     * These flags are written only in onLoad and read in shouldApplyMixin; they default to false,
     * so each gated mixin stays off unless onLoad sets its flag.
     */
    private boolean indigoLoaded;
    private boolean needsResourceKeyLocationAlias;
    private boolean supportedFlywheelLoaded;
    private boolean supportedCreateLoaded;

    @Override
    public void onLoad(String mixinPackage) {
        // isModLoaded turns any lookup failure into false, so a failed lookup looks the same as
        // Indigo being absent.
        this.indigoLoaded = isModLoaded(INDIGO_MOD_ID);
        CompatEnvironment environment = CompatModDetection.snapshot();
        // The same snapshot that drives the gating below is handed to FlywheelCompatAdapter.
        FlywheelCompatAdapter.observeEnvironment(environment);
        // A supported Flywheel version is not enough on its own: a failed detection also disables
        // the Flywheel mixin.
        this.supportedFlywheelLoaded = environment.flywheelVersionSupported() && !environment.detectionFailed();
        // Create's mixin also needs a supported Flywheel version, so a supported Create with an
        // unsupported Flywheel yields false.
        this.supportedCreateLoaded = environment.createVersionSupported()
                && environment.flywheelVersionSupported()
                && !environment.detectionFailed();
        // Because && short-circuits, the class bytes are read only when both mods are present; the
        // alias mixin is wanted only when ResourceKey lacks a method with that name and
        // descriptor.
        this.needsResourceKeyLocationAlias = isModLoaded(CONNECTOR_MOD_ID)
                && isModLoaded(FABRIC_REGISTRY_SYNC_MOD_ID)
                && classNeedsMethodAlias(RESOURCE_KEY_CLASS, "m_135782_", RESOURCE_LOCATION_DESCRIPTOR);
    }

    @Override
    public String getRefMapperConfig() {
        // Returning null keeps the refmap named in the mixin config.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // This debug mixin needs calnotix.devMode to be "true", ignoring case, and the sequence
        // kind to be exactly "gui_final"; every other combination returns false. It is checked
        // first, so no later rule affects it.
        if ("net.calnotix.mixin.screen.ForgeGuiAuditM".equals(mixinClassName)) {
            return Boolean.getBoolean("calnotix.devMode")
                    && "gui_final".equals(System.getProperty("calnotix.dev.debugCameraSequenceKind"));
        }

        // With Indigo present the FRAPI item renderer mixin is skipped; without Indigo it falls
        // through to the default true.
        if (this.indigoLoaded && FRAPI_ITEM_RENDERER_MIXIN.equals(mixinClassName)) {
            return false;
        }

        if (RESOURCE_KEY_LOCATION_ALIAS_MIXIN.equals(mixinClassName)) {
            return this.needsResourceKeyLocationAlias;
        }

        if (FLYWHEEL_BACKEND_MANAGER_MIXIN.equals(mixinClassName)) {
            return this.supportedFlywheelLoaded;
        }

        if (CREATE_KINETIC_RENDERER_MIXIN.equals(mixinClassName)) {
            return this.supportedCreateLoaded;
        }

        // Any mixin not named above, including the FRAPI one when Indigo is absent, is applied.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null means the plugin contributes no extra mixin classes beyond the config's list.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    /**
     * Tries FMLLoader's list, then the static LoadingModList.get() fallback, and returns false if
     * both are null. It matches by mod file id first, then scans every listed mod's id.
     */
    private static boolean isModLoaded(String modId) {
        try {
            LoadingModList loadingModList = net.minecraftforge.fml.loading.FMLLoader.getLoadingModList();
            if (loadingModList == null) {
                loadingModList = LoadingModList.get();
            }

            if (loadingModList == null) {
                return false;
            }

            if (loadingModList.getModFileById(modId) != null) {
                return true;
            }

            return loadingModList.getMods().stream().anyMatch(modInfo -> modId.equals(modInfo.getModId()));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the class file as a resource without loading the class, and returns true only when no
     * method matches both name and descriptor. A missing resource or an IOException returns false,
     * meaning no alias is needed. Example: if the class declares that method with
     * ()ResourceLocation, hasMethod is true and the result is false.
     */
    private static boolean classNeedsMethodAlias(String internalClassName, String methodName, String descriptor) {
        String resourceName = internalClassName + ".class";
        ClassLoader classLoader = MixinPlugin.class.getClassLoader();
        try (InputStream inputStream = classLoader.getResourceAsStream(resourceName)) {
            if (inputStream == null) {
                return false;
            }

            ClassNode classNode = new ClassNode();
            // Only the member declarations are needed, so method bodies, debug info and stack
            // frames are skipped when parsing.
            new ClassReader(inputStream).accept(classNode,
                    ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            boolean hasMethod = classNode.methods.stream().anyMatch(method ->
                    method.name.equals(methodName) && method.desc.equals(descriptor));
            return !hasMethod;
        } catch (IOException ignored) {
            return false;
        }
    }
}
