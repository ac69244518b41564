/*
 * Stores the app's tag rules, settings and sync-scheduling tables through JDBC, and runs one-off
 * schema changes such as dropping old tables and remapping EPG source ids. Every method opens its
 * own connection from getConnection inside try-with-resources. No connection or transaction is
 * shared between calls, and each call closes what it opened. SQL failures are caught and sent to
 * errorHandler, or to handleStrictReadFailure on the settings read paths, so callers get a default
 * such as -1, false, null or an empty map instead of an exception. The create methods must run
 * before the methods that read or write the same tables.
 */
package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.NewTag;
import io.github.mivivia.iptvboss.sources.Source;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

public class Database {

    /**
     * Checks the database metadata for NEWTAGS before creating it, because only a missing table
     * gets the default tags. In the existing-table branch the CREATE IF NOT EXISTS does nothing
     * and the stored rows are left as they are.
     */
    public void createNewTagsTable(){
        DatabaseMetaData dbm;
        String table;
        try (Connection connection = this.getConnection();
             Statement stmt = connection.createStatement()) {

            dbm = connection.getMetaData();
            // The metadata result has a row exactly when a table named NEWTAGS is reported, which
            // picks the branch below.
            ResultSet tables = dbm.getTables(null, null, "NEWTAGS", null);
            if (tables.next()) {
                // Table does exist
                connection.setAutoCommit(false);
                table = "CREATE TABLE IF NOT EXISTS NEWTAGS (tag_id INT AUTO_INCREMENT," +
                        "tagkey VARCHAR," +
                        "type VARCHAR," +
                        "sportsislive BOOLEAN," +
                        "checktitle BOOLEAN," +
                        "checksubtitle BOOLEAN," +
                        "checkdesc BOOLEAN," +
                        "PRIMARY KEY (tag_id))";
                assert stmt != null;
                stmt.execute(table);
                connection.commit();
            }
            else {
                // Table does not exist: create it and add the default tags
                connection.setAutoCommit(false);
                table = "CREATE TABLE IF NOT EXISTS NEWTAGS (tag_id INT AUTO_INCREMENT," +
                        "tagkey VARCHAR," +
                        "type VARCHAR," +
                        "sportsislive BOOLEAN," +
                        "checktitle BOOLEAN," +
                        "checksubtitle BOOLEAN," +
                        "checkdesc BOOLEAN," +
                        "PRIMARY KEY (tag_id))";
                assert stmt != null;
                stmt.execute(table);
                // The commit comes before the inserts because each addNewTag call below opens its
                // own connection and writes into this table.
                connection.commit();


                int id;
                // Seeds three tags: ' *' and ' [NEW]' of type NEW, and ' [LIVE]' of type LIVE.
                // Each key keeps its leading space, is checked against the title only and has
                // sportsislive set. Each addNewTag returns the generated id, or -1 if the insert
                // did not happen.
                NewTag asterisk = new NewTag();
                asterisk.setKey(" *");
                asterisk.setType("NEW");
                asterisk.setSportsAreLive(true);
                asterisk.setCheckTitle(true);
                asterisk.setCheckSubtitle(false);
                asterisk.setCheckDescription(false);
                id = addNewTag(asterisk);
                asterisk.setId(id);

                NewTag newBracket = new NewTag();
                newBracket.setKey(" [NEW]");
                newBracket.setType("NEW");
                newBracket.setSportsAreLive(true);
                newBracket.setCheckTitle(true);
                newBracket.setCheckSubtitle(false);
                newBracket.setCheckDescription(false);
                id = addNewTag(newBracket);
                newBracket.setId(id);


                NewTag liveBracket = new NewTag();
                liveBracket.setKey(" [LIVE]");
                liveBracket.setType("LIVE");
                liveBracket.setSportsAreLive(true);
                liveBracket.setCheckTitle(true);
                liveBracket.setCheckSubtitle(false);
                liveBracket.setCheckDescription(false);
                id = addNewTag(liveBracket);
                liveBracket.setId(id);

            }
        } catch (SQLException e) {
            errorHandler(e);
        }

    }

