// Stand-in for Minecraft's client (net.minecraft.client.Minecraft): holds the window, options, font,
// camera, player, level, sound manager and screen, and drives ticks and frames for the loaders' hooks. For Forge it
// also holds what Forge's registration events fill: the HUD layers, the client commands and the reload listeners.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.event.TickEvent;
import org.lwjgl.glfw.GLFW;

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
    private final ForgeLayeredDraw forgeLayers = new ForgeLayeredDraw();
    private final CommandDispatcher<CommandSourceStack> forgeCommands = new CommandDispatcher<>();
    private final List<PreparableReloadListener> reloadListeners = new CopyOnWriteArrayList<>();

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
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
    }

    // Host side: one frame; returns what was drawn.
    public GuiGraphicsExtractor renderFrame() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        if (player != null) {
            gameRenderer.getMainCamera().setup(player);
        }
        HudElementRegistry.extractAll(graphics, deltaTracker);
        forgeLayers.extract(graphics, deltaTracker);
        if (screen != null) {
            screen.extractRenderState(graphics, -1, -1, deltaTracker.getGameTimeDeltaPartialTick(false));
        }
        return graphics;
    }

    // Host side: a command typed in chat; true when a client command took it.
    public boolean sendCommand(String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        if (forgeCommands.hasCommand(input.trim().split("\\s+")[0])) {
            forgeCommands.execute(input, new CommandSourceStack());
            return true;
        }
        return ClientCommands.execute(this, input);
    }

    // Host side: a key pressed on the keyboard clicks the key mappings bound to it and fires Forge's key input event.
    public void keyPress(int key) {
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(key));
        InputEvent.Key.BUS.post(new InputEvent.Key(new KeyEvent(key, 0, 0), GLFW.GLFW_PRESS));
    }

    // Host side: a resource reload (F3+T). The reload listeners all prepare, meet at the barrier, then apply;
    // here each runs in turn on the calling thread.
    public void reloadResourcePacks() {
        ResourceManager resourceManager = new ResourceManager() {
        };
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(resourceManager);
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T preparedValue) {
                return CompletableFuture.completedFuture(preparedValue);
            }
        };
        for (PreparableReloadListener listener : reloadListeners) {
            listener.reload(barrier, resourceManager, Runnable::run, Runnable::run).join();
        }
    }

    // Host side, for Forge's registration events: the HUD layers, client commands and reload listeners.
    public ForgeLayeredDraw forgeLayers() {
        return forgeLayers;
    }

    public CommandDispatcher<CommandSourceStack> forgeCommands() {
        return forgeCommands;
    }

    public List<PreparableReloadListener> reloadListeners() {
        return reloadListeners;
    }
}
