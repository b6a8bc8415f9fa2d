// Stand-in for Minecraft's text box (net.minecraft.client.gui.components.EditBox).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        String limited = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (!limited.equals(this.value)) {
            this.value = limited;
            if (responder != null) {
                responder.accept(limited);
            }
        }
    }

    // Host side: a typed character, or backspace as '\b'.
    public void charTyped(char character) {
        if (character == '\b') {
            setValue(value.isEmpty() ? value : value.substring(0, value.length() - 1));
        } else if (value.length() < maxLength) {
            setValue(value + character);
        }
    }

    @Override
    public void onClick(MouseButtonEvent event) {
        setFocused(true);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        // No cursor, selection or hint text is drawn, unlike the real text box.
        graphics.text(font, font.plainSubstrByWidth(value, width - 8), x + 4, y + (height - 8) / 2, 0xFFE0E0E0, true);
    }
}
