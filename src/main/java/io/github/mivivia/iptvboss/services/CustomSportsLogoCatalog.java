package io.github.mivivia.iptvboss.services;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The built-in numbered logo sets a custom sports group can give its channels. A set draws the
 * channel's number on a square in its colours and hands the picture out as an SVG data URL, so no
 * image host is needed.
 */
public final class CustomSportsLogoCatalog {

    /**
     * The highest number a set draws; larger numbers get no logo.
     */
    private static final int MAX_NUMBER = 9999;

    private static final List<LogoSet> SETS = List.of(
            new LogoSet("dark", "Dark", "#1f1f1f", "#ffffff"),
            new LogoSet("light", "Light", "#f2f2f2", "#111111"),
            new LogoSet("blue", "Blue", "#1565c0", "#ffffff"),
            new LogoSet("red", "Red", "#c62828", "#ffffff"),
            new LogoSet("green", "Green", "#2e7d32", "#ffffff"));

    private CustomSportsLogoCatalog() {
    }

    /**
     * One logo set. Sets sort by name.
     */
    public record LogoSet(String id, String name, String background, String foreground) implements Comparable<LogoSet> {

        /**
         * The logo for the number, padded with zeros to the given number of digits. Returns ""
         * for a number below 1 or above 9999.
         */
        public String render(int number, int padding) {
            if (number < 1 || number > MAX_NUMBER) {
                return "";
            }
            String text = CustomSportsPresentationResolver.pad(number, padding);
            int fontSize = text.length() <= 2 ? 110 : text.length() == 3 ? 80 : 62;
            String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='256' height='256' viewBox='0 0 256 256'>"
                    + "<rect width='256' height='256' rx='32' fill='" + background + "'/>"
                    + "<text x='128' y='128' dy='0.35em' text-anchor='middle' font-family='Arial,Helvetica,sans-serif'"
                    + " font-weight='bold' font-size='" + fontSize + "' fill='" + foreground + "'>" + text + "</text></svg>";
            return "data:image/svg+xml;charset=utf-8," + URLEncoder.encode(svg, StandardCharsets.UTF_8).replace("+", "%20");
        }

        /**
         * Which numbers the set covers, for the editor preview.
         */
        public String numberDescription() {
            return "numbers 1-" + MAX_NUMBER;
        }

        @Override
        public int compareTo(LogoSet other) {
            return String.CASE_INSENSITIVE_ORDER.compare(name, other.name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static List<LogoSet> all() {
        return SETS;
    }

    /**
     * The set with this id, ignoring case; null for a blank or unknown id.
     */
    public static LogoSet find(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        return SETS.stream().filter(set -> set.id().equalsIgnoreCase(id.trim())).findFirst().orElse(null);
    }
}
