// Stand-in for Minecraft 1.21.1's Font: text metrics with a fixed width of 6 GUI pixels per character, and word wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.codePointCount(0, text.length()) <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Breaks the text at its newlines and between words so each line fits maxWidth; a longer word is cut. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (width(joined) <= maxWidth || line.isEmpty() && word.isEmpty()) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(FormattedCharSequence.forward(line, Style.EMPTY));
                }
                line = word;
                while (width(line) > maxWidth && maxWidth >= CHAR_WIDTH) {
                    String head = plainSubstrByWidth(line, maxWidth);
                    lines.add(FormattedCharSequence.forward(head, Style.EMPTY));
                    line = line.substring(head.length());
                }
            }
            lines.add(FormattedCharSequence.forward(line, Style.EMPTY));
        }
        return lines;
    }

    /** Host: the characters of a formatted sequence as plain text. */
    public static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((position, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
