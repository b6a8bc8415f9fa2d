// Stand-in for Minecraft's client options (net.minecraft.client.Options): the field of view and the key
// mappings that the loader registered.
package net.minecraft.client;

public class Options {
    public final OptionInstance<Integer> fov = new OptionInstance<>(70);
    public KeyMapping[] keyMappings = new KeyMapping[0];
}
