package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class EpgPreviewLoading {

  /**
   * Holds the ids of sources already prompted. Entries are never removed, so each source is
   * prompted at most once per process.
   */
  private static final Set<Integer> promptedSources = ConcurrentHashMap.newKeySet();

  private EpgPreviewLoading() {}

  public static boolean isBlocked(EpgSource source) {
    return source instanceof EpgSourceCustom custom
        && !custom.isAutoLoadPrograms()
        && !custom.isCreatedCustomDatabase();
  }

  public static boolean shouldPrompt(EpgSource source) {
    // add() returns false for an id already present, which suppresses a repeat prompt.
    return isBlocked(source) && promptedSources.add(source.getSourceid());
  }

  public static boolean needsLoading(EpgSource source) {
    return source instanceof EpgSourceCustom custom && !custom.isCreatedCustomDatabase();
  }

  public static boolean load(EpgSource source) {
    // Sources that need no loading count as loaded without calling the parser.
    return !needsLoading(source) || IPTVBoss.getEpgParser().getEpgProgrammes(source);
  }
}
