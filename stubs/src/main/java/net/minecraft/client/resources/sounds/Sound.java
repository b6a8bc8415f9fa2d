// Stand-in for Minecraft's resolved sound file entry (net.minecraft.client.resources.sounds.Sound).
package net.minecraft.client.resources.sounds;

public class Sound {
    private final int attenuationDistance;

    public Sound(int attenuationDistance) {
        this.attenuationDistance = attenuationDistance;
    }

    public int getAttenuationDistance() {
        return attenuationDistance;
    }
}
