package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects EPG sources skipped during one output run on the current thread, so they can be
 * reported together as one summary.
 */
public final class EpgOutputWarnings {

  private static final ThreadLocal<Map<Integer, String>> ACTIVE = new ThreadLocal<>();

  private EpgOutputWarnings() {}

  public static void begin() {
    ACTIVE.set(new LinkedHashMap<>());
  }

  public static void skipped(int sourceId, String displayName) {
    Map<Integer, String> warnings = ACTIVE.get();
    if (warnings != null) {
      // The first name recorded for a source id wins, and repeated skips of the same source add
      // nothing.
      warnings.putIfAbsent(sourceId, displayName);
    } else {
      // Without begin() on this thread, each skip is logged at once on its own.
      log(summary(Map.of(sourceId, displayName)));
    }
  }

  public static Map<Integer, String> finish() {
    Map<Integer, String> warnings = ACTIVE.get();
    // Removing the entry stops a pooled thread from carrying these warnings into a later task.
    // Without begin(), an empty map is returned.
    ACTIVE.remove();
    return warnings == null ? Map.of() : warnings;
  }

  public static String summary(Map<Integer, String> sources) {
    return sources.isEmpty() ? "" :
        "EPG sources require sync: " + String.join(", ", sources.values())
            + ". Their cached guide data was unavailable and was omitted from "
            + "output. Sync these sources and run output again.";
  }

  public static void log(String message) {
    if (!message.isBlank() && IPTVBoss.getMainLogger() != null) {
      IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
    }
  }
}
