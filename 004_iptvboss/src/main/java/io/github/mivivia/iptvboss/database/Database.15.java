/*
 * Stores EPG channel definitions as rows of the EPGCHANNELS table, keyed by the channel's output
 * id in the epgid column, and reads one back by that id. Real, dummy and advanced dummy channels
 * share one wide row layout: each subtype fills the columns it uses and puts fixed neutral values
 * in the rest. Every successful insert, update or delete is reported to the shared aedOutputIds
 * object, and the public update and remove entry points hold its monitor so the row change and
 * that report happen as one step. SQL errors are handed to errorHandler, or to
 * handleStrictReadFailure for reads, not thrown to the caller.
 */
package io.github.mivivia.iptvboss.database;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgRealChannel;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Database {

    /**
     * Built with a reference back to this Database. It is told of every saved or removed
     * definition, and it is also the lock object that updateEpgChannel and removeEpgChannel
     * synchronize on.
     */
    private final AedOutputIds aedOutputIds = new AedOutputIds(this);

    /**
     * Inserts a new row whose columns 1–5 (epgid, orgepgid, sourceid, epgnames, epglogo) come from
     * the common EpgChannel getters. Parameters 6–49 depend on the subtype matched below, and
     * their order must follow the column list in the SQL exactly.
     */
    private void addNewEpgChannelWithOutputIds(EpgChannel chan) {
        // Runs before the connection is opened, so the backup is marked dirty even if the insert
        // then fails.
        markGuiBackupDirty("epg channel added");
        // These locals are assigned only inside the matching switch case and are not read after
        // the switch.
        EpgRealChannel real = null;
        EpgDummyChannel dummy = null;
        EpgAdvancedDummyChannel dummyAED = null;

        // Lists 49 columns and 49 placeholders. Adding a column means adding it here, adding a
        // bind in every case below, and renumbering any later parameters.
        String sql = "INSERT INTO EPGCHANNELS (epgid, orgepgid, sourceid, epgnames, epglogo, lastsync, title, description, category, duration, offsetamount, titleregex, timeregex ,timeformat, inputtimezone, dateregex, dateformat, outputtimeformat, outputtimezone, entryduration, channelnameregex, channelnamepriority, outputtitleformat, outputdescformat, nexteventformat, teamdelimiter, nexteventdescformat, aftereventformat, sportsid, sportsids, leagueid, noeventformat, simpleRegexDummy, useAmericanLogo, useFuzzyMatching, matchByDisplayName, matchByName, matchByAbbreviation, matchByLocation, lastAEDNumber, regexFallback, fallbackId, lastUpdated,hoursBack, afterEvent, hoursAhead, bossEventWindowMinutes, normalizeOutput, signingOffCutoffHour) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = this.getConnection();
                PreparedStatement pstmt = connection.prepareStatement(sql)) {

            pstmt.setString(1, chan.getOutputId());
            pstmt.setString(2, chan.getOriginalId());
            pstmt.setInt(3, chan.getSourceId());
            pstmt.setString(4, chan.getStringNames());
            pstmt.setString(5, chan.getLogo());

            // A pattern switch on the runtime type. For any other EpgChannel type the default
            // branch binds nothing beyond parameters 1–5.
            switch (chan) {
            // A real channel carries only lastsync (6) and offsetamount (11). The other columns
            // get the shared defaults: empty strings, false flags, CHANNEL_NAME priority, 0 for
            // lastAEDNumber and lastUpdated, -1 for hoursBack, afterEvent, hoursAhead and
            // signingOffCutoffHour, and 30 for bossEventWindowMinutes.
            case EpgRealChannel epgRealChannel -> {
                real = epgRealChannel;
                pstmt.setString(6, real.getLastSync());
                pstmt.setString(7, "");
                pstmt.setString(8, "");
                pstmt.setString(9, "");
                pstmt.setString(10, "");
                pstmt.setDouble(11, real.getOffset());
                pstmt.setString(12, "");
                pstmt.setString(13, "");
                pstmt.setString(14, "");
                pstmt.setDouble(15, 0);
                pstmt.setString(16, "");
                pstmt.setString(17, "");
                pstmt.setString(18, "");
                pstmt.setString(19, "");
                pstmt.setString(20, "");
                pstmt.setString(21, "");
                pstmt.setString(22, AedChannelNamePriority.CHANNEL_NAME.getDatabaseValue());
                pstmt.setString(23, "");
                pstmt.setString(24, "");
                pstmt.setString(25, "");
                pstmt.setString(26, "");
                pstmt.setString(27, "");
                pstmt.setString(28, "");
                pstmt.setString(29, "");
                pstmt.setString(30, "");
                pstmt.setString(31, "");
                pstmt.setString(32, "");
                pstmt.setBoolean(33, false);
                pstmt.setBoolean(34, false);
                pstmt.setBoolean(35, false);
                pstmt.setBoolean(36, false);
                pstmt.setBoolean(37, false);
                pstmt.setBoolean(38, false);
                pstmt.setBoolean(39, false);
                pstmt.setInt(40, 0);
                pstmt.setBoolean(41, false);
                pstmt.setString(42, "");
                pstmt.setLong(43, 0);
                pstmt.setInt(44, -1);
                pstmt.setInt(45, -1);
                pstmt.setInt(46, -1);
                pstmt.setInt(47, 30);
                pstmt.setBoolean(48, false);
                pstmt.setInt(49, -1);
            }
            // A plain dummy channel fills title, description, category and duration (7–10), and
            // uses the same defaults as a real channel for everything else, including an empty
            // lastsync and an offset of 0.
            case EpgDummyChannel epgDummyChannel -> {
                dummy = epgDummyChannel;
                pstmt.setString(6, "");
                pstmt.setString(7, dummy.getTitle());
                pstmt.setString(8, dummy.getDescription());
                pstmt.setString(9, dummy.getCategory());
                // Stores the duration's own toString() text, whereas the advanced branch passes
                // its durations through toStoredEpgDuration, so the two subtypes may write this
                // column in different text forms.
                pstmt.setString(10, dummy.getDuration().toString());
                pstmt.setDouble(11, 0);
                pstmt.setString(12, "");
                pstmt.setString(13, "");
                pstmt.setString(14, "");
                pstmt.setDouble(15, 0);
                pstmt.setString(16, "");
                pstmt.setString(17, "");
                pstmt.setString(18, "");
                pstmt.setString(19, "");
                pstmt.setString(20, "");
                pstmt.setString(21, "");
                pstmt.setString(22, AedChannelNamePriority.CHANNEL_NAME.getDatabaseValue());
                pstmt.setString(23, "");
                pstmt.setString(24, "");
                pstmt.setString(25, "");
                pstmt.setString(26, "");
                pstmt.setString(27, "");
                pstmt.setString(28, "");
                pstmt.setString(29, "");
                pstmt.setString(30, "");
                pstmt.setString(31, "");
                pstmt.setString(32, "");
                pstmt.setBoolean(33, false);
                pstmt.setBoolean(34, false);
                pstmt.setBoolean(35, false);
                pstmt.setBoolean(36, false);
                pstmt.setBoolean(37, false);
                pstmt.setBoolean(38, false);
                pstmt.setBoolean(39, false);
                pstmt.setInt(40, 0);
                pstmt.setBoolean(41, false);
                pstmt.setString(42, "");
                pstmt.setLong(43, 0);
                pstmt.setInt(44, -1);
                pstmt.setInt(45, -1);
                pstmt.setInt(46, -1);
                pstmt.setInt(47, 30);
                pstmt.setBoolean(48, false);
                pstmt.setInt(49, -1);
            }
            // An advanced dummy leaves lastsync, title and description empty and the offset at 0,
            // and fills every column from category onward with its own settings.
            case EpgAdvancedDummyChannel epgAdvancedDummyChannel -> {
                dummyAED = epgAdvancedDummyChannel;
                pstmt.setString(6, "");
                pstmt.setString(7, "");
                pstmt.setString(8, "");
                pstmt.setString(9, dummyAED.getCategory());
                // Both duration (10) and entryduration (20) go through toStoredEpgDuration before
                // being stored.
                pstmt.setString(10, toStoredEpgDuration(dummyAED.getDuration()));
                pstmt.setDouble(11, 0);
                pstmt.setString(12, dummyAED.getTitleRegex());
                pstmt.setString(13, dummyAED.getTimeRegex());
                pstmt.setString(14, dummyAED.getTimeFormat());
                pstmt.setString(15, dummyAED.getTimeZone());
                pstmt.setString(16, dummyAED.getDateRegex());
                pstmt.setString(17, dummyAED.getDateFormat());
                pstmt.setString(18, dummyAED.getOutputTimeFormat());
                pstmt.setString(19, dummyAED.getOutputTimeZone());
                pstmt.setString(20, toStoredEpgDuration(dummyAED.getEntryDuration()));
                pstmt.setString(21, dummyAED.getChannelNameRegex());
                // Unlike the other two branches, the priority comes from the channel rather than
                // the fixed CHANNEL_NAME default.
                pstmt.setString(22, dummyAED.getChannelNamePriority().getDatabaseValue());
                pstmt.setString(23, dummyAED.getOutputTitleFormat());
                pstmt.setString(24, dummyAED.getOutputDescriptionFormat());
                pstmt.setString(25, dummyAED.getNextEventFormat());
                pstmt.setString(26, dummyAED.getTeamDelimiter());
                pstmt.setString(27, dummyAED.getNextEventDescriptionFormat());
                pstmt.setString(28, dummyAED.getAfterEventFormat());
                pstmt.setString(29, dummyAED.getSportsId());
                pstmt.setString(30, dummyAED.getSportsIds());
                pstmt.setString(31, dummyAED.getLeagueIds());
                pstmt.setString(32, dummyAED.getNoEventFormat());
                pstmt.setBoolean(33, dummyAED.isSimpleRegexDummy());
                pstmt.setBoolean(34, dummyAED.isUseAmericanLogo());
                pstmt.setBoolean(35, dummyAED.isUseFuzzyMatching());
                pstmt.setBoolean(36, dummyAED.isMatchByDisplayName());
                pstmt.setBoolean(37, dummyAED.isMatchByName());
                pstmt.setBoolean(38, dummyAED.isMatchByAbbreviation());
                pstmt.setBoolean(39, dummyAED.isMatchByLocation());
                pstmt.setInt(40, dummyAED.getLastAEDNumber());
                pstmt.setBoolean(41, dummyAED.isRegexFallback());
                pstmt.setString(42, dummyAED.getFallBackId());
                pstmt.setLong(43, dummyAED.getSettingsUpdated());
                pstmt.setInt(44, dummyAED.getHoursBack());
                pstmt.setInt(45, dummyAED.getAfterEvent());
                pstmt.setInt(46, dummyAED.getHoursAhead());
                // Binds the stored form of the event window, not a value derived from it here, so
                // this column holds whatever getStoredBossEventWindowMinutes reports.
                pstmt.setInt(47, dummyAED.getStoredBossEventWindowMinutes());
                pstmt.setBoolean(48, dummyAED.isNormalizeOutput());
                pstmt.setInt(49, dummyAED.getSigningOffCutoffHour());
            }
            default -> {
            }
            }
            // definitionSaved runs only after executeUpdate returns. If the insert throws, control
            // jumps to the catch and aedOutputIds is never told.
            pstmt.executeUpdate();
            aedOutputIds.definitionSaved(chan);
            // hoursBackExplicit is not in the INSERT column list. It is written by a second
            // statement on the same open connection, and only for advanced dummy channels.
            if (chan instanceof EpgAdvancedDummyChannel advancedDummy) {
                updateHoursBackExplicit(connection, advancedDummy);
            }

        } catch (SQLException e) {
            // The exception is handled here and the method returns normally, so the caller cannot
            // tell whether the row was written.
            errorHandler(e);
        }
    }

    /**
     * Holds the aedOutputIds monitor for the whole write and notification. This keeps a concurrent
     * update or remove on the same lock from interleaving between the row change and
     * definitionSaved.
     */
    public void updateEpgChannel(EpgChannel chan) {
        synchronized (aedOutputIds) {
            updateEpgChannelWithOutputIds(chan);
        }
    }

    /**
     * Rewrites an existing row found by epgid. epgid, orgepgid and sourceid are not in the SET
     * list, so they keep their inserted values. Each subtype branch mirrors the insert, with every
     * parameter index shifted down by 3 (insert 6 equals update 3).
     */
    private void updateEpgChannelWithOutputIds(EpgChannel chan) {
        markGuiBackupDirty("epg channel updated");
        EpgRealChannel real = null;
        EpgDummyChannel dummy = null;
        EpgAdvancedDummyChannel dummyAED = null;

        // lastAEDNumber is only ever raised: GREATEST(COALESCE(stored, 0), new). For example,
        // stored 12 with new 9 keeps 12, stored NULL with new 5 gives 5, and real or dummy
        // channels pass 0, which leaves any positive stored value unchanged.
        String sql = "UPDATE EPGCHANNELS SET epgnames = ?, epglogo = ?, lastsync = ?, title = ?, description = ?, category = ?, duration = ?, offsetamount = ?, titleregex = ?, timeregex = ?, timeformat = ?, inputtimezone = ?, dateregex = ?, dateformat = ?, outputtimeformat = ?, outputtimezone = ?, entryduration = ?, channelnameregex = ?, channelnamepriority = ?, outputtitleformat = ?, outputdescformat = ?, nexteventformat = ?, teamdelimiter = ?, nexteventdescformat = ?, aftereventformat = ?, sportsid = ?, sportsids = ?, leagueid = ?, noeventformat = ?, simpleRegexDummy = ?, useAmericanLogo = ?, useFuzzyMatching = ?, matchByDisplayName = ?, matchByName = ?, matchByAbbreviation = ?, matchByLocation = ?, lastAEDNumber = GREATEST(COALESCE(lastAEDNumber, 0), ?), regexFallback = ?, fallbackId = ?, lastUpdated = ?,hoursBack = ?, afterEvent = ?, hoursAhead = ?, bossEventWindowMinutes = ?, normalizeOutput = ?, signingOffCutoffHour = ? WHERE epgid = ?;";
        try (Connection connection = this.getConnection();
                PreparedStatement pstmt = connection.prepareStatement(sql)) {

            pstmt.setString(1, chan.getStringNames());
            pstmt.setString(2, chan.getLogo());

            switch (chan) {
            // The same defaults as the insert's real-channel branch, renumbered so that lastsync
            // is 3 and offsetamount is 8.
            case EpgRealChannel epgRealChannel -> {
                real = epgRealChannel;
                pstmt.setString(3, real.getLastSync());
                pstmt.setString(4, "");
                pstmt.setString(5, "");
                pstmt.setString(6, "");
                pstmt.setString(7, "");
                pstmt.setDouble(8, real.getOffset());
                pstmt.setString(9, "");
                pstmt.setString(10, "");
                pstmt.setString(11, "");
                pstmt.setDouble(12, 0);
                pstmt.setString(13, "");
                pstmt.setString(14, "");
                pstmt.setString(15, "");
                pstmt.setString(16, "");
                pstmt.setString(17, "");
                pstmt.setString(18, "");
                pstmt.setString(19, AedChannelNamePriority.CHANNEL_NAME.getDatabaseValue());
                pstmt.setString(20, "");
                pstmt.setString(21, "");
                pstmt.setString(22, "");
                pstmt.setString(23, "");
                pstmt.setString(24, "");
                pstmt.setString(25, "");
                pstmt.setString(26, "");
                pstmt.setString(27, "");
                pstmt.setString(28, "");
                pstmt.setString(29, "");
                pstmt.setBoolean(30, false);
                pstmt.setBoolean(31, false);
                pstmt.setBoolean(32, false);
                pstmt.setBoolean(33, false);
                pstmt.setBoolean(34, false);
                pstmt.setBoolean(35, false);
                pstmt.setBoolean(36, false);
                pstmt.setInt(37, 0);
                pstmt.setBoolean(38, false);
                pstmt.setString(39, "");
                pstmt.setLong(40, 0);
                pstmt.setInt(41, -1);
                pstmt.setInt(42, -1);
                pstmt.setInt(43, -1);
                pstmt.setInt(44, 30);
                pstmt.setBoolean(45, false);
                pstmt.setInt(46, -1);
            }
            // The same layout as the insert's dummy branch, with title through duration now at
            // 4–7.
            case EpgDummyChannel epgDummyChannel -> {
                dummy = epgDummyChannel;
                pstmt.setString(3, "");
                pstmt.setString(4, dummy.getTitle());
                pstmt.setString(5, dummy.getDescription());
                pstmt.setString(6, dummy.getCategory());
                pstmt.setString(7, dummy.getDuration().toString());
                pstmt.setDouble(8, 0);
                pstmt.setString(9, "");
                pstmt.setString(10, "");
                pstmt.setString(11, "");
                pstmt.setDouble(12, 0);
                pstmt.setString(13, "");
                pstmt.setString(14, "");
                pstmt.setString(15, "");
                pstmt.setString(16, "");
                pstmt.setString(17, "");
                pstmt.setString(18, "");
                pstmt.setString(19, AedChannelNamePriority.CHANNEL_NAME.getDatabaseValue());
                pstmt.setString(20, "");
                pstmt.setString(21, "");
                pstmt.setString(22, "");
                pstmt.setString(23, "");
                pstmt.setString(24, "");
                pstmt.setString(25, "");
                pstmt.setString(26, "");
                pstmt.setString(27, "");
                pstmt.setString(28, "");
                pstmt.setString(29, "");
                pstmt.setBoolean(30, false);
                pstmt.setBoolean(31, false);
                pstmt.setBoolean(32, false);
                pstmt.setBoolean(33, false);
                pstmt.setBoolean(34, false);
                pstmt.setBoolean(35, false);
                pstmt.setBoolean(36, false);
                pstmt.setInt(37, 0);
                pstmt.setBoolean(38, false);
                pstmt.setString(39, "");
                pstmt.setLong(40, 0);
                pstmt.setInt(41, -1);
                pstmt.setInt(42, -1);
                pstmt.setInt(43, -1);
                pstmt.setInt(44, 30);
                pstmt.setBoolean(45, false);
                pstmt.setInt(46, -1);
            }
            // The advanced dummy branch. Its getLastAEDNumber value at 37 only takes effect when
            // it is higher than the stored number, because of the GREATEST in the SQL.
            case EpgAdvancedDummyChannel epgAdvancedDummyChannel -> {
                dummyAED = epgAdvancedDummyChannel;
                pstmt.setString(3, "");
                pstmt.setString(4, "");
                pstmt.setString(5, "");
                pstmt.setString(6, dummyAED.getCategory());
                pstmt.setString(7, toStoredEpgDuration(dummyAED.getDuration()));
                pstmt.setDouble(8, 0);
                pstmt.setString(9, dummyAED.getTitleRegex());
                pstmt.setString(10, dummyAED.getTimeRegex());
                pstmt.setString(11, dummyAED.getTimeFormat());
                pstmt.setString(12, dummyAED.getTimeZone());
                pstmt.setString(13, dummyAED.getDateRegex());
                pstmt.setString(14, dummyAED.getDateFormat());
                pstmt.setString(15, dummyAED.getOutputTimeFormat());
                pstmt.setString(16, dummyAED.getOutputTimeZone());
                pstmt.setString(17, toStoredEpgDuration(dummyAED.getEntryDuration()));
                pstmt.setString(18, dummyAED.getChannelNameRegex());
                pstmt.setString(19, dummyAED.getChannelNamePriority().getDatabaseValue());
                pstmt.setString(20, dummyAED.getOutputTitleFormat());
                pstmt.setString(21, dummyAED.getOutputDescriptionFormat());
                pstmt.setString(22, dummyAED.getNextEventFormat());
                pstmt.setString(23, dummyAED.getTeamDelimiter());
                pstmt.setString(24, dummyAED.getNextEventDescriptionFormat());
                pstmt.setString(25, dummyAED.getAfterEventFormat());
                pstmt.setString(26, dummyAED.getSportsId());
                pstmt.setString(27, dummyAED.getSportsIds());
                pstmt.setString(28, dummyAED.getLeagueIds());
                pstmt.setString(29, dummyAED.getNoEventFormat());
                pstmt.setBoolean(30, dummyAED.isSimpleRegexDummy());
                pstmt.setBoolean(31, dummyAED.isUseAmericanLogo());
                pstmt.setBoolean(32, dummyAED.isUseFuzzyMatching());
                pstmt.setBoolean(33, dummyAED.isMatchByDisplayName());
                pstmt.setBoolean(34, dummyAED.isMatchByName());
                pstmt.setBoolean(35, dummyAED.isMatchByAbbreviation());
                pstmt.setBoolean(36, dummyAED.isMatchByLocation());
                pstmt.setInt(37, dummyAED.getLastAEDNumber());
                pstmt.setBoolean(38, dummyAED.isRegexFallback());
                pstmt.setString(39, dummyAED.getFallBackId());
                pstmt.setLong(40, dummyAED.getSettingsUpdated());
                pstmt.setInt(41, dummyAED.getHoursBack());
                pstmt.setInt(42, dummyAED.getAfterEvent());
                pstmt.setInt(43, dummyAED.getHoursAhead());
                pstmt.setInt(44, dummyAED.getStoredBossEventWindowMinutes());
                pstmt.setBoolean(45, dummyAED.isNormalizeOutput());
                pstmt.setInt(46, dummyAED.getSigningOffCutoffHour());
            }
            default -> {
            }
            }
            // Set the epgid parameter for the WHERE clause
            pstmt.setString(47, chan.getOutputId());
            // The affected-row count is ignored. If no row has this epgid, nothing changes, no
            // exception is raised, and definitionSaved below still runs.
            pstmt.executeUpdate();
            aedOutputIds.definitionSaved(chan);
            // As on insert, hoursBackExplicit is written separately afterwards, so it is updated
            // only when the main UPDATE did not throw.
            if (chan instanceof EpgAdvancedDummyChannel advancedDummy) {
                updateHoursBackExplicit(connection, advancedDummy);
            }

        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Sets the single hoursBackExplicit flag for the channel's epgid, using the caller's
     * connection. Only the statement is closed here; the connection stays owned by the caller's
     * try-with-resources. A failure goes to its own errorHandler call, so it does not reach the
     * caller's catch and does not stop the caller from returning normally.
     */
    private void updateHoursBackExplicit(Connection connection, EpgAdvancedDummyChannel dummyAED) {
        String sql = "UPDATE EPGCHANNELS SET hoursBackExplicit = ? WHERE epgid = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {

            pstmt.setBoolean(1, dummyAED.isHoursBackExplicit());
            pstmt.setString(2, dummyAED.getOutputId());

            pstmt.executeUpdate();

        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Takes the same aedOutputIds monitor as updateEpgChannel, so a delete and its
     * definitionRemoved report cannot interleave with an update of the same definitions.
     */
    public void removeEpgChannel(EpgChannel chan) {
        synchronized (aedOutputIds) {
            removeEpgChannelWithOutputIds(chan);
        }
    }

    /**
     * Deletes by output id alone; the channel's other fields are not consulted.
     */
    private void removeEpgChannelWithOutputIds(EpgChannel chan) {
        String sql = "DELETE FROM EPGCHANNELS WHERE epgid = ?";
        try (Connection connection = this.getConnection(); PreparedStatement pstmt = connection.prepareStatement(sql)) {

            pstmt.setString(1, chan.getOutputId());
            pstmt.executeUpdate();
            // Reported with the output id, not the channel object, and only after executeUpdate
            // returns. This happens even when zero rows matched, and is skipped if the delete
            // throws.
            aedOutputIds.definitionRemoved(chan.getOutputId());

        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Looks up one row by epgid and builds the channel from it with getEpgChannel, which decides
     * the subtype from the row. It does not take the aedOutputIds lock.
     */
    public EpgChannel getEpgChannelFromOutputId(String outputId) {
        String sql = "SELECT * FROM EPGCHANNELS WHERE epgid = ?";
        try (Connection connection = this.getConnection(); PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, outputId);
            try (ResultSet resultSet = pstmt.executeQuery()) {
                // Only the first row is mapped. Any further rows with the same epgid are ignored.
                if (resultSet.next()) {
                    return getEpgChannel(resultSet);
                }
            }
        } catch (SQLException e) {
            // If handleStrictReadFailure returns rather than throwing, execution falls through to
            // the null return below, just as for an id with no row.
            handleStrictReadFailure(e);
        }
        // Reached when no row matches the output id, so callers must check for null before using
        // the result.
        return null;
    }

}
