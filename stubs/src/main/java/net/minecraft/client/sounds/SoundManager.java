// Stand-in for Minecraft's sound manager (net.minecraft.client.sounds.SoundManager).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();

    public void play(SoundInstance sound) {
        soundEngine.play(sound);
    }

    public void stop(SoundInstance sound) {
        soundEngine.stop(sound);
    }

    /**
     * Takes no paused flag, unlike Minecraft's tick.
     */
    public void tick() {
        soundEngine.tick();
    }
}
