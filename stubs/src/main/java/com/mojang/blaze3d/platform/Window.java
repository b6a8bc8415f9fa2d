// Stand-in for Minecraft's window (com.mojang.blaze3d.platform.Window): the GUI-scaled size only.
package com.mojang.blaze3d.platform;

public class Window {
    private final int guiScaledWidth;
    private final int guiScaledHeight;

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    /**
     * The size is fixed when the stub is built; Minecraft's follows resizing and the GUI scale.
     */
    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
