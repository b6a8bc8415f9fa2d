/*
 * Binds the mod's key mappings to keys, presses them through the client and checks the status text
 * each press draws. It then edits the config file by hand and checks that a resource reload
 * applies the edit. Both tests share one client, and JUnit does not fix their order. The key test
 * leaves the mod enabled with the edge, text and debug modes on, which the other test may run
 * under.
 */
package art.arcane.pepsied.fabric;

import com.mojang.blaze3d.platform.InputConstants;
import example.ExampleClient;
import example.FabricStart;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FabricKeysAndReloadTest {
    @TempDir
    static Path configDir;
    static Minecraft client;

    @BeforeAll
    static void start() throws Exception {
        client = FabricStart.start(configDir);
    }

    /**
     * Mappings are found by the name key.subtitles_visualizer.<action>. A rebinding lasts for the
     * rest of the shared client's life.
     */
    private static InputConstants.Key bind(String action, int keyCode) {
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(keyCode);
        KeyMapping.find("key.subtitles_visualizer." + action).setKey(key);
        return key;
    }

    /**
     * One tick after the press lets the client handle it, so the returned frame shows the result.
     */
    private static GuiGraphicsExtractor press(InputConstants.Key key) throws InterruptedException {
        client.keyPress(key.value());
        return ExampleClient.run(client, 1);
    }

    /**
     * Exact match, unlike the substring check used for the cow label in the reload test.
     */
    private static boolean drawn(GuiGraphicsExtractor frame, String text) {
        return frame.texts().stream().anyMatch(call -> call.text().equals(text));
    }

    @Test
    void eachToggleKeyShowsItsStatusAndTwoBindingsOnOneKeyDoNothing() throws Exception {
        InputConstants.Key shared = bind("toggle_enabled", GLFW.GLFW_KEY_J);
        bind("toggle_edge_mode", GLFW.GLFW_KEY_J);
        // With two actions on J, a press draws no status line starting "SV ", so neither action
        // runs.
        assertFalse(press(shared).texts().stream().anyMatch(call -> call.text().startsWith("SV ")));

        // Moving toggle_enabled to K leaves J with one action only; the first K press turns the
        // mod off.
        assertTrue(drawn(press(bind("toggle_enabled", GLFW.GLFW_KEY_K)), "SV disabled"));
        ExampleClient.play(client, "minecraft:entity.zombie.ambient", "hostile", 0.0D, 65.6D, 6.0D, false);
        // While the mod is disabled, a sound ahead gets no marker.
        assertFalse(drawn(ExampleClient.run(client, 3), "Zombie"));
        assertTrue(drawn(press(bind("toggle_enabled", GLFW.GLFW_KEY_K)), "SV enabled"));
        assertTrue(drawn(press(bind("toggle_edge_mode", GLFW.GLFW_KEY_L)), "SV edge-only mode: on"));
        assertTrue(drawn(press(bind("toggle_text_mode", GLFW.GLFW_KEY_M)), "SV text-only mode: on"));
        GuiGraphicsExtractor debug = press(bind("toggle_debug_overlay", GLFW.GLFW_KEY_N));
        // Turning the debug overlay on draws both its status line and the panel title in the same
        // frame.
        assertTrue(drawn(debug, "SV debug overlay: on") && drawn(debug, "SV debug"));
    }

    @Test
    void resourceReloadAppliesAHandEditedConfig() throws Exception {
        Path config = configDir.resolve("subtitles_visualizer-client.toml");
        // Puts "neutral" at the head of the existing blocked_categories list and keeps the other
        // entries.
        Files.writeString(config, Files.readString(config).replace("blocked_categories = [", "blocked_categories = [\"neutral\", "));

        // The reload makes the mod read the file again. The neutral cow sound must then be
        // filtered while the hostile creeper is still drawn.
        client.reloadResourcePacks();
        ExampleClient.play(client, "minecraft:entity.cow.ambient", "neutral", 1.0D, 65.0D, 6.0D, false);
        ExampleClient.play(client, "minecraft:entity.creeper.primed", "hostile", -1.0D, 65.0D, 6.0D, false);

        GuiGraphicsExtractor frame = ExampleClient.run(client, 4);
        assertTrue(drawn(frame, "Creeper"), frame.calls()::toString);
        // Matched by substring, so a prefixed cow label also counts as drawn.
        assertFalse(frame.texts().stream().anyMatch(call -> call.text().contains("Cow")), frame.calls()::toString);
    }
}
