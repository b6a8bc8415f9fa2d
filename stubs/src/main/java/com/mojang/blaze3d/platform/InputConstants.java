// Stand-in for Minecraft's input constants (com.mojang.blaze3d.platform.InputConstants).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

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
            return value == -1 ? "key.keyboard.unknown" : "key." + type.name().toLowerCase() + "." + value;
        }
    }
}
