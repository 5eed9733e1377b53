// Stand-in for Minecraft 1.21.1's TranslatableContents: resolves its key through Language and fills %s / %n$s.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.annotation.Nullable;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];
    private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    /**
     * Runs the lookup and parse again on every visit. Minecraft caches the parts and redoes them
     * only when the Language instance changes.
     */
    private List<FormattedText> decompose() {
        Language language = Language.getInstance();
        String format = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        List<FormattedText> parts = new ArrayList<>();
        try {
            Matcher matcher = FORMAT_PATTERN.matcher(format);
            int next = 0;
            int end = 0;
            while (matcher.find(end)) {
                int start = matcher.start();
                int stop = matcher.end();
                // Literal text between specifiers is added unchecked here. Minecraft throws when
                // such text, or the trailing text, still holds a stray '%' (for example "50%
                // off"), and that makes the whole raw format show instead.
                if (start > end) parts.add(FormattedText.of(format.substring(end, start)));
                String type = matcher.group(2);
                if ("%".equals(type) && "%%".equals(format.substring(start, stop))) {
                    parts.add(FormattedText.of("%"));
                } else {
                    if (!"s".equals(type)) throw new IllegalArgumentException("Unsupported format: '" + format.substring(start, stop) + "'");
                    String index = matcher.group(1);
                    int argIndex = index != null ? Integer.parseInt(index) - 1 : next++;
                    parts.add(getArgument(argIndex));
                }
                end = stop;
            }
            if (end < format.length()) parts.add(FormattedText.of(format.substring(end)));
        } catch (IllegalArgumentException e) {
            parts.clear();
            parts.add(FormattedText.of(format));
        }
        return parts;
    }

    private FormattedText getArgument(int index) {
        if (index < 0 || index >= args.length) throw new IllegalArgumentException("Invalid index " + index);
        Object arg = args[index];
        if (arg instanceof Component component) return component;
        return arg == null ? FormattedText.of("null") : FormattedText.of(arg.toString());
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TranslatableContents other && key.equals(other.key)
                && Objects.equals(fallback, other.fallback) && Arrays.equals(args, other.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
