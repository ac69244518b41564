package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgWriter;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.AedRefreshRequest;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Fingerprints and small writes around the stored AED assignment of a channel.
 * <p>
 * A fingerprint is a SHA-256 over the values it covers. The lookup fingerprint covers the names an
 * AED reads for the channel; the matching-config fingerprint covers every AED setting that decides
 * which event a channel gets (not the output formats). A stored fingerprint that differs from the
 * current one means the assignment is out of date.
 */
public final class AedAssignmentService {

    private static final char SEPARATOR = '\u001f';

    private AedAssignmentService() {
    }

    /**
     * Covers the custom sports TXT name the channel has now (or the stored lookup name of a
     * channel that uses one), then the edited and original names in the AED's priority order.
     */
    public static String lookupFingerprint(Channel channel, EpgAdvancedDummyChannel aed) {
        if (channel == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        String txtName = IPTVBoss.getSourceManager() == null ? null
                : AEDChannelUpdater.resolveCustomSportsLookupName(channel);
        if (txtName == null || txtName.isBlank()) {
            txtName = channel.isUseAedLookupChannelName() ? channel.getAedLookupChannelName() : null;
        }
        parts.add(trim(txtName));
        boolean originalFirst = aed != null
                && aed.getChannelNamePriority() == AedChannelNamePriority.ORIGINAL_CHANNEL_NAME;
        parts.add(trim(originalFirst ? channel.getOrginalChannelName() : channel.getChannelname()));
        parts.add(trim(originalFirst ? channel.getChannelname() : channel.getOrginalChannelName()));
        return hash(parts);
    }

    /**
     * Covers the matching settings of the requested AED and of the AED that served the channel
     * (the same AED when no fallback served it), each with its defaults filled in.
     */
    public static String matchingConfigFingerprint(EpgAdvancedDummyChannel requested, EpgAdvancedDummyChannel effective) {
        List<String> parts = new ArrayList<>();
        addMatchingConfig(parts, AedDefaultsService.resolve(requested));
        addMatchingConfig(parts, AedDefaultsService.resolve(effective == null ? requested : effective));
        return hash(parts);
    }

    /**
     * The effective AED is the one the assignment names; when it is not found the current AED
     * stands in for it.
     */
    public static String matchingConfigFingerprint(EpgAdvancedDummyChannel current, AedChannelAssignment assignment) {
        EpgAdvancedDummyChannel effective = current;
        if (assignment != null && assignment.effectiveAedId() != null
                && !assignment.effectiveAedId().equalsIgnoreCase(AedFallbackChain.id(current))
                && IPTVBoss.getEpgManger() != null) {
            EpgAdvancedDummyChannel stored = IPTVBoss.getEpgManger().getAdvancedDummyChannel(assignment.effectiveAedId());
            if (stored != null) {
                effective = stored;
            }
        }
        return matchingConfigFingerprint(current, effective);
    }

    /**
     * The persisted match cache: an event another scan already matched for one of the channel's
     * lookup names under the same matching config, starting inside the AED's keep period. The
     * lookup names are tried in order.
     */
    public static Optional<BossEvent> findReusableSportsEvent(Channel channel, EpgAdvancedDummyChannel aed,
                                                              List<BossLeague> leagues, Instant operationAnchor) {
        Database database = IPTVBoss.getDatabase();
        if (database == null || channel == null || aed == null || leagues == null || operationAnchor == null) {
            return Optional.empty();
        }
        List<String> leagueUids = leagues.stream().filter(Objects::nonNull).map(BossLeague::uid)
                .filter(uid -> uid != null && !uid.isBlank()).distinct().toList();
        if (leagueUids.isEmpty()) {
            return Optional.empty();
        }
        EpgAdvancedDummyChannel resolved = AedDefaultsService.resolve(aed);
        String fingerprint = matchingConfigFingerprint(resolved, resolved);
        long duration = Math.max(0L, EpgWriter.getDuration(resolved.getDuration()));
        long start = operationAnchor.minus(Duration.ofHours(Math.max(0, resolved.getHoursBack()))
                .plus(Duration.ofMinutes(duration))).toEpochMilli();
        long end = operationAnchor.plus(Duration.ofHours(Math.max(0, resolved.getHoursAhead()))).toEpochMilli();
        for (String lookupName : AedChannelNameResolver.getOrderedLookupNames(channel, aed)) {
            AedEvent event = database.findReusableSportsEvent(lookupName, fingerprint, leagueUids, start, end);
            if (event != null) {
                return Optional.of(event.toBossEvent());
            }
        }
        return Optional.empty();
    }

    /**
     * Flags the channel's stored assignment for a refresh with the given reason and queues a
     * full-window refresh request when none is queued. Used after a failed refresh, so it never
     * throws; a failure is logged.
     */
    public static void markRefreshPending(EpgAdvancedDummyChannel aed, Channel channel, String reason) {
        Database database = IPTVBoss.getDatabase();
        if (database == null || channel == null || channel.getType() == null || channel.getChannelKey() == null) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            AedChannelAssignment assignment = database.getAedAssignment(channel);
            if (assignment != null) {
                database.saveAedAssignment(assignment.withRefreshPending(lookupFingerprint(channel, aed), reason, now));
            }
            database.insertAedRefreshRequestIfAbsent(new AedRefreshRequest(channel.getSourceId(),
                    channel.getType().name(), channel.getChannelKey(), channel.getCuid(), channel.getTvgid(),
                    AedRefreshRequest.Reason.OUTPUT_STALE, AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW, 0L, now,
                    IPTVBoss.getCurrentSyncRunId(), 0, 0L, reason, 0L, AedRefreshRequest.State.PENDING));
        } catch (RuntimeException exception) {
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write("Unable to mark AED refresh pending for "
                        + AEDChannelUpdater.getSanitizedChannelRef(channel) + ": " + exception, LogLevel.INFO);
            }
        }
    }

    private static void addMatchingConfig(List<String> parts, EpgAdvancedDummyChannel aed) {
        if (aed == null) {
            parts.add("");
            return;
        }
        parts.add(trim(AedFallbackChain.id(aed)));
        parts.add(trim(aed.getTitleRegex()));
        parts.add(trim(aed.getTimeRegex()));
        parts.add(trim(aed.getTimeFormat()));
        parts.add(trim(aed.getTimeZone()));
        parts.add(trim(aed.getDateRegex()));
        parts.add(trim(aed.getDateFormat()));
        parts.add(trim(aed.getOutputTimeZone()));
        parts.add(String.join(",", aed.getSportsIdsList()));
        parts.add(trim(aed.getLeagueIds()));
        parts.add(trim(aed.getTeamDelimiter()));
        parts.add(String.valueOf(aed.getChannelNamePriority()));
        parts.add(String.valueOf(aed.getDuration()));
        parts.add(aed.isMatchByDisplayName() + "," + aed.isMatchByName() + "," + aed.isMatchByLocation() + ","
                + aed.isMatchByAbbreviation() + "," + aed.isUseFuzzyMatching() + "," + aed.isSimpleRegexDummy());
        parts.add(aed.isRegexFallback() + "," + trim(aed.getFallBackId()));
        parts.add(aed.getHoursBack() + "," + aed.getHoursAhead() + "," + aed.getBossEventWindowMinutes());
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    private static String hash(List<String> parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            text.append(part).append(SEPARATOR);
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }
}
