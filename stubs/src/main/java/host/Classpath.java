// Host helper (no Minecraft counterpart): lists resource files on the class path, as the game's resource packs list theirs.
package host;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

public final class Classpath {
    private Classpath() {
    }

    /** Every resource path under the folder top (e.g. "data/ns/dimension/x.json") that matches pattern, sorted. */
    public static List<String> resources(String top, String pattern) {
        // The class path's folders and jars, and the folders holding top when the class path is a manifest-only jar
        // (as under Surefire).
        List<Path> roots = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) roots.add(Path.of(entry));
        }
        try {
            Enumeration<URL> urls = Classpath.class.getClassLoader().getResources(top);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) roots.add(Path.of(url.toURI()).getParent());
            }
        } catch (Exception ignored) {
        }
        Set<String> result = new TreeSet<>();
        for (Path root : roots) {
            try {
                if (Files.isDirectory(root)) {
                    collect(root, top, pattern, result);
                } else if (root.toString().endsWith(".jar") && Files.isRegularFile(root)) {
                    try (FileSystem jar = FileSystems.newFileSystem(root)) {
                        collect(jar.getPath("/"), top, pattern, result);
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return List.copyOf(result);
    }

    private static void collect(Path root, String top, String pattern, Set<String> result) throws IOException {
        Path folder = root.resolve(top);
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> files = Files.walk(folder)) {
            files.map(file -> root.relativize(file).toString().replace('\\', '/'))
                    .filter(path -> path.matches(pattern))
                    .forEach(result::add);
        }
    }
}
