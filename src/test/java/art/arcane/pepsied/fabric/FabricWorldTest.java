/*
 * Starts the mod with entity attribution validation and occlusion checks turned on. A hurt sound
 * at a zombie's position must draw the zombie icon before its label, and a sound bound to a named
 * skeleton must show that name with its icon. A sound behind a solid block must be drawn dimmed
 * while one in the clear is not. The entity and block added to the level stay there for the rest
 * of the shared client.
 */
package art.arcane.pepsied.fabric;

import example.ExampleClient;
import example.FabricStart;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawCall;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Entity attribution and occlusion. With entity attribution validated, only an entity found in the level
// gives a marker its entity icon: without one, the hurt sound falls back to its subtitle text.
class FabricWorldTest {
    @TempDir
    static Path configDir;
    static Minecraft client;

    @BeforeAll
    static void start() throws Exception {
        // Written before start so both options are read at startup.
        Files.writeString(configDir.resolve("subtitles_visualizer-client.toml"),
                "[entities]\nvalidate_entity_attribution = true\n[occlusion]\nenable_occlusion_checks = true\n");
        client = FabricStart.start(configDir);
    }

    /**
     * Exact text match; a failure lists every draw call of the frame.
     */
    private static DrawCall label(GuiGraphicsExtractor frame, String text) {
        return frame.texts().stream().filter(call -> call.text().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError(text + " not drawn in " + frame.calls()));
    }

    /**
     * An icon counts when a blit whose text ends with the given texture UV ends at or left of the
     * label's x and lies within 2 px of the label's y.
     */
    private static boolean iconDrawnBefore(GuiGraphicsExtractor frame, DrawCall label, String uv) {
        return frame.calls().stream().anyMatch(call -> call.kind().equals("blit") && call.text().endsWith("uv " + uv)
                && call.right() <= label.x() && call.y() >= label.y() - 2 && call.y() <= label.y() + 2);
    }

    @Test
    void soundsAreAttributedToTheZombieNearbyAndToTheEntityTheyAreBoundTo() throws Exception {
        // The zombie stands exactly where the hurt sound plays, so the validation search finds it.
        client.level.addEntity(new LivingEntity(EntityType.ZOMBIE, 3.0D, 64.0D, 7.0D));
        ExampleClient.play(client, "minecraft:entity.zombie.hurt", "hostile", 3.0D, 64.0D, 7.0D, false);
        GuiGraphicsExtractor frame = ExampleClient.run(client, 3);
        // The Zombie label must be preceded by the icon at UV 0,0.
        assertTrue(iconDrawnBefore(frame, label(frame, "Zombie"), "0,0"), frame.calls()::toString);

        LivingEntity bob = new LivingEntity(EntityType.SKELETON, 0.0D, 64.0D, 9.0D);
        // The label must show the custom name Bob, and the skeleton icon is found at UV 32,0.
        bob.setCustomName(Component.literal("Bob"));
        // The sound is bound to the entity itself, which is never added to the level.
        client.getSoundManager().play(new EntityBoundSoundInstance(
                Identifier.parse("minecraft:entity.skeleton.ambient"), SoundSource.HOSTILE, bob));
        GuiGraphicsExtractor bound = ExampleClient.run(client, 3);
        assertTrue(iconDrawnBefore(bound, label(bound, "Bob"), "32,0"), bound.calls()::toString);
    }

    @Test
    void soundBehindASolidBlockIsDimmedAndOneInTheClearIsNot() throws Exception {
        // The block at 0,65,4 lies between the player and the stone sound at 0,65,8, but off the
        // line to the wood sound at 4,65,8.
        client.level.setSolidBlock(0, 65, 4);
        ExampleClient.play(client, "minecraft:block.stone.break", "blocks", 0.0D, 65.0D, 8.0D, false);
        ExampleClient.play(client, "minecraft:block.wood.break", "blocks", 4.0D, 65.0D, 8.0D, false);

        GuiGraphicsExtractor frame = ExampleClient.run(client, 6);

        // The occluded marker is drawn at alpha 0x66, which is 102 of 255, while the one in the
        // clear stays fully opaque.
        assertEquals(0x66, label(frame, "Stone").color() >>> 24);
        assertEquals(0xFF, label(frame, "Wood").color() >>> 24);
    }
}
