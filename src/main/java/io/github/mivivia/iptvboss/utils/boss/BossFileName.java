/*
 * Builds a BOSS file name from a user name and a stable identifier; BossExports uses it when a
 * user's publication record is created or renamed.
 */
package io.github.mivivia.iptvboss.utils.boss;

/** Builds a readable, filesystem-safe name while retaining the stable user identifier for uniqueness. */
final class BossFileName {
    private BossFileName() {
    }

    static String forUser(String username, String stableIdentifier) {
        StringBuilder prefix = new StringBuilder();
        if (username != null) {
            username.strip().codePoints().limit(40).forEach(codePoint -> {
                if (Character.isISOControl(codePoint) || "<>:\"/\\|?*".indexOf(codePoint) >= 0) {
                    prefix.append('_');
                } else {
                    prefix.appendCodePoint(codePoint);
                }
            });
        }
        // Example: "  a/b. " strips to "a/b.", maps to "a_b.", and trims to "a_b", giving
        // "a_b_<id>.boss"; a blank result becomes "user".
        String safe = prefix.toString().replaceAll("^[. ]+|[. ]+$", "");
        if (safe.isBlank()) {
            safe = "user";
        }
        return safe + "_" + stableIdentifier + ".boss";
    }
}
