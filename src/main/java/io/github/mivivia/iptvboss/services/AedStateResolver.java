/*
 * Works out what a channel with a stored AED assignment should show: whether an event is active,
 * and which name, logo and time span it presents. The live path reads the assignment, events,
 * leagues and teams from `IPTVBoss`'s database and EPG manager and tests the keep period against
 * the current instant. The snapshot path reads the same data from an `AedResolutionContext` and
 * tests against the context's captured instant. Both branch on the assignment outcome: an EVENT
 * assignment names one event, while a TEAM assignment takes the team's earliest in-window event.
 * Anything else ends in an inactive state that keeps the channel's own name.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgWriter;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.BossSportUtils;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.List;

/**
 * Stateless holder of static helpers; the private constructor keeps it from being instantiated.
 */
public final class AedStateResolver {

    private AedStateResolver() {
    }

    /**
     * Same as the four-argument form with no channel-name prefix.
     */
    public static ResolvedAedState resolve(Channel channel, EpgAdvancedDummyChannel requestedAed, LayoutGroup group) {
        return resolve(channel, requestedAed, group, null);
    }

    /**
     * Live resolution. It returns the channel's default state when the channel, the requested AED
     * or the database is missing, or when no assignment is stored for the channel.
     */
    public static ResolvedAedState resolve(Channel channel, EpgAdvancedDummyChannel requestedAed, LayoutGroup group,
                                           String channelNamePrefix) {
        if (channel == null || requestedAed == null || IPTVBoss.getDatabase() == null) {
            return ResolvedAedState.defaultFor(channel);
        }

        AedChannelAssignment assignment = IPTVBoss.getDatabase().getAedAssignment(channel);
        if (assignment == null) {
            return ResolvedAedState.defaultFor(channel);
        }

        // The AED used from here on can differ from the requested one when the assignment carries
        // its own AED id.
        EpgAdvancedDummyChannel effectiveAed = resolveEffectiveAed(assignment, requestedAed);

        // An EVENT assignment names its event directly. That event has not yet been
        // window-checked, so `resolveEvent` does the check, and with `teamBased` false it uses
        // event-style presentation.
        if (assignment.outcome() == AedChannelAssignment.Outcome.EVENT && assignment.eventKey() != null) {
            AedEvent event = IPTVBoss.getDatabase().getAedEventByKey(assignment.eventKey());
            return resolveEvent(channel, effectiveAed, group, assignment, event, false, channelNamePrefix);
        }

        if (assignment.outcome() == AedChannelAssignment.Outcome.TEAM && assignment.teamUid() != null) {
            // Candidate events for the team across all leagues of the effective AED are
            // window-checked against now. The earliest is chosen by parsing each ISO start time,
            // and an unparseable start time makes `ZonedDateTime.parse` throw.
            List<String> leagueUids = BossSportUtils.getLeagues(effectiveAed).stream().map(league -> league.uid()).toList();
            BossEvent bossEvent = IPTVBoss.getEpgManger()
                .getBossEventsForTeam(leagueUids, assignment.teamUid())
                .stream()
                .filter(candidate -> withinWindow(candidate, effectiveAed, group, true))
                .min(Comparator.comparing(candidate -> ZonedDateTime.parse(candidate.startTime()).toInstant()))
                .orElse(null);
            if (bossEvent == null) {
                return resolveInactive(null, assignment, channel, effectiveAed);
            }
            // The chosen event is mapped back to its stored sports event by uid; if that lookup
            // returns null, `resolveEvent` reports the channel as inactive.
            AedEvent event = IPTVBoss.getDatabase().getSportsAedEventByUid(bossEvent.uid());
            return resolveEvent(channel, effectiveAed, group, assignment, event, true, channelNamePrefix);
        }

        // This is reached for any other outcome and for EVENT or TEAM assignments that lack their
        // key or team uid.
        return resolveInactive(null, assignment, channel, effectiveAed);
    }

    public static ResolvedAedState resolve(AedResolutionContext context, Channel channel, EpgAdvancedDummyChannel requestedAed,
                                           LayoutGroup group) {
        return resolve(context, channel, requestedAed, group, null);
    }

