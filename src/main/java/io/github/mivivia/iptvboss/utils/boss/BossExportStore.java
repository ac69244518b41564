/*
 * Reads and writes the publication state through the shared Database, with each instance method
 * opening its own connection and closing it before returning. The two static methods instead take
 * the caller's connection, so table creation and user detaching can join a larger schema or
 * user-removal transaction. createTables must have run before any other call. Saves are MERGE
 * statements keyed on the primary key, so a second save of the same key replaces the row. Text
 * columns are written and read with null turned into "", so publications read back carry "" rather
 * than null in every field except the user number.
 */
package io.github.mivivia.iptvboss.utils.boss;

import io.github.mivivia.iptvboss.database.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BOSS publication state in the database. Per cloud account ("provider", e.g. "dropbox:&lt;id&gt;"):
 * the published URL of every output file by cloud path (BOSS_ARTIFACTS), and one configuration
 * publication per user (BOSS_PUBLICATIONS) with its file, links and the fingerprint of what was
 * published. BOSS_STATE remembers the account the last batch published to.
 */
public final class BossExportStore {

    /**
     * Only source of connections for the instance methods; each call borrows one in
     * try-with-resources and closes it.
     */
    private final Database database;

    public BossExportStore(Database database) {
        this.database = database;
    }

    /**
     * One user's published configuration. The user number is null once the user was removed; the
     * publication then stays so that an empty configuration replaces the old one.
     */
    public record Publication(String provider, Integer userNumber, String identifier, String fileName,
                              String url, String tinyUrl, String fingerprint) {

        /** A publication under the original file name, "&lt;identifier&gt;.boss". */
        public Publication(String provider, Integer userNumber, String identifier, String url, String tinyUrl,
                           String fingerprint) {
            // Derives the file name from the identifier, for example identifier "abc" gives file
            // name "abc.boss".
            this(provider, userNumber, identifier, identifier + ".boss", url, tinyUrl, fingerprint);
        }

        /**
         * Records are immutable, so a renamed publication is a new copy with every other field
         * kept.
         */
        public Publication withFileName(String newFileName) {
            return new Publication(provider, userNumber, identifier, newFileName, url, tinyUrl, fingerprint);
        }

        /**
         * Keeps the account, user, identifier and file name, and replaces only what a fresh upload
         * changes: the links and the fingerprint.
         */
        public Publication published(String newUrl, String newTinyUrl, String newFingerprint) {
            return new Publication(provider, userNumber, identifier, fileName, newUrl, newTinyUrl, newFingerprint);
        }
    }

