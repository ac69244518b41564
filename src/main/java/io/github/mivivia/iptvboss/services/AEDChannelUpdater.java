package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgWriter;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.AedRefreshRequest;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.BossSportUtils;
import io.github.mivivia.iptvboss.utils.MatchingResult;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Matches a channel that points at an AED to an event (or a team) and stores the result: the
 * channel's assignment row and the AED fields of the channel itself.
 * <p>
 * The AED's fallback chain is walked in order. A regex-based AED reads the event from the channel
 * names; a sports-based AED matches the names against the sports events of its leagues, or, for a
 * channel named after one team, against the teams. The first AED that yields an event or team
 * serves the channel. An explicit no-event channel stops the walk with no match. When sports data
 * is missing, or a matched event has no stored row, the assignment is stored as deferred (PENDING
 * with a refresh requested) so a later refresh retries it.
 */
public final class AEDChannelUpdater {

    private static final ZoneId DEFAULT_SOURCE_ZONE = ZoneOffset.UTC;
    private static final ZoneId DEFAULT_OUTPUT_ZONE = ZoneId.of("America/New_York");
    private static final int CHANNEL_REF_NAME_LIMIT = 80;
    private static final ThreadLocal<AedRefreshPreparation> PREPARATION = new ThreadLocal<>();
    private static final ThreadLocal<UpdateStats> STATS = new ThreadLocal<>();

    private AEDChannelUpdater() {
    }

    /**
     * Name and logo an AED gives a channel for one event. Blank values mean the channel keeps its
     * own.
     */
    public record AedPresentation(String channelName, String logo) {
    }

    /**
     * Which sports events a committed retry looks at.
     */
    public enum SportsRetryMode {
        /**
         * Only events first seen after the request's cursor.
         */
        NEW_EVENTS,
        /**
         * Every event in the AED's configured window.
         */
        FULL_CONFIGURED_WINDOW
    }

    // ---------------------------------------------------------------- updates

    /**
     * Matches the channel again and stores the result. Inside an AedChannelEditBatch the channel
     * is only collected and handled when the batch ends.
     */
    public static void updateChannel(EpgAdvancedDummyChannel aed, Channel channel) {
        if (AedChannelEditBatch.defer(aed, channel)) {
            return;
        }
        update(aed, channel, SportsMatchCachePolicy.RECOVER_REJECTED, 0L);
    }

    /**
     * Like updateChannel, but ignores the persisted match cache and any edit batch; used after
     * the AED itself was edited.
     */
    public static void updateChannelForForcedRefresh(EpgAdvancedDummyChannel aed, Channel channel) {
        update(aed, channel, SportsMatchCachePolicy.BYPASS, 0L);
    }

    /**
     * A queued sports retry: ignores the persisted match cache and, for NEW_EVENTS, looks only at
     * events first seen after firstSeenAfter.
     */
    public static void updateChannelForCommittedSportsRetry(EpgAdvancedDummyChannel aed, Channel channel,
                                                           SportsRetryMode mode, long firstSeenAfter) {
        update(aed, channel, SportsMatchCachePolicy.BYPASS,
                mode == SportsRetryMode.NEW_EVENTS ? Math.max(1L, firstSeenAfter) : 0L);
    }

    /**
     * Tries the sports AEDs ahead of the fallback that serves the channel now. When one of them
     * matches an event or team the channel moves to it and true is returned; otherwise nothing is
     * stored and false is returned.
     */
    public static boolean promoteFallback(EpgAdvancedDummyChannel requested, Channel channel, String currentEffectiveAedId) {
        Objects.requireNonNull(requested, "requested");
        Objects.requireNonNull(channel, "channel");
        if (currentEffectiveAedId == null || currentEffectiveAedId.equalsIgnoreCase(AedFallbackChain.id(requested))) {
            return false;
        }
        Database database = requireDatabase();
        Instant now = Instant.now();
        AedRefreshPreparation preparation = PREPARATION.get();
        List<EpgAdvancedDummyChannel> chain = preparation == null
                ? AedFallbackChain.through(requested, currentEffectiveAedId)
                : preparation.fallbackChain(requested, currentEffectiveAedId);
        if (chain.size() < 2 || !currentEffectiveAedId.equalsIgnoreCase(AedFallbackChain.id(chain.getLast()))) {
            return false;
        }
        LookupState lookup = applyLookup(channel);
        try {
            for (EpgAdvancedDummyChannel aed : chain.subList(0, chain.size() - 1)) {
                if (aed.isRegexBased() || !isSportsDataAvailable()) {
                    continue;
                }
                MatchResult result = matchSports(aed, channel, now, SportsMatchCachePolicy.BYPASS, 0L);
                if (result != null && (result.outcome() == AedChannelAssignment.Outcome.EVENT
                        || result.outcome() == AedChannelAssignment.Outcome.TEAM)) {
                    store(database, requested, channel, result, now, lookup);
                    return true;
                }
            }
            return false;
        } finally {
            channel.clearAedLookupChannelName();
        }
    }

