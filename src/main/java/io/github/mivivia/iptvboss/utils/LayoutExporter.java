package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Writes layouts into a portable database, Layout_Exports/NAME.mv.db under the main folder: the
 * layouts with their groups and channels, the sources their channels come from (with their
 * categories and channels) and the EPG sources those channels and categories use. Logins are
 * replaced by placeholders (the same ones Database.addNewSource puts into a stripped source), and
 * the layouts lose their cloud links, users and output folder; LayoutImporter reads the file back.
 */
public class LayoutExporter {

    /**
     * Stand-ins for a user name and a password in an export; the import dialogs replace them.
     */
    static final String USERNAME_PLACEHOLDER = "abc123xyz";
    static final String PASSWORD_PLACEHOLDER = "efd345uvw";

    private final String name;
    private final ArrayList<Layout> layouts;

    public LayoutExporter(String name, ArrayList<Layout> layouts) {
        this.name = name;
        this.layouts = layouts;
    }

    /**
     * Writes the export file; an existing file of the name is added to, so callers delete it
     * first.
     */
    public void exportLayouts() {
        File folder = new File(IPTVBoss.getMainFolder() + "Layout_Exports");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IllegalStateException("Could not create " + folder.getAbsolutePath());
        }
        Database database = IPTVBoss.getDatabase();
        Database export;
        try {
            export = new Database(new File(folder, name).getAbsolutePath(), 2, "layout-export");
        } catch (SQLException e) {
            throw new IllegalStateException("Could not create the layout export " + name, e);
        }
        try {
            export.createSourcesTable();
            export.createLayoutsTable();
            export.createCustomEpgSourcesTable();
            export.createBossEpgSourcesTable();

            TreeSet<Integer> sourceIds = new TreeSet<>();
            for (Layout layout : layouts) {
                Layout portable = copyOf(layout, layout.getLayoutId(), "");
                export.addNewLayout(portable);
                export.createLayoutChannelsTable(portable);
                export.createLayoutGroupsTable(portable);
                for (LayoutGroup group : layout.getLayoutGroups()) {
                    export.addNewLayoutGroup(group);
                }
                for (LayoutChannel channel : layout.getChannels(SelectionType.TOTAL, null)) {
                    export.addNewLayoutChannel(channel);
                    sourceIds.add(channel.getSourceId());
                }
            }

            ArrayList<Source> exportedSources = new ArrayList<>();
            TreeSet<Integer> epgSourceIds = new TreeSet<>();
            for (Integer sourceId : sourceIds) {
                Source source = IPTVBoss.getSourceManager().getSource(sourceId);
                if (source == null) {
                    continue;
                }
                exportedSources.add(source);
                export.addNewSource(source, true);
                export.createCategoriesTable(source);
                for (ArrayList<Category> categories : database.getCategories(source).values()) {
                    for (Category category : categories) {
                        export.addNewCategory(category);
                        if (category.getDefaultEpgSource() > 0) {
                            epgSourceIds.add(category.getDefaultEpgSource());
                        }
                    }
                }
                export.createChannelsTable(source);
                for (Channel channel : database.getChannels(source)) {
                    channel.setChannelUrl(stripLogin(channel.getChannelUrl(true, null), source));
                    export.addNewChannel(channel);
                    if (channel.getEpgSourceId() > 0) {
                        epgSourceIds.add(channel.getEpgSourceId());
                    }
                }
            }

            Map<Integer, EpgSource> epgSources = new TreeMap<>();
            for (EpgSource epgSource : database.getEpgSources()) {
                epgSources.putIfAbsent(epgSource.getSourceid(), epgSource);
            }
            for (Integer epgSourceId : epgSourceIds) {
                EpgSource epgSource = epgSources.get(epgSourceId);
                if (epgSource == null) {
                    continue;
                }
                if (epgSource instanceof EpgSourceCustom && epgSource.getUrl() != null) {
                    String url = epgSource.getUrl();
                    for (Source source : exportedSources) {
                        url = stripLogin(url, source);
                    }
                    epgSource.setUrl(url);
                }
                export.addNewEpgSource(epgSource);
            }
            IPTVBoss.getMainLogger().write("Exported " + layouts.size() + " layout(s) with " + exportedSources.size()
                    + " source(s) to " + folder.getAbsolutePath() + File.separator + name + ".mv.db", LogLevel.INFO);
        } finally {
            export.closeForFileOperation("layout export");
        }
    }

    /**
     * A copy of the layout's settings under the given id and output folder, without cloud links
     * and users (which belong to the installation it comes from).
     */
    static Layout copyOf(Layout source, int layoutId, String outputDirectory) {
        Layout copy = new Layout(layoutId, source.getName(), source.isCloudSyncEnabled(), source.isUploadRawEPG(),
                source.isUploadZippedEPG(), source.getM3uFileName(), source.getEpgFileName(), source.getCloudFolder(),
                "", "", "", "", "", "", source.isEnabled(), source.getOrder(), outputDirectory, false, new ArrayList<>(),
                source.isOutputLayoutEpg(), source.getStartingChannelNumber(), new ArrayList<>(source.getNewSourceCategories()),
                new ArrayList<>(source.getM3uOutputTags()), source.isPreferGzippedEpgInM3u(), source.isM3UEnabled(),
                source.isXCEnabled(), source.getDaysToKeep(), source.isEpgOverride(),
                new ArrayList<>(source.getComponents(EpgSections.TITLE)),
                new ArrayList<>(source.getComponents(EpgSections.DESCRIPTION)),
                new ArrayList<>(source.getComponents(EpgSections.TO_REMOVE)));
        copy.setCleanupEmptyGroupsOnSync(source.isCleanupEmptyGroupsOnSync());
        copy.setBossOutputEnabled(source.isBossOutputEnabled());
        copy.setStreamPriority(source.getStreamPriority());
        return copy;
    }

    /**
     * The text with the source's login replaced by the placeholders, where it stands as a path
     * pair ("/user/pass/", as in stream links) or as username= and password= values; unchanged
     * when the source has no full login.
     */
    static String stripLogin(String text, Source source) {
        String username = source.getUsername();
        String password = source.getPassword();
        if (text == null || username == null || username.isEmpty() || password == null || password.isEmpty()) {
            return text;
        }
        return text.replace("/" + username + "/" + password + "/", "/" + USERNAME_PLACEHOLDER + "/" + PASSWORD_PLACEHOLDER + "/")
                .replace("username=" + username, "username=" + USERNAME_PLACEHOLDER)
                .replace("password=" + password, "password=" + PASSWORD_PLACEHOLDER);
    }
}
