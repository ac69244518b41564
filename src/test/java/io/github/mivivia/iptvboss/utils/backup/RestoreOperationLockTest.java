/*
 * Checks that RestoreOperationLock lets one owner hold a backups folder at a time, returns null to
 * a second caller, and frees the folder once closed, even after a repeated close.
 */
package io.github.mivivia.iptvboss.utils.backup;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class RestoreOperationLockTest {

    @TempDir
    Path backups;

    @Test
    void aSecondOwnerIsRefusedUntilTheFirstCloses() throws Exception {
        RestoreOperationLock first = RestoreOperationLock.acquire(backups, true);
        assertNotNull(first);
        // Recovery asks without waiting and must skip while a restore owns the folder.
        assertNull(RestoreOperationLock.acquire(backups, false));

        first.close();
        // The second close throws nothing, and the lock can still be acquired afterwards.
        first.close();
        try (RestoreOperationLock second = RestoreOperationLock.acquire(backups, false)) {
            assertNotNull(second);
        }
    }
}
