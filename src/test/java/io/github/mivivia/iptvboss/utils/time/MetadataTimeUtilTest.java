package io.github.mivivia.iptvboss.utils.time;

import org.junit.jupiter.api.Test;

import java.time.ZoneId;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetadataTimeUtilTest {

    @Test
    void aChannelBelongsToItsSourcesLatestSyncWhenBothNameTheSameSecond() {
        assertTrue(MetadataTimeUtil.sameSyncCycle("2024-05-01T18:30:05", "2024-05-01 18:30:05"));
        assertFalse(MetadataTimeUtil.sameSyncCycle("2024-04-30T18:30:05", "2024-05-01T18:30:05"));
        assertFalse(MetadataTimeUtil.sameSyncCycle(null, "2024-05-01T18:30:05"));
        assertTrue(MetadataTimeUtil.sameSyncCycle("anything", ""));
    }

    @Test
    void timesAreShownInTheDisplayZone() {
        ZoneId utc = ZoneId.of("UTC");
        assertEquals("N/A", MetadataTimeUtil.formatEpochMillisForDisplay(0L, utc));
        assertEquals("N/A", MetadataTimeUtil.formatEpochMillisForDisplay(null, utc));
        assertEquals("1970-01-01 00:01:00", MetadataTimeUtil.formatEpochMillisForDisplay(60_000L, utc));
        assertEquals("N/A", MetadataTimeUtil.formatForDisplay(" ", utc));
        assertEquals("never", MetadataTimeUtil.formatForDisplay("never", utc));
    }
}
