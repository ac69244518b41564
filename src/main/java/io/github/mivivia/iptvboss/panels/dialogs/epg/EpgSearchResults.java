/*
 * Builds one search dialog per layout channel in the constructor, runs a first search at once and
 * blocks until the user closes it. The shared results table is filled by runSearch, both on open
 * and on each Search click. OK passes the selected row to assign, which compares it with the
 * source channel and queues only the differing fields as one batch event. With multi set, an extra
 * Cancel All button tells the Layout Editor to end the remaining searches.
 */
package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelComponent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelModifyEvent;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Searches the EPG sources for guide channels that match a layout channel and maps the chosen
 * one to it (EPG id, EPG source and, when EPG logos are used, the logo) as one undoable change.
 * In a multi-channel search each channel gets its own dialog, and "Cancel All" stops the rest.
 */
public class EpgSearchResults {

    /**
     * Built by configureTable, refilled by runSearch and read on OK, so all three work on the same
     * table.
     */
    private final TableView<EpgManager.RatedChannel> results = new TableView<>();

    public EpgSearchResults(LayoutChannel layoutChannel, String search, boolean multi) {
        Channel chan = IPTVBoss.getSourceManager().getChannel(layoutChannel);
        // A layout channel with no matching source channel gets no dialog.
        if (chan == null) {
            return;
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        Window owner = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, owner);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("menus.epgSearch") + " - " + chan.getChannelname());
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        // An empty or blank search text falls back to the channel name with common prefixes
        // removed.
        TextField searchField = new TextField(search == null || search.isBlank()
                ? Utils.getChannelNameWithoutCommonPrefixes(chan.getChannelname()) : search);
        Button searchButton = new Button(new TextFormatter().format("layoutEditor.search"));
        searchButton.setDefaultButton(true);
        // Each click runs a new search with the field's current text and replaces the table rows.
        searchButton.setOnAction(e -> runSearch(searchField.getText(), chan));
        HBox searchBox = new HBox(searchField, searchButton);
        searchBox.setSpacing(10);
        searchBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(searchField, Priority.ALWAYS);

        configureTable();
        VBox pane = new VBox(searchBox, results);
        pane.setSpacing(10);
        pane.setPrefSize(720, 420);
        VBox.setVgrow(results, Priority.ALWAYS);
        dialog.getDialogPane().setContent(pane);