    /**
     * With no context it falls back to live resolution; otherwise the context does the work.
     */
    public static ResolvedAedState resolve(AedResolutionContext context, Channel channel, EpgAdvancedDummyChannel requestedAed,
                                           LayoutGroup group, String channelNamePrefix) {
        if (context == null) {
            return resolve(channel, requestedAed, group, channelNamePrefix);
        }
        return context.resolve(channel, requestedAed, group, channelNamePrefix);
    }

    static ResolvedAedState resolveSnapshot(AedResolutionContext context, Channel channel, EpgAdvancedDummyChannel effectiveAed,
                                            LayoutGroup group, AedChannelAssignment assignment) {
        return resolveSnapshot(context, channel, effectiveAed, group, assignment, null);
    }

    /**
     * Snapshot resolution from an already effective AED. Every lookup and window check goes
     * through the context, so all checks share one captured instant. The EVENT and TEAM branches
     * dereference the context, so it must be non-null there.
     */
    static ResolvedAedState resolveSnapshot(AedResolutionContext context, Channel channel, EpgAdvancedDummyChannel effectiveAed,
                                            LayoutGroup group, AedChannelAssignment assignment, String channelNamePrefix) {
        if (channel == null || effectiveAed == null) {
            return ResolvedAedState.defaultFor(channel);
        }
        if (assignment == null) {
            return ResolvedAedState.defaultFor(channel);
        }
        if (assignment.outcome() == AedChannelAssignment.Outcome.EVENT && assignment.eventKey() != null) {
            return resolveEvent(context, channel, effectiveAed, group, assignment,
                context.event(assignment.eventKey()), false, channelNamePrefix);
        }
        if (assignment.outcome() == AedChannelAssignment.Outcome.TEAM && assignment.teamUid() != null) {
            boolean teamBased = group == null || !group.isTreatTeamChannelsAsEvents();
            // The AED's leagues are narrowed to its sport ids, compared case-insensitively, and an
            // empty sport list keeps every league. For example, sport ids `["soccer"]` keep a
            // league whose `sportUid` is "SOCCER" and drop one whose `sportUid` is "basketball".
            List<BossLeague> leagues = context.leagues(BossSportUtils.getLeaguesAsList(effectiveAed.getLeagueIds())).stream()
                .filter(league -> effectiveAed.getSportsIdsList().isEmpty()
                    || effectiveAed.getSportsIdsList().stream()
                    .anyMatch(sportId -> sportId.equalsIgnoreCase(league.sportUid())))
                .toList();
            // Unlike the live path, this picks the earliest event by its stored epoch millis, so
            // no date parsing is involved.
            AedEvent event = context.eventsForTeamInLeagues(leagues, assignment.teamUid()).stream()
                .filter(candidate -> withinWindow(context, candidate.toBossEvent(), effectiveAed, group, teamBased))
                .min(Comparator.comparingLong(AedEvent::startTimeEpoch))
                .orElse(null);
            return event == null
                ? resolveInactive(context, assignment, channel, effectiveAed)
                : resolveEvent(context, channel, effectiveAed, group, assignment, event, true, channelNamePrefix);
        }
        return resolveInactive(context, assignment, channel, effectiveAed);
    }

