package io.github.mivivia.iptvboss.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Starts the program's own runtime (application state, database, settings, schema, EPG manager and
 * load, as a runtime rebuild does) in a
 * temporary folder and, when asked, the IPTV provider stand-in (stubs/iptv-provider) on a free
 * localhost port, serving the provider.json the test writes.
 */
public final class ProviderTestProgram implements AutoCloseable {

    public final Database database;
    private final Path folder;
    private Process provider;
    private String providerUrl;

    private ProviderTestProgram(Database database, Path folder) {
        this.database = database;
        this.folder = folder;
    }

    public static ProviderTestProgram start(Path folder) throws Exception {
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
        // As a runtime rebuild does, the EPG manager is there before the load.
        set("epgManager", new EpgManager());
        call("load", new Class<?>[0]);
        return new ProviderTestProgram(database, folder);
    }

    /**
     * Writes the provider's data and starts the stand-in on it; the stand-in reads the data again
     * on every request, so a later call to provider(json) changes what it serves.
     */
    public String startProvider(String providerJson) throws Exception {
        provider(providerJson);
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        provider = new ProcessBuilder(java.toString(), Path.of("stubs", "iptv-provider", "IptvProviderStub.java").toString(),
                folder.resolve("provider").toString(), "0").redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(provider.getInputStream(), StandardCharsets.UTF_8));
        String line = output.readLine();
        if (line == null || !line.startsWith("LISTENING ")) {
            throw new IllegalStateException("The provider stand-in did not start: " + line);
        }
        providerUrl = "http://localhost:" + line.substring("LISTENING ".length()).trim() + "/";
        return providerUrl;
    }

    public void provider(String providerJson) throws Exception {
        Files.createDirectories(folder.resolve("provider"));
        Files.writeString(folder.resolve("provider").resolve("provider.json"), providerJson);
    }

    /**
     * Adds a source through the database as the source dialogs do (the given type, URL and
     * login, series and VOD in the M3U output) and hands it to the source manager.
     */
    public Source addSource(String type, String url, String username, String password) {
        Source source = database.addNewSource(type + " source", type, username, password, url, null, false, false, "TS",
                true, 0, "", false, 5, 0, "", "", "#0000FF", "#00FFFF", false, false, false, "", true, true, true, "UTC", "");
        database.createCategoriesTable(source);
        database.createChannelsTable(source);
        IPTVBoss.getSourceManager().addSource(source, false);
        return source;
    }

    @Override
    public void close() throws Exception {
        if (provider != null) {
            provider.destroy();
            provider.waitFor(10, TimeUnit.SECONDS);
        }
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
