// Stand-in for Fabric API's reload listener id (net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener).
package net.fabricmc.fabric.api.resource;

import net.minecraft.resources.Identifier;

public interface IdentifiableResourceReloadListener {
    Identifier getFabricId();
}
