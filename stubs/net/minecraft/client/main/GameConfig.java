// Stand-in for Minecraft 1.20.1's net.minecraft.client.main.GameConfig (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.main;

public class GameConfig {
}
