// Stand-in for Forge's input events (net.minecraftforge.client.event.InputEvent): the keyboard key event.
package net.minecraftforge.client.event;

import net.minecraft.client.input.KeyEvent;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class InputEvent {
    private InputEvent() {
    }

    public static final class Key extends InputEvent {
        public static final EventBus<Key> BUS = EventBus.create(Key.class);

        private final KeyEvent info;
        private final int action;

        public Key(KeyEvent info, int action) {
            this.info = info;
            this.action = action;
        }

        public KeyEvent getInfo() {
            return info;
        }

        public int getKey() {
            return info.key();
        }

        public int getScanCode() {
            return info.scancode();
        }

        public int getAction() {
            return action;
        }
    }
}
