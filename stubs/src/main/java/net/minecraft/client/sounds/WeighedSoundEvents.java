// Stand-in for Minecraft's sound event set (net.minecraft.client.sounds.WeighedSoundEvents): its subtitle.
package net.minecraft.client.sounds;

import net.minecraft.network.chat.Component;

public class WeighedSoundEvents {
    private final Component subtitle;

    public WeighedSoundEvents(Component subtitle) {
        this.subtitle = subtitle;
    }

    public Component getSubtitle() {
        return subtitle;
    }
}
