package io.github.mivivia.iptvboss.utils.xccloud;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.DatabaseSyncProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The links Output > View Links shows a user for a layout: with the XC Server as the database sync
 * provider, the XC Server's playlist and guide logins of that user for that layout (no TinyURL);
 * otherwise the published cloud links.
 */
class XCUserLinkBuilderTest {

    @TempDir
    Path folder;

    private Database database;
    private Config previousConfig;
    private Database previousDatabase;

    @AfterEach
    void close() throws Exception {
        setConfig(previousConfig);
        IPTVBoss.setDatabase(previousDatabase);
        database.closeForFileOperation("test");
    }

    @Test
    void anXcServerProviderGivesTheUsersXcLoginsElseThePublishedLinks() throws Exception {
        database = new Database(folder.resolve("db/IPTVBoss").toString());
        database.createSettingsTable();
        database.createUserTable();
        database.createLayoutsTable();
        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("INSERT INTO USERS (user_number, user_name, password, enabled) VALUES (1, 'al ice', 'pw', TRUE)");
            statement.execute("INSERT INTO LAYOUTS (layoutid, name, users) VALUES (10, 'Ten', '[1]')");
        }
        database.getXcPasswords().initialize();
        String password = database.getXcPasswords().password(1, 10);
        Config config = new Config(database);
        config.loadSettings();
        config.setServerUrl("http://xc.test:8080/");
        previousConfig = IPTVBoss.getConfig();
        previousDatabase = IPTVBoss.getDatabase();
        IPTVBoss.setDatabase(database);
        setConfig(config);
        User user = new User(1, "al ice", "pw", new ArrayList<>(), new HashMap<>(), new HashMap<>(), true, "");
        Layout layout = new Layout(10, "Ten");

        assertEquals("", XCUserLinkBuilder.m3u(user, layout));
        assertEquals("https://cloud.test/Ten.xml", XCUserLinkBuilder.resolveEpg(user, layout, "https://cloud.test/Ten.xml"));
        assertEquals("https://tiny.test/a", XCUserLinkBuilder.resolveTinyUrl("https://tiny.test/a"));

        config.setDatabaseSyncProvider(DatabaseSyncProvider.XC_SERVER);
        String login = "username=al+ice&password=" + password;
        assertEquals("http://xc.test:8080/get.php?" + login + "&type=m3u_plus&output=ts", XCUserLinkBuilder.m3u(user, layout));
        assertEquals("http://xc.test:8080/xmltv.php?" + login, XCUserLinkBuilder.resolveEpg(user, layout, "https://cloud.test/Ten.xml"));
        assertEquals("", XCUserLinkBuilder.resolveTinyUrl("https://tiny.test/a"));
        assertEquals("", XCUserLinkBuilder.m3u(user, new Layout(20, "Twenty")));
    }

    private static void setConfig(Config config) throws Exception {
        Field field = IPTVBoss.class.getDeclaredField("config");
        field.setAccessible(true);
        field.set(null, config);
    }
}
