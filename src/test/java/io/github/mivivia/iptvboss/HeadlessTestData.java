package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.database.SyncRunHistoryRepository;
import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.ProviderTestProgram;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.backup.Backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

/**
 * A data folder as a user leaves it in the window, made through the program's own classes, and the
 * program started on it in a process of its own, as a user starts it. The IPTV provider stand-in
 * (stubs/iptv-provider, its sample data) runs on a free localhost port; the licence server is
 * unreachable, so the program runs as free.
 */
final class HeadlessTestData implements AutoCloseable {

    final String providerUrl;
    private final Process provider;

    private HeadlessTestData(Process provider, String providerUrl) {
        this.provider = provider;
        this.providerUrl = providerUrl;
    }

    /**
     * Starts the provider stand-in on the sample data.
     */
    static HeadlessTestData startProvider() throws Exception {
        return startProvider(Path.of("stubs", "iptv-provider", "sample"));
    }

    static HeadlessTestData startProvider(Path data) throws Exception {
        Process provider = new ProcessBuilder(java(), Path.of("stubs", "iptv-provider", "IptvProviderStub.java").toString(),
                data.toString(), "0").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(provider.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null || !line.startsWith("LISTENING ")) {
            provider.destroy();
            throw new IllegalStateException("The provider stand-in did not start: " + line);
        }
        return new HeadlessTestData(provider, "http://localhost:" + line.substring("LISTENING ".length()).trim() + "/");
    }

    void fill(Path folder) throws Exception {
        fill(folder, null);
    }

    /**
     * Fills the data folder: an M3U and an XC source of the provider, synced, the provider's guide
     * as an EPG source, synced and mapped, the enabled layout "Main" (M3U, guide and XC output)
     * holding the M3U source's groups, published to user 1, and the schedule if one is given; then
     * a local backup, as the window makes on exit.
     */
    void fill(Path folder, SyncSchedule schedule) throws Exception {
        try (ProviderTestProgram program = ProviderTestProgram.start(folder)) {
            Source m3u = program.addSource("m3u", providerUrl + "get.php?username=demo&password=secret&type=m3u_plus&output=ts", "", "");
            m3u.sync(false, false);
            IPTVBoss.getSourceManager().updateDefaultUser(m3u);
            Source xc = program.addSource("xc", providerUrl, "demo", "secret");
            xc.sync(false, false);
            IPTVBoss.getSourceManager().updateDefaultUser(xc);

            EpgSource guide = program.database.addNewEpgSource("Provider Guide", providerUrl + "xmltv.php?username=demo&password=secret",
                    "", "TITLE", "DESCRIPTION", "", 0, true, "", 0.0, "#0000FF", "#00FFFF", -1, false, "", false, 0, 0, 0, 0, false);
            IPTVBoss.getEpgManger().addEpgSource(guide, false);
            guide.sync();
            IPTVBoss.getEpgManger().assignEpgs(guide);

            // As Layouts > Add Layout does, with XC output ticked in the Layout Manager.
            Layout layout = new Layout(IPTVBoss.getLayoutManager().getNextLayoutId(), "Main");
            layout.setStartingChannelNumber(1);
            layout.setM3uFileName("Main.m3u");
            layout.setEpgFileName("Main.xml");
            layout.setOutputDirectory(IPTVBoss.getMainFolder() + "output");
            layout.setNewSourceCategories(new ArrayList<>());
            layout.setXCEnabled(true);
            IPTVBoss.getLayoutManager().addNewLayout(layout);
            for (IPTVBossEvent event : IPTVBoss.getLayoutManager().addSourceToLayout(m3u, layout, false, false, -1, false, false)) {
                event.fire();
            }
            if (schedule != null) {
                new SyncScheduleRepository(program.database).save(schedule);
            }
            IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
        }
    }

    /**
     * The runs recorded in the data folder's newest local backup (a NoGUI run works on a copy of
     * the database and leaves its result there).
     */
    static List<SyncRunHistory> recordedRuns(Path folder) throws Exception {
        Database database = newestBackup(folder);
        try {
            return new SyncRunHistoryRepository(database).findRecent(0, null, false);
        } finally {
            database.closeForFileOperation("test");
        }
    }

