// Stand-in for Forge's layered HUD (net.minecraftforge.client.gui.overlay.ForgeLayeredDraw): named layers drawn
// bottom to top. It starts with vanilla's subtitle overlay (which draws nothing here).
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class ForgeLayeredDraw {
    public static final Identifier SUBTITLE_OVERLAY = Identifier.fromNamespaceAndPath("minecraft", "subtitle_overlay");

    private final List<Identifier> names = new ArrayList<>(List.of(SUBTITLE_OVERLAY));
    private final List<ForgeLayer> layers = new ArrayList<>(List.of((graphics, deltaTracker) -> {
    }));

    public void addAbove(Identifier name, Identifier other, ForgeLayer layer) {
        int index = names.indexOf(other);
        if (index < 0) {
            throw new IllegalArgumentException("No HUD layer " + other);
        }
        names.add(index + 1, name);
        layers.add(index + 1, layer);
    }

    // Host side: the client draws every layer in each frame.
    public void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (ForgeLayer layer : List.copyOf(layers)) {
            layer.extract(graphics, deltaTracker);
        }
    }
}
