/*
 * Keeps every edit in memory until OK: the category list, a per-category channel map and two lists
 * of removed stored items. Selecting a category calls showChannels, which rebuilds the channel
 * list from the map, and the add and remove handlers change the map and then call showChannels
 * again. A filter on the OK button checks the name before the dialog may close. After OK the
 * changes are written in a fixed order: the source fields first, then the removals, then
 * storeCategoriesAndChannels, then a reload. newChannel gives unstored channels source id -1, and
 * storeCategoriesAndChannels uses that to find the channels it must add.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.AddCategory;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.CustomSource;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Adds or edits a custom source, whose live categories and channels the user enters by hand: a
 * category is added with AddCategory, a channel with its name, stream link, logo and EPG id.
 * Nothing is stored before OK; a new source is then stored and handed to the source manager, an
 * edited one is updated and reloaded.
 */
public class EditCustomSource {

    /**
     * The live categories being edited. Their order in this list becomes the stored category
     * order. The selected item decides which channels show and whether the channel controls are
     * enabled.
     */
    private final ListView<Category> categoryList = new ListView<>();
    /**
     * Holds a copy of the selected category's list, rebuilt by showChannels, so every change must
     * go into channelsByCategory and then be redrawn.
     */
    private final ListView<Channel> channelList = new ListView<>();
    /**
     * The channels of each category as the dialog shows them, by category id.
     */
    private final Map<String, List<Channel>> channelsByCategory = new HashMap<>();
    /**
     * Stored categories the user removed; they are taken off the source only after OK.
     */
    private final List<Category> removedCategories = new ArrayList<>();
    /**
     * Stored channels the user removed; each is deleted from the database only after OK.
     */
    private final List<Channel> removedChannels = new ArrayList<>();

    /**
     * Builds the dialog and blocks in showAndWait until it closes. With edit false or a null
     * source it adds a new source; otherwise it edits the given one.
     */
    public EditCustomSource(CustomSource source, boolean edit) {
        // A null source always means adding, even when edit is true, so every later use of source
        // sits behind this flag.
        boolean editing = edit && source != null;
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        // Every input event inside the dialog restarts the application's transition from its
        // start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(editing ? source.getName() : new TextFormatter().format("sources.addCustom"));
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        TextField name = new TextField(editing ? source.getName() : "");
        // A new source gets fixed default light and dark colors. An edited source's stored color
        // strings must be text that Color.valueOf can parse.
        ColorPicker color = new ColorPicker(Color.valueOf(editing ? source.getColor() : "#0000FF"));
        ColorPicker colorDark = new ColorPicker(Color.valueOf(editing ? source.getDarkColor() : "#00FFFF"));
        TextField prefix = new TextField(editing ? source.getPrefix() : "");
        CheckBox useAsPrefix = new CheckBox(new TextFormatter().format("dialogs.useAsPrefix"));
        // The prefix option is selected by default for a new source; an edited source keeps its
        // stored value.
        useAsPrefix.setSelected(!editing || source.isUseAsPrefix());

        GridPane sourceGrid = new GridPane();
        sourceGrid.setHgap(10);
        sourceGrid.setVgap(8);
        sourceGrid.addRow(0, new Label(new TextFormatter().format("dialogs.name")), name);
        sourceGrid.addRow(1, new Label(new TextFormatter().format("dialogs.sourceColor")), new HBox(5, color, colorDark));
        sourceGrid.addRow(2, new Label(new TextFormatter().format("dialogs.prefix")), new HBox(10, prefix, useAsPrefix));

        if (editing) {
            categoryList.getItems().addAll(source.getCategories());
            for (Category category : source.getCategories()) {
                // Each category's channels go into a list of their own, so adding or removing a
                // channel here leaves the source's lists alone until OK.
                channelsByCategory.put(category.getId(), new ArrayList<>(source.getChannels(SelectionType.CATEGORY, category.getId(), category.getType())));
            }
        }
        // Is -1 for a source that is not stored yet; it goes to AddCategory together with the
        // category list.
        int sourceId = editing ? source.getSourceId() : -1;
        // Selecting another category, or clearing the selection, redraws the channel list; a null
        // selection shows an empty list.
        categoryList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> showChannels(newValue));
        Button addCategory = new Button(new TextFormatter().format("dialogs.addCategory"));
        addCategory.setOnAction(e -> new AddCategory(categoryList, sourceId));
        Button removeCategory = new Button("Remove Category");
        removeCategory.setOnAction(e -> {
            Category category = categoryList.getSelectionModel().getSelectedItem();
            if (category != null) {
                categoryList.getItems().remove(category);
                // Unstored channels of the removed category disappear with its map entry, so
                // storeCategoriesAndChannels never adds them.
                channelsByCategory.remove(category.getId());
                // Only a stored category is removed from the source on OK.
                if (editing && source.getCategories().contains(category)) {
                    removedCategories.add(category);
                }
            }
        });
        VBox categoryBox = new VBox(5, new Label(new TextFormatter().format("dialogs.liveCategories")), categoryList, new HBox(5, addCategory, removeCategory));

