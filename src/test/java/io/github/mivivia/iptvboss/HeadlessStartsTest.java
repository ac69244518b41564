/*
 * Runs the program's headless command-line starts end to end and checks what each one leaves
 * behind. Each test fills its own temporary data folder through HeadlessTestData. It then launches
 * the program in a separate JVM with flags such as -noGui, -scheduledSync, -link or -xcserver. It
 * checks the exit status, the printed output, the files written and the runs recorded in the
 * newest local backup. One provider process is started before all tests, shared by them and
 * stopped after the last; the XC Server tests drive a long-running child through its console and
 * HTTP on a loopback port.
 */
package io.github.mivivia.iptvboss;

import com.sun.net.httpserver.HttpServer;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.utils.backup.Backup;
import io.github.mivivia.iptvboss.utils.scheduling.SyncScheduleTime;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The headless starts as a user runs them, each in a process of its own on a data folder made in
 * the window's way (HeadlessTestData), the program running as free.
 */
class HeadlessStartsTest {

    /**
     * Shared by every test; it is set once in startProvider and closed in stopProvider, so no test
     * may close it itself.
     */
    private static HeadlessTestData data;

    /**
     * JUnit hands each test method a fresh empty directory, so no run sees another test's
     * database, output or backups.
     */
    @TempDir
    Path folder;

    @BeforeAll
    static void startProvider() throws Exception {
        data = HeadlessTestData.startProvider();
    }

    /**
     * close destroys the provider process and waits up to ten seconds for it to end.
     */
    @AfterAll
    static void stopProvider() throws Exception {
        data.close();
    }

    @Test
    void noGuiSyncsAndWritesEachEnabledLayoutsPlaylistAndGuideAndRecordsTheRun() throws Exception {
        data.fill(folder);

        // The run has neither -scheduledSync nor -manualSync, and the test expects it to be
        // recorded with run source manual.
        HeadlessTestData.Run run = data.run("-noGui", "-directory", folder.toString());

        assertEquals(0, run.status(), run.output());
        assertTrue(run.output().contains("Syncing source xc source") && run.output().contains("Sync Complete"), run.output());
        String m3u = Files.readString(folder.resolve("output/Main.m3u"));
        // The playlist entry must point back at the provider, with the credentials fill used (demo
        // and secret) inside the live path.
        assertTrue(m3u.contains(data.providerUrl + "live/demo/secret/101.ts"), m3u);
        String guide = Files.readString(folder.resolve("output/Main.xml"));
        assertTrue(guide.contains("<channel id=\"sports.one\">") && guide.contains("<title>Headlines</title>"), guide);
        // The XC Server keeps its own copy of the layout's guide, and that copy must match
        // Main.xml exactly.
        assertEquals(guide, Files.readString(folder.resolve("xcFiles/1.xml")), "the XC Server's copy of the guide");
        List<SyncRunHistory> runs = HeadlessTestData.recordedRuns(folder);
        // Exactly one run is recorded, so the backup fill made held no run history of its own.
        assertEquals(1, runs.size());
        assertEquals("success", runs.getFirst().status());
        assertEquals("manual", runs.getFirst().runSource());
        // fill adds two sources (m3u and xc) and one EPG source, so a full sync of everything
        // gives counts of 2 and 1.
        assertEquals(2, runs.getFirst().sourceSuccessCount());
        assertEquals(1, runs.getFirst().epgSuccessCount());
    }

    @Test
    void noGuiM3uSyncsTheSourcesAndWritesOnlyThePlaylist() throws Exception {
        data.fill(folder);

        HeadlessTestData.Run run = data.run("-noGuiM3U", "-directory", folder.toString());

        assertEquals(0, run.status(), run.output());
        assertTrue(Files.isRegularFile(folder.resolve("output/Main.m3u")));
        // -noGuiM3U syncs both sources but skips the guide: Main.xml is absent and the EPG count
        // is 0.
        assertFalse(Files.exists(folder.resolve("output/Main.xml")));
        SyncRunHistory recorded = HeadlessTestData.recordedRuns(folder).getFirst();
        assertEquals(2, recorded.sourceSuccessCount());
        assertEquals(0, recorded.epgSuccessCount());
    }

