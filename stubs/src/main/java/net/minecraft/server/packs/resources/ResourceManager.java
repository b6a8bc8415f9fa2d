// Stand-in for Minecraft's resource manager (net.minecraft.server.packs.resources.ResourceManager).
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
