package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Stand-in for Fabric Loader: the game folder is the working directory. */
public interface FabricLoader {
    static FabricLoader getInstance() {
        return () -> Path.of("").toAbsolutePath();
    }

    Path getGameDir();
}
