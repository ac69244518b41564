package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * XC logins: every user assigned to a layout (the LAYOUTS.users list) gets a password of its own
 * for that layout in XC_USER_LAYOUT_PASSWORDS, so a player's user name and password name both the
 * user and the layout. reconcile() brings the table in line with the assignments; the logins are
 * answered from an in-memory map that refresh() reloads. The monitor of this object is the outer
 * one of Database.xcMutation, so every method that writes is synchronized on it.
 */
public final class XcUserLayoutPasswords {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Database database;
    private boolean initialized;
    /**
     * The table as loaded, both ways round; null until loaded and again after close, which makes
     * ready() false.
     */
    private volatile Loaded loaded;

    public record Login(int userNumber, int layoutId) {}

    private record Credentials(String userName, String password) {}

    private record Loaded(Map<Credentials, Login> logins, Map<Login, String> passwords) {}

    XcUserLayoutPasswords(Database database) {
        this.database = database;
    }

    public boolean ready() {
        return loaded != null;
    }

    /**
     * Creates the table, gives every assignment a password and loads the logins. It must run
     * outside an XC mutation, because the CREATE would commit the shared transaction.
     */
    public synchronized void initialize() {
        if (database.isXcMutationActive()) throw new IllegalStateException("Initialize XC passwords before starting a mutation");
        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement()) {
            // A user's passwords differ from each other, so a user name and a password lead to
            // one layout.
            statement.execute("CREATE TABLE IF NOT EXISTS XC_USER_LAYOUT_PASSWORDS (user_number INT NOT NULL,"
                    + "layout_id INT NOT NULL, password VARCHAR NOT NULL, PRIMARY KEY(user_number, layout_id),"
                    + "UNIQUE(user_number, password))");
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to create the XC password table", e);
        }
        initialized = true;
        reconcile();
        loaded = load();
    }

    /**
     * @return the user and layout that this user name and password log in to, or null
     */
    public Login resolve(String userName, String password) {
        Loaded current = loaded;
        if (current == null || userName == null || password == null) return null;
        return current.logins().get(new Credentials(userName, password));
    }

    /**
     * @return the password of this user for this layout, or null when the user is not assigned to
     *         the layout or the logins are not loaded
     */
    public String password(int userNumber, int layoutId) {
        Loaded current = loaded;
        return current == null ? null : current.passwords().get(new Login(userNumber, layoutId));
    }

    /**
     * Gives the user this password for the layout. False when the user is not assigned to the
     * layout; a password the user already has for another layout is refused by the table.
     */
    public boolean setPassword(int userNumber, int layoutId, String password) {
        return database.xcMutation(() -> {
            try (Connection connection = database.getConnection();
                 PreparedStatement update = connection.prepareStatement(
                         "UPDATE XC_USER_LAYOUT_PASSWORDS SET password = ? WHERE user_number = ? AND layout_id = ?")) {
                update.setString(1, password);
                update.setInt(2, userNumber);
                update.setInt(3, layoutId);
                return update.executeUpdate() > 0;
            } catch (SQLException e) {
                throw new IllegalStateException("The password could not be changed; each of a user's layouts needs a password of its own.", e);
            }
        });
    }

    /**
     * Deletes the passwords of assignments that are gone (user deleted, or removed from the
     * layout, or layout deleted) and adds a new password for each new assignment; kept
     * assignments keep their password. Inside an XC mutation this joins its transaction and
     * xcMutation refreshes the logins after the commit; outside one it commits by itself and
     * refreshes loaded logins. Nothing happens before initialize().
     */
    synchronized void reconcile() {
        if (!initialized) return;
        boolean ownTransaction = !database.isXcMutationActive();
        try (Connection connection = database.getConnection()) {
            if (ownTransaction) connection.setAutoCommit(false);
            try {
                reconcile(connection);
                if (ownTransaction) connection.commit();
            } catch (SQLException | JsonProcessingException | RuntimeException failure) {
                if (ownTransaction) connection.rollback();
                throw failure;
            }
        } catch (SQLException | JsonProcessingException e) {
            throw new IllegalStateException("Unable to reconcile XC layout passwords", e);
        }
        if (ownTransaction && ready()) refresh();
    }

    private void reconcile(Connection connection) throws SQLException, JsonProcessingException {
        Set<Integer> users = new HashSet<>();
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT user_number FROM USERS")) {
            while (rows.next()) users.add(rows.getInt(1));
        }
        // Wanted pairs as user -> layouts, in a stable order so passwords are handed out alike on
        // every run.
        Map<Integer, Set<Integer>> wanted = new TreeMap<>();
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT layoutid, users FROM LAYOUTS ORDER BY layoutid")) {
            while (rows.next()) {
                int layoutId = rows.getInt(1);
                String assigned = rows.getString(2);
                if (assigned == null || assigned.isBlank()) continue;
                List<Integer> numbers = MAPPER.readValue(assigned, new TypeReference<List<Integer>>() { });
                if (numbers == null) continue;
                for (Integer user : numbers) {
                    if (user != null && users.contains(user)) wanted.computeIfAbsent(user, ignored -> new HashSet<>()).add(layoutId);
                }
            }
        }
        Map<Integer, Map<Integer, String>> existing = new HashMap<>();
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT user_number, layout_id, password FROM XC_USER_LAYOUT_PASSWORDS")) {
            while (rows.next()) existing.computeIfAbsent(rows.getInt(1), ignored -> new HashMap<>()).put(rows.getInt(2), rows.getString(3));
        }
        try (PreparedStatement delete = connection.prepareStatement("DELETE FROM XC_USER_LAYOUT_PASSWORDS WHERE user_number = ? AND layout_id = ?")) {
            for (Map.Entry<Integer, Map<Integer, String>> user : existing.entrySet()) {
                Set<Integer> layouts = wanted.getOrDefault(user.getKey(), Set.of());
                for (Integer layoutId : new ArrayList<>(user.getValue().keySet())) {
                    if (layouts.contains(layoutId)) continue;
                    delete.setInt(1, user.getKey());
                    delete.setInt(2, layoutId);
                    delete.executeUpdate();
                    user.getValue().remove(layoutId);
                }
            }
        }
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO XC_USER_LAYOUT_PASSWORDS (user_number, layout_id, password) VALUES (?, ?, ?)")) {
            for (Map.Entry<Integer, Set<Integer>> user : wanted.entrySet()) {
                Map<Integer, String> kept = existing.computeIfAbsent(user.getKey(), ignored -> new HashMap<>());
                for (Integer layoutId : user.getValue().stream().sorted().toList()) {
                    if (kept.containsKey(layoutId)) continue;
                    String password = Utils.getNewPassword();
                    while (kept.containsValue(password)) password = Utils.getNewPassword();
                    insert.setInt(1, user.getKey());
                    insert.setInt(2, layoutId);
                    insert.setString(3, password);
                    insert.executeUpdate();
                    kept.put(layoutId, password);
                }
            }
        }
    }

    /**
     * Reloads the logins. A failed read is logged and the logins loaded before stay in use.
     */
    synchronized void refresh() {
        try {
            loaded = load();
        } catch (IllegalStateException e) {
            if (IPTVBoss.getMainLogger() != null) IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    private Loaded load() {
        Map<Credentials, Login> logins = new HashMap<>();
        Map<Login, String> passwords = new HashMap<>();
        try (Connection connection = database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT u.user_name, p.password, p.user_number, p.layout_id "
                     + "FROM XC_USER_LAYOUT_PASSWORDS p JOIN USERS u ON u.user_number = p.user_number")) {
            while (rows.next()) {
                Login login = new Login(rows.getInt(3), rows.getInt(4));
                logins.put(new Credentials(rows.getString(1), rows.getString(2)), login);
                passwords.put(login, rows.getString(2));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to load XC layout passwords", e);
        }
        return new Loaded(Map.copyOf(logins), Map.copyOf(passwords));
    }

    /**
     * Drops the loaded logins, so ready() is false until the next initialize().
     */
    synchronized void close() {
        initialized = false;
        loaded = null;
    }
}
