/*
 * Stores layout groups and layout channels in per-layout tables named LAYOUTGROUPS plus the layout
 * id and LAYOUTCHANNELS plus the layout id, and turns channel rows back into LayoutChannel
 * objects. The table name is always built by joining the numeric id into the SQL text, while row
 * values are bound as prepared-statement parameters. Every write that can change which sources a
 * layout uses ends with invalidateLayoutSourceIds, which keeps layoutSourceIds in step with the
 * tables. While an XC mutation is active, that invalidation is only recorded in a per-thread flag,
 * and getLayoutSourceIds reads straight from the tables. Read failures take one of three paths
 * depending on the method: errorHandler, handleStrictReadFailure, or a plain null.
 */
package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Source;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Database {

    /**
     * Unchecked wrapper for a read failure that must surface instead of yielding an empty or
     * partial result; getLayoutSourceIds and readLayoutSourceIds throw it.
     */
    public static final class StrictReadException extends RuntimeException {
        public StrictReadException(Throwable cause) {
            super("Strict database read failed", cause);
        }
    }

    /**
     * Handed readLayoutSourceIds as its loader; get(layoutId) answers reads made outside an XC
     * mutation, and invalidate() is called after writes so the next get reloads from the tables.
     */
    private final LayoutSourceIds layoutSourceIds = new LayoutSourceIds(this::readLayoutSourceIds);
    /**
     * Per-thread marker set when a source-id invalidation was requested during an active XC
     * mutation, so the holder itself is not invalidated mid-mutation on that thread.
     */
    private final ThreadLocal<Boolean> layoutSourceMutation = new ThreadLocal<>();

    /**
     * Built with a reference back to this database; removeLayoutChannel also uses this object as
     * its lock.
     */
    private final XcStreamIds xcStreamIds = new XcStreamIds(this);

    /**
     * Volatile so that a close on another thread is seen by getLayoutSourceIds without taking a
     * lock.
     */
    private volatile boolean closed;

    /**
     * Shared Jackson mapper that turns the category list and favorite teams into JSON text for
     * VARCHAR columns.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * initialize() runs before the monitor is taken, and the delete and the XC identity retirement
     * then run on one connection with auto-commit off. That way both reach the database in a
     * single commit. Unlike the group writes, a failure here is rethrown as IllegalStateException
     * instead of being passed to errorHandler.
     */
    public void removeLayoutChannel(LayoutChannel channel) {
        xcStreamIds.initialize();
        synchronized (xcStreamIds) {
            // Runs before the SQL, so the flag is set even when the delete later fails.
            markGuiBackupDirty("layout channel removed");
            String queryBuilder = "DELETE FROM LAYOUTCHANNELS" + channel.getLayoutId() + " WHERE channelid = ?";
            try (Connection connection = getConnection();
                    PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                // Auto-commit is switched off before anything runs, so neither statement becomes
                // visible until the commit below.
                connection.setAutoCommit(false);
                preparedStatement.setInt(1, channel.getId());
                preparedStatement.executeUpdate();
                // retire is given the same connection, so its changes belong to the same
                // transaction as the delete.
                xcStreamIds.retire(connection, channel.getLayoutId(), channel.getId());
                connection.commit();
                // The XC id state is only invalidated outside an XC mutation; inside one it is
                // left as is.
                if (!isXcMutationActive()) xcStreamIds.invalidate();
                // The removed channel may have been the last enabled one for a source, so the
                // per-layout source set must be rebuilt.
                invalidateLayoutSourceIds();
            } catch (SQLException exception) {
                throw new IllegalStateException("Could not remove layout channel and XC identity", exception);
            }
        }
    }

    /**
     * Inside an XC mutation the shared holder is left untouched and only the per-thread flag is
     * set; otherwise the holder is invalidated at once.
     */
    private void invalidateLayoutSourceIds() {
        if (isXcMutationActive()) layoutSourceMutation.set(true);
        else layoutSourceIds.invalidate();
    }
    /**
     * A closed pool fails fast with SQLState 08003, the standard connection-does-not-exist code,
     * instead of reaching getConnection.
     */
    public Set<Integer> getLayoutSourceIds(int layoutId) {
        if (closed) throw new StrictReadException(new SQLException("Database connection pool is closed", "08003"));
        // During an XC mutation the holder is bypassed, so a value stored before the mutation is
        // not returned and nothing is stored mid-mutation.
        return isXcMutationActive() ? readLayoutSourceIds(layoutId) : layoutSourceIds.get(layoutId);
    }
    /**
     * Collects every enabled group of the layout across LIVE, VOD and SERIES and replaces a linked
     * group with the group it points to, skipping the group if that target is null. Group ids are
     * then bucketed by the layout that owns them, because channels live in that layout's table.
     * Example: layout 3 has enabled group 10 and a linked group pointing at layout 5 group 2,
     * giving {3:{10}, 5:{2}}. That leads to one query on LAYOUTCHANNELS3 and one on
     * LAYOUTCHANNELS5. A layout with no enabled groups runs no query and returns an empty set.
     */
    Set<Integer> readLayoutSourceIds(int layoutId) {
        return readStrict(() -> {
            Map<Integer, Set<Integer>> groupsByLayout = new HashMap<>();
            for (Category.Type type : new Category.Type[] {
                    Category.Type.LIVE, Category.Type.VOD, Category.Type.SERIES
            }) {
                for (LayoutGroup group : getLayoutGroups(layoutId, type)) {
                    // A disabled group contributes no sources, even when its channels are enabled.
                    if (!group.isEnabled()) continue;
                    LayoutGroup effective = group instanceof LinkedLayoutGroup linked
                    ? getLayoutGroup(linked.getLinkedLayoutId(), linked.getLinkedGroupId()) : group;
                    // For a linked group this is the target's layout id, not the layout being
                    // queried.
                    if (effective != null) groupsByLayout.computeIfAbsent(effective.getLayoutId(), ignored -> new HashSet<>()).add(effective.getGroupId());
                }
            }
            Set<Integer> sources = new HashSet<>();
            for (Map.Entry<Integer, Set<Integer>> entry : groupsByLayout.entrySet()) {
                // One placeholder per group id, for example three ids give "?,?,?". The set is
                // never empty because computeIfAbsent only creates it just before adding.
                String groups = String.join(",", Collections.nCopies(entry.getValue().size(), "?"));
                String sql = "SELECT DISTINCT sourceid FROM LAYOUTCHANNELS" + entry.getKey()
                        + " WHERE enabled = TRUE AND groupid IN (" + groups + ")";
                try (Connection connection = getConnection();
                        PreparedStatement statement = connection.prepareStatement(sql)) {
                    int index = 1;
                    // The same set is iterated for counting and for binding, so the number of
                    // bound values always matches the placeholders; order is irrelevant for IN.
                    for (int groupId : entry.getValue()) statement.setInt(index++, groupId);
                    try (ResultSet rows = statement.executeQuery()) {
                        while (rows.next()) sources.add(rows.getInt(1));
                    }
                } catch (SQLException e) { throw new StrictReadException(e); }
            }
            // An unmodifiable copy, so a set handed out by the holder cannot be changed by a
            // caller.
            return Set.copyOf(sources);
        });
    }

    /**
     * Maps each distinct source id found in the layout's channel table to a Source through the
     * source manager. Errors go to errorHandler, and the method returns whatever was collected
     * before the failure.
     */
    public ArrayList<Source> getLayoutSources(Layout layout) {
        ArrayList<Source> sources = new ArrayList<>();
        // No enabled or group filter here, unlike readLayoutSourceIds, so disabled channels and
        // disabled groups still contribute sources.
        String queryBuilder = "SELECT DISTINCT Sourceid FROM LAYOUTCHANNELS" + layout.getLayoutId();
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
                ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                Source source = IPTVBoss.getSourceManager().getSource(
                        resultSet.getInt(1)
                );
                sources.add(source);
            }
        } catch (SQLException exception) {
            errorHandler(exception);
        }
        return sources;
    }

    /**
     * Reads every channel row of the layout in table order; a failure goes through
     * handleStrictReadFailure and otherwise leaves the list with the rows read so far.
     */
    public ArrayList<LayoutChannel> getLayoutChannels(Layout layout) {
        ArrayList<LayoutChannel> channels = new ArrayList<>();
        String queryBuilder = "SELECT * FROM LAYOUTCHANNELS" + layout.getLayoutId();
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
                ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                channels.add(readLayoutChannel(resultSet, layout.getLayoutId()));
            }
        } catch (SQLException exception) {
            handleStrictReadFailure(exception);
        }
        return channels;
    }

    /**
     * Same group filter as the int overload below, but failures go to errorHandler instead of
     * handleStrictReadFailure.
     */
    public ArrayList<LayoutChannel> getLayoutChannels(Layout layout, int gId) {
        ArrayList<LayoutChannel> channels = new ArrayList<>();
        String queryBuilder = "SELECT * FROM LAYOUTCHANNELS" + layout.getLayoutId() + " WHERE groupid = ?";
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, gId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    channels.add(readLayoutChannel(resultSet, layout.getLayoutId()));
                }
            }
        } catch (SQLException exception) {
            errorHandler(exception);
        }
        return channels;
    }

    /**
     * Takes the layout id directly, so callers such as linked-group resolution can read another
     * layout's channels without a Layout object.
     */
    public ArrayList<LayoutChannel> getLayoutChannels(int layoutId, int gId) {
        ArrayList<LayoutChannel> channels = new ArrayList<>();
        String queryBuilder = "SELECT * FROM LAYOUTCHANNELS" + layoutId + " WHERE groupid = ?";
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, gId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    channels.add(readLayoutChannel(resultSet, layoutId));
                }
            }
        } catch (SQLException exception) {
            handleStrictReadFailure(exception);
        }
        return channels;
    }

    /**
     * Returns null both when no row matches and when the query fails, so a caller cannot tell the
     * two apart. The string id is used as-is in the table name and only parsed to an int once a
     * row is found.
     */
    public LayoutChannel getLayoutChannel(String layoutid, int channelId) {
        String queryBuilder = "SELECT * FROM LAYOUTCHANNELS" + layoutid + " WHERE channelid = ?";
        try (Connection connection = getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, channelId);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    if (resultSet.next()) {
                        return readLayoutChannel(resultSet, Integer.parseInt(layoutid));
                    }
                }
            }
        } catch (SQLException exception) {
            return null;
        }
        return null;
    }

    /**
     * Builds a channel from the current row by column name; the cursor must already be on a row.
     * Under JDBC, SQL NULL in an int column reads as 0, so a missing custom channel number or
     * group arrives as 0.
     */
    private LayoutChannel readLayoutChannel(ResultSet resultSet, int layoutId) throws SQLException {
        int channelId = resultSet.getInt("channelid");
        String channelKey = resultSet.getString("channelkey");
        int sourceId = resultSet.getInt("sourceid");
        int groupId = resultSet.getInt("groupid");
        int channelOrder = resultSet.getInt("channelorder");
        boolean enabled = resultSet.getBoolean("enabled");
        int customChannelNumber = resultSet.getInt("customchannelnumber");
        String categoryId = resultSet.getString("categoryid");
        // Enum.valueOf throws IllegalArgumentException for an unknown type name and
        // NullPointerException for NULL, and both escape the SQLException handlers of the callers.
        Category.Type type = Category.Type.valueOf(resultSet.getString("categorytype"));
        LayoutChannelNameMode nameMode =
                LayoutChannelNameMode.fromString(resultSet.getString("namemode"));
        String customName = resultSet.getString("customname");

        LayoutChannel channel = new LayoutChannel(channelId, layoutId, channelKey, sourceId, groupId, channelOrder,
                enabled, customChannelNumber, type, categoryId, nameMode, customName);
        channel.setIgnoreCustomPresentation(resultSet.getBoolean("ignorecustompresentation"));
        // The priority is looked up through metadata, so rows from a table without that column
        // still load.
        channel.setStreamPriority(readStreamPriority(resultSet));
        return channel;
    }

    /**
     * IF NOT EXISTS makes repeated calls harmless, but it also means an existing table is left as
     * is and gains none of the columns listed here. The columns with DEFAULT values give
     * older-style inserts a defined value. groupid is both UNIQUE and the primary key, so a
     * duplicate insert fails.
     */
    public void createLayoutGroupsTable(Layout layout) {
        try (Connection connection = getConnection();
                Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS LAYOUTGROUPS" + layout.getLayoutId() + "("
                + "groupid INT NOT NULL UNIQUE,"
                + "name VARCHAR, "
                + "grouporder INT,"
                + "enabled BOOLEAN,"
                + "categories VARCHAR,"
                + "categorytype VARCHAR,"
                + "autoepg BOOLEAN,"
                + "autoadvancedepg BOOLEAN,"
                + "epgid VARCHAR,"
                + "linkedlayoutid VARCHAR,"
                + "linkedgroupid VARCHAR,"
                + "sportsgroup BOOLEAN,"
                + "teams VARCHAR,"
                + "removeInactive BOOLEAN,"
                + "teamsFirst BOOLEAN,"
                + "sportssortpreset VARCHAR,"
                + "sportssortorder VARCHAR,"
                + "includeAway BOOLEAN,"
                + "onlytoday BOOLEAN,"
                + "sortbytime BOOLEAN,"
                + "onlytodayevents BOOLEAN,"
                + "endedeventslast BOOLEAN,"
                + "teamchannelsasevents BOOLEAN,"
                + "sportsnameprefix VARCHAR,"
                + "sportspadding INT,"
                + "sportslogoset VARCHAR,"
                + "sportslogotemplate VARCHAR,"
                + "overrideaedname BOOLEAN,"
                + "overrideaedlogo BOOLEAN,"
                + "sportsexclusionsenabled BOOLEAN DEFAULT false,"
                + "sportsexclusions VARCHAR DEFAULT '',"
                + "excludelinearchannels BOOLEAN DEFAULT false,"
                + "ignoreemptygrouphealth BOOLEAN DEFAULT false,"
                + "ignoremissingepgmappinghealth BOOLEAN DEFAULT false,"
                + "ignoremissinglogoshealth BOOLEAN DEFAULT false,"
                + "streampriority INT,"
                + "PRIMARY KEY (groupid)"
                + ")";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
            // A new or recreated table changes which groups exist for the layout.
            invalidateLayoutSourceIds();
        } catch (SQLException exception) {
            errorHandler(exception);
        }
    }

    /**
     * Inserts one row with 36 positional parameters whose order follows the column list in the
     * SQL, not the CREATE TABLE order; for example sortbytime is position 19 and onlytoday 20. A
     * duplicate groupid violates the primary key and goes to errorHandler like any other SQL or
     * JSON failure.
     */
    public void addNewLayoutGroup(LayoutGroup group) {
        markGuiBackupDirty("layout group added");
        String queryBuilder = "INSERT INTO LAYOUTGROUPS" + group.getLayoutId()
                + " (groupid, name, grouporder, enabled, categories, categorytype,"
                + " autoepg, autoadvancedepg, epgid, linkedlayoutid, linkedgroupid,"
                + " sportsgroup, teams, removeInactive, teamsFirst, sportssortpreset,"
                + " sportssortorder, includeAway, sortbytime, onlytoday, onlytodayevents,"
                + " endedeventslast, teamchannelsasevents, sportsnameprefix, sportspadding,"
                + " sportslogoset, sportslogotemplate, overrideaedname, overrideaedlogo, excludelinearchannels,"
                + " ignoreemptygrouphealth, sportsexclusionsenabled, sportsexclusions,"
                + " ignoremissingepgmappinghealth, ignoremissinglogoshealth, streampriority)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, group.getGroupId());
            preparedStatement.setString(2, group.getName());
            preparedStatement.setInt(3, group.getOrder());
            preparedStatement.setBoolean(4, group.isEnabled());
            preparedStatement.setString(5,
                    mapper.writer().writeValueAsString(group.getNewChannelCategories()));
            preparedStatement.setString(6, group.getType().toString());
            preparedStatement.setBoolean(7, group.isAutoChannelEPG());
            preparedStatement.setBoolean(8, group.isAutoAdvanceEpg());
            preparedStatement.setString(9, group.getEpgid());
            // A linked group stores only the link target plus fixed values for its sports columns:
            // false flags, empty strings, ended events last set to true, and padding 2. Its own
            // sports settings are not written.
            if (group instanceof LinkedLayoutGroup) {
                preparedStatement.setInt(10, ((LinkedLayoutGroup) group).getLinkedLayoutId());
                preparedStatement.setInt(11, ((LinkedLayoutGroup) group).getLinkedGroupId());
                preparedStatement.setBoolean(12, false);
                preparedStatement.setString(13, "");
                preparedStatement.setBoolean(14, false);
                preparedStatement.setBoolean(15, false);
                preparedStatement.setString(16, "");
                preparedStatement.setString(17, "");
                preparedStatement.setBoolean(18, false);
                preparedStatement.setBoolean(19, false);
                preparedStatement.setBoolean(20, false);
                preparedStatement.setBoolean(21, false);
                preparedStatement.setBoolean(22, true);
                preparedStatement.setBoolean(23, false);
                preparedStatement.setString(24, "");
                preparedStatement.setInt(25, 2);
                preparedStatement.setString(26, "");
                preparedStatement.setString(27, "");
                preparedStatement.setBoolean(28, false);
                preparedStatement.setBoolean(29, false);
                preparedStatement.setBoolean(30, false);
            } else {
                // Minus one in both link columns marks a group that is not linked.
                preparedStatement.setInt(10, -1);
                preparedStatement.setInt(11, -1);
                preparedStatement.setBoolean(12, group.isCustomSportsGroup());
                preparedStatement.setString(13,
                        mapper.writer().writeValueAsString(group.getFavoriteTeams()));
                preparedStatement.setBoolean(14, group.isRemoveInactiveChannels());
                preparedStatement.setBoolean(15, group.isTeamChannelsFirst());
                preparedStatement.setString(16, group.getSportsSortPreset().name());
                preparedStatement.setString(17, group.getSportsSortOrderString());
                preparedStatement.setBoolean(18, group.isIncludeAwayTeamChannels());
                preparedStatement.setBoolean(19, group.isSortByStartTime());
                preparedStatement.setBoolean(20, group.isOnlyEventsWithin24());
                preparedStatement.setBoolean(21, group.isOnlyTodaysEvents());
                preparedStatement.setBoolean(22, group.isEndedEventsLast());
                preparedStatement.setBoolean(23, group.isTreatTeamChannelsAsEvents());
                preparedStatement.setString(24, group.getSportsNamePrefix());
                preparedStatement.setInt(25, group.getSportsNamePadding());
                preparedStatement.setString(26, group.getSportsLogoSet());
                preparedStatement.setString(27, group.getSportsLogoTemplate());
                preparedStatement.setBoolean(28, group.isOverrideAedName());
                preparedStatement.setBoolean(29, group.isOverrideAedLogo());
                preparedStatement.setBoolean(30, group.isExcludeLinearChannels());
            }
            // Positions 31 to 36 are written the same way for linked and ordinary groups.
            preparedStatement.setBoolean(31, group.isIgnoreEmptyGroupHealth());
            preparedStatement.setBoolean(32, group.isSportsExclusionsEnabled());
            preparedStatement.setString(33, group.getSportsExclusionsString());
            preparedStatement.setBoolean(34, group.isIgnoreMissingEpgMappingHealth());
            preparedStatement.setBoolean(35, group.isIgnoreMissingLogosHealth());
            // setObject with an INTEGER type stores a null priority as SQL NULL instead of failing
            // on unboxing.
            preparedStatement.setObject(36, group.getStreamPriority(), java.sql.Types.INTEGER);
            preparedStatement.executeUpdate();
            invalidateLayoutSourceIds();
        } catch (SQLException | JsonProcessingException exception) {
            errorHandler(exception);
        }
    }

    /**
     * Rewrites every editable column of the row matching groupid, the 33rd and last parameter.
     * categorytype and the two link columns are never updated, so they keep their inserted values.
     * The sports fields are written from the group even when it is linked, unlike the insert. A
     * groupid with no row updates nothing and raises no error.
     */
    public void updateLayoutGroup(LayoutGroup group) {
        markGuiBackupDirty("layout group updated");
        String queryBuilder = "UPDATE LAYOUTGROUPS" + group.getLayoutId()
                + " SET name = ?, grouporder = ?, enabled = ?, categories = ?, autoepg = ?, autoadvancedepg = ?, epgid = ?, "
                + "sportsgroup = ?, teams = ?, removeInactive =  ?, teamsFirst = ?, sportssortpreset = ?, sportssortorder = ?, "
                + "includeAway = ?, sortbytime = ?, onlytoday = ?, onlytodayevents = ?, endedeventslast = ?, teamchannelsasevents = ?, "
                + "sportsnameprefix = ?, sportspadding = ?, sportslogoset = ?, sportslogotemplate = ?, overrideaedname = ?, overrideaedlogo = ?, excludelinearchannels = ?, "
                + "ignoreemptygrouphealth = ?, sportsexclusionsenabled = ?, sportsexclusions = ?, "
                + "ignoremissingepgmappinghealth = ?, ignoremissinglogoshealth = ?, streampriority = ? "
                + "WHERE groupid = ?;";
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, group.getName());
            preparedStatement.setInt(2, group.getOrder());
            preparedStatement.setBoolean(3, group.isEnabled());
            preparedStatement.setString(4,
                    mapper.writer().writeValueAsString(group.getNewChannelCategories()));
            preparedStatement.setBoolean(5, group.isAutoChannelEPG());
            preparedStatement.setBoolean(6, group.isAutoAdvanceEpg());
            preparedStatement.setString(7, group.getEpgid());
            preparedStatement.setBoolean(8, group.isCustomSportsGroup());
            preparedStatement.setString(9, mapper.writer().writeValueAsString(group.getFavoriteTeams()));
            preparedStatement.setBoolean(10, group.isRemoveInactiveChannels());
            preparedStatement.setBoolean(11, group.isTeamChannelsFirst());
            preparedStatement.setString(12, group.getSportsSortPreset().name());
            preparedStatement.setString(13, group.getSportsSortOrderString());
            preparedStatement.setBoolean(14, group.isIncludeAwayTeamChannels());
            preparedStatement.setBoolean(15, group.isSortByStartTime());
            preparedStatement.setBoolean(16, group.isOnlyEventsWithin24());
            preparedStatement.setBoolean(17, group.isOnlyTodaysEvents());
            preparedStatement.setBoolean(18, group.isEndedEventsLast());
            preparedStatement.setBoolean(19, group.isTreatTeamChannelsAsEvents());
            preparedStatement.setString(20, group.getSportsNamePrefix());
            preparedStatement.setInt(21, group.getSportsNamePadding());
            preparedStatement.setString(22, group.getSportsLogoSet());
            preparedStatement.setString(23, group.getSportsLogoTemplate());
            preparedStatement.setBoolean(24, group.isOverrideAedName());
            preparedStatement.setBoolean(25, group.isOverrideAedLogo());
            preparedStatement.setBoolean(26, group.isExcludeLinearChannels());
            preparedStatement.setBoolean(27, group.isIgnoreEmptyGroupHealth());
            preparedStatement.setBoolean(28, group.isSportsExclusionsEnabled());
            preparedStatement.setString(29, group.getSportsExclusionsString());
            preparedStatement.setBoolean(30, group.isIgnoreMissingEpgMappingHealth());
            preparedStatement.setBoolean(31, group.isIgnoreMissingLogosHealth());
            preparedStatement.setObject(32, group.getStreamPriority(), java.sql.Types.INTEGER);
            preparedStatement.setInt(33, group.getGroupId());
            preparedStatement.executeUpdate();
            invalidateLayoutSourceIds();
        } catch (SQLException | JsonProcessingException exception) {
            errorHandler(exception);
        }
    }

    /**
     * Deletes only the group row; channel rows in the layout's channel table that still carry this
     * groupid are not touched here.
     */
    public void removeLayoutGroup(LayoutGroup group) {
        markGuiBackupDirty("layout group removed");
        String queryBuilder = "DELETE FROM LAYOUTGROUPS" + group.getLayoutId() + " WHERE groupid = ?";
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, group.getGroupId());
            preparedStatement.executeUpdate();
            invalidateLayoutSourceIds();
        } catch (SQLException exception) {
            errorHandler(exception);
        }
    }

    /**
     * Finds the streampriority column by a case-insensitive label scan, so a result without that
     * column yields null instead of an SQLException. wasNull separates SQL NULL from a stored 0,
     * and only 0 to 9 are kept: 0 gives 0, 12 gives null and NULL gives null.
     */
    private static Integer readStreamPriority(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metadata = resultSet.getMetaData();
        for (int column = 1; column <= metadata.getColumnCount(); column++) {
            if ("streampriority".equalsIgnoreCase(metadata.getColumnLabel(column))) {
                int value = resultSet.getInt(column);
                return !resultSet.wasNull() && value >= 0 && value <= 9 ? value : null;
            }
        }
        return null;
    }

    /**
     * Sets the stream priority, then copies the two health flags only when their columns are
     * present. When a column is absent, the matching setter is not called and the group keeps its
     * current value.
     */
    private static void readHealthOptions(ResultSet resultSet, LayoutGroup group) throws SQLException {
        group.setStreamPriority(readStreamPriority(resultSet));
        ResultSetMetaData metadata = resultSet.getMetaData();
        for (int column = 1; column <= metadata.getColumnCount(); column++) {
            String name = metadata.getColumnLabel(column);
            if ("ignoremissingepgmappinghealth".equalsIgnoreCase(name))
                group.setIgnoreMissingEpgMappingHealth(resultSet.getBoolean(column));
            else if ("ignoremissinglogoshealth".equalsIgnoreCase(name))
                group.setIgnoreMissingLogosHealth(resultSet.getBoolean(column));
        }
    }

}
