package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedChannelKey;
import io.github.mivivia.iptvboss.epg.events.AedDataSnapshot;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Channel;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * One consistent view of the stored AED state (a database snapshot of assignments, events,
 * leagues and teams, plus the AED defaults of that moment), so that many channels can be resolved
 * without a query each. All keep-period checks use the instant the view was captured.
 * <p>
 * loadCachedAll shares one view of every assignment until a committed AED change invalidates it.
 */
public final class AedResolutionContext {

    private static final Object CACHE_LOCK = new Object();
    private static AedResolutionContext cachedAll;
    /**
     * Raised by every invalidation, so a view loaded while a change committed is not cached.
     */
    private static long cacheVersion;

    private final AedDataSnapshot snapshot;
    private final AedDefaultsService.Defaults defaults;
    /**
     * The instant keep-period checks use; null means the capture time of the snapshot.
     */
    private final Instant anchor;

    private AedResolutionContext(AedDataSnapshot snapshot, AedDefaultsService.Defaults defaults, Instant anchor) {
        this.snapshot = snapshot;
        this.defaults = defaults;
        this.anchor = anchor;
    }

    /**
     * The shared view of every stored assignment. A view that could not be read is unavailable
     * and is not cached, so the next call tries again.
     */
    public static AedResolutionContext loadCachedAll() {
        long version;
        synchronized (CACHE_LOCK) {
            if (cachedAll != null) {
                return cachedAll;
            }
            version = cacheVersion;
        }
        AedResolutionContext loaded = load(null);
        synchronized (CACHE_LOCK) {
            if (loaded.isAvailable() && version == cacheVersion) {
                cachedAll = loaded;
            }
        }
        return loaded;
    }

    /**
     * A fresh view of the assignments of the given channels; null loads every assignment.
     */
    static AedResolutionContext load(Collection<Channel> channels) {
        Database database = IPTVBoss.getDatabase();
        AedDataSnapshot snapshot = database == null ? null : database.loadAedDataSnapshot(channels);
        return new AedResolutionContext(snapshot, AedDefaultsService.loadDefaults(), null);
    }

    public static void invalidateCache() {
        synchronized (CACHE_LOCK) {
            cachedAll = null;
            cacheVersion++;
        }
    }

    public boolean isAvailable() {
        return snapshot != null;
    }

    /**
     * The same view, with keep-period checks measured from the given instant instead of the
     * capture time.
     */
    public AedResolutionContext withAnchor(Instant anchorInstant) {
        return new AedResolutionContext(snapshot, defaults, anchorInstant);
    }

    public Instant capturedAt() {
        if (anchor != null) {
            return anchor;
        }
        return snapshot == null ? Instant.now() : snapshot.createdAt();
    }

    /**
     * The stored AED with this id, from the EPG manager. AEDs are not part of the view, so an
     * edited AED is seen at once.
     */
    public EpgAdvancedDummyChannel aed(String aedId) {
        return aedId == null || IPTVBoss.getEpgManger() == null ? null : IPTVBoss.getEpgManger().getAdvancedDummyChannel(aedId);
    }

    /**
     * The AED with its inherited fields filled from the defaults captured with this view.
     */
    public EpgAdvancedDummyChannel resolveAedDefaults(EpgAdvancedDummyChannel aed) {
        return AedDefaultsService.resolve(aed, defaults);
    }

    public AedStateResolver.ResolvedAedState resolve(Channel channel, EpgAdvancedDummyChannel requestedAed, LayoutGroup group) {
        return resolve(channel, requestedAed, group, null);
    }

    /**
     * Resolves the channel from this view: its stored assignment, the AED that served it
     * (the requested one unless the assignment names another that is known), and that AED's
     * event or team.
     */
    public AedStateResolver.ResolvedAedState resolve(Channel channel, EpgAdvancedDummyChannel requestedAed, LayoutGroup group,
                                 String channelNamePrefix) {
        if (!isAvailable() || channel == null || requestedAed == null) {
            return AedStateResolver.ResolvedAedState.defaultFor(channel);
        }
        AedChannelKey key = AedChannelKey.from(channel);
        AedChannelAssignment assignment = key == null ? null : snapshot.assignments().get(key);
        if (assignment == null) {
            return AedStateResolver.ResolvedAedState.defaultFor(channel);
        }
        EpgAdvancedDummyChannel effective = requestedAed;
        if (assignment.effectiveAedId() != null) {
            EpgAdvancedDummyChannel stored = aed(assignment.effectiveAedId());
            if (stored != null) {
                effective = stored;
            }
        }
        return AedStateResolver.resolveSnapshot(this, channel, resolveAedDefaults(effective), group, assignment,
                channelNamePrefix);
    }

    public AedEvent event(String eventKey) {
        return eventKey == null || snapshot == null ? null : snapshot.events().get(eventKey);
    }

    /**
     * The known leagues among the ids, in the order asked; ids are compared as stored.
     */
    public List<BossLeague> leagues(List<String> leagueUids) {
        List<BossLeague> result = new ArrayList<>();
        if (leagueUids == null || snapshot == null) {
            return result;
        }
        for (String uid : leagueUids) {
            BossLeague league = uid == null ? null : snapshot.leagues().get(uid.trim());
            if (league != null && !result.contains(league)) {
                result.add(league);
            }
        }
        return result;
    }

    public BossLeague league(String leagueUid) {
        return leagueUid == null || snapshot == null ? null : snapshot.leagues().get(leagueUid);
    }

    public BossTeam team(String leagueUid, String teamUid) {
        if (leagueUid == null || teamUid == null || snapshot == null) {
            return null;
        }
        List<BossTeam> teams = snapshot.teams().get(leagueUid);
        if (teams == null) {
            return null;
        }
        return teams.stream().filter(team -> teamUid.equals(team.uid())).findFirst().orElse(null);
    }

    /**
     * The sports events of this view in which the team plays at home or away, in one of the
     * leagues.
     */
    public List<AedEvent> eventsForTeamInLeagues(List<BossLeague> leagues, String teamUid) {
        List<AedEvent> result = new ArrayList<>();
        if (leagues == null || teamUid == null || snapshot == null) {
            return result;
        }
        List<String> leagueUids = leagues.stream().filter(Objects::nonNull).map(BossLeague::uid).toList();
        for (AedEvent event : snapshot.events().values()) {
            if (event.origin() == AedEvent.Origin.SPORTS_DATA
                    && leagueUids.contains(event.leagueUid())
                    && (teamUid.equals(event.homeTeam()) || teamUid.equals(event.awayTeam()))) {
                result.add(event);
            }
        }
        return result;
    }

    /**
     * The sports event an ESPN+ wrapper event stands for: the event of the sport in its series
     * and the league in its city whose provider id or uid is the wrapper's id.
     */
    public BossEvent linkedBossEvent(BossEvent event) {
        if (event == null || snapshot == null || event.series() == null || event.city() == null || event.id() == null) {
            return null;
        }
        for (AedEvent candidate : snapshot.events().values()) {
            if (candidate.origin() == AedEvent.Origin.SPORTS_DATA
                    && event.series().equals(candidate.sportUid())
                    && event.city().equals(candidate.leagueUid())
                    && (event.id().equals(candidate.providerEventId()) || event.id().equals(candidate.providerUid()))) {
                return candidate.toBossEvent();
            }
        }
        return null;
    }
}
