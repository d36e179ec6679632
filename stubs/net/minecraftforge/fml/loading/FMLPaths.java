package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** Stand-in for FML's paths: the game directory is the system property gameDir, or the working directory. */
public enum FMLPaths {
    GAMEDIR;

    public Path get() {
        return Path.of(System.getProperty("gameDir", "")).toAbsolutePath();
    }
}