    /**
     * Live event presentation, with three styles. Regex-origin events use the stored regex name
     * and the event's vs logo. Team-based channels use the assigned team's presentation. All
     * others use `AEDChannelUpdater`'s presentation, replacing any blank name or logo with the
     * channel's own, field by field.
     */
    private static ResolvedAedState resolveEvent(Channel channel, EpgAdvancedDummyChannel aed, LayoutGroup group,
                                                 AedChannelAssignment assignment, AedEvent event, boolean teamBased,
                                                 String channelNamePrefix) {
        // This re-check covers EVENT assignments, whose event was not filtered by the keep period
        // before it got here.
        if (event == null || !withinWindow(event.toBossEvent(), aed, group, teamBased)) {
            return resolveInactive(null, assignment, channel, aed);
        }
        String channelName;
        String logo;
        if (event.origin() == AedEvent.Origin.REGEX) {
            channelName = AedChannelNameService.resolveStoredRegex(aed, channel, assignment, event, channelNamePrefix);
            logo = hasText(event.vsLogo()) ? event.vsLogo() : channel.getTvglogo();
        } else if (teamBased) {
            channelName = channel.getChannelname();
            logo = hasText(event.vsLogo()) ? event.vsLogo() : channel.getTvglogo();
            var teamPresentation = resolveAssignedTeamPresentation(assignment, channel, aed, event, channelName, logo, channelNamePrefix);
            channelName = teamPresentation.name();
            logo = teamPresentation.logo();
        } else {
            AEDChannelUpdater.AedPresentation presentation =
                AEDChannelUpdater.resolvePresentation(aed, channel, event.toBossEvent(), false, channelNamePrefix);
            channelName = hasText(presentation.channelName()) ? presentation.channelName() : channel.getChannelname();
            logo = hasText(presentation.logo()) ? presentation.logo() : channel.getTvglogo();
        }
        // The end time is the start plus the AED's duration taken as minutes. For example, if
        // `getDuration` yields 180, an event starting at 18:00Z ends at 21:00Z.
        Instant startTime = Instant.ofEpochMilli(event.startTimeEpoch());
        Instant endTime = startTime.plus(Duration.ofMinutes(EpgWriter.getDuration(aed.getDuration())));
        return new ResolvedAedState(true, assignment, event, aed, channelName, logo, startTime, endTime);
    }

    /**
     * Snapshot counterpart of the method above. League and team come from the context instead of
     * the EPG manager. Event-style presentation also receives the league as a one-element list, or
     * an empty list when it is unknown, together with the group and the context.
     */
    private static ResolvedAedState resolveEvent(AedResolutionContext context, Channel channel, EpgAdvancedDummyChannel aed,
                                                 LayoutGroup group, AedChannelAssignment assignment, AedEvent event,
                                                 boolean teamBased, String channelNamePrefix) {
        if (event == null || !withinWindow(context, event.toBossEvent(), aed, group, teamBased)) {
            return resolveInactive(context, assignment, channel, aed);
        }
        String channelName;
        String logo;
        if (event.origin() == AedEvent.Origin.REGEX) {
            channelName = AedChannelNameService.resolveStoredRegex(aed, channel, assignment, event, channelNamePrefix);
            logo = hasText(event.vsLogo()) ? event.vsLogo() : channel.getTvglogo();
        } else if (teamBased) {
            // Both lookups use the event's league uid, so the team is searched within the league
            // of the event found.
            BossLeague league = context.league(event.leagueUid());
            BossTeam team = context.team(event.leagueUid(), assignment.teamUid());
            var teamPresentation = resolveAssignedTeamPresentation(assignment, channel, aed, event,
                channel.getChannelname(), hasText(event.vsLogo()) ? event.vsLogo() : channel.getTvglogo(),
                league, team, channelNamePrefix);
            channelName = teamPresentation.name();
            logo = teamPresentation.logo();
        } else {
            BossLeague league = context.league(event.leagueUid());
            AEDChannelUpdater.AedPresentation presentation =
                AEDChannelUpdater.resolvePresentation(aed, channel, event.toBossEvent(), false,
                    league == null ? List.of() : List.of(league), group, context, channelNamePrefix);
            channelName = hasText(presentation.channelName()) ? presentation.channelName() : channel.getChannelname();
            logo = hasText(presentation.logo()) ? presentation.logo() : channel.getTvglogo();
        }
        Instant startTime = Instant.ofEpochMilli(event.startTimeEpoch());
        Instant endTime = startTime.plus(Duration.ofMinutes(EpgWriter.getDuration(aed.getDuration())));
        return new ResolvedAedState(true, assignment, event, aed, channelName, logo, startTime, endTime);
    }

