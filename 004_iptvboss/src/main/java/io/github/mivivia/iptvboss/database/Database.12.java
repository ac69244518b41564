/*
 * Stores and restores IPTVBoss data in SQL tables over JDBC. It turns a channel row into a
 * Channel, creates and extends the EPG source tables, reloads custom and Boss EPG sources into the
 * EPG manager, and checks for or removes sources by id. Each public method opens its own
 * connection through getConnection and closes it with try-with-resources. Any SQLException goes to
 * errorHandler instead of being thrown, so a failed check returns false and a failed write or load
 * just ends early. The loaders first copy a whole table into a detached CachedRowSet, then build
 * one source per row, register it with IPTVBoss.getEpgManger() and pass it to updateEpgSource. The
 * EPGSOURCESBOSS table must exist before loadBossEpgSources runs, and createBossEpgSourcesTable is
 * what creates it.
 */
package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceBoss;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

    /**
     * Holds no connection of its own; its only state is the shared JSON mapper. Every query
     * therefore runs on a fresh connection, and no two methods share a transaction.
     */
    public class Database {
        /**
         * One mapper serves every JSON column read here: the episode list in channel rows and the
         * language list in both EPG source tables.
         */
        private final ObjectMapper mapper = new ObjectMapper();
        /**
         * Reads only the row the cursor is already on and never moves it, so the caller must call
         * next() first. The sourceId comes from the caller instead of from the row. Columns read
         * with a plain getter must be present, or the getter throws SQLException. Columns read
         * through findColumnIfExists may be absent, and then their setter is simply not called. A
         * JSON failure on the episodes column surfaces as JsonProcessingException to the caller.
         */
        private Channel mapChannelRow(ResultSet resultSet, int sourceId) throws SQLException, JsonProcessingException {
            Channel channel = new Channel();
            channel.setChannelKey(resultSet.getString("channelkey"));
            channel.setSourceId(sourceId);
            channel.setChannelName(resultSet.getString("channelname"));
            channel.setChannelOrder(resultSet.getInt("channelorder"));
            channel.setDuration(resultSet.getString("duration"));
            channel.setEpgSourceId(resultSet.getInt("epgid"));
            channel.setTvgid(resultSet.getString("tvgid"));
            channel.setOrgTvgid(resultSet.getString("orgtvgid"));
            channel.setTvglogo(resultSet.getString("tvglogo"));
            channel.setCategoryId(resultSet.getString("categoryid"));
            channel.setOriginalCategoryId(resultSet.getString("orgcategoryid"));
            channel.setChannelUrl(resultSet.getString("url"));
            channel.setLastSync(resultSet.getString("lastsync"));
            channel.setOrgLogo(resultSet.getString("orglogo"));

            // The stored type is upper-cased before the enum lookup, so stored case does not
            // matter. Enum.valueOf needs the result to match a Category.Type constant name
            // exactly, or it throws IllegalArgumentException.
            String type = resultSet.getString("type").toUpperCase();
            // The stored value "movie" becomes "MOVIE" and is then renamed to "VOD" before the
            // lookup; every other value is looked up unchanged.
            if (type.equalsIgnoreCase("MOVIE")) {
                type = "VOD";
            }

            channel.setType(Enum.valueOf(Category.Type.class, type));

            channel.setCatchupEnabled(resultSet.getBoolean("catchup"));
            channel.setOrginalChannelName(resultSet.getString("orgchannelname"));
            channel.setAddedToBoss(resultSet.getLong("addedtoboss"));
            channel.setCatchupString(resultSet.getString("catchupstring"));
            channel.setCatchupSource(resultSet.getString("catchupsource"));
            // catchupdays is stored as text, so it is parsed here. "7" gives 7. An empty string, a
            // null column or text such as "7d" makes Integer.parseInt throw NumberFormatException,
            // and the day count falls back to 0.
            try {
                channel.setCatchupDays(Integer.parseInt(resultSet.getString("catchupdays")));
            } catch (NumberFormatException e) {
                channel.setCatchupDays(0);
            }

            channel.setIgnoreNameChanges(resultSet.getBoolean("ignorenamechanges"));

            channel.setYear(resultSet.getString("yearcol"));
            channel.setTitle(resultSet.getString("title"));
            channel.setRating(resultSet.getDouble("rating"));
            channel.setRating_5based(resultSet.getDouble("rating5based"));
            channel.setContainerType(resultSet.getString("container"));
            channel.setAdded(resultSet.getString("adddate"));
            channel.setPlot(resultSet.getString("plot"));
            channel.setCast(resultSet.getString("castcol"));
            channel.setDirector(resultSet.getString("director"));
            channel.setGenre(resultSet.getString("genre"));
            channel.setBackdrop(resultSet.getString("backdroppath"));
            channel.setYoutube_trailer(resultSet.getString("youtubetrailer"));
            channel.setRun_time(resultSet.getString("runtime"));
            channel.setRelease_date(resultSet.getString("releasedate"));


            // Decodes the episodes column as a JSON array into an ArrayList of Channel.Episode.
            // The collection type is built explicitly so Jackson creates Episode objects and not
            // generic maps.
            channel.setEpisodes(mapper.readValue(resultSet.getString("episodes"), mapper.getTypeFactory().constructCollectionType(ArrayList.class, Channel.Episode.class)));

            channel.setTimeshift(resultSet.getString("timeshift"));
            channel.setCuid(resultSet.getString("cuid"));
            channel.setUpdateLogoOnSync(resultSet.getBoolean("autoupdatelogo"));
            channel.setUpdateLogoSource(resultSet.getString("autologosource"));
            channel.setMagicMapped(resultSet.getBoolean("magicmapped"));

            // Under JDBC, getLong returns 0 for SQL NULL, so a channel that never had output gets
            // 0 here. The next line relies on that value.
            channel.setLastAdvDumOutput(resultSet.getLong("lastadvdumupdate"));
            // Refresh is forced when the stored flag is true or when no output time was ever
            // recorded. For example, aedneedsrefresh false with lastadvdumupdate NULL gives 0L, so
            // the result is still true.
            channel.setAedNeedsRefresh(resultSet.getBoolean("aedneedsrefresh") || channel.getLastAdvDumOutput() == 0L);
            channel.setLastAEDUpdateChannelName(resultSet.getString("lastaedupdatename"));
            channel.setLastAEDUpdateLogo(resultSet.getString("lastaedupdatelogo"));
            channel.setLastAEDLeague(resultSet.getString("lastaedleague"));
            channel.setLastAEDEvent(resultSet.getString("lastaedevent"));
            channel.setTeamBasedAEDTeam(resultSet.getString("lastaedteam"));
            channel.setLastAEDStartTime(resultSet.getLong("lastaedtime"));

            // This column and the three optional ones below are looked up through
            // findColumnIfExists. A result of -1 means the row has no such column, and then the
            // setter is skipped and the channel keeps whatever value it already had. The read then
            // uses the returned index instead of the label.
            int lastaedregexexplicitdateCol = findColumnIfExists(resultSet, "lastaedregexexplicitdate");
            if (lastaedregexexplicitdateCol != -1) {
                channel.setLastAEDRegexExplicitDate(resultSet.getBoolean(lastaedregexexplicitdateCol));
            }

            int staleeventnameCol = findColumnIfExists(resultSet, "staleeventname");
            if (staleeventnameCol != -1) {
                channel.setStaleEventName(resultSet.getBoolean(staleeventnameCol));
            }

            int sxmtypeCol = findColumnIfExists(resultSet, "sxmtype");
            if (sxmtypeCol != -1) {
                channel.setSxmType(resultSet.getString(sxmtypeCol));
            }

            // Unlike the optional columns around it, aedNumber is read by label directly, so the
            // result set must include it. JDBC matches column labels without regard to case.
            channel.setAEDNumber(resultSet.getInt("aedNumber"));

            int aedLookupChannelNameCol = findColumnIfExists(resultSet, "aedlookupchannelname");
            if (aedLookupChannelNameCol != -1) {
                channel.setAedLookupChannelName(resultSet.getString(aedLookupChannelNameCol));
            }

            // extvlcopt is the last column read. The channel is returned fully populated, and
            // nothing is written back to the database.
            channel.setEXTVLCOPT(resultSet.getString("extvlcopt"));

            return channel;
        }

        /**
         * Creates the table that stores Boss EPG sources.
         */
        public void createBossEpgSourcesTable() {
            // Turns off auto-commit so the CREATE and all the ALTERs are committed together at the
            // end. If any statement throws, commit is skipped and the error goes to errorHandler.
            try (Connection connection = getConnection()) {
                try (Statement stmt = connection.createStatement()) {
                    connection.setAutoCommit(false);
                    // The CREATE already includes the five run-status columns, so on a fresh
                    // database the ALTER statements below change nothing.
                    String table = "CREATE TABLE IF NOT EXISTS EPGSOURCESBOSS (sourceid int NOT NULL AUTO_INCREMENT,list_name VARCHAR,last_sync VARCHAR,title VARCHAR,description VARCHAR,to_remove VARCHAR,epgorder INT,last_output VARCHAR,offsetamount DOUBLE,color VARCHAR,colordark VARCHAR,daystokeep INT,langs VARCHAR,preferedlang VARCHAR,usetemplatelogo BOOLEAN,templatelocation VARCHAR,previousHours INT,includeCatchup BOOLEAN,last_started_at BIGINT,last_success_at BIGINT,last_failed_at BIGINT,last_status VARCHAR,last_run_id VARCHAR,PRIMARY KEY (sourceid))";
                    assert stmt != null;
                    stmt.execute(table);
                    // ADD COLUMN IF NOT EXISTS brings an existing EPGSOURCESBOSS table up to the
                    // current column set without failing when a column is already there. This lets
                    // the method run on every start.
                    stmt.execute("ALTER TABLE EPGSOURCESBOSS ADD COLUMN IF NOT EXISTS last_started_at BIGINT");
                    stmt.execute("ALTER TABLE EPGSOURCESBOSS ADD COLUMN IF NOT EXISTS last_success_at BIGINT");
                    stmt.execute("ALTER TABLE EPGSOURCESBOSS ADD COLUMN IF NOT EXISTS last_failed_at BIGINT");
                    stmt.execute("ALTER TABLE EPGSOURCESBOSS ADD COLUMN IF NOT EXISTS last_status VARCHAR");
                    stmt.execute("ALTER TABLE EPGSOURCESBOSS ADD COLUMN IF NOT EXISTS last_run_id VARCHAR");
                    connection.commit();
                }
            } catch (SQLException e) {
                errorHandler(e);
            }
        }

        /**
         * Checks whether an EPG source exists by id.
         *
         * @param source EPG source.
         * @return true when the source exists.
         */
        public boolean doesEpgSourceExist(EpgSource source) {
            // Dispatches on the runtime type. Because customSource has the static type
            // EpgSourceCustom, this call picks the EpgSourceCustom overload, not this method
            // again. Any source that is not custom is cast to EpgSourceBoss.
            if (source instanceof EpgSourceCustom customSource) {
                return doesEpgSourceExist(customSource);
            } else {
                return doesEpgSourceExist((EpgSourceBoss) source);
            }
        }

        /**
         * Checks whether a custom EPG source exists by id.
         *
         * @param customSource Custom EPG source.
         * @return true when the source exists.
         */
        public boolean doesEpgSourceExist(EpgSourceCustom customSource) {
            // Looks only in EPGSOURCESCUSTOM, so an id that exists only among Boss sources returns
            // false here.
            return doesEpgSourceExist(customSource.getSourceid(), "EPGSOURCESCUSTOM");
        }

        /**
         * Checks whether a Boss EPG source exists by id.
         *
         * @param bossSource Boss EPG source.
         * @return true when the source exists.
         */
        public boolean doesEpgSourceExist(EpgSourceBoss bossSource) {
            return doesEpgSourceExist(bossSource.getSourceid(), "EPGSOURCESBOSS");
        }

        /**
         * Checks whether an EPG source exists in a specific table.
         *
         * @param sourceId  source id.
         * @param tableName table name.
         * @return true when the source exists.
         */
        public boolean doesEpgSourceExist(int sourceId, String tableName) {
            int count = 0;
            // Only the id is bound as a parameter; the table name is joined into the SQL text, so
            // callers must pass a real table name. The query yields one count row, and since
            // sourceid is the Boss table's primary key that count is 0 or 1 there.
            String queryBuilder = "SELECT Count(sourceid) FROM " + tableName + " WHERE sourceid = ? LIMIT 1;";
            try (Connection connection = getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, sourceId);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    // A missing row, or an SQLException passed to errorHandler, leaves count at 0,
                    // so the method returns false both when the id is absent and when the query
                    // fails.
                    if (resultSet.next()) {
                        count = resultSet.getInt(1);
                    }
                }
            } catch (SQLException e) {
                errorHandler(e);
            }
            return count > 0;
        }

        /**
         * Reads all rows of a query into a detached row set so the connection is closed before the rows are processed.
         */
        private CachedRowSet readEpgSourceRows(String query) throws SQLException {
            // The row set belongs to the caller on success and must be closed by it; both loaders
            // do this with try-with-resources, since a CachedRowSet is also a ResultSet.
            CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
            try {
                try (Connection connection = getConnection();
                     PreparedStatement preparedStatement = connection.prepareStatement(query);
                     ResultSet resultSet = preparedStatement.executeQuery()) {
                    // populate copies every row into memory before the inner try closes the result
                    // set, statement and connection, so the returned rows stay readable
                    // afterwards.
                    rows.populate(resultSet);
                }
                return rows;
            } catch (SQLException | RuntimeException e) {
                rows.close();
                throw e;
            }
        }

        /**
         * Loads all custom EPG sources.
         */
        public void loadCustomEpgSources() {
            // Each row becomes one EpgSourceCustom. A failure on any row, including a bad language
            // JSON that throws JsonProcessingException, jumps to the catch. Rows already loaded
            // stay registered with the manager, and later rows are skipped.
            try (ResultSet resultSet = readEpgSourceRows("SELECT * FROM EPGSOURCESCUSTOM")) {
                while (resultSet.next()) {
                    // Column indexes are looked up again on every row. findColumn throws
                    // SQLException when a required column such as maxsyncs or synccount is
                    // missing, which ends the load.
                    int sourceIdCol = resultSet.findColumn("sourceid");
                    int urlColumn = resultSet.findColumn("url");
                    int last_syncColumn = resultSet.findColumn("last_sync");
                    int titleColumn = resultSet.findColumn("title");
                    int descriptionColumn = resultSet.findColumn("description");
                    int to_removeColumn = resultSet.findColumn("to_remove");
                    int epgorderColumn = resultSet.findColumn("epgorder");
                    // The label "list_Name" matches the list_name column because JDBC label lookup
                    // ignores case.
                    int nameColumn = resultSet.findColumn("list_Name");
                    int offsetColumn = resultSet.findColumn("offsetamount");
                    int colorColumn = resultSet.findColumn("color");
                    int colorDarkColumn = resultSet.findColumn("colordark");
                    int daysColumn = resultSet.findColumn("daystokeep");
                    int langsColumn = resultSet.findColumn("langs");
                    int preferedLangColumn = resultSet.findColumn("preferedlang");
                    int useTemplateLogoColumn = resultSet.findColumn("usetemplatelogo");
                    int templateLocationColumn = resultSet.findColumn("templatelocation");
                    int maxSyncsColumn = resultSet.findColumn("maxsyncs");
                    int hourStartColumn = resultSet.findColumn("hourstart");
                    int syncCountColumn = resultSet.findColumn("synccount");
                    int previousHoursColumn = resultSet.findColumn("previousHours");
                    int includeCatchupColumn = resultSet.findColumn("includeCatchup");
                    String name = resultSet.getString(nameColumn);
                    int sourceId = resultSet.getInt(sourceIdCol);
                    String url = resultSet.getString(urlColumn);
                    String lastsync = resultSet.getString(last_syncColumn);
                    // title, description and to_remove are stored as strings and turned into
                    // EpgComponent lists by the EPG manager's stringToEpgComponents.
                    ArrayList<EpgComponent> title = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(titleColumn));
                    ArrayList<EpgComponent> description = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(descriptionColumn));
                    ArrayList<EpgComponent> toRemove = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(to_removeColumn));
                    int order = resultSet.getInt(epgorderColumn);
                    String color = resultSet.getString(colorColumn);
                    String colorDark = resultSet.getString(colorDarkColumn);
                    int daysToKeep = resultSet.getInt(daysColumn);
                    int lastOutputIndex = resultSet.findColumn("last_output");
                    String lastOutput = resultSet.getString(lastOutputIndex);
                    double offset = resultSet.getDouble(offsetColumn);
                    String langsString = resultSet.getString(langsColumn);
                    ArrayList<String> langs;
                    // A langs value that makes readValue throw IllegalArgumentException leaves an
                    // empty language list. Text that is present but is not valid JSON instead
                    // raises JsonProcessingException, which is not caught here.
                    try {
                        langs = mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                    } catch (IllegalArgumentException e) {
                        langs = new ArrayList<>();
                    }
                    String preferedLang = resultSet.getString(preferedLangColumn);
                    // A NULL preferred language becomes an empty string, so the source never holds
                    // null for it.
                    if (preferedLang == null) {
                        preferedLang = "";
                    }
                    boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                    String templateLocation = resultSet.getString(templateLocationColumn);
                    int maxSyncs = resultSet.getInt(maxSyncsColumn);
                    // syncLimitsEnabled and autoLoadPrograms are read through getBooleanOrDefault
                    // with a default of true, unlike the columns above, which are located with
                    // findColumn.
                    boolean syncLimitsEnabled = getBooleanOrDefault(resultSet, "syncLimitsEnabled", true);
                    int hourStart = resultSet.getInt(hourStartColumn);
                    int syncCount = resultSet.getInt(syncCountColumn);
                    int previousHours = resultSet.getInt(previousHoursColumn);
                    boolean includeCatchup = resultSet.getBoolean(includeCatchupColumn);
                    EpgSource source = new EpgSourceCustom(sourceId, name, url, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation, syncLimitsEnabled, maxSyncs, hourStart, syncCount, previousHours, includeCatchup);
                    ((EpgSourceCustom) source).setAutoLoadPrograms(getBooleanOrDefault(resultSet, "autoLoadPrograms", true));
                    // The order matters: sync metadata is applied to the source first, then the
                    // source is added to the EPG manager with false as the second argument, and
                    // only then passed to updateEpgSource.
                    applyEpgSourceSyncMetadata(resultSet, source);
                    IPTVBoss.getEpgManger().addEpgSource(source, false);
                    updateEpgSource(source);
                }
            } catch (SQLException | JsonProcessingException e) {
                errorHandler(e);
            }
        }

        /**
         * Loads all Boss EPG sources.
         */
        public void loadBossEpgSources() {
            // Follows the same steps as loadCustomEpgSources, but Boss rows have no url, sync
            // limit, sync count, start hour or auto-load columns. Each row builds an EpgSourceBoss
            // from the remaining fields.
            try (ResultSet resultSet = readEpgSourceRows("SELECT * FROM EPGSOURCESBOSS")) {
                while (resultSet.next()) {
                    int sourceIdCol = resultSet.findColumn("sourceid");
                    int last_syncColumn = resultSet.findColumn("last_sync");
                    int titleColumn = resultSet.findColumn("title");
                    int descriptionColumn = resultSet.findColumn("description");
                    int to_removeColumn = resultSet.findColumn("to_remove");
                    int epgorderColumn = resultSet.findColumn("epgorder");
                    int nameColumn = resultSet.findColumn("list_Name");
                    int offsetColumn = resultSet.findColumn("offsetamount");
                    int colorColumn = resultSet.findColumn("color");
                    int colorDarkColumn = resultSet.findColumn("colordark");
                    int daysColumn = resultSet.findColumn("daystokeep");
                    int langsColumn = resultSet.findColumn("langs");
                    int preferedLangColumn = resultSet.findColumn("preferedlang");
                    int useTemplateLogoColumn = resultSet.findColumn("usetemplatelogo");
                    int templateLocationColumn = resultSet.findColumn("templatelocation");
                    int previousHoursColumn = resultSet.findColumn("previousHours");
                    int includeCatchupColumn = resultSet.findColumn("includeCatchup");
                    String name = resultSet.getString(nameColumn);
                    int sourceId = resultSet.getInt(sourceIdCol);
                    String lastsync = resultSet.getString(last_syncColumn);
                    ArrayList<EpgComponent> title = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(titleColumn));
                    ArrayList<EpgComponent> description = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(descriptionColumn));
                    ArrayList<EpgComponent> toRemove = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(to_removeColumn));
                    int order = resultSet.getInt(epgorderColumn);
                    String color = resultSet.getString(colorColumn);
                    String colorDark = resultSet.getString(colorDarkColumn);
                    int daysToKeep = resultSet.getInt(daysColumn);
                    int lastOutputIndex = resultSet.findColumn("last_output");
                    String lastOutput = resultSet.getString(lastOutputIndex);
                    double offset = resultSet.getDouble(offsetColumn);
                    String langsString = resultSet.getString(langsColumn);
                    ArrayList<String> langs;
                    try {
                        // As in the custom loader, an IllegalArgumentException from readValue
                        // gives an empty list, while malformed JSON raises
                        // JsonProcessingException, which ends the loop at the outer catch.
                        langs = mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                    } catch (IllegalArgumentException e) {
                        langs = new ArrayList<>();
                    }
                    String preferedLang = resultSet.getString(preferedLangColumn);
                    if (preferedLang == null) {
                        preferedLang = "";
                    }
                    boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                    String templateLocation = resultSet.getString(templateLocationColumn);
                    int previousHours = resultSet.getInt(previousHoursColumn);
                    boolean includeCatchup = resultSet.getBoolean(includeCatchupColumn);
                    // The constructor gets the same values as the custom source minus url and the
                    // sync-limit fields.
                    EpgSource source = new EpgSourceBoss(sourceId, name, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation, previousHours, includeCatchup);
                    // The same order as the custom loader is kept here: metadata first, then
                    // registration with the manager, then updateEpgSource.
                    applyEpgSourceSyncMetadata(resultSet, source);
                    IPTVBoss.getEpgManger().addEpgSource(source, false);
                    updateEpgSource(source);
                }
            } catch (SQLException | JsonProcessingException e) {
                errorHandler(e);
            }
        }


        /**
         * Creates the EPG source table.
         */
        public void createEpgSourcesTable() {
            // Uses the same pattern as createBossEpgSourcesTable: one transaction, CREATE IF NOT
            // EXISTS, then ALTERs that add the run-status columns to an older table. Unlike the
            // two split tables, this table has a url column and a custom flag. Neither loader here
            // reads from it.
            try (Connection connection = getConnection()) {
                try (Statement stmt = connection.createStatement()) {
                    connection.setAutoCommit(false);
                    String table = "CREATE TABLE IF NOT EXISTS EPGSOURCES (sourceid int NOT NULL AUTO_INCREMENT,list_name VARCHAR,url VARCHAR,last_sync VARCHAR,title VARCHAR,description VARCHAR,to_remove VARCHAR,epgorder INT,custom BOOLEAN,last_output VARCHAR,offsetamount DOUBLE,color VARCHAR,colordark VARCHAR,daystokeep INT,langs VARCHAR,preferedlang VARCHAR,usetemplatelogo BOOLEAN,templatelocation VARCHAR,last_started_at BIGINT,last_success_at BIGINT,last_failed_at BIGINT,last_status VARCHAR,last_run_id VARCHAR,PRIMARY KEY (sourceid))";
                    assert stmt != null;
                    stmt.execute(table);
                    stmt.execute("ALTER TABLE EPGSOURCES ADD COLUMN IF NOT EXISTS last_started_at BIGINT");
                    stmt.execute("ALTER TABLE EPGSOURCES ADD COLUMN IF NOT EXISTS last_success_at BIGINT");
                    stmt.execute("ALTER TABLE EPGSOURCES ADD COLUMN IF NOT EXISTS last_failed_at BIGINT");
                    stmt.execute("ALTER TABLE EPGSOURCES ADD COLUMN IF NOT EXISTS last_status VARCHAR");
                    stmt.execute("ALTER TABLE EPGSOURCES ADD COLUMN IF NOT EXISTS last_run_id VARCHAR");
                    connection.commit();
                }
            } catch (SQLException e) {
                errorHandler(e);
            }
        }

        /**
         * Checks whether an EPG source exists by id.
         *
         * @param sourceId source id.
         * @return true when the source exists.
         */
        public boolean doesEpgSourceExist(int sourceId) {
            // Short-circuits, so the custom table is queried first and the Boss table only when
            // the custom one has no match. For example, id 5 stored only in EPGSOURCESBOSS gives
            // false and then true. The result cannot say which table holds the id.
            return doesCustomEpgSourceExist(sourceId) || doesBossEpgSourceExist(sourceId);
        }

        /**
         * Checks whether a custom EPG source exists by id.
         *
         * @param sourceId source id.
         * @return true when the source exists.
         */
        public boolean doesCustomEpgSourceExist(int sourceId) {
            // Gives the same result as doesEpgSourceExist(sourceId, "EPGSOURCESCUSTOM") with the
            // table name written into the query. An error also returns false.
            int count = 0;
            String queryBuilder = "SELECT Count(sourceid) FROM EPGSOURCESCUSTOM WHERE sourceid = ? LIMIT 1;";
            try (Connection connection = getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, sourceId);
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

        /**
         * Checks whether a Boss EPG source exists by id.
         *
         * @param sourceId source id.
         * @return true when the source exists.
         */
        public boolean doesBossEpgSourceExist(int sourceId) {
            // Gives the same result as doesEpgSourceExist(sourceId, "EPGSOURCESBOSS"). A failed
            // query also returns false.
            int count = 0;
            String queryBuilder = "SELECT Count(sourceid) FROM EPGSOURCESBOSS WHERE sourceid = ? LIMIT 1;";
            try (Connection connection = getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, sourceId);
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

        /**
         * Removes an EPG source and its imported channels.
         *
         * @param source source to remove.
         */
        public void removeEpgSource(EpgSource source) {
            String queryBuilder;
            // The check uses the int overload, so it passes when the id is in either source table,
            // whatever the runtime type of source. If it fails, nothing is deleted and the backup
            // flag is not set.
            if (doesEpgSourceExist(source.getSourceid())) {
                // The GUI backup is marked dirty before either delete runs, so it is set even if
                // both deletes later fail.
                markGuiBackupDirty("epg source removed");
                // The imported channel rows for this source id are removed first, each delete on
                // its own connection. An error in this delete goes to errorHandler and does not
                // stop the delete of the source row.
                queryBuilder = "DELETE FROM EPGCHANNELS WHERE sourceid = ?";
                try (Connection connection = getConnection();
                     PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                    preparedStatement.setInt(1, source.getSourceid());
                    preparedStatement.executeUpdate();
                } catch (SQLException e) {
                    errorHandler(e);
                }

                // The table is chosen by runtime type: a custom source is deleted from
                // EPGSOURCESCUSTOM, and any other source from EPGSOURCESBOSS.
                if (source instanceof EpgSourceCustom customSource) {
                    queryBuilder = "DELETE FROM EPGSOURCESCUSTOM WHERE sourceid = ?";
                } else {
                    queryBuilder = "DELETE FROM EPGSOURCESBOSS WHERE sourceid = ?";
                }

                // This second delete has no transaction shared with the channel delete, so the two
                // succeed or fail on their own.
                try (Connection connection = getConnection();
                     PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                    preparedStatement.setInt(1, source.getSourceid());
                    preparedStatement.executeUpdate();
                } catch (SQLException e) {
                    errorHandler(e);
                }
            }
        }

    }
