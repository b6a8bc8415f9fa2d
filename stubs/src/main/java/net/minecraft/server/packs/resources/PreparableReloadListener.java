// Stand-in for Minecraft's resource reload listener (net.minecraft.server.packs.resources.PreparableReloadListener):
// a listener prepares in the background, waits at the barrier for the others, then applies on the game thread.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager resourceManager,
                                   Executor backgroundExecutor, Executor gameExecutor);

    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T preparedValue);
    }
}
