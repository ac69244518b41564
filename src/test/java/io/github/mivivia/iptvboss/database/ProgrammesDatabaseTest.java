/*
 * Checks that closeForFileOperation shuts the pool of a ProgrammesDatabase opened through
 * openWithRecovery and does nothing when called again. It also checks that it removes the H2 lock
 * file and lets the data file be deleted, so the next open starts with an empty database.
 */
package io.github.mivivia.iptvboss.database;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProgrammesDatabaseTest {

    @TempDir
    Path folder;

    /**
     * True when JDBC metadata lists at least one table named PROGRAMMES; the connection and result
     * set are both closed before returning.
     */
    private static boolean hasProgrammesTable(ProgrammesDatabase database) throws SQLException {
        try (Connection connection = database.getConnection();
             ResultSet tables = connection.getMetaData().getTables(null, null, "PROGRAMMES", null)) {
            return tables.next();
        }
    }

    @Test
    void closingForAFileOperationReleasesTheFile() throws Exception {
        String base = folder.resolve("db/programmes").toString();
        ProgrammesDatabase database = ProgrammesDatabase.openWithRecovery(base, "test open", true);
        database.createEpgProgrammingTable();
        assertTrue(hasProgrammesTable(database));
        // A non-null active connection count marks an open pool; once the database is closed the
        // count reads as null.
        assertNotNull(database.getActiveConnectionCount());

        database.closeForFileOperation("test replacement");
        // A close on an already closed database must pass without throwing.
        database.closeForFileOperation("second close does nothing");

        assertNull(database.getActiveConnectionCount());
        assertThrows(SQLException.class, database::getConnection);
        // No lock file may remain, and deleting the data file must succeed, before the database is
        // reopened.
        assertFalse(Files.exists(Path.of(base + ".lock.db")));
        Files.delete(Path.of(base + ".mv.db"));

        ProgrammesDatabase reopened = ProgrammesDatabase.openWithRecovery(base, "test reopen", true);
        try {
            // The table is absent because the file was deleted, so the reopen built a new database
            // rather than recovering the old one.
            assertFalse(hasProgrammesTable(reopened));
        } finally {
            // The reopened pool is released even when the assertion fails.
            reopened.closePoolOnly();
        }
    }
}
