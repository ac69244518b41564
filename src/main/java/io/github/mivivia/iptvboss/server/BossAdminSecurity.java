package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import org.apache.commons.codec.binary.Base32;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Who may use the Server Console. The console identity (user name, PBKDF2 password hash, section
 * PIN hash, which console sections the PIN locks, the two-factor secret and the recovery code
 * hashes) is local to this installation, in xc-admin-identity.json of the data folder, and is not
 * part of database backups. The login is checked against the identity alone: the server database
 * is copied from the main one at each start and can be replaced by a restore, so the config's
 * bossAdminPasswordHash is only a copy of it. Browser sessions (cookie) carry the passed second
 * factor and section unlocks; they live in memory.
 */
public final class BossAdminSecurity {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String IDENTITY_FILE = "xc-admin-identity.json";
    private static final String DEFAULT_USERNAME = "admin";
    private static final int ITERATIONS = 210_000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long SESSION_MILLIS = TimeUnit.HOURS.toMillis(12);
    private static final long UNLOCK_MILLIS = TimeUnit.MINUTES.toMillis(15);

    /** Console sections that need the section PIN before they open. */
    public record SectionLockPolicy(boolean logViewing, boolean logDownloading, boolean metadata,
                                    boolean serverSettings, boolean users, boolean pairedDevices,
                                    boolean linkRestore, boolean apiKeys) {
    }

    /** A browser signed in to the console: whether it gave the second factor, and until when its sections are unlocked. */
    private static final class Session {
        final long createdAt = System.currentTimeMillis();
        volatile boolean verified;
        volatile long unlockedUntil;
    }

    // Changed under the lock, read by every request without it.
    private volatile String username;
    private volatile String passwordHash;
    private volatile String sectionPinHash;
    private volatile SectionLockPolicy sectionLockPolicy;
    /** Base64 of the two-factor key; blank while two-factor login is off. */
    private volatile String totpSecret;
    private final List<String> recoveryCodeHashes = new ArrayList<>();
    private byte[] pendingTotpSecret;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    BossAdminSecurity() {
        JsonNode identity = readIdentity();
        String name = identity.path("username").asText("");
        username = name.isBlank() ? DEFAULT_USERNAME : name;
        passwordHash = identity.path("passwordHash").asText("");
        sectionPinHash = identity.path("sectionPinHash").asText("");
        sectionLockPolicy = locks(identity.path("sectionLocks"));
        totpSecret = identity.path("totpSecret").asText("");
        identity.path("recoveryCodes").forEach(code -> recoveryCodeHashes.add(code.asText()));
        if (identity.isEmpty()) {
            writeIdentity();
        }
    }

