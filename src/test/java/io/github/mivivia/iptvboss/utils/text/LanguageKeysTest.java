package io.github.mivivia.iptvboss.utils.text;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LanguageKeysTest {

    private static final Pattern STRING_LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern KEY = Pattern.compile("[A-Za-z]+\\.[A-Za-z0-9_]+");

    @Test
    void everyKeyTheCodeFormatsHasAnEnglishText() throws IOException {
        Map<String, List<String>> keys = formattedKeys(Path.of("src/main/java"));
        assertTrue(keys.size() > 400, "expected the code's ~500 keys, found " + keys.size());
        LanguageHandler english = LanguageHandler.getDefaults();
        assertNotNull(english, "english.yaml is not on the class path next to IPTVBoss");
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, List<String>> key : keys.entrySet()) {
            String text = english.getString(key.getKey());
            if (text == null || text.isBlank()) {
                missing.add(key.getKey() + " (" + String.join(", ", key.getValue()) + ")");
            }
        }
        assertTrue(missing.isEmpty(), "keys without an English text: " + missing);
    }

    @Test
    void formatFillsVariablesAndFallsBackToTheKey() {
        assertEquals("Syncing source News HD",
                new TextFormatter().setVariable("source", "News HD").format("noGui.syncingSource"));
        assertEquals("no.suchKey", new TextFormatter().format("no.suchKey"));
    }

    @Test
    void copyDefaultsAddsTheEnglishTextsALanguageLacks() throws IOException {
        LanguageHandler french = new ObjectMapper(new YAMLFactory())
                .readValue("menus:\n  layout: Disposition\n", LanguageHandler.class);
        assertEquals(null, french.getString("menus.layoutEditor"));

        french.copyDefaults("french");

        assertEquals("Disposition", french.getString("menus.layout"));
        assertEquals(LanguageHandler.getDefaults().getString("menus.layoutEditor"), french.getString("menus.layoutEditor"));
    }

    /**
     * The string keys passed to TextFormatter.format, with the files that pass them. Covers
     * chained setVariable calls, conditional keys, and helper methods that hand their parameter
     * (optionally after a "section." prefix) to format.
     */
    private static Map<String, List<String>> formattedKeys(Path root) throws IOException {
        Map<String, List<String>> keys = new LinkedHashMap<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(path -> path.toString().endsWith(".java")).toList();
        }
        for (Path file : files) {
            String source = Files.readString(file);
            String name = file.getFileName().toString();
            Matcher chain = Pattern.compile("new\\s+TextFormatter\\s*\\(\\s*\\)").matcher(source);
            while (chain.find()) {
                int index = chain.end();
                while (true) {
                    Matcher call = Pattern.compile("\\G\\s*\\.\\s*(setVariable|format)\\s*\\(").matcher(source);
                    if (!call.find(index)) {
                        break;
                    }
                    int open = call.end() - 1;
                    int close = closingParenthesis(source, open);
                    String argument = source.substring(open + 1, close);
                    if (call.group(1).equals("setVariable")) {
                        index = close + 1;
                        continue;
                    }
                    collectFormatArgument(source, chain.start(), argument, name, keys);
                    break;
                }
            }
        }
        return keys;
    }

    private static void collectFormatArgument(String source, int at, String argument, String file,
                                              Map<String, List<String>> keys) {
        Matcher prefixed = Pattern.compile("^\\s*\"([A-Za-z]+\\.)\"\\s*\\+\\s*(\\w+)\\s*$").matcher(argument);
        Matcher plain = Pattern.compile("^\\s*(\\w+)\\s*$").matcher(argument);
        String prefix = null;
        String parameter = null;
        if (prefixed.matches()) {
            prefix = prefixed.group(1);
            parameter = prefixed.group(2);
        } else if (plain.matches()) {
            prefix = "";
            parameter = plain.group(1);
        }
        if (parameter != null) {
            // The helper method whose parameter reaches format, e.g. text(String key).
            Matcher method = Pattern.compile("(\\w+)\\s*\\(\\s*(?:final\\s+)?String\\s+" + parameter + "\\s*\\)\\s*\\{")
                    .matcher(source.substring(0, at));
            String helper = null;
            while (method.find()) {
                helper = method.group(1);
            }
            if (helper != null) {
                Matcher use = Pattern.compile("\\b" + helper + "\\(\\s*\"([^\"]+)\"\\s*\\)").matcher(source);
                while (use.find()) {
                    add(keys, prefix + use.group(1), file);
                }
            }
            return;
        }
        Matcher literal = STRING_LITERAL.matcher(argument);
        while (literal.find()) {
            if (KEY.matcher(literal.group(1)).matches()) {
                add(keys, literal.group(1), file);
            }
        }
    }

    private static void add(Map<String, List<String>> keys, String key, String file) {
        List<String> files = keys.computeIfAbsent(key, k -> new ArrayList<>());
        if (!files.contains(file)) {
            files.add(file);
        }
    }

    private static int closingParenthesis(String source, int open) {
        int depth = 0;
        char inString = 0;
        for (int i = open; i < source.length(); i++) {
            char c = source.charAt(i);
            if (inString != 0) {
                if (c == '\\') {
                    i++;
                } else if (c == inString) {
                    inString = 0;
                }
            } else if (c == '"' || c == '\'') {
                inString = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            }
        }
        return source.length() - 1;
    }
}
