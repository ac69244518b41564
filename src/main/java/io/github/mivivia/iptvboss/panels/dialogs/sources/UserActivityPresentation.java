package io.github.mivivia.iptvboss.panels.dialogs.sources;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.mivivia.iptvboss.sources.User;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;

/**
 * How the XC user activity dialog shows a user: the activity the paired XC Server reports is
 * merged into the local user, times are epoch milliseconds shown in local time, and the rows
 * whose last sync is oldest come first.
 */
final class UserActivityPresentation {

    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private UserActivityPresentation() {
    }

    /**
     * Copies the server's activity entry into the user. A null entry means the server reported
     * nothing for the user, so the user shows no activity, whatever the local database held.
     */
    static void applyServerActivity(User user, JsonNode activity) {
        if (activity == null) {
            user.setLastSyncAt(0L);
            user.setLastPlayedAt(0L);
            user.setLastPlayedType(null);
            user.setLastPlayedName(null);
            user.setLastPlayedStreamId(null);
            return;
        }
        user.setLastSyncAt(activity.path("lastSyncAt").asLong(0L));
        user.setLastPlayedAt(activity.path("lastPlayedAt").asLong(0L));
        user.setLastPlayedType(text(activity, "lastPlayedType"));
        user.setLastPlayedName(text(activity, "lastPlayedName"));
        user.setLastPlayedStreamId(text(activity, "lastPlayedStreamId"));
    }

    /**
     * "Never" for 0 or a negative time, else the local date and time, e.g. "2024-05-01 18:30:00".
     */
    static String formatTimestamp(long epochMillis) {
        if (epochMillis <= 0L) {
            return "Never";
        }
        return TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }

    /**
     * The last stream played, e.g. "Live: ESPN". The stream id stands in for a missing name, and
     * a user who played nothing gives "".
     */
    static String streamSummary(User user) {
        String name = isBlank(user.getLastPlayedName()) ? user.getLastPlayedStreamId() : user.getLastPlayedName();
        if (user.getLastPlayedAt() <= 0L || isBlank(name)) {
            return "";
        }
        String type = user.getLastPlayedType();
        if (isBlank(type)) {
            return name.trim();
        }
        String trimmedType = type.trim();
        return trimmedType.substring(0, 1).toUpperCase() + trimmedType.substring(1).toLowerCase() + ": " + name.trim();
    }

    /**
     * Oldest last sync first, so users that never synced lead; equal times go by user name,
     * ignoring case.
     */
    static Comparator<User> staleFirstComparator() {
        return Comparator.comparingLong(User::getLastSyncAt)
                .thenComparing(user -> user.getUserName() == null ? "" : user.getUserName(), String.CASE_INSENSITIVE_ORDER);
    }

    private static String text(JsonNode node, String field) {
        return node.hasNonNull(field) ? node.get(field).asText() : null;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
