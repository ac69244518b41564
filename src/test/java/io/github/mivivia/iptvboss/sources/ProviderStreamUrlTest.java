/*
 * Tests ProviderStreamUrl.baseUrl, which reduces a URL to scheme, host, port and a trailing slash.
 * It uses the alternate host when one is set and the main URL when the alternate is null or blank,
 * treats a host without a scheme as http, and returns "" when neither gives a host.
 */
package io.github.mivivia.iptvboss.sources;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProviderStreamUrlTest {

    @Test
    void usesTheAlternateHostWhenOneIsSet() {
        // The path and query are dropped; only scheme, host and port are kept.
        assertEquals("http://alt.example:8080/",
                ProviderStreamUrl.baseUrl("http://alt.example:8080/player_api.php?username=a", "http://main.example/"));
        // An alternate of only spaces counts as unset, so the main URL's host and port are used.
        assertEquals("http://main.example:25461/",
                ProviderStreamUrl.baseUrl("  ", "http://main.example:25461/get.php?type=m3u"));
    }

    @Test
    void readsAHostWithoutSchemeAsHttpAndNothingAsEmpty() {
        // A null main URL does not matter once the alternate gives a host.
        assertEquals("http://alt.example:81/", ProviderStreamUrl.baseUrl("alt.example:81", null));
        // A null alternate and a blank main URL give "".
        assertEquals("", ProviderStreamUrl.baseUrl(null, " "));
    }
}
