/*
 * Holds the rules for a stream priority: whether it is available, its 0–9 range, its lookup order
 * from channel to group to layout, and its string form.
 */
package io.github.mivivia.iptvboss.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.Config;

public final class StreamPriority {

    private StreamPriority() {
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isAvailable() {
        Config config = IPTVBoss.getConfig();
        // Available when getConfig returns null or the config enables it.
        return isEnabled() && (config == null || config.isStreamPriorityEnabled());
    }

    public static void validate(Integer streamPriority) {
        if (streamPriority != null && (streamPriority < 0 || streamPriority > 9)) {
            throw new IllegalArgumentException("Stream priority must be between 0 and 9");
        }
    }

    /**
     * The channel value wins, then the group, then the layout. For example, a channel with null
     * and a group with 3 gives 3. outputLayout must not be null.
     */
    public static int resolve(Layout outputLayout, LayoutGroup outputGroup, LayoutChannel channel) {
        if (channel != null && channel.getStreamPriority() != null) {
            return channel.getStreamPriority();
        }
        if (outputGroup != null && outputGroup.getStreamPriority() != null) {
            return outputGroup.getStreamPriority();
        }
        return outputLayout.getStreamPriority();
    }

    public static String encode(Integer streamPriority) {
        return streamPriority == null ? "" : streamPriority.toString();
    }

    /**
     * Null or blank gives null. "12" fails validation, and non-numeric text throws
     * NumberFormatException.
     */
    public static Integer decode(String value) {
        Integer streamPriority = (value == null || value.isBlank()) ? null : Integer.valueOf(value);
        validate(streamPriority);
        return streamPriority;
    }
}
