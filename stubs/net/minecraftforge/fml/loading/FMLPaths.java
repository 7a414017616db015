// Stand-in for Forge's FMLPaths (Forge is not served here).
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

// Paths inside the game directory, which is the working directory.
public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }
    public Path get() { return Paths.get(relative).toAbsolutePath(); }
}
