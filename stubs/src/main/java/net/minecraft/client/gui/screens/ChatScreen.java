// Stand-in for Minecraft 1.21.1's ChatScreen: the chat input screen (the HUD stays drawn under it).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
    }
}
