// Stand-in for FML's IConfigSpec: a config definition that ModContainer.registerConfig accepts.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** Reads (or creates) the file, correcting missing or invalid values to their defaults. */
    void load(Path file);

    boolean isLoaded();
}
