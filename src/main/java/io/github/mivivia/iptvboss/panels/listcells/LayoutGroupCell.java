/*
 * Renders the Layout Editor's group rows and routes each drop according to where its drag came
 * from. accepts classifies the gesture source: the group list itself means reordering, the
 * editor's channel list means moving channels, and anything else must carry one of six import
 * formats. drop checks the kinds again in its own order and handles the first one that matches.
 * Imports read their options from the import dialog's scenes at drop time and run through
 * ProgressWait. Each records LayoutBatchEvents, and the editor's channel list is then reloaded on
 * the FX thread. itemsOf is shared with LayoutChannelCell to unpack dropped lists.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.panels.LayoutEditorGUI;
import io.github.mivivia.iptvboss.panels.dialogs.ImportDialog;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.transformation.TransformationList;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

/**
 * A row of the Layout Editor's group list. It shows the group's name (marked when linked to a
 * group of another layout, dimmed while disabled, with the health checks it ignores as tooltip)
 * and takes these drops:
 * <ul>
 * <li>rows of the group list itself: the groups are reordered and the new order saved;</li>
 * <li>rows of the channel list: the selected channels move into this group;</li>
 * <li>channels from the import dialog: they are added at the end of this group (for a linked
 * group, of the group it links to, after the user confirms);</li>
 * <li>sources, categories, layouts and layout groups from the import dialog: their groups are
 * added to the layout, sources and categories from this group's position on.</li>
 * </ul>
 */
public class LayoutGroupCell extends ListCell<LayoutGroup> {

    /**
     * GROUPS is used only for drags within this list. CHANNELS has the same name as
     * LayoutChannelCell's format, so rows dragged from the channel list are recognised here.
     */
    private static final DataFormat GROUPS = DataFormat.lookupMimeType("LayoutGroups");
    private static final DataFormat CHANNELS = DataFormat.lookupMimeType("LayoutChannels");
    private static final DataFormat SOURCE_IMPORTS = DataFormat.lookupMimeType("SourceImports");
    private static final DataFormat CATEGORY_IMPORTS = DataFormat.lookupMimeType("CategoryImports");
    private static final DataFormat LAYOUT_IMPORTS = DataFormat.lookupMimeType("LayoutImports");
    private static final DataFormat LAYOUT_GROUP_IMPORTS = DataFormat.lookupMimeType("LayoutGroupImports");
    private static final DataFormat CHANNEL_IMPORTS = DataFormat.lookupMimeType("ChannelImports");
    private static final DataFormat LAYOUT_CHANNEL_IMPORTS = DataFormat.lookupMimeType("LayoutChannelImports");

    public LayoutGroupCell() {
        // Reordering is the only drag that can start from a group row.
        setOnDragDetected(event -> {
            if (isEmpty() || getItem() == null || !canReorder()) {
                return;
            }
            Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
            javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
            // The indices are a snapshot for the dragboard; the drop reads the selection from the
            // list view instead.
            content.put(GROUPS, new ArrayList<>(getListView().getSelectionModel().getSelectedIndices()));
            dragboard.setContent(content);
            event.consume();
        });
        setOnDragOver(event -> {
            if (accepts(event)) {
                event.acceptTransferModes(TransferMode.MOVE);
                event.consume();
            }
        });
        setOnDragEntered(event -> {
            if (accepts(event)) {
                setOpacity(0.3);
            }
        });
        setOnDragExited(event -> setOpacity(1));
        setOnDragDropped(event -> {
            if (!accepts(event)) {
                return;
            }
            event.setDropCompleted(drop(event.getDragboard(), event.getGestureSource()));
            event.consume();
        });
    }