        channelList.setCellFactory(param -> new ListCell<>() {
            @Override
            public void updateItem(Channel item, boolean empty) {
                super.updateItem(item, empty);
                // Reused cells are cleared when they become empty, so they never show a stale
                // channel name.
                setText(item == null || empty ? "" : item.getChannelname());
            }
        });
        TextField channelName = new TextField();
        channelName.setPromptText(new TextFormatter().format("layoutEditor.channelName"));
        TextField channelUrl = new TextField();
        channelUrl.setPromptText(new TextFormatter().format("dialogs.url"));
        TextField channelLogo = new TextField();
        channelLogo.setPromptText(new TextFormatter().format("layoutEditor.channelLogo"));
        TextField channelEpgId = new TextField();
        channelEpgId.setPromptText(new TextFormatter().format("layoutEditor.epgid"));
        Button addChannel = new Button("Add Channel");
        addChannel.setOnAction(e -> {
            Category category = categoryList.getSelectionModel().getSelectedItem();
            // A channel needs a selected category, a name and a link; logo and EPG id may stay
            // blank. Otherwise the click does nothing and the typed text stays.
            if (category != null && !channelName.getText().isBlank() && !channelUrl.getText().isBlank()) {
                Channel channel = newChannel(category, channelName.getText().trim(), channelUrl.getText().trim(),
                        channelLogo.getText().trim(), channelEpgId.getText().trim());
                // A category added in this dialog has no list yet, so one is created. The new
                // channel's order was read before this add, so a category's third channel gets
                // order 2.
                channelsByCategory.computeIfAbsent(category.getId(), key -> new ArrayList<>()).add(channel);
                // Needed because channelList holds a copy; without it the new channel would not
                // show.
                showChannels(category);
                channelName.clear();
                channelUrl.clear();
                channelLogo.clear();
                channelEpgId.clear();
            }
        });
        Button removeChannel = new Button("Remove Channel");
        removeChannel.setOnAction(e -> {
            Category category = categoryList.getSelectionModel().getSelectedItem();
            Channel channel = channelList.getSelectionModel().getSelectedItem();
            if (category != null && channel != null) {
                channelsByCategory.get(category.getId()).remove(channel);
                // A channel carrying the source's id is stored and must be deleted on OK. One made
                // in this dialog still has -1 and only leaves the map.
                if (editing && channel.getSourceId() == source.getSourceId()) {
                    removedChannels.add(channel);
                }
                showChannels(category);
            }
        });
        VBox channelBox = new VBox(5, new Label(new TextFormatter().format("layoutEditor.channels")), channelList,
                channelName, channelUrl, channelLogo, channelEpgId, new HBox(5, addChannel, removeChannel));
        // The channel controls stay disabled while no category is selected, so the add and remove
        // handlers run with a selected category.
        channelBox.disableProperty().bind(categoryList.getSelectionModel().selectedItemProperty().isNull());

