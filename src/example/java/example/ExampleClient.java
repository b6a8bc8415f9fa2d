// The host's part that both starts share: the stand-in client with a player in an empty level, sounds played
// around the player, ticks and frames, and the printed frame.
// The player stands at 0,64,0 looking south (+Z): +Z is ahead, -X is to the right.
package example;

import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public final class ExampleClient {
    private ExampleClient() {
    }

    public static Minecraft create() {
        Minecraft client = new Minecraft(480, 270);
        client.level = new ClientLevel();
        client.player = new LocalPlayer(client.level, 0.0D, 64.0D, 0.0D);
        client.level.addEntity(client.player);
        return client;
    }

    public static SimpleSoundInstance play(Minecraft client, String soundId, String category, double x, double y, double z, boolean looping) {
        SimpleSoundInstance sound = new SimpleSoundInstance(
                Identifier.parse(soundId), SoundSource.valueOf(category.toUpperCase(Locale.ROOT)), x, y, z, looping);
        client.getSoundManager().play(sound);
        return sound;
    }

    // Advances the client by whole ticks (50 ms each), drawing a frame after each; returns the last frame.
    public static GuiGraphicsExtractor run(Minecraft client, int ticks) throws InterruptedException {
        GuiGraphicsExtractor frame = client.renderFrame();
        for (int tick = 0; tick < ticks; tick++) {
            Thread.sleep(50L);
            client.tick();
            frame = client.renderFrame();
        }
        return frame;
    }

    // Plays the sounds given as <sound id> <category> <x,y,z>..., runs a moment and prints the last frame.
    public static void playAndPrint(Minecraft client, String[] args) throws InterruptedException {
        for (int index = 0; index + 2 < args.length; index += 3) {
            String[] position = args[index + 2].split(",");
            play(client, args[index], args[index + 1],
                    Double.parseDouble(position[0]), Double.parseDouble(position[1]), Double.parseDouble(position[2]), false);
        }
        GuiGraphicsExtractor frame = run(client, 12);
        System.out.println("Last frame (" + client.getWindow().getGuiScaledWidth() + "x" + client.getWindow().getGuiScaledHeight() + "):");
        frame.calls().forEach(System.out::println);
    }
}
