/*
 * Derives an event identity string and home and away team uids for an event, packaged as Metadata
 * with null for anything that cannot be confirmed. Listing events keep their own uid when it uses
 * only allowed characters. Other events outside the ESPN+ league keep uids only in full event or
 * team form, and dummy teams are dropped. ESPN+ events rebuild the identity from the city and id
 * fields when these hold a consistent league uid and numeric id, and can borrow team uids from a
 * linked event supplied by the context. The channel entry points first require a live channel with
 * EPG source -100, a known AED and an active resolved state.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Resolves the canonical AED event identity and the home and away team uids.
 */
public final class AedEventUidResolver {
    /**
     * Characters allowed in each uid segment; all patterns are applied with matches(), so the
     * whole string must fit, e.g. "s:basketball~l:nba~e:401" matches EVENT_UID.
     */
    private static final String TOKEN = "[A-Za-z0-9_-]+";
    private static final String ESPN_PLUS = "s:espn_plus~l:espn_plus";
    private static final Pattern EVENT_UID = Pattern.compile("s:" + TOKEN + "~l:" + TOKEN + "~e:" + TOKEN);
    private static final Pattern TEAM_UID = Pattern.compile("s:" + TOKEN + "~l:" + TOKEN + "~t:" + TOKEN);
    private static final Pattern SPORT_UID = Pattern.compile("s:" + TOKEN);
    private static final Pattern LEAGUE_UID = Pattern.compile("s:" + TOKEN + "~l:" + TOKEN);
    private static final Pattern EVENT_ID = Pattern.compile("[0-9]+");
    private static final Pattern EVENT_TOKEN = Pattern.compile(TOKEN);

    private AedEventUidResolver() {
    }

    /**
     * Null fields mean the value could not be determined; EMPTY is the shared all-null result.
     */
    public record Metadata(String eventUid, String homeTeamUid, String awayTeamUid) {
        public static final Metadata EMPTY = new Metadata(null, null, null);
    }

    public static String resolve(AedEvent event) {
        return resolveMetadata(null, event).eventUid();
    }

    public static String resolve(BossEvent event) {
        return resolveMetadata(null, event).eventUid();
    }

    /**
     * Only events originating from sports data are resolved; all other origins give EMPTY.
     */
    public static Metadata resolveMetadata(AedResolutionContext context, AedEvent event) {
        return event == null || event.origin() != AedEvent.Origin.SPORTS_DATA
                ? Metadata.EMPTY
                : resolveMetadata(context, event.toBossEvent());
    }

    public static Metadata resolveMetadata(AedResolutionContext context, BossEvent event) {
        if (event == null) {
            return Metadata.EMPTY;
        }
        // Listing events short-circuit: team uids are never reported, and the uid is kept only if
        // it consists of letters, digits and ":._~-".
        if (event.listing() != null) {
            String listingUid = event.uid() != null && event.uid().matches("[A-Za-z0-9:._~\\-]+")
                    ? event.uid()
                    : null;
            return new Metadata(listingUid, null, null);
        }
        if (!ESPN_PLUS.equalsIgnoreCase(event.leagueUid())) {
            return new Metadata(
                    matches(EVENT_UID, event.uid()) ? event.uid() : null,
                    teamUid(event.homeTeam()),
                    teamUid(event.awayTeam()));
        }

        // ESPN+ rebuilding requires a numeric id, a sport uid in series and a league uid in city
        // that extends it, e.g. series "s:football", city "s:football~l:nfl", id "12" gives
        // "s:football~l:nfl~e:12". Otherwise a single-token uid is appended to the stored
        // leagueUid.
        if (!matches(EVENT_ID, event.id())
                || !matches(SPORT_UID, event.series())
                || !matches(LEAGUE_UID, event.city())
                || !event.city().startsWith(event.series() + "~l:")) {
            return new Metadata(
                    matches(EVENT_TOKEN, event.uid())
                            ? event.leagueUid() + "~e:" + event.uid()
                            : null,
                    null,
                    null);
        }

        // The linked event is consulted only with an available context; a linked listing event
        // replaces the result entirely, and because listings return immediately the recursion
        // stops there.
        BossEvent inherited = context != null && context.isAvailable()
                ? context.linkedBossEvent(event)
                : null;
        if (inherited != null && inherited.listing() != null) {
            return resolveMetadata(context, inherited);
        }
        return new Metadata(
                event.city() + "~e:" + event.id(),
                inherited == null ? null : teamUid(inherited.homeTeam()),
                inherited == null ? null : teamUid(inherited.awayTeam()));
    }

    /**
     * Resolves the event uid from the currently generated channel state.
     */
    public static String resolveChannel(AedResolutionContext context, Channel channel, LayoutGroup group) {
        return resolveChannelMetadata(context, channel, group).eventUid();
    }

    public static Metadata resolveChannelMetadata(AedResolutionContext context,
                                                  Channel channel,
                                                  LayoutGroup group) {
        // Only live channels with EPG source -100 and a tvg id are resolved through the AED state.
        if (context == null || !context.isAvailable()
                || channel == null
                || channel.getType() != Category.Type.LIVE
                || channel.getEpgSourceId() != -100
                || channel.getTvgid() == null) {
            return Metadata.EMPTY;
        }
        EpgAdvancedDummyChannel aed = context.aed(channel.getTvgid());
        if (aed == null) {
            return Metadata.EMPTY;
        }
        AedStateResolver.ResolvedAedState state = context.resolve(channel, aed, group);
        // An inactive state yields EMPTY rather than metadata for a stale event.
        return state.active() ? resolveMetadata(context, state.event()) : Metadata.EMPTY;
    }

    /**
     * A valid team uid is still rejected when it ends in "~t:dummy", compared case-insensitively.
     */
    private static String teamUid(String uid) {
        return matches(TEAM_UID, uid)
                && !uid.toLowerCase(Locale.ROOT).endsWith("~t:dummy")
                ? uid
                : null;
    }

    /**
     * A null value never matches, and the whole string must fit the pattern.
     */
    private static boolean matches(Pattern pattern, String value) {
        return value != null && pattern.matcher(value).matches();
    }
}
