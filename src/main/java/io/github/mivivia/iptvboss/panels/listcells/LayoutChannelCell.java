/*
 * Draws each channel row of the Layout Editor from a presentation the editor prepares for the row
 * index, or from the source channel when none is ready. It attaches one context menu whose actions
 * act on the editor's current selection. A drag started here carries the selected indices under
 * the channel format. A drop from the same list reorders the rows through DragReorder.move and
 * saves the new order through the editor. A drop of import-dialog content starts an import at the
 * target row's order through ProgressWait, then asks for the channel list to be reloaded on the FX
 * thread. The accepts check decides both the drop highlight and whether a drop is handled.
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
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;

/**
 * A row of the Layout Editor's channel list. It shows the row as the editor prepared it: channel
 * number, group prefix (in multi-group mode or for a linked group), name in its highlight colour,
 * and a mark for catch-up. Its context menu copies, cuts, pastes, moves, enables/disables and
 * removes the selected channels. Rows can be dragged to reorder the group (when the editor allows
 * order editing) or onto a group to move them there; channels dropped from the import dialog are
 * inserted at the row's position.
 */
public class LayoutChannelCell extends ListCell<LayoutChannel> {

    /**
     * Formats are found by name, so content put under the same name elsewhere is recognised here;
     * LayoutGroupCell's CHANNELS uses this same name to take rows dragged out of this list.
     */
    private static final DataFormat CHANNELS = DataFormat.lookupMimeType("LayoutChannels");
    private static final DataFormat CHANNEL_IMPORTS = DataFormat.lookupMimeType("ChannelImports");
    private static final DataFormat LAYOUT_CHANNEL_IMPORTS = DataFormat.lookupMimeType("LayoutChannelImports");

    /**
     * These labels are built once per cell and reused for every item it shows; updateItem resets
     * their text and visibility each time, so nothing carries over from a row shown earlier.
     */
    private final Label number = new Label();
    private final Label prefix = new Label();
    private final Label name = new Label();
    private final Label catchup = new Label("⟲");
    private final HBox box = new HBox(6, number, prefix, name, catchup);

    /**
     * The menu items are shared by every item this cell shows. Their handlers act on the editor's
     * selection, not just this row; only paste passes this row's item as the position.
     */
    private final MenuItem copy = new MenuItem("Copy");
    private final MenuItem cut = new MenuItem("Cut");
    private final MenuItem paste = new MenuItem("Paste");
    private final MenuItem moveTop = new MenuItem("Move to Top");
    private final MenuItem moveBottom = new MenuItem("Move to Bottom");
    private final Menu moveToGroup = new Menu("Move to Group");
    private final MenuItem toggleEnabled = new MenuItem("Enable / Disable");
    private final MenuItem remove = new MenuItem("Remove");
    private final ContextMenu contextMenu = new ContextMenu(copy, cut, paste, new SeparatorMenuItem(), moveTop,
            moveBottom, moveToGroup, new SeparatorMenuItem(), toggleEnabled, remove);

    /**
     * Everything wired here lasts for the cell's whole life; per-item state is set in updateItem.
     */
    public LayoutChannelCell() {
        box.setAlignment(Pos.CENTER_LEFT);
        number.getStyleClass().add("channel-number");
        prefix.getStyleClass().add("channel-group-prefix");
        catchup.getStyleClass().add("catchup-badge");
        catchup.setTooltip(new Tooltip("Catch-up available"));

        // Each handler looks the editor up again at click time through editor().
        copy.setOnAction(e -> editor().copySelectedChannels());
        cut.setOnAction(e -> editor().cutSelectedChannels());
        paste.setOnAction(e -> editor().pasteSelection(getItem()));
        moveTop.setOnAction(e -> editor().moveSelectedChannelsToTop());
        moveBottom.setOnAction(e -> editor().moveSelectedChannelsToBottom());
        toggleEnabled.setOnAction(e -> editor().disableSelectedChannels());
        remove.setOnAction(e -> editor().removeSelectedChannels());
        // The menu reflects what the editor allows at the moment it opens.
        contextMenu.setOnShowing(e -> refreshMenu());

        // A drag may start when either reordering or moving to a group is allowed, because the
        // same drag serves a drop on another row of this list and a drop on a group row, which
        // LayoutGroupCell accepts.
        setOnDragDetected(event -> {
            if (isEmpty() || getItem() == null
                    || !(editor().isChannelOrderEditingAllowed() || editor().canMoveSelectedChannelsToGroup())) {
                return;
            }
            Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            // The selected indices are copied into a plain ArrayList for the dragboard. The drop
            // does not read them back; DragReorder.move takes the selection from the list view
            // again.
            content.put(CHANNELS, new ArrayList<>(getListView().getSelectionModel().getSelectedIndices()));
            dragboard.setContent(content);
            event.consume();
        });
        // The event is consumed only when accepted, so a refused drag-over is left to the list
        // view.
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
        // Opacity is restored on every exit, also for drags that never dimmed the row.
        setOnDragExited(event -> setOpacity(1));
        // accepts is checked again at drop time; drop reports whether anything was done, and
        // setDropCompleted(false) tells the source that no move happened.
        setOnDragDropped(event -> {
            if (!accepts(event)) {
                return;
            }
            event.setDropCompleted(drop(event.getDragboard(), event.getGestureSource()));
            event.consume();
        });
    }

