// Stand-in for Minecraft 1.21.1's Language: en_us text loaded from every assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import host.Classpath;

public abstract class Language {
    private static final Logger LOGGER = LoggerFactory.getLogger(Language.class);
    public static final String DEFAULT = "en_us";
    private static volatile Language instance;

    private static Language loadDefault() {
        Map<String, String> map = new HashMap<>();
        // This merges en_us.json from every namespace under assets, and a later file overwrites
        // earlier keys. Minecraft's default language reads only the minecraft namespace's file.
        for (String path : Classpath.resources("assets", "assets/[^/]+/lang/" + DEFAULT + "\\.json")) {
            try {
                Enumeration<URL> urls = Language.class.getClassLoader().getResources(path);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : json.entrySet()) map.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't read strings from {}", path, e);
            }
        }
        Map<String, String> storage = Map.copyOf(map);
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return storage.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return storage.containsKey(key);
            }

            @Override
            public boolean isDefaultRightToLeft() {
                return false;
            }
        };
    }

    /**
     * The strings load on the first call here. Minecraft loads its default language when the class
     * initialises.
     */
    public static Language getInstance() {
        Language language = instance;
        if (language == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                language = instance;
            }
        }
        return language;
    }

    public abstract String getOrDefault(String key, String fallback);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract boolean has(String key);

    public abstract boolean isDefaultRightToLeft();

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        List<FormattedCharSequence> parts = new ArrayList<>();
        text.visit((style, piece) -> {
            parts.add(FormattedCharSequence.forward(piece, style));
            return Optional.empty();
        }, net.minecraft.network.chat.Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }

    public List<FormattedCharSequence> getVisualOrder(List<FormattedText> texts) {
        return texts.stream().map(this::getVisualOrder).toList();
    }
}
