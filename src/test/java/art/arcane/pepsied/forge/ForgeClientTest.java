/*
 * Drives a Forge-started client end to end: a played sound must appear as a HUD label, a bound key
 * must toggle the visualiser and report its state, and a hand-edited TOML config must take effect
 * after a resource reload. The static client and temporary config directory are created once in
 * start and shared by every test in the class, so key bindings and config edits made by one test
 * carry over to the tests run after it.
 */
package art.arcane.pepsied.forge;

import example.ExampleClient;
import example.ForgeStart;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawCall;
import com.mojang.blaze3d.platform.InputConstants;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ForgeClientTest {
    @TempDir
    static Path configDir;
    static Minecraft client;

    @BeforeAll
    static void start() throws Exception {
        client = ForgeStart.start(configDir);
    }

    /**
     * Returns the first text draw call in the frame whose text contains the fragment, so "Zombie"
     * also matches inside a longer label; it is empty when nothing matches.
     */
    private static Optional<DrawCall> label(GuiGraphicsExtractor frame, String text) {
        return frame.texts().stream().filter(call -> call.text().contains(text)).findFirst();
    }

    @Test
    void soundAheadIsDrawnByTheForgeHudLayerAndTheConfigFileIsWritten() throws Exception {
        ExampleClient.play(client, "minecraft:entity.zombie.ambient", "hostile", 0.0D, 65.6D, 6.0D, false);

        DrawCall zombie = label(ExampleClient.run(client, 6), "Zombie").orElseThrow();

        // The label passes only if it lies within 60 pixels across and 40 down of 240,135; on
        // failure the message prints the whole draw call.
        assertTrue(Math.abs(zombie.x() - 240) < 60 && Math.abs(zombie.y() - 135) < 40, zombie::toString);
        // The config file is looked for in the temporary directory handed to ForgeStart.start.
        assertTrue(Files.exists(configDir.resolve("subtitles_visualizer-client.toml")));
    }

    @Test
    void boundToggleKeyPressedAsKeyInputTogglesAndShowsItsStatus() throws Exception {
        // The mapping is bound to K first, because a key press only clicks mappings that are bound
        // to the pressed key.
        KeyMapping.find("key.subtitles_visualizer.toggle_enabled").setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_K));

        client.keyPress(GLFW.GLFW_KEY_K);
        assertTrue(label(client.renderFrame(), "SV disabled").isPresent());

        // The second press brings back the enabled state, which the shared client keeps for the
        // tests that run later.
        client.keyPress(GLFW.GLFW_KEY_K);
        assertTrue(label(client.renderFrame(), "SV enabled").isPresent());
    }

    @Test
    void resourceReloadTakesUpTheHandEditedConfig() throws Exception {
        ExampleClient.play(client, "minecraft:block.stone.break", "blocks", 2.0D, 65.0D, 5.0D, false);
        assertTrue(label(ExampleClient.run(client, 4), "Stone").isPresent());

        Path config = configDir.resolve("subtitles_visualizer-client.toml");
        // The regex runs without DOTALL, so it only rewrites a blocked_categories list written on
        // a single line; if the key is missing, the file stays unchanged and the final assertion
        // fails.
        Files.writeString(config, Files.readString(config).replaceAll("blocked_categories = \\[.*]", "blocked_categories = [\"blocks\"]"));
        // The edited file is only expected to take effect after this reload, and a wood sound in
        // the now-blocked "blocks" category must then draw no label.
        client.reloadResourcePacks();
        ExampleClient.play(client, "minecraft:block.wood.hit", "blocks", -2.0D, 65.0D, 5.0D, false);

        assertTrue(label(ExampleClient.run(client, 4), "Wood").isEmpty());
    }
}
