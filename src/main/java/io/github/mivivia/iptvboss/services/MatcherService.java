/*
 * Matches a stream channel's name against sports events and teams for advanced dummy EPG (AED)
 * channels, and passes rated EPG channel lookups through to an EPG channel matcher.
 * getChannelNameMatches gathers candidate events from one of three sources: a persisted match
 * reused through AedAssignmentService, league events inside a time window parsed from the channel
 * name, or league events across the keep period. It filters those candidates for eligibility and
 * hands them to matchCandidateEvents, which tries other-sports listings first, then team-based or
 * event-based matching through EventMatcher. When a cached match is rejected, one fresh lookup
 * that bypasses the cache follows. Lookup and matching timings go to AEDChannelUpdater, and
 * decisions are written to the AdvEPGDummy logger.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgWriter;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EditAdvancedDummyEpg;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.MatchingResult;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The only state kept across calls lives in the matchers, including the team matcher's cache,
 * which persists until clearTeamCache is called.
 */
public class MatcherService {
    private final EventMatcher eventMatcher;
    private final TeamMatcher teamMatcher;
    private final EpgChannelMatcher epgChannelMatcher;
    /**
     * Logger named AdvEPGDummy; cache decisions and selected events are written at VERBOSE, window
     * fallbacks at INFO.
     */
    private final Logger aedLogger;

    /**
     * Built-in separators appended after the caller's separators in isChannelNameTeamBased; each
     * counts only with a space on both sides in the lowercased name, so "at" matches "Lakers at
     * Celtics" but not "Atlanta".
     */
    private final String[] separators = new String[]{"@", "at", "vs", "vs.", "v.", "v"};
    /**
     * Matches a whole-word 24-hour time from 00:00 to 23:59; the lookahead rejects a time that
     * carries seconds, so "19:30" matches but "19:30:45" does not.
     */
    private static final Pattern TIME_24H = Pattern.compile("\\b([01]\\d|2[0-3]):[0-5]\\d(?!:\\d{2})\\b");
    /**
     * Finds the words NO EVENT in any case with any whitespace between them; it is applied only to
     * original channel names.
     */
    private static final Pattern ORIGINAL_NO_EVENT_MARKER = Pattern.compile("\\bNO\\s+EVENT\\b", Pattern.CASE_INSENSITIVE);
    /**
     * A trailing stream number in parentheses, such as " (3)", which is stripped before a name is
     * compared with SHORT_TEAM_NAMES.
     */
    private static final Pattern PROVIDER_STREAM_NUMBER_SUFFIX = Pattern.compile("\\s*\\([0-9]+\\)$");
    /**
     * Lowercase team names, each under seven letters, that would otherwise fall below the
     * short-name threshold in isExplicitNoEventChannelName and be taken as no-event markers.
     */
    private static final Set<String> SHORT_TEAM_NAMES = Set.of(
            "fulham",
            "leeds",
            "luton",
            "wolves",
            "spurs",
            "hull",
            "derby",
            "stoke",
            "wigan",
            "bolton",
            "bury",
            "crewe",
            "exeter",
            "oxford",
            "sutton",
            "woking",
            "hearts",
            "hibs",
            "celtic",
            "ayr",
            "ross"
    );

    /**
     * The same TeamMatcher instance is given to EventMatcher and also used directly by
     * getTeamFromChannelName, so both share whatever it caches.
     */
    public MatcherService() {
        teamMatcher = new TeamMatcher();
        epgChannelMatcher = new EpgChannelMatcher();
        EspnPlusMatcher espnPlusMatcher = new EspnPlusMatcher();

        eventMatcher = new EventMatcher(teamMatcher, espnPlusMatcher);
        aedLogger = LoggerManager.getInstance().getLogger("AdvEPGDummy");
    }

    /**
     * Clears the shared team matcher's cache, which affects both event matching and direct team
     * lookups.
     */
    public void clearTeamCache(){
        teamMatcher.clearCache();
    }

    /**
     * Passes a null original channel name, so only the name and tvg id take part in the rating.
     */
    public ArrayList<EpgManager.RatedChannel> getRatedChannels(String name, String tvgid, double sensitivity){
        return getRatedChannels(name, tvgid, null, sensitivity);
    }

    public ArrayList<EpgManager.RatedChannel> getRatedChannels(String name, String tvgid, String originalChannelName, double sensitivity){
        return epgChannelMatcher.getRatedChannels(name, tvgid, originalChannelName, sensitivity);
    }

    /**
     * Delegates to the EPG channel matcher, passing the caller's continuation check and progress
     * consumer through unchanged.
     */
    public EpgChannelMatcher.MatchSession newEpgMatchSession(BooleanSupplier continueRunning,
                                                             Consumer<EpgChannelMatcher.MatchProgress> progressConsumer) {
        return epgChannelMatcher.newSession(continueRunning, progressConsumer);
    }

    /**
     * Convenience overload: it looks up candidates itself, anchors at the current instant, uses no
     * layout group or resolution context, and recovers from a rejected cached match.
     */
    public ArrayList<BossEvent> getChannelNameMatches(Channel channel, EpgAdvancedDummyChannel epgChan, List<BossLeague> leagues, Map<String, Boolean> params, List<String> separators){
        return getChannelNameMatches(channel, epgChan, leagues, params, separators, null, Instant.now(), null,
                SportsMatchCachePolicy.RECOVER_REJECTED);
    }

    /**
     * A non-null candidate list restricts matching to those events; a null list falls back to the
     * normal lookup.
     */
    public ArrayList<BossEvent> getChannelNameMatches(Channel channel, EpgAdvancedDummyChannel epgChan, List<BossLeague> leagues,
                                                      Map<String, Boolean> params, List<String> separators, List<BossEvent> candidateEvents) {
        return getChannelNameMatches(channel, epgChan, leagues, params, separators, candidateEvents, Instant.now(), null,
                SportsMatchCachePolicy.RECOVER_REJECTED);
    }

    /**
     * Callers that pass one anchor to several calls get windows and keep periods computed from the
     * same instant.
     */
    public ArrayList<BossEvent> getChannelNameMatches(Channel channel, EpgAdvancedDummyChannel epgChan, List<BossLeague> leagues,
                                                      Map<String, Boolean> params, List<String> separators, List<BossEvent> candidateEvents,
                                                      Instant operationAnchor) {
        return getChannelNameMatches(channel, epgChan, leagues, params, separators, candidateEvents, operationAnchor, null,
                SportsMatchCachePolicy.RECOVER_REJECTED);
    }

