package io.github.mivivia.iptvboss.utils.boss;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ".boss" file format of a Boss Player configuration: the magic bytes "BOSS", format version
 * 1, a random 12-byte nonce, then the configuration JSON (UTF-8) encrypted with AES-256-GCM. The
 * key is the SHA-256 of the format name, so any reader of the format can open it: the encryption
 * keeps the links out of plain view in the shared cloud folder, it does not hide them from a
 * Boss Player.
 */
final class BossCodec {

    private static final byte[] MAGIC = "BOSS".getBytes(StandardCharsets.US_ASCII);
    private static final byte VERSION = 1;
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final String FORMAT_NAME = "IPTVBoss Boss Player configuration";
    private static final SecureRandom RANDOM = new SecureRandom();

    private BossCodec() {
    }

    static byte[] encrypt(ObjectNode configuration) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(FORMAT_NAME.getBytes(StandardCharsets.UTF_8));
        byte[] nonce = new byte[NONCE_BYTES];
        RANDOM.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        // The header is authenticated with the content, so a changed version byte fails to open.
        byte[] header = ByteBuffer.allocate(MAGIC.length + 1).put(MAGIC).put(VERSION).array();
        cipher.updateAAD(header);
        byte[] sealed = cipher.doFinal(configuration.toString().getBytes(StandardCharsets.UTF_8));
        return ByteBuffer.allocate(header.length + NONCE_BYTES + sealed.length)
                .put(header).put(nonce).put(sealed).array();
    }
}
