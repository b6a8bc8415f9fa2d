// The Forge start: plays FML's part in the stand-in client. It reads the mod id from mods.toml, constructs the
// @Mod class with that id as FML does on the client, then posts the registration events (key mappings, reload
// listeners, client commands, HUD layers). Then it plays the sounds named on the command line around the player,
// runs client ticks and frames for a moment and prints the last frame's draw calls.
//
// Usage: ForgeStart [<sound id> <category> <x,y,z>]...
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ForgeStart {
    private static final String MOD_PACKAGE = "art.arcane.pepsied.forge";

    private ForgeStart() {
    }

    // Creates the stand-in client with a player in an empty level, then loads the mod as FML does.
    public static Minecraft start(Path configDir) throws Exception {
        Minecraft client = ExampleClient.create();
        FMLPaths.CONFIGDIR.set(configDir);
        modClass(modId()).getDeclaredConstructor().newInstance();
        RegisterKeyMappingsEvent.BUS.post(new RegisterKeyMappingsEvent());
        RegisterClientReloadListenersEvent.BUS.post(new RegisterClientReloadListenersEvent(client.reloadListeners()));
        RegisterClientCommandsEvent.BUS.post(new RegisterClientCommandsEvent(client.forgeCommands()));
        AddGuiOverlayLayersEvent.BUS.post(new AddGuiOverlayLayersEvent(client.forgeLayers()));
        return client;
    }

    // The modId of the [[mods]] entry in mods.toml.
    static String modId() throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                ForgeStart.class.getResourceAsStream("/META-INF/mods.toml"), StandardCharsets.UTF_8))) {
            boolean inMods = false;
            for (String line : reader.lines().map(String::trim).toList()) {
                if (line.startsWith("[")) {
                    inMods = line.equals("[[mods]]");
                } else if (inMods && line.startsWith("modId")) {
                    return line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
                }
            }
        }
        throw new IllegalStateException("mods.toml names no mod");
    }

    // The class in the mod's Forge package annotated @Mod(modId), as FML finds it by scanning the mod file
    // (here the class directory) that holds mods.toml.
    static Class<?> modClass(String modId) throws Exception {
        Path modRoot = Path.of(ForgeStart.class.getResource("/META-INF/mods.toml").toURI()).getParent().getParent();
        Path directory = modRoot.resolve(MOD_PACKAGE.replace('.', '/'));
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                String name = MOD_PACKAGE + "." + file.getFileName().toString().replace(".class", "");
                Mod mod = Class.forName(name, false, ForgeStart.class.getClassLoader()).getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    return Class.forName(name);
                }
            }
        }
        throw new IllegalStateException("No @Mod(\"" + modId + "\") class in " + MOD_PACKAGE);
    }

    public static void main(String[] args) throws Exception {
        ExampleClient.playAndPrint(start(Path.of("run", "config")), args);
    }
}