    public ArrayList<BossEvent> getChannelNameMatches(Channel channel, EpgAdvancedDummyChannel epgChan, List<BossLeague> leagues,
                                                      Map<String, Boolean> params, List<String> separators, List<BossEvent> candidateEvents,
                                                      Instant operationAnchor, LayoutGroup layoutGroup) {
        return getChannelNameMatches(channel, epgChan, leagues, params, separators, candidateEvents, operationAnchor, layoutGroup,
                SportsMatchCachePolicy.RECOVER_REJECTED);
    }

    public ArrayList<BossEvent> getChannelNameMatches(Channel channel, EpgAdvancedDummyChannel epgChan, List<BossLeague> leagues,
                                                      Map<String, Boolean> params, List<String> separators, List<BossEvent> candidateEvents,
                                                      Instant operationAnchor, LayoutGroup layoutGroup,
                                                      SportsMatchCachePolicy cachePolicy) {
        return getChannelNameMatches(channel, epgChan, leagues, params, separators, candidateEvents, operationAnchor,
                layoutGroup, cachePolicy, null);
    }

    /**
     * Returns the matched events for the channel, or an empty list when nothing matches. A null
     * anchor becomes now and a null policy becomes RECOVER_REJECTED. An explicit no-event channel
     * is skipped unless it opts into the AED lookup name. A null or empty league list returns an
     * empty result before any lookup.
     */
    public ArrayList<BossEvent> getChannelNameMatches(Channel channel, EpgAdvancedDummyChannel epgChan, List<BossLeague> leagues,
                                                      Map<String, Boolean> params, List<String> separators, List<BossEvent> candidateEvents,
                                                      Instant operationAnchor, LayoutGroup layoutGroup,
                                                      SportsMatchCachePolicy cachePolicy,
                                                      AedResolutionContext resolutionContext) {
        Instant anchor = operationAnchor == null ? Instant.now() : operationAnchor;
        SportsMatchCachePolicy candidateCachePolicy = cachePolicy == null
                ? SportsMatchCachePolicy.RECOVER_REJECTED
                : cachePolicy;
        if (isExplicitNoEventChannel(channel, epgChan) && !channel.isUseAedLookupChannelName()) {
            return new ArrayList<>();
        }
        if (leagues == null || leagues.isEmpty()) {
            return new ArrayList<>();
        }
        // Timing covers only candidate gathering, not the eligibility filtering or matching that
        // follow.
        long candidateLookupStarted = System.nanoTime();
        CandidateEvents candidateResult = candidateEvents == null
                ? getCandidateEvents(channel, epgChan, leagues, anchor, layoutGroup, candidateCachePolicy, resolutionContext)
                : getSuppliedCandidateEvents(channel, epgChan, leagues, candidateEvents, anchor, layoutGroup, resolutionContext);
        long candidateLookupElapsed = System.nanoTime() - candidateLookupStarted;
        // Only the self-lookup path can report the persisted-match-cache source, which is why
        // candidateEvents is also tested. The refetch bypasses the cache, so listing events are
        // matched against every listing in the window rather than the single cached event. Its
        // time is not measured separately, so the earlier elapsed time is recorded against the new
        // source.
        if (candidateEvents == null
                && "persisted-match-cache".equals(candidateResult.source())
                // A cached event with a listing is re-read from the current candidate window.
                && candidateResult.events().stream().anyMatch(event -> event.listing() != null)) {
            candidateResult = getCandidateEvents(
                    channel, epgChan, leagues, anchor, layoutGroup, SportsMatchCachePolicy.BYPASS, resolutionContext);
        }
        // Eligibility is applied after lookup for every source, so even a persisted event is
        // checked again against the keep period for this anchor.
        List<BossEvent> eventsToMatch = filterEligibleCandidates(
                candidateResult.events(), epgChan, anchor, layoutGroup, resolutionContext);
        // Records the count after eligibility filtering, not the raw candidate count.
        recordCandidateLookup(candidateResult, eventsToMatch.size(), candidateLookupElapsed);

        ArrayList<BossEvent> matches = matchCandidateEvents(
                channel, epgChan, params, separators, eventsToMatch, anchor);
        // Recovery runs at most once: when the cached event fails to match under RECOVER_REJECTED,
        // the cache is bypassed and a fresh window is matched. Under any other non-BYPASS policy,
        // the empty result from the cache is returned as is.
        if (matches.isEmpty() && candidateEvents == null
                && "persisted-match-cache".equals(candidateResult.source())
                && candidateCachePolicy == SportsMatchCachePolicy.RECOVER_REJECTED) {
            // The first cached candidate is logged as the rejected event; the null branch covers
            // an empty cache list.
            BossEvent rejectedEvent = candidateResult.events().isEmpty() ? null : candidateResult.events().getFirst();
            logRejectedPersistedEvent(channel, rejectedEvent);
            long recoveryLookupStarted = System.nanoTime();
            CandidateEvents freshCandidateResult = getCandidateEvents(
                    channel, epgChan, leagues, anchor, layoutGroup, SportsMatchCachePolicy.BYPASS, resolutionContext);
            List<BossEvent> freshEvents = filterEligibleCandidates(
                    freshCandidateResult.events(), epgChan, anchor, layoutGroup, resolutionContext);
            recordCandidateLookup(freshCandidateResult, freshEvents.size(), System.nanoTime() - recoveryLookupStarted);
            matches = matchCandidateEvents(
                    channel, epgChan, params, separators, freshEvents, anchor);
            // The log names the fresh source; nothing is logged when recovery also finds no match.
            logSelectedEvent(channel, freshCandidateResult.source(), matches);
        } else if (!matches.isEmpty()) {
            logSelectedEvent(channel, candidateResult.source(), matches);
        }
        return matches;
    }

