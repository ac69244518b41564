package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Who may use the Server Console. The administrator password is kept as a PBKDF2 hash in the
 * config (bossAdminPasswordHash); the console identity (that hash, user name, section PIN and
 * which console sections the PIN locks) is local to this installation, in
 * xc-admin-identity.json of the data folder, and is not part of database backups. The server
 * database is copied from the main one at each start, so the hash in the identity is what
 * keeps the administrator login from one start to the next.
 */
public final class BossAdminSecurity {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String IDENTITY_FILE = "xc-admin-identity.json";
    private static final String DEFAULT_USERNAME = "admin";
    private static final int ITERATIONS = 210_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Console sections that need the section PIN before they open. */
    public record SectionLockPolicy(boolean logViewing, boolean logDownloading, boolean metadata,
                                    boolean serverSettings, boolean users, boolean pairedDevices,
                                    boolean linkRestore, boolean apiKeys) {
    }

    private final String username;
    private String passwordHash;
    private final String sectionPinHash;
    private final SectionLockPolicy sectionLockPolicy;

    BossAdminSecurity() {
        JsonNode identity = readIdentity();
        String name = identity.path("username").asText("");
        username = name.isBlank() ? DEFAULT_USERNAME : name;
        passwordHash = identity.path("passwordHash").asText("");
        sectionPinHash = identity.path("sectionPinHash").asText("");
        JsonNode locks = identity.path("sectionLocks");
        sectionLockPolicy = new SectionLockPolicy(locks.path("logViewing").asBoolean(false),
                locks.path("logDownloading").asBoolean(false), locks.path("metadata").asBoolean(false),
                locks.path("serverSettings").asBoolean(false), locks.path("users").asBoolean(false),
                locks.path("pairedDevices").asBoolean(false), locks.path("linkRestore").asBoolean(false),
                locks.path("apiKeys").asBoolean(false));
        if (identity.isEmpty()) {
            writeIdentity();
        }
    }

    public String username() {
        return username;
    }

    public SectionLockPolicy sectionLockPolicy() {
        return sectionLockPolicy;
    }

    public boolean hasSectionPin() {
        return !sectionPinHash.isBlank();
    }

    /**
     * Sections are locked but no PIN is set, so the console password unlocks them until a PIN
     * replaces it.
     */
    public boolean sectionPinUpgradeRequired() {
        SectionLockPolicy locks = sectionLockPolicy;
        boolean anyLocked = locks.logViewing() || locks.logDownloading() || locks.metadata() || locks.serverSettings()
                || locks.users() || locks.pairedDevices() || locks.linkRestore() || locks.apiKeys();
        return anyLocked && !hasSectionPin();
    }

    /**
     * Removes the local console identity, so the next server start creates a new one. Server data
     * is left alone.
     */
    public static void resetLocalIdentity() {
        Path file = identityFile();
        if (file == null) {
            return;
        }
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new IllegalStateException("Could not remove the XC administrator identity " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Creates an administrator password when neither the config nor the local identity holds
     * one, stores its hash in both and returns it so it can be shown once. Returns null when a
     * password already exists (a hash kept only in the identity is put back into the config) or
     * no config is loaded.
     */
    String ensureAdministratorPassword(Config config) {
        if (config == null) {
            return null;
        }
        String stored = config.getBossAdminPasswordHash();
        if (stored != null && !stored.isBlank()) {
            return null;
        }
        if (!passwordHash.isBlank()) {
            config.setBossAdminPasswordHash(passwordHash);
            return null;
        }
        StringBuilder password = new StringBuilder();
        while (password.length() < 16) {
            password.append(Utils.getNewPassword());
        }
        String generated = password.substring(0, 16);
        passwordHash = hash(generated);
        config.setBossAdminPasswordHash(passwordHash);
        // Not initialized: the administrator has not chosen a password yet.
        config.setBossAdminPasswordInitialized(false);
        writeIdentity();
        return generated;
    }

    /** Checks a console login against the user name and the stored password hash. */
    boolean authenticate(String user, String password) {
        Config config = IPTVBoss.getConfig();
        String stored = config == null ? null : config.getBossAdminPasswordHash();
        if (stored == null || stored.isBlank() || user == null || password == null) {
            return false;
        }
        boolean nameMatches = MessageDigest.isEqual(user.getBytes(StandardCharsets.UTF_8),
                username.getBytes(StandardCharsets.UTF_8));
        return verify(password, stored) && nameMatches;
    }

    /** "pbkdf2-sha256$iterations$salt$hash", salt and hash in Base64. */
    static String hash(String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return "pbkdf2-sha256$" + ITERATIONS + "$" + Base64.getEncoder().encodeToString(salt) + "$"
                + Base64.getEncoder().encodeToString(derive(password, salt, ITERATIONS));
    }

    static boolean verify(String password, String stored) {
        String[] parts = stored.split("\\$");
        if (parts.length != 4 || !"pbkdf2-sha256".equals(parts[0])) {
            return false;
        }
        try {
            int iterations = Integer.parseInt(parts[1]);
            byte[] salt = Base64.getDecoder().decode(parts[2]);
            byte[] expected = Base64.getDecoder().decode(parts[3]);
            return MessageDigest.isEqual(expected, derive(password, salt, iterations));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] derive(String password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2 is not available", e);
        }
    }

    private static Path identityFile() {
        String folder = IPTVBoss.getMainFolder();
        return folder == null ? null : Path.of(folder, IDENTITY_FILE);
    }

    private static JsonNode readIdentity() {
        Path file = identityFile();
        if (file == null || !Files.isRegularFile(file)) {
            return MAPPER.createObjectNode();
        }
        try {
            JsonNode node = MAPPER.readTree(file.toFile());
            return node == null ? MAPPER.createObjectNode() : node;
        } catch (IOException e) {
            log("Could not read the XC administrator identity; using defaults. " + e.getMessage());
            return MAPPER.createObjectNode();
        }
    }

    private void writeIdentity() {
        Path file = identityFile();
        if (file == null) {
            return;
        }
        ObjectNode identity = MAPPER.createObjectNode();
        identity.put("username", username);
        identity.put("passwordHash", passwordHash);
        identity.put("sectionPinHash", sectionPinHash);
        identity.set("sectionLocks", MAPPER.valueToTree(sectionLockPolicy));
        try {
            Files.createDirectories(file.getParent());
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), identity);
        } catch (IOException e) {
            log("Could not write the XC administrator identity: " + e.getMessage());
        }
    }

    private static void log(String message) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }
}
