// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.FormattedText (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
