// Stand-in for Minecraft's client options (net.minecraft.client.Options): only the field of view.
package net.minecraft.client;

public class Options {
    public final OptionInstance<Integer> fov = new OptionInstance<>(70);
}
