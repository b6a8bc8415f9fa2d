// Stand-in for Forge's HUD layer (net.minecraftforge.client.gui.overlay.ForgeLayer).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface ForgeLayer {
    void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}
