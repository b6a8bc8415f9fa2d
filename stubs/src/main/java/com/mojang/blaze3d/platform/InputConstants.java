// Stand-in for Minecraft's input constants (com.mojang.blaze3d.platform.InputConstants).
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    private InputConstants() {
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {
        public String getName() {
            // This stub names keys by type and raw code, unlike Minecraft, which uses names such
            // as key.keyboard.k.
            return value == GLFW.GLFW_KEY_UNKNOWN ? "key.keyboard.unknown" : "key." + type.name().toLowerCase() + "." + value;
        }
    }
}
