/*
 * Builds the import window's source page as a chain of three lists. A source selection refills the
 * categories through updateCategories, which ends with updateChannels. A category selection or the
 * channel filter refills only the channels. The type box and the category filter also re-run
 * updateCategories. The static helpers matches, pane, textCells and enableDrag also build the
 * layout page, so changing them changes both pages. The option checkboxes are read through the
 * getters, and update and updateStrings refresh the sources and texts from outside.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The import window's source page: sources, the enabled categories of the chosen source (by
 * type, with a name filter) and the channels of the chosen category. Selected items of any list
 * are dragged onto the Layout Editor's groups or channels, which imports them with the options
 * set here.
 */
public class ImportFromSourceScene {

    private final Scene scene;
    private final StackPane stackPane;
    private final ListView<Source> sourceList = new ListView<>();
    private final ListView<Category> categoryList = new ListView<>();
    private final ListView<Channel> channelList = new ListView<>();
    /**
     * Offers every category type; it starts at LIVE.
     */
    private final ComboBox<Category.Type> categoryType = new ComboBox<>(FXCollections.observableArrayList(Category.Type.values()));
    private final TextField categoryFilter = new TextField();
    private final TextField channelFilter = new TextField();
    private final CheckBox linkNewChannels = new CheckBox("Link New Channels");
    private final CheckBox dontAllowCopies = new CheckBox("Don't Allow Copies");
    private final CheckBox alphabetizeGroups = new CheckBox("Alphabetize Groups");
    private final CheckBox alphabetize = new CheckBox("Alphabetize Channels");
    private final Label sourcesLabel = new Label();
    private final Label groupsLabel = new Label();
    private final Label channelsLabel = new Label();
    private final Button layoutsButton = new Button();

