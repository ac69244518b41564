/*
 * Builds the import window's layout page as a chain of three lists. Choosing a layout refills the
 * groups through updateGroups, which always ends by calling updateChannels, so the channel column
 * follows both the layout and the group selection. Each keystroke in a filter re-runs the same
 * steps. List cells, drag setup, panes and the filter test all come from ImportFromSourceScene's
 * static helpers, so both pages drag their selections the same way under different dragboard
 * format names. From outside, update and updateStrings refresh the layouts and the texts, and
 * lockPro and unlockPro switch the Pro-only controls.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The import window's layout page (Pro): layouts, the groups of the chosen layout and the
 * channels of the chosen group, dragged onto the Layout Editor like the source page's items.
 * Without Pro the lists are locked and a notice says why.
 */
public class ImportFromLayoutScene {

    private final Scene scene;
    private final StackPane stackPane;
    /**
     * Kept as a field so that setLocked can disable all three lists in one call.
     */
    private final HBox columns;
    /**
     * Shown and given layout space only while the page is locked.
     */
    private final Label proNotice = new Label();
    private final Label layoutsLabel = new Label();
    private final Label groupsLabel = new Label();
    private final Label channelsLabel = new Label();
    private final Button sourcesButton = new Button();
    private final ListView<Layout> layoutList = new ListView<>();
    private final ListView<LayoutGroup> groupList = new ListView<>();
    private final ListView<LayoutChannel> channelList = new ListView<>();
    private final TextField groupFilter = new TextField();
    private final TextField channelFilter = new TextField();
    private final CheckBox linkedLayout = new CheckBox();
    private final CheckBox dontAllowCopies = new CheckBox("Don't Allow Copies");
    private final CheckBox alphabetizeGroups = new CheckBox("Alphabetize Groups");
    private final CheckBox alphabetize = new CheckBox("Alphabetize Channels");