    /**
     * Runs the action with the preparation in force for this thread, so AED, league and event
     * lookups come from it.
     */
    public static void withRefreshPreparation(AedRefreshPreparation preparation, Runnable action) {
        AedRefreshPreparation previous = PREPARATION.get();
        PREPARATION.set(preparation);
        try {
            action.run();
        } finally {
            if (previous == null) {
                PREPARATION.remove();
            } else {
                PREPARATION.set(previous);
            }
        }
    }

    private static void update(EpgAdvancedDummyChannel requested, Channel channel, SportsMatchCachePolicy policy,
                               long firstSeenAfter) {
        Objects.requireNonNull(requested, "aed");
        Objects.requireNonNull(channel, "channel");
        Database database = requireDatabase();
        Instant now = Instant.now();
        UpdateStats previousStats = STATS.get();
        UpdateStats stats = new UpdateStats();
        STATS.set(stats);
        long started = System.nanoTime();
        MatchResult result = null;
        try {
            LookupState lookup = applyLookup(channel);
            try {
                result = match(requested, channel, now, policy, firstSeenAfter);
                store(database, requested, channel, result, now, lookup);
            } finally {
                channel.clearAedLookupChannelName();
            }
        } finally {
            if (previousStats == null) {
                STATS.remove();
            } else {
                STATS.set(previousStats);
            }
            logUpdate(channel, result, stats, System.nanoTime() - started);
        }
    }

    private static MatchResult match(EpgAdvancedDummyChannel requested, Channel channel, Instant now,
                                     SportsMatchCachePolicy policy, long firstSeenAfter) {
        AedRefreshPreparation preparation = PREPARATION.get();
        List<EpgAdvancedDummyChannel> chain = preparation == null
                ? AedFallbackChain.of(requested, AedFallbackChain::lookup)
                : preparation.fallbackChain(requested);
        MatcherService matcher = IPTVBoss.getMatcherService();
        for (EpgAdvancedDummyChannel aed : chain) {
            if (matcher != null && matcher.isExplicitNoEventChannel(channel, aed)) {
                return MatchResult.noMatch(AedDefaultsService.resolve(requested), "EXPLICIT_NO_EVENT");
            }
            MatchResult result;
            if (aed.isRegexBased()) {
                result = matchRegex(aed, channel, now);
            } else if (!isSportsDataAvailable()) {
                return MatchResult.deferred(aed, "SPORTS_DATA_UNAVAILABLE");
            } else {
                result = matchSports(aed, channel, now, policy, firstSeenAfter);
            }
            if (result != null) {
                return result;
            }
        }
        return MatchResult.noMatch(AedDefaultsService.resolve(requested), "NO_MATCH");
    }

