/*
 * Tests EpgParser.parse on local files and EpgParser.parseTime on strings. A guide cut off mid-tag
 * must throw IOException and leave the earlier guide's channel and programme. An empty tv element
 * must give no channels and no languages.
 */
package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EpgParserTest {

    @TempDir
    Path folder;

    /**
     * A guide that breaks off is refused before anything stored changes: the earlier guide's
     * channels and programmes stay. An empty guide is read as no channels.
     */
    @Test
    void malformedGuideKeepsTheEarlierGuideAndEmptyGuideHasNoChannels() throws Exception {
        Instant now = Instant.now();
        try (EpgTestProgram program = EpgTestProgram.start(folder)) {
            // A guide with an empty URL; it gets its data from the parse calls below, not from a
            // sync.
            EpgSource source = program.addGuide("Parsed Guide", "");
            Path good = folder.resolve("good.xml");
            // One channel, a.test, with a single programme that starts now.
            Files.writeString(good, "<tv><channel id=\"a.test\"><display-name>A</display-name></channel>"
                    + "<programme start=\"" + EpgTestProgram.time(now, 0) + "\" stop=\"" + EpgTestProgram.time(now, 60)
                    + "\" channel=\"a.test\"><title>A show</title></programme></tv>");
            IPTVBoss.getEpgParser().parse(source, good.toFile(), true);

            Path broken = folder.resolve("broken.xml");
            Files.writeString(broken, "<tv><channel id=\"b.test\"><display-name>B</display-name></channel><programme start=");
            // The broken file must fail with IOException rather than store the part that was read
            // before the break.
            assertThrows(IOException.class, () -> IPTVBoss.getEpgParser().parse(source, broken.toFile(), true));
            // Still only a.test from the good file; b.test from the broken file was not added.
            assertEquals(1, source.getEpgChannels().size());
            // The good file's programme is still found when asked for from 60 seconds before now.
            assertEquals(1, source.getLoadedProgrammes("a.test", now.getEpochSecond() - 60, -1).size());

            Path empty = folder.resolve("empty.xml");
            Files.writeString(empty, "<?xml version=\"1.0\"?><tv></tv>");
            EpgSource emptySource = program.addGuide("Empty Guide", "");
            // A separate guide, so the empty result is not mixed with the first guide's data.
            IPTVBoss.getEpgParser().parse(emptySource, empty.toFile(), true);
            assertTrue(emptySource.getEpgChannels().isEmpty());
            assertTrue(emptySource.getLangs().isEmpty());
        }
    }

    /**
     * XMLTV times are read with their zone; a time without one is UTC, and unreadable text gives
     * null.
     */
    @Test
    void timesAreReadWithTheirZone() {
        // 12:00 at +0100 is 11:00 UTC.
        assertEquals(Instant.parse("2024-01-01T11:00:00Z"), EpgParser.parseTime("20240101120000 +0100"));
        // Twelve digits give no seconds and no zone, so the time reads as 12:30 UTC.
        assertEquals(Instant.parse("2024-01-01T12:30:00Z"), EpgParser.parseTime("202401011230"));
        assertEquals(null, EpgParser.parseTime("soon"));
    }
}
