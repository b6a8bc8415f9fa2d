// Stand-in for Minecraft's laid-out text line (net.minecraft.util.FormattedCharSequence).
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
