/*
 * Checks CloudPath's string helpers. They turn a listed entry, either a full path or a bare name,
 * into one absolute path under its folder, normalize separators, spaces and trailing slashes, and
 * split a path into folder and file name.
 */
package io.github.mivivia.iptvboss.utils.cloudproviders;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CloudPathTest {

    @Test
    void listedEntriesResolveToOneCanonicalPathWhateverTheProvider() {
        // Dropbox lists display paths, Google Drive bare names.
        assertEquals("/Sync/IPTVBossSync-5.zip", CloudPath.resolveListedEntry("/Sync/", "/Sync/IPTVBossSync-5.zip"));
        assertEquals("/Sync/IPTVBossSync-5.zip", CloudPath.resolveListedEntry("/Sync/", "IPTVBossSync-5.zip"));
        // Spaces are trimmed, the two backslashes become one slash, a leading slash is added and
        // the trailing one dropped; an empty path becomes the root.
        assertEquals("/Sync/a.zip", CloudPath.normalizeAbsolute(" Sync\\\\a.zip/ "));
        assertEquals("/", CloudPath.normalizeAbsolute(""));
    }

    @Test
    void splitsAPathIntoFolderAndFileName() {
        assertEquals("/Sync", CloudPath.folder("/Sync/IPTVBossSync-5.zip"));
        // A file at the root has "/" as its folder, and a name without any slash is its own file
        // name.
        assertEquals("/", CloudPath.folder("/a.zip"));
        assertEquals("IPTVBossSync-5.zip", CloudPath.fileName("/Sync/IPTVBossSync-5.zip"));
        assertEquals("a.zip", CloudPath.fileName("a.zip"));
    }
}
