// Stand-in for Minecraft's client (net.minecraft.client.Minecraft): holds the window, options, font,
// camera, player, level, sound manager and screen, and drives ticks and frames for the loaders' hooks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    private final Window window;
    private final SoundManager soundManager = new SoundManager();
    private final DeltaTracker deltaTracker = runsNormally -> 1.0F;

    public Minecraft(int guiScaledWidth, int guiScaledHeight) {
        this.window = new Window(guiScaledWidth, guiScaledHeight);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    // Host side: one client tick (20 a second in the game).
    public void tick() {
        if (screen != null) {
            screen.tick();
        }
        soundManager.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    // Host side: one frame; returns what was drawn.
    public GuiGraphicsExtractor renderFrame() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        if (player != null) {
            gameRenderer.getMainCamera().setup(player);
        }
        HudElementRegistry.extractAll(graphics, deltaTracker);
        if (screen != null) {
            screen.extractRenderState(graphics, -1, -1, deltaTracker.getGameTimeDeltaPartialTick(false));
        }
        return graphics;
    }

    // Host side: a command typed in chat; true when a client command took it.
    public boolean sendCommand(String command) {
        return ClientCommands.execute(this, command);
    }

    // Host side: a resource reload (F3+T).
    public void reloadResourcePacks() {
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(new ResourceManager() {
        });
    }
}
