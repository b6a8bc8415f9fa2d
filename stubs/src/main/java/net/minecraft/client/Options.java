// Stand-in for Minecraft's client options (net.minecraft.client.Options): the field of view and the subtitles switch.
package net.minecraft.client;

public class Options {
    public final OptionInstance<Integer> fov = new OptionInstance<>(70);
    public final OptionInstance<Boolean> showSubtitles = new OptionInstance<>(false);
}