    public ImportFromSourceScene(Stage stage) {
        // Multiple selection lets several items be dragged at once, because enableDrag copies
        // every selected item.
        sourceList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        categoryList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        channelList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        sourceList.setCellFactory(textCells(Source::getName));
        categoryList.setCellFactory(textCells(Category::getName));
        channelList.setCellFactory(textCells(Channel::getChannelname));
        // Each list puts its items under its own format name, so sources, categories and channels
        // reach the dragboard as different formats.
        enableDrag(sourceList, "SourceImports");
        enableDrag(categoryList, "CategoryImports");
        enableDrag(channelList, "ChannelImports");

        // Set before the action handler is attached, so it triggers no refresh; the update call at
        // the end fills the lists.
        categoryType.setValue(Category.Type.LIVE);
        categoryType.setOnAction(e -> updateCategories());
        categoryFilter.textProperty().addListener((observable, oldValue, newValue) -> updateCategories());
        channelFilter.textProperty().addListener((observable, oldValue, newValue) -> updateChannels());
        sourceList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> updateCategories());
        categoryList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> updateChannels());

        VBox sourcePane = pane(sourcesLabel, sourceList);
        // The type box and the category filter share one row above the category list, and the list
        // takes the extra height.
        VBox groupsPane = pane(groupsLabel, new HBox(5, categoryType, categoryFilter), categoryList);
        VBox channelsPane = pane(channelsLabel, channelFilter, channelList);
        HBox columns = ImportPaneResizeSupport.createColumns(sourcePane, groupsPane, channelsPane);
        VBox.setVgrow(columns, Priority.ALWAYS);

        // Switches the import window to the layout page through the menu bar's import dialog.
        layoutsButton.setOnAction(e -> IPTVBoss.getBossMenuBar().getImportChannelDialog().switchToLayoutScene());
        HBox options = new HBox(15, linkNewChannels, dontAllowCopies, alphabetizeGroups, alphabetize, layoutsButton);
        options.setAlignment(Pos.CENTER_LEFT);

        BorderPane root = new BorderPane(columns);
        root.setTop(options);
        BorderPane.setMargin(options, new Insets(0, 0, 10, 0));
        root.setPadding(new Insets(10));
        stackPane = new StackPane(root);
        scene = new Scene(stackPane, 1000, 600);
        scene.getStylesheets().add(IPTVBoss.getStyleSheet());
        updateStrings();
        // Runs last, when the lists, filters and type box are all in place, because it reads their
        // state.
        update();
    }

    public Scene getScene() {
        return scene;
    }

    public StackPane getStackPane() {
        return stackPane;
    }

    /**
     * Reads the sources again, keeping the chosen one when it still exists.
     */
    public void update() {
        // The choice is read before the items are replaced. It is selected again only if the new
        // list contains an equal source; otherwise the categories and channels come up empty.
        Source selected = sourceList.getSelectionModel().getSelectedItem();
        sourceList.setItems(FXCollections.observableArrayList(IPTVBoss.getSourceManager().getSources()));
        if (selected != null && sourceList.getItems().contains(selected)) {
            sourceList.getSelectionModel().select(selected);
        }
        updateCategories();
    }

    /**
     * Sets the translated texts again, after a language change.
     */
    public void updateStrings() {
        sourcesLabel.setText(new TextFormatter().format("menus.sources"));
        groupsLabel.setText(new TextFormatter().format("layoutEditor.groups"));
        channelsLabel.setText(new TextFormatter().format("layoutEditor.channels"));
        layoutsButton.setText(new TextFormatter().format("layouts.layouts"));
        categoryFilter.setPromptText(new TextFormatter().format("layoutEditor.search"));
        channelFilter.setPromptText(new TextFormatter().format("layoutEditor.search"));
    }

    public boolean isLinkNewChannels() {
        return linkNewChannels.isSelected();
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
     * Keeps only enabled categories of the chosen type whose names pass the filter. With no source
     * or no type the list is empty. It then always refreshes the channels.
     */
    private void updateCategories() {
        List<Category> categories = new ArrayList<>();
        Source source = sourceList.getSelectionModel().getSelectedItem();
        if (source != null && categoryType.getValue() != null) {
            for (Category category : source.getEnabledCategories(categoryType.getValue())) {
                if (matches(category.getName(), categoryFilter.getText())) {
                    categories.add(category);
                }
            }
        }
        categoryList.setItems(FXCollections.observableArrayList(categories));
        updateChannels();
    }

    private void updateChannels() {
        List<Channel> channels = new ArrayList<>();
        Source source = sourceList.getSelectionModel().getSelectedItem();
        Category category = categoryList.getSelectionModel().getSelectedItem();
        if (source != null && category != null) {
            // Channels are looked up by the category's id together with its own type, so a live
            // and a non-live category are kept apart.
            for (Channel channel : source.getChannels(SelectionType.CATEGORY, category.getId(), category.getType())) {
                if (matches(channel.getChannelname(), channelFilter.getText())) {
                    channels.add(channel);
                }
            }
        }
        channelList.setItems(FXCollections.observableArrayList(channels));
    }

    /**
     * Case-insensitive containment; an empty filter matches everything.
     */
    static boolean matches(String name, String filter) {
        // A null or blank filter matches everything, even a null name.
        if (filter == null || filter.isBlank()) {
            return true;
        }
        // The filter is trimmed, and both sides are lowercased with Locale.ROOT so the result does
        // not depend on the default locale. Example: " NEWS " matches "World News". A null name
        // never matches a non-blank filter.
        return name != null && name.toLowerCase(Locale.ROOT).contains(filter.trim().toLowerCase(Locale.ROOT));
    }

    static VBox pane(javafx.scene.Node... children) {
        VBox pane = new VBox(5, children);
        // The last child takes all spare height. Called with no children, the index is -1 and the
        // call throws.
        VBox.setVgrow(children[children.length - 1], Priority.ALWAYS);
        return pane;
    }

    /**
     * Returns a cell factory whose cells show the given function's text. Empty cells and null
     * items get null text, so reused cells show nothing stale.
     */
    static <T> javafx.util.Callback<ListView<T>, ListCell<T>> textCells(Function<T, String> text) {
        return list -> new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setText(item == null || empty ? null : text.apply(item));
            }
        };
    }

    /**
     * Dragging from the list puts a copy of the selected items on the dragboard under the named
     * format, which the Layout Editor's drop targets look up.
     */
    static <T> void enableDrag(ListView<T> list, String format) {
        list.setOnDragDetected(event -> {
            // With nothing selected no drag starts, and the event is left unconsumed.
            if (list.getSelectionModel().getSelectedItems().isEmpty()) {
                return;
            }
            Dragboard dragboard = list.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            // lookupMimeType only finds a data format already registered under that name. The
            // selection is copied into a new list because the selection list is live and keeps
            // changing.
            content.put(DataFormat.lookupMimeType(format), new ArrayList<>(list.getSelectionModel().getSelectedItems()));
            dragboard.setContent(content);
            // Consumed so the drag-detected event goes no further once this list has started the
            // drag.
            event.consume();
        });
    }
}
