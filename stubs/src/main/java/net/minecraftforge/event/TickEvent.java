// Stand-in for Forge's tick events (net.minecraftforge.event.TickEvent): the end of a client tick.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class TickEvent {
    private TickEvent() {
    }

    public abstract static class ClientTickEvent extends TickEvent {
        private ClientTickEvent() {
        }

        public static final class Post extends ClientTickEvent {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }
}
