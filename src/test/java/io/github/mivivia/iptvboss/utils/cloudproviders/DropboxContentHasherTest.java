/*
 * Checks DropboxUtil.computeDropboxContentHash against a hash built in the test. The hash is
 * SHA-256 of each 4 MiB block, then SHA-256 over those block digests in order, written as
 * lowercase hex.
 */
package io.github.mivivia.iptvboss.utils.cloudproviders;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DropboxContentHasherTest {

    @Test
    void hashesFourMebibyteBlocksThenTheBlockHashes(@TempDir Path folder) throws Exception {
        int block = 4 * 1024 * 1024;
        // One full block plus 3 bytes gives two blocks, so a short final block is covered too.
        byte[] content = new byte[block + 3];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        Path file = Files.write(folder.resolve("upload.m3u"), content);

        MessageDigest overall = MessageDigest.getInstance("SHA-256");
        overall.update(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(content, 0, block)));
        overall.update(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(content, block, content.length)));
        String expected = HexFormat.of().formatHex(overall.digest());

        assertEquals(expected, DropboxUtil.computeDropboxContentHash(file.toFile()));
    }
}
