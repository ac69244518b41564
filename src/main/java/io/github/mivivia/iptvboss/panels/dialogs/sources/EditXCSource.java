/*
 * Builds and runs a modal JavaFX dialog that either creates a new XC source or edits an existing
 * one, including an overlay for managing its live, VOD and series categories. All the work happens
 * in the constructor. It builds the form, fills it from the source or from the passed-in values,
 * shows the dialog and blocks, then persists the result. Categories are kept in three observable
 * lists, each wrapped by a filtered list that drives a list view. Categories removed in the
 * overlay wait in a pending list and are applied to the source only when OK is accepted. An event
 * filter on OK keeps the dialog open until the fields are filled, the URL parses and categories
 * are loaded.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.services.GuiSourceSyncRunner;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.SourceSyncSnapshot;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Callback;

/**
 * Each instance owns the state of one dialog; nothing is reused after the constructor returns. The
 * category collections, filters and overlay widgets are shared between the constructor's lambdas
 * and the private helpers below.
 */
@SuppressWarnings({"SameParameterValue", "ResultOfMethodCallIgnored"})
public class EditXCSource {

    // Master lists of every category per type, in sorted order. They hold the same Category
    // objects the source holds, so toggling inclusion changes those objects directly.
    private final ObservableList<Category> liveCategories;
    private final ObservableList<Category> vodCategories;
    private final ObservableList<Category> seriesCategories;
    // Filtered views over the master lists. Their predicates are replaced by applyCategoryFilter,
    // and the list views display only what these views pass.
    private final FilteredList<Category> filteredLiveCategories;
    private final FilteredList<Category> filteredVodCategories;
    private final FilteredList<Category> filteredSeriesCategories;
    private final ListView<Category> liveCategoriesList;
    private final ListView<Category> vodCategoriesList;
    private final ListView<Category> seriesCategoriesList;
    private final StackPane mainContent;
    private final Label noCategoriesFound;
    private final Label categorySummaryLabel;
    // The source being edited. It may be null when adding, which is why the stale checks and the
    // NoGUI checkbox test for null before using it.
    private final XCSource list;
    // Categories the user removed in the overlay, with no duplicates. They are handed to the
    // source only on OK in edit mode, and they are filtered out of refreshed results so a refresh
    // cannot bring them back.
    private final ArrayList<Category> categoriesPendingRemoval;
    // State captured before the form can change anything. getCategories writes new credentials
    // into the source early, so this snapshot is what later tells whether sync-relevant settings
    // actually changed.
    private final SourceSyncSnapshot sourceSnapshot;
    // When null, all three category sections are shown. Otherwise only the section for this type
    // is visible, and the predicate empties the other two lists.
    private final Category.Type initialCategoryType;
    private final CategoryStatusFilter initialCategoryStatusFilter;
    private final boolean openCategoryOverlayInitially;
    // Current status filter, starting from the initial one. The overlay's combo box changes it,
    // and the per-section text filters read it.
    private CategoryStatusFilter categoryStatusFilter;
    // Raw filter text for each type. It is remembered so that a change of status filter can
    // re-apply each section's text filter alongside it.
    private String liveCategoryTextFilter = "";
    private String vodCategoryTextFilter = "";
    private String seriesCategoryTextFilter = "";
    // The overlay is created once and then added to or removed from mainContent. Its refresh
    // button is captured through a consumer so that the OK filter and showCategoryOverlay can
    // style it and fire it.
    private StackPane categoryOverlay;
    private Button categoryOverlayRefreshButton;
    // Ensures the refresh button fires automatically at most once per dialog. Later loads need an
    // explicit click.
    private boolean categoryOverlayAutoLoadAttempted;

    // Opens the dialog with all category types, the ALL status filter, and the overlay closed.
    public EditXCSource(XCSource listToEdit, boolean edit, String name, String url, String usern, String pass, String output) {
        this(listToEdit, edit, name, url, usern, pass, output, null, CategoryStatusFilter.ALL, false);
    }

    // Opens the dialog with the category overlay already showing, scoped to the given type and
    // status filter.
    public EditXCSource(XCSource listToEdit, boolean edit, String name, String url, String usern, String pass, String output, Category.Type initialCategoryType, CategoryStatusFilter initialCategoryStatusFilter) {
        this(listToEdit, edit, name, url, usern, pass, output, initialCategoryType, initialCategoryStatusFilter, true);
    }

    // Blocks in showAndWait until the dialog closes. Persistence then happens here too, either
    // inside a ProgressWait for edits or through the source manager for new sources.
    private EditXCSource(XCSource listToEdit, boolean edit, String name, String url, String usern, String pass, String output, Category.Type initialCategoryType, CategoryStatusFilter initialCategoryStatusFilter, boolean openCategoryOverlayInitially) {
        list = listToEdit;
        sourceSnapshot = SourceSyncSnapshot.capture(listToEdit);
        this.initialCategoryType = initialCategoryType;
        // A null filter falls back to ALL, so later code can call matches on it without a null
        // check.
        this.initialCategoryStatusFilter = initialCategoryStatusFilter == null ? CategoryStatusFilter.ALL : initialCategoryStatusFilter;
        categoryStatusFilter = this.initialCategoryStatusFilter;
        this.openCategoryOverlayInitially = openCategoryOverlayInitially;
        liveCategories = FXCollections.observableArrayList();
        vodCategories = FXCollections.observableArrayList();
        seriesCategories = FXCollections.observableArrayList();
        // These start as accept-all predicates, so the lists show everything until
        // createCategorySection applies the real filter.
        filteredLiveCategories = new FilteredList<>(liveCategories, category -> true);
        filteredVodCategories = new FilteredList<>(vodCategories, category -> true);
        filteredSeriesCategories = new FilteredList<>(seriesCategories, category -> true);
        categoriesPendingRemoval = new ArrayList<>();

        Dialog<XCSource> dialog = new Dialog<>();
        Window referenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, referenceWindow);
        // Any input event on the dialog pane restarts the application's shared transition from its
        // beginning.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.addXCSource"));
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        // Applies the large-dialog size policy relative to the owner window. showCategoryOverlay
        // later resizes again with the same policy.
        WindowBoundsUtil.configureDialog(dialog, referenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);
        Window dialogOwner = referenceWindow;
        mainContent = new StackPane();
        categorySummaryLabel = new Label();
        categoryOverlayAutoLoadAttempted = false;

        // This one label shows both the "already in use" and the "alphanumeric only" messages;
        // invalidName swaps its text.
        Label alreadyInUse = new Label(new TextFormatter().format("dialogs.alreadyInUse"));
        alreadyInUse.setTextFill(Color.RED);
        alreadyInUse.setVisible(false);
        Label SourceNameLabel = new Label(new TextFormatter().format("dialogs.name"));
        TextField sourceName = new TextField();
        // The name is checked on every keystroke, against existing sources and against the
        // character rule.
        sourceName.textProperty().addListener((observable, oldValue, newValue) -> checkName(newValue, sourceName, alreadyInUse, edit));
        sourceName.setMaxWidth(230);
        HBox nameBox = new HBox(SourceNameLabel,alreadyInUse);
        nameBox.setSpacing(3);
        VBox SourceNameBox = new VBox(nameBox, sourceName);
        SourceNameBox.setMinWidth(230);

