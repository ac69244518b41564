/*
 * Reads and writes EPG source records through JDBC prepared statements on connections from
 * getConnection, and renumbers a source's id in every table that refers to it. Sources are stored
 * in two tables, EPGSOURCESCUSTOM and EPGSOURCESBOSS, and each row becomes an EpgSourceCustom or
 * an EpgSourceBoss; the combined EPGSOURCES table holds both kinds with a custom flag and is read
 * by getOldEpgSources. Each query opens and closes its own connection. An SQLException is handed
 * to errorHandler, and the method then carries on and returns whatever it has built, or null.
 * updateEpgSource and the dispatching addNewEpgSource call markGuiBackupDirty before any write.
 */
package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceBoss;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.Utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class Database {
    /**
     * One ObjectMapper serves every read, turning the langs column, a JSON array of strings, into
     * an ArrayList<String>.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Moves every reference to an EPG source from oldId to the id already set on source, in three
     * stages: the sourceid column of EPGCHANNELS, the source's own row in the table that matches
     * its runtime class, then the epgid column of each per-Source CHANNELS table. For example,
     * oldId 5 with source.getSourceid() 12 turns every matching 5 into 12; if both ids are equal,
     * each UPDATE matches rows but changes nothing.
     */
    public void updateEpgSource(int oldId, EpgSource source) {
        // The existence check guards the whole change, so an unknown oldId leaves the backup flag
        // and every table untouched.
        if (doesEpgSourceExist(oldId)) {
            markGuiBackupDirty("epg source updated");
            String queryBuilder = "UPDATE EPGCHANNELS SET sourceid = ? WHERE sourceid = ?;";

            // Each stage uses its own connection, so an SQLException here goes to errorHandler and
            // the later stages still run, which can leave some tables on the new id and others
            // still on the old one.
            try (Connection connection = getConnection();
                    PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

                preparedStatement.setInt(1, source.getSourceid());
                preparedStatement.setInt(2, oldId);

                preparedStatement.executeUpdate();

            } catch (SQLException e) {
                errorHandler(e);
            }

            // The table is chosen by instanceof: any EpgSource that is not an EpgSourceCustom is
            // written to EPGSOURCESBOSS, so the object passed in must be of the same kind as the
            // row stored under oldId.
            if (source instanceof EpgSourceCustom) {
                queryBuilder = "UPDATE EPGSOURCESCUSTOM SET sourceid = ? WHERE sourceid = ?;";
            } else {
                queryBuilder = "UPDATE EPGSOURCESBOSS SET sourceid = ? WHERE sourceid = ?;";
            }
            try (Connection connection = getConnection();
                    PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

                preparedStatement.setInt(1, source.getSourceid());
                preparedStatement.setInt(2, oldId);
                preparedStatement.executeUpdate();

            } catch (SQLException e) {
                errorHandler(e);
            }

            // Channel tables are named CHANNELS followed by a Source id, so the name is joined
            // into the SQL text; a JDBC placeholder can stand only for a value, not a table name.
            // With sources 1 and 3, the loop updates CHANNELS1 and then CHANNELS3.
            ArrayList<Source> sources = getSources();
            for (Source sourceNum : sources) {
                queryBuilder = "UPDATE CHANNELS" + sourceNum.getSourceId() + " SET epgid = ? WHERE epgid = ?;";

                // A failure on one channel table is passed to errorHandler and the loop moves on
                // to the next table.
                try (Connection connection = getConnection();
                        PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

                    preparedStatement.setInt(1, source.getSourceid());
                    preparedStatement.setInt(2, oldId);
                    preparedStatement.executeUpdate();

                } catch (SQLException e) {
                    errorHandler(e);
                }
            }
        }
    }

    /**
     * Reads the combined EPGSOURCES table, where a custom column tells the two kinds apart. It
     * returns an empty list without querying when oldEpgSourceTableExists reports that the table
     * is absent.
     */
    public ArrayList<EpgSource> getOldEpgSources() {
        if (!oldEpgSourceTableExists()) {
            return new ArrayList<>();
        }
        ArrayList<EpgSource> sources = new ArrayList<>();
        String queryBuilder = "SELECT * FROM EPGSOURCES ;";

        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
                ResultSet resultSet = preparedStatement.executeQuery();) {

            // Column positions are looked up once by name before the loop, so a missing column
            // throws SQLException here and the method returns an empty list.
            int sourceIdCol = resultSet.findColumn("sourceid");
            int urlColumn = resultSet.findColumn("url");
            int last_syncColumn = resultSet.findColumn("last_sync");
            int titleColumn = resultSet.findColumn("title");
            int descriptionColumn = resultSet.findColumn("description");
            int to_removeColumn = resultSet.findColumn("to_remove");
            int epgorderColumn = resultSet.findColumn("epgorder");
            int customColumn = resultSet.findColumn("custom");
            int nameColumn = resultSet.findColumn("list_Name");
            int offsetColumn = resultSet.findColumn("offsetamount");
            int colorColumn = resultSet.findColumn("color");
            int colorDarkColumn = resultSet.findColumn("colordark");
            int daysColumn = resultSet.findColumn("daystokeep");
            int langsColumn = resultSet.findColumn("langs");
            int preferedLangColumn = resultSet.findColumn("preferedlang");
            int useTemplateLogoColumn = resultSet.findColumn("usetemplatelogo");
            int templateLocationColumn = resultSet.findColumn("templatelocation");

            while (resultSet.next()) {
                String name = resultSet.getString(nameColumn);
                int sourceId = resultSet.getInt(sourceIdCol);
                String url = resultSet.getString(urlColumn);
                String lastsync = resultSet.getString(last_syncColumn);
                // Title, description and to_remove are stored as text and turned into EpgComponent
                // lists by the EpgManger from IPTVBoss.
                ArrayList<EpgComponent> title = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(to_removeColumn));
                int order = resultSet.getInt(epgorderColumn);
                boolean custom = resultSet.getBoolean(customColumn);
                String color = resultSet.getString(colorColumn);
                String colorDark = resultSet.getString(colorDarkColumn);
                int daysToKeep = resultSet.getInt(daysColumn);
                int lastOutputIndex = resultSet.findColumn("last_output");
                String lastOutput = resultSet.getString(lastOutputIndex);
                double offset = resultSet.getDouble(offsetColumn);
                String langsString = resultSet.getString(langsColumn);
                ArrayList<String> langs;
                // A null langs value makes Jackson's readValue throw IllegalArgumentException,
                // which falls back to an empty list. Text that is not a JSON string array throws
                // JsonProcessingException instead; that escapes the loop, so the later rows are
                // skipped and the sources built so far are returned.
                try {
                    langs = mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                } catch (IllegalArgumentException e) {
                    langs = new ArrayList<String>();
                }
                String preferedLang = resultSet.getString(preferedLangColumn);
                // A null preferred language becomes an empty string, so the built source never
                // holds null there.
                if (preferedLang == null)
                    preferedLang = "";
                boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                String templateLocation = resultSet.getString(templateLocationColumn);

                EpgSource source ;
                // The row's custom flag picks the class, and settings not read from this table get
                // fixed values. For an EpgSourceBoss, the last two arguments sit where
                // getEpgSources passes previousHours and includeCatchup, so such a source gets 24
                // and true.
                if (custom) {
                    source=new EpgSourceCustom(sourceId, name, url, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation,1,8,0,24,true);
                } else {
                    source=new EpgSourceBoss(sourceId, name, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation,24,true);
                }
                // applyEpgSourceSyncMetadata receives the open result set positioned on this row,
                // so it must run before next() is called again.
                applyEpgSourceSyncMetadata(resultSet, source);
                sources.add(source);
                // Each built source is also passed, one call per row, to the single-argument
                // updateEpgSource while this result set is still open.
                updateEpgSource(source);
            }
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }

        // The list is returned even after an error and holds whatever rows were built before the
        // failure.
        return sources;
    }

    /**
     * Loads every source from the two tables, custom rows first and then Boss rows, and the
     * returned list keeps that order. The two reads are independent: if the first fails,
     * errorHandler gets the exception and the Boss rows are still loaded.
     */
    public ArrayList<EpgSource> getEpgSources() {
        ArrayList<EpgSource> epgSources = new ArrayList<>();
        String queryBuilder = "SELECT * FROM EPGSOURCESCUSTOM ;";

        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
                ResultSet resultSet = preparedStatement.executeQuery();) {

            // Custom rows carry the sync-limit columns maxsyncs, hourstart, synccount,
            // previousHours and includeCatchup on top of the fields they share with the Boss
            // table.
            int sourceIdCol = resultSet.findColumn("sourceid");
            int urlColumn = resultSet.findColumn("url");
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
            int maxSyncsColumn = resultSet.findColumn("maxsyncs");
            int hourStartColumn = resultSet.findColumn("hourstart");
            int syncCountColumn = resultSet.findColumn("synccount");
            int previousHoursColumn = resultSet.findColumn("previousHours");
            int includeCatchupColumn = resultSet.findColumn("includeCatchup");

            while (resultSet.next()) {
                String name = resultSet.getString(nameColumn);
                int sourceId = resultSet.getInt(sourceIdCol);
                String url = resultSet.getString(urlColumn);
                String lastsync = resultSet.getString(last_syncColumn);
                ArrayList<EpgComponent> title = Utils.stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = Utils.stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = Utils.stringToEpgComponents(resultSet.getString(to_removeColumn));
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
                    // This uses the same fallback as getOldEpgSources: a null langs value yields
                    // an empty list, while malformed JSON ends this table's loop and drops its
                    // remaining rows.
                    langs = mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                } catch (IllegalArgumentException e) {
                    langs = new ArrayList<String>();
                }
                String preferedLang = resultSet.getString(preferedLangColumn);
                if (preferedLang == null)
                    preferedLang = "";
                boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                String templateLocation = resultSet.getString(templateLocationColumn);

                int maxSyncs = resultSet.getInt(maxSyncsColumn);
                // syncLimitsEnabled is read by name through getBooleanOrDefault with true as the
                // fallback, not through an index found before the loop like the other columns.
                boolean syncLimitsEnabled = getBooleanOrDefault(resultSet, "syncLimitsEnabled", true);
                int hourStart = resultSet.getInt(hourStartColumn);
                int syncCount = resultSet.getInt(syncCountColumn);
                int previousHours = resultSet.getInt(previousHoursColumn);
                // JDBC getInt and getBoolean return 0 and false for SQL NULL, so an empty
                // hourstart or includeCatchup reads as 0 or false.
                boolean includeCatchup = resultSet.getBoolean(includeCatchupColumn);

                EpgSource source ;
                // The constructor takes syncLimitsEnabled just before maxSyncs. autoLoadPrograms
                // is set afterwards through its setter and also falls back to true through
                // getBooleanOrDefault.
                source = new EpgSourceCustom(sourceId, name, url, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation, syncLimitsEnabled, maxSyncs,hourStart,syncCount,previousHours,includeCatchup);
                ((EpgSourceCustom) source).setAutoLoadPrograms(getBooleanOrDefault(resultSet, "autoLoadPrograms", true));

                applyEpgSourceSyncMetadata(resultSet, source);
                epgSources.add(source);
            }
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }

        // The second pass reads EPGSOURCESBOSS into the same list. These rows have no url or
        // sync-limit columns, so the Boss constructor takes neither.
        queryBuilder = "SELECT * FROM EPGSOURCESBOSS ;";

        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
                ResultSet resultSet = preparedStatement.executeQuery();) {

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

            while (resultSet.next()) {
                String name = resultSet.getString(nameColumn);
                int sourceId = resultSet.getInt(sourceIdCol);
                String lastsync = resultSet.getString(last_syncColumn);
                ArrayList<EpgComponent> title = Utils.stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = Utils.stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = Utils.stringToEpgComponents(resultSet.getString(to_removeColumn));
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
                    langs = mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                } catch (IllegalArgumentException e) {
                    langs = new ArrayList<String>();
                }
                String preferedLang = resultSet.getString(preferedLangColumn);
                if (preferedLang == null)
                    preferedLang = "";
                boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                String templateLocation = resultSet.getString(templateLocationColumn);
                int previousHours = resultSet.getInt(previousHoursColumn);
                boolean includeCatchup = resultSet.getBoolean(includeCatchupColumn);

                EpgSource source;
                source = new EpgSourceBoss(sourceId, name, lastsync, title, description, toRemove, order, lastOutput,
                        offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation, previousHours, includeCatchup);

                // Metadata is applied while the cursor still sits on this row, just as in the
                // custom pass.
                applyEpgSourceSyncMetadata(resultSet, source);
                epgSources.add(source);
            }
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }

        // A failure in either table only leaves out that table's remaining rows; the other table's
        // sources are still returned.
        return epgSources;
    }

    /**
     * Reloads every source from both tables on each call and returns the first whose id equals
     * epgSourceId, or null when none does. Custom sources come first in the list, so if a custom
     * row and a Boss row share id 7, the EpgSourceCustom is returned.
     */
    public EpgSource getEpgSource(int epgSourceId) {
        ArrayList<EpgSource> epgSources = getEpgSources();

        for (EpgSource source : epgSources) {
            if (source.getSourceid() == epgSourceId)
                return source;
        }

        return null;
    }

    /**
     * Delegates to the overload below with syncLimitsEnabled fixed to true.
     */
    public EpgSource addNewEpgSource(String name, String url, String last_sync, String title,
                                     String description, String to_remove, int epgorder, boolean custom, String last_output, double offsetamount, String color, String colorDark, int daystokeep, boolean useLogoTemplate, String templateLocation, int maxSyncs, int hourStart, int syncCount, int previousHoursToKeep, boolean includeCatchup) {
        return addNewEpgSource(name, url, last_sync, title, description, to_remove, epgorder, custom, last_output,
                offsetamount, color, colorDark, daystokeep, useLogoTemplate, templateLocation, true, maxSyncs, hourStart, syncCount, previousHoursToKeep, includeCatchup);
    }

    /**
     * Marks the GUI backup dirty, then dispatches on custom. The Boss branch drops url,
     * syncLimitsEnabled, maxSyncs, hourStart and syncCount, since addNewBossEpgSource is called
     * without them. The custom branch returns null when its insert fails.
     */
    public EpgSource addNewEpgSource(String name, String url, String last_sync, String title,
                                     String description, String to_remove, int epgorder, boolean custom, String last_output, double offsetamount, String color, String colorDark, int daystokeep, boolean useLogoTemplate, String templateLocation, boolean syncLimitsEnabled, int maxSyncs, int hourStart, int syncCount, int previousHoursToKeep, boolean includeCatchup) {
        markGuiBackupDirty("epg source added");
        if (custom) {
            return addNewCustomEpgSource(name, url, last_sync, title, description, to_remove, epgorder, last_output,
                    offsetamount, color, colorDark, daystokeep, useLogoTemplate, templateLocation, syncLimitsEnabled, maxSyncs, hourStart, syncCount, previousHoursToKeep, includeCatchup);
        } else {
            return addNewBossEpgSource(name, last_sync, title, description, to_remove, epgorder, last_output,
                    offsetamount, color, colorDark, daystokeep, useLogoTemplate, templateLocation, previousHoursToKeep, includeCatchup);
        }
    }

    /**
     * Delegates to the full overload with syncLimitsEnabled passed as true.
     */
    public EpgSourceCustom addNewCustomEpgSource(String name, String url, String last_sync, String title,
                                                 String description, String to_remove, int epgorder, String last_output, double offsetamount, String color, String colorDark, int daystokeep, boolean useLogoTemplate, String templateLocation, int maxSyncs, int hourStart, int syncCount, int previousHoursToKeep, boolean keepCatchupData) {
        return addNewCustomEpgSource(name, url, last_sync, title, description, to_remove, epgorder, last_output,
                offsetamount, color, colorDark, daystokeep, useLogoTemplate, templateLocation, true, maxSyncs, hourStart, syncCount, previousHoursToKeep, keepCatchupData);
    }

    /**
     * Inserts one EPGSOURCESCUSTOM row and returns an EpgSourceCustom that carries the id the
     * database generated. It does not call markGuiBackupDirty itself; that happens when it is
     * reached through addNewEpgSource. The returned object gets an empty langs list and an empty
     * preferred language, because neither is an argument or an inserted column.
     */
    public EpgSourceCustom addNewCustomEpgSource(String name, String url, String last_sync, String title,
                                                 String description, String to_remove, int epgorder, String last_output, double offsetamount, String color, String colorDark, int daystokeep, boolean useLogoTemplate, String templateLocation, boolean syncLimitsEnabled, int maxSyncs, int hourStart, int syncCount, int previousHoursToKeep, boolean keepCatchupData) {

        // The column list and the parameter indexes below must stay in step: 20 columns and 20
        // placeholders, with index 1 as list_name and index 20 as includeCatchup.
        String queryBuilder = "INSERT INTO EPGSOURCESCUSTOM (list_name, url, last_sync, title, description, to_remove, epgorder, last_output, offsetamount, color, colordark, daystokeep, usetemplatelogo, templatelocation, syncLimitsEnabled, maxsyncs, hourstart, synccount, previousHours, includeCatchup)"
                + " VALUES (";

        queryBuilder += "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // The plain Statement is opened on the same connection as the insert, because
        // LAST_INSERT_ID() reports the id generated on the current connection; a new connection
        // would not see this insert.
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
                Statement statement = connection.createStatement();) {

            preparedStatement.setString(1, name);
            preparedStatement.setString(2, url);
            preparedStatement.setString(3, last_sync);
            preparedStatement.setString(4, title);
            preparedStatement.setString(5, description);
            preparedStatement.setString(6, to_remove);
            preparedStatement.setInt(7, epgorder);
            preparedStatement.setString(8, last_output);
            preparedStatement.setDouble(9, offsetamount);
            preparedStatement.setString(10, color);
            preparedStatement.setString(11, colorDark);
            preparedStatement.setInt(12, daystokeep);
            preparedStatement.setBoolean(13, useLogoTemplate);
            preparedStatement.setString(14, templateLocation);
            preparedStatement.setBoolean(15, syncLimitsEnabled);
            preparedStatement.setInt(16,maxSyncs);
            preparedStatement.setInt(17,hourStart);
            preparedStatement.setInt(18,syncCount);
            preparedStatement.setInt(19,previousHoursToKeep);
            preparedStatement.setBoolean(20, keepCatchupData);
            preparedStatement.executeUpdate();

            try (ResultSet rs = statement.executeQuery("SELECT LAST_INSERT_ID()")) {
                // If no row comes back, or either query fails, control falls through to return
                // null, so callers must handle a null source.
                if (rs.next()) {
                    // The returned object holds components parsed from the same strings that were
                    // just stored.
                    ArrayList<EpgComponent> titles = IPTVBoss.getEpgManger().stringToEpgComponents(title);
                    ArrayList<EpgComponent> descriptions = IPTVBoss.getEpgManger().stringToEpgComponents(description);
                    ArrayList<EpgComponent> toRemoves = IPTVBoss.getEpgManger().stringToEpgComponents(to_remove);
                    return new EpgSourceCustom(rs.getInt(1), name, url, last_sync, titles, descriptions, toRemoves,
                            epgorder, last_output, offsetamount, color, colorDark, daystokeep, new ArrayList<String>(), "", useLogoTemplate, templateLocation, syncLimitsEnabled, maxSyncs, hourStart,syncCount,previousHoursToKeep, keepCatchupData);
                }
            } catch (SQLException e) {
                errorHandler(e);
            }

        } catch (SQLException e) {
            errorHandler(e);
        }
        // Reached after any SQL failure or an empty id query, so null means no usable source was
        // created.
        return null;
    }

}
