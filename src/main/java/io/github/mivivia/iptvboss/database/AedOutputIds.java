package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Remembers the AED number of every source channel that is assigned to an Advanced Dummy EPG
 * (EPG source -100, tvg-id naming the AED), keyed by source, type and channel key. A channel
 * object built anew, for example by a provider sync, arrives with number -1; applyKnownNumber
 * gives it back the number its row holds for the same AED, so a save never drops the number and
 * the channel keeps its output id. The numbers are read from the CHANNELS tables on first use and
 * kept in step by the save and remove reports that Database sends after each successful write.
 * Database uses this object as the monitor for those writes, so every method is synchronized.
 */
public final class AedOutputIds {

    private static final int AED_EPG_SOURCE_ID = -100;

    private final Database database;
    private final Map<ChannelIdentity, KnownNumber> known = new HashMap<>();
    private boolean loaded;

    private record ChannelIdentity(int sourceId, String type, String channelKey) {}

    /**
     * aedId is kept in lower case, as AED output ids are matched ignoring case.
     */
    private record KnownNumber(String aedId, int number) {}

    /**
     * Receives the Database while it is still being constructed, so nothing here touches it
     * before the first use.
     */
    AedOutputIds(Database database) {
        this.database = database;
    }

    /**
     * Loads the numbers of all sources' channel tables, unless they are loaded already.
     */
    synchronized void prepare() {
        if (loaded) return;
        try (Connection connection = database.getConnection()) {
            List<Integer> sourceIds = new ArrayList<>();
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("SELECT sourceid FROM SOURCES")) {
                while (rows.next()) sourceIds.add(rows.getInt(1));
            }
            load(connection, sourceIds, null);
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to load AED output numbers", e);
        }
    }

    /**
     * Rebuilds the numbers for the sources now loaded, keeping only channels whose tvg-id names
     * one of the given AEDs.
     */
    synchronized void initializeLoaded(SourceManager sourceManager, Collection<EpgAdvancedDummyChannel> aeds) {
        List<Integer> sourceIds = new ArrayList<>();
        for (Source source : sourceManager.getSources()) sourceIds.add(source.getSourceId());
        Set<String> aedIds = new HashSet<>();
        if (aeds != null) {
            for (EpgAdvancedDummyChannel aed : aeds) {
                if (aed != null && aed.getOutputId() != null) aedIds.add(aed.getOutputId().toLowerCase(Locale.ROOT));
            }
        }
        try (Connection connection = database.getConnection()) {
            load(connection, sourceIds, aedIds);
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to load AED output numbers", e);
        }
    }

    private void load(Connection connection, List<Integer> sourceIds, Set<String> aedIds) throws SQLException {
        Map<ChannelIdentity, KnownNumber> numbers = new HashMap<>();
        for (int sourceId : sourceIds) {
            String table = "CHANNELS" + sourceId;
            try (ResultSet tables = connection.getMetaData().getTables(null, null, table, null)) {
                if (!tables.next()) continue;
            }
            try (PreparedStatement statement = connection.prepareStatement("SELECT channelkey, type, tvgid, aedNumber FROM "
                    + table + " WHERE epgid = ? AND aedNumber > 0")) {
                statement.setInt(1, AED_EPG_SOURCE_ID);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        String channelKey = rows.getString(1);
                        String type = rows.getString(2);
                        String tvgid = rows.getString(3);
                        if (channelKey == null || type == null || tvgid == null || tvgid.isBlank()) continue;
                        String aedId = tvgid.toLowerCase(Locale.ROOT);
                        if (aedIds != null && !aedIds.contains(aedId)) continue;
                        numbers.put(new ChannelIdentity(sourceId, type, channelKey), new KnownNumber(aedId, rows.getInt(4)));
                    }
                }
            }
        }
        known.clear();
        known.putAll(numbers);
        loaded = true;
    }

    /**
     * Gives an AED channel without a number (-1) the number known for its channel and AED. A
     * number known for another AED is not applied, since a new tvg-id needs a new number.
     */
    synchronized void applyKnownNumber(Channel channel) {
        ChannelIdentity identity = aedIdentity(channel);
        if (identity == null || channel.getAEDNumber() > 0) return;
        prepare();
        KnownNumber number = known.get(identity);
        if (number != null && number.aedId().equals(channel.getTvgid().toLowerCase(Locale.ROOT))) {
            channel.setAEDNumber(number.number());
        }
    }

    /**
     * Records the number the saved row holds; a row that is no AED channel or has no number
     * drops what was known for it.
     */
    synchronized void channelSaved(Channel channel) {
        if (!loaded || channel == null || channel.getType() == null || channel.getChannelKey() == null) return;
        ChannelIdentity identity = aedIdentity(channel);
        if (identity != null && channel.getAEDNumber() > 0) {
            known.put(identity, new KnownNumber(channel.getTvgid().toLowerCase(Locale.ROOT), channel.getAEDNumber()));
        } else {
            known.remove(identityOf(channel));
        }
    }

    synchronized void channelRemoved(Channel channel) {
        if (!loaded || channel == null || channel.getType() == null || channel.getChannelKey() == null) return;
        known.remove(identityOf(channel));
    }

    synchronized void sourceRemoved(int sourceId) {
        known.keySet().removeIf(identity -> identity.sourceId() == sourceId);
    }

    /**
     * A definition saved as anything but an AED (for example as a Basic Dummy) holds no numbers.
     */
    synchronized void definitionSaved(EpgChannel definition) {
        if (definition instanceof EpgAdvancedDummyChannel || definition == null) return;
        definitionRemoved(definition.getOutputId());
    }

    /**
     * Forgets the numbers given for this AED, so a new AED of the same id starts afresh.
     */
    synchronized void definitionRemoved(String outputId) {
        if (outputId == null) return;
        String aedId = outputId.toLowerCase(Locale.ROOT);
        known.values().removeIf(number -> number.aedId().equals(aedId));
    }

    /**
     * Drops everything, so the next use reads the tables again.
     */
    synchronized void clear() {
        known.clear();
        loaded = false;
    }

    private static ChannelIdentity identityOf(Channel channel) {
        return new ChannelIdentity(channel.getSourceId(), channel.getType().toString(), channel.getChannelKey());
    }

    private static ChannelIdentity aedIdentity(Channel channel) {
        if (channel == null || channel.getEpgSourceId() != AED_EPG_SOURCE_ID || channel.getType() == null
                || channel.getChannelKey() == null || channel.getTvgid() == null || channel.getTvgid().isBlank()) {
            return null;
        }
        return identityOf(channel);
    }
}