        Label usernameLabel = new Label(new TextFormatter().format("dialogs.username"));
        TextField username = new TextField();
        // Blank credentials get the error style as soon as they change. Whitespace counts as
        // blank.
        username.textProperty().addListener((observable, oldValue, newValue) -> validate(username));
        sourceName.setMaxWidth(230);
        VBox usernameBox = new VBox(usernameLabel,username);
        usernameBox.setMinWidth(230);

        Label passwordLabel = new Label(new TextFormatter().format("dialogs.password"));
        TextField password = new TextField();
        password.textProperty().addListener((observable, oldValue, newValue) -> validate(password));
        sourceName.setMaxWidth(230);
        VBox passwordBox = new VBox(passwordLabel,password);
        passwordBox.setMinWidth(230);

        HBox listDetailsBox = new HBox(SourceNameBox,usernameBox,passwordBox);
        listDetailsBox.setSpacing(10);
        listDetailsBox.setMinWidth(700);

        Label SourceLinkLabel = new Label(new TextFormatter().format("dialogs.xcLoginLink"));
        SourceLinkLabel.setMinWidth(600);
        TextField sourceLink = new TextField();
        sourceLink.setMinWidth(600);
        sourceLink.textProperty().addListener((observable, oldValue, newValue) -> validate(sourceLink));
        VBox SourceLinkBox = new VBox(SourceLinkLabel,sourceLink);

