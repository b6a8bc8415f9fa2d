// Stand-in for Minecraft's GUI draw recorder (net.minecraft.client.gui.GuiGraphicsExtractor): records every
// fill, text and blit call of a frame so that it can be printed and checked.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    public record DrawCall(String kind, String text, int x, int y, int right, int bottom, int color) {
        @Override
        public String toString() {
            return switch (kind) {
                case "text" -> String.format("text  %4d,%-4d #%08x \"%s\"", x, y, color, text);
                case "fill" -> String.format("fill  %4d,%-4d to %d,%d #%08x", x, y, right, bottom, color);
                default -> String.format("%-5s %4d,%-4d to %d,%d %s", kind, x, y, right, bottom, text);
            };
        }
    }

    private final List<DrawCall> calls = new ArrayList<>();

    public List<DrawCall> calls() {
        return calls;
    }

    public List<DrawCall> texts() {
        return calls.stream().filter(call -> call.kind().equals("text")).toList();
    }

    public void fill(int left, int top, int right, int bottom, int color) {
        calls.add(new DrawCall("fill", null, left, top, right, bottom, color));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        // The shadow flag is ignored and nothing is drawn, whereas the real call draws the string,
        // with a drop shadow when the flag is set.
        calls.add(new DrawCall("text", text, x, y, x + font.width(text), y + font.lineHeight, color));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.text(), x, y, color, shadow);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        // The pipeline and texture size go unused here, though the real call needs them to map u
        // and v onto the texture.
        calls.add(new DrawCall("blit", texture + " uv " + (int) u + "," + (int) v, x, y, x + width, y + height, -1));
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        calls.add(new DrawCall("tooltip", text.getString(), x, y, x, y, -1));
    }

    // Forge's tooltip call (the item stack is for item tooltips; the screens pass the empty stack).
    public void renderComponentTooltip(Font font, List<? extends FormattedText> lines, int x, int y, ItemStack stack) {
        String text = lines.stream().map(FormattedText::getString).collect(Collectors.joining("\n"));
        calls.add(new DrawCall("tooltip", text, x, y, x, y, -1));
    }
}