    /** Reads lock flags by name; a flag that is not there is off. */
    static SectionLockPolicy locks(JsonNode locks) {
        return new SectionLockPolicy(locks.path("logViewing").asBoolean(false),
                locks.path("logDownloading").asBoolean(false), locks.path("metadata").asBoolean(false),
                locks.path("serverSettings").asBoolean(false), locks.path("users").asBoolean(false),
                locks.path("pairedDevices").asBoolean(false), locks.path("linkRestore").asBoolean(false),
                locks.path("apiKeys").asBoolean(false));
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
     * Creates an administrator password when the local identity holds none, stores its hash in
     * the identity and the config and returns it so it can be shown once. Returns null when the
     * identity holds a password (its hash is copied into the config) or no config is loaded. A
     * hash that only the config holds came with a database and is not taken.
     */
    String ensureAdministratorPassword(Config config) {
        if (config == null) {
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

    /** Checks a console login against the user name and the identity's password hash. */
    boolean authenticate(String user, String password) {
        if (user == null) {
            return false;
        }
        boolean nameMatches = MessageDigest.isEqual(user.getBytes(StandardCharsets.UTF_8),
                username.getBytes(StandardCharsets.UTF_8));
        return checkPassword(password) && nameMatches;
    }

    boolean checkPassword(String password) {
        return password != null && !passwordHash.isBlank() && verify(password, passwordHash);
    }

    /**
     * Changes the user name and, when a new password is given, the password. Every browser is
     * signed out. Throws IllegalArgumentException with the reason when the change is refused.
     */
    synchronized void updateAccount(String currentPassword, String newUsername, String newPassword, String confirmation) {
        requirePassword(currentPassword);
        String name = newUsername == null ? "" : newUsername.trim();
        if (name.length() < 3 || name.length() > 64) {
            throw new IllegalArgumentException("The user name needs 3 to 64 characters.");
        }
        boolean changePassword = newPassword != null && !newPassword.isEmpty();
        if (changePassword && newPassword.length() < 12) {
            throw new IllegalArgumentException("The new password needs at least 12 characters.");
        }
        if (changePassword && !newPassword.equals(confirmation)) {
            throw new IllegalArgumentException("The new passwords do not match.");
        }
        username = name;
        if (changePassword) {
            passwordHash = hash(newPassword);
            Config config = IPTVBoss.getConfig();
            if (config != null) {
                config.setBossAdminPasswordHash(passwordHash);
                config.setBossAdminPasswordInitialized(true);
            }
        }
        sessions.clear();
        writeIdentity();
    }

    // ---------------------------------------------------------------- sessions and two-factor login

    /** The session the cookie names, or a new one when it names none that is still open. */
    String session(String id) {
        long now = System.currentTimeMillis();
        sessions.values().removeIf(session -> now - session.createdAt > SESSION_MILLIS);
        if (id != null && sessions.containsKey(id)) {
            return id;
        }
        String created = UUID.randomUUID().toString();
        sessions.put(created, new Session());
        return created;
    }

    /** Ends the session: the browser's next sign-in starts again, with its second factor and unlocks. */
    void signOut(String session) {
        sessions.remove(session);
    }

    /** True when the session needs no second factor or has given it. */
    boolean isSignedIn(String session) {
        Session open = sessions.get(session);
        return open != null && (!totpEnabled() || open.verified);
    }

    /** Takes an authenticator code or an unused recovery code as the session's second factor. */
    synchronized boolean verifyLoginCode(String session, String code) {
        Session open = sessions.get(session);
        if (open == null || !(checkTotp(code) || useRecoveryCode(code))) {
            return false;
        }
        open.verified = true;
        return true;
    }

    boolean totpEnabled() {
        return !totpSecret.isBlank();
    }

    int recoveryCodesRemaining() {
        return recoveryCodeHashes.size();
    }

    /** Starts enrolment: a new key, as its Base32 text and its otpauth link. */
    synchronized String[] beginTotpEnrollment(String password) {
        requirePassword(password);
        pendingTotpSecret = new byte[20];
        RANDOM.nextBytes(pendingTotpSecret);
        String secret = new Base32().encodeAsString(pendingTotpSecret);
        String label = URLEncoder.encode("IPTVBoss XC Server:" + username, StandardCharsets.UTF_8).replace("+", "%20");
        return new String[]{secret, "otpauth://totp/" + label + "?secret=" + secret
                + "&issuer=IPTVBoss%20XC%20Server&algorithm=SHA1&digits=6&period=30"};
    }

    /**
     * Ends enrolment with a code of the new key, which also counts as the session's second
     * factor; returns the recovery codes to show once.
     */
    synchronized List<String> confirmTotp(String session, String code) {
        if (pendingTotpSecret == null) {
            throw new IllegalArgumentException("Set up the authenticator first.");
        }
        if (!matchesTotp(pendingTotpSecret, code, System.currentTimeMillis())) {
            throw new IllegalArgumentException("The authenticator code is not valid.");
        }
        totpSecret = Base64.getEncoder().encodeToString(pendingTotpSecret);
        pendingTotpSecret = null;
        Session open = sessions.get(session);
        if (open != null) {
            open.verified = true;
        }
        return newRecoveryCodes();
    }

    synchronized List<String> regenerateRecoveryCodes(String password, String code) {
        requirePassword(password);
        if (!checkTotp(code)) {
            throw new IllegalArgumentException("The authenticator code is not valid.");
        }
        return newRecoveryCodes();
    }

    /** Turns two-factor login off and signs out every browser. */
    synchronized void disableTotp(String password, String code) {
        requirePassword(password);
        if (!(checkTotp(code) || useRecoveryCode(code))) {
            throw new IllegalArgumentException("The authenticator or recovery code is not valid.");
        }
        totpSecret = "";
        recoveryCodeHashes.clear();
        sessions.clear();
        writeIdentity();
    }

    private boolean checkTotp(String code) {
        return totpEnabled() && matchesTotp(Base64.getDecoder().decode(totpSecret), code, System.currentTimeMillis());
    }

    /** RFC 6238: HMAC-SHA1 over 30-second steps, six digits; the step before and after count too. */
    static boolean matchesTotp(byte[] key, String code, long millis) {
        if (code == null || !code.trim().matches("[0-9]{6}")) {
            return false;
        }
        long step = millis / 30_000L;
        for (long candidate = step - 1; candidate <= step + 1; candidate++) {
            if (MessageDigest.isEqual(totp(key, candidate).getBytes(StandardCharsets.US_ASCII),
                    code.trim().getBytes(StandardCharsets.US_ASCII))) {
                return true;
            }
        }
        return false;
    }

    static String totp(byte[] key, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] digest = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int offset = digest[digest.length - 1] & 0x0f;
            int binary = ((digest[offset] & 0x7f) << 24) | ((digest[offset + 1] & 0xff) << 16)
                    | ((digest[offset + 2] & 0xff) << 8) | (digest[offset + 3] & 0xff);
            return String.format("%06d", binary % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA1 is not available", e);
        }
    }

    /** Ten new one-time codes replace the old ones; only their SHA-256 hashes are kept. */
    private List<String> newRecoveryCodes() {
        List<String> codes = new ArrayList<>();
        recoveryCodeHashes.clear();
        for (int i = 0; i < 10; i++) {
            byte[] random = new byte[5];
            RANDOM.nextBytes(random);
            String code = HexFormat.of().formatHex(random);
            codes.add(code.substring(0, 5) + "-" + code.substring(5));
            recoveryCodeHashes.add(XCCloudSyncService.sha256(code));
        }
        writeIdentity();
        return codes;
    }

    private boolean useRecoveryCode(String code) {
        String normalized = code == null ? "" : code.trim().toLowerCase().replace("-", "").replace(" ", "");
        if (!totpEnabled() || !recoveryCodeHashes.remove(XCCloudSyncService.sha256(normalized))) {
            return false;
        }
        writeIdentity();
        return true;
    }

    // ---------------------------------------------------------------- section PIN

    /**
     * Sets the PIN (when one is given) and the locked sections; revokes every section unlock.
     * Throws IllegalArgumentException with the reason when the change is refused.
     */
    synchronized void updateSectionSecurity(String password, String pin, String confirmation, SectionLockPolicy locks) {
        requirePassword(password);
        if (pin != null && !pin.isEmpty()) {
            if (!pin.matches("[0-9]{6}")) {
                throw new IllegalArgumentException("The section PIN needs six digits.");
            }
            if (!pin.equals(confirmation)) {
                throw new IllegalArgumentException("The section PINs do not match.");
            }
            sectionPinHash = hash(pin);
        }
        sectionLockPolicy = locks;
        sessions.values().forEach(session -> session.unlockedUntil = 0L);
        writeIdentity();
    }

    /**
     * Opens the locked sections for the session for fifteen minutes, given the section PIN (or the
     * console password while no PIN is set).
     */
    boolean unlock(String session, String secret) {
        Session open = sessions.get(session);
        boolean valid = hasSectionPin() ? secret != null && verify(secret, sectionPinHash) : checkPassword(secret);
        if (open == null || !valid) {
            return false;
        }
        open.unlockedUntil = System.currentTimeMillis() + UNLOCK_MILLIS;
        return true;
    }

    boolean isUnlocked(String session) {
        Session open = sessions.get(session);
        return open != null && open.unlockedUntil > System.currentTimeMillis();
    }

    private void requirePassword(String password) {
        if (!checkPassword(password)) {
            throw new IllegalArgumentException("The current password is not correct.");
        }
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
            if (node == null || !node.isObject()) {
                throw new IOException("the file holds no identity");
            }
            return node;
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the XC administrator identity " + file + ": " + e.getMessage(), e);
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
        identity.put("totpSecret", totpSecret);
        identity.set("recoveryCodes", MAPPER.valueToTree(recoveryCodeHashes));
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
