// Stand-in for Minecraft's key event (net.minecraft.client.input.KeyEvent): a GLFW key, scancode and modifiers.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