        // Added only in multi mode; ButtonData.OTHER keeps it apart from the OK and Cancel
        // results.
        ButtonType cancelAll = new ButtonType("Cancel All", ButtonBar.ButtonData.OTHER);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        if (multi) {
            dialog.getDialogPane().getButtonTypes().add(cancelAll);
        }
        // OK stays disabled until a result is chosen.
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty()
                .bind(results.getSelectionModel().selectedItemProperty().isNull());
        results.setOnMouseClicked(click -> {
            // A double-click on a row acts like OK, but only when a row is selected, matching the
            // OK button's enabled state.
            if (click.getClickCount() == 2 && results.getSelectionModel().getSelectedItem() != null) {
                ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).fire();
            }
        });
        WindowBoundsUtil.configureDialog(dialog, owner, WindowBoundsUtil.DIALOG_POLICY);

        // Run before showing, so the dialog opens with results and, when any exist, the first one
        // selected.
        runSearch(searchField.getText(), chan);
        Platform.runLater(searchField::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            assign(layoutChannel, chan, results.getSelectionModel().getSelectedItem());
        } else if (result.isPresent() && result.get() == cancelAll && IPTVBoss.getLayoutsEditorPane() != null) {
            IPTVBoss.getLayoutsEditorPane().cancelEpgMultiSearch();
        }
    }

    private void configureTable() {
        results.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        results.setPlaceholder(new Label("No matching EPG channels."));
        TableColumn<EpgManager.RatedChannel, String> name = new TableColumn<>(new TextFormatter().format("dialogs.name"));
        // A channel with several names shows them joined, e.g. "BBC One, BBC 1".
        name.setCellValueFactory(value -> new ReadOnlyStringWrapper(String.join(", ", value.getValue().getChannel().getNames())));
        name.setPrefWidth(240);
        TableColumn<EpgManager.RatedChannel, String> epgId = new TableColumn<>(new TextFormatter().format("layoutEditor.epgid"));
        epgId.setCellValueFactory(value -> new ReadOnlyStringWrapper(value.getValue().getChannel().getOutputId()));
        epgId.setPrefWidth(200);
        TableColumn<EpgManager.RatedChannel, String> source = new TableColumn<>(new TextFormatter().format("layoutEditor.epgSource"));
        source.setCellValueFactory(value -> new ReadOnlyStringWrapper(value.getValue().getSource().getDisplayName()));
        source.setPrefWidth(160);
        TableColumn<EpgManager.RatedChannel, Number> rating = new TableColumn<>("Rating");
        rating.setCellValueFactory(value -> new ReadOnlyObjectWrapper<>(value.getValue().getRating()));
        results.getColumns().add(name);
        results.getColumns().add(epgId);
        results.getColumns().add(source);
        results.getColumns().add(rating);
    }

    /**
     * Rates the guide channels against the text at the Layout Editor's sensitivity, best first.
     */
    private void runSearch(String text, Channel chan) {
        // Without an open Layout Editor the sensitivity is 0.8.
        double sensitivity = IPTVBoss.getLayoutsEditorPane() != null ? IPTVBoss.getLayoutsEditorPane().getSensitivity() : 0.8;
        List<EpgManager.RatedChannel> rated = IPTVBoss.getMatcherService().getRatedChannels(text, chan.getOrgTvgid(), chan.getOrginalChannelName(), sensitivity);
        // A null result from the matcher becomes an empty table, which shows the placeholder.
        results.setItems(FXCollections.observableArrayList(rated == null ? List.of() : rated));
        if (!results.getItems().isEmpty()) {
            // Selecting the first row enables OK at once; an empty result leaves OK disabled.
            results.getSelectionModel().selectFirst();
        }
    }

    /**
     * Records only the fields that change; nothing is queued when the channel already carries the
     * chosen mapping.
     */
    private void assign(LayoutChannel layoutChannel, Channel chan, EpgManager.RatedChannel epgChan) {
        if (epgChan == null) {
            return;
        }
        HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
        String outputId = epgChan.getChannel().getOutputId();
        // Each entry holds the channel's current value and the chosen value, built with
        // Utils.getArrayValues.
        if (!outputId.equals(chan.getTvgid())) {
            toChange.put(LayoutChannelComponent.TVGID, Utils.getArrayValues(chan.getTvgid(), outputId));
        }
        if (chan.getEpgSourceId() != epgChan.getSource().getSourceid()) {
            // Both source ids are compared as numbers but stored as text.
            toChange.put(LayoutChannelComponent.EPGSOURCE, Utils.getArrayValues("" + chan.getEpgSourceId(), "" + epgChan.getSource().getSourceid()));
        }
        String tvgLogo = epgChan.getChannel().getLogo();
        // When the source uses a logo template, the template's entry for the guide channel's
        // original id replaces the channel logo, unless it is missing or empty.
        if (epgChan.getSource().isUseLogoTemplate()) {
            String templateLogo = epgChan.getSource().getLogoTemplate().get(epgChan.getChannel().getOriginalId());
            if (templateLogo != null && !templateLogo.isEmpty()) {
                tvgLogo = templateLogo;
            }
        }
        // The logo changes only with automatic EPG logos turned on, a non-empty logo, and a logo
        // different from the current one.
        if (IPTVBoss.getConfig().isUseEpgLogoAuto() && tvgLogo != null && !tvgLogo.isEmpty() && !tvgLogo.equals(chan.getTvglogo())) {
            toChange.put(LayoutChannelComponent.TVGLOGO, Utils.getArrayValues(chan.getTvglogo(), tvgLogo));
        }
        if (toChange.isEmpty()) {
            return;
        }
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
        ArrayList<LayoutChannel> channels = new ArrayList<>();
        channels.add(layoutChannel);
        // One modify event for one channel goes into a single batch for the channel's layout, so
        // the whole mapping is one change.
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), channels, layoutChannel.getLayoutId()));
    }
}
