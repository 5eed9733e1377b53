// Stand-in for FML's FMLPaths: the game folder and the config folder under it.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private static Path gameDir = Path.of(".").toAbsolutePath().normalize();

    public Path get() {
        return this == GAMEDIR ? gameDir : gameDir.resolve("config");
    }

    public static void loadAbsolutePaths(Path gameDirectory) {
        gameDir = gameDirectory.toAbsolutePath().normalize();
    }
}