    @Override
    protected void updateItem(LayoutGroup item, boolean empty) {
        super.updateItem(item, empty);
        // Cells are reused, so text, style and tooltip are all cleared for empty rows.
        if (empty || item == null) {
            setText(null);
            setStyle(null);
            setTooltip(null);
            return;
        }
        setText((item instanceof LinkedLayoutGroup ? "🔗 " : "") + item.getName());
        if (!item.isEnabled()) {
            // The disabled colour comes from the configuration for the current theme.
            setStyle("-fx-text-fill: " + IPTVBoss.getConfig().getDisabledChannelColor(IPTVBoss.getTheme()) + ";");
        } else {
            setStyle(null);
        }
        ArrayList<String> ignored = new ArrayList<>();
        if (item.isIgnoreEmptyGroupHealth()) {
            ignored.add("empty group");
        }
        if (item.isIgnoreMissingEpgMappingHealth()) {
            ignored.add("missing EPG mapping");
        }
        if (item.isIgnoreMissingLogosHealth()) {
            ignored.add("missing logos");
        }
        // For example, a group that ignores the empty-group and missing-logo checks gets the
        // tooltip "Health checks ignored: empty group, missing logos"; a group that ignores none
        // gets no tooltip.
        setTooltip(ignored.isEmpty() ? null : new Tooltip("Health checks ignored: " + String.join(", ", ignored)));
    }

    private static LayoutEditorGUI editor() {
        return IPTVBoss.getLayoutsEditorPane();
    }

    /**
     * Groups can be dragged into a new order only while the list shows all of them, not a search
     * result.
     */
    private boolean canReorder() {
        // The test is on the list's class only. A FilteredList or SortedList given to the view is
        // a TransformationList and turns reordering off, whatever it currently holds.
        return !(getListView().getItems() instanceof TransformationList);
    }

    private boolean accepts(DragEvent event) {
        Dragboard dragboard = event.getDragboard();
        Object gestureSource = event.getGestureSource();
        // This test comes before the empty-row test, so groups dropped on an empty row below the
        // last group are moved to the end.
        if (DragReorder.isOwnDrag(this, gestureSource)) {
            return dragboard.hasContent(GROUPS) && canReorder();
        }
        // Every other kind of drop needs a real group row.
        if (isEmpty() || getItem() == null) {
            return false;
        }
        // A drag from the channel list is judged only here and never falls through to the import
        // checks, even when it carries import content.
        if (gestureSource instanceof ListCell<?> cell && cell.getListView() == editor().getChannelList()) {
            // Channels of the editor move into a plain group other than the one they are in.
            return dragboard.hasContent(CHANNELS) && !(getItem() instanceof LinkedLayoutGroup)
                    && editor().canMoveSelectedChannelsToGroup()
                    && !editor().getGroupsList().getSelectionModel().getSelectedItems().contains(getItem());
        }
        // Any other source is accepted on the content type alone; linked and disabled groups take
        // these drops too.
        return dragboard.hasContent(CHANNEL_IMPORTS) || dragboard.hasContent(LAYOUT_CHANNEL_IMPORTS)
                || dragboard.hasContent(SOURCE_IMPORTS) || dragboard.hasContent(CATEGORY_IMPORTS)
                || dragboard.hasContent(LAYOUT_IMPORTS) || dragboard.hasContent(LAYOUT_GROUP_IMPORTS);
    }

