// The Fabric start: plays Fabric Loader's part in the stand-in client. It reads the entrypoints from
// fabric.mod.json and calls them as Fabric Loader does (main, then client), then plays the sounds named on
// the command line around the player, runs ticks and frames for a moment and prints the last frame's draw calls.
//
// Usage: FabricStart [<sound id> <category> <x,y,z>]...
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
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public final class FabricStart {
    private FabricStart() {
    }

    // Creates the stand-in client with a player in an empty level, then starts the mod as Fabric Loader does.
    public static Minecraft start(Path configDir) throws Exception {
        Minecraft client = ExampleClient.create();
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

    public static void main(String[] args) throws Exception {
        ExampleClient.playAndPrint(start(Path.of("run", "config")), args);
    }
}
