package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.utils.Utils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Cancel NoGUI from the window's status menu: a NoGUI run waiting in its own process (the window's
 * lock is held) sees the cancellation request at its next check and stops, and the window learns
 * that it has stopped and removes the request.
 */
class NoGuiCancelTest {

    @TempDir
    Path folder;

    private Object previousDbFolder;

    @AfterEach
    void restore() throws Exception {
        dbFolder().set(null, previousDbFolder);
    }

    @Test
    void aWaitingNoGuiRunStopsOnCancelAndTheRequestIsCleared() throws Exception {
        previousDbFolder = dbFolder().get(null);
        Path db = Files.createDirectories(folder.resolve("db"));
        // The window's lock, so the run waits instead of syncing.
        Files.writeString(db.resolve("lockfile.json"), "{}");
        Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), HeadlessTestData.Start.class.getName(),
                "-noGui", "-directory", folder.toString())
                .redirectErrorStream(true).redirectOutput(folder.resolve("nogui.out").toFile()).start();
        try {
            long end = System.currentTimeMillis() + 60_000;
            while (!Files.exists(db.resolve("noGuiFile.json")) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertTrue(Files.exists(db.resolve("noGuiFile.json")), Files.readString(folder.resolve("nogui.out")));

            // The window works on the same data folder.
            dbFolder().set(null, db + File.separator);
            CompletableFuture<Utils.NoGuiTerminationResult> result = new CompletableFuture<>();
            Utils.getKillNoGUIRunnable(null, result::complete).run();

            assertEquals(Utils.NoGuiTerminationResult.STOPPED, result.get(60, TimeUnit.SECONDS));
            assertTrue(run.waitFor(30, TimeUnit.SECONDS));
            String output = Files.readString(folder.resolve("nogui.out"));
            assertTrue(output.contains("Stopping NoGUI: explicit cancellation requested"), output);
            assertFalse(Files.exists(db.resolve("killFile.json")));
            assertFalse(Files.exists(db.resolve("noGuiFile.json")));
        } finally {
            run.destroyForcibly();
        }
    }

    private static Field dbFolder() throws Exception {
        Field field = IPTVBoss.class.getDeclaredField("dbFolder");
        field.setAccessible(true);
        return field;
    }
}
