package art.arcane.pepsied.fabric;

import example.ExampleClient;
import example.FabricStart;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawCall;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertTrue;

class FabricHudTest {
    @TempDir
    static Path configDir;
    static Minecraft client;

    @BeforeAll
    static void start() throws Exception {
        client = FabricStart.start(configDir);
    }

    private static Optional<DrawCall> label(GuiGraphicsExtractor frame, String text) {
        return frame.texts().stream().filter(call -> call.text().contains(text)).findFirst();
    }

    @Test
    void soundAheadIsDrawnNearTheCentreOnceFadedInAndTheConfigFileIsWritten() throws Exception {
        ExampleClient.play(client, "minecraft:entity.zombie.ambient", "hostile", 0.0D, 65.6D, 6.0D, false);

        DrawCall zombie = label(ExampleClient.run(client, 6), "Zombie").orElseThrow();

        assertTrue(Math.abs(zombie.x() - 240) < 60 && Math.abs(zombie.y() - 135) < 40, zombie::toString);
        assertTrue((zombie.color() >>> 24) == 0xFF, zombie::toString);
        assertTrue(Files.exists(configDir.resolve("subtitles_visualizer-client.toml")));
    }

    @Test
    void soundBehindIsDrawnAtAnEdgeWithItsDirection() throws Exception {
        ExampleClient.play(client, "minecraft:entity.skeleton.shoot", "hostile", 1.0D, 65.6D, -8.0D, false);

        DrawCall skeleton = label(ExampleClient.run(client, 4), "Skeleton").orElseThrow();

        assertTrue(skeleton.text().startsWith("[S] "), skeleton::toString);
        assertTrue(skeleton.x() <= 48 || skeleton.right() >= 432 || skeleton.y() <= 32 || skeleton.bottom() >= 206, skeleton::toString);
    }

    @Test
    void loopingSoundStoppedByTheEngineLosesItsMarker() throws Exception {
        SimpleSoundInstance loop = ExampleClient.play(client, "minecraft:block.wood.hit", "blocks", 2.0D, 65.0D, 5.0D, true);
        assertTrue(label(ExampleClient.run(client, 4), "Wood").isPresent());

        client.getSoundManager().stop(loop);

        assertTrue(label(ExampleClient.run(client, 8), "Wood").isEmpty());
    }
}
