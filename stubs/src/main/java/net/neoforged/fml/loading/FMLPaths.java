// Stand-in for FML's FMLPaths: the game directory the host runs in, and its config folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private static Path root = Path.of(".");
    private final String sub;

    FMLPaths(String sub) {
        this.sub = sub;
    }

    /** set by the host as it starts */
    public static void loadAbsolutePaths(Path gameDir) {
        root = gameDir;
    }

    public Path get() {
        return root.resolve(sub);
    }
}
