package io.github.mivivia.iptvboss.utils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class AtomicFilePublisherTest {

    @TempDir
    Path folder;

    @Test
    void theStagedContentReplacesTheTarget() throws Exception {
        Path target = Files.writeString(folder.resolve("user1.boss"), "old");
        Path staged = AtomicFilePublisher.stagingPath(target);
        assertEquals(folder.toAbsolutePath(), staged.getParent());
        Files.writeString(staged, "new");

        AtomicFilePublisher.publish(staged, target);
        AtomicFilePublisher.deleteQuietly(staged);

        assertEquals("new", Files.readString(target));
        assertFalse(Files.exists(staged));
    }
}
