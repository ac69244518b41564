/*
 * Tests XcUserLayoutPasswords, which gives each pair of a user and a layout assigned through the
 * LAYOUTS users column its own password in XC_USER_LAYOUT_PASSWORDS. Setup makes users 1 (alice)
 * and 2 (bob) and layouts 10 and 20; layout 20 also lists user 99, who has no USERS row. The tests
 * cover the initialize, ready and close cycle, and resolving a name and password to a Login of
 * user and layout. They also cover reconcile after assignments change and a rename made through
 * updateUser.
 */
package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.sources.User;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XcUserLayoutPasswordsTest {

    @TempDir
    Path folder;
    private Database database;
    private XcUserLayoutPasswords passwords;

    @BeforeEach
    void open() throws Exception {
        database = new Database(folder.resolve("db/IPTVBoss").toString());
        database.createUserTable();
        database.createLayoutsTable();
        // The users column holds a bracketed list of user numbers: layout 10 has users 1 and 2,
        // and layout 20 has 1 and 99.
        execute("INSERT INTO USERS (user_number, user_name, password, enabled) VALUES (1, 'alice', 'pw', TRUE)",
                "INSERT INTO USERS (user_number, user_name, password, enabled) VALUES (2, 'bob', 'pw', TRUE)",
                "INSERT INTO LAYOUTS (layoutid, name, users) VALUES (10, 'Ten', '[1,2]')",
                "INSERT INTO LAYOUTS (layoutid, name, users) VALUES (20, 'Twenty', '[1,99]')");
        // The instance comes from the database, so a change made through the database, such as
        // updateUser in the third test, reaches its logins.
        passwords = database.getXcPasswords();
    }

    @AfterEach
    void close() {
        database.closeForFileOperation("test");
    }

    /**
     * Runs every statement on one connection, which is closed afterwards.
     */
    private void execute(String... sql) throws SQLException {
        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement()) {
            for (String line : sql) statement.execute(line);
        }
    }

    /** user_number:layout_id -> password */
    private Map<String, String> stored() throws SQLException {
        // Keys join the user number and layout id, so alice's row for layout 20 is "1:20".
        Map<String, String> rows = new HashMap<>();
        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT user_number, layout_id, password FROM XC_USER_LAYOUT_PASSWORDS")) {
            while (result.next()) rows.put(result.getInt(1) + ":" + result.getInt(2), result.getString(3));
        }
        return rows;
    }

    @Test
    void everyAssignmentGetsItsOwnLogin() throws SQLException {
        // The logins are not ready until initialize has run.
        assertFalse(passwords.ready());
        passwords.initialize();
        assertTrue(passwords.ready());

        Map<String, String> rows = stored();
        // User 99 does not exist, so layout 20 holds only user 1.
        assertEquals(java.util.Set.of("1:10", "2:10", "1:20"), rows.keySet());
        // The same user gets a different password for each layout, so the password decides which
        // layout a login opens.
        assertNotEquals(rows.get("1:10"), rows.get("1:20"));
        assertEquals(new XcUserLayoutPasswords.Login(1, 20), passwords.resolve("alice", rows.get("1:20")));
        assertEquals(new XcUserLayoutPasswords.Login(2, 10), passwords.resolve("bob", rows.get("2:10")));
        // Bob with alice's layout-10 password is refused, because the password must belong to the
        // named user.
        assertNull(passwords.resolve("bob", rows.get("1:10")));
        // A null password resolves to null rather than matching.
        assertNull(passwords.resolve("alice", null));
        assertEquals(rows.get("1:20"), passwords.password(1, 20));
        // Bob has no password for layout 20, since he is not assigned to it.
        assertNull(passwords.password(2, 20));

        // After close, every lookup gives null, even for a pair that resolved before.
        passwords.close();
        assertFalse(passwords.ready());
        assertNull(passwords.resolve("alice", rows.get("1:20")));
        assertNull(passwords.password(1, 20));
    }

    @Test
    void reconcileFollowsAssignmentsAndKeepsExistingPasswords() throws SQLException {
        passwords.initialize();
        Map<String, String> before = stored();

        // Layout 10 drops user 1 and keeps user 2, layout 20 is removed, and the new layout 30
        // assigns user 1.
        execute("UPDATE LAYOUTS SET users = '[2]' WHERE layoutid = 10", "DELETE FROM LAYOUTS WHERE layoutid = 20",
                "INSERT INTO LAYOUTS (layoutid, name, users) VALUES (30, 'Thirty', '[1]')");
        // Reconcile removes the rows of dropped assignments and adds passwords for new ones. The
        // kept pair 2:10 keeps its password.
        passwords.reconcile();

        Map<String, String> after = stored();
        assertEquals(java.util.Set.of("2:10", "1:30"), after.keySet());
        assertEquals(before.get("2:10"), after.get("2:10"));
        // Alice's old layout-10 password no longer resolves once her assignment is gone.
        assertNull(passwords.resolve("alice", before.get("1:10")));
        assertEquals(new XcUserLayoutPasswords.Login(1, 30), passwords.resolve("alice", after.get("1:30")));
    }

    @Test
    void loginsFollowAUserUpdateMadeThroughAnXcMutation() throws SQLException {
        passwords.initialize();
        String password = stored().get("2:10");

        // Renames user 2 from bob to robert; the password and layout assignment stay the same.
        database.updateUser(new User(2, "robert", "pw", new ArrayList<>(), new HashMap<>(), new HashMap<>(), true, ""));

        // Logins follow the name: the old name fails, and the new name with the same password
        // reaches layout 10.
        assertNull(passwords.resolve("bob", password));
        assertEquals(new XcUserLayoutPasswords.Login(2, 10), passwords.resolve("robert", password));
    }
}