    /**
     * User 1's XC password for layout 1 in the data folder's newest local backup.
     */
    static String xcPassword(Path folder) throws Exception {
        Database database = newestBackup(folder);
        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement();
             ResultSet row = statement.executeQuery("SELECT password FROM XC_USER_LAYOUT_PASSWORDS WHERE user_number = 1 AND layout_id = 1")) {
            return row.next() ? row.getString(1) : null;
        } finally {
            database.closeForFileOperation("test");
        }
    }

    /**
     * The data folder's newest local backup, read into a scratch database.
     */
    private static Database newestBackup(Path folder) throws Exception {
        File[] backups = folder.resolve("backups").toFile().listFiles((dir, name) -> name.endsWith(".zip"));
        File newest = List.of(backups).stream()
                .max(Comparator.comparingLong(file -> Backup.timestamp(file).orElse(0L))).orElseThrow();
        Path check = Files.createTempDirectory(folder, "backup");
        Path script = check.resolve("backup.sql");
        try (ZipFile zip = new ZipFile(newest); InputStream sql = zip.getInputStream(zip.entries().nextElement())) {
            Files.copy(sql, script);
        }
        Database database = new Database(check.resolve("backup").toString());
        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("RUNSCRIPT FROM '" + script + "'");
        }
        return database;
    }

    /**
     * Runs the program with these arguments, waits for it to end (at most two minutes) and returns
     * its exit status and output.
     */
    Run run(String... args) throws Exception {
        return run(Map.of(), args);
    }

    /**
     * Runs the program as run(args) does, with these environment variables set.
     */
    Run run(Map<String, String> environment, String... args) throws Exception {
        Running running = start(environment, args);
        if (!running.process.waitFor(120, TimeUnit.SECONDS)) {
            running.process.destroyForcibly();
            throw new IllegalStateException("The program did not end:\n" + running.output());
        }
        running.reader.join(10_000);
        return new Run(running.process.exitValue(), running.output());
    }

    /**
     * Starts the program with these arguments (the maker's download service is the stand-in's
     * files) and keeps reading what it prints.
     */
    Running start(String... args) throws Exception {
        return start(Map.of(), args);
    }

    private Running start(Map<String, String> environment, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(java(), "-cp", System.getProperty("java.class.path"),
                "-Diptvboss.licenceServer=http://127.0.0.1:" + freePort(),
                "-Diptvboss.bossServiceUrl=" + providerUrl + "files",
                Start.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(environment);
        return new Running(builder.start());
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    @Override
    public void close() throws Exception {
        provider.destroy();
        provider.waitFor(10, TimeUnit.SECONDS);
    }

    record Run(int status, String output) {
    }

    /**
     * The program's process, what it printed so far, and its console input.
     */
    static final class Running {
        final Process process;
        private final StringBuffer output = new StringBuffer();
        private final Thread reader;

        private Running(Process process) {
            this.process = process;
            reader = new Thread(() -> {
                try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = lines.readLine()) != null) {
                        output.append(line).append('\n');
                    }
                } catch (IOException ignored) {
                    // The process ended.
                }
            });
            reader.start();
        }

        String output() {
            return output.toString();
        }

        /**
         * Waits until the output holds the text, at most the given seconds.
         */
        boolean await(String text, int seconds) throws InterruptedException {
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (System.currentTimeMillis() < end) {
                if (output.indexOf(text) >= 0) {
                    return true;
                }
                if (!process.isAlive() && !reader.isAlive()) {
                    return output.indexOf(text) >= 0;
                }
                Thread.sleep(200);
            }
            return false;
        }

        /**
         * Types a line on the program's console.
         */
        void type(String line) throws IOException {
            OutputStream input = process.getOutputStream();
            input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            input.flush();
        }
    }

    /**
     * Starts the program through IPTVBoss.main. The class is needed because the java launcher
     * starts the JavaFX toolkit (and wants a display) for a main class that is a JavaFX
     * Application, even for the headless starts.
     */
    static final class Start {
        public static void main(String[] args) {
            IPTVBoss.main(args);
        }
    }
}