    public ImportFromLayoutScene(Stage stage) {
        // Multiple selection lets several items be dragged at once, because enableDrag copies
        // every selected item.
        layoutList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        groupList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        channelList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        layoutList.setCellFactory(ImportFromSourceScene.textCells(Layout::getName));
        // Each group is shown by its name followed by its type in parentheses.
        groupList.setCellFactory(ImportFromSourceScene.textCells(group -> group.getName() + " (" + group.getType() + ")"));
        // Names come from LayoutChannelNameResolver, given the layout channel and the source
        // manager's channel for it. This is the same text the channel filter matches against.
        channelList.setCellFactory(ImportFromSourceScene.textCells(channel ->
                LayoutChannelNameResolver.resolve(channel, IPTVBoss.getSourceManager().getChannel(channel))));
        // Each list puts its items under its own format name, so layouts, groups and channels
        // reach the dragboard as different formats.
        ImportFromSourceScene.enableDrag(layoutList, "LayoutImports");
        ImportFromSourceScene.enableDrag(groupList, "LayoutGroupImports");
        ImportFromSourceScene.enableDrag(channelList, "LayoutChannelImports");

        groupFilter.textProperty().addListener((observable, oldValue, newValue) -> updateGroups());
        channelFilter.textProperty().addListener((observable, oldValue, newValue) -> updateChannels());
        // A change of the selected layout refills the groups, and updateGroups refills the
        // channels in turn.
        layoutList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> updateGroups());
        groupList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> updateChannels());

        VBox layoutPane = ImportFromSourceScene.pane(layoutsLabel, layoutList);
        VBox groupsPane = ImportFromSourceScene.pane(groupsLabel, groupFilter, groupList);
        VBox channelsPane = ImportFromSourceScene.pane(channelsLabel, channelFilter, channelList);
        columns = ImportPaneResizeSupport.createColumns(layoutPane, groupsPane, channelsPane);
        VBox.setVgrow(columns, Priority.ALWAYS);

        // Switches the import window to the source page through the menu bar's import dialog.
        sourcesButton.setOnAction(e -> IPTVBoss.getBossMenuBar().getImportChannelDialog().switchToSourceScene());
        HBox options = new HBox(15, linkedLayout, dontAllowCopies, alphabetizeGroups, alphabetize, sourcesButton);
        options.setAlignment(Pos.CENTER_LEFT);

        BorderPane root = new BorderPane(columns);
        root.setTop(new VBox(5, options, proNotice));
        BorderPane.setMargin(root.getTop(), new Insets(0, 0, 10, 0));
        root.setPadding(new Insets(10));
        stackPane = new StackPane(root);
        scene = new Scene(stackPane, 1000, 600);
        scene.getStylesheets().add(IPTVBoss.getStyleSheet());
        // The texts are set and the lists filled before the lock state is applied. Pro membership
        // is checked only here; later changes come through lockPro and unlockPro.
        updateStrings();
        update();
        // With no authorization object, or without Pro, the page starts locked.
        if (IPTVBoss.getBossAuthorization() != null && IPTVBoss.getBossAuthorization().isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }
    }

    public Scene getScene() {
        return scene;
    }

    public StackPane getStackPane() {
        return stackPane;
    }

    /**
     * Reads the layouts again, keeping the chosen one when it still exists.
     */
    public void update() {
        // The choice is read before the items are replaced. It is selected again only if the new
        // list contains an equal layout; otherwise the groups and channels come up empty.
        Layout selected = layoutList.getSelectionModel().getSelectedItem();
        layoutList.setItems(FXCollections.observableArrayList(IPTVBoss.getLayoutManager().getLayouts()));
        if (selected != null && layoutList.getItems().contains(selected)) {
            layoutList.getSelectionModel().select(selected);
        }
        // Refreshes the dependent lists even when the layout selection did not change, since the
        // layouts themselves may have new groups.
        updateGroups();
    }

    /**
     * Sets the translated texts again, after a language change.
     */
    public void updateStrings() {
        proNotice.setText("This feature needs IPTVBoss Pro.");
        layoutsLabel.setText(new TextFormatter().format("layouts.layouts"));
        groupsLabel.setText(new TextFormatter().format("layoutEditor.groups"));
        channelsLabel.setText(new TextFormatter().format("layoutEditor.channels"));
        sourcesButton.setText(new TextFormatter().format("menus.sources"));
        linkedLayout.setText(new TextFormatter().format("layoutEditor.linkedLayout"));
        groupFilter.setPromptText(new TextFormatter().format("layoutEditor.search"));
        channelFilter.setPromptText(new TextFormatter().format("layoutEditor.search"));
    }

    public void lockPro() {
        setLocked(true);
    }

    public void unlockPro() {
        setLocked(false);
    }

    public boolean isLinkedLayout() {
        return linkedLayout.isSelected();
    }

    public boolean dontAllowCopies() {
        return dontAllowCopies.isSelected();
    }

    public boolean alphabetizeGroups() {
        return alphabetizeGroups.isSelected();
    }

    public boolean alphabetize() {
        return alphabetize.isSelected();
    }

    /**
     * Locks only the three lists and the linked-layout option; the other checkboxes and the
     * sources button stay usable. The notice's managed flag follows its visibility, so a hidden
     * notice takes no room.
     */
    private void setLocked(boolean locked) {
        columns.setDisable(locked);
        linkedLayout.setDisable(locked);
        proNotice.setVisible(locked);
        proNotice.setManaged(locked);
    }

    /**
     * Keeps the selected layout's groups, in the layout's order, whose names pass the filter. With
     * no layout selected the list is empty. It then always refreshes the channels.
     */
    private void updateGroups() {
        List<LayoutGroup> groups = new ArrayList<>();
        Layout layout = layoutList.getSelectionModel().getSelectedItem();
        if (layout != null) {
            for (LayoutGroup group : layout.getLayoutGroups()) {
                if (ImportFromSourceScene.matches(group.getName(), groupFilter.getText())) {
                    groups.add(group);
                }
            }
        }
        groupList.setItems(FXCollections.observableArrayList(groups));
        updateChannels();
    }

    /**
     * Needs both a selected layout and a selected group; the group's channels are filtered by
     * their resolved names, so what the filter matches is exactly what the cell shows.
     */
    private void updateChannels() {
        List<LayoutChannel> channels = new ArrayList<>();
        Layout layout = layoutList.getSelectionModel().getSelectedItem();
        LayoutGroup group = groupList.getSelectionModel().getSelectedItem();
        if (layout != null && group != null) {
            for (LayoutChannel channel : layout.getChannels(SelectionType.CATEGORY, group)) {
                String name = LayoutChannelNameResolver.resolve(channel, IPTVBoss.getSourceManager().getChannel(channel));
                if (ImportFromSourceScene.matches(name, channelFilter.getText())) {
                    channels.add(channel);
                }
            }
        }
        channelList.setItems(FXCollections.observableArrayList(channels));
    }
}