    /**
     * Only the first matching kind of content is handled. Returns whether anything was taken.
     */
    private boolean drop(Dragboard dragboard, Object gestureSource) {
        // target is null only for an empty row, which only the reorder path can reach.
        LayoutGroup target = getItem();
        if (DragReorder.isOwnDrag(this, gestureSource)) {
            List<LayoutGroup> moved = DragReorder.move(getListView(), isEmpty() ? null : target);
            if (!moved.isEmpty()) {
                // The moved groups are copied into a new ArrayList before they are saved.
                editor().saveGroupsOrder(new ArrayList<>(moved));
            }
            return !moved.isEmpty();
        }
        if (dragboard.hasContent(CHANNELS)) {
            // This moves the editor's selected channels; the indices on the dragboard are not
            // used.
            editor().moveSelectedChannelsToGroup(target);
            return true;
        }
        // Every import below needs a selected layout; without one the drop is reported as not
        // completed.
        Layout layout = editor().getSelectedLayout().getSelectionModel().getSelectedItem();
        if (layout == null) {
            return false;
        }
        ImportDialog importDialog = IPTVBoss.getBossMenuBar().getImportChannelDialog();
        if (dragboard.hasContent(CHANNEL_IMPORTS) || dragboard.hasContent(LAYOUT_CHANNEL_IMPORTS)) {
            // Channel imports use their own layout and group lookup in dropChannels rather than
            // the layout checked above.
            return dropChannels(dragboard, target, importDialog);
        }
        if (dragboard.hasContent(SOURCE_IMPORTS)) {
            List<Source> sources = itemsOf(dragboard.getContent(SOURCE_IMPORTS), Source.class);
            var scene = importDialog.getImporrtFromSourceScene();
            boolean link = scene.isLinkNewChannels();
            boolean dontAllowCopies = scene.dontAllowCopies();
            boolean alphabetizeGroups = scene.alphabetizeGroups();
            boolean alphabetize = scene.alphabetize();
            // The target's order is read once, so every source in the loop is given the same
            // starting index.
            int index = target.getOrder();
            runImport(scene.getStackPane(), () -> {
                for (Source source : sources) {
                    ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addSourceToLayout(source, layout, link,
                            dontAllowCopies, index, alphabetizeGroups, alphabetize);
                    // One LayoutBatchEvent is recorded per source, so each source's changes form
                    // their own batch.
                    IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), layout.getLayoutId()));
                }
            }, "layoutEditor.importingSources", "errors.importingSourceError");
            return true;
        }
        if (dragboard.hasContent(CATEGORY_IMPORTS)) {
            List<Category> categories = itemsOf(dragboard.getContent(CATEGORY_IMPORTS), Category.class);
            var scene = importDialog.getImporrtFromSourceScene();
            boolean link = scene.isLinkNewChannels();
            boolean dontAllowCopies = scene.dontAllowCopies();
            boolean alphabetizeGroups = scene.alphabetizeGroups();
            boolean alphabetize = scene.alphabetize();
            int index = target.getOrder();
            runImport(scene.getStackPane(), () -> {
                ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addGroupsToLayout(categories, layout, link,
                        dontAllowCopies, index, alphabetizeGroups, alphabetize);
                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), layout.getLayoutId()));
            }, "layoutEditor.importingCategories", "errors.importingCategoryError");
            return true;
        }
        // Layout and layout group imports share one set of options from the layout scene. No index
        // is passed, so the target's position does not affect them.
        var scene = importDialog.getImportFromLayoutScene();
        boolean linked = scene.isLinkedLayout();
        boolean dontAllowCopies = scene.dontAllowCopies();
        boolean alphabetizeGroups = scene.alphabetizeGroups();
        boolean alphabetize = scene.alphabetize();
        if (dragboard.hasContent(LAYOUT_IMPORTS)) {
            List<Layout> layouts = itemsOf(dragboard.getContent(LAYOUT_IMPORTS), Layout.class);
            runImport(scene.getStackPane(), () -> {
                for (Layout source : layouts) {
                    ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutToLayout(source, layout, linked,
                            dontAllowCopies, alphabetizeGroups, alphabetize);
                    IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), layout.getLayoutId()));
                }
            }, "layoutEditor.importingLayouts", "errors.importingLayoutError");
            return true;
        }
        // The last remaining accepted kind is layout group imports, since every other kind
        // returned above.
        List<LayoutGroup> groups = itemsOf(dragboard.getContent(LAYOUT_GROUP_IMPORTS), LayoutGroup.class);
        runImport(scene.getStackPane(), () -> {
            ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutGroupsToLayout(groups, layout, linked,
                    dontAllowCopies, alphabetizeGroups, alphabetize);
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), layout.getLayoutId()));
        }, "layoutEditor.importingLayoutGroups", "errors.importingLayoutGroupError");
        return true;
    }

    /**
     * Channels from the import dialog go at the end of the group; a linked group takes them into
     * the group it links to, once the user agrees to change that group for every layout.
     */
    private boolean dropChannels(Dragboard dragboard, LayoutGroup target, ImportDialog importDialog) {
        // Only one of the two lists is filled; the other stays an empty List.of().
        boolean fromSource = dragboard.hasContent(CHANNEL_IMPORTS);
        List<Channel> channels = fromSource ? itemsOf(dragboard.getContent(CHANNEL_IMPORTS), Channel.class) : List.of();
        List<LayoutChannel> layoutChannels = fromSource ? List.of()
                : itemsOf(dragboard.getContent(LAYOUT_CHANNEL_IMPORTS), LayoutChannel.class);
        int count = fromSource ? channels.size() : layoutChannels.size();
        // The number of dropped channels goes into the confirmation. A refusal declines the drop,
        // so nothing is imported.
        if (!editor().confirmLinkedGroupImport(target, count)) {
            return false;
        }
        // Layout and group come from the editor for this target, so a linked target's channels go
        // wherever these return, not necessarily to the selected layout.
        Layout layout = editor().getEffectiveLayout(target);
        LayoutGroup group = editor().getEffectiveGroup(target);
        if (layout == null || group == null) {
            return false;
        }
        if (fromSource) {
            var scene = importDialog.getImporrtFromSourceScene();
            boolean dontAllowCopies = scene.dontAllowCopies();
            boolean alphabetize = scene.alphabetize();
            runImport(scene.getStackPane(), () -> {
                ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addChannelsToLayout(group.getGroupId(), channels,
                        layout, dontAllowCopies, -1, group.getType(), alphabetize);
                // An import that produced no events records no batch.
                if (!events.isEmpty()) {
                    IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), layout.getLayoutId()));
                }
            }, "layoutEditor.importingChannels", "errors.importingChannelsError");
        } else {
            var scene = importDialog.getImportFromLayoutScene();
            boolean dontAllowCopies = scene.dontAllowCopies();
            boolean alphabetize = scene.alphabetize();
            runImport(scene.getStackPane(), () -> {
                ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutChannelsToLayout(group.getGroupId(),
                        layoutChannels, layout, dontAllowCopies, -1, group.getType(), alphabetize);
                if (!events.isEmpty()) {
                    IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), layout.getLayoutId()));
                }
            }, "layoutEditor.importingLayoutChannels", "errors.importingLayoutChannelsError");
        }
        return true;
    }

    /**
     * Runs the import behind the import dialog's progress wait, then reloads the editor's
     * channels on the FX thread.
     */
    private static void runImport(javafx.scene.layout.StackPane pane, Runnable work, String titleKey, String errorKey) {
        // The reload is queued only after the work has returned.
        Runnable runnable = () -> {
            work.run();
            Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());
        };
        // The ProgressWait is not kept; the title and error texts are formatted from their keys
        // here.
        new ProgressWait(pane, runnable, new TextFormatter().format(titleKey), new TextFormatter().format(errorKey));
    }

    /**
     * The entries of dropped content that are of the type; anything else is left out.
     */
    static <T> List<T> itemsOf(Object content, Class<T> type) {
        // Content that is not a List gives an empty result. Entries are filtered by isInstance, so
        // nulls are dropped too: for example, a list of a channel, a string and a null read as
        // Channel gives just the channel.
        ArrayList<T> items = new ArrayList<>();
        if (content instanceof List<?> list) {
            for (Object item : list) {
                if (type.isInstance(item)) {
                    items.add(type.cast(item));
                }
            }
        }
        return items;
    }
}