    /**
     * Tester variant: it skips the persisted cache, the keep period and the listing eligibility
     * filter. Candidates are bounded only by the window parsed from the channel name, or not
     * bounded at all when no window can be parsed. A null channel or AED channel gives an empty
     * result.
     */
    public ArrayList<BossEvent> getTesterChannelNameMatches(Channel channel, EpgAdvancedDummyChannel epgChan, List<BossLeague> leagues,
                                                            Map<String, Boolean> params, List<String> separators,
                                                            List<BossEvent> candidateEvents, Instant operationAnchor) {
        if (channel == null || epgChan == null || leagues == null || leagues.isEmpty()) {
            return new ArrayList<>();
        }
        if (isExplicitNoEventChannel(channel, epgChan) && !channel.isUseAedLookupChannelName()) {
            return new ArrayList<>();
        }

        Instant anchor = operationAnchor == null ? Instant.now() : operationAnchor;
        // Deduplicates league uids and drops null leagues and blank uids; for example uids [A, A,
        // blank, B] become [A, B].
        List<String> leagueUids = leagues.stream()
                .filter(Objects::nonNull)
                .map(BossLeague::uid)
                .filter(uid -> uid != null && !uid.isBlank())
                .distinct()
                .toList();
        if (leagueUids.isEmpty()) {
            return new ArrayList<>();
        }

        long lookupStarted = System.nanoTime();
        // The window is parsed from epgChan as given, not from the stored configuration or
        // resolved defaults that getChannelNameMatches uses.
        BossEventWindow window = getBossEventWindow(channel, epgChan, anchor).window();
        List<BossEvent> candidates = candidateEvents != null ? candidateEvents
                : window == null
                ? IPTVBoss.getEpgManger().getBossEventsForLeagues(leagueUids)
                : IPTVBoss.getEpgManger().getBossEventsForLeaguesWithinWindow(
                        leagueUids, window.startEpochMillis(), window.endEpochMillis());
        // Supplied candidates are also limited to the requested leagues, so a broader event list
        // can be passed in.
        candidates = candidates.stream()
                .filter(Objects::nonNull)
                .filter(event -> leagueUids.contains(event.leagueUid()))
                .toList();
        // Without a window, the MIN/MAX bounds keep every event whose start time parses; events
        // with a missing or unparseable start are dropped either way.
        candidates = filterEventsByStart(
                candidates,
                window == null ? Long.MIN_VALUE : window.startEpochMillis(),
                window == null ? Long.MAX_VALUE : window.endEpochMillis());
        recordCandidateLookup(
                new CandidateEvents(
                        candidates,
                        "tester-events",
                        window == null ? 0L : window.startEpochMillis(),
                        window == null ? 0L : window.endEpochMillis()),
                candidates.size(),
                System.nanoTime() - lookupStarted);
        // The caller's anchor goes through unchanged; a null anchor makes the window use today's
        // date in the system zone, the same date the defaulted anchor would give.
        return matchCandidateEvents(channel, epgChan, params, separators, candidates, operationAnchor);
    }

    /**
     * Matches the eligible candidates in three stages. Listing-based events go through
     * OtherSportsMatcher first. Team-based matching follows when the channel name carries a single
     * team; otherwise event-based matching returns at most one event.
     */
    private ArrayList<BossEvent> matchCandidateEvents(Channel channel, EpgAdvancedDummyChannel epgChan,
                                                      Map<String, Boolean> params, List<String> separators,
                                                      List<BossEvent> eventsToMatch, Instant operationAnchor) {
        long matcherStarted = System.nanoTime();
        try {
        // Team-based mode needs every lookup name to look team-based and, when an AED
        // configuration is present, its permission for team-based matching.
        boolean teamBased = isChannelNameTeamBased(channel, epgChan, separators)
                && (epgChan == null || epgChan.allowsTeamBasedMatching());
        // Uses the original name, falling back to the current name; it is passed to the event
        // matcher as the name to log.
        String logChannelName = channel.getOrginalChannelName();
        if (logChannelName == null || logChannelName.isBlank()) {
            logChannelName = channel.getChannelname();
        }

        // Lookup names are tried in the order the resolver returns them, and each matching stage
        // stops at the first name that yields a result.
        List<String> lookupNames = AedChannelNameResolver.getOrderedLookupNames(channel, epgChan);

        // Events with a listing are handled only by OtherSportsMatcher; if it recognizes none of
        // the names, they are removed, so the team and event matchers see only events without a
        // listing.
        if (eventsToMatch.stream().anyMatch(event -> event.listing() != null)) {
            OtherSportsMatcher otherMatcher = new OtherSportsMatcher();
            BossEventWindow window = getBossEventWindow(channel, epgChan, operationAnchor).window();
            // The window is symmetric around the time parsed from the channel name, so its
            // midpoint recovers that time: a window from 18:00 to 21:00 gives 19:30. Without a
            // parsable time the matcher receives null.
            Instant parsedTime = window == null ? null : Instant.ofEpochMilli(
                    window.startEpochMillis()
                            + (window.endEpochMillis() - window.startEpochMillis()) / 2L);
            // result stays null only when there are no lookup names, which sends control on to the
            // listing-removal step.
            OtherSportsMatcher.Result result = null;
            for (String lookupName : lookupNames) {
                result = otherMatcher.match(lookupName, eventsToMatch, params, parsedTime);
                if (result.recognized()) {
                    break;
                }
            }
            if (result != null && result.recognized()) {
                aedLogger.write("Other Sports: " + result.reason() + " (" + result.events().size() + " listings)", LogLevel.VERBOSE);
                // A recognized result returns all of its events, possibly several listings, and
                // skips team and event matching.
                return new ArrayList<>(result.events());
            }
            eventsToMatch = eventsToMatch.stream()
                    .filter(event -> event.listing() == null)
                    .toList();
        }

        // Channels that use their AED lookup name always go through event matching, even when the
        // name looks team-based.
        if (teamBased && !channel.isUseAedLookupChannelName()) {
            ArrayList<BossEvent> events = new ArrayList<>();
            // Returns the first lookup result that has events; if none has any, the loop ends with
            // the last result's empty events, or with an empty list when there were no results.
            for (EventMatcher.LookupMatchResult lookupResult : eventMatcher.getTeamEventResults(
                    lookupNames, logChannelName, eventsToMatch, params)) {
                events = new ArrayList<>(lookupResult.events());
                if (!events.isEmpty() && !noNextEvent(events)) {
                    return events;
                }
            }
            return events;
        }

        // Event mode keeps only the first event of each lookup result and stops at the first
        // lookup that yields one, so it returns a single-event list or an empty list.
        BossEvent event = null;
        for (EventMatcher.LookupMatchResult lookupResult : eventMatcher.getMatchedEventResults(
                lookupNames, logChannelName, eventsToMatch, params)) {
            event = lookupResult.events().isEmpty() ? null : lookupResult.events().getFirst();
            if (event != null && !noNextEvent(new ArrayList<>(Collections.singletonList(event)))) {
                break;
            }
        }
        if (event == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Collections.singletonList(event));
        } finally {
            // Recorded on every exit; when listings were removed, eventsToMatch is the
            // listing-free list, so the recorded count can be smaller than the input.
            AEDChannelUpdater.recordMatcherDuration(
                    eventsToMatch.size(), System.nanoTime() - matcherStarted);
        }
    }

