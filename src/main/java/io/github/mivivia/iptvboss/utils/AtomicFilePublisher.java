package io.github.mivivia.iptvboss.utils;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * Replaces a file so that readers see either the old or the complete new content: the new
 * content is written to a staging file next to the target and then moved over it.
 */
public final class AtomicFilePublisher {

    private AtomicFilePublisher() {
    }

    /**
     * A fresh staging path in the target's folder, e.g. ".user1.boss.3f2a....tmp" for
     * "user1.boss", so the final move stays on one file system.
     */
    public static Path stagingPath(Path target) {
        Path folder = target.toAbsolutePath().getParent();
        return folder.resolve("." + target.getFileName() + "." + UUID.randomUUID() + ".tmp");
    }

    /**
     * Moves the staged file over the target, atomically where the file system allows it.
     */
    public static void publish(Path staged, Path target) throws IOException {
        try {
            Files.move(staged, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Removes the file if it is still there; a failure is ignored.
     */
    public static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // The staging file is left behind; it never replaces anything.
        }
    }
}
