package io.github.mivivia.iptvboss.epg;

import com.sun.net.httpserver.HttpServer;
import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.sources.ProviderTestProgram;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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
 * Starts the program's own runtime in a temporary folder (as ProviderTestProgram does), and
 * serves guides from a local HTTP server on a free port.
 */
final class EpgTestProgram implements AutoCloseable {

    private static final DateTimeFormatter XMLTV = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    final Database database;
    private final ProviderTestProgram program;
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private EpgTestProgram(ProviderTestProgram program, HttpServer server) {
        this.program = program;
        this.database = program.database;
        this.server = server;
    }

    static EpgTestProgram start(Path folder) throws Exception {
        ProviderTestProgram program = ProviderTestProgram.start(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        EpgTestProgram guides = new EpgTestProgram(program, server);
        server.createContext("/", exchange -> {
            byte[] body = guides.files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return guides;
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
        program.close();
    }
}
