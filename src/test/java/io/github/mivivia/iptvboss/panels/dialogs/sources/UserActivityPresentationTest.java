/*
 * Tests UserActivityPresentation. It copies a server activity JSON node onto a User, formats
 * millisecond timestamps in the system time zone, summarises the last played stream, and orders
 * users so the least recently synced come first.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.sources.User;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class UserActivityPresentationTest {

    private static User user(int number, String name, long lastSyncAt) {
        // Only the number, the name and the last sync time vary; the other fields are fixed.
        User user = new User(number, name, "secret", null, null, null, true, "");
        user.setLastSyncAt(lastSyncAt);
        return user;
    }

    @Test
    void serverActivityReplacesTheLocalValuesAndMissingActivityClearsThem() {
        User user = user(2, "alice", 5L);
        ObjectNode activity = new ObjectMapper().createObjectNode();
        activity.put("userNumber", 2);
        activity.put("lastSyncAt", 1000L);
        activity.put("lastPlayedAt", 2000L);
        activity.put("lastPlayedType", "live");
        activity.put("lastPlayedName", "News 24");
        // An explicit JSON null for the stream id leaves the user's stream id null.
        activity.putNull("lastPlayedStreamId");

        UserActivityPresentation.applyServerActivity(user, activity);
        assertEquals(1000L, user.getLastSyncAt());
        assertEquals(2000L, user.getLastPlayedAt());
        assertEquals("live", user.getLastPlayedType());
        assertEquals("News 24", user.getLastPlayedName());
        assertNull(user.getLastPlayedStreamId());

        // A null activity resets the activity fields to 0 or null instead of keeping the values
        // from before.
        UserActivityPresentation.applyServerActivity(user, null);
        assertEquals(0L, user.getLastSyncAt());
        assertEquals(0L, user.getLastPlayedAt());
        assertNull(user.getLastPlayedName());
    }

    @Test
    void timestampsShowLocalTimeAndNeverForNoActivity() {
        // The expected time is built in the system default zone so the text matches on any
        // machine. A value of 0 ms means no activity.
        long millis = LocalDateTime.of(2024, 5, 1, 18, 30, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

        assertEquals("2024-05-01 18:30:05", UserActivityPresentation.formatTimestamp(millis));
        assertEquals("Never", UserActivityPresentation.formatTimestamp(0L));
    }

    @Test
    void streamSummaryNamesTheTypeAndFallsBackToTheStreamId() {
        User user = user(3, "bob", 0L);
        // With nothing played (last played time 0), the summary is empty.
        assertEquals("", UserActivityPresentation.streamSummary(user));

        user.setLastPlayedAt(100L);
        user.setLastPlayedType("MOVIE");
        user.setLastPlayedName("Film");
        // The type MOVIE is shown as Movie before the name.
        assertEquals("Movie: Film", UserActivityPresentation.streamSummary(user));

        // A blank name with no type falls back to the bare stream id.
        user.setLastPlayedName(" ");
        user.setLastPlayedStreamId("4711");
        user.setLastPlayedType(null);
        assertEquals("4711", UserActivityPresentation.streamSummary(user));
    }

    @Test
    void staleUsersComeFirstAndEqualTimesGoByName() {
        // Users sort by last sync time, lowest first: 0, then 100, then the two users at 300,
        // which are ordered by name.
        List<User> users = new ArrayList<>(List.of(user(1, "zed", 300L), user(2, "Bob", 0L), user(3, "carl", 300L), user(4, "amy", 100L)));

        users.sort(UserActivityPresentation.staleFirstComparator());

        assertEquals(List.of("Bob", "amy", "carl", "zed"), users.stream().map(User::getUserName).toList());
    }
}
