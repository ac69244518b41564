package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.ProviderTestProgram;
import io.github.mivivia.iptvboss.utils.Config;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BossAdminSecurityTest {

    @TempDir
    Path folder;

    /**
     * Each server start copies the main database over the server one, so the config comes without
     * the hash: the next start takes the administrator login back from the local identity, and only
     * after the reset (-xc-reset-admin) is a new password made.
     */
    @Test
    void theAdministratorLoginOutlivesARestartUntilAReset() throws Exception {
        try (ProviderTestProgram program = ProviderTestProgram.start(folder)) {
            Config config = IPTVBoss.getConfig();
            String password = new BossAdminSecurity().ensureAdministratorPassword(config);
            config.setBossAdminPasswordHash("");

            BossAdminSecurity restarted = new BossAdminSecurity();
            assertNull(restarted.ensureAdministratorPassword(config));
            assertTrue(restarted.authenticate("admin", password));

            config.setBossAdminPasswordHash("");
            BossAdminSecurity.resetLocalIdentity();
            assertNotNull(new BossAdminSecurity().ensureAdministratorPassword(config));
        }
    }
}
