// Stand-in for Minecraft's chat screen (net.minecraft.client.gui.screens.ChatScreen): the screen the host opens
// when the player opens chat. The text it starts with is not kept here.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    public ChatScreen(String initial) {
        super(Component.literal("Chat"));
    }
}