    /**
     * Reads title, date and time from the first lookup name that yields them. Without a date regex
     * the date is the day of now in the AED's source zone. A simple regex dummy needs no time; it
     * takes the time when one is found and midnight otherwise.
     */
    static MatchResult matchRegex(EpgAdvancedDummyChannel aed, Channel channel, Instant now) {
        ZoneId sourceZone = zone(aed.getTimeZone(), DEFAULT_SOURCE_ZONE);
        List<String> dateFormats = splitFormats(aed.getDateFormat());
        List<String> timeFormats = splitFormats(aed.getTimeFormat());
        for (String name : AedChannelNameResolver.getOrderedLookupNames(channel, aed)) {
            List<String> titles = RegexAEDService.getAEDTitleParts(name, aed.getTitleRegex(), false);
            if (titles.isEmpty()) {
                continue;
            }
            LocalDate date = now.atZone(sourceZone).toLocalDate();
            boolean explicitDate = false;
            if (aed.getDateRegex() != null && !aed.getDateRegex().isBlank()) {
                RegexAEDService.RegexCaptureResult dateResult = RegexAEDService.getDateResult(aed.getDateRegex(), name);
                LocalDate parsed = dateResult.hasMatch() ? RegexAEDService.getLocalDate(dateResult.value(), dateFormats) : null;
                if (parsed == null) {
                    continue;
                }
                date = parsed;
                explicitDate = true;
            }
            RegexAEDService.RegexCaptureResult timeResult = RegexAEDService.getTimeResult(aed.getTimeRegex(), name);
            LocalTime time = timeResult.hasMatch() ? RegexAEDService.getLocalTime(timeResult.value(), timeFormats) : null;
            if (time == null) {
                if (!aed.isSimpleRegexDummy()) {
                    continue;
                }
                time = LocalTime.MIDNIGHT;
            }
            ZonedDateTime start = ZonedDateTime.of(date, time, sourceZone);
            String parsedTitles = String.join("\u001f", titles);
            BossEvent event = new BossEvent(null, null, null, start.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                    titles.getFirst(), titles.getFirst(), null, null, null, null, parsedTitles, null, null,
                    null, null, null, null, null, null);
            return MatchResult.regex(aed, event, explicitDate, name, parsedTitles);
        }
        return null;
    }

    /**
     * A team channel (its names read as one team, and the AED allows team matching) is matched to
     * a team; any other channel to an event. Returns null when nothing matches.
     */
    static MatchResult matchSports(EpgAdvancedDummyChannel aed, Channel channel, Instant now,
                                   SportsMatchCachePolicy policy, long firstSeenAfter) {
        MatcherService matcher = IPTVBoss.getMatcherService();
        if (matcher == null) {
            throw new IllegalStateException("Matcher service is not available");
        }
        AedRefreshPreparation preparation = PREPARATION.get();
        List<BossLeague> leagues = preparation == null ? BossSportUtils.getLeagues(aed) : preparation.leagues(aed);
        if (leagues == null || leagues.isEmpty()) {
            return null;
        }
        List<String> delimiters = teamDelimiters(aed);
        List<String> lookupNames = AedChannelNameResolver.getOrderedLookupNames(channel, aed);
        String lookupName = lookupNames.isEmpty() ? null : lookupNames.getFirst();
        if (aed.allowsTeamBasedMatching() && !channel.isUseAedLookupChannelName()
                && matcher.isChannelNameTeamBased(channel, aed, delimiters)) {
            MatchingResult team = matcher.getTeamFromChannelName(channel, aed, leagues);
            if (!team.isMatched()) {
                return null;
            }
            BossTeam bossTeam = team.getBossTeam();
            return MatchResult.team(aed, bossTeam.uid(), bossTeam.leagueUid(), lookupName);
        }
        List<BossEvent> candidates = null;
        if (preparation != null) {
            candidates = preparation.candidateEvents(leagues, firstSeenAfter);
        } else if (firstSeenAfter > 0L) {
            candidates = requireDatabase().getSportsEventsFirstSeenAfter(
                    leagues.stream().map(BossLeague::uid).toList(), firstSeenAfter);
        }
        List<BossEvent> events = matcher.getChannelNameMatches(channel, aed, leagues, matchOptions(aed), delimiters,
                candidates, now, null, policy);
        if (events.isEmpty()) {
            return null;
        }
        BossEvent event = events.getFirst();
        AedEvent stored = event.uid() == null ? null : requireDatabase().getSportsAedEventByUid(event.uid());
        if (stored == null) {
            return MatchResult.deferred(aed, "SPORTS_EVENT_NOT_AVAILABLE");
        }
        return MatchResult.sportsEvent(aed, stored, lookupName);
    }

