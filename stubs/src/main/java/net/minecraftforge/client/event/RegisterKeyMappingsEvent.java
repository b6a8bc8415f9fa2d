// Stand-in for Forge's key mapping registration event (net.minecraftforge.client.event.RegisterKeyMappingsEvent).
// The stand-in client knows each KeyMapping from its construction, so registering has nothing more to do.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterKeyMappingsEvent {
    public static final EventBus<RegisterKeyMappingsEvent> BUS = EventBus.create(RegisterKeyMappingsEvent.class);

    public void register(KeyMapping key) {
    }
}
