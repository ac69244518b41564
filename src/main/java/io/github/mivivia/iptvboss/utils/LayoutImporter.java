package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceBoss;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LayoutManager;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.layouts.EpgSourceUsernamePassword;
import io.github.mivivia.iptvboss.panels.dialogs.layouts.ImportSourceResolutionDialog;
import io.github.mivivia.iptvboss.panels.dialogs.layouts.SourceUsernamePassword;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import javafx.application.Platform;

/**
 * Reads a layout export (see LayoutExporter) into the running database. First every exported
 * source is resolved with the user (aligned with an existing source, or imported as a new one with
 * its login filled in); cancelling any source imports nothing. Then the new sources are added
 * under new ids with their categories and channels, taking in the EPG sources these use (the login
 * of a guide link asked for), and the layouts are added under new ids with their groups and
 * channels pointing at the resolved sources.
 */
public class LayoutImporter {

    private final String path;
    /**
     * The exported EPG sources by their exported id, and the ids those taken in so far have here.
     */
    private final HashMap<Integer, EpgSource> exportedEpgSources = new HashMap<>();
    private final HashMap<Integer, Integer> epgSourceIds = new HashMap<>();

    /**
     * @param path the export file without its ".mv.db" suffix
     */
    public LayoutImporter(String path) {
        this.path = path;
    }

    public void importLayouts() {
        File file = new File(path + ".mv.db");
        if (!file.isFile()) {
            throw new IllegalStateException("No layout export at " + file.getAbsolutePath());
        }
        Database export;
        try {
            export = new Database(new File(path).getAbsolutePath(), 2, "layout-import");
        } catch (SQLException e) {
            throw new IllegalStateException("Could not open the layout export " + file.getAbsolutePath(), e);
        }
        try {
            importFrom(export);
        } finally {
            export.closeForFileOperation("layout import");
        }
    }

    private void importFrom(Database export) {
        Database database = IPTVBoss.getDatabase();
        SourceManager sourceManager = IPTVBoss.getSourceManager();
        ArrayList<Layout> layouts = export.getLayouts();
        ArrayList<Source> sources = export.getSources();

        // The sources are resolved first, so that a cancel leaves the database as it was.
        LinkedHashMap<Source, ImportSourceResolutionDialog.Result> resolutions = new LinkedHashMap<>();
        for (Source source : sources) {
            ImportSourceResolutionDialog.Result result = resolveSource(source, new ArrayList<>(sourceManager.getSources()));
            if (result == null || result.isCancelled()) {
                IPTVBoss.getMainLogger().write("Layout import cancelled at source " + source.getName(), LogLevel.INFO);
                return;
            }
            if (result.isImportNew() && hasPlaceholder(source)) {
                askSourceLogin(source);
            }
            resolutions.put(source, result);
        }
        for (EpgSource epgSource : export.getEpgSources()) {
            exportedEpgSources.putIfAbsent(epgSource.getSourceid(), epgSource);
        }

        HashMap<Integer, Integer> sourceIds = new HashMap<>();
        for (Map.Entry<Source, ImportSourceResolutionDialog.Result> entry : resolutions.entrySet()) {
            Source source = entry.getKey();
            if (entry.getValue().isUseExisting()) {
                sourceIds.put(source.getSourceId(), entry.getValue().getExistingSourceId());
                continue;
            }
            Source added = addSource(source, export, database);
            if (added != null) {
                sourceIds.put(source.getSourceId(), added.getSourceId());
                sourceManager.addSource(added, false);
                sourceManager.updateDefaultUser(added);
                if (IPTVBoss.getSourceGUIPane() != null) {
                    IPTVBoss.getSourceGUIPane().updateSourceListView(added);
                }
            }
        }

        LayoutManager layoutManager = IPTVBoss.getLayoutManager();
        HashMap<Integer, Integer> layoutIds = new HashMap<>();
        int nextLayoutId = layoutManager.getNextLayoutId();
        for (Layout layout : layouts) {
            layoutIds.put(layout.getLayoutId(), nextLayoutId++);
        }
        ArrayList<Layout> imported = new ArrayList<>();
        for (Layout layout : layouts) {
            imported.add(addLayout(layout, export, database, layoutManager, layoutIds, sourceIds));
        }
        IPTVBoss.getMainLogger().write("Imported " + imported.size() + " layout(s) and " + sourceIds.size()
                + " source(s) from " + path, LogLevel.INFO);
        if (IPTVBoss.getLayoutsGUIPane() != null) {
            Platform.runLater(() -> IPTVBoss.getLayoutsGUIPane().updateLayoutsListView(imported));
        }
    }

    /**
     * Asks how an exported source is taken in (ImportSourceResolutionDialog).
     */
    ImportSourceResolutionDialog.Result resolveSource(Source source, ArrayList<Source> existingSources) {
        return onFxThread(() -> new ImportSourceResolutionDialog().show(source, existingSources));
    }

    /**
     * Asks for the login a new source still lacks (SourceUsernamePassword).
     */
    void askSourceLogin(Source source) {
        onFxThread(() -> new SourceUsernamePassword(source));
    }