    /**
     * Creates NEWTAGS with the same columns as createNewTagsTable but never seeds tags, so a table
     * created here starts empty.
     */
    public void createNewTagsExportTable(){
        String table;
        try (Connection connection = this.getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            table = "CREATE TABLE IF NOT EXISTS NEWTAGS (tag_id INT AUTO_INCREMENT," +
                    "tagkey VARCHAR," +
                    "type VARCHAR," +
                    "sportsislive BOOLEAN," +
                    "checktitle BOOLEAN," +
                    "checksubtitle BOOLEAN," +
                    "checkdesc BOOLEAN," +
                    "PRIMARY KEY (tag_id))";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();

        } catch (SQLException e) {
            errorHandler(e);
        }

    }


    /**
     * Counts rows whose tag_id equals the tag's id. A tag whose id matches no row reads as absent,
     * and so does a query that fails, because count stays 0 after errorHandler.
     */
    private boolean doesNewTagExist(NewTag newTag) {
        int count = 0;
        String queryBuilder = "SELECT Count(tag_id) FROM NEWTAGS WHERE tag_id = ? LIMIT 1;";

        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, newTag.getId());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    count = resultSet.getInt(1);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return count > 0;
    }

    //ADD NEW TAG
    public int addNewTag(NewTag newTag) {
        // Inserts the tag only when its id matches no existing row, and returns the tag_id the
        // database generated. It returns -1 when a row with that id already exists or the insert
        // fails. markGuiBackupDirty runs before the existence check, so it is called even when
        // nothing is inserted.
        markGuiBackupDirty("new tag added");
        String queryBuilder;
        int key = -1;

        if (!doesNewTagExist(newTag)) {
            // tag_id is left out of the column list so AUTO_INCREMENT assigns it. The tag's own id
            // is used only for the existence check above.
            queryBuilder = "INSERT INTO NEWTAGS (tagkey, type, sportsislive, checktitle, checksubtitle, checkdesc) VALUES (?, ?, ?, ?, ?, ?)";

            try (Connection connection = this.getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setString(1, newTag.getKey());
                preparedStatement.setString(2, newTag.getType());
                preparedStatement.setBoolean(3, newTag.getSportsAreLive());
                preparedStatement.setBoolean(4, newTag.getCheckTitle());
                preparedStatement.setBoolean(5, newTag.getCheckSubtitle());
                preparedStatement.setBoolean(6, newTag.getCheckDescription());

                preparedStatement.executeUpdate();

                Statement statement = connection.createStatement();
                // LAST_INSERT_ID is read on the same connection that did the insert, because the
                // generated id is tracked per session. Another connection would not report this
                // row's id.
                try (ResultSet rs = statement.executeQuery("SELECT LAST_INSERT_ID()")) {
                    if(rs.next())
                    {
                        key = rs.getInt(1);
                    }
                }

            } catch (SQLException e) {
                errorHandler(e);
            }
        }
        return key;

    }

    //REMOVE NEW TAG
    public void removeNewTag(NewTag newTag) {
        String queryBuilder;

        // Deletes by tag_id and calls markGuiBackupDirty only when a matching row exists, so an
        // unknown id is a silent no-op.
        if(doesNewTagExist(newTag)){
            markGuiBackupDirty("new tag removed");
            queryBuilder = "DELETE FROM NEWTAGS WHERE tag_id = ?";

            try (Connection connection = this.getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

                preparedStatement.setInt(1, newTag.getId());
                preparedStatement.executeUpdate();

            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

    //UPDATE NEW TAG
    public void updateNewTag(NewTag newTag) {
        // Overwrites all six data columns of the row with the tag's id. There is no existence
        // check, so an id with no row updates nothing and raises no error, even though
        // markGuiBackupDirty has already been called.
        markGuiBackupDirty("new tag updated");
        String queryBuilder;
        queryBuilder = "UPDATE NEWTAGS SET tagkey = ?, type = ?, sportsislive = ?, checktitle = ?, checksubtitle = ?, checkdesc = ? WHERE tag_id = ?;";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setString(1, newTag.getKey());
            preparedStatement.setString(2, newTag.getType());
            preparedStatement.setBoolean(3, newTag.getSportsAreLive());
            preparedStatement.setBoolean(4, newTag.getCheckTitle());
            preparedStatement.setBoolean(5, newTag.getCheckSubtitle());
            preparedStatement.setBoolean(6, newTag.getCheckDescription());

            preparedStatement.setInt(7, newTag.getId());

            preparedStatement.executeUpdate();

        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    //LOAD NEW TAGS
    public void loadNewTags() {
        String queryBuilder = "SELECT * FROM NEWTAGS ;";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {

            // Column positions are looked up by name once, before the loop. The order in which
            // SELECT * returns columns therefore doesn't matter, and each row skips a name lookup.
            int tagIdNum = resultSet.findColumn("tag_id");
            int tagKeyNum = resultSet.findColumn("tagkey");
            int typeNum = resultSet.findColumn("type");
            int sportsIsLiveNum = resultSet.findColumn("sportsislive");
            int checkTitleNum = resultSet.findColumn("checktitle");
            int checkSubNum = resultSet.findColumn("checksubtitle");
            int checkDescNum = resultSet.findColumn("checkdesc");

            while(resultSet.next()){
                int tagId = resultSet.getInt(tagIdNum);
                String tagKey = resultSet.getString(tagKeyNum);
                String type = resultSet.getString(typeNum);
                boolean sportsIsLive = resultSet.getBoolean(sportsIsLiveNum);
                boolean checkTitle = resultSet.getBoolean(checkTitleNum);
                boolean checkSubtitle = resultSet.getBoolean(checkSubNum);
                boolean checkDesc = resultSet.getBoolean(checkDescNum);

                NewTag newTag = new NewTag();
                newTag.setId(tagId);
                newTag.setKey(tagKey);
                newTag.setType(type);
                newTag.setSportsAreLive(sportsIsLive);
                newTag.setCheckTitle(checkTitle);
                newTag.setCheckSubtitle(checkSubtitle);
                newTag.setCheckDescription(checkDesc);

                // Each row becomes a NewTag carrying its stored id and is handed to the EPG
                // manager in the order the query returns rows. An empty table hands over nothing.
                IPTVBoss.getEpgManger().addNewTag(newTag);
            }
        }
        catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void dropProgrammesTable() {
        // IF EXISTS makes this a no-op when PROGRAMMES is absent, so it can be run repeatedly.
        String queryBuilder = "DROP TABLE IF EXISTS PROGRAMMES";

        try (Connection connection = this.getConnection();
            PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)){
            preparedStatement.executeUpdate();
        }
        catch (SQLException e) {
            errorHandler(e);
        }
    }

    public boolean oldEpgSourceTableExists(){
        String tablename = "EPGSOURCES";
        // Looks the table up by its exact name in INFORMATION_SCHEMA.TABLES. The method returns
        // false when the count is zero, when no row comes back, or after a SQL failure.
        String query = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?;";

        try (Connection connection = this.getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
                preparedStatement.setString(1, tablename);

                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    if (resultSet.next()) {
                        int count = resultSet.getInt(1);
                        return count > 0;
                    }
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return false;
    }

    public void deleteOldEpgSourcesTable(){
        // There is no IF EXISTS, so dropping a table that isn't there throws and lands in
        // errorHandler. Checking oldEpgSourceTableExists first avoids that.
        String sql = "DROP TABLE EPGSOURCES";
        try (Connection connection = this.getConnection();
             Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Points every reference to EPG source oldId at the source's current id. It updates the
     * sourceid column of EPGCHANNELS first, then the epgid column of each per-source CHANNELS
     * table. Each update uses its own connection with no shared transaction, so a failure in one
     * table is reported and the others still run.
     */
    public void updateCustomEpgSource(int oldId, EpgSource source){

        String queryBuilder = "UPDATE EPGCHANNELS SET sourceid = ? WHERE sourceid = ?;";

        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setInt(1, source.getSourceid());
            preparedStatement.setInt(2, oldId);

            preparedStatement.executeUpdate();

        } catch (SQLException e) {
            errorHandler(e);
        }

        ArrayList<Source> sources = getSources();

        for(Source sourceNum : sources){
            // The table name is CHANNELS followed by the source id. For example, with oldId 7, new
            // id 12 and a source with id 3, this runs UPDATE CHANNELS3 SET epgid = 12 WHERE epgid
            // = 7. Only the values are bound parameters, because a table name can't be one.
            queryBuilder = "UPDATE CHANNELS" + sourceNum.getSourceId() + " SET epgid = ? WHERE epgid = ?;";

            try (Connection connection = this.getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

                preparedStatement.setInt(1, source.getSourceid());
                preparedStatement.setInt(2, oldId);

                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

    public void createSettingsTable() {
        String table;
        try (Connection connection = this.getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            // SETTINGS has no key or uniqueness constraint, so nothing stops two rows from sharing
            // a name.
            table = "CREATE TABLE IF NOT EXISTS SETTINGS (name VARCHAR," +
                    "varvalue VARCHAR)";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();


        } catch (SQLException e) {
            errorHandler(e);
        }

    }

    public void createSyncSchedulesTable() {
        String table;
        try (Connection connection = this.getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            // Creates the schedule table, then adds each last_* run column with ADD COLUMN IF NOT
            // EXISTS. A SYNC_SCHEDULES table that already exists without those columns gains them;
            // on a freshly created table the ALTERs change nothing.
            table = "CREATE TABLE IF NOT EXISTS SYNC_SCHEDULES ("
                    + "id INT AUTO_INCREMENT PRIMARY KEY,"
                    + "name VARCHAR,"
                    + "enabled BOOLEAN,"
                    + "time_slots_json CLOB,"
                    + "sync_sources BOOLEAN,"
                    + "source_ids_json CLOB,"
                    + "sync_epgs BOOLEAN,"
                    + "epg_source_ids_json CLOB,"
                    + "output_m3u BOOLEAN,"
                    + "output_xml BOOLEAN,"
                    + "run_label VARCHAR,"
                    + "last_started_at BIGINT,"
                    + "last_completed_at BIGINT,"
                    + "last_success_at BIGINT,"
                    + "last_failed_at BIGINT,"
                    + "last_status VARCHAR,"
                    + "last_run_id VARCHAR,"
                    + "last_triggered_at TIMESTAMP,"
                    + "created_at TIMESTAMP,"
                    + "updated_at TIMESTAMP"
                    + ");";
            // All statements share one Statement and are committed together at the end. The first
            // statement that fails skips the rest and goes to errorHandler.
            stmt.execute(table);
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_started_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_completed_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_success_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_failed_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_status VARCHAR");
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_run_id VARCHAR");
            // Indexes the enabled flag and the trigger and start times. IF NOT EXISTS lets the
            // whole method run again without error.
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_SCHEDULES_ENABLED ON SYNC_SCHEDULES (enabled)");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_SCHEDULES_LAST_TRIGGERED ON SYNC_SCHEDULES (last_triggered_at)");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_SCHEDULES_LAST_STARTED ON SYNC_SCHEDULES (last_started_at)");
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void createSyncRunHistoryTable() {
        String table;
        try (Connection connection = this.getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            // Same pattern as createSyncSchedulesTable, except that every column but id gets an
            // ADD COLUMN IF NOT EXISTS. An existing SYNC_RUN_HISTORY table that lacks any of these
            // columns is brought up to this set.
            table = "CREATE TABLE IF NOT EXISTS SYNC_RUN_HISTORY ("
                    + "id INT AUTO_INCREMENT PRIMARY KEY,"
                    + "schedule_id INT,"
                    + "schedule_name VARCHAR,"
                    + "run_id VARCHAR,"
                    + "run_source VARCHAR,"
                    + "device_id VARCHAR,"
                    + "started_at BIGINT,"
                    + "completed_at BIGINT,"
                    + "status VARCHAR,"
                    + "sync_sources BOOLEAN,"
                    + "sync_epgs BOOLEAN,"
                    + "output_m3u BOOLEAN,"
                    + "output_xml BOOLEAN,"
                    + "source_success_count INT,"
                    + "source_failed_count INT,"
                    + "source_skipped_count INT,"
                    + "epg_success_count INT,"
                    + "epg_failed_count INT,"
                    + "epg_skipped_count INT,"
                    + "notes CLOB"
                    + ");";
            stmt.execute(table);
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS schedule_id INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS schedule_name VARCHAR");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS run_id VARCHAR");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS run_source VARCHAR");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS device_id VARCHAR");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS started_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS completed_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS status VARCHAR");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS sync_sources BOOLEAN");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS sync_epgs BOOLEAN");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS output_m3u BOOLEAN");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS output_xml BOOLEAN");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS source_success_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS source_failed_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS source_skipped_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS epg_success_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS epg_failed_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS epg_skipped_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS notes CLOB");
            // Indexes support lookups by schedule, by run id, by completion time and by run
            // source.
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_RUN_HISTORY_SCHEDULE ON SYNC_RUN_HISTORY (schedule_id)");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_RUN_HISTORY_RUN_ID ON SYNC_RUN_HISTORY (run_id)");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_RUN_HISTORY_COMPLETED ON SYNC_RUN_HISTORY (completed_at)");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_RUN_HISTORY_SOURCE ON SYNC_RUN_HISTORY (run_source)");
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void addNewSettingsVariable(String name, String value){

        // Always inserts a new row without checking the name, so calling this for a name already
        // present leaves two rows with that name.
        String queryBuilder = "INSERT INTO SETTINGS (name, varvalue) VALUES (?, ?)";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setString(1, name);
            preparedStatement.setString(2, value);

            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }

    }

    public void updateSettingsVariable(String name, String value) {
        String queryBuilder;
        // Changes varvalue on every row with this name. An unknown name updates zero rows and
        // nothing is inserted, so a new setting needs addNewSettingsVariable first.
        queryBuilder = "UPDATE SETTINGS SET varvalue = ? WHERE name = ?;";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setString(1, value);
            preparedStatement.setString(2, name);

            preparedStatement.executeUpdate();

        } catch (SQLException e) {
            errorHandler(e);
        }
    }


    public String getSettingsVariable(String name) throws SQLException {
        // Returns the value from the first row the query yields for name. It returns null both
        // when no row matches and when the stored value is SQL NULL, so a caller can't tell these
        // apart.
        String queryBuilder = "SELECT * FROM SETTINGS WHERE name = ?;";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, name);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // findColumn reads result metadata rather than the current row, so it works before
                // next() and also when no row matches.
                int variableValueCol = resultSet.findColumn("varvalue");
                if (resultSet.next()) {
                    return resultSet.getString(variableValueCol);
                }
                return null;
            }
        } catch (SQLException e) {
            // The catch takes every SQLException raised by the query, so the declared SQLException
            // can only come from handleStrictReadFailure. If that returns normally, the result is
            // null.
            handleStrictReadFailure(e);
            return null;
        }
    }

    public HashMap<String, String> getVariables(){
        // Reads every setting into a map keyed by name; when names repeat, the row read last wins.
        HashMap<String, String> variables = new HashMap<>();
        String queryBuilder = "SELECT * FROM SETTINGS;";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            int nameCol = resultSet.findColumn("name");
            int variableValueCol = resultSet.findColumn("varvalue");
            while(resultSet.next()){
                variables.put(resultSet.getString(nameCol), resultSet.getString(variableValueCol));
            }
        } catch (SQLException e) {
            // Rows are put into the map as they are read, so after a failure the returned map may
            // be empty or hold only the rows read before it.
            handleStrictReadFailure(e);
        }
        return variables;
    }

}
