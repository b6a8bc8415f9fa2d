// Stand-in for Forge's client reload listener registration event
// (net.minecraftforge.client.event.RegisterClientReloadListenersEvent): listeners join the client's resource reload.
package net.minecraftforge.client.event;

import java.util.List;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterClientReloadListenersEvent {
    public static final EventBus<RegisterClientReloadListenersEvent> BUS = EventBus.create(RegisterClientReloadListenersEvent.class);

    private final List<PreparableReloadListener> reloadListeners;

    public RegisterClientReloadListenersEvent(List<PreparableReloadListener> reloadListeners) {
        this.reloadListeners = reloadListeners;
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        reloadListeners.add(listener);
    }
}