    /**
     * Looked up on each call instead of kept in a field, so every action reaches the editor pane
     * that IPTVBoss holds at that moment.
     */
    private static LayoutEditorGUI editor() {
        return IPTVBoss.getLayoutsEditorPane();
    }

    @Override
    protected void updateItem(LayoutChannel item, boolean empty) {
        super.updateItem(item, empty);
        // The row is shown through the graphic only, so the cell's own text is always cleared.
        setText(null);
        if (empty || item == null) {
            setGraphic(null);
            setContextMenu(null);
            return;
        }
        // The presentation is looked up by row index, not by item; when the editor has none for
        // that index, the fallback branch below is used.
        LayoutEditorGUI.ChannelRowPresentation presentation = editor().getChannelRowPresentation(getIndex());
        String displayName;
        String channelNumber;
        String groupPrefix;
        String textColor;
        boolean catchupEnabled;
        if (presentation != null) {
            displayName = presentation.displayName();
            channelNumber = presentation.channelNumber();
            groupPrefix = presentation.groupPrefix();
            textColor = presentation.textColor();
            catchupEnabled = presentation.catchupEnabled();
        } else {
            // A row drawn before its load finished is named directly from its source channel.
            Channel channel = IPTVBoss.getSourceManager() == null ? null : IPTVBoss.getSourceManager().getChannel(item);
            displayName = editor().getChannelDisplayName(getIndex(), channel);
            channelNumber = "";
            groupPrefix = "";
            textColor = null;
            catchupEnabled = channel != null && channel.catchupEnabled();
        }
        // When neither path gave a prefix, the editor is asked for one by index.
        if (groupPrefix == null || groupPrefix.isEmpty()) {
            groupPrefix = editor().getChannelGroupPrefix(getIndex());
        }
        number.setText(channelNumber);
        number.setVisible(channelNumber != null && !channelNumber.isEmpty());
        // Tying managed to visible takes hidden labels out of the HBox layout. For example, a row
        // with no number leaves no gap of 6 pixels before the prefix.
        number.setManaged(number.isVisible());
        prefix.setText(groupPrefix);
        prefix.setVisible(!groupPrefix.isEmpty());
        prefix.setManaged(prefix.isVisible());
        name.setText(displayName);
        // A missing or blank colour clears the style, so the stylesheet's colour applies.
        name.setStyle(textColor == null || textColor.isBlank() ? null : "-fx-text-fill: " + textColor + ";");
        catchup.setVisible(catchupEnabled);
        catchup.setManaged(catchupEnabled);
        setGraphic(box);
        setContextMenu(contextMenu);
    }

    /**
     * Runs each time the menu is about to show, so entries follow the editor's current state and
     * this row's item.
     */
    private void refreshMenu() {
        LayoutEditorGUI editor = editor();
        boolean orderEditing = editor.isChannelOrderEditingAllowed();
        boolean cutOrPaste = editor.canCutOrPasteChannels();
        ArrayList<LayoutChannel> clipboard = editor.getChannelClipboard();
        cut.setDisable(!cutOrPaste);
        // Paste needs cut/paste allowed, a clipboard with at least one channel and a row item to
        // paste at.
        paste.setDisable(!cutOrPaste || clipboard == null || clipboard.isEmpty() || getItem() == null);
        moveTop.setDisable(!orderEditing);
        moveBottom.setDisable(!orderEditing);

        // The groups offered are the plain groups of the layout of the same type, other than the
        // channel's own.
        moveToGroup.getItems().clear();
        // With no layout selected, or when moving is not allowed, no group entries are added and
        // the submenu ends up disabled.
        Layout layout = editor.getSelectedLayout().getSelectionModel().getSelectedItem();
        LayoutChannel item = getItem();
        if (layout != null && item != null && editor.canMoveSelectedChannelsToGroup()) {
            ArrayList<LayoutGroup> groups = layout.getLayoutGroups(item.getType());
            // The list returned for the channel's type is sorted in place by the group order
            // comparator, so entries follow the layout's group order.
            groups.sort(LayoutGroup.LayoutGroupOrderComparator);
            for (LayoutGroup group : groups) {
                if (group instanceof LinkedLayoutGroup || group.getGroupId() == item.getGroupId()) {
                    continue;
                }
                MenuItem groupItem = new MenuItem(group.getName());
                // Each entry's handler captures its own group from the loop.
                groupItem.setOnAction(e -> editor().moveSelectedChannelsToGroup(group));
                moveToGroup.getItems().add(groupItem);
            }
        }
        // The submenu is disabled whenever it has no entries, which also covers the cases skipped
        // above.
        moveToGroup.setDisable(moveToGroup.getItems().isEmpty());
    }

