/*
 * Collects reload listeners and runs each in registration order when fired; the copy-on-write list
 * lets listeners register during a fire without affecting that pass.
 */
package art.arcane.pepsied.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RetainedPlatformResourceHooks implements PlatformResourceHooks {
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void registerReloadListener(Runnable listener) {
        listeners.add(listener);
    }

    public void fireReloadListeners() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
