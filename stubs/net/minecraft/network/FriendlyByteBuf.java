// Stand-in for Minecraft 1.20.1's net.minecraft.network.FriendlyByteBuf (the host, not rebuilt): only what CalnoTix uses.
package net.minecraft.network;

public class FriendlyByteBuf {
}
