/*
 * Opens value editors from the config screen and checks what they save. A number out of range
 * shows an error and writes nothing, while a valid number reaches both the file and the running
 * snapshot. List entries added by typing or by a suggestion are saved and then filter sounds.
 * Saving or cancelling an editor returns to the config screen, whose own Save writes the file, so
 * leaving takes two clicks. Both tests share one client and config directory.
 */
package art.arcane.pepsied.fabric;

import art.arcane.pepsied.SubtitlesVisualizer;
import example.ExampleClient;
import example.FabricStart;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawCall;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import static art.arcane.pepsied.fabric.FabricScreenDriver.cardButton;
import static art.arcane.pepsied.fabric.FabricScreenDriver.click;
import static art.arcane.pepsied.fabric.FabricScreenDriver.openSection;
import static art.arcane.pepsied.fabric.FabricScreenDriver.texts;
import static art.arcane.pepsied.fabric.FabricScreenDriver.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FabricValueScreenTest {
    @TempDir
    static Path configDir;
    static Path configFile;
    static Minecraft client;

    @BeforeAll
    static void start() throws Exception {
        client = FabricStart.start(configDir);
        configFile = configDir.resolve("subtitles_visualizer-client.toml");
    }

    /**
     * Sends the command, ticks so the screen opens, scrolls to the section and clicks the field's
     * card button, which must open a value editor.
     */
    private static void openEditor(String section, String field) {
        client.sendCommand("/svconfig");
        client.tick();
        openSection(client, section);
        click(client, cardButton(client, field));
        assertInstanceOf(SubtitlesVisualizerFabricValueScreen.class, client.screen);
    }

    @Test
    void numberOutOfRangeShowsTheErrorAndSavesNothingThenAValidNumberIsSaved() throws Exception {
        String before = Files.readString(configFile);
        openEditor("Entities", "Max Search Radius");
        // Four backspaces remove up to four characters of the current value before 500 is typed.
        type(client, "\b\b\b\b500");
        click(client, "Save");

        DrawCall error = texts(client).stream().filter(text -> text.text().startsWith("Max Search Radius: Expected decimal in range")).findFirst().orElseThrow();
        // The error line for the rejected value is drawn in this exact colour.
        assertEquals(0xFFFF9A8A, error.color());
        click(client, "Cancel");
        // The first Cancel leaves the editor and the second leaves the config screen, and the file
        // is unchanged afterwards.
        click(client, "Cancel");
        assertNull(client.screen);
        assertEquals(before, Files.readString(configFile));

        openEditor("Entities", "Max Search Radius");
        type(client, "\b\b\b\b24");
        click(client, "Save");
        // Back on the config screen, the card now shows the new value beginning with 24.
        assertTrue(texts(client).stream().anyMatch(text -> text.text().startsWith("24")));
        click(client, "Save");

        // The radius is written as a decimal, so 24 is stored as 24.0.
        assertTrue(Files.readString(configFile).contains("max_search_radius = 24.0"));
        assertEquals(24.0D, SubtitlesVisualizer.client().orElseThrow().configSnapshot().maxEntitySearchRadius());
    }

    @Test
    void listEntriesAddedThroughTheSearchBoxAndASuggestionAreSavedAndFilterSounds() throws Exception {
        openEditor("Categories", "Blocked Categories");
        type(client, "hostile");
        // Typed text that is not in the list yet is offered as an "Add hostile" button.
        click(client, "Add hostile");
        type(client, "pla");
        // Typing "pla" offers a player suggestion button, and clicking it adds that entry.
        click(client, "player");
        click(client, "Save");
        click(client, "Save");

        String line = Files.readAllLines(configFile).stream().filter(text -> text.startsWith("blocked_categories = ")).findFirst().orElseThrow();
        assertTrue(line.contains("\"hostile\"") && line.contains("\"player\"") && line.contains("\"ambient\""), line);
        // The default entries weather and ambient are kept alongside the two that were added.
        assertEquals(Set.of("weather", "ambient", "hostile", "player"), SubtitlesVisualizer.client().orElseThrow().configSnapshot().blockedCategories());
        ExampleClient.play(client, "minecraft:entity.zombie.ambient", "hostile", 0.0D, 65.6D, 6.0D, false);
        // hostile is now blocked, so after six ticks the zombie sound has no marker.
        assertTrue(ExampleClient.run(client, 6).texts().stream().noneMatch(text -> text.text().contains("Zombie")));
    }
}
