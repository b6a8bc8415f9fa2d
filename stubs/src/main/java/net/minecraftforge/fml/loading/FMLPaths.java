// Stand-in for FML's paths (net.minecraftforge.fml.loading.FMLPaths): the config directory, set per run.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR(Path.of("run", "config"));

    private Path path;

    FMLPaths(Path path) {
        this.path = path;
    }

    public Path get() {
        return path;
    }

    // Host side: FML sets its paths when the game starts.
    public void set(Path path) {
        this.path = path;
    }
}