    private static void store(Database database, EpgAdvancedDummyChannel requested, Channel channel, MatchResult result,
                              Instant now, LookupState lookup) {
        long scannedAt = now.toEpochMilli();
        EpgAdvancedDummyChannel effective = result.aed();
        AedChannelAssignment assignment = new AedChannelAssignment(channel.getSourceId(),
                channel.getType() == null ? null : channel.getType().name(), channel.getChannelKey(), channel.getCuid(),
                channel.getTvgid(), AedFallbackChain.id(effective),
                AedAssignmentService.lookupFingerprint(channel, requested), result.lookupName(), result.parsedTitles(),
                AedAssignmentService.matchingConfigFingerprint(requested, effective), result.outcome(),
                result.event() == null ? null : result.event().eventKey(), result.teamUid(), result.teamLeagueUid(),
                result.outcome() == AedChannelAssignment.Outcome.PENDING, result.reason(), scannedAt);
        boolean deferred = assignment.outcome() == AedChannelAssignment.Outcome.PENDING;
        String eventRef = "";
        long startTime = -1L;
        if (result.regexEvent() != null) {
            String[] eventKey = new String[1];
            boolean saved = database.saveRegexAedAssignment(result.regexEvent(), result.explicitDate(), result.lookupName(),
                    key -> {
                        eventKey[0] = key;
                        return assignment.withEventKey(key);
                    });
            if (!saved) {
                throw new IllegalStateException("Unable to save the regex AED assignment");
            }
            eventRef = eventKey[0];
            startTime = ZonedDateTime.parse(result.regexEvent().startTime()).toInstant().toEpochMilli();
        } else {
            Database.AedAssignmentSaveResult saved = database.saveAedAssignmentResult(assignment);
            if (saved == Database.AedAssignmentSaveResult.STALE_EVENT) {
                deferred = true;
                saved = database.saveAedAssignmentResult(assignment.withSportsEventUnavailable(scannedAt));
            }
            if (saved != Database.AedAssignmentSaveResult.SAVED) {
                throw new IllegalStateException("Unable to save the AED assignment");
            }
            if (result.event() != null && !deferred) {
                eventRef = result.event().providerUid();
                startTime = result.event().startTimeEpoch();
            }
        }
        if (deferred && PREPARATION.get() == null) {
            // Outside a refresh session nothing else retries a deferred channel, so a request is
            // queued for it.
            database.insertAedRefreshRequestIfAbsent(new AedRefreshRequest(channel.getSourceId(),
                    channel.getType() == null ? null : channel.getType().name(), channel.getChannelKey(),
                    channel.getCuid(), channel.getTvgid(),
                    AedRefreshRequest.Reason.INITIAL_ASSIGNMENT, AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW, 0L,
                    scannedAt, IPTVBoss.getCurrentSyncRunId(), 0, 0L, result.reason(), 0L,
                    AedRefreshRequest.State.PENDING));
        }

        AedStateResolver.ResolvedAedState state = AedStateResolver.resolve(channel, requested, null);
        channel.setLastAEDUpdateChannelName(state.channelName() == null ? channel.getChannelname() : state.channelName());
        channel.setLastAEDUpdateLogo(state.logo() == null ? channel.getTvglogo() : state.logo());
        channel.setLastAEDEvent(eventRef == null ? "" : eventRef);
        channel.setLastAEDLeague(deferred || result.event() == null ? nullToEmpty(result.teamLeagueUid())
                : nullToEmpty(result.event().leagueUid()));
        channel.setTeamBasedAEDTeam(nullToEmpty(result.teamUid()));
        channel.setLastAEDStartTime(state.active() && state.startTime() != null ? state.startTime().toEpochMilli() : startTime);
        channel.setLastAEDRegexExplicitDate(result.regexEvent() != null && result.explicitDate());
        channel.setAedLookupChannelName(lookup.storedName());
        channel.setUseAedLookupChannelName(lookup.useLookupName());
        channel.setLastAdvDumOutput(now.toEpochMilli());
        channel.setAedNeedsRefresh(deferred);
        persistChannel(database, channel);
    }

    private static void persistChannel(Database database, Channel channel) {
        Source source = IPTVBoss.getSourceManager() == null ? null : IPTVBoss.getSourceManager().getSource(channel.getSourceId());
        if (source != null) {
            source.updateChannel(channel);
        } else {
            database.updateChannel(channel);
        }
    }

    // ---------------------------------------------------------------- custom sports lookup names

