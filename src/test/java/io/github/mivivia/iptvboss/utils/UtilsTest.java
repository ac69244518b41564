/*
 * Checks several static helpers in Utils. These cover case-insensitive lookup of launch arguments,
 * unpacking a downloaded guide whether it is gzip, zip or plain XML, the {num} placeholder used to
 * number generated values, and the ordering of matching results by score. Tests that need files
 * build them in a JUnit temporary folder.
 */
package io.github.mivivia.iptvboss.utils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UtilsTest {

    @TempDir
    Path folder;

    @Test
    void launchArgumentsAreFoundIgnoringCase() {
        String[] args = {"-noGui", "-directory", "/data"};
        // The search ignores case, so "-nogui" finds "-noGui".
        assertTrue(Utils.isArgsContains(args, "-nogui"));
        // The index is that of the flag itself, not of the value after it, and -1 means the flag
        // is absent.
        assertEquals(1, Utils.getArgsIndex(args, "-directory"));
        assertEquals(-1, Utils.getArgsIndex(args, "-xcserver"));
        assertFalse(Utils.isArgsContains(null, "-noGui"));
    }

    @Test
    void guideDownloadsAreUnpackedWhateverTheirPacking() throws Exception {
        byte[] xml = "<tv></tv>".getBytes(StandardCharsets.UTF_8);
        Path gzip = folder.resolve("guide.gz");
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(gzip))) {
            out.write(xml);
        }
        Path zip = folder.resolve("guide.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("guide.xml"));
            out.write(xml);
        }
        Path plain = Files.write(folder.resolve("guide.xml"), xml);

        // The same call handles all three downloads without being told the packing, and each
        // output must equal the original bytes.
        for (Path download : List.of(gzip, zip, plain)) {
            Path output = folder.resolve(download.getFileName() + ".out");
            Utils.unzipXML(download.toFile(), output.toString());
            assertArrayEquals(xml, Files.readAllBytes(output), download.toString());
        }
    }

    @Test
    void sequentialPlaceholdersCountFromTheirStartAndKeepTheirWidth() {
        // The digits after "num:" set the starting number, and their count sets the padding: "007"
        // starts at 7 and renders 12 as "012".
        Utils.SequentialPlaceholder padded = Utils.findSequentialPlaceholder("logos/{num:007}.png").orElseThrow();
        assertEquals(7, padded.startingNumber());
        assertEquals("logos/012.png", padded.render("logos/{num:007}.png", 12));
        // Without digits, counting starts at 1 and nothing is padded.
        Utils.SequentialPlaceholder plain = Utils.findSequentialPlaceholder("Sports {num}").orElseThrow();
        assertEquals(1, plain.startingNumber());
        assertEquals("Sports 3", plain.render("Sports {num}", 3));
        // Text without a placeholder yields an empty Optional.
        assertTrue(Utils.findSequentialPlaceholder("Sports").isEmpty());
    }

    @Test
    void bestMatchComesFirst() {
        ArrayList<MatchingResult> results = new ArrayList<>(List.of(
                new MatchingResult(null, "LA", 80),
                new MatchingResult(null, "Los Angeles", 80),
                new MatchingResult(null, "Lakers", 95)));
        // The higher score comes first. For the tie at 80, "Los Angeles" ends up before "LA",
        // which reverses their input order.
        Utils.sortMatchedResults(results);
        assertEquals(List.of("Lakers", "Los Angeles", "LA"), results.stream().map(MatchingResult::getMatchedText).toList());
    }
}
