// Stand-in for Minecraft's sound engine (net.minecraft.client.sounds.SoundEngine): keeps the playing sounds
// and tells its listeners of each sound it plays. A sound that does not loop ends after two seconds.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;

public class SoundEngine {
    private static final int PLAY_TICKS = 40;

    private final List<SoundEventListener> listeners = new ArrayList<>();
    private final Map<SoundInstance, Integer> sources = new LinkedHashMap<>();

    public void addEventListener(SoundEventListener listener) {
        listeners.add(listener);
    }

    public void play(SoundInstance sound) {
        sources.put(sound, 0);
        // Vanilla subtitle keys follow the sound id: minecraft:entity.zombie.ambient -> subtitles.entity.zombie.ambient
        WeighedSoundEvents soundSet = new WeighedSoundEvents(Component.translatable("subtitles." + sound.getLocation().path()));
        float range = sound instanceof AbstractSoundInstance positioned ? positioned.getSound().getAttenuationDistance() : 16.0F;
        for (SoundEventListener listener : List.copyOf(listeners)) {
            listener.onPlaySound(sound, soundSet, range);
        }
    }

    public void stop(SoundInstance sound) {
        sources.remove(sound);
    }

    public void tick() {
        sources.replaceAll((sound, ticks) -> ticks + 1);
        sources.entrySet().removeIf(entry -> !entry.getKey().isLooping() && entry.getValue() >= PLAY_TICKS);
    }
}
