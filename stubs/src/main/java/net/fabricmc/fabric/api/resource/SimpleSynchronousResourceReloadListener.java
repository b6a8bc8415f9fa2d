// Stand-in for Fabric API's synchronous reload listener (net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener).
package net.fabricmc.fabric.api.resource;

import net.minecraft.server.packs.resources.ResourceManager;

public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
