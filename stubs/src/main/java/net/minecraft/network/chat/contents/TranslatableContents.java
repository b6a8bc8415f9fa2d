// Stand-in for Minecraft's translatable contents (net.minecraft.network.chat.contents.TranslatableContents).
// No language is loaded: the text is the fallback when there is one, else the key.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;

    public TranslatableContents(String key, String fallback) {
        this.key = key;
        this.fallback = fallback;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    @Override
    public String text() {
        return fallback != null ? fallback : key;
    }
}