        Label customSportsChannelNamesLabel = new Label(new TextFormatter().format("dialogs.customSportsChannelNames"));
        TextField customSportsChannelNames = new TextField();
        customSportsChannelNames.setPrefWidth(360);
        customSportsChannelNames.setPromptText(new TextFormatter().format("dialogs.localOrHostedTxt"));
        Button customSportsBrowse = new Button(new TextFormatter().format("dialogs.browse"));
        customSportsBrowse.setOnAction((ActionEvent e) -> {
            FileChooser customSportsChooser = new FileChooser();
            //Set extension filter
            customSportsChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(new TextFormatter().format("dialogs.txtFiles"), "*.txt"));
            //Show open file dialog
            if (!IPTVBoss.getLastFileLocation()[0].isEmpty()) {
                customSportsChooser.setInitialDirectory(new File(IPTVBoss.getLastFileLocation()[0]));
            }
            File file = customSportsChooser.showOpenDialog(dialogOwner);
            // A cancelled chooser returns null and leaves the field and the remembered directory
            // as they were. A chosen file stores its absolute path and remembers its parent
            // folder.
            if(file != null){
                customSportsChannelNames.setText(file.getAbsolutePath());
                IPTVBoss.getLastFileLocation()[0] = file.getParent();
            }
        });
        HBox customSportsChannelNamesPart2 = new HBox(customSportsChannelNames,customSportsBrowse);
        customSportsChannelNamesPart2.setSpacing(5);
        VBox customSportsChannelNamesBox = new VBox(customSportsChannelNamesLabel, customSportsChannelNamesPart2);

        Label steamType = new Label(new TextFormatter().format("dialogs.streamFormat"));
        // TS comes first and is preselected. Prefill and edit mode may switch it to M3U8 by value.
        String[] typeList = { "TS", "M3U8" };
        ComboBox<String> streamFormat = new ComboBox<>();
        streamFormat.getItems().addAll(typeList);
        streamFormat.getSelectionModel().select(0);
        VBox formatBox = new VBox(steamType, streamFormat);

        HBox linkAndStreamBox = new HBox(SourceLinkBox,formatBox);
        linkAndStreamBox.setSpacing(10);

        Label prefixLabel = new Label(new TextFormatter().format("dialogs.prefixSuffix"));
        CheckBox useAsPrefix = new CheckBox(new TextFormatter().format("dialogs.useAsPrefix"));
        HBox prefixLabelBox = new HBox(prefixLabel, useAsPrefix);
        prefixLabelBox.setSpacing(5);
        TextField prefix = new TextField();
        prefix.setMaxWidth(230);
        VBox prefixBox = new VBox(prefixLabelBox, prefix);
        prefixBox.setMinWidth(230);

        Label SourceColorLabel = new Label(new TextFormatter().format("dialogs.sourceColor"));
        // Default colours for a new source; in edit mode they are replaced by the source's stored
        // colour strings.
        ColorPicker colorPicker = new ColorPicker(Color.valueOf("#0000FF"));
        ColorPicker colorPickerDark = new ColorPicker(Color.valueOf("#00FFFF"));
        HBox colorPickerBox = new HBox(SourceColorLabel, colorPicker, colorPickerDark);
        colorPickerBox.setSpacing(5);
        colorPickerBox.setAlignment(Pos.CENTER_LEFT);

        CheckBox ignoreVod = new CheckBox(new TextFormatter().format("dialogs.ignoreVod"));
        ignoreVod.setSelected(false);
        CheckBox outputVod = new CheckBox("Output VOD in M3U");
        outputVod.setSelected(false);
        CheckBox ignoreSeries = new CheckBox(new TextFormatter().format("dialogs.ignoreSeries"));
        ignoreSeries.setSelected(false);
        CheckBox outputSeries = new CheckBox("Output Series in M3U");
        outputSeries.setSelected(false);
        CheckBox autoSync = new CheckBox(new TextFormatter().format("dialogs.autoSyncOnGUI"));
        autoSync.setSelected(false);
        CheckBox disableNoGuiUserChecks = new CheckBox("Disable NoGUI user checks");
        disableNoGuiUserChecks.setTooltip(new Tooltip("Skip automatic user credential and expiry refreshes for this source during NoGUI sync."));
        // The NoGUI flag is read from the source whenever one is given. It is not written in the
        // result converter; it is applied after showAndWait returns.
        disableNoGuiUserChecks.setSelected(list != null && list.isNoGuiUserChecksDisabled());
        // These cleanup controls are seeded from the source and written back with applyTo on both
        // the edit path and the add path.
        StaleGroupCleanupControls staleGroups = new StaleGroupCleanupControls(list);
        CheckBox autoRemove = new CheckBox(new TextFormatter().format("dialogs.autoClearChannels"));
        autoRemove.setSelected(true);
        Label daysLabel = new Label(new TextFormatter().format("dialogs.days"));
        // The days choices are 0 through 5, so each item's index equals its value. Index 2
        // therefore selects two days, and selecting by index in edit mode lands on the stored
        // value.
        Integer[] daysList  = new Integer[6];
        for (int i = 0; i < 6; i++) {
            daysList[i] = i;
        }
        ComboBox<Integer> days = new ComboBox<>();
        days.getItems().addAll(daysList);
        days.getSelectionModel().select(2);
        HBox autoRemoveBox = new HBox(autoRemove, days, daysLabel);
        autoRemoveBox.setSpacing(5);
        autoRemoveBox.setAlignment(Pos.CENTER_LEFT);

        CheckBox useFullAPI = new CheckBox("Grab Series Episodes Using API");
        useFullAPI.setSelected(false);
        // The API option, the rate label and the rate choices are all bound to be disabled unless
        // series output is checked.
        useFullAPI.disableProperty().bind(outputSeries.selectedProperty().not());
        Label seriesPerBatchLabel = new Label("Rate Limit (rps): ");
        seriesPerBatchLabel.disableProperty().bind(outputSeries.selectedProperty().not());
        ArrayList<Integer> seriesPerBatchList  = new ArrayList<>();
        // The rate limit choices run from 5 to 60, which is 56 values. Selecting Integer 20 picks
        // that value by equality, not by index.
        for (int i = 5; i <= 60; i++) {
            seriesPerBatchList.add(i);
        }
        ComboBox<Integer> seriesPerBatch = new ComboBox<>();
        seriesPerBatch.getItems().addAll(seriesPerBatchList);
        seriesPerBatch.getSelectionModel().select(Integer.valueOf(20));
        seriesPerBatch.disableProperty().bind(outputSeries.selectedProperty().not());
        HBox fullApiBox = new HBox(useFullAPI, seriesPerBatchLabel, seriesPerBatch);
        fullApiBox.setSpacing(5);
        fullApiBox.setAlignment(Pos.CENTER_LEFT);

        CheckBox autoEnableGroups = new CheckBox(new TextFormatter().format("dialogs.autoEnableCategories"));
        autoEnableGroups.setSelected(true);

        CheckBox addEpgSource = new CheckBox(new TextFormatter().format("dialogs.addEpgSourceFromSource"));
        addEpgSource.setSelected(false);

        HBox hBox = new HBox(ignoreVod, outputVod, ignoreSeries, outputSeries);
        hBox.setSpacing(10);
        VBox checkboxes = new VBox(colorPickerBox,
                hBox,
                autoSync,
                disableNoGuiUserChecks,
                autoEnableGroups,
                autoRemoveBox,
                staleGroups,
                fullApiBox,
                addEpgSource);
        checkboxes.setSpacing(10);

        // Each list view is backed by its filtered view, so it shows only categories that pass the
        // current type, status and text filter.
        liveCategoriesList = new ListView<>(filteredLiveCategories);
        configureCategoryList(liveCategoriesList);
        vodCategoriesList = new ListView<>(filteredVodCategories);
        configureCategoryList(vodCategoriesList);
        seriesCategoriesList = new ListView<>(filteredSeriesCategories);
        configureCategoryList(seriesCategoriesList);

        //if editing
        if(edit) {
            dialog.setTitle(new TextFormatter().format("dialogs.editXCSource"));
            addEpgSource.setVisible(false);
            addEpgSource.setDisable(true);
            sourceName.setText(list.getName());
            username.setText(list.getUsername());
            password.setText(list.getPassword());
            sourceLink.setText(list.getUrl());
            days.getSelectionModel().select(list.getDaysToWaitForRemoval());
            // The stream format is selected by its string value, so it must be one of "TS" or
            // "M3U8" to match an item.
            streamFormat.getSelectionModel().select(list.getStreamFormat());
            autoSync.setSelected(list.syncOnStart());
            autoRemove.setSelected(list.autoDeleteRemoved());
            ignoreVod.setSelected(list.isIgnoreVod());
            ignoreSeries.setSelected(list.isIgnoreSeries());
            colorPicker.setValue(Color.valueOf(list.getColor()));
            colorPickerDark.setValue(Color.valueOf(list.getDarkColor()));
            useFullAPI.setSelected(list.autoDeleteRemoved());
            autoEnableGroups.setSelected(list.isAutoEnableNewCategories());
            // A checked box means series episodes come from the API, which is the inverse of the
            // source's use-M3U-for-series setting.
            useFullAPI.setSelected(!list.useM3uForSeries());
            seriesPerBatch.getSelectionModel().select(Integer.valueOf(list.getBatchSize()));
            prefix.setText(list.getPrefix());
            useAsPrefix.setSelected(list.isUseAsPrefix());
            outputVod.setSelected(list.isOutputVodToM3u());
            outputSeries.setSelected(list.isOutputSeriesToM3u());
            customSportsChannelNames.setText(list.getCustomSportsChannelNames());


            // Each category type is sorted by Category's natural order before it is copied into
            // the observable list. When the source has no entry for a type, that list stays empty.
            if (list.getCategoriesHashMap().get(Category.Type.LIVE) != null) {
                ArrayList<Category> categories = list.getCategoriesHashMap().get(Category.Type.LIVE);
                Collections.sort(categories);
                liveCategories.setAll(categories);
            } else {
                liveCategories.clear();
            }

            if (list.getCategoriesHashMap().get(Category.Type.VOD) != null) {
                ArrayList<Category> categories = list.getCategoriesHashMap().get(Category.Type.VOD);
                Collections.sort(categories);
                vodCategories.setAll(categories);
            } else {
                vodCategories.clear();
            }
            if (list.getCategoriesHashMap().get(Category.Type.SERIES) != null) {
                ArrayList<Category> categories = list.getCategoriesHashMap().get(Category.Type.SERIES);
                Collections.sort(categories);
                seriesCategories.setAll(categories);
            } else {
                seriesCategories.clear();
            }

            //else it is adding fill in blanks if possible
        } else {
            if (name != null) {
                sourceName.setText(name);
            }
            if (url != null) {
                String newUrl = url.replace("/get.php", "");
                sourceLink.setText(newUrl);
            }
            if (usern != null) {
                username.setText(usern);
            }
            if (pass != null) {
                password.setText(pass);
            }
            if (output != null) {
                // The match ignores case, so "m3u8" or "M3U8" selects M3U8. Any other non-null
                // value selects TS.
                if (output.equalsIgnoreCase("m3u8")) {
                    streamFormat.getSelectionModel().select("M3U8");
                } else {
                    streamFormat.getSelectionModel().select("TS");
                }
            }
        }

        noCategoriesFound = new Label(new TextFormatter().format("dialogs.couldNotLoadCats"));
        noCategoriesFound.setTextFill(Color.RED);
        noCategoriesFound.setVisible(false);
        // The summary label listens to all three master lists. It is also updated once directly,
        // because the edit prefill above ran before the listener was attached.
        ListChangeListener<Category> summaryListener = change -> updateCategorySummaryLabel();
        liveCategories.addListener(summaryListener);
        vodCategories.addListener(summaryListener);
        seriesCategories.addListener(summaryListener);
        updateCategorySummaryLabel();

        categoryOverlay = createCategoryOverlay(refreshButton -> {
            categoryOverlayRefreshButton = refreshButton;
            refreshButton.setFont(Font.font("Arial", FontWeight.BOLD, 14));
            refreshButton.setOnAction(f -> {
                // isValid returns false only when all four fields are non-blank, so loading
                // proceeds only in that case. Otherwise validate has already marked the blank
                // fields.
                if (!isValid(sourceName, username, password, sourceLink)) {
                    // An unusable URL turns the refresh button's border red, shows the error
                    // label, and stops without a request.
                    String normalizedUrl = normalizeXcBaseUrl(sourceLink.getText());
                    if (normalizedUrl == null) {
                        refreshButton.setStyle("-fx-border-color: red;");
                        noCategoriesFound.setVisible(true);
                        return;
                    }
                    refreshButton.setStyle("-fx-border-color: gray;");
                    // Credentials are trimmed, and the ignore flags are read at click time.
                    // getCategories posts its list updates back through Platform.runLater.
                    Runnable runnable = () -> getCategories(normalizedUrl, username.getText().trim(), password.getText().trim(), refreshButton, edit, ignoreVod.isSelected(), ignoreSeries.isSelected());
                    new ProgressWait(mainContent, runnable, "Loading Categories", "Error Loading Categories");
                }
            });
        });

        Button refreshCategoriesButton = new Button("Refresh Categories");
        refreshCategoriesButton.setFont(Font.font("Arial", FontWeight.BOLD, 14));
        // Automatic loading is requested only when adding, when no categories exist yet, and when
        // every field is filled. In all other cases the overlay simply opens.
        refreshCategoriesButton.setOnAction(event -> showCategoryOverlay(!edit && categoriesEmpty() && !isValid(sourceName, username, password, sourceLink), dialog, dialogOwner));
        HBox categoriesButtonRow = new HBox(refreshCategoriesButton, categorySummaryLabel);
        categoriesButtonRow.setAlignment(Pos.CENTER_LEFT);
        categoriesButtonRow.setSpacing(10);
        VBox categoriesBox = new VBox(categoriesButtonRow);
        categoriesBox.setSpacing(5);

        VBox box = new VBox(listDetailsBox,
                linkAndStreamBox,
                customSportsChannelNamesBox,
                prefixBox,
                checkboxes,
                categoriesBox);
        box.setSpacing(15);
        mainContent.getChildren().add(box);
        ScrollPane scrollPane = WindowBoundsUtil.wrapScrollable(mainContent);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(scrollPane);
        // The type-scoped constructor opens the overlay at once but does not auto-load. Any later
        // auto-load still depends on the one-shot flag.
        if (this.openCategoryOverlayInitially) {
            showCategoryOverlay(false, dialog, dialogOwner);
        }

        // Deferring the focus request lets it run after the dialog has been laid out and shown.
        Platform.runLater(sourceName::requestFocus);

        // Only OK produces a result. If the URL fails normalization, null is returned, showAndWait
        // yields an empty Optional, and nothing after it runs.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                String link = normalizeXcBaseUrl(sourceLink.getText());
                if (link == null) {
                    return null;
                }
                if(edit) {
                    // Pending removals reach the source before its category lists are overwritten,
                    // and the pending list is emptied here.
                    removePendingCategories(list);
                    list.setName(sourceName.getText());
                    // Credentials are trimmed, but the name is stored as typed. The URL is the
                    // normalized form, with a scheme and a trailing slash.
                    list.setUsername(username.getText().trim());
                    list.setPassword(password.getText().trim());
                    list.setUrl(link);
                    list.setStreamFormat(streamFormat.getSelectionModel().getSelectedItem());
                    list.setDaysToWaitForRemoval(days.getSelectionModel().getSelectedItem());
                    list.setSyncOnStart(autoSync.isSelected());
                    list.setIgnoreVod(ignoreVod.isSelected());
                    list.setIgnoreSeries(ignoreSeries.isSelected());
                    list.setAutoDeleteRemoved(autoRemove.isSelected());
                    staleGroups.applyTo(list);
                    list.setAutoEnableNewCategories(autoEnableGroups.isSelected());
                    list.setBatchSize(seriesPerBatch.getSelectionModel().getSelectedItem());
                    list.setUseM3uForSeries(!useFullAPI.isSelected());
                    list.setColor(colorPicker.getValue().toString());
                    list.setDarkColor(colorPickerDark.getValue().toString());
                    list.setPrefix(prefix.getText());
                    list.setUseAsPrefix(useAsPrefix.isSelected());
                    list.setOutputVodToM3u(outputVod.isSelected());
                    list.setOutputSeriesToM3u(outputSeries.isSelected());
                    list.setCustomSportsChannelNames(Utils.trimTextAreaReturn(customSportsChannelNames));

                    //fill sourceCategoryHashMap with live, vod and series categories
                    list.getCategoriesHashMap().computeIfAbsent(Category.Type.LIVE, k -> new ArrayList<>());
                    // Makes sure all three type keys exist so the get-clear-addAll steps below
                    // cannot hit a null list. Each list is then replaced with the dialog's
                    // contents in display order.
                    list.getCategoriesHashMap().computeIfAbsent(Category.Type.VOD, k -> new ArrayList<>());
                    list.getCategoriesHashMap().computeIfAbsent(Category.Type.SERIES, k -> new ArrayList<>());
                    list.getCategoriesHashMap().get(Category.Type.LIVE).clear();
                    list.getCategoriesHashMap().get(Category.Type.LIVE).addAll(liveCategories);
                    list.getCategoriesHashMap().get(Category.Type.VOD).clear();
                    list.getCategoriesHashMap().get(Category.Type.VOD).addAll(vodCategories);
                    list.getCategoriesHashMap().get(Category.Type.SERIES).clear();
                    list.getCategoriesHashMap().get(Category.Type.SERIES).addAll(seriesCategories);
                    // Categories are saved here. The source's other settings are written later by
                    // the save runnable after the dialog closes.
                    list.saveCategories();
                    return list;
                }
                // Creates and registers the new source through the database, using the form values
                // as positional arguments. The cast relies on the "xc" type producing an XCSource.
                XCSource source = (XCSource) IPTVBoss.getDatabase().addNewSource(sourceName.getText(), "xc", username.getText().trim(), password.getText().trim(), link, null, autoSync.isSelected(), autoRemove.isSelected(), streamFormat.getValue(), autoEnableGroups.isSelected(), days.getSelectionModel().getSelectedItem(), "", !useFullAPI.isSelected(), seriesPerBatch.getSelectionModel().getSelectedItem(), 0, "", "", colorPicker.getValue().toString(), colorPickerDark.getValue().toString(), false, ignoreVod.isSelected(), ignoreSeries.isSelected(), prefix.getText(), useAsPrefix.isSelected(), outputVod.isSelected(), outputSeries.isSelected(),"UTC", Utils.trimTextAreaReturn(customSportsChannelNames));
                // Cleanup settings are not among addNewSource's arguments. They are applied
                // afterwards, and updateSource writes them.
                staleGroups.applyTo(source);
                IPTVBoss.getDatabase().updateSource(source);
                // Categories loaded before the source existed are tagged with the new source's id
                // before they are attached to it.
                for (Category category : liveCategories) {
                    category.setSourceId(source.getSourceId());
                }
                for (Category category : vodCategories) {
                    category.setSourceId(source.getSourceId());
                }
                for (Category category : seriesCategories) {
                    category.setSourceId(source.getSourceId());
                }

                source.getCategoriesHashMap().computeIfAbsent(Category.Type.LIVE, k -> new ArrayList<>());
                source.getCategoriesHashMap().computeIfAbsent(Category.Type.VOD, k -> new ArrayList<>());
                source.getCategoriesHashMap().computeIfAbsent(Category.Type.SERIES, k -> new ArrayList<>());
                source.getCategoriesHashMap().get(Category.Type.LIVE).clear();
                source.getCategoriesHashMap().get(Category.Type.LIVE).addAll(liveCategories);
                source.getCategoriesHashMap().get(Category.Type.VOD).clear();
                source.getCategoriesHashMap().get(Category.Type.VOD).addAll(vodCategories);
                source.getCategoriesHashMap().get(Category.Type.SERIES).clear();
                source.getCategoriesHashMap().get(Category.Type.SERIES).addAll(seriesCategories);
                // The per-source category and channel tables are created before saveCategories
                // writes the categories.
                IPTVBoss.getDatabase().createCategoriesTable(source);
                IPTVBoss.getDatabase().createChannelsTable(source);
                source.saveCategories();
                return source;
            }
            return null;
        });

        // This filter runs before the dialog closes. Consuming the event keeps the dialog open,
        // and the result converter is then never reached.
        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            boolean sourceFieldsValid = !isValid(sourceName, username, password, sourceLink)
                    && normalizeXcBaseUrl(sourceLink.getText()) != null;
            if (!sourceFieldsValid) {
                ae.consume();
                return;
            }
            // When the gate asks for the category manager, the refresh button is marked red if no
            // categories exist. The overlay then opens and auto-loads once if it has not done so
            // already.
            if (SourceDialogCategoryGate.shouldOpenCategoryManager(sourceFieldsValid, categoriesEmpty())) {
                validateCategories(categoryOverlayRefreshButton);
                ae.consume();
                showCategoryOverlay(true, dialog, dialogOwner);
            }
        });
        // Blocks until the dialog closes. The result is the edited source, the new source, or
        // empty for Cancel or an unusable URL.
        Optional<XCSource> result = dialog.showAndWait();
        result.ifPresent(source -> {
            // The NoGUI flag is applied after the converter for both paths. A new source is
            // written again only when the flag is set, and a failed write throws.
            source.setNoGuiUserChecksDisabled(disableNoGuiUserChecks.isSelected());
            if (!edit && source.isNoGuiUserChecksDisabled() && !IPTVBoss.getDatabase().updateSource(source)) {
                throw new IllegalStateException("Source settings could not be persisted");
            }
            if (edit) {
                // Only changes that the snapshot counts as sync-relevant lead to the sync prompt.
                // Editing the name alone, for instance, does not trigger it unless the snapshot
                // counts it.
                final boolean syncRelevantChanges = sourceSnapshot != null && sourceSnapshot.hasSyncRelevantChanges(source);
                // Persists the source and refreshes its default user. The panes are updated on the
                // JavaFX thread, and each only if it exists.
                final Runnable save = () -> {
                    if (!IPTVBoss.getDatabase().updateSource(source)) {
                        throw new IllegalStateException("Source settings could not be persisted");
                    }
                    IPTVBoss.getSourceManager().updateDefaultUser(source);
                    Platform.runLater(() -> {
                        if (IPTVBoss.getSourceGUIPane() != null) {
                            IPTVBoss.getSourceGUIPane().updateSourceListView(source);
                        }
                        if (IPTVBoss.getLayoutsEditorPane() != null) {
                            IPTVBoss.getLayoutsEditorPane().updateLayoutList();
                        }
                    });
                };
                // Asks whether to sync, and only if relevant settings changed. Accepting runs a
                // single-source GUI sync with its own progress messages.
                final Runnable afterSave = () -> {
                    if (syncRelevantChanges) {
                        SourceSyncPrompt.ask(source, () -> GuiSourceSyncRunner.runSingle(source, true, false, "Updating Source: " + source.getName(), "Update Source", "GUI XC source synchronization"));
                    }
                };
                // ProgressWait is given no parent node and receives afterSave as its follow-up
                // action.
                new ProgressWait(null, save, "Updating Source: " + source.getName(), "Error Updating Source", afterSave);
            } else {
                // New sources are added and synced right away, and the EPG option is passed
                // through. This option is hidden and disabled in edit mode.
                IPTVBoss.getSourceManager().addSourceAndSync(source, addEpgSource.isSelected());
            }
        });
    }

    // All three list views get the same setup: multiple selection, the category cell factory, and
    // a context menu bound to that specific list.
    private void configureCategoryList(ListView<Category> listView) {
        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        listView.setCellFactory(getCallbackListener());
        listView.setContextMenu(createCategoryContextMenu(listView));
    }

    // The consumer runs first, so the caller can store and wire the refresh button before it is
    // placed in the layout. The translucent backdrop picks on its bounds, which keeps clicks from
    // reaching the form beneath while the overlay is open.
    private StackPane createCategoryOverlay(Consumer<Button> refreshButtonConfigurer) {
        Button refreshButton = new Button("Refresh Categories");
        refreshButtonConfigurer.accept(refreshButton);
        Button closeButton = new Button("Close");
        // Closing only detaches the overlay from mainContent. Its lists, filters and one-shot
        // auto-load flag survive for the next time it opens.
        closeButton.setOnAction(e -> mainContent.getChildren().remove(categoryOverlay));
        VBox liveCategoriesListBox = createCategorySection(new TextFormatter().format("dialogs.liveCategories"), Category.Type.LIVE, liveCategoriesList, liveCategories, filteredLiveCategories);
        VBox vodCategoriesListBox = createCategorySection(new TextFormatter().format("dialogs.vodCategories"), Category.Type.VOD, vodCategoriesList, vodCategories, filteredVodCategories);
        VBox seriesCategoriesListBox = createCategorySection(new TextFormatter().format("dialogs.seriesCategories"), Category.Type.SERIES, seriesCategoriesList, seriesCategories, filteredSeriesCategories);
        setCategorySectionScope(liveCategoriesListBox, Category.Type.LIVE);
        setCategorySectionScope(vodCategoriesListBox, Category.Type.VOD);
        setCategorySectionScope(seriesCategoriesListBox, Category.Type.SERIES);
        HBox categoriesListBox = new HBox(liveCategoriesListBox, vodCategoriesListBox, seriesCategoriesListBox);
        categoriesListBox.setSpacing(20);

        ComboBox<CategoryStatusFilter> statusFilter = new ComboBox<>(FXCollections.observableArrayList(CategoryStatusFilter.values()));
        statusFilter.setPromptText("Category status");
        statusFilter.setValue(initialCategoryStatusFilter);
        statusFilter.setOnAction(event -> {
            // A cleared combo box counts as ALL. Each section is re-filtered with its remembered
            // text, so the status filter and the text filter are always combined.
            categoryStatusFilter = statusFilter.getValue() == null ? CategoryStatusFilter.ALL : statusFilter.getValue();
            applyCategoryFilter(filteredLiveCategories, Category.Type.LIVE, getCategoryTextFilter(Category.Type.LIVE), categoryStatusFilter);
            applyCategoryFilter(filteredVodCategories, Category.Type.VOD, getCategoryTextFilter(Category.Type.VOD), categoryStatusFilter);
            applyCategoryFilter(filteredSeriesCategories, Category.Type.SERIES, getCategoryTextFilter(Category.Type.SERIES), categoryStatusFilter);
        });

        Label statusFilterLabel = new Label("Status:");
        HBox actions = new HBox(refreshButton, closeButton, statusFilterLabel, statusFilter, noCategoriesFound);
        actions.setAlignment(Pos.CENTER_LEFT);
        actions.setSpacing(10);

        VBox card = new VBox(actions, categoriesListBox);
        card.setSpacing(10);
        card.setPadding(new Insets(16));
        card.setMaxWidth(1200);
        card.setStyle("-fx-background-color: -fx-base; -fx-border-color: gray; -fx-border-width: 1;");

        StackPane overlay = new StackPane(card);
        overlay.setStyle("-fx-background-color: rgba(0,0,0,0.35);");
        overlay.setPickOnBounds(true);
        StackPane.setAlignment(card, Pos.CENTER);
        return overlay;
    }

    // Adds the overlay only if it is not already present, then resizes the dialog for it. A
    // requested auto-refresh fires the stored button once; later requests are ignored because the
    // flag stays set.
    private void showCategoryOverlay(boolean autoRefresh, Dialog<?> dialog, Window referenceWindow) {
        if (!mainContent.getChildren().contains(categoryOverlay)) {
            mainContent.getChildren().add(categoryOverlay);
            WindowBoundsUtil.resizeDialogToContentLater(dialog, referenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);
        }
        if (autoRefresh && !categoryOverlayAutoLoadAttempted && categoryOverlayRefreshButton != null) {
            categoryOverlayAutoLoadAttempted = true;
            categoryOverlayRefreshButton.fire();
        }
    }

    // Builds one column of the overlay. The list, its filter field and its labels stay in step
    // through listeners on both the master list and the filtered list. The initial filter uses
    // empty text and the current status filter.
    private VBox createCategorySection(String title, Category.Type type, ListView<Category> listView, ObservableList<Category> allCategories, FilteredList<Category> filteredCategories) {
        Label titleLabel = new Label();
        Label countLabel = new Label();
        Button clearStaleButton = new Button("Clear Stale");
        TextField filterField = new TextField();
        Button clearFilterButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, new TextFormatter().format("layoutEditor.clear"));
        filterField.setPromptText("Filter categories...");
        clearFilterButton.setVisible(false);
        clearFilterButton.setManaged(false);
        clearFilterButton.setOnAction(event -> filterField.clear());
        // Clear Stale removes only the stale categories that the current filter shows. Stale
        // categories hidden by the filter stay in place.
        clearStaleButton.setOnAction(event -> removeCategories(getScopedOutOfDateCategories(filteredCategories), listView));
        filterField.textProperty().addListener((observable, oldValue, newValue) -> {
            setCategoryTextFilter(type, newValue);
            applyCategoryFilter(filteredCategories, type, newValue, categoryStatusFilter);
            // Whitespace-only text hides the clear button and drops it from the layout, although
            // the filter still treats it as empty after trimming.
            boolean hasFilter = newValue != null && !newValue.trim().isEmpty();
            clearFilterButton.setVisible(hasFilter);
            clearFilterButton.setManaged(hasFilter);
            updateCategoryLabels(titleLabel, countLabel, clearStaleButton, title, filteredCategories, allCategories);
        });
        // Listening to both lists covers additions and removals as well as filter changes that
        // alter what is shown without touching the master list.
        allCategories.addListener((ListChangeListener<Category>) change -> updateCategoryLabels(titleLabel, countLabel, clearStaleButton, title, filteredCategories, allCategories));
        filteredCategories.addListener((ListChangeListener<Category>) change -> updateCategoryLabels(titleLabel, countLabel, clearStaleButton, title, filteredCategories, allCategories));
        applyCategoryFilter(filteredCategories, type, "", categoryStatusFilter);
        updateCategoryLabels(titleLabel, countLabel, clearStaleButton, title, filteredCategories, allCategories);

        HBox actions = new HBox(clearStaleButton);
        actions.setSpacing(5);
        HBox filterBox = new HBox(filterField, clearFilterButton);
        filterBox.setSpacing(5);

        VBox section = new VBox(titleLabel, actions, filterBox, listView, countLabel);
        section.setSpacing(5);
        return section;
    }

    // Sections outside the initial type are also made unmanaged, so they take no space in the row
    // instead of leaving gaps.
    private void setCategorySectionScope(VBox section, Category.Type type) {
        boolean visible = initialCategoryType == null || initialCategoryType == type;
        section.setVisible(visible);
        section.setManaged(visible);
    }

    // For example, 10 live, 0 VOD and 3 series categories with 2 stale gives "Live: 10 / VOD: 0 /
    // Series: 3 / Stale: 2". When all three lists are empty, the placeholder text is shown
    // instead.
    private void updateCategorySummaryLabel() {
        if (categoriesEmpty()) {
            categorySummaryLabel.setText("No categories loaded");
        } else {
            categorySummaryLabel.setText("Live: " + liveCategories.size()
                    + " / VOD: " + vodCategories.size()
                    + " / Series: " + seriesCategories.size()
                    + " / Stale: " + getOutOfDateCategoryCount());
        }
    }

    private boolean categoriesEmpty() {
        return liveCategories.isEmpty() && vodCategories.isEmpty() && seriesCategories.isEmpty();
    }

    // For example, with 40 categories, 5 shown and 3 stale in total, the count reads "5 shown / 40
    // total / 3 stale". The clear button appears only if at least one shown category is stale.
    private void updateCategoryLabels(Label titleLabel, Label countLabel, Button clearStaleButton, String title, FilteredList<Category> filteredCategories, ObservableList<Category> allCategories) {
        int staleCount = countOutOfDateCategories(allCategories);
        titleLabel.setText(title + " (" + allCategories.size() + ")");
        countLabel.setText(filteredCategories.size() + " shown / " + allCategories.size() + " total / "
                + staleCount + " stale");
        boolean hasStaleCategories = countOutOfDateCategories(filteredCategories) > 0;
        clearStaleButton.setVisible(hasStaleCategories);
        clearStaleButton.setManaged(hasStaleCategories);
    }

    // A category passes if its type is in scope, its status matches, and its name contains the
    // trimmed, lower-cased text. For example, "  Sports " becomes "sports" and matches "UK Sports
    // HD". A category with a null name passes only while the text is empty.
    private void applyCategoryFilter(FilteredList<Category> filteredCategories, Category.Type type, String filterText, CategoryStatusFilter statusFilter) {
        String normalizedFilter = filterText == null ? "" : filterText.trim().toLowerCase();
        CategoryStatusFilter effectiveStatusFilter = statusFilter == null ? CategoryStatusFilter.ALL : statusFilter;
        filteredCategories.setPredicate(category -> (initialCategoryType == null || initialCategoryType == type)
                && effectiveStatusFilter.matches(list, category)
                && (normalizedFilter.isEmpty()
                || (category.getName() != null && category.getName().toLowerCase().contains(normalizedFilter))));
    }

    // Returns the remembered raw text for the type. applyCategoryFilter trims it and lowers its
    // case.
    private String getCategoryTextFilter(Category.Type type) {
        return switch (type) {
            case LIVE -> liveCategoryTextFilter;
            case VOD -> vodCategoryTextFilter;
            case SERIES -> seriesCategoryTextFilter;
        };
    }

    // Stores null as an empty string, so getCategoryTextFilter never returns null.
    private void setCategoryTextFilter(Category.Type type, String filterText) {
        String value = filterText == null ? "" : filterText;
        switch (type) {
            case LIVE -> liveCategoryTextFilter = value;
            case VOD -> vodCategoryTextFilter = value;
            case SERIES -> seriesCategoryTextFilter = value;
            default -> {
            }
        }
    }

    // Walks the filtered view, so the result holds only stale categories visible under the current
    // filters.
    private List<Category> getScopedOutOfDateCategories(FilteredList<Category> filteredCategories) {
        ArrayList<Category> outOfDateCategories = new ArrayList<>();
        for (Category category : filteredCategories) {
            if (isOutOfDateCategory(category)) {
                outOfDateCategories.add(category);
            }
        }
        return outOfDateCategories;
    }

    // Changing a flag on an item fires no list change, so refresh is needed to redraw the cells
    // with their new style ids. Null entries are skipped.
    private void setIncluded(List<Category> categories, boolean included, ListView<Category> listView) {
        for (Category category : categories) {
            if (category != null) {
                category.setIncluded(included);
            }
        }
        listView.refresh();
    }

    // Flips each category on its own, so a mixed selection of enabled and disabled items swaps
    // both groups.
    private void invertIncluded(List<Category> categories, ListView<Category> listView) {
        for (Category category : categories) {
            if (category != null) {
                category.setIncluded(!category.isIncluded());
            }
        }
        listView.refresh();
    }

    // Iterates a copy because the argument may be a live selection view that shrinks as items
    // leave the lists. Removing before adding keeps one entry per category. Each category is
    // removed from all three lists, since its type is not checked here.
    private void removeCategories(List<Category> categories, ListView<Category> listView) {
        if (categories.isEmpty()) {
            return;
        }
        for (Category category : new ArrayList<>(categories)) {
            if (category == null) {
                continue;
            }
            categoriesPendingRemoval.remove(category);
            categoriesPendingRemoval.add(category);
            liveCategories.remove(category);
            vodCategories.remove(category);
            seriesCategories.remove(category);
        }
        listView.getSelectionModel().clearSelection();
        listView.refresh();
    }

    // Iterates a copy, then empties the pending list, so the same removals are not applied again
    // on a later call.
    private void removePendingCategories(XCSource source) {
        if (source == null || categoriesPendingRemoval.isEmpty()) {
            return;
        }
        for (Category category : new ArrayList<>(categoriesPendingRemoval)) {
            source.removeCategory(category);
        }
        categoriesPendingRemoval.clear();
    }

    // The actions copy the selection before changing anything. onShowing enables each item only
    // when it can act: a selection for enable and disable, a stale item in the selection for
    // clearing, and a non-empty list for Select All.
    private ContextMenu createCategoryContextMenu(ListView<Category> listView) {
        MenuItem enableSelected = new MenuItem("Enable Selected");
        MenuItem disableSelected = new MenuItem("Disable Selected");
        MenuItem clearSelectedStale = new MenuItem("Clear Selected Stale");
        MenuItem selectAll = new MenuItem("Select All");
        ContextMenu contextMenu = new ContextMenu(enableSelected, disableSelected, clearSelectedStale, new SeparatorMenuItem(), selectAll);

        enableSelected.setOnAction(event -> setIncluded(new ArrayList<>(listView.getSelectionModel().getSelectedItems()), true, listView));
        disableSelected.setOnAction(event -> setIncluded(new ArrayList<>(listView.getSelectionModel().getSelectedItems()), false, listView));
        clearSelectedStale.setOnAction(event -> {
            ArrayList<Category> outOfDateSelected = new ArrayList<>();
            for (Category category : listView.getSelectionModel().getSelectedItems()) {
                if (isOutOfDateCategory(category)) {
                    outOfDateSelected.add(category);
                }
            }
            removeCategories(outOfDateSelected, listView);
        });
        selectAll.setOnAction(event -> listView.getSelectionModel().selectAll());
        contextMenu.setOnShowing(event -> {
            boolean hasSelection = !listView.getSelectionModel().getSelectedItems().isEmpty();
            boolean hasOutOfDateSelection = false;
            for (Category category : listView.getSelectionModel().getSelectedItems()) {
                if (isOutOfDateCategory(category)) {
                    hasOutOfDateSelection = true;
                    break;
                }
            }
            enableSelected.setDisable(!hasSelection);
            disableSelected.setDisable(!hasSelection);
            clearSelectedStale.setDisable(!hasOutOfDateSelection);
            selectAll.setDisable(listView.getItems().isEmpty());
        });
        return contextMenu;
    }

    // Calls validate on every field without stopping early, so every blank field gets its error
    // style. It returns true when any field is blank, which is why callers negate it.
    private boolean isValid(TextField SourceName, TextField username, TextField password, TextField SourceLink) {
        boolean result = true;
        if (!validate(SourceName)) { result = false; }
        if (!validate(username)) { result = false; }
        if (!validate(password)) { result = false; }
        if (!validate(SourceLink)) { result = false; }
        return !result;
    }

    // Text made only of whitespace counts as empty. The error class is added at most once and is
    // removed in every copy, so repeated calls do not stack it.
    private boolean validate(TextField tf) {
        ObservableList<String> styleClass = tf.getStyleClass();
        if (tf.getText().trim().isEmpty()) {
            if (!styleClass.contains("error")) {
                styleClass.add("error");
            }
            return false;
        } else {
            styleClass.removeAll(Collections.singleton("error"));
            return true;
        }
    }

    // Returns false and marks the button red when all three lists are empty; otherwise the border
    // goes back to gray. A null button only skips the styling.
    private boolean validateCategories(Button button) {
        if (liveCategories.isEmpty() && vodCategories.isEmpty() && seriesCategories.isEmpty()) {
            if (button != null) {
                button.setStyle("-fx-border-color: red;");
            }
            return false;
        } else {
            if (button != null) {
                button.setStyle("-fx-border-color: gray;");
            }
            return true;
        }
    }

    // Cells are bold, and their id picks a stylesheet rule. Stale beats the included state, and
    // stale rows get a " (stale)" suffix. Empty cells reset their id so a reused cell keeps no old
    // style.
    private Callback<ListView<Category>, ListCell<Category>> getCallbackListener() {

        return new Callback<ListView<Category>,
                ListCell<Category>>() {
            @Override
            public ListCell<Category> call(ListView<Category> param) {
                ListCell<Category> cell = new ListCell<>() {
                    @Override
                    protected void updateItem(Category item, boolean empty) {
                        super.updateItem(item, empty);

                        setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, Font.getDefault().getSize()));
                        if (item != null) {
                            String label = item.getName();
                            if (isOutOfDateCategory(item)) {
                                label += " (stale)";
                                setId("removedchanneltext");
                            } else if (item.isIncluded()) {
                                setId("enabledcategorytext");
                            } else {
                                setId("disabledcategorytext");
                            }
                            setText(label);
                        } else {
                            setText("");
                            setId(null);
                        }
                    }
                };
                // A right click on an unselected row selects only that row, so the context menu
                // acts on it. A right click inside an existing multi-selection keeps that
                // selection.
                cell.setOnMousePressed(event -> {
                    if (event.getButton().equals(MouseButton.SECONDARY)) {
                        if (!cell.isEmpty() && !cell.isSelected()) {
                            cell.getListView().getSelectionModel().clearAndSelect(cell.getIndex());
                        }
                    }
                });
                return cell;
            }
        };
    }

    // Stale count across all three master lists, ignoring the filters; the summary label uses it.
    private int getOutOfDateCategoryCount() {
        return countOutOfDateCategories(liveCategories)
                + countOutOfDateCategories(vodCategories)
                + countOutOfDateCategories(seriesCategories);
    }

    private int countOutOfDateCategories(List<Category> categories) {
        int count = 0;
        for (Category category : categories) {
            if (isOutOfDateCategory(category)) {
                count++;
            }
        }
        return count;
    }

    // Staleness is decided by the source; with no source, nothing counts as stale.
    private boolean isOutOfDateCategory(Category category) {
        return list != null && list.isCategoryOutOfDate(category);
    }

    // Keeps categories the user already removed from coming back when a refresh reloads the
    // source's lists.
    private ArrayList<Category> filterPendingRemovalCategories(List<Category> categories) {
        ArrayList<Category> filteredCategories = new ArrayList<>();
        for (Category category : categories) {
            if (!categoriesPendingRemoval.contains(category)) {
                filteredCategories.add(category);
            }
        }
        return filteredCategories;
    }

    // In add mode, spaces become underscores for the table-name check, so "My List" is checked as
    // "My_List". For the character rule, spaces are removed: "My List" becomes "MyList" and
    // passes, while "My-List" fails. An empty name passes both checks, and validName's final
    // validate then flags it as blank.
    private void checkName(String newValue, TextField SourceName, Label alreadyInUse, boolean edit) {
        String tableNameNoSpaces = newValue.replaceAll(" ", "");
        if (!edit) { //if adding
            String tableName = newValue.replaceAll(" ", "_");
            if (IPTVBoss.getSourceManager().hasSources(tableName)) {
                invalidName(SourceName, alreadyInUse, true);
            } else if (!tableNameNoSpaces.matches("[a-zA-Z0-9]*")) { // alpha numeric only
                invalidName(SourceName, alreadyInUse, false);
            }else {
                validName(SourceName, alreadyInUse);
            }
        } else {
            // Edit mode asks the source manager by display name, passing the edited source along
            // with the new name.
            if (IPTVBoss.getSourceManager().hasSourcesWithName(list, newValue)) {
                invalidName(SourceName, alreadyInUse, true);
            } else if (!tableNameNoSpaces.matches("[a-zA-Z0-9]*")) { // alpha numeric only
                invalidName(SourceName, alreadyInUse, false);
            } else {
                validName(SourceName, alreadyInUse);
            }
        }
    }

    // Marks the field as an error and shows the message: "already in use" when sameName is true,
    // the alphanumeric rule otherwise.
    private void invalidName(TextField SourceName, Label alreadyInUse, boolean sameName) {
        ObservableList<String> styleClass = SourceName.getStyleClass();
        if (!styleClass.contains("error")) {
            styleClass.add("error");
        }
        if (sameName) {
            alreadyInUse.setText(new TextFormatter().format("dialogs.alreadyInUse"));
        } else {
            alreadyInUse.setText(new TextFormatter().format("dialogs.alphaNumericOnly"));
        }
        alreadyInUse.setVisible(true);
    }

    // Clears the name error and hides the message. The final validate puts the error back if the
    // field is blank.
    private void validName(TextField SourceName, Label alreadyInUse) {
        ObservableList<String> styleClass = SourceName.getStyleClass();
        styleClass.removeAll(Collections.singleton("error"));
        alreadyInUse.setVisible(false);
        validate(SourceName);
    }

    // Edit mode writes the new URL and credentials into the source and calls its updateCategories.
    // The three lists are then rebuilt on the JavaFX thread, without pending removals. Add mode
    // parses a flat list with the XC parser. An empty result shows the error label and a red
    // refresh button and leaves the current lists unchanged.
    private void getCategories(String url, String username, String password, Button button, boolean edit, boolean ignoreVod, boolean ignoreSeries) {
        if (edit) {
            list.setUsername(username);
            list.setPassword(password);
            list.setUrl(url);
            // The source's current sync time is passed to updateCategories together with the
            // ignore flags chosen at click time.
            list.updateCategories(list.getSyncTime(), ignoreVod, ignoreSeries);
            Runnable runnable = () -> {
                if (list.getCategoriesHashMap().get(Category.Type.LIVE) != null) {
                    ArrayList<Category> categories = filterPendingRemovalCategories(list.getCategoriesHashMap().get(Category.Type.LIVE));
                    Collections.sort(categories);
                    liveCategories.setAll(categories);
                } else {
                    liveCategories.clear();
                }

                if (list.getCategoriesHashMap().get(Category.Type.VOD) != null) {
                    ArrayList<Category> categories = filterPendingRemovalCategories(list.getCategoriesHashMap().get(Category.Type.VOD));
                    Collections.sort(categories);
                    vodCategories.setAll(categories);
                } else {
                    vodCategories.clear();
                }

                if (list.getCategoriesHashMap().get(Category.Type.SERIES) != null) {
                    ArrayList<Category> categories = filterPendingRemovalCategories(list.getCategoriesHashMap().get(Category.Type.SERIES));
                    Collections.sort(categories);
                    seriesCategories.setAll(categories);
                } else {
                    seriesCategories.clear();
                }
                // The error label is hidden on this path even when the source returns no
                // categories.
                noCategoriesFound.setVisible(false);
            };
            Platform.runLater(runnable);
        } else {
            List<Category> categories = IPTVBoss.getXCParser().parseCategories(url, username, password, ignoreVod, ignoreSeries);
            if (!categories.isEmpty()) {
                Runnable runnable = () -> {
                    ArrayList<Category> live = new ArrayList<>();
                    ArrayList<Category> vod = new ArrayList<>();
                    ArrayList<Category> series = new ArrayList<>();
                    for (Category cat : categories) {
                        // Categories are split by type here; a category of any other type is
                        // dropped.
                        if (cat.getType().equals(Category.Type.LIVE)) {
                            live.add(cat);
                        } else if (cat.getType().equals(Category.Type.VOD)) {
                            vod.add(cat);
                        } else if (cat.getType().equals(Category.Type.SERIES)) {
                            series.add(cat);
                        }
                    }

                    Collections.sort(live);
                    Collections.sort(vod);
                    Collections.sort(series);
                    liveCategories.setAll(live);
                    vodCategories.setAll(vod);
                    seriesCategories.setAll(series);
                    noCategoriesFound.setVisible(false);
                };
                Platform.runLater(runnable);
            } else {
                Platform.runLater(() -> {
                    noCategoriesFound.setVisible(true);
                    button.setStyle("-fx-border-color: red;");
                });
            }
        }
    }

    private String normalizeXcBaseUrl(String url) {
        if (url == null) {
            return null;
        }

        String normalizedUrl = url.trim();
        if (normalizedUrl.isEmpty()) {
            return null;
        }

        if (!normalizedUrl.startsWith("http://") && !normalizedUrl.startsWith("https://")) {
            normalizedUrl = "http://" + normalizedUrl;
        }

        if (!normalizedUrl.endsWith("/")) {
            normalizedUrl = normalizedUrl + "/";
        }

        try {
            URI uri = new URI(normalizedUrl);
            // After the prefixing above, the scheme is always present, so in practice this check
            // rejects an empty host, such as one lost to stray characters.
            if (uri.getScheme() == null || uri.getHost() == null || uri.getHost().isBlank()) {
                return null;
            }
        } catch (URISyntaxException e) {
            return null;
        }

        return normalizedUrl;
    }
}
