/*
 * Keeps every automation key in one in-memory list, loaded from the JSON file when the store is
 * built and written back whole after each change. Create, list, revoke and authenticate all run
 * under the instance lock, so a save never overlaps another change. The secret's hash, made with
 * XCCloudSyncService.sha256, is the only link between a presented secret and its key. With no main
 * folder set, nothing is read or saved, and the keys last only as long as this instance.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/**
 * External Automation Keys of the Server Console: named keys with scopes (users:read,
 * users:write, users:delete) for the /boss.php/api/v1 user routes. They are server-local, in
 * xc-api-keys.json of the data folder, outside database backups; only a SHA-256 hash of each
 * secret is kept, the secret is shown once when the key is made.
 */
final class XCApiKeyStore {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String STORE_FILE = "xc-api-keys.json";
    /**
     * Create refuses any scope that is not in this list.
     */
    static final List<String> SCOPES = List.of("users:read", "users:write", "users:delete");

    /** Public fields so Jackson reads and writes it as it stands. */
    static final class ApiKey {
        public String id;
        public String name;
        public List<String> scopes = new ArrayList<>();
        public String prefix;
        public String secretHash;
        public long createdAt;
        public long expiresAt;
        public long lastUsedAt;
        public boolean revoked;
    }

    /**
     * Revoked and expired keys stay in the list, so the console can still show them with their
     * status.
     */
    private final List<ApiKey> keys = new ArrayList<>();

    XCApiKeyStore() {
        Path file = file();
        if (file != null && Files.isRegularFile(file)) {
            try {
                // A file that cannot be read stops construction instead of giving an empty store,
                // so no later save can overwrite it with an empty list.
                keys.addAll(MAPPER.readValue(file.toFile(), new TypeReference<List<ApiKey>>() { }));
            } catch (IOException e) {
                throw new IllegalStateException("Could not read the XC automation keys " + file + ": " + e.getMessage(), e);
            }
        }
    }

    /** Makes a key; the answer holds its secret, which is not kept. */
    synchronized ObjectNode create(String name, List<String> scopes, long expiresAt) {
        if (name == null || name.isBlank() || name.length() > 100) {
            throw new IllegalArgumentException("The key needs a name of up to 100 characters.");
        }
        // Only membership is checked, so a duplicate such as ["users:read", "users:read"] passes
        // and is stored as given.
        if (scopes.isEmpty() || !SCOPES.containsAll(scopes)) {
            throw new IllegalArgumentException("Choose at least one of the permissions " + SCOPES + ".");
        }
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        // Thirty-two random bytes become 43 unpadded Base64url characters, so each secret is
        // "ibk_" plus 43, which makes 47 characters.
        String secret = "ibk_" + Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        ApiKey key = new ApiKey();
        key.id = UUID.randomUUID().toString();
        key.name = name.trim();
        key.scopes = new ArrayList<>(scopes);
        // The first ten characters are "ibk_" plus six random ones, enough to tell keys apart in
        // the list.
        key.prefix = secret.substring(0, 10);
        key.secretHash = XCCloudSyncService.sha256(secret);
        key.createdAt = System.currentTimeMillis();
        // A value of zero or less never expires; see expired.
        key.expiresAt = expiresAt;
        keys.add(key);
        save();
        ObjectNode answer = MAPPER.createObjectNode();
        answer.put("status", "ok");
        answer.put("id", key.id);
        answer.put("secret", secret);
        return answer;
    }

    synchronized ArrayNode list() {
        ArrayNode list = MAPPER.createArrayNode();
        for (ApiKey key : keys) {
            ObjectNode node = list.addObject();
            node.put("id", key.id);
            node.put("name", key.name);
            node.set("scopes", MAPPER.valueToTree(key.scopes));
            node.put("prefix", key.prefix);
            // Revoked is checked first, so a key that is both revoked and past its expiry shows as
            // Revoked.
            node.put("status", key.revoked ? "Revoked" : expired(key) ? "Expired" : "Active");
            node.put("lastUsedAt", key.lastUsedAt);
            node.put("createdAt", key.createdAt);
            node.put("expiresAt", key.expiresAt);
        }
        return list;
    }

    synchronized boolean revoke(String id) {
        for (ApiKey key : keys) {
            if (key.id.equals(id) && !key.revoked) {
                key.revoked = true;
                save();
                return true;
            }
        }
        return false;
    }

    /** The active key with this secret, or null; using it is recorded. */
    synchronized ApiKey authenticate(String secret) {
        if (secret == null || secret.isBlank()) {
            return null;
        }
        // The presented secret is trimmed before hashing, so whitespace around it still matches.
        // Each stored hash is compared with MessageDigest.isEqual.
        byte[] hash = XCCloudSyncService.sha256(secret.trim()).getBytes(StandardCharsets.UTF_8);
        for (ApiKey key : keys) {
            if (!key.revoked && !expired(key) && MessageDigest.isEqual(hash, key.secretHash.getBytes(StandardCharsets.UTF_8))) {
                key.lastUsedAt = System.currentTimeMillis();
                // Every successful use rewrites the whole file to record lastUsedAt.
                save();
                return key;
            }
        }
        return null;
    }

    private static boolean expired(ApiKey key) {
        // An expiry equal to the current time already counts as expired.
        return key.expiresAt > 0 && key.expiresAt <= System.currentTimeMillis();
    }

    private void save() {
        Path file = file();
        if (file == null) {
            return;
        }
        try {
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), keys);
        } catch (IOException e) {
            // The change in memory has already been made when this throws. For example, a revoked
            // key stays revoked until restart even though the file still lists it as active.
            throw new IllegalStateException("Could not save the XC automation keys: " + e.getMessage(), e);
        }
    }

    private static Path file() {
        String folder = IPTVBoss.getMainFolder();
        return folder == null ? null : Path.of(folder, STORE_FILE);
    }
}
