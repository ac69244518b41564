package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudClientCredential;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;

/**
 * The desktop's key for telling a Dropbox or Google Drive fed XC Server to reload. The key is
 * kept encrypted in the data folder with a key that never leaves this computer, so a copied data
 * folder does not carry a usable key. A key provisioned by pairing with the XC Server wins over a
 * stored one.
 */
public final class XCReloadClientCredentialStore {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String STORE_FILE = "xc-reload-credential.json";
    private static final String KEY_FILE = "xc-local.key";
    private static final int IV_BYTES = 12;

    /**
     * available is false when a stored key exists but cannot be decrypted here; secret is then
     * empty.
     */
    public record CredentialRead(String secret, boolean available) {
    }

    public CredentialRead loadOrMigrateResult(Config config) {
        if (config == null || IPTVBoss.getMainFolder() == null) {
            return new CredentialRead("", false);
        }
        String paired = pairedReloadKey();
        if (!paired.isBlank()) {
            String stored;
            try {
                stored = readStored();
            } catch (IllegalStateException e) {
                // A stored key that cannot be read here is replaced by the paired key.
                stored = null;
            }
            try {
                if (!paired.equals(stored)) {
                    save(paired);
                }
            } catch (IllegalStateException e) {
                // The paired key is still usable even when it cannot be stored locally.
            }
            return new CredentialRead(paired, true);
        }
        try {
            return new CredentialRead(readStored(), true);
        } catch (IllegalStateException e) {
            return new CredentialRead("", false);
        }
    }

    /**
     * Encrypts and stores the key. Throws IllegalStateException when it cannot be written.
     */
    public void save(String secret) {
        try {
            byte[] iv = new byte[IV_BYTES];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, localKey(true), new GCMParameterSpec(128, iv));
            ObjectNode stored = MAPPER.createObjectNode();
            stored.put("version", 1);
            stored.put("iv", Base64.getEncoder().encodeToString(iv));
            stored.put("secret", Base64.getEncoder().encodeToString(cipher.doFinal(secret.trim().getBytes(StandardCharsets.UTF_8))));
            Path file = folder().resolve(STORE_FILE);
            Files.createDirectories(file.getParent());
            MAPPER.writeValue(file.toFile(), stored);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Could not save the XC reload key: " + e.getMessage(), e);
        }
    }

    /** The stored key, "" when none was stored; throws when it cannot be read here. */
    private String readStored() {
        Path file = folder().resolve(STORE_FILE);
        if (!Files.isRegularFile(file)) {
            return "";
        }
        try {
            JsonNode stored = MAPPER.readTree(file.toFile());
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, localKey(false),
                    new GCMParameterSpec(128, Base64.getDecoder().decode(stored.path("iv").asText())));
            return new String(cipher.doFinal(Base64.getDecoder().decode(stored.path("secret").asText())), StandardCharsets.UTF_8);
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("The stored XC reload key cannot be read on this computer.", e);
        }
    }

    private static SecretKeySpec localKey(boolean create) throws IOException {
        Path keyFile = folder().resolve(KEY_FILE);
        if (!Files.isRegularFile(keyFile)) {
            if (!create) {
                throw new IOException("No local key");
            }
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            Files.createDirectories(keyFile.getParent());
            Files.write(keyFile, key);
            try {
                Files.setPosixFilePermissions(keyFile, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException ignored) {
                // Not a POSIX file system; the file keeps the folder's permissions.
            }
        }
        byte[] key = Files.readAllBytes(keyFile);
        if (key.length != 32) {
            throw new IOException("Local key has the wrong length");
        }
        return new SecretKeySpec(key, "AES");
    }

    private static String pairedReloadKey() {
        Optional<XCCloudClientCredential> credential = IPTVBoss.getXcCloudSyncCoordinator().getClient().credential();
        return credential.map(value -> value.reloadApiKey == null ? "" : value.reloadApiKey.trim()).orElse("");
    }

    private static Path folder() {
        return Path.of(IPTVBoss.getMainFolder());
    }
}
