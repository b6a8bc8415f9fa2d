// Stand-in for Minecraft's pack types (net.minecraft.server.packs.PackType).
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES,
    SERVER_DATA
}