    @Test
    void aScheduledTriggerThatNoEnabledScheduleMatchesIsSkipped() throws Exception {
        data.fill(folder);

        HeadlessTestData.Run run = data.run("-noGui", "-scheduledSync", "-directory", folder.toString());

        assertEquals(0, run.status(), run.output());
        assertTrue(run.output().contains("no enabled schedule matched"), run.output());
        // fill(folder) saves no schedule, so the trigger is skipped before any output folder is
        // created, yet the run still exits 0.
        assertFalse(Files.exists(folder.resolve("output")));
    }

    /**
     * A scheduled trigger that no enabled schedule matches is recorded as skipped where the next
     * start reads it, and a run the window starts for a schedule ("Run Selected": -manualSync and
     * the context in the environment) is recorded under that schedule.
     */
    @Test
    void skippedAndWindowStartedRunsAreRecordedWithTheirSourceAndSchedule() throws Exception {
        // This schedule's third argument is false, where the due-now test below sets it true, and
        // its only time is noon; the scheduled start below is expected to match nothing and record
        // a skip.
        data.fill(folder, new SyncSchedule(0, "Guide", false, List.of(LocalTime.NOON), false, List.of(), true, List.of(),
                false, true, "Guide"));

        assertEquals(0, data.run("-noGui", "-scheduledSync", "-directory", folder.toString()).status());
        // The context is built from a schedule with id 1 and passed to the child as JSON in the
        // environment, which is how id 1 and the name Guide reach the recorded run.
        String context = NoGuiSyncContext.manualFromSchedule(new SyncSchedule(1, "Guide", false, List.of(LocalTime.NOON),
                false, List.of(), true, List.of(), false, true, "Guide")).toJson();
        HeadlessTestData.Run run = data.run(Map.of("IPTVBOSS_NO_GUI_SYNC_CONTEXT", context),
                "-noGui", "-manualSync", "-directory", folder.toString());

        assertEquals(0, run.status(), run.output());
        List<SyncRunHistory> runs = HeadlessTestData.recordedRuns(folder);
        // Runs come back newest first, so the manual run, started second, is at index 0 and the
        // earlier skip at index 1.
        assertEquals(List.of("success", "skipped"), runs.stream().map(SyncRunHistory::status).toList());
        assertEquals(List.of("manual", "scheduled"), runs.stream().map(SyncRunHistory::runSource).toList());
        assertEquals(1, runs.getFirst().scheduleId());
        assertEquals("Guide", runs.getFirst().scheduleName());
        // The skipped run matched no schedule, so it carries no schedule id.
        assertNull(runs.get(1).scheduleId());
    }

    /**
     * What an OS scheduler entry starts: the schedule due now runs with its own scope (here the
     * guide alone) and the run is recorded under it.
     */
    @Test
    void theScheduleDueNowRunsWithItsScopeAndTheRunIsRecordedUnderIt() throws Exception {
        // The time is taken in the zone the program resolves for schedules and cut to the minute,
        // so the schedule's one time equals the minute the child checks.
        LocalTime now = LocalTime.now(SyncScheduleTime.resolveZone()).truncatedTo(ChronoUnit.MINUTES);
        data.fill(folder, new SyncSchedule(0, "Guide", true, List.of(now), false, List.of(), true, List.of(),
                false, true, "Guide"));

        HeadlessTestData.Run run = data.run("-noGui", "-scheduledSync", "-directory", folder.toString());

        assertEquals(0, run.status(), run.output());
        // The schedule's scope is the guide alone: Main.xml is written, no Main.m3u exists, and
        // the source count is 0 while the EPG count is 1.
        assertTrue(Files.isRegularFile(folder.resolve("output/Main.xml")));
        assertFalse(Files.exists(folder.resolve("output/Main.m3u")));
        SyncRunHistory recorded = HeadlessTestData.recordedRuns(folder).getFirst();
        assertEquals("scheduled", recorded.runSource());
        assertEquals("Guide", recorded.scheduleName());
        assertEquals(0, recorded.sourceSuccessCount());
        assertEquals(1, recorded.epgSuccessCount());
    }

