package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupComponent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupModifyEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.listcells.LayoutChannelCell;
import io.github.mivivia.iptvboss.panels.listcells.LayoutGroupCell;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;

/**
 * Editor for the selected layout's groups and channels. It wires selection, clicks, text editing
 * and drag-and-drop imports into queued layout events.
 */
public class LayoutEditorGUI {

    private final ListView<LayoutGroup> groupsList;
    private final CheckBox selectGroups;
    private final TextField channelName;
    private final ListView<LayoutChannel> channelList = new ListView<>();
    private final CheckBox selectChannels;

    private StackPane editorPane = null;
    private boolean mulitEditEnabled = false;

    private final ComboBox<Layout> selectedLayout = new ComboBox<>();

    /**
     * Set while a saved selection is being put back, so the selection listeners ignore those
     * changes.
     */
    private boolean restoringEditorSelection;
    /**
     * Navigation requests are scheduled through the FX thread's run-later queue.
     */
    private final EditorNavigation editorNavigation = new EditorNavigation(Platform::runLater);

    private void setupTextField(TextField textField) {
        textField.setOnKeyPressed(keyEvent -> {
            // Enter saves, then moves focus to the editor pane so the field no longer holds the
            // keyboard.
            if (keyEvent.getCode() == KeyCode.ENTER) {
                saveCurrentChannel();
                editorPane.requestFocus();
            }
        });
        textField.setOnMouseClicked(e -> {
            // A lone channel named by its provider keeps the name field read-only, so clicking it
            // does not start a multi-edit.
            if (textField == channelName && channelList.getSelectionModel().getSelectedItems().size() == 1 && channelList.getSelectionModel().getSelectedItem() != null && channelList.getSelectionModel().getSelectedItem().getNameMode() == LayoutChannelNameMode.NAMED_PROVIDER) {
                return;
            }
            // Multi-edit starts only once, on the first click into a read-only field. Later clicks
            // while editing change nothing.
            if (!mulitEditEnabled && !textField.isEditable()) {
                textField.setEditable(true);
                startMultiEdit();
            }
        });
    }

