// Stand-in for Fabric API's reload listener registry (net.fabricmc.fabric.api.resource.ResourceManagerHelper).
package net.fabricmc.fabric.api.resource;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);

    private final List<IdentifiableResourceReloadListener> listeners = new CopyOnWriteArrayList<>();

    private ResourceManagerHelper() {
    }

    public static synchronized ResourceManagerHelper get(PackType type) {
        return HELPERS.computeIfAbsent(type, ignored -> new ResourceManagerHelper());
    }

    public void registerReloadListener(IdentifiableResourceReloadListener listener) {
        listeners.add(listener);
    }

    // Host side: a resource reload runs every registered listener.
    public void reload(ResourceManager resourceManager) {
        for (IdentifiableResourceReloadListener listener : listeners) {
            // Listeners that are not SimpleSynchronousResourceReloadListener are passed over here.
            // In Fabric API, every registered listener takes part in a reload.
            if (listener instanceof SimpleSynchronousResourceReloadListener synchronous) {
                synchronous.onResourceManagerReload(resourceManager);
            }
        }
    }
}