    /**
     * Forwards the source tag, the post-filter count and the window bounds to AEDChannelUpdater;
     * unbounded and cached sources report 0 for both bounds.
     */
    private void recordCandidateLookup(
            CandidateEvents candidateResult,
            int candidateCount,
            long elapsedNanos) {
        AEDChannelUpdater.recordCandidateLookup(
                candidateResult.source(),
                candidateCount,
                elapsedNanos,
                candidateResult.windowStartEpochMillis(),
                candidateResult.windowEndEpochMillis());
    }

    /**
     * Logged when a persisted match fails for this channel, just before the fresh lookup.
     */
    private void logRejectedPersistedEvent(Channel channel, BossEvent event) {
        aedLogger.write("AED persisted match cache rejected channel=" + getDiagnosticChannelName(channel)
                + " event=" + describeEvent(event) + "; retrying current candidate window", LogLevel.VERBOSE);
    }

    /**
     * Only the first matched event is described, even when team mode returns several.
     */
    private void logSelectedEvent(Channel channel, String candidateSource, List<BossEvent> matches) {
        if (matches == null || matches.isEmpty()) {
            return;
        }
        aedLogger.write("AED match selected channel=" + getDiagnosticChannelName(channel)
                + " candidateSource=" + candidateSource
                + " event=" + describeEvent(matches.getFirst()), LogLevel.VERBOSE);
    }

    private String describeEvent(BossEvent event) {
        if (event == null) {
            return "<none>";
        }
        return event.uid()
                + " homeTeam=" + event.homeTeam()
                + " awayTeam=" + event.awayTeam();
    }

    /**
     * True for null or empty, so a non-empty list is the only case treated as having a next event.
     */
    private boolean noNextEvent(ArrayList<BossEvent> events){
        if (events == null || events.isEmpty()){
            return true;
        }
        return false;
    }

    /**
     * Passing null changes nothing, since the two-argument form does not read epgChan.
     */
    public boolean isExplicitNoEventChannel(Channel channel) {
        return isExplicitNoEventChannel(channel, null);
    }

    /**
     * A channel has no event when its original name is a marker, or when its current name is a
     * marker and the channel is flagged with a stale event name. Channels that use their AED
     * lookup name or a custom sports lookup never count as no-event.
     */
    public boolean isExplicitNoEventChannel(Channel channel, EpgAdvancedDummyChannel epgChan) {
        if (channel == null) {
            return false;
        }
        if (channel.isUseAedLookupChannelName() || AEDChannelUpdater.hasCustomSportsLookup(channel)) {
            return false;
        }
        if (isExplicitNoEventChannelName(channel.getOrginalChannelName(), true)) {
            return true;
        }
        if (!isExplicitNoEventChannelName(channel.getChannelname(), false)) {
            return false;
        }
        if (channel.isStaleEventName()) {
            return true;
        }
        return isExplicitNoEventChannelName(channel.getOrginalChannelName(), true);
    }

    /**
     * Original names also count a NO EVENT phrase and very short names as markers. Both kinds of
     * name count a trailing ':', '-' or '|', and a trailing space plus one to three digits when
     * the name has no colon. Because && binds before ||, the short-name test and the digit test
     * each carry their own exception. "NFL 01:" is a marker. "NBA 01: Lakers 7" is not, because of
     * its colon. An original "Hibs (2)" has five alphanumerics but is a known team, so it is not a
     * marker.
     */
    private boolean isExplicitNoEventChannelName(String channelName, boolean originalName) {
        if (channelName == null) {
            return false;
        }
        String normalizedName = channelName.trim();
        if (originalName) {
            return ORIGINAL_NO_EVENT_MARKER.matcher(normalizedName).find()
                    || normalizedName.endsWith(":")
                    || normalizedName.endsWith("-")
                    || normalizedName.endsWith("|")
                    // Very short names count as markers unless they are known short team names.
                    || countAlphaNumericCharacters(normalizedName) < 7
                            && !isKnownShortTeamName(normalizedName)
                    || normalizedName.matches(".*\\s\\d{1,3}$") && !normalizedName.contains(":");
        }
        return normalizedName.endsWith(":")
                || normalizedName.endsWith("-")
                || normalizedName.endsWith("|")
                || normalizedName.matches(".*\\s\\d{1,3}$") && !normalizedName.contains(":");
    }

    /**
     * Strips a trailing "(n)" and compares in lowercase, so "Wolves (4)" counts as a known team.
     */
    private boolean isKnownShortTeamName(String channelName) {
        String teamName = PROVIDER_STREAM_NUMBER_SUFFIX.matcher(channelName)
                .replaceFirst("")
                .trim();
        return SHORT_TEAM_NAMES.contains(teamName.toLowerCase(Locale.ROOT));
    }

    /**
     * Counts code points, so a supplementary letter counts once, while spaces, punctuation and
     * symbols such as '+' do not count.
     */
    private int countAlphaNumericCharacters(String value) {
        return (int) value.codePoints().filter(Character::isLetterOrDigit).count();
    }

    /**
     * Same as the three-argument form with no AED configuration; separators must be non-null
     * because it is copied for each name that is checked.
     */
    public boolean isChannelNameTeamBased(Channel ch, List<String> separators){
        if (ch == null){
            return false;
        }
        return isChannelNameTeamBased(ch, null, separators);
    }

