/*
 * Keeps only the most recently registered sound listener, replacing any earlier one, and forwards
 * each observed sound to it; observations fired before any registration are dropped.
 */
package art.arcane.pepsied.platform;

import art.arcane.pepsied.model.SoundObservation;

import java.util.concurrent.atomic.AtomicReference;

public final class RetainedPlatformSoundHooks implements PlatformSoundHooks {
    private final AtomicReference<SoundListener> listener = new AtomicReference<>();

    @Override
    public void registerSoundListener(SoundListener listener) {
        this.listener.set(listener);
    }

    public SoundListener listener() {
        return this.listener.get();
    }

    public void fireSoundObserved(SoundObservation observation) {
        SoundListener current = listener();
        if (current != null) {
            current.onSoundObserved(observation);
        }
    }
}
