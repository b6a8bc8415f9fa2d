/*
 * Checks where and how the HUD draws sound markers in the 480x270 window, with the player at
 * 0,64,0 facing +Z. A sound ahead lands near the centre, and one behind goes to an edge with a
 * direction tag. A looping sound loses its marker once stopped, and filtering follows the category
 * of each play. Markers also move out of chat, the sidebar and vanilla subtitles when those are in
 * use. All tests share one client started once, so live sounds and markers can carry from one test
 * to the next.
 */
package art.arcane.pepsied.fabric;

import art.arcane.pepsied.model.ScreenRect;
import example.ExampleClient;
import example.FabricStart;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawCall;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FabricHudTest {
    @TempDir
    static Path configDir;
    static Minecraft client;

    @BeforeAll
    static void start() throws Exception {
        client = FabricStart.start(configDir);
    }

    /**
     * The first text draw containing the label, matched by substring because a drawn label can
     * carry a prefix such as "[S] ".
     */
    private static Optional<DrawCall> label(GuiGraphicsExtractor frame, String text) {
        return frame.texts().stream().filter(call -> call.text().contains(text)).findFirst();
    }

    @Test
    void soundAheadIsDrawnNearTheCentreOnceFadedInAndTheConfigFileIsWritten() throws Exception {
        ExampleClient.play(client, "minecraft:entity.zombie.ambient", "hostile", 0.0D, 65.6D, 6.0D, false);

        DrawCall zombie = label(ExampleClient.run(client, 6), "Zombie").orElseThrow();

        // The window centre is 240,135. A sound 6 blocks ahead and 1.6 above the feet must land
        // within 60 px of it horizontally and 40 px vertically.
        assertTrue(Math.abs(zombie.x() - 240) < 60 && Math.abs(zombie.y() - 135) < 40, zombie::toString);
        // The top byte of the ARGB colour is alpha; 0xFF after six ticks means the marker has
        // fully faded in.
        assertTrue((zombie.color() >>> 24) == 0xFF, zombie::toString);
        // The config file did not exist before start, so start created it.
        assertTrue(Files.exists(configDir.resolve("subtitles_visualizer-client.toml")));
    }

    @Test
    void soundBehindIsDrawnAtAnEdgeWithItsDirection() throws Exception {
        // At z = -8 the sound is behind a player facing +Z.
        ExampleClient.play(client, "minecraft:entity.skeleton.shoot", "hostile", 1.0D, 65.6D, -8.0D, false);

        DrawCall skeleton = label(ExampleClient.run(client, 4), "Skeleton").orElseThrow();

        assertTrue(skeleton.text().startsWith("[S] "), skeleton::toString);
        // The marker must reach one of the edge bands: the left or right 48 px, the top 32 px, or
        // the bottom 64 px of the 480x270 window.
        assertTrue(skeleton.x() <= 48 || skeleton.right() >= 432 || skeleton.y() <= 32 || skeleton.bottom() >= 206, skeleton::toString);
    }

    @Test
    void loopingSoundStoppedByTheEngineLosesItsMarker() throws Exception {
        // A looping sound stays active in the engine until stopped, so its marker is expected as
        // long as it plays.
        SimpleSoundInstance loop = ExampleClient.play(client, "minecraft:block.wood.hit", "blocks", 2.0D, 65.0D, 5.0D, true);
        assertTrue(label(ExampleClient.run(client, 4), "Wood").isPresent());

        client.getSoundManager().stop(loop);

        // Eight ticks after the engine stops the loop, no Wood label is drawn.
        assertTrue(label(ExampleClient.run(client, 8), "Wood").isEmpty());
    }

    // Ambient sounds are blocked by default; the same sound played again in another category is not.
    @Test
    void aSoundIsFilteredByTheCategoryItIsPlayedInEachTime() throws Exception {
        ExampleClient.play(client, "minecraft:block.stone.break", "ambient", 0.0D, 65.6D, 6.0D, false);
        assertTrue(label(ExampleClient.run(client, 4), "Stone").isEmpty());

        ExampleClient.play(client, "minecraft:block.stone.break", "blocks", 0.0D, 65.6D, 6.0D, false);
        assertTrue(label(ExampleClient.run(client, 4), "Stone").isPresent());
    }

    // The default safe areas in the 480x270 window: open chat lower left, the scoreboard sidebar on the right,
    // vanilla subtitles lower right. A marker drawn there moves out once the area is in use.
    @Test
    void markersLeaveOpenChatTheScoreboardSidebarAndVanillaSubtitles() throws Exception {
        // x = 4 is left of centre, since -X is to the right; a marker drawn there falls in the
        // chat area, which opening a ChatScreen puts in use.
        assertMovesOut(4.0D, 66.5D, new ScreenRect(24, 66, 231, 206),
                () -> client.setScreen(new ChatScreen("")), () -> client.setScreen(null));
        // x = -2 is right of centre, toward the sidebar, which only appears once an objective is
        // shown in the SIDEBAR slot.
        assertMovesOut(-2.0D, 65.6D, new ScreenRect(276, 24, 456, 206),
                () -> client.player.getScoreboard().setDisplayObjective(DisplaySlot.SIDEBAR, new Objective()),
                () -> client.player.getScoreboard().setDisplayObjective(DisplaySlot.SIDEBAR, null));
        // x = -4 and a low y place the marker right of centre and lower down, where vanilla
        // subtitles appear once showSubtitles is on.
        assertMovesOut(-4.0D, 64.5D, new ScreenRect(216, 118, 456, 206),
                () -> client.options.showSubtitles.set(true), () -> client.options.showSubtitles.set(false));
    }

    /**
     * Plays a looping wood sound 8 blocks ahead at x,y and checks that its marker overlaps the
     * area. It then puts the area in use and checks the marker has left it. In finally it releases
     * the area and stops the loop, and eight more ticks let the marker go before the next call.
     */
    private static void assertMovesOut(double x, double y, ScreenRect area, Runnable use, Runnable release) throws Exception {
        SimpleSoundInstance loop = ExampleClient.play(client, "minecraft:block.wood.hit", "blocks", x, y, 8.0D, true);
        assertTrue(drawnIn(area), area::toString);
        use.run();
        try {
            assertFalse(drawnIn(area), area::toString);
        } finally {
            release.run();
            client.getSoundManager().stop(loop);
        }
        ExampleClient.run(client, 8);
    }

    private static boolean drawnIn(ScreenRect area) throws Exception {
        // Six ticks let the marker settle after each change. orElseThrow fails the test if the
        // marker vanished instead of counting that as moved out.
        DrawCall wood = label(ExampleClient.run(client, 6), "Wood").orElseThrow();
        return area.intersects(new ScreenRect(wood.x(), wood.y(), wood.right(), wood.bottom()));
    }
}
