// The Fabric start: plays Fabric Loader's part in the stand-in client. It reads the entrypoints from
// fabric.mod.json and calls them as Fabric Loader does (main, then client), then plays the sounds named on
// the command line around the player, runs ticks and frames for a moment and prints the last frame's draw calls.
//
// Usage: FabricStart [<sound id> <category> <x,y,z>]...
// The player stands at 0,64,0 looking south (+Z): +Z is ahead, -X is to the right.
package example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public final class FabricStart {
    private FabricStart() {
    }

    // Creates the stand-in client with a player in an empty level, then starts the mod as Fabric Loader does.
    public static Minecraft start(Path configDir) throws Exception {
        Minecraft client = new Minecraft(480, 270);
        client.level = new ClientLevel();
        client.player = new LocalPlayer(0.0D, 64.0D, 0.0D);
        client.level.addEntity(client.player);
        FabricLoader.getInstance().setConfigDir(configDir);
        for (Object entrypoint : entrypoints("main")) {
            ((ModInitializer) entrypoint).onInitialize();
        }
        for (Object entrypoint : entrypoints("client")) {
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
        return client;
    }

    public static List<Object> entrypoints(String key) throws Exception {
        JsonObject metadata;
        try (Reader reader = new InputStreamReader(
                FabricStart.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            metadata = JsonParser.parseReader(reader).getAsJsonObject();
        }
        List<Object> instances = new ArrayList<>();
        for (JsonElement className : metadata.getAsJsonObject("entrypoints").getAsJsonArray(key)) {
            instances.add(Class.forName(className.getAsString()).getDeclaredConstructor().newInstance());
        }
        return instances;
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

    public static void main(String[] args) throws Exception {
        Minecraft client = start(Path.of("run", "config"));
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
