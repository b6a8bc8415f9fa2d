/*
 * Checks both ways of opening the mod's Forge config screen, the /svconfig client command and the
 * factory registered for the mods list, and checks that saving from that screen writes the TOML
 * file. As in the client test, the client and config directory are static and shared across the
 * class.
 */
package art.arcane.pepsied.forge;

import example.ForgeStart;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.ConfigScreenHandler.ConfigScreenFactory;
import net.minecraftforge.fml.ModLoadingContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ForgeConfigScreenTest {
    @TempDir
    static Path configDir;
    static Minecraft client;

    @BeforeAll
    static void start() throws Exception {
        client = ForgeStart.start(configDir);
    }

    private static Screen openFromModsList() {
        // Gets the factory registered on Forge's mod loading context and calls it with a null
        // parent, as the mods list would; orElseThrow fails the test if no factory was registered.
        ConfigScreenFactory factory = ModLoadingContext.get().getExtensionPoint(ConfigScreenFactory.class).orElseThrow();
        client.setScreen(factory.screenFunction().apply(client, null));
        return client.screen;
    }

    private static void click(Screen screen, String label) {
        // Takes the first child widget whose message text equals the label exactly and clicks its
        // centre; it throws if there is no such widget.
        AbstractWidget button = screen.children().stream()
                .filter(widget -> widget.getMessage().getString().equals(label)).findFirst().orElseThrow();
        screen.mouseClicked(button.centre(), false);
    }

    @Test
    void svconfigOpensTheConfigScreenOnTheNextTickAndSoDoesTheModsList() {
        // The screen is cleared first, so the null check after the command proves that the command
        // did not open the screen at once.
        client.setScreen(null);
        assertTrue(client.sendCommand("/svconfig"));
        assertNull(client.screen);
        // The screen appears only after this tick.
        client.tick();
        assertInstanceOf(SubtitlesVisualizerForgeConfigScreen.class, client.screen);

        client.setScreen(null);
        assertInstanceOf(SubtitlesVisualizerForgeConfigScreen.class, openFromModsList());
    }

    @Test
    void saveWritesTheEditedConfigFile() throws Exception {
        Screen screen = openFromModsList();
        click(screen, "Turn Off");
        click(screen, "Save");

        // Saving must also close the screen.
        assertNull(client.screen);
        // Expects enabled = false right after the [general] header, with exactly one newline
        // between them.
        assertTrue(Files.readString(configDir.resolve("subtitles_visualizer-client.toml")).contains("[general]\nenabled = false"));
    }
}