    /**
     * Without Pro (no cloud sync) a start only takes a local backup newer than its database: the
     * second run starts from the first run's result, so both runs are recorded.
     */
    @Test
    void theNextStartTakesTheNewerLocalBackupTheLastRunLeft() throws Exception {
        data.fill(folder);

        assertEquals(0, data.run("-noGui", "-directory", folder.toString()).status());
        HeadlessTestData.Run second = data.run("-noGui", "-directory", folder.toString());

        assertEquals(0, second.status(), second.output());
        // Only the second start's output is checked; its restore message shows it began from the
        // backup the first run left.
        assertTrue(second.output().contains("Restoring database in isolation"), second.output());
        assertEquals(2, HeadlessTestData.recordedRuns(folder).size());
    }

    @Test
    void linkRestoresTheDatabaseFromABackupLink() throws Exception {
        // Filled in a subfolder so that the restore target, the sibling folder restored, starts
        // with no database at all.
        Path setUp = folder.resolve("set-up");
        data.fill(setUp);
        // The newest backup is chosen by the timestamp Backup reads from each zip; a file with no
        // readable timestamp counts as 0 and so loses.
        File backup = List.of(setUp.resolve("backups").toFile().listFiles((dir, name) -> name.endsWith(".zip"))).stream()
                .max(Comparator.comparingLong(file -> Backup.timestamp(file).orElse(0L))).orElseThrow();
        // Port 0 lets the OS pick a free loopback port, which getAddress reports back for the
        // link.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/backup.zip", exchange -> {
            // The file is read whole on each request so the length given to sendResponseHeaders
            // matches the body exactly.
            byte[] body = Files.readAllBytes(backup.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        Path restored = folder.resolve("restored");
        HeadlessTestData.Run run;
        try {
            run = data.run("-link", "http://127.0.0.1:" + server.getAddress().getPort() + "/backup.zip",
                    "-directory", restored.toString());
        } finally {
            // run has already waited for the child to exit, so stopping here cannot cut a download
            // short; the finally block also frees the port if run throws.
            server.stop(0);
        }

        assertEquals(0, run.status(), run.output());
        assertTheDatabaseHoldsLayoutMain(restored);
    }

    /**
     * A link that is no backup (here a 404) ends the run with its error and leaves the database
     * that was there.
     */
    @Test
    void aFailedLinkRestoreKeepsTheDatabase() throws Exception {
        data.fill(folder);

        // The link points at the provider under a path it holds no file for.
        HeadlessTestData.Run run = data.run("-link", data.providerUrl + "files/missing.zip", "-directory", folder.toString());

        // A failed restore ends with status 1, and the check below shows the filled database is
        // still in place.
        assertEquals(1, run.status(), run.output());
        assertTheDatabaseHoldsLayoutMain(folder);
    }

    /**
     * Opens the live database file under db directly, not a backup, and expects its first LAYOUTS
     * row to be Main; the finally block closes it whether or not the assertions pass.
     */
    private static void assertTheDatabaseHoldsLayoutMain(Path dataFolder) throws Exception {
        Database database = new Database(dataFolder.resolve("db/IPTVBoss").toString());
        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement();
             ResultSet layouts = statement.executeQuery("SELECT name FROM LAYOUTS")) {
            assertTrue(layouts.next());
            assertEquals("Main", layouts.getString(1));
        } finally {
            database.closeForFileOperation("test");
        }
    }

