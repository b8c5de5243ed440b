// Stand-in for Minecraft 1.20.1's net.minecraft.util.profiling.ProfilerFiller (the host, not rebuilt): only what CalnoTix calls (nothing but the type).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
