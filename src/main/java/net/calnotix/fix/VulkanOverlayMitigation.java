/*
 * On Windows, sets a fixed list of environment variables to "1" in the running process by calling
 * SetEnvironmentVariableW from kernel32 directly, then logs a warning naming any listed modules
 * that are already loaded. applyEarly is the only entry point, and it returns at once on other
 * platforms. Each variable is set on its own, so a failure is logged and the remaining ones are
 * still tried. The module check only reports and changes nothing.
 */
package net.calnotix.fix;

import net.calnotix.Initializer;

import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.Platform;
import org.lwjgl.system.windows.WinBase;

import static org.lwjgl.system.MemoryUtil.NULL;
import static org.lwjgl.system.MemoryUtil.memAddress;

public final class VulkanOverlayMitigation {
    /**
     * Each name gets the value from getEnvironmentValue, which is "1" for all of them.
     */
    private static final String[] VULKAN_HOOK_DISABLE_ENV = {
            "DISABLE_VULKAN_OW_OBS_CAPTURE",
            "DISABLE_VULKAN_OW_OVERLAY_LAYER",
            "DISABLE_VULKAN_OBS_CAPTURE"
    };

    /**
     * A non-NULL handle from GetModuleHandle for one of these file names means that module is
     * already mapped into this process.
     */
    private static final String[] KNOWN_HOOK_MODULES = {
            "graphics-hook64.dll",
            "ow-graphics-hook64.dll",
            "ow-graphics-vulkan.dll",
            "owclient.dll",
            "nvspcap64.dll"
    };

    private VulkanOverlayMitigation() {
    }

    /**
     * A variable set here is only seen by code that reads the environment after this call returns.
     */
    public static void applyEarly() {
        if (Platform.get() != Platform.WINDOWS) {
            return;
        }

        for (String name : VULKAN_HOOK_DISABLE_ENV) {
            setEnvironmentVariable(name, getEnvironmentValue(name));
        }

        warnIfKnownHooksAreAlreadyLoaded();
    }

    private static String getEnvironmentValue(String name) {
        return "1";
    }

    /**
     * Java can only read the process environment, so the Win32 setter is resolved and called
     * through a raw function pointer.
     */
    private static void setEnvironmentVariable(String name, String value) {
        long kernel32 = WinBase.GetModuleHandle("kernel32.dll");
        if (kernel32 == NULL) {
            kernel32 = WinBase.LoadLibrary("kernel32.dll");
        }

        long setEnvironmentVariable = WinBase.GetProcAddress(kernel32, "SetEnvironmentVariableW");
        if (setEnvironmentVariable == NULL) {
            Initializer.LOGGER.warn("Unable to locate SetEnvironmentVariableW while applying Vulkan overlay mitigation");
            return;
        }

        // The stack frame holds both null-terminated UTF-16 strings and frees them when the block
        // exits, after the native call has returned.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // SetEnvironmentVariableW(LPCWSTR, LPCWSTR) returns a BOOL, zero on failure
            int result = JNI.invokePPI(
                    memAddress(stack.UTF16(name)),
                    memAddress(stack.UTF16(value)),
                    setEnvironmentVariable
            );

            if (result == 0) {
                Initializer.LOGGER.warn("Unable to set {}={} for Vulkan overlay mitigation, Win32 error {}",
                        name,
                        value,
                        WinBase.getLastError());
            }
        }
    }

    private static void warnIfKnownHooksAreAlreadyLoaded() {
        StringBuilder loadedModules = new StringBuilder();

        for (String module : KNOWN_HOOK_MODULES) {
            if (WinBase.GetModuleHandle(module) != NULL) {
                // The separator goes only before the second and later names, so two hits give
                // "a.dll, b.dll".
                if (!loadedModules.isEmpty()) {
                    loadedModules.append(", ");
                }
                loadedModules.append(module);
            }
        }

        // An empty builder means no listed module was found, and nothing is logged.
        if (!loadedModules.isEmpty()) {
            Initializer.LOGGER.warn("Detected injected graphics hook module(s): {}. Vulkan initialization will continue with the injected module present; this is diagnostic information only.",
                    loadedModules);
        }
    }
}