    /**
     * Asks for the login an EPG source's link still lacks (EpgSourceUsernamePassword).
     */
    void askEpgSourceLogin(EpgSource source) {
        onFxThread(() -> new EpgSourceUsernamePassword(source));
    }

    /**
     * The id an exported EPG source id stands for here; a positive id is taken in at its first
     * use (see addEpgSource), and one missing from the export becomes -200 (no EPG).
     */
    private int epgSourceId(int exportedId) {
        if (exportedId <= 0) {
            return exportedId;
        }
        Integer id = epgSourceIds.get(exportedId);
        if (id == null) {
            EpgSource epgSource = exportedEpgSources.get(exportedId);
            id = epgSource == null ? -200 : addEpgSource(epgSource);
            epgSourceIds.put(exportedId, id);
        }
        return id;
    }

    /**
     * The id the exported EPG source has here: a guide of the program maker's service keeps its
     * id; a custom guide (its login asked for first when its link holds placeholders) is the
     * existing one with the same link, or is added under a new id.
     */
    private int addEpgSource(EpgSource epgSource) {
        EpgManager epgManager = IPTVBoss.getEpgManger();
        if (epgSource instanceof EpgSourceBoss) {
            if (epgManager.getSourceById(epgSource.getSourceid()) == null) {
                epgManager.addEpgSource(epgSource, true);
            }
            return epgSource.getSourceid();
        }
        EpgSourceCustom custom = (EpgSourceCustom) epgSource;
        if (hasPlaceholder(custom.getUrl())) {
            askEpgSourceLogin(custom);
        }
        for (EpgSource existing : epgManager.getEpgSources()) {
            if (existing instanceof EpgSourceCustom && Objects.equals(existing.getUrl(), custom.getUrl())) {
                return existing.getSourceid();
            }
        }
        EpgSource added = IPTVBoss.getDatabase().addNewEpgSource(custom.getDisplayName(), custom.getUrl(), "",
                epgManager.getStringEpgComponents(custom.getComponents(EpgSections.TITLE)),
                epgManager.getStringEpgComponents(custom.getComponents(EpgSections.DESCRIPTION)),
                epgManager.getStringEpgComponents(custom.getComponents(EpgSections.TO_REMOVE)),
                epgManager.getEpgSources().size(), true, "", custom.getOffset(), custom.getColor(), custom.getColorDark(),
                custom.getDaysToKeep(), custom.isUseLogoTemplate(), custom.getTemplateLocation(), custom.isSyncLimitsEnabled(),
                custom.getMaximumDailySyncs(), custom.getEarliestSyncTimeHour(), 0, custom.getPreviousHoursToKeep(),
                custom.isKeepCatchupData());
        if (added == null) {
            return -200;
        }
        epgManager.addEpgSource(added, false);
        if (IPTVBoss.getSourceGUIPane() != null) {
            IPTVBoss.getSourceGUIPane().updateEpgListView(added);
        }
        return added.getSourceid();
    }

    /**
     * Adds the exported source under a new id with the login the user gave, then its categories
     * and channels (with the login in the stream links and the EPG sources remapped).
     */
    private Source addSource(Source source, Database export, Database database) {
        String username = Objects.equals(source.getUsername(), LayoutExporter.USERNAME_PLACEHOLDER) ? "" : source.getUsername();
        String password = Objects.equals(source.getPassword(), LayoutExporter.PASSWORD_PLACEHOLDER) ? "" : source.getPassword();
        XCSource xc = source instanceof XCSource xcSource ? xcSource : null;
        boolean useM3uForSeries = xc != null ? xc.useM3uForSeries()
                : source instanceof M3USource m3u && m3u.isUsesPassword();
        Source added = database.addNewSource(source.getName(), source.getType(), username, password, source.getUrl(), null,
                source.syncOnStart(), source.autoDeleteRemoved(), source.getStreamFormat(), source.isAutoEnableNewCategories(),
                source.getDaysToWaitForRemoval(), "", useM3uForSeries, xc != null ? xc.getBatchSize() : 30, 0,
                xc != null ? xc.getExpiry() : "", xc != null ? xc.getMaxConnections() : "", source.getColor(),
                source.getDarkColor(), source.isUsesToken(), source.isIgnoreVod(), source.isIgnoreSeries(), source.getPrefix(),
                source.isUseAsPrefix(), source.isOutputVodToM3u(), source.isOutputSeriesToM3u(),
                xc != null ? xc.getTimezone() : "", source.getCustomSportsChannelNames());
        if (added == null) {
            return null;
        }
        database.createCategoriesTable(added);
        for (ArrayList<Category> categories : export.getCategories(source).values()) {
            for (Category category : categories) {
                database.addNewCategory(remap(category, added.getSourceId(), epgSourceId(category.getDefaultEpgSource())));
            }
        }
        database.createChannelsTable(added);
        for (Channel channel : export.getChannels(source)) {
            channel.setSourceId(added.getSourceId());
            channel.setEpgSourceId(epgSourceId(channel.getEpgSourceId()));
            String url = channel.getChannelUrl(true, null);
            if (url != null) {
                channel.setChannelUrl(url.replace(LayoutExporter.USERNAME_PLACEHOLDER, username)
                        .replace(LayoutExporter.PASSWORD_PLACEHOLDER, password));
            }
            database.addNewChannel(channel);
        }
        return added;
    }