    /**
     * The channel's line in its source's custom sports channel names list: the line that starts
     * with the channel's original (else current) name followed by a separator, such as
     * "ESPN+ 01: Lakers vs Celtics 7:30 PM" for "ESPN+ 01". The name must be followed by a
     * character that is not a letter or digit, so "ESPN+ 1" does not take the line of
     * "ESPN+ 10". A line that is just the name carries no event and gives null.
     */
    public static String resolveCustomSportsLookupName(Channel channel) {
        if (channel == null) {
            return null;
        }
        List<String> names = customSportsNames(channel);
        if (names.isEmpty()) {
            return null;
        }
        String channelName = channel.getOrginalChannelName();
        if (channelName == null || channelName.isBlank()) {
            channelName = channel.getChannelname();
        }
        if (channelName == null || channelName.isBlank()) {
            return null;
        }
        String key = channelName.trim().toLowerCase(Locale.ROOT);
        for (String line : names) {
            String candidate = line == null ? "" : line.trim();
            if (candidate.length() <= key.length() || !candidate.toLowerCase(Locale.ROOT).startsWith(key)) {
                continue;
            }
            if (!Character.isLetterOrDigit(candidate.charAt(key.length()))) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Makes the channel's custom sports TXT name its active lookup name for one match. Only the
     * active name is set, so the caller's clearAedLookupChannelName leaves the channel as it was.
     */
    public static void applyCustomSportsLookupName(Channel channel) {
        String name = resolveCustomSportsLookupName(channel);
        if (name != null && !name.isBlank()) {
            channel.setActiveAedLookupChannelName(name);
        }
    }

    public static boolean hasCustomSportsLookup(Channel channel) {
        String name = resolveCustomSportsLookupName(channel);
        return name != null && !name.isBlank();
    }

    private static List<String> customSportsNames(Channel channel) {
        if (IPTVBoss.getSourceManager() == null) {
            return List.of();
        }
        Source source = IPTVBoss.getSourceManager().getSource(channel.getSourceId());
        List<String> names = source == null ? null : source.getCustomSportsChannelNamesCache();
        return names == null ? List.of() : names;
    }

    /**
     * Applies the TXT name for a match and works out what the channel stores afterwards: the TXT
     * name when there is one; when the source's list no longer has the channel, the stored name
     * is dropped; otherwise the stored state stays.
     */
    private static LookupState applyLookup(Channel channel) {
        String txtName = resolveCustomSportsLookupName(channel);
        if (txtName != null) {
            channel.setActiveAedLookupChannelName(txtName);
            channel.setUseAedLookupChannelName(true);
            return new LookupState(txtName, true);
        }
        if (channel.isUseAedLookupChannelName() && !customSportsNames(channel).isEmpty()) {
            channel.setUseAedLookupChannelName(false);
            return new LookupState(null, false);
        }
        return new LookupState(channel.getAedLookupChannelName(), channel.isUseAedLookupChannelName());
    }

    private record LookupState(String storedName, boolean useLookupName) {
    }

    // ---------------------------------------------------------------- keep period

    /**
     * Hours before the anchor that an event may have ended and still count: the AED's hours back
     * (defaults filled in). In a custom sports group showing only today's events it goes back no
     * further than the start of today in the AED's output zone.
     */
    public static long getHoursBack(EpgAdvancedDummyChannel aed, LayoutGroup group, Instant anchor) {
        EpgAdvancedDummyChannel resolved = AedDefaultsService.resolve(aed);
        if (resolved == null) {
            return 0L;
        }
        long hours = Math.max(0, resolved.getHoursBack());
        if (onlyToday(group) && anchor != null) {
            ZonedDateTime local = anchor.atZone(zone(resolved.getOutputTimeZone(), DEFAULT_OUTPUT_ZONE));
            Duration sinceMidnight = Duration.between(local.toLocalDate().atStartOfDay(local.getZone()), local);
            hours = Math.min(hours, ceilHours(sinceMidnight));
        }
        return hours;
    }

    /**
     * Hours after the anchor that an event may start and still count: the AED's hours ahead; in a
     * today-only custom sports group no further than the end of today in the output zone.
     */
    public static long getHoursAhead(EpgAdvancedDummyChannel aed, LayoutGroup group, Instant anchor) {
        EpgAdvancedDummyChannel resolved = AedDefaultsService.resolve(aed);
        if (resolved == null) {
            return 0L;
        }
        long hours = Math.max(0, resolved.getHoursAhead());
        if (onlyToday(group) && anchor != null) {
            ZonedDateTime local = anchor.atZone(zone(resolved.getOutputTimeZone(), DEFAULT_OUTPUT_ZONE));
            Duration untilMidnight = Duration.between(local, local.toLocalDate().plusDays(1).atStartOfDay(local.getZone()));
            hours = Math.min(hours, ceilHours(untilMidnight));
        }
        return hours;
    }

    public static boolean isEventWithinKeepPeriod(BossEvent event, EpgAdvancedDummyChannel aed, Instant currentTime,
                                                  LayoutGroup group) {
        return isEventWithinResolvedKeepPeriod(event, AedDefaultsService.resolve(aed), currentTime, group);
    }

    /**
     * The keep period of an AED whose defaults are already filled in: an event counts while it
     * ends no more than hours-back before the anchor and starts no more than hours-ahead after it.
     * The end is the listing's own end time when it has one, else the start plus the AED's event
     * duration. An event without a readable start never counts.
     */
    public static boolean isEventWithinResolvedKeepPeriod(BossEvent event, EpgAdvancedDummyChannel aed, Instant anchor,
                                                          LayoutGroup group) {
        if (event == null || aed == null || event.startTime() == null) {
            return false;
        }
        Instant now = anchor == null ? Instant.now() : anchor;
        Instant start;
        try {
            start = ZonedDateTime.parse(event.startTime()).toInstant();
        } catch (RuntimeException exception) {
            return false;
        }
        Instant end = start.plus(Duration.ofMinutes(Math.max(0L, EpgWriter.getDuration(aed.getDuration()))));
        if (event.listing() != null && event.listing().endTime() != null) {
            try {
                end = ZonedDateTime.parse(event.listing().endTime()).toInstant();
            } catch (RuntimeException ignored) {
                // The AED duration stands in for an unreadable end.
            }
        }
        return !end.isBefore(now.minus(Duration.ofHours(getHoursBack(aed, group, now))))
                && !start.isAfter(now.plus(Duration.ofHours(getHoursAhead(aed, group, now))));
    }

    /**
     * The context's AED defaults are already applied to the AED, so the check is the same.
     */
    public static boolean isEventWithinResolvedKeepPeriod(BossEvent event, EpgAdvancedDummyChannel aed, Instant anchor,
                                                          LayoutGroup group, AedResolutionContext context) {
        return isEventWithinResolvedKeepPeriod(event, aed, anchor, group);
    }

    /**
     * The keep period test for a start time and raw settings, measured from now. Either side can be
     * left open.
     */
    public static boolean eventWithinKeepPeriod(Instant start, int hoursBack, int hoursAhead, EpgDuration duration,
                                                boolean ignoreHoursBack, boolean ignoreHoursAhead) {
        if (start == null) {
            return false;
        }
        Instant now = Instant.now();
        Instant end = start.plus(Duration.ofMinutes(Math.max(0L, EpgWriter.getDuration(duration))));
        return (ignoreHoursBack || !end.isBefore(now.minus(Duration.ofHours(Math.max(0, hoursBack)))))
                && (ignoreHoursAhead || !start.isAfter(now.plus(Duration.ofHours(Math.max(0, hoursAhead)))));
    }

    private static boolean onlyToday(LayoutGroup group) {
        return group != null && group.isCustomSportsGroup() && group.isOnlyTodaysEvents();
    }

    private static long ceilHours(Duration duration) {
        long minutes = Math.max(0L, duration.toMinutes());
        return (minutes + 59L) / 60L;
    }

    // ---------------------------------------------------------------- presentation

    public static AedPresentation resolvePresentation(EpgAdvancedDummyChannel aed, Channel channel, BossEvent event,
                                                      boolean teamBased, String channelNamePrefix) {
        BossLeague league = event == null || event.leagueUid() == null || IPTVBoss.getEpgManger() == null ? null
                : IPTVBoss.getEpgManger().getBossLeagueFromUid(event.leagueUid());
        return resolvePresentation(aed, channel, event, teamBased, league == null ? List.of() : List.of(league),
                null, null, channelNamePrefix);
    }

    /**
     * The channel name comes from the AED's channel name template (AedChannelNameService). The
     * logo follows the AED's logo setting: blank keeps the channel's logo; {event} or {logo} gives
     * the event's logo (the listing's programme icon, else the American or the vs logo as the AED
     * prefers); {team} gives the logo of the channel's team when team based, else the event logo;
     * any other value is used as it is.
     */
    public static AedPresentation resolvePresentation(EpgAdvancedDummyChannel aed, Channel channel, BossEvent event,
                                                      boolean teamBased, List<BossLeague> leagues, LayoutGroup group,
                                                      AedResolutionContext context, String channelNamePrefix) {
        if (aed == null || channel == null) {
            return new AedPresentation("", "");
        }
        BossLeague league = BossSportUtils.getLeagueFromEvent(leagues, event);
        if (league == null && context != null && event != null) {
            league = context.league(event.leagueUid());
        }
        BossTeam team = null;
        if (teamBased && event != null && channel.getTeamBasedAEDTeam() != null && !channel.getTeamBasedAEDTeam().isBlank()) {
            String teamUid = channel.getTeamBasedAEDTeam();
            if (context != null) {
                team = context.team(event.leagueUid(), teamUid);
            } else if (league != null && IPTVBoss.getEpgManger() != null) {
                team = IPTVBoss.getEpgManger().getBossTeamFromUid(league.sportUid(), league.uid(), teamUid);
            }
        }
        String name = AedChannelNameService.resolve(aed, channel, league, event, team, channelNamePrefix);
        return new AedPresentation(name, resolveLogo(aed, event, team));
    }

    private static String resolveLogo(EpgAdvancedDummyChannel aed, BossEvent event, BossTeam team) {
        String configured = aed.getLogo();
        if (configured == null || configured.isBlank()) {
            return "";
        }
        String eventLogo = eventLogo(aed, event);
        return switch (configured.trim()) {
            case "{event}", "{logo}" -> eventLogo;
            case "{team}" -> team != null && team.boss_logo() != null && !team.boss_logo().isBlank()
                    ? team.boss_logo() : eventLogo;
            default -> configured;
        };
    }

    private static String eventLogo(EpgAdvancedDummyChannel aed, BossEvent event) {
        if (event == null) {
            return "";
        }
        if (event.listing() != null) {
            String icon = event.listing().programmeIcon(false);
            if (icon != null && !icon.isBlank()) {
                return icon;
            }
        }
        String preferred = aed.isUseAmericanLogo() ? event.americanLogo() : event.vsLogo();
        String other = aed.isUseAmericanLogo() ? event.vsLogo() : event.americanLogo();
        return preferred != null && !preferred.isBlank() ? preferred : other == null ? "" : other;
    }

    // ---------------------------------------------------------------- diagnostics

    /**
     * A short single-line reference to the channel for logs: source, type, key and name, with
     * control characters removed and the name cut to 80 characters.
     */
    public static String getSanitizedChannelRef(Channel channel) {
        if (channel == null) {
            return "<no channel>";
        }
        String name = channel.getOrginalChannelName();
        if (name == null || name.isBlank()) {
            name = channel.getChannelname();
        }
        name = name == null ? "" : name.replaceAll("\\p{Cntrl}", " ").trim();
        if (name.length() > CHANNEL_REF_NAME_LIMIT) {
            name = name.substring(0, CHANNEL_REF_NAME_LIMIT) + "...";
        }
        String key = channel.getChannelKey() == null ? "" : channel.getChannelKey().replaceAll("\\p{Cntrl}", " ");
        return "source=" + channel.getSourceId()
                + " type=" + (channel.getType() == null ? "" : channel.getType().name())
                + " key=" + key
                + " name=\"" + name + "\"";
    }

    /**
     * Adds one matcher run to the statistics of the update running on this thread.
     */
    public static void recordMatcherDuration(int candidateCount, long elapsedNanos) {
        UpdateStats stats = STATS.get();
        if (stats != null) {
            stats.matcherRuns++;
            stats.matchedCandidates += candidateCount;
            stats.matcherNanos += elapsedNanos;
        }
    }

    /**
     * Adds one candidate lookup to the statistics of the update running on this thread; the last
     * source and window are kept for the update's log line.
     */
    public static void recordCandidateLookup(String source, int candidateCount, long elapsedNanos,
                                             long windowStartEpochMillis, long windowEndEpochMillis) {
        UpdateStats stats = STATS.get();
        if (stats != null) {
            stats.lookups++;
            stats.lookupCandidates += candidateCount;
            stats.lookupNanos += elapsedNanos;
            stats.lastSource = source;
            stats.lastWindowStart = windowStartEpochMillis;
            stats.lastWindowEnd = windowEndEpochMillis;
        }
    }

    private static void logUpdate(Channel channel, MatchResult result, UpdateStats stats, long elapsedNanos) {
        Logger logger = LoggerManager.getInstance().getLogger("AdvEPGDummy");
        if (logger == null) {
            return;
        }
        logger.write("AED channel update " + getSanitizedChannelRef(channel)
                + " | outcome=" + (result == null ? "FAILED" : result.outcome())
                + " | reason=" + (result == null ? "" : result.reason())
                + " | aed=" + (result == null ? "" : AedFallbackChain.id(result.aed()))
                + " | lookups=" + stats.lookups
                + " | candidates=" + stats.lookupCandidates
                + " | lastSource=" + stats.lastSource
                + " | window=[" + stats.lastWindowStart + "," + stats.lastWindowEnd + "]"
                + " | lookupMs=" + stats.lookupNanos / 1_000_000L
                + " | matcherRuns=" + stats.matcherRuns
                + " | matcherCandidates=" + stats.matchedCandidates
                + " | matcherMs=" + stats.matcherNanos / 1_000_000L
                + " | elapsedMs=" + elapsedNanos / 1_000_000L, LogLevel.VERBOSE);
    }

    private static final class UpdateStats {
        private int lookups;
        private int lookupCandidates;
        private long lookupNanos;
        private String lastSource = "";
        private long lastWindowStart;
        private long lastWindowEnd;
        private int matcherRuns;
        private int matchedCandidates;
        private long matcherNanos;
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The result of matching one channel. aed is the AED that produced it (resolved); for a
     * sports event, event is its stored row; for a regex event, regexEvent is the event to store.
     */
    record MatchResult(AedChannelAssignment.Outcome outcome, EpgAdvancedDummyChannel aed, AedEvent event,
                       BossEvent regexEvent, boolean explicitDate, String lookupName, String parsedTitles,
                       String teamUid, String teamLeagueUid, String reason) {
        static MatchResult noMatch(EpgAdvancedDummyChannel aed, String reason) {
            return new MatchResult(AedChannelAssignment.Outcome.NO_MATCH, aed, null, null, false, null, null,
                    null, null, reason);
        }

        static MatchResult deferred(EpgAdvancedDummyChannel aed, String reason) {
            return new MatchResult(AedChannelAssignment.Outcome.PENDING, aed, null, null, false, null, null,
                    null, null, reason);
        }

        static MatchResult regex(EpgAdvancedDummyChannel aed, BossEvent event, boolean explicitDate, String lookupName,
                                 String parsedTitles) {
            return new MatchResult(AedChannelAssignment.Outcome.EVENT, aed, null, event, explicitDate, lookupName,
                    parsedTitles, null, null, "REGEX_MATCH");
        }

        static MatchResult sportsEvent(EpgAdvancedDummyChannel aed, AedEvent event, String lookupName) {
            return new MatchResult(AedChannelAssignment.Outcome.EVENT, aed, event, null, false, lookupName, null,
                    null, null, "SPORTS_MATCH");
        }

        static MatchResult team(EpgAdvancedDummyChannel aed, String teamUid, String teamLeagueUid, String lookupName) {
            return new MatchResult(AedChannelAssignment.Outcome.TEAM, aed, null, null, false, lookupName, null,
                    teamUid, teamLeagueUid, "TEAM_MATCH");
        }
    }

    static Map<String, Boolean> matchOptions(EpgAdvancedDummyChannel aed) {
        return Map.of(
                "matchByDisplayName", aed.isMatchByDisplayName(),
                "matchByName", aed.isMatchByName(),
                "matchByLocation", aed.isMatchByLocation(),
                "matchByAbbreviation", aed.isMatchByAbbreviation(),
                "useFuzzyMatching", aed.isUseFuzzyMatching());
    }

    /**
     * Several delimiters are separated by ';', so " vs ;@" gives [" vs ", "@"].
     */
    static List<String> teamDelimiters(EpgAdvancedDummyChannel aed) {
        String delimiters = aed.getTeamDelimiter();
        return delimiters == null || delimiters.isEmpty() ? List.of() : Arrays.asList(delimiters.split(";"));
    }

    private static List<String> splitFormats(String formats) {
        return formats == null || formats.isEmpty() ? List.of() : new ArrayList<>(Arrays.asList(formats.split(";")));
    }

    private static ZoneId zone(String zone, ZoneId fallback) {
        if (zone == null || zone.isBlank()) {
            return fallback;
        }
        try {
            return ZoneId.of(zone.trim());
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    private static boolean isSportsDataAvailable() {
        return IPTVBoss.isBossSportsDataAvailableForAedRetry();
    }

    private static Database requireDatabase() {
        Database database = IPTVBoss.getDatabase();
        if (database == null) {
            throw new IllegalStateException("Database is not available");
        }
        return database;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