    /**
     * A drag from this list needs the channel format and order editing. A drag that started only
     * because group moves were allowed is therefore refused on channel rows and can only land on a
     * group row.
     */
    private boolean accepts(DragEvent event) {
        Dragboard dragboard = event.getDragboard();
        if (DragReorder.isOwnDrag(this, event.getGestureSource())) {
            return dragboard.hasContent(CHANNELS) && editor().isChannelOrderEditingAllowed();
        }
        // Imports land at a row's position only when the visible order is the group's real order.
        return !isEmpty() && getItem() != null && editor().canDropImportsOnChannelRows()
                && (dragboard.hasContent(CHANNEL_IMPORTS) || dragboard.hasContent(LAYOUT_CHANNEL_IMPORTS));
    }

    private boolean drop(Dragboard dragboard, Object gestureSource) {
        if (DragReorder.isOwnDrag(this, gestureSource)) {
            // Example: rows A B C D with B and C selected. Dropping on A inserts them before A,
            // giving B C A D. Dropping on C skips the selected rows to D, so the order stays A B C
            // D, yet the move is still reported and saved. A drop on an empty row passes null and
            // moves them to the end.
            List<LayoutChannel> moved = DragReorder.move(getListView(), isEmpty() ? null : getItem());
            if (!moved.isEmpty()) {
                editor().saveChannelOrder(moved);
            }
            return !moved.isEmpty();
        }
        // Imports go into the group selected in the group list and into the selected layout; if
        // either is missing, the drop is not taken.
        LayoutGroup group = editor().getGroupsList().getSelectionModel().getSelectedItem();
        Layout layout = editor().getSelectedLayout().getSelectionModel().getSelectedItem();
        if (group == null || layout == null) {
            return false;
        }
        // The imported channels take the target row's order; the rows from there on move down.
        int index = getItem().getOrder();
        var importDialog = IPTVBoss.getBossMenuBar().getImportChannelDialog();
        Runnable work;
        javafx.scene.layout.StackPane pane;
        String titleKey;
        String errorKey;
        // If both import kinds are present, source channels win. Otherwise the content is layout
        // channels, since accepts let nothing else through. Each branch reads the dialog's options
        // into locals on the FX thread, so the work uses the values from the moment of the drop.
        if (dragboard.hasContent(CHANNEL_IMPORTS)) {
            // itemsOf keeps only the entries of the requested type.
            List<Channel> channels = LayoutGroupCell.itemsOf(dragboard.getContent(CHANNEL_IMPORTS), Channel.class);
            var scene = importDialog.getImporrtFromSourceScene();
            boolean dontAllowCopies = scene.dontAllowCopies();
            boolean alphabetize = scene.alphabetize();
            pane = scene.getStackPane();
            work = () -> addBatch(layout, IPTVBoss.getLayoutManager().addChannelsToLayout(group.getGroupId(), channels,
                    layout, dontAllowCopies, index, group.getType(), alphabetize));
            titleKey = "layoutEditor.importingChannels";
            errorKey = "errors.importingChannelsError";
        } else {
            List<LayoutChannel> channels = LayoutGroupCell.itemsOf(dragboard.getContent(LAYOUT_CHANNEL_IMPORTS), LayoutChannel.class);
            var scene = importDialog.getImportFromLayoutScene();
            boolean dontAllowCopies = scene.dontAllowCopies();
            boolean alphabetize = scene.alphabetize();
            pane = scene.getStackPane();
            work = () -> addBatch(layout, IPTVBoss.getLayoutManager().addLayoutChannelsToLayout(group.getGroupId(), channels,
                    layout, dontAllowCopies, index, group.getType(), alphabetize));
            titleKey = "layoutEditor.importingLayoutChannels";
            errorKey = "errors.importingLayoutChannelsError";
        }
        Runnable runnable = () -> {
            work.run();
            Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());
        };
        // The ProgressWait is not kept. The drop returns true as soon as the import is started.
        new ProgressWait(pane, runnable, new TextFormatter().format(titleKey), new TextFormatter().format(errorKey));
        return true;
    }

    /**
     * An empty event list records nothing; otherwise every event goes into one LayoutBatchEvent
     * for the layout's id, with two empty lists.
     */
    private static void addBatch(Layout layout, ArrayList<IPTVBossEvent> events) {
        if (!events.isEmpty()) {
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), layout.getLayoutId()));
        }
    }
}