    /**
     * Without Pro, an XC Server on a data folder without a database waits for a backup to be
     * restored (bootstrap mode) instead of serving.
     */
    @Test
    void withoutProAnXcServerWithoutADatabaseStartsInBootstrapMode() throws Exception {
        // The port is picked by the test so that it can send its own request to the server below.
        int port = HeadlessTestData.freePort();
        HeadlessTestData.Running server = data.start("-xcserver", "-directory", folder.toString(),
                "-xc-port", Integer.toString(port), "-xc-bind-address", "loopback");
        try {
            // await polls the output for up to 60 seconds and returns early if both the process
            // and its reader have ended.
            assertTrue(server.await("XC Server started in bootstrap mode", 60), server.output());
            HttpResponse<String> discovery = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + port + "/boss.php/cloud/v1/discovery")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertTrue(discovery.body().contains("\"bootstrapPending\":true")
                    && discovery.body().contains("\"requiresHttps\":false"), discovery.body());
        } finally {
            // Typing stop on the console asks the server to end; it gets 30 seconds, and
            // destroyForcibly then ends it in any case so no child outlives the test.
            server.type("stop");
            server.process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS);
            server.process.destroyForcibly();
        }
    }

    /**
     * Without Pro, the data folder a bootstrap XC Server start left takes a backup by -link, and
     * the next XC Server start serves the restored layouts and users.
     */
    @Test
    void anXcServerServesTheBackupALinkRestoredAfterABootstrapStart() throws Exception {
        Path desktop = folder.resolve("desktop");
        data.fill(desktop);
        Path server = folder.resolve("server");
        String port = Integer.toString(HeadlessTestData.freePort());
        HeadlessTestData.Running bootstrap = data.start("-xcserver", "-directory", server.toString(), "-xc-port", port,
                "-xc-bind-address", "loopback");
        assertTrue(bootstrap.await("XC Server started in bootstrap mode", 60), bootstrap.output());
        bootstrap.type("stop");
        assertTrue(bootstrap.process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS), bootstrap.output());
        File backup = List.of(desktop.resolve("backups").toFile().listFiles((dir, name) -> name.endsWith(".zip"))).stream()
                .max(Comparator.comparingLong(file -> Backup.timestamp(file).orElse(0L))).orElseThrow();
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/backup.zip", exchange -> {
            // Here the length comes from the file itself and the body is streamed with Files.copy
            // rather than read into memory.
            exchange.sendResponseHeaders(200, backup.length());
            try (OutputStream output = exchange.getResponseBody()) {
                Files.copy(backup.toPath(), output);
            }
        });
        files.start();
        try {
            // The restore lands in the very folder the bootstrap start used.
            assertEquals(0, data.run("-link", "http://127.0.0.1:" + files.getAddress().getPort() + "/backup.zip",
                    "-directory", server.toString()).status());
        } finally {
            files.stop(0);
        }

        HeadlessTestData.Running running = data.start("-xcserver", "-directory", server.toString(), "-xc-port", port,
                "-xc-bind-address", "loopback");
        try {
            // The wait is longer here than for the bootstrap start.
            assertTrue(running.await("XC Server listening", 90), running.output());
            // USER1 logs in with the password stored for user 1 and layout 1 in the newest backup
            // in the server folder.
            String login = "http://127.0.0.1:" + port + "/player_api.php?username=USER1&password=" + HeadlessTestData.xcPassword(server);
            HttpClient http = HttpClient.newHttpClient();
            // A body containing "auth":1 marks an accepted login; the next request must then list
            // News One from the restored layout.
            assertTrue(http.send(HttpRequest.newBuilder(URI.create(login)).build(), HttpResponse.BodyHandlers.ofString())
                    .body().contains("\"auth\":1"), running.output());
            assertTrue(http.send(HttpRequest.newBuilder(URI.create(login + "&action=get_live_streams")).build(),
                    HttpResponse.BodyHandlers.ofString()).body().contains("\"name\":\"News One\""));
        } finally {
            running.type("stop");
            running.process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS);
            running.process.destroyForcibly();
        }
    }
}