    private void setupGroupsList() {
        groupsList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        groupsList.getSelectionModel().getSelectedItems().addListener((javafx.collections.ListChangeListener<Object>) c -> {
            // Selection changes made while restoring the editor's own selection must not request
            // navigation again, or each restore would schedule another one.
            if (!restoringEditorSelection) {
                requestEditorNavigation();
            }
        });
        groupsList.setCellFactory(param -> new LayoutGroupCell());
        groupsList.setOnMouseClicked(event -> {
            // Any click may change the selection, so the select-all box is cleared.
            selectGroups.setSelected(false);
            // Double-clicking with nothing selected opens the import dialog as a shortcut.
            if (event.getClickCount() == 2 && groupsList.getSelectionModel().isEmpty()) {
                IPTVBoss.getBossMenuBar().openImportDialogWindow();
            } else if (event.getButton().equals(MouseButton.SECONDARY) && event.isShiftDown()) {
                event.consume();
                removeSelectedGroups();
            } else if (event.getButton().equals(MouseButton.SECONDARY)) {
                event.consume();
                ArrayList<IPTVBossEvent> events = new ArrayList<>();
                ArrayList<LayoutChannel> channels = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());

                ArrayList<LayoutGroup> groups = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
                if (!groups.isEmpty()) {
                    for (LayoutGroup group : groups) {
                        HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();

                        // The pair is the group's current enabled flag and its negation as
                        // strings, e.g. "true" then "false" for an enabled group.
                        String[] values = Utils.getArrayValues(group.isEnabled() + "", !group.isEnabled() + "");
                        toChange.put(LayoutGroupComponent.ENABLED, values);

                        events.add(new LayoutGroupModifyEvent(group, toChange, getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems())));

                        // Template groups pass the toggle on to their linked groups
                        if (IPTVBoss.getLayoutManager().isTemplateItem(group)) {
                            for (LayoutGroup linkedGroup : IPTVBoss.getLayoutManager().getLinkedLayoutGroups(group)) {
                                HashMap<LayoutGroupComponent, String[]> toChange2 = new HashMap<>();

                                // Linked groups receive the template group's current and negated
                                // state, not their own, so after the batch every linked group has
                                // the template's new state.
                                String[] values2 = Utils.getArrayValues(group.isEnabled() + "", !group.isEnabled() + "");
                                toChange2.put(LayoutGroupComponent.ENABLED, values2);

                                events.add(new LayoutGroupModifyEvent(linkedGroup, toChange2, getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems())));
                            }
                        }
                    }
                }
                // The batch is queued even when no group is selected, so the events list can be
                // empty. A layout must be selected, because its id is read without a null check.
                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), channels, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
            }
        });
        setupAutoScroll(groupsList);
        // These names must match the formats the drag sources place on the dragboard. Otherwise no
        // content is found and the drop is refused.
        DataFormat sourceFromSource = DataFormat.lookupMimeType("SourceImports");
        DataFormat categoryFromSource = DataFormat.lookupMimeType("CategoryImports");
        DataFormat layoutFromLayout = DataFormat.lookupMimeType("LayoutImports");
        DataFormat groupFromLayout = DataFormat.lookupMimeType("LayoutGroupImports");

        groupsList.setOnDragOver(event -> {
            // Drops are accepted only from another control, only while this list is empty, and
            // only for one of the four import formats.
            if (event.getGestureSource() != groupsList && groupsList.getItems().isEmpty() && (event.getDragboard().getContent(sourceFromSource) != null || event.getDragboard().getContent(layoutFromLayout) != null || event.getDragboard().getContent(groupFromLayout) != null || event.getDragboard().getContent(categoryFromSource) != null)) {
                event.acceptTransferModes(TransferMode.MOVE);
            }

            // Every drag-over is consumed, accepted or not, so it does not reach parent nodes.
            event.consume();
        });
        groupsList.setOnDragEntered(event -> {
            if (event.getGestureSource() != groupsList && groupsList.getItems().isEmpty() && (event.getDragboard().getContent(sourceFromSource) != null || event.getDragboard().getContent(layoutFromLayout) != null || event.getDragboard().getContent(groupFromLayout) != null || event.getDragboard().getContent(categoryFromSource) != null)) {
                groupsList.setOpacity(0.3);
            }
        });
        groupsList.setOnDragExited(event -> {
            // Unlike drag-over and drag-entered, this does not test for an empty list, so opacity
            // is always restored once a matching drag leaves.
            if (event.getGestureSource() != groupsList && (event.getDragboard().getContent(sourceFromSource) != null || event.getDragboard().getContent(layoutFromLayout) != null || event.getDragboard().getContent(groupFromLayout) != null || event.getDragboard().getContent(categoryFromSource) != null)) {
                groupsList.setOpacity(1);
            }
        });

        groupsList.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;

            // Only the first matching format is handled, in the order sources, categories,
            // layouts, groups. A dragboard carrying several formats imports only one kind.
            if (db.getContent(sourceFromSource) != null && groupsList.getItems().isEmpty()) {
                Object object = db.getContent(sourceFromSource);
                List<Source> sourcesToCopy;
                // Content that is not a list, or list entries of another type, are dropped
                // silently. The import still runs with nothing to add, and the drop is reported as
                // completed.
                if (object instanceof List<?> sources) {
                    sourcesToCopy = sources.stream()
                            .filter(Source.class::isInstance)
                            .map(Source.class::cast)
                            .collect(Collectors.toList());
                } else {
                    sourcesToCopy = new ArrayList<>();
                }

                Runnable runnable = () -> {
                    for (Source source : sourcesToCopy) {
                        // The target layout and import options are read when the task runs, not
                        // when the drop happened. Each source becomes its own batch event.
                        ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addSourceToLayout(source, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().isLinkNewChannels(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().dontAllowCopies(), -1, IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().alphabetizeGroups(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().alphabetize());
                        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                    }
                    // The list refresh is posted to the FX thread because the import runs inside
                    // the progress wait.
                    Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());
                };
                // The import runs through a progress wait shown on the import dialog's pane, which
                // displays the given progress and error texts.
                new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().getStackPane(), runnable, new TextFormatter().format("layoutEditor.importingSources"), new TextFormatter().format("errors.importingSourceError"));
                success = true;
            } else if (db.getContent(categoryFromSource) != null && groupsList.getItems().isEmpty()) {
                Object object = db.getContent(categoryFromSource);
                List<Category> categoriesToCopy;
                if (object instanceof List<?> sources) {
                    categoriesToCopy = sources.stream()
                            .filter(Category.class::isInstance)
                            .map(Category.class::cast)
                            .collect(Collectors.toList());
                } else {
                    categoriesToCopy = new ArrayList<>();
                }

                Runnable runnable = () -> {
                    // All dropped categories go into one call and one batch event, unlike sources
                    // and layouts, which get one batch each.
                    ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addGroupsToLayout(categoriesToCopy, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().isLinkNewChannels(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().dontAllowCopies(), -1, IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().alphabetizeGroups(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().alphabetize());
                    IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                    Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());
                };
                new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().getStackPane(), runnable, new TextFormatter().format("layoutEditor.importingCategories"), new TextFormatter().format("errors.importingCategoryError"));
                success = true;
            } else if (db.getContent(layoutFromLayout) != null && groupsList.getItems().isEmpty()) {
                Object object = db.getContent(layoutFromLayout);
                List<Layout> sourcesToCopy;
                if (object instanceof List<?> sources) {
                    sourcesToCopy = sources.stream()
                            .filter(Layout.class::isInstance)
                            .map(Layout.class::cast)
                            .collect(Collectors.toList());
                } else {
                    sourcesToCopy = new ArrayList<>();
                }

                Runnable runnable = () -> {
                    for (Layout source : sourcesToCopy) {
                        ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutToLayout(source, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().isLinkedLayout(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().dontAllowCopies(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().alphabetizeGroups(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().alphabetize());
                        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                    }
                    Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());
                };
                new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().getStackPane(), runnable, new TextFormatter().format("layoutEditor.importingLayouts"), new TextFormatter().format("errors.importingLayoutError"));
                success = true;
            } else if (db.getContent(groupFromLayout) != null && groupsList.getItems().isEmpty()) {
                Object object = db.getContent(groupFromLayout);
                List<LayoutGroup> sourcesToCopy;
                if (object instanceof List<?> sources) {
                    sourcesToCopy = sources.stream()
                            .filter(LayoutGroup.class::isInstance)
                            .map(LayoutGroup.class::cast)
                            .collect(Collectors.toList());
                } else {
                    sourcesToCopy = new ArrayList<>();
                }

                Runnable runnable = () -> {
                    ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutGroupsToLayout(sourcesToCopy, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().isLinkedLayout(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().dontAllowCopies(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().alphabetizeGroups(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().alphabetize());
                    IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                    IPTVBoss.getLayoutsEditorPane().updateChannelList();
                };
                new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().getStackPane(), runnable, new TextFormatter().format("layoutEditor.importingLayoutGroups"), new TextFormatter().format("errors.importingLayoutGroupError"));
                success = true;
            }
            // An unmatched drop reports failure, so the drag source treats nothing as moved.
            event.setDropCompleted(success);
        });
        groupsList.setOnDragDone(Event::consume);
    }

    private void setupChannelList() {
        channelList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        channelList.getSelectionModel().getSelectedItems().addListener((javafx.collections.ListChangeListener<Object>) c -> {
            // Same guard as the groups list: restoring a selection must not trigger a new
            // navigation request.
            if (!restoringEditorSelection) {
                requestEditorNavigation();
            }
        });
        // Deferred to a later pulse so the check sees whether a navigation request started by the
        // same selection change is still pending. While navigation is pending or a selection is
        // being restored, the programme cards are left alone and not rebuilt from a passing
        // selection.
        channelList.getSelectionModel().selectedItemProperty().addListener((observable, oldChannel, newChannel) -> Platform.runLater(() -> {
            if (editorNavigation.isPending() || restoringEditorSelection) {
                return;
            }
            resetProgrammeSelection();
            if (newChannel != null) {
                updateEpgProgrammeCards();
            } else {
                clearEpgProgrammeCards();
            }

        }));
        channelList.setOnMouseClicked(event -> {
            // Any click may change the selection, so the select-all box is cleared.
            selectChannels.setSelected(false);
            // Double-clicking with nothing selected opens the import dialog, as in the groups
            // list.
            if (event.getClickCount() == 2 && channelList.getSelectionModel().isEmpty()) {
                IPTVBoss.getBossMenuBar().openImportDialogWindow();
            } else if (event.getButton().equals(MouseButton.SECONDARY) && event.isShiftDown()) {
                event.consume();
                disableSelectedChannels();
            }
        });
        channelList.setCellFactory(param -> new LayoutChannelCell());
        setupAutoScroll(channelList);
        DataFormat channelFromSource = DataFormat.lookupMimeType("ChannelImports");
        DataFormat channelFromLayout = DataFormat.lookupMimeType("LayoutChannelImports");
        channelList.setOnDragOver(event -> {
            // Channel imports also require the extra row check, and only the two channel formats
            // are accepted.
            if (event.getGestureSource() != channelList && channelList.getItems().isEmpty() && canDropImportsOnChannelRows() && (event.getDragboard().getContent(channelFromSource) != null || event.getDragboard().getContent(channelFromLayout) != null)) {
                event.acceptTransferModes(TransferMode.MOVE);
            }

            event.consume();
        });
        channelList.setOnDragEntered(event -> {
            if (event.getGestureSource() != channelList && channelList.getItems().isEmpty() && canDropImportsOnChannelRows() && (event.getDragboard().getContent(channelFromSource) != null || event.getDragboard().getContent(channelFromLayout) != null)) {
                channelList.setOpacity(0.3);
            }
        });
        channelList.setOnDragExited(event -> {
            if (event.getGestureSource() != channelList && (event.getDragboard().getContent(channelFromSource) != null || event.getDragboard().getContent(channelFromLayout) != null)) {
                channelList.setOpacity(1);
            }
        });

        channelList.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;
            if (db.getContent(channelFromSource) != null && channelList.getItems().isEmpty() && canDropImportsOnChannelRows()) {
                Object object = db.getContent(channelFromSource);
                List<Channel> channelsToCopy;
                if (object instanceof List<?> sources) {
                    channelsToCopy = sources.stream()
                            .filter(Channel.class::isInstance)
                            .map(Channel.class::cast)
                            .collect(Collectors.toList());
                } else {
                    channelsToCopy = new ArrayList<>();
                }

                // The target group, layout and options are captured at drop time, so a selection
                // change during the import does not move the channels elsewhere.
                LayoutGroup layoutGroup = IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem();
                Layout layout = IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem();
                boolean dontAllowCopies = IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().dontAllowCopies();
                boolean alphabetize = IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().alphabetize();
                Runnable runnable = () -> {
                    if (layoutGroup != null && layout != null) {
                        ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addChannelsToLayout(layoutGroup.getGroupId(), channelsToCopy, layout, dontAllowCopies, -1, layoutGroup.getType(), alphabetize);
                        // If nothing was added, no batch is queued and the list is not refreshed.
                        if (!events.isEmpty()) {
                            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), layout.getLayoutId()));
                            Platform.runLater(() -> {
                                IPTVBoss.getLayoutsEditorPane().updateChannelList();
                            });
                        }
                    }
                };
                new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().getStackPane(), runnable, new TextFormatter().format("layoutEditor.importingChannels"), new TextFormatter().format("errors.importingChannelsError"));
                success = true;
            } else if (db.getContent(channelFromLayout) != null && channelList.getItems().isEmpty() && canDropImportsOnChannelRows()) {
                LayoutGroup layoutGroup = IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem();
                Layout layout = IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem();

                Object object = db.getContent(channelFromLayout);
                List<LayoutChannel> channelsToCopy;
                if (object instanceof List<?> sources) {
                    channelsToCopy = sources.stream()
                            .filter(LayoutChannel.class::isInstance)
                            .map(LayoutChannel.class::cast)
                            .collect(Collectors.toList());
                } else {
                    channelsToCopy = new ArrayList<>();
                }
                boolean dontAllowCopies = IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().dontAllowCopies();
                boolean alphabetize = IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().alphabetize();
                // Without a selected group and layout nothing is imported, yet the drop is still
                // reported as completed below.
                if (layoutGroup != null && layout != null) {
                    Runnable runnable = () -> {
                        ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutChannelsToLayout(layoutGroup.getGroupId(), channelsToCopy, layout, dontAllowCopies, -1, layoutGroup.getType(), alphabetize);
                        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), layout.getLayoutId()));
                        Platform.runLater(() -> {
                            IPTVBoss.getLayoutsEditorPane().updateChannelList();
                        });
                    };
                    new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().getStackPane(), runnable, new TextFormatter().format("layoutEditor.importingLayoutChannels"), new TextFormatter().format("errors.importingLayoutChannelsError"));
                }
                success = true;
            }
            event.setDropCompleted(success);
        });
        channelList.setOnDragDone(Event::consume);
    }

}