    /**
     * An inactive state always keeps the channel name and defaults to the channel's tvg logo. The
     * team's logo replaces it only for a TEAM assignment with both a team uid and a team league
     * uid, whose AED logo is the `{team}` or `{logo}` placeholder. The team comes from the context
     * when one is given, otherwise from the EPG manager via the league.
     */
    private static ResolvedAedState resolveInactive(AedResolutionContext context, AedChannelAssignment assignment,
                                                    Channel channel, EpgAdvancedDummyChannel aed) {
        String logo = channel.getTvglogo();
        if (assignment.outcome() == AedChannelAssignment.Outcome.TEAM
            && assignment.teamUid() != null
            && assignment.teamLeagueUid() != null
            && ("{team}".equals(aed.getLogo()) || "{logo}".equals(aed.getLogo()))) {
            BossTeam team = null;
            if (context != null) {
                team = context.team(assignment.teamLeagueUid(), assignment.teamUid());
            } else if (IPTVBoss.getEpgManger() != null) {
                BossLeague league = IPTVBoss.getEpgManger().getBossLeagueFromUid(assignment.teamLeagueUid());
                if (league != null) {
                    team = IPTVBoss.getEpgManger().getBossTeamFromUid(league.sportUid(), league.uid(), assignment.teamUid());
                }
            }
            // A team with a blank logo leaves the channel logo in place.
            if (team != null && hasText(team.boss_logo())) {
                logo = team.boss_logo();
            }
        }
        return new ResolvedAedState(false, assignment, null, aed, channel.getChannelname(), logo, null, null);
    }

    /**
     * The live window is judged at the current instant, so two calls can disagree near a boundary.
     */
    private static boolean withinWindow(BossEvent event, EpgAdvancedDummyChannel aed, LayoutGroup group, boolean teamBased) {
        return withinWindow(event, aed, group, teamBased, Instant.now());
    }

    private static boolean withinWindow(BossEvent event, EpgAdvancedDummyChannel aed, LayoutGroup group, boolean teamBased,
                                        Instant currentTime) {
        return AEDChannelUpdater.isEventWithinKeepPeriod(event, aed, currentTime, group);
    }

    private static boolean withinWindow(AedResolutionContext context, BossEvent event, EpgAdvancedDummyChannel aed,
                                        LayoutGroup group, boolean teamBased) {
        if (event == null) {
            return false;
        }
        // The snapshot window uses the resolved keep period at the context's captured instant
        // rather than now.
        if (!AEDChannelUpdater.isEventWithinResolvedKeepPeriod(event, aed, context.capturedAt(), group)) {
            return false;
        }
        // Events outside this league are in window as soon as their own keep-period check passes.
        if (!"s:espn_plus~l:espn_plus".equalsIgnoreCase(event.leagueUid())) {
            return true;
        }
        // ESPN+ events also need their linked event, if any, to be within the keep period.
        BossEvent linkedEvent = context.linkedBossEvent(event);
        return linkedEvent == null || AEDChannelUpdater.isEventWithinResolvedKeepPeriod(linkedEvent, aed, context.capturedAt(), group);
    }

    /**
     * Live team presentation. It looks up the league from the event's league uid and the team from
     * the EPG manager, and returns the given fallbacks when the team uid, the league uid, the
     * league or the team is missing.
     */
    private static TeamPresentation resolveAssignedTeamPresentation(AedChannelAssignment assignment, Channel channel,
                                                                    EpgAdvancedDummyChannel aed, AedEvent event,
                                                                    String fallbackName, String fallbackLogo,
                                                                    String channelNamePrefix) {
        if (assignment == null || assignment.teamUid() == null || event.leagueUid() == null) {
            return new TeamPresentation(fallbackName, fallbackLogo);
        }
        BossLeague league = IPTVBoss.getEpgManger().getBossLeagueFromUid(event.leagueUid());
        BossTeam team = league == null ? null : IPTVBoss.getEpgManger()
            .getBossTeamFromUid(league.sportUid(), league.uid(), assignment.teamUid());
        if (team == null) {
            return new TeamPresentation(fallbackName, fallbackLogo);
        }

        // When the name regex is blank or resolves to blank text, the channel's own name is used,
        // not `fallbackName`.
        String channelName = channel.getChannelname();
        if (aed.getChannelNameRegex() != null && !aed.getChannelNameRegex().isBlank()) {
            String resolved = AedChannelNameService.resolve(aed, channel, league, event.toBossEvent(), team, channelNamePrefix);
            if (hasText(resolved)) {
                channelName = resolved;
            }
        }

        // Logo rules: a blank AED logo means the channel logo; `{logo}` or `{team}` means the team
        // logo, or the channel logo if the team logo is blank; `{event}` means `fallbackLogo`,
        // which callers pass as the event's vs logo or the channel logo; any other value is used
        // literally.
        String logo = null;
        String configuredLogo = aed.getLogo();
        if (configuredLogo == null || configuredLogo.isBlank()) {
            logo = channel.getTvglogo();
        } else if ("{logo}".equals(configuredLogo) || "{team}".equals(configuredLogo)) {
            logo = hasText(team.boss_logo()) ? team.boss_logo() : channel.getTvglogo();
        } else if ("{event}".equals(configuredLogo)) {
            logo = fallbackLogo;
        } else {
            logo = configuredLogo;
        }

        return new TeamPresentation(channelName, logo);
    }