        HBox lists = new HBox(15, categoryBox, channelBox);
        VBox content = new VBox(15, sourceGrid, lists);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // The name must be given and must not belong to another source.
        dialog.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event -> {
            String newName = name.getText().trim();
            if (newName.isEmpty() || IPTVBoss.getSourceManager().hasSourcesWithName(editing ? source : null, newName)) {
                // Consuming the action keeps the dialog open so the name can be corrected. The
                // message tells an empty name apart from one already in use.
                event.consume();
                Alert alert = new Alert(Alert.AlertType.ERROR, newName.isEmpty() ? "Enter a name." : new TextFormatter().format("dialogs.alreadyInUse"));
                IPTVBoss.initDialogOwner(alert);
                alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                alert.setHeaderText(null);
                alert.showAndWait();
            }
        });
        // Deferred with runLater so the focus request runs after the dialog has been put on screen
        // by showAndWait.
        Platform.runLater(name::requestFocus);

        Optional<ButtonType> result = dialog.showAndWait();
        // Cancel, closing the window or any result other than OK leaves the database untouched,
        // including the pending removals.
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }
        if (editing) {
            source.setName(name.getText().trim());
            source.setColor(color.getValue().toString());
            source.setDarkColor(colorDark.getValue().toString());
            // The prefix is stored exactly as typed; only the name is trimmed.
            source.setPrefix(prefix.getText());
            source.setUseAsPrefix(useAsPrefix.isSelected());
            // The source row is written before the removals and the category and channel store.
            // loadCategories and loadChannels then refresh the source from what was stored.
            IPTVBoss.getDatabase().updateSource(source);
            for (Category category : removedCategories) {
                source.removeCategory(category);
            }
            for (Channel channel : removedChannels) {
                IPTVBoss.getDatabase().removeChannel(channel);
            }
            storeCategoriesAndChannels(source);
            source.loadCategories();
            source.loadChannels();
            // The source pane may not exist; its list view is refreshed only when it does.
            if (IPTVBoss.getSourceGUIPane() != null) {
                IPTVBoss.getSourceGUIPane().updateSourceListView(source);
            }
        } else {
            // Creates the source with type "custom" and the dialog's name, colors and prefix
            // settings; every other argument is a fixed empty, false or zero value.
            Source added = IPTVBoss.getDatabase().addNewSource(name.getText().trim(), "custom", "", "", "", null, false, false, "",
                    false, 0, "", false, 0, 0, "", "", color.getValue().toString(), colorDark.getValue().toString(),
                    false, false, false, prefix.getText(), useAsPrefix.isSelected(), false, false, "", "");
            // With no source returned, nothing more is stored and the categories and channels
            // entered are discarded.
            if (added == null) {
                return;
            }
            // The tables must exist before categories and channels are stored.
            IPTVBoss.getDatabase().createCategoriesTable(added);
            IPTVBoss.getDatabase().createChannelsTable(added);
            storeCategoriesAndChannels(added);
            // The source goes to the source manager only after its tables and contents exist.
            IPTVBoss.getSourceManager().addSourceAndSync(added, false);
            if (IPTVBoss.getSourceGUIPane() != null) {
                IPTVBoss.getSourceGUIPane().updateSourceListView(added);
            }
        }
    }

    /**
     * A null category gives an empty list. Otherwise it shows a copy of that category's list, or
     * an empty list if the category id has no entry.
     */
    private void showChannels(Category category) {
        channelList.setItems(FXCollections.observableArrayList(
                category == null ? List.of() : channelsByCategory.getOrDefault(category.getId(), List.of())));
    }

    /**
     * Stores the listed categories (new ones are added, known ones updated) and the channels that
     * are not stored yet, all under the source's id.
     */
    private void storeCategoriesAndChannels(Source source) {
        // Only the LIVE list in the source's category map is replaced; other types are left as
        // they are. computeIfAbsent creates the LIVE list if the source has none. Example: a
        // dialog list of [News, Sports] becomes the live list with orders 0 and 1.
        ArrayList<Category> live = source.getCategoriesHashMap().computeIfAbsent(Category.Type.LIVE, key -> new ArrayList<>());
        live.clear();
        int order = 0;
        for (Category category : categoryList.getItems()) {
            category.setSourceId(source.getSourceId());
            category.setCategoryOrder(order++);
            live.add(category);
        }
        // Categories are saved before any channel, because each channel refers to its category by
        // id.
        source.saveCategories();
        for (Category category : categoryList.getItems()) {
            for (Channel channel : channelsByCategory.getOrDefault(category.getId(), List.of())) {
                // Only channels without this source's id, meaning the -1 from newChannel, are
                // given the id and added; stored channels are skipped so they are not added twice.
                if (channel.getSourceId() != source.getSourceId()) {
                    channel.setSourceId(source.getSourceId());
                    IPTVBoss.getDatabase().addNewChannel(channel);
                }
            }
        }
    }

    /**
     * A new live channel with a random key. Its source id stays -1 until it is stored, which is
     * how unstored channels are told apart. It takes the category's default EPG source.
     */
    private Channel newChannel(Category category, String channelName, String url, String logo, String epgId) {
        Channel channel = new Channel();
        channel.setChannelKey(UUID.randomUUID().toString());
        channel.setSourceId(-1);
        channel.setType(Category.Type.LIVE);
        channel.setChannelName(channelName);
        channel.setOrginalChannelName(channelName);
        channel.setCategoryId(category.getId());
        channel.setOriginalCategoryId(category.getId());
        channel.setChannelUrl(url);
        channel.setTvglogo(logo);
        channel.setOrgLogo(logo);
        channel.setTvgid(epgId);
        channel.setOrgTvgid(epgId);
        // The EPG source comes from the category, so channels created under the same category
        // share it.
        channel.setEpgSourceId(category.getDefaultEpgSource());
        // The order is the number of channels the category holds in the dialog before this one, so
        // the first channel gets 0.
        channel.setChannelOrder(channelsByCategory.getOrDefault(category.getId(), List.of()).size());
        // Records the moment of creation in epoch milliseconds.
        channel.setAddedToBoss(System.currentTimeMillis());
        return channel;
    }
}
