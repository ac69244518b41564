package io.github.mivivia.iptvboss.epg;

import com.sun.net.httpserver.HttpServer;
import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

/**
 * Starts the program's own runtime (application state, database, settings, schema and load) in a
 * temporary folder, and serves guides from a local HTTP server on a free port.
 */
final class EpgTestProgram implements AutoCloseable {

    private static final DateTimeFormatter XMLTV = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    final Database database;
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private EpgTestProgram(Database database, HttpServer server) {
        this.database = database;
        this.server = server;
    }

    static EpgTestProgram start(Path folder) throws Exception {
        call("initializeApplicationState", new Class<?>[]{String[].class, boolean.class},
                new String[]{"-directory", folder.toString()}, false);
        Database database = new Database(folder.resolve("db").resolve("IPTVBoss").toString());
        IPTVBoss.setDatabase(database);
        set("databaseLoaded", true);
        Field errorHandler = IPTVBoss.class.getDeclaredField("errorHandler");
        errorHandler.setAccessible(true);
        errorHandler.set(null, errorHandler.getType().getDeclaredConstructor(Logger.class)
                .newInstance(IPTVBoss.getMainLogger()));
        database.createSettingsTable();
        call("loadConfig", new Class<?>[0]);
        call("ensureDatabaseSchema", new Class<?>[0]);
        // As the start (loadStartup) and a runtime rebuild do, the EPG manager is there before the load.
        set("epgManager", new EpgManager());
        call("load", new Class<?>[0]);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        EpgTestProgram program = new EpgTestProgram(database, server);
        server.createContext("/", exchange -> {
            byte[] body = program.files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return program;
    }

    /**
     * Serves the text at the path, gzipped when the path ends in .gz, and returns its URL.
     */
    String serve(String path, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (path.endsWith(".gz")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(bytes);
            }
            bytes = zipped.toByteArray();
        }
        files.put(path, bytes);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Adds a custom EPG source for the URL (no catch-up, no sync limits) to the database and the
     * EPG manager.
     */
    EpgSource addGuide(String name, String url) {
        EpgSource source = database.addNewEpgSource(name, url, "", "TITLE", "DESCRIPTION", "", 0, true, "", 0.0,
                "#0000FF", "#00FFFF", -1, false, "", false, 0, 0, 0, 0, false);
        IPTVBoss.getEpgManger().addEpgSource(source, false);
        return source;
    }

    /**
     * An XMLTV time the given minutes from now, e.g. "20240101120000 +0000".
     */
    static String time(Instant now, long minutes) {
        return LocalDateTime.ofInstant(now.plusSeconds(minutes * 60), ZoneOffset.UTC).format(XMLTV) + " +0000";
    }

    @Override
    public void close() throws Exception {
        server.stop(0);
        IPTVBoss.setDatabase(null);
        // Tests that run later in this JVM find no EPG manager, as before the start.
        set("epgManager", null);
        database.closeForFileOperation("test");
        LoggerManager.getInstance().closeAll();
    }

    private static void call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = IPTVBoss.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(null, args);
    }

    private static void set(String name, Object value) throws Exception {
        Field field = IPTVBoss.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
