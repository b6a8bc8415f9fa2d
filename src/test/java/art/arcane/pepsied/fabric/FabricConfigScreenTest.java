/*
 * Drives the Fabric config screen through the client started by FabricStart. The /svconfig and
 * /subtitlesvisualizerconfig commands and the Mod Menu factory each open it, and card buttons
 * change the shown values. Save writes the TOML file and updates the running client's snapshot;
 * Escape and Cancel discard the edits. Both tests share one client and config directory started
 * once, and JUnit does not fix their order. The second test therefore records the file and the
 * running state as it finds them and checks only that they do not change.
 */
package art.arcane.pepsied.fabric;

import art.arcane.pepsied.SubtitlesVisualizer;
import art.arcane.pepsied.model.ConfigSnapshot;
import art.arcane.pepsied.model.RenderMode;
import com.terraformersmc.modmenu.api.ModMenuApi;
import example.FabricStart;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static art.arcane.pepsied.fabric.FabricScreenDriver.cardButton;
import static art.arcane.pepsied.fabric.FabricScreenDriver.click;
import static art.arcane.pepsied.fabric.FabricScreenDriver.openSection;
import static art.arcane.pepsied.fabric.FabricScreenDriver.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FabricConfigScreenTest {
    @TempDir
    static Path configDir;
    /**
     * The file the mod writes in the shared directory; it exists once start has run.
     */
    static Path configFile;
    static Minecraft client;

    @BeforeAll
    static void start() throws Exception {
        client = FabricStart.start(configDir);
        configFile = configDir.resolve("subtitles_visualizer-client.toml");
    }

    /**
     * The snapshot held by the running mod, read after Save to show that the client itself was
     * reloaded and not only the file.
     */
    private static ConfigSnapshot running() {
        return SubtitlesVisualizer.client().orElseThrow().configSnapshot();
    }

    @Test
    void svconfigTogglesEnabledCyclesRenderModeAndSaveWritesTheFileAndReloadsTheClient() throws Exception {
        assertTrue(client.sendCommand("/svconfig"));
        // The command only opens the screen on the following tick, so the screen is still null
        // here.
        assertNull(client.screen);
        client.tick();
        assertInstanceOf(SubtitlesVisualizerFabricConfigScreen.class, client.screen);

        // The click flips Enabled off: the card then shows Off and its button offers Turn On.
        click(client, cardButton(client, "Enabled"));
        assertTrue(texts(client).stream().anyMatch(text -> text.text().equals("Off")));
        assertEquals("Turn On", cardButton(client, "Enabled").getMessage().getString());
        // Default Render Mode is in the Rendering section, which openSection scrolls into view if
        // needed.
        openSection(client, "Rendering");
        click(client, cardButton(client, "Default Render Mode"));
        assertTrue(texts(client).stream().anyMatch(text -> text.text().equals("Edge Only")));
        click(client, "Save");

        assertNull(client.screen);
        String file = Files.readString(configFile);
        // enabled = false must sit directly under [general], separated by the platform line
        // separator.
        assertTrue(file.contains("[general]" + System.lineSeparator() + "enabled = false"), file);
        assertTrue(file.contains("default_render_mode = \"edge_only\""), file);
        assertEquals(false, running().enabled());
        assertEquals(RenderMode.EDGE_ONLY, running().defaultRenderMode());
    }

    @Test
    void longCommandAndModMenuOpenTheScreenAndEscapeOrCancelLeaveTheFileAsItWas() throws Exception {
        String before = Files.readString(configFile);
        boolean enabled = running().enabled();

        assertTrue(client.sendCommand("/subtitlesvisualizerconfig"));
        client.tick();
        click(client, cardButton(client, "Enabled"));
        // Escape after a change closes the screen without writing the file.
        client.screen.keyEscape();
        assertNull(client.screen);

        // A bare screen serves as the parent passed to Mod Menu, so Cancel can be shown to return
        // to it.
        Screen mods = new Screen(Component.literal("Mods")) {
        };
        client.setScreen(mods);
        // The modmenu entrypoint from fabric.mod.json is created fresh here, and its factory
        // builds the config screen with the given parent.
        ModMenuApi modMenu = (ModMenuApi) FabricStart.entrypoints("modmenu").get(0);
        client.setScreen(modMenu.getModConfigScreenFactory().create(mods));
        assertInstanceOf(SubtitlesVisualizerFabricConfigScreen.class, client.screen);
        click(client, cardButton(client, "Enabled"));
        click(client, "Cancel");

        // Cancel returns to the parent screen instead of closing, and neither the file nor the
        // running Enabled value has changed.
        assertSame(mods, client.screen);
        assertEquals(before, Files.readString(configFile));
        assertEquals(enabled, running().enabled());
    }
}
