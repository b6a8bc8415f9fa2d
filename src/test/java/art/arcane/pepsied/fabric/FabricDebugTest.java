/*
 * Starts the mod with debug enabled in the config file and plays two sounds near the player: an
 * ambient sound, blocked by category in the default config, and a neutral one. After two ticks the
 * frame must show the debug panel with its counters and the filtered sound. Standard error must
 * carry the filter log line, and an attribution report must appear next to the config file.
 */
package art.arcane.pepsied.fabric;

import example.ExampleClient;
import example.FabricStart;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

class FabricDebugTest {
    @TempDir
    Path configDir;

    @Test
    void debugModeDrawsThePanelLogsFilteredSoundsAndWritesTheReport() throws Exception {
        // Written before start so the mod reads debug on at startup.
        Files.writeString(configDir.resolve("subtitles_visualizer-client.toml"), "[debug]\nenabled = true\n");
        Minecraft client = FabricStart.start(configDir);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Standard error is captured only around the sounds and ticks and is restored in finally,
        // so a failure does not leave it redirected for later tests.
        System.setErr(new PrintStream(log, true));
        GuiGraphicsExtractor frame;
        try {
            ExampleClient.play(client, "minecraft:ambient.cave", "ambient", 2.0D, 65.0D, 6.0D, false);
            ExampleClient.play(client, "minecraft:item.bucket.fill", "neutral", -2.0D, 65.0D, 6.0D, false);
            frame = ExampleClient.run(client, 2);
        } finally {
            System.setErr(stderr);
        }

        List<String> texts = frame.texts().stream().map(call -> call.text()).toList();
        assertTrue(texts.contains("SV debug"), texts::toString);
        // Two sounds were inspected: the ambient one was filtered and the neutral one was
        // accepted.
        assertTrue(texts.contains("inspected 2  accepted 1  filtered 1  stopped 0"), texts::toString);
        // The panel cuts the reason blocked_by_category short to fit.
        assertTrue(texts.contains("- minecraft:ambient.cave [blocked_by_cate...]"), texts::toString);
        assertTrue(log.toString().contains("Filtered sound minecraft:ambient.cave because blocked_by_category"), log::toString);
        String report = Files.readString(configDir.resolve("subtitles_visualizer-attribution-report.md"));
        // The accepted bucket sound is listed in the report under text_fallback.
        assertTrue(report.contains("### text_fallback: minecraft:item.bucket.fill"), report);
    }
}
