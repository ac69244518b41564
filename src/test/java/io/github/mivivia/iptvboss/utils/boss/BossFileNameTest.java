/*
 * Checks that BossFileName.forUser builds a ".boss" name from a user name and number, replacing
 * unsafe characters, trimming dots and spaces at the edges, and falling back to "user" when
 * nothing usable is left.
 */
package io.github.mivivia.iptvboss.utils.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BossFileNameTest {

    @Test
    void replacesUnsafeCharactersTrimsEdgesAndFallsBackToUser() {
        assertEquals("a_b_42.boss", BossFileName.forUser(" a/b. ", "42"));
        assertEquals("user_7.boss", BossFileName.forUser("...", "7"));
        assertEquals("user_7.boss", BossFileName.forUser(null, "7"));
    }
}
