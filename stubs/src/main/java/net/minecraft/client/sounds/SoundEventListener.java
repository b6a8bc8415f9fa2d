// Stand-in for Minecraft's sound listener (net.minecraft.client.sounds.SoundEventListener).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public interface SoundEventListener {
    void onPlaySound(SoundInstance sound, WeighedSoundEvents soundSet, float range);
}