    /**
     * Runs inside the caller's transaction; the caller commits.
     */
    public static void createTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // IF NOT EXISTS makes repeated calls a no-op, but it also means an existing table is
            // never changed to match these column lists.
            statement.execute("CREATE TABLE IF NOT EXISTS BOSS_STATE (name VARCHAR NOT NULL PRIMARY KEY, "
                    + "state_value VARCHAR)");
            statement.execute("CREATE TABLE IF NOT EXISTS BOSS_ARTIFACTS (provider VARCHAR NOT NULL, "
                    + "path VARCHAR NOT NULL, url VARCHAR, PRIMARY KEY (provider, path))");
            // The key (provider, identifier) allows one row per identifier per account, so the
            // same identifier can appear under several accounts. user_number stays nullable so
            // that detached rows can exist.
            statement.execute("CREATE TABLE IF NOT EXISTS BOSS_PUBLICATIONS (provider VARCHAR NOT NULL, "
                    + "identifier VARCHAR NOT NULL, user_number INT, file_name VARCHAR, url VARCHAR, "
                    + "tiny_url VARCHAR, fingerprint VARCHAR, PRIMARY KEY (provider, identifier))");
        }
    }

    /**
     * Keeps the user's publications but no longer ties them to the user. Runs inside the caller's
     * transaction; the caller commits.
     */
    public static void detachUser(Connection connection, int userNumber) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE BOSS_PUBLICATIONS SET user_number = NULL WHERE user_number = ?")) {
            // Clears the user on every account at once; the rows themselves are kept.
            statement.setInt(1, userNumber);
            statement.executeUpdate();
        }
    }

    public boolean hasPublications() throws SQLException {
        try (Connection connection = database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM BOSS_PUBLICATIONS")) {
            // COUNT(*) yields exactly one row; the count covers all accounts, detached
            // publications included.
            return rows.next() && rows.getInt(1) > 0;
        }
    }

    /** The account of the last batch, or null before the first. */
    public String selectedProvider() throws SQLException {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT state_value FROM BOSS_STATE WHERE name = 'provider'");
             ResultSet rows = statement.executeQuery()) {
            // No row exists until selectProvider has run once, which is why null means "before the
            // first batch".
            return rows.next() ? rows.getString(1) : null;
        }
    }

    public void selectProvider(String provider) throws SQLException {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "MERGE INTO BOSS_STATE (name, state_value) KEY (name) VALUES ('provider', ?)")) {
            // The MERGE upserts the single 'provider' row, so later calls overwrite the account
            // instead of failing on the primary key.
            statement.setString(1, provider);
            statement.executeUpdate();
        }
    }

    /** Published URL by cloud path for the account; an empty URL marks a path with no usable link. */
    public Map<String, String> artifacts(String provider) throws SQLException {
        Map<String, String> artifacts = new HashMap<>();
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT path, url FROM BOSS_ARTIFACTS WHERE provider = ?")) {
            statement.setString(1, provider);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // A stored null comes back as "", so a path with no usable link maps to ""
                    // while an unknown path has no key at all and get returns null.
                    artifacts.put(rows.getString(1), text(rows.getString(2)));
                }
            }
        }
        return artifacts;
    }

    public void saveArtifact(String provider, String path, String url) throws SQLException {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "MERGE INTO BOSS_ARTIFACTS (provider, path, url) KEY (provider, path) VALUES (?, ?, ?)")) {
            statement.setString(1, provider);
            statement.setString(2, path);
            // Stores null as "" to keep the empty-means-no-link convention that artifacts relies
            // on.
            statement.setString(3, text(url));
            statement.executeUpdate();
        }
    }

    public List<Publication> publications(String provider) throws SQLException {
        List<Publication> publications = new ArrayList<>();
        // Ordering by identifier gives callers the same order on every read.
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT provider, user_number, identifier, file_name, url, tiny_url, fingerprint "
                             + "FROM BOSS_PUBLICATIONS WHERE provider = ? ORDER BY identifier")) {
            statement.setString(1, provider);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    publications.add(publication(rows));
                }
            }
        }
        return publications;
    }

    public void save(Publication publication) throws SQLException {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "MERGE INTO BOSS_PUBLICATIONS (provider, identifier, user_number, file_name, url, tiny_url, "
                             + "fingerprint) KEY (provider, identifier) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, publication.provider());
            statement.setString(2, publication.identifier());
            // setInt cannot take null, so a detached publication needs an explicit SQL NULL here.
            if (publication.userNumber() == null) {
                statement.setNull(3, Types.INTEGER);
            } else {
                statement.setInt(3, publication.userNumber());
            }
            statement.setString(4, publication.fileName());
            statement.setString(5, text(publication.url()));
            statement.setString(6, text(publication.tinyUrl()));
            statement.setString(7, text(publication.fingerprint()));
            statement.executeUpdate();
        }
    }

    /**
     * The user's published configuration links on accounts of one kind ("dropbox:" or "drive:"),
     * one "Label: link" line each, for display.
     */
    public String links(int userNumber, String kind) throws SQLException {
        StringBuilder links = new StringBuilder();
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT provider, user_number, identifier, file_name, url, tiny_url, fingerprint "
                             + "FROM BOSS_PUBLICATIONS WHERE user_number = ? AND provider LIKE ? "
                             + "ORDER BY provider, identifier")) {
            statement.setInt(1, userNumber);
            // LIKE with a trailing "%" is a prefix match, so "dropbox:" selects every account of
            // that kind, such as "dropbox:<id>". Detached rows never match, because NULL = ? is
            // never true.
            statement.setString(2, kind + "%");
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    Publication publication = publication(rows);
                    // publication() has already turned a null into "", so isBlank cannot throw
                    // here. A row with only a URL adds one "Boss Player Configuration: <url>" line
                    // and no TinyURL line.
                    if (!publication.url().isBlank()) {
                        links.append("Boss Player Configuration: ").append(publication.url()).append('\n');
                    }
                    if (!publication.tinyUrl().isBlank()) {
                        links.append("Boss Player TinyURL: ").append(publication.tinyUrl()).append('\n');
                    }
                }
            }
        }
        return links.toString();
    }

    private static Publication publication(ResultSet rows) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull is what tells a removed user apart from a real
        // user number 0.
        int userNumber = rows.getInt("user_number");
        Integer user = rows.wasNull() ? null : userNumber;
        return new Publication(rows.getString("provider"), user, rows.getString("identifier"),
                text(rows.getString("file_name")), text(rows.getString("url")), text(rows.getString("tiny_url")),
                text(rows.getString("fingerprint")));
    }

    /**
     * Maps null to "" for both storage and reading. An empty string stays as it is, so the two
     * cases look the same afterwards.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
