// Stand-in for Fabric Loader's public FabricLoader API (the config directory; Fabric Loader is not served here).
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    /** The config directory, gameDir/config; created if missing. Never null. */
    Path getConfigDir();
}
