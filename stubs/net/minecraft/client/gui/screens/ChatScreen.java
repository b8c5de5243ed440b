// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.ChatScreen (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    protected final String initial;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }
}