    /**
     * Under the AED lookup-name option only the first lookup name decides; otherwise every lookup
     * name must look team-based. An empty name list means not team-based.
     */
    public boolean isChannelNameTeamBased(Channel ch, EpgAdvancedDummyChannel epgChan, List<String> separators){
        if (ch == null){
            return false;
        }
        List<String> candidateNames = AedChannelNameResolver.getOrderedLookupNames(ch, epgChan);
        if (candidateNames.isEmpty()) {
            return false;
        }
        if (ch.isUseAedLookupChannelName()) {
            return isChannelNameTeamBased(candidateNames.getFirst(), separators);
        }
        for (String candidateName : candidateNames) {
            if (!isChannelNameTeamBased(candidateName, separators)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A name is team-based when it names a single side: no separator between spaces, no time
     * between two words, no time with a separator, and no "usa soccer". For example "Lakers" is
     * team-based, while "Lakers vs Celtics" and "Lakers 19:30 Celtics" are not. A null or empty
     * name is not team-based.
     */
    private boolean isChannelNameTeamBased(String channelName, List<String> separators){
        if (channelName == null || channelName.isEmpty()){
            return false;
        }
        // Caller separators come first, then the built-in ones; duplicates are harmless because
        // the scan stops at the first hit.
        List<String> seps = new ArrayList<>(separators);
        seps.addAll(Arrays.asList(this.separators));

        boolean sepsContained = false;
        for (String sep : seps){
            if (channelName.toLowerCase().contains(" " + sep + " ")){
                sepsContained = true;
                break;
            }
        }

        // A time between two names, or a time together with a separator, marks an event name.
        if (hasTimestampBetweenNames(channelName) || (TIME_24H.matcher(channelName).find() && sepsContained)) {
            return false;
        }
        // Tested as a lowercase substring, so any casing of usa soccer is excluded.
        if (channelName.toLowerCase().contains("usa soccer")){
            return false;
        }
        if (sepsContained){
            return false;
        }
        return true;
    }

    /**
     * Checks each time match in turn; a letter or digit as the nearest non-space character on both
     * sides means the time sits between two names. "Lakers 19:30 Celtics" qualifies. "NBA: 19:30"
     * does not, since nothing follows the time, and "(19:30) Lakers" does not, since '(' precedes
     * it.
     */
    private boolean hasTimestampBetweenNames(String channelName) {
        Matcher matcher = TIME_24H.matcher(channelName);
        while (matcher.find()) {
            Character before = lastNonWhitespaceCharacter(channelName, matcher.start());
            Character after = firstNonWhitespaceCharacter(channelName, matcher.end());
            if (before != null && after != null
                    && Character.isLetterOrDigit(before)
                    && Character.isLetterOrDigit(after)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans left from endExclusive past whitespace; returns null when only whitespace lies before
     * it.
     */
    private Character lastNonWhitespaceCharacter(String value, int endExclusive) {
        for (int index = endExclusive - 1; index >= 0; index--) {
            if (!Character.isWhitespace(value.charAt(index))) {
                return value.charAt(index);
            }
        }
        return null;
    }

    /**
     * Scans right from startInclusive past whitespace; returns null when only whitespace follows.
     */
    private Character firstNonWhitespaceCharacter(String value, int startInclusive) {
        for (int index = startInclusive; index < value.length(); index++) {
            if (!Character.isWhitespace(value.charAt(index))) {
                return value.charAt(index);
            }
        }
        return null;
    }

    /**
     * Picks the best team match across all teams of all leagues. For each team, lookup names are
     * tried with the AED matching options until one matches; every match is collected and
     * Utils.sortMatchedResults decides the winner. An empty MatchingResult means no team matched
     * or the channel is explicitly no-event. leagues must be non-null, and epgChan too once a team
     * is reached.
     */
    public MatchingResult getTeamFromChannelName(Channel channel, EpgAdvancedDummyChannel epgChan, List<BossLeague> leagues){
        if (isExplicitNoEventChannel(channel)) {
            return new MatchingResult();
        }
        ArrayList<MatchingResult> results = new ArrayList<>();
        for (BossLeague bl : leagues){
            if (bl == null){
                continue;
            }
            for (BossTeam bt : bl.teams()){
                if (bt == null){
                    continue;
                }
                MatchingResult scanResult = new MatchingResult();
                // Names are resolved again for each team; scanResult keeps the last attempt, so a
                // team that never matches leaves an unmatched result that is not collected.
                for (String candidateName : AedChannelNameResolver.getOrderedLookupNames(channel, epgChan)) {
                    scanResult = teamMatcher.getTeamMatchesResult(candidateName, bt,
                            epgChan.isMatchByDisplayName(),
                            epgChan.isMatchByLocation(),
                            epgChan.isMatchByAbbreviation(),
                            epgChan.isMatchByName(),
                            epgChan.isUseFuzzyMatching(),
                            null);
                    if (scanResult.isMatched()) {
                        break;
                    }
                }
                if (scanResult.isMatched()){
                    boolean dundeeTeam = false;
                    if (bt.uid().equals("s:600~t:261")){
                        dundeeTeam = true;
                    }
                    // Skip this team when the channel most likely refers to Dundee United.
                    if (dundeeTeam && EditAdvancedDummyEpg.probablyDundeeUnited(channel)){
                        continue;
                    }
                    results.add(scanResult);
                }
            }
        }
        if (results.isEmpty()){
            return new MatchingResult();
        }
        // Sorted in place; the first entry after sorting is returned.
        Utils.sortMatchedResults(results);
        return results.getFirst();
    }

    /**
     * Scores one name against one team using epgChan's matching options; epgChan must be non-null.
     */
    public MatchingResult getTeamFromChannelName(String chName, BossTeam bt, EpgAdvancedDummyChannel epgChan){
        return teamMatcher.getTeamMatchesResult(chName, bt,
                epgChan.isMatchByDisplayName(),
                epgChan.isMatchByLocation(),
                epgChan.isMatchByAbbreviation(),
                epgChan.isMatchByName(),
                epgChan.isUseFuzzyMatching(),
                null);
    }

    /**
     * Chooses the candidate source in this order: a reusable persisted event unless the cache is
     * bypassed, then league events in the parsed window clipped to the keep period, then all
     * league events when no AED defaults resolve, then league events across the keep period. The
     * source tag and bounds feed the lookup metrics.
     */
    private CandidateEvents getCandidateEvents(Channel channel, EpgAdvancedDummyChannel epgChan,
                                               List<BossLeague> leagues, Instant operationAnchor,
                                               LayoutGroup layoutGroup, SportsMatchCachePolicy cachePolicy,
                                               AedResolutionContext resolutionContext) {
        // Leagues with a null or empty uid are skipped; when none remain, the result is empty and
        // tagged no-leagues.
        ArrayList<String> leagueUids = new ArrayList<>();
        for (BossLeague league : leagues) {
            if (league != null && league.uid() != null && !league.uid().isEmpty()) {
                leagueUids.add(league.uid());
            }
        }
        if (leagueUids.isEmpty()) {
            return new CandidateEvents(new ArrayList<>(), "no-leagues", 0L, 0L);
        }

        // The window is parsed with the stored configuration looked up by original id, while the
        // keep period and eligibility use the resolved defaults.
        EpgAdvancedDummyChannel configuredEpgChan = getConfiguredEpgChannel(epgChan);
        EpgAdvancedDummyChannel resolvedEpgChan = resolveEpgChannel(epgChan, resolutionContext);
        // The persisted cache is consulted only for channels not using their AED lookup name and
        // only when the policy is not BYPASS. A reused event must still pass the eligibility
        // filter; otherwise lookup continues with the window.
        if (!channel.isUseAedLookupChannelName()
                && cachePolicy != SportsMatchCachePolicy.BYPASS) {
            Optional<BossEvent> reusableEvent = AedAssignmentService.findReusableSportsEvent(
                    channel, resolvedEpgChan, leagues, operationAnchor);
            if (reusableEvent.isPresent()) {
                List<BossEvent> reusableCandidates = filterEligibleCandidates(
                        List.of(reusableEvent.get()), resolvedEpgChan, operationAnchor, layoutGroup, resolutionContext);
                if (!reusableCandidates.isEmpty()) {
                    aedLogger.write("AED persisted match cache candidate channel=" + getDiagnosticChannelName(channel)
                            + " event=" + describeEvent(reusableEvent.get()), LogLevel.VERBOSE);
                    return new CandidateEvents(reusableCandidates, "persisted-match-cache", 0L, 0L);
                }
            }
        }
        WindowResolution windowResolution = getBossEventWindow(channel, configuredEpgChan, operationAnchor);
        // With a null resolved channel both keep bounds are 0, so a positive window clips to an
        // empty range and yields the outside-keep-period result.
        long keepStart = getKeepPeriodStartEpochMillis(resolvedEpgChan, operationAnchor, layoutGroup);
        long keepEnd = getKeepPeriodEndEpochMillis(resolvedEpgChan, operationAnchor, layoutGroup);
        if (windowResolution.window() != null) {
            BossEventWindow bossEventWindow = windowResolution.window();
            // Clipping example: a keep period from 07:00 to 12:00 the next day and a window from
            // 18:00 to 21:00 give 18:00 to 21:00; a window lying wholly before 07:00 gives start
            // >= end and no events.
            long windowStart = Math.max(keepStart, bossEventWindow.startEpochMillis());
            long windowEnd = Math.min(keepEnd, bossEventWindow.endEpochMillis());
            if (windowStart >= windowEnd) {
                return new CandidateEvents(
                        List.of(),
                        "bounded-window-outside-keep-period",
                        windowStart,
                        windowEnd);
            }
            return new CandidateEvents(
                    IPTVBoss.getEpgManger().getBossEventsForLeaguesWithinWindow(
                            leagueUids, windowStart, windowEnd),
                    "bounded-window",
                    windowStart,
                    windowEnd);
        }

        if (resolvedEpgChan == null) {
            // No resolved AED configuration, so there is no keep period to bound the lookup.
            return new CandidateEvents(
                    IPTVBoss.getEpgManger().getBossEventsForLeagues(leagueUids),
                    "unbounded-all-league-events",
                    0L,
                    0L);
        }

        // Reached when no window could be parsed; the failure reason is logged at INFO together
        // with the keep-period bounds used instead.
        long windowStartEpochMillis = keepStart;
        long windowEndEpochMillis = keepEnd;
        logWindowFallback(channel, resolvedEpgChan, windowResolution.failureReason(), windowStartEpochMillis, windowEndEpochMillis);
        return new CandidateEvents(
                IPTVBoss.getEpgManger().getBossEventsForLeaguesWithinWindow(
                        leagueUids, windowStartEpochMillis, windowEndEpochMillis),
                "bounded-window-keep-period",
                windowStartEpochMillis,
                windowEndEpochMillis);
    }

    /**
     * Applies the same window logic to a caller's list instead of the event store, filtering by
     * event start time. Unlike getCandidateEvents it never consults the persisted cache, and an
     * empty clipped range simply filters everything out.
     */
    private CandidateEvents getSuppliedCandidateEvents(Channel channel, EpgAdvancedDummyChannel epgChan,
                                                       List<BossLeague> leagues, List<BossEvent> candidates,
                                                       Instant operationAnchor, LayoutGroup layoutGroup,
                                                       AedResolutionContext resolutionContext) {
        if (candidates == null || candidates.isEmpty()) {
            return new CandidateEvents(List.of(), "supplied-candidates", 0L, 0L);
        }

        EpgAdvancedDummyChannel configuredEpgChan = getConfiguredEpgChannel(epgChan);
        EpgAdvancedDummyChannel resolvedEpgChan = resolveEpgChannel(epgChan, resolutionContext);
        WindowResolution windowResolution = getBossEventWindow(channel, configuredEpgChan, operationAnchor);
        long keepStart = getKeepPeriodStartEpochMillis(resolvedEpgChan, operationAnchor, layoutGroup);
        long keepEnd = getKeepPeriodEndEpochMillis(resolvedEpgChan, operationAnchor, layoutGroup);
        if (windowResolution.window() != null) {
            BossEventWindow window = windowResolution.window();
            long windowStart = Math.max(keepStart, window.startEpochMillis());
            long windowEnd = Math.min(keepEnd, window.endEpochMillis());
            return new CandidateEvents(
                    filterEventsByStart(candidates, windowStart, windowEnd),
                    "supplied-bounded-window",
                    windowStart,
                    windowEnd);
        }
        if (resolvedEpgChan == null) {
            return new CandidateEvents(candidates, "supplied-unbounded-candidates", 0L, 0L);
        }
        return new CandidateEvents(
                filterEventsByStart(candidates, keepStart, keepEnd),
                "supplied-bounded-window-keep-period",
                keepStart,
                keepEnd);
    }

    /**
     * Keeps events whose start parses as an ISO zoned date-time and falls inside [start, end],
     * with both ends inclusive. Null events and missing or unparseable starts are dropped. An
     * empty or inverted range returns an empty list without parsing anything.
     */
    private List<BossEvent> filterEventsByStart(List<BossEvent> candidates, long start, long end) {
        if (start >= end) {
            return List.of();
        }
        return candidates.stream()
                .filter(event -> {
                    if (event == null || event.startTime() == null) {
                        return false;
                    }
                    try {
                        long eventStart = ZonedDateTime.parse(event.startTime()).toInstant().toEpochMilli();
                        return eventStart >= start && eventStart <= end;
                    } catch (RuntimeException ignored) {
                        return false;
                    }
                })
                .toList();
    }

    /**
     * Overload with no layout group and no resolution context.
     */
    private List<BossEvent> filterEligibleCandidates(List<BossEvent> candidates,
                                                     EpgAdvancedDummyChannel epgChan,
                                                     Instant operationAnchor) {
        return filterEligibleCandidates(candidates, epgChan, operationAnchor, null);
    }

    /**
     * Overload with no resolution context.
     */
    private List<BossEvent> filterEligibleCandidates(List<BossEvent> candidates,
                                                     EpgAdvancedDummyChannel epgChan,
                                                     Instant operationAnchor,
                                                     LayoutGroup layoutGroup) {
        return filterEligibleCandidates(candidates, epgChan, operationAnchor, layoutGroup, null);
    }

    /**
     * Resolves the effective AED defaults, preferring an available resolution context; if none
     * resolve, every candidate is rejected. Events with a listing must be marked eligible, and
     * every event must fall within the resolved keep period for the anchor and layout group.
     */
    private List<BossEvent> filterEligibleCandidates(List<BossEvent> candidates,
                                                     EpgAdvancedDummyChannel epgChan,
                                                     Instant operationAnchor,
                                                     LayoutGroup layoutGroup,
                                                     AedResolutionContext resolutionContext) {
        if (candidates == null || candidates.isEmpty()) {
            return List.of();
        }
        EpgAdvancedDummyChannel effectiveAed = resolutionContext != null && resolutionContext.isAvailable()
                ? resolutionContext.resolveAedDefaults(epgChan)
                : AedDefaultsService.resolve(epgChan);
        if (effectiveAed == null) {
            return List.of();
        }
        return candidates.stream()
                .filter(event -> event.listing() == null || event.listing().eligible())
                .filter(event -> AEDChannelUpdater.isEventWithinResolvedKeepPeriod(
                        event, effectiveAed, operationAnchor, layoutGroup, resolutionContext))
                .toList();
    }

    /**
     * Overload with no layout group.
     */
    private long getKeepPeriodStartEpochMillis(EpgAdvancedDummyChannel epgChan,
                                               Instant operationAnchor) {
        return getKeepPeriodStartEpochMillis(epgChan, operationAnchor, null);
    }

    /**
     * Start of the keep period: the anchor minus hoursBack hours and the channel duration in
     * minutes, both floored at 0, so events starting up to one duration before hoursBack are
     * included. Example: an anchor of 12:00 with hoursBack 2 and duration 180 gives 07:00. A null
     * channel or anchor gives 0.
     */
    private long getKeepPeriodStartEpochMillis(EpgAdvancedDummyChannel epgChan,
                                               Instant operationAnchor,
                                               LayoutGroup layoutGroup) {
        if (epgChan == null || operationAnchor == null) {
            return 0L;
        }
        long hoursBack = Math.max(0L, AEDChannelUpdater.getHoursBack(
                epgChan, layoutGroup, operationAnchor));
        long durationMinutes = Math.max(0L, EpgWriter.getDuration(epgChan.getDuration()));
        return operationAnchor.minus(Duration.ofHours(hoursBack).plus(Duration.ofMinutes(durationMinutes)))
                .toEpochMilli();
    }

    /**
     * Overload with no layout group.
     */
    private long getKeepPeriodEndEpochMillis(EpgAdvancedDummyChannel epgChan,
                                             Instant operationAnchor) {
        return getKeepPeriodEndEpochMillis(epgChan, operationAnchor, null);
    }

    /**
     * End of the keep period: the anchor plus hoursAhead hours, floored at 0; an anchor of 12:00
     * with 24 hours ahead gives 12:00 the next day. A null channel or anchor gives 0.
     */
    private long getKeepPeriodEndEpochMillis(EpgAdvancedDummyChannel epgChan,
                                             Instant operationAnchor,
                                             LayoutGroup layoutGroup) {
        if (epgChan == null || operationAnchor == null) {
            return 0L;
        }
        return operationAnchor.plus(Duration.ofHours(Math.max(0L, AEDChannelUpdater.getHoursAhead(
                epgChan, layoutGroup, operationAnchor)))).toEpochMilli();
    }

    /**
     * Looks up the stored AED configuration by original id, and returns the given channel when
     * there is no id, no EPG manager or no stored entry.
     */
    private EpgAdvancedDummyChannel getConfiguredEpgChannel(EpgAdvancedDummyChannel epgChan) {
        if (epgChan == null
                || IPTVBoss.getEpgManger() == null
                || epgChan.getOriginalId() == null
                || epgChan.getOriginalId().isBlank()) {
            return epgChan;
        }
        EpgAdvancedDummyChannel configured =
                IPTVBoss.getEpgManger().getAdvancedDummyChannel(epgChan.getOriginalId());
        return configured == null ? epgChan : configured;
    }

    /**
     * Prefers an available resolution context and falls back to AedDefaultsService; a null result
     * is treated by callers as having no keep period.
     */
    private EpgAdvancedDummyChannel resolveEpgChannel(EpgAdvancedDummyChannel epgChan,
                                                      AedResolutionContext resolutionContext) {
        return resolutionContext != null && resolutionContext.isAvailable()
                ? resolutionContext.resolveAedDefaults(epgChan)
                : AedDefaultsService.resolve(epgChan);
    }

    /**
     * Package-visible test for a non-blank time regex, the first requirement for parsing a window.
     */
    static boolean hasConfiguredTimeRegex(EpgAdvancedDummyChannel epgChan) {
        return epgChan != null
                && epgChan.getTimeRegex() != null
                && !epgChan.getTimeRegex().isBlank();
    }

    /**
     * Parses an event time, and optionally a date, from the channel using the AED regexes and
     * formats, then builds a window of getBossEventWindowMinutes on each side of it. Each failure
     * returns a null window with a short reason used in the fallback log. Example: 19:30 with a
     * 90-minute setting gives 18:00 to 21:00 in the output zone.
     */
    private WindowResolution getBossEventWindow(Channel channel, EpgAdvancedDummyChannel epgChan, Instant operationAnchor) {
        if (channel == null) {
            return new WindowResolution(null, "missing-channel");
        }
        if (epgChan == null) {
            return new WindowResolution(null, "missing-aed-configuration");
        }
        if (!hasConfiguredTimeRegex(epgChan)) {
            return new WindowResolution(null, "missing-time-regex");
        }

        ArrayList<String> dateFormats = splitFormats(epgChan.getDateFormat());
        ArrayList<String> timeFormats = splitFormats(epgChan.getTimeFormat());
        // At least one non-blank time format is required; blank entries from splitting do not
        // satisfy this check.
        if (timeFormats.stream().allMatch(format -> format == null || format.isBlank())) {
            return new WindowResolution(null, "missing-time-format");
        }

        RegexAEDService.RegexCaptureResult timeResult =
                RegexAEDService.getTimeResult(epgChan.getTimeRegex(), channel, epgChan);
        if (timeResult.invalidRegex()) {
            return new WindowResolution(null, "invalid-time-regex");
        }
        if (!timeResult.hasMatch()) {
            return new WindowResolution(null, "time-regex-no-match");
        }
        LocalTime localTime = RegexAEDService.getLocalTime(timeResult.value(), timeFormats);
        if (localTime == null) {
            return new WindowResolution(null, "time-parse-failed");
        }

        // Prefer an explicit date extracted from the channel, then fall back to the operation
        // date when the stream name only contains a time.
        RegexAEDService.RegexCaptureResult dateResult =
                RegexAEDService.getDateResult(epgChan.getDateRegex(), channel, epgChan);
        if (dateResult.invalidRegex()) {
            return new WindowResolution(null, "invalid-date-regex");
        }

        // The default date is the anchor's date in the system zone, or today when there is no
        // anchor. A missing date match keeps that default, while a match that cannot be parsed
        // fails the window instead of falling back.
        LocalDate localDate = operationAnchor == null ? LocalDate.now() : operationAnchor.atZone(ZoneId.systemDefault()).toLocalDate();
        if (dateResult.hasMatch()) {
            if (dateFormats.stream().allMatch(format -> format == null || format.isBlank())) {
                return new WindowResolution(null, "missing-date-format");
            }
            RegexAEDService.LocalDateParseResult dateParseResult =
                    RegexAEDService.getLocalDateResult(dateResult.value(), dateFormats);
            if (!dateParseResult.parsed()) {
                return new WindowResolution(null, "date-parse-failed");
            }
            localDate = dateParseResult.value();
        }
        // Blank zones count as valid here, leaving their handling to the conversion and to
        // getOutputZone.
        if (!isValidZone(epgChan.getTimeZone()) || !isValidZone(epgChan.getOutputTimeZone())) {
            return new WindowResolution(null, "invalid-timezone");
        }
        try {
            LocalDateTime localDateTime = RegexAEDService.getAEDLocalDateTime(localDate, localTime, epgChan.getTimeZone(), epgChan.getOutputTimeZone());
            if (localDateTime == null) {
                return new WindowResolution(null, "timezone-conversion-failed");
            }

            // The converted local time is read in the output zone, which defaults to
            // America/New_York, to get the instant at the window's centre.
            ZoneId outputZone = getOutputZone(epgChan.getOutputTimeZone());
            Instant center = localDateTime.atZone(outputZone).toInstant();
            long centerEpochMillis = center.toEpochMilli();
            long windowMillis = Duration.ofMinutes(epgChan.getBossEventWindowMinutes()).toMillis();
            return new WindowResolution(
                    new BossEventWindow(centerEpochMillis - windowMillis, centerEpochMillis + windowMillis), null);
        } catch (RuntimeException exception) {
            return new WindowResolution(null, "timezone-conversion-failed");
        }
    }

    /**
     * Null or blank counts as valid; otherwise ZoneId.of must accept the id, so an unknown region
     * id fails.
     */
    private boolean isValidZone(String zone) {
        if (zone == null || zone.isBlank()) {
            return true;
        }
        try {
            ZoneId.of(zone);
            return true;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Dereferences both channel and epgChan, so both must be non-null.
     */
    private void logWindowFallback(
            Channel channel,
            EpgAdvancedDummyChannel epgChan,
            String reason,
            long windowStartEpochMillis,
            long windowEndEpochMillis) {
        aedLogger.write("AED candidate window fallback channel=" + getDiagnosticChannelName(channel)
                + " sourceId=" + channel.getSourceId()
                + " channelKey=" + channel.getChannelKey()
                + " aed=" + epgChan.getOriginalId()
                + " reason=" + (reason == null ? "unknown" : reason)
                + " keepPeriod=[" + windowStartEpochMillis + "," + windowEndEpochMillis + "]",
                LogLevel.INFO);
    }

    /**
     * Prefers the original name, then the current one, and otherwise returns <unknown>.
     */
    private String getDiagnosticChannelName(Channel channel) {
        if (channel == null) {
            return "<unknown>";
        }
        String channelName = channel.getOrginalChannelName();
        if (channelName == null || channelName.isBlank()) {
            channelName = channel.getChannelname();
        }
        return channelName == null || channelName.isBlank() ? "<unknown>" : channelName;
    }

    /**
     * Splits a semicolon-separated list, so "HH:mm;h:mm a" gives two formats. String.split drops
     * trailing empty entries but keeps inner ones, and null or empty input gives an empty list.
     */
    private ArrayList<String> splitFormats(String formats) {
        if (formats == null || formats.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(formats.split(";")));
    }

    /**
     * Falls back to America/New_York for a missing or unparsable zone id.
     */
    private ZoneId getOutputZone(String outputTimeZone) {
        if (outputTimeZone == null || outputTimeZone.isEmpty()){
            return ZoneId.of("America/New_York");
        }
        try {
            return ZoneId.of(outputTimeZone);
        } catch (Exception e) {
            return ZoneId.of("America/New_York");
        }
    }

    /**
     * Inclusive epoch-millisecond bounds around the parsed event time.
     */
    private record BossEventWindow(long startEpochMillis, long endEpochMillis) {
    }

    /**
     * Every construction in this class sets exactly one of window and failureReason.
     */
    private record WindowResolution(BossEventWindow window, String failureReason) {
    }

    /**
     * Candidates with a source tag for metrics and logs; both bounds are 0 for unbounded, cached,
     * supplied-empty and no-league results.
     */
    private record CandidateEvents(List<BossEvent> events, String source,
                                   long windowStartEpochMillis, long windowEndEpochMillis) {
    }
}
