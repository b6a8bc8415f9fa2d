// Stand-in for Minecraft's chat component (net.minecraft.network.chat.Component), a class here so that
// reflection finds getString() and getContents().
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Holds no style or siblings, so getString is only the contents' text, unlike Minecraft's, which
 * appends siblings.
 */
public class Component implements FormattedText {
    private final ComponentContents contents;

    private Component(ComponentContents contents) {
        this.contents = contents;
    }

    public static Component literal(String text) {
        return new Component(new PlainTextContents(text));
    }

    public static Component translatable(String key) {
        return new Component(new TranslatableContents(key, null));
    }

    public static Component translatableWithFallback(String key, String fallback) {
        return new Component(new TranslatableContents(key, fallback));
    }

    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public String getString() {
        return contents.text();
    }

    @Override
    public String toString() {
        return getString();
    }
}