    /**
     * Adds the exported layout under its new id: its groups (a linked group only when the layout
     * it shows is imported too) and the channels of the sources that were taken in.
     */
    private Layout addLayout(Layout exported, Database export, Database database, LayoutManager layoutManager,
                             Map<Integer, Integer> layoutIds, Map<Integer, Integer> sourceIds) {
        int layoutId = layoutIds.get(exported.getLayoutId());
        Layout layout = LayoutExporter.copyOf(exported, layoutId, IPTVBoss.getMainFolder() + "output");
        layout.setOrder(layoutManager.getLayouts().size());
        layout.getNewSourceCategories().clear();
        for (Integer sourceId : exported.getNewSourceCategories()) {
            if (sourceIds.containsKey(sourceId)) {
                layout.getNewSourceCategories().add(sourceIds.get(sourceId));
            }
        }
        layoutManager.addNewLayout(layout);

        for (ArrayList<LayoutGroup> groups : export.getLayoutGroups(exported).values()) {
            for (LayoutGroup group : groups) {
                ArrayList<Category> categories = new ArrayList<>();
                for (Category category : group.getNewChannelCategories()) {
                    if (sourceIds.containsKey(category.getSourceId())) {
                        // Only the sources' own categories take in EPG sources; a group keeps the
                        // default guide of a category when that guide was taken in for it.
                        int defaultEpgSource = category.getDefaultEpgSource();
                        categories.add(remap(category, sourceIds.get(category.getSourceId()), defaultEpgSource <= 0
                                ? defaultEpgSource : epgSourceIds.getOrDefault(defaultEpgSource, -200)));
                    }
                }
                group.setNewChannelCategories(categories);
                LayoutGroup copy;
                if (group instanceof LinkedLayoutGroup link) {
                    Integer linkedLayoutId = layoutIds.get(link.getLinkedLayoutId());
                    if (linkedLayoutId == null) {
                        IPTVBoss.getMainLogger().write("Layout import skips linked group " + group.getName()
                                + ": the layout it shows is not in the export", LogLevel.INFO);
                        continue;
                    }
                    copy = new LinkedLayoutGroup(group.getGroupId(), group.getName(), layoutId, group.getOrder(),
                            group.isEnabled(), categories, group.getType(), group.isAutoChannelEPG(), group.isAutoAdvanceEpg(),
                            group.getEpgid(), linkedLayoutId, link.getLinkedGroupId());
                    copy.setIgnoreEmptyGroupHealth(group.isIgnoreEmptyGroupHealth());
                    copy.setIgnoreMissingEpgMappingHealth(group.isIgnoreMissingEpgMappingHealth());
                    copy.setIgnoreMissingLogosHealth(group.isIgnoreMissingLogosHealth());
                    copy.setStreamPriority(group.getStreamPriority());
                } else {
                    copy = LayoutManager.copyGroup(group, layoutId, group.getGroupId(), group.getOrder(), false);
                }
                database.addNewLayoutGroup(copy);
            }
        }
        for (LayoutChannel channel : export.getLayoutChannels(exported)) {
            Integer sourceId = sourceIds.get(channel.getSourceId());
            if (sourceId == null) {
                continue;
            }
            channel.setLayoutId(layoutId);
            channel.setSourceId(sourceId);
            database.addNewLayoutChannel(channel);
        }
        layout.loadGroups();
        layout.loadChannels();
        layout.assignChannelNumbers();
        return layout;
    }

    /**
     * The category under the given source and default EPG source.
     */
    private static Category remap(Category category, int sourceId, int defaultEpgSource) {
        return new Category(category.getType(), category.getId(), category.getName(), category.getLastSync(),
                category.isIncluded(), category.getCategoryOrder(), sourceId, category.isAutoClearDeletedChannels(),
                category.isIgnoreNameChanges(), defaultEpgSource);
    }

    /**
     * Whether a source still holds a placeholder where its login belongs: in its link, or as the
     * user name of an XC source.
     */
    private static boolean hasPlaceholder(Source source) {
        return hasPlaceholder(source.getUrl())
                || (source instanceof XCSource && LayoutExporter.USERNAME_PLACEHOLDER.equals(source.getUsername()));
    }

    private static boolean hasPlaceholder(String text) {
        return text != null && (text.contains(LayoutExporter.USERNAME_PLACEHOLDER)
                || text.contains(LayoutExporter.PASSWORD_PLACEHOLDER));
    }

    /**
     * Runs a dialog on the JavaFX thread and waits for it; the import itself runs on a worker.
     */
    private static <T> T onFxThread(Supplier<T> dialog) {
        if (Platform.isFxApplicationThread()) {
            return dialog.get();
        }
        FutureTask<T> task = new FutureTask<>(dialog::get);
        Platform.runLater(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Layout import interrupted", e);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Layout import dialog failed", e.getCause());
        }
    }
}