    /**
     * Same rules as the live version, but the league and team are supplied by the caller from the
     * context, and a null league or team returns the fallbacks.
     */
    private static TeamPresentation resolveAssignedTeamPresentation(AedChannelAssignment assignment, Channel channel,
                                                                    EpgAdvancedDummyChannel aed, AedEvent event,
                                                                    String fallbackName, String fallbackLogo,
                                                                    BossLeague league, BossTeam team,
                                                                    String channelNamePrefix) {
        if (assignment == null || team == null || league == null) {
            return new TeamPresentation(fallbackName, fallbackLogo);
        }
        String channelName = channel.getChannelname();
        if (aed.getChannelNameRegex() != null && !aed.getChannelNameRegex().isBlank()) {
            String resolved = AedChannelNameService.resolve(aed, channel, league, event.toBossEvent(), team, channelNamePrefix);
            if (hasText(resolved)) {
                channelName = resolved;
            }
        }
        String logo = null;
        String configuredLogo = aed.getLogo();
        if (configuredLogo == null || configuredLogo.isBlank()) {
            logo = channel.getTvglogo();
        } else if ("{logo}".equals(configuredLogo) || "{team}".equals(configuredLogo)) {
            logo = hasText(team.boss_logo()) ? team.boss_logo() : channel.getTvglogo();
        } else if ("{event}".equals(configuredLogo)) {
            logo = fallbackLogo;
        } else {
            logo = configuredLogo;
        }
        return new TeamPresentation(channelName, logo);
    }

    /**
     * The AED id stored on the assignment wins when the EPG manager knows it. Otherwise the
     * requested AED is used, including when the EPG manager is null, and either choice passes
     * through `AedDefaultsService` before use.
     */
    private static EpgAdvancedDummyChannel resolveEffectiveAed(AedChannelAssignment assignment, EpgAdvancedDummyChannel requestedAed) {
        if (assignment.effectiveAedId() != null && IPTVBoss.getEpgManger() != null) {
            EpgAdvancedDummyChannel effective = IPTVBoss.getEpgManger().getAdvancedDummyChannel(assignment.effectiveAedId());
            if (effective != null) {
                return AedDefaultsService.resolve(effective);
            }
        }
        return AedDefaultsService.resolve(requestedAed);
    }

    /**
     * Null and whitespace-only strings both count as having no text.
     */
    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Name and logo pair returned by the team presentation helpers.
     */
    private record TeamPresentation(String name, String logo) {
    }

    /**
     * Result of a resolution. `active` is true only when an in-window event was found, and only
     * then are `event`, `startTime` and `endTime` set. Inactive states still carry the assignment
     * and effective AED.
     */
    public record ResolvedAedState(
            boolean active,
            AedChannelAssignment assignment,
            AedEvent event,
            EpgAdvancedDummyChannel effectiveAed,
            String channelName,
            String logo,
            Instant startTime,
            Instant endTime
    ) {
        /**
         * Fallback state with no assignment, event or AED. Its name and logo are the channel's
         * own, or null when the channel itself is null.
         */
        static ResolvedAedState defaultFor(Channel channel) {
            return new ResolvedAedState(false, null, null, null,
                channel == null ? null : channel.getChannelname(),
                channel == null ? null : channel.getTvglogo(),
                null, null);
        }
    }
}
