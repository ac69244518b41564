/*
 * Builds, shows and then acts on a modal JavaFX dialog that either creates a new M3U source or
 * edits an existing one, all from inside the constructor. The form fields are read only when the
 * dialog closes. With OK, the result converter either writes them onto the existing source or
 * creates a new source through the database, and code after showAndWait persists the source and
 * then syncs it or offers a sync. Categories live in three observable lists, one per type, each
 * wrapped by a filtered list that a list view shows inside a category overlay stacked over the
 * form. Categories removed in that overlay wait in a pending list and reach the source only when
 * an edit is confirmed.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.services.GuiSourceSyncRunner;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceSyncSnapshot;
import io.github.mivivia.iptvboss.sources.m3u.M3UParser;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Callback;

public class EditM3USource {

    /**
     * Full, unfiltered category sets per type; the summary label and the result converter read
     * these, while the list views see only the filtered wrappers below.
     */
    private final ObservableList<Category> liveCategories;
    private final ObservableList<Category> vodCategories;
    private final ObservableList<Category> seriesCategories;
    /**
     * Views over the three lists above whose predicates come from applyCategoryFilter; they must
     * be re-predicated whenever the text or status filter changes, because each predicate captures
     * its filter values when it is built.
     */
    private final FilteredList<Category> filteredLiveCategories;
    private final FilteredList<Category> filteredVodCategories;
    private final FilteredList<Category> filteredSeriesCategories;
    private final ListView<Category> liveCategoriesList;
    private final ListView<Category> vodCategoriesList;
    private final ListView<Category> seriesCategoriesList;
    private final StackPane mainContent;
    private final Label noCategoriesFound;
    private final Label categorySummaryLabel;
    private final M3USource list;
    private final TextField SourceName;
    /**
     * Categories removed in the overlay; removePendingCategories applies them to the source only
     * on OK in edit mode, and the edit-mode refresh in getCategories uses them to keep removed
     * categories from reappearing.
     */
    private final ArrayList<Category> categoriesPendingRemoval;
    /**
     * Captured in the constructor before any field is written back, so comparing it with the
     * source after OK can tell whether sync-relevant settings changed.
     */
    private final SourceSyncSnapshot sourceSnapshot;
    /**
     * Null shows all three category sections; a type hides the other two sections, and their
     * filtered lists then match nothing because applyCategoryFilter rejects every category of
     * another type.
     */
    private final Category.Type initialCategoryType;
    private final CategoryStatusFilter initialCategoryStatusFilter;
    /**
     * True only through the four-argument public constructor, which opens the overlay as soon as
     * the dialog is built.
     */
    private final boolean openCategoryOverlayInitially;
    private CategoryStatusFilter categoryStatusFilter;
    /**
     * Text filters are kept per type so that changing the shared status filter can rebuild every
     * type's predicate without losing what was typed in each section.
     */
    private String liveCategoryTextFilter = "";
    private String vodCategoryTextFilter = "";
    private String seriesCategoryTextFilter = "";
    /**
     * Built once and added to or removed from mainContent; showCategoryOverlay checks whether it
     * is already present, so it is never stacked twice.
     */
    private StackPane categoryOverlay;
    /**
     * Assigned by the configurer passed to createCategoryOverlay; it is fired for an automatic
     * load and tinted red or gray to show whether categories were found.
     */
    private Button categoryOverlayRefreshButton;
    /**
     * Makes the automatic refresh in showCategoryOverlay happen at most once per dialog, even if
     * the overlay is opened again.
     */
    private boolean categoryOverlayAutoLoadAttempted;

    /**
     * Opens the plain add or edit form: every category type is shown, the status filter is ALL,
     * and the overlay stays closed until the user asks for it.
     */
    public EditM3USource(M3USource listToEdit, boolean edit) {
        this(listToEdit, edit, null, CategoryStatusFilter.ALL, false);
    }

    /**
     * Opens the form with the category overlay already showing, scoped to one type when
     * initialCategoryType is not null, with the given status filter preselected.
     */
    public EditM3USource(M3USource listToEdit, boolean edit, Category.Type initialCategoryType, CategoryStatusFilter initialCategoryStatusFilter) {
        this(listToEdit, edit, initialCategoryType, initialCategoryStatusFilter, true);
    }

    /**
     * Does all the work: the dialog is built, shown and handled inside this call, which returns
     * only after showAndWait and its follow-up have run. In edit mode listToEdit must be non-null
     * because its getters fill the form.
     */
    private EditM3USource(M3USource listToEdit, boolean edit, Category.Type initialCategoryType, CategoryStatusFilter initialCategoryStatusFilter, boolean openCategoryOverlayInitially) {
        this.list = listToEdit;
        this.sourceSnapshot = SourceSyncSnapshot.capture(listToEdit);
        this.initialCategoryType = initialCategoryType;
        // A null status filter falls back to ALL, so later code can call matches on it without a
        // null check.
        this.initialCategoryStatusFilter = initialCategoryStatusFilter == null ? CategoryStatusFilter.ALL : initialCategoryStatusFilter;
        this.categoryStatusFilter = this.initialCategoryStatusFilter;
        this.openCategoryOverlayInitially = openCategoryOverlayInitially;
        liveCategories = FXCollections.observableArrayList();
        vodCategories = FXCollections.observableArrayList();
        seriesCategories = FXCollections.observableArrayList();
        // The match-all predicate lasts only until createCategorySection calls applyCategoryFilter
        // for each type.
        filteredLiveCategories = new FilteredList<>(liveCategories, p -> true);
        filteredVodCategories = new FilteredList<>(vodCategories, p -> true);
        filteredSeriesCategories = new FilteredList<>(seriesCategories, p -> true);
        categoriesPendingRemoval = new ArrayList<>();

        final Dialog<M3USource> dialog = new Dialog<>();
        Window referenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, referenceWindow);
        // Every input event anywhere in the dialog pane restarts the transition held by IPTVBoss
        // from its start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> {
            IPTVBoss.getTransition().playFromStart();
        });
        dialog.setTitle(new TextFormatter().format("menus.addM3u"));
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        WindowBoundsUtil.configureDialog(dialog, referenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);

        // The same owner window is used for both file choosers and for resizing when the overlay
        // opens.
        Window dialogOwner = referenceWindow;

        mainContent = new StackPane();
        categorySummaryLabel = new Label();
        categoryOverlayAutoLoadAttempted = false;

        Label alreadyInUse = new Label(new TextFormatter().format("dialogs.alreadyInUse"));
        alreadyInUse.setTextFill(Color.RED);
        alreadyInUse.setVisible(false);

        Label SourceNameLabel = new Label(new TextFormatter().format("dialogs.name"));
        SourceName = new TextField();
        // Runs on every change, including the setText of the stored name in edit mode, so a loaded
        // name is checked right away.
        SourceName.textProperty().addListener((observable, oldValue, newValue) -> {
            this.checkName(newValue, SourceName, alreadyInUse, edit);
        });
        SourceName.setMaxWidth(250);
        HBox nameBox = new HBox(SourceNameLabel, alreadyInUse);
        nameBox.setSpacing(3.0);
        VBox SourceNameBox = new VBox(nameBox, SourceName);

        Label SourceLinkLabel = new Label(new TextFormatter().format("dialogs.sourceLink"));
        SourceLinkLabel.setMinWidth(600.0);
        TextField sourceLink = new TextField();
        sourceLink.setMinWidth(600.0);
        // Only the error style is updated here; the returned flag is ignored, so typing just
        // clears or sets the red marking.
        sourceLink.textProperty().addListener((observable, oldValue, newValue) -> validate(sourceLink));
        final FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(new TextFormatter().format("dialogs.m3uFiles"), "*.m3u"));
        Button browse = new Button(new TextFormatter().format("dialogs.browse"));
        browse.setOnAction(e -> {
            // Both browse buttons share slot 0 of the last-location array; an empty string means
            // no folder is remembered, and after a pick the file's parent folder is stored so the
            // next chooser opens there.
            if (!IPTVBoss.getLastFileLocation()[0].isEmpty()) {
                chooser.setInitialDirectory(new File(IPTVBoss.getLastFileLocation()[0]));
            }
            File file = chooser.showOpenDialog(dialogOwner);
            if (file != null) {
                sourceLink.setText(file.getAbsolutePath());
                IPTVBoss.getLastFileLocation()[0] = file.getParent();
            }
        });
        HBox SourceLinkpart2 = new HBox(sourceLink, browse);
        SourceLinkpart2.setMinWidth(650);
        VBox SourceLinkBox = new VBox(SourceLinkLabel, SourceLinkpart2);

        Label customSportsChannelNamesLabel = new Label(new TextFormatter().format("dialogs.customSportsChannelNames"));
        TextField customSportsChannelNames = new TextField();
        customSportsChannelNames.setPrefWidth(360.0);
        customSportsChannelNames.setPromptText(new TextFormatter().format("dialogs.localOrHostedTxt"));
        final FileChooser customSportsChooser = new FileChooser();
        customSportsChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(new TextFormatter().format("dialogs.txtFiles"), "*.txt"));
        Button customSportsBrowse = new Button(new TextFormatter().format("dialogs.browse"));
        customSportsBrowse.setOnAction(e -> {
            if (!IPTVBoss.getLastFileLocation()[0].isEmpty()) {
                customSportsChooser.setInitialDirectory(new File(IPTVBoss.getLastFileLocation()[0]));
            }
            File file = customSportsChooser.showOpenDialog(dialogOwner);
            if (file != null) {
                customSportsChannelNames.setText(file.getAbsolutePath());
                IPTVBoss.getLastFileLocation()[0] = file.getParent();
            }
        });
        HBox customSportsChannelNamesPart2 = new HBox(customSportsChannelNames, customSportsBrowse);
        customSportsChannelNamesPart2.setSpacing(5.0);
        VBox customSportsChannelNamesBox = new VBox(customSportsChannelNamesLabel, customSportsChannelNamesPart2);

        // In add mode nothing disables the credential fields at first, so they start enabled with
        // the box unticked; their text is still dropped on OK unless the box is ticked.
        CheckBox usesPassword = new CheckBox(new TextFormatter().format("dialogs.sourceUseUserPass"));
        Label usernameLabel = new Label(new TextFormatter().format("dialogs.username"));
        TextField username = new TextField();
        username.textProperty().addListener((observable, oldValue, newValue) -> validate(username));
        username.setMaxWidth(230);
        VBox usernameBox = new VBox(usernameLabel, username);
        usernameBox.setMinWidth(230.0);
        Label passwordLabel = new Label(new TextFormatter().format("dialogs.password"));
        TextField password = new TextField();
        password.textProperty().addListener((observable, oldValue, newValue) -> validate(password));
        password.setMaxWidth(230);
        VBox passwordBox = new VBox(passwordLabel, password);
        passwordBox.setMinWidth(230.0);
        HBox listDetailsBox = new HBox(usesPassword, usernameBox, passwordBox);
        listDetailsBox.setAlignment(Pos.CENTER_LEFT);
        listDetailsBox.setSpacing(20.0);
        usesPassword.setOnAction(e -> {
            if (usesPassword.isSelected()) {
                username.setDisable(false);
                password.setDisable(false);
            } else {
                username.setDisable(true);
                password.setDisable(true);
            }
        });

        Label prefixLabel = new Label(new TextFormatter().format("dialogs.prefixSuffix"));
        CheckBox useAsPrefix = new CheckBox(new TextFormatter().format("dialogs.useAsPrefix"));
        HBox prefixLabelBox = new HBox(prefixLabel, useAsPrefix);
        prefixLabelBox.setSpacing(5.0);
        TextField prefix = new TextField();
        prefix.setMaxWidth(230.0);
        VBox prefixBox = new VBox(prefixLabelBox, prefix);
        prefixBox.setMinWidth(230.0);
        HBox lookupAndPrefixRow = new HBox(customSportsChannelNamesBox, prefixBox);
        lookupAndPrefixRow.setSpacing(20.0);
        Label SourceColorLabel = new Label(new TextFormatter().format("dialogs.sourceColor"));
        // These defaults only apply when adding; in edit mode the stored colour strings replace
        // them and must be parseable by Color.valueOf.
        ColorPicker colorPicker = new ColorPicker(Color.valueOf("#0000FF"));
        ColorPicker colorPickerDark = new ColorPicker(Color.valueOf("#00FFFF"));
        HBox colorPickerBox = new HBox(SourceColorLabel, colorPicker, colorPickerDark);
        colorPickerBox.setSpacing(5.0);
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
        // Read from the source here but written back only after the dialog closes, not in the
        // result converter.
        disableNoGuiUserChecks.setSelected(list != null && list.isNoGuiUserChecksDisabled());
        StaleGroupCleanupControls staleGroups = new StaleGroupCleanupControls(list);
        CheckBox autoRemove = new CheckBox(new TextFormatter().format("dialogs.autoClearChannels"));
        autoRemove.setSelected(true);
        Label daysLabel = new Label(new TextFormatter().format("dialogs.days"));
        // Offers the values 0 through 5, so an item's index equals its value: select(2) picks 2
        // days, and in edit mode select(getDaysToWaitForRemoval()) relies on that same match.
        Integer[] daysList = new Integer[6];
        for (int i = 0; i < 6; i++) {
            daysList[i] = i;
        }
        ComboBox<Integer> days = new ComboBox<>();
        days.getItems().addAll(daysList);
        days.getSelectionModel().select(2);
        HBox autoRemoveBox = new HBox(autoRemove, days, daysLabel);
        autoRemoveBox.setSpacing(5.0);
        CheckBox autoEnableGroups = new CheckBox(new TextFormatter().format("dialogs.autoEnableCategories"));
        autoEnableGroups.setSelected(true);
        CheckBox addEpgSource = new CheckBox(new TextFormatter().format("dialogs.addEpgSourceFromSource"));
        addEpgSource.setSelected(false);
        CheckBox usesTokens = new CheckBox(new TextFormatter().format("dialogs.providerUsesTokens"));
        usesTokens.setSelected(false);

        liveCategoriesList = new ListView<>(filteredLiveCategories);
        configureCategoryList(liveCategoriesList);
        vodCategoriesList = new ListView<>(filteredVodCategories);
        configureCategoryList(vodCategoriesList);
        seriesCategoriesList = new ListView<>(filteredSeriesCategories);
        configureCategoryList(seriesCategoriesList);

        // Stays null when adding; only the edit layout includes it.
        Button convertToXC = null;
        if (edit) {
            dialog.setTitle(new TextFormatter().format("dialogs.editM3uSource"));
            SourceName.setText(list.getName());
            sourceLink.setText(list.getUrl());
            usesTokens.setSelected(list.isUsesToken());
            addEpgSource.setVisible(false);
            addEpgSource.setDisable(true);
            days.getSelectionModel().select(list.getDaysToWaitForRemoval());
            autoSync.setSelected(list.syncOnStart());
            ignoreVod.setSelected(list.isIgnoreVod());
            ignoreSeries.setSelected(list.isIgnoreSeries());
            colorPicker.setValue(Color.valueOf(list.getColor()));
            colorPickerDark.setValue(Color.valueOf(list.getDarkColor()));
            autoRemove.setSelected(list.autoDeleteRemoved());
            autoEnableGroups.setSelected(list.isAutoEnableNewCategories());
            prefix.setText(list.getPrefix());
            useAsPrefix.setSelected(list.isUseAsPrefix());
            // Each type's list is copied and sorted before display, but the copy holds the same
            // Category objects as the source, so enabling or disabling them in the overlay changes
            // those objects directly. A missing bucket just leaves the list empty.
            if (list.getCategoriesHashMap().get(Category.Type.LIVE) != null) {
                ArrayList<Category> categories = new ArrayList<>(list.getCategoriesHashMap().get(Category.Type.LIVE));
                Collections.sort(categories);
                liveCategories.setAll(categories);
            } else {
                liveCategories.clear();
            }
            outputVod.setSelected(list.isOutputVodToM3u());
            outputSeries.setSelected(list.isOutputSeriesToM3u());
            customSportsChannelNames.setText(list.getCustomSportsChannelNames());
            usesPassword.setSelected(list.isUsesPassword());
            // Stored credentials are shown only when the source uses them; otherwise both fields
            // are disabled and left blank.
            if (usesPassword.isSelected()) {
                username.setDisable(false);
                password.setDisable(false);
                password.setText(list.getPassword());
                username.setText(list.getUsername());
            } else {
                username.setDisable(true);
                password.setDisable(true);
            }
            if (list.getCategoriesHashMap().get(Category.Type.VOD) != null) {
                ArrayList<Category> categories = new ArrayList<>(list.getCategoriesHashMap().get(Category.Type.VOD));
                Collections.sort(categories);
                vodCategories.setAll(categories);
            } else {
                vodCategories.clear();
            }
            if (list.getCategoriesHashMap().get(Category.Type.SERIES) != null) {
                ArrayList<Category> categories = new ArrayList<>(list.getCategoriesHashMap().get(Category.Type.SERIES));
                Collections.sort(categories);
                seriesCategories.setAll(categories);
            } else {
                seriesCategories.clear();
            }

            // The converter receives the current field texts rather than the saved values, and the
            // dialog is closed without OK, so the result converter's OK branch never writes
            // anything back.
            convertToXC = new Button(new TextFormatter().format("dialogs.convertToXC"));
            convertToXC.setOnAction(e -> {
                new M3UtoXCConverter(list, sourceLink.getText(), username.getText(), password.getText());
                dialog.close();
            });
        }

        noCategoriesFound = new Label(new TextFormatter().format("dialogs.couldNotLoadCats"));
        noCategoriesFound.setTextFill(Color.RED);
        noCategoriesFound.setVisible(false);
        // Listens to the unfiltered lists, so the summary beside the Manage Categories button
        // always counts totals, whatever filter is active.
        ListChangeListener<Category> summaryListener = change -> updateCategorySummaryLabel();
        liveCategories.addListener(summaryListener);
        vodCategories.addListener(summaryListener);
        seriesCategories.addListener(summaryListener);
        updateCategorySummaryLabel();

        // createCategoryOverlay calls this configurer straight away, so the field is set before
        // any code can fire the button; noCategoriesFound and the three list views must already
        // exist because the overlay puts them in its layout.
        categoryOverlay = createCategoryOverlay(refreshButton -> {
        categoryOverlayRefreshButton = refreshButton;
        refreshButton.setFont(Font.font("Arial", FontWeight.BOLD, 14));
        refreshButton.setOnAction(f -> {
            // isValid returns true when a field is empty, so this branch runs only when both name
            // and link have text; otherwise validate just marks the blank ones red.
            if (!this.isValid(SourceName, sourceLink)) {
                // The border is reset first; getCategories turns it red again if the parser finds
                // no categories.
                refreshButton.setStyle("-fx-border-color: gray;");
                HashMap<String, String> values = getParameters(sourceLink.getText());

                if ((values.containsKey("password") && values.containsKey("username"))) {
                    Dialog<ButtonType> confirm = new Dialog<>();
                    IPTVBoss.initDialogOwner(confirm, dialog.getDialogPane().getScene().getWindow());
                    confirm.setTitle(new TextFormatter().format("dialogs.useXCPrompt"));
                    confirm.getDialogPane().getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

                    Text text = new Text();
                    text.setText(new TextFormatter().format("dialogs.useXCText"));
                    text.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, Font.getDefault().getSize()));
                    text.setFill(Color.DARKRED);
                    text.setWrappingWidth(350);
                    final VBox box1 = new VBox(text);
                    box1.setPrefWidth(350);
                    confirm.getDialogPane().setContent(box1);
                    Platform.runLater(() -> box1.requestFocus());

                    Optional<ButtonType> result1 = confirm.showAndWait();
                    // On YES this dialog closes and an XC dialog opens with the URL cut at '?',
                    // plus the username, password and output parameters; output is null if the URL
                    // does not have one.
                    if (result1.isPresent() && result1.get() == ButtonType.YES) {
                        dialog.close();
                        Platform.runLater(() -> new EditXCSource(null, false, SourceName.getText(),
                                sourceLink.getText().split("\\?")[0], values.get("username"), values.get("password"),
                                values.get("output")));

                    } else {
                        // Declining or dismissing the prompt loads the link as a plain M3U.
                        // getCategories applies its list changes through Platform.runLater, so it
                        // works on whatever thread ProgressWait runs it.
                        Runnable runnable = () -> {
                            getCategories(sourceLink.getText(), SourceName.getText(), refreshButton, edit, ignoreVod.isSelected(), ignoreSeries.isSelected(), password.getText());
                        };

                        new ProgressWait(mainContent, runnable, "Loading Categories", "Error Loading Categories");
                    }
                } else {

                    Runnable runnable = () -> {
                        getCategories(sourceLink.getText(), SourceName.getText(), refreshButton, edit, ignoreVod.isSelected(), ignoreSeries.isSelected(), password.getText());
                    };

                    new ProgressWait(mainContent, runnable, "Loading Categories", "Error Loading Categories");
                }
            }
        });
        });
        Button refreshCategoriesButton = new Button("Manage Categories");
        refreshCategoriesButton.setFont(Font.font("Arial", FontWeight.BOLD, 14));
        // Opening the overlay loads categories automatically only when adding, when nothing is
        // loaded yet, and when name and link are both filled in.
        refreshCategoriesButton.setOnAction(e -> showCategoryOverlay(!edit && categoriesEmpty() && !isValid(SourceName, sourceLink), dialog, dialogOwner));
        HBox categoriesButtonRow = new HBox(refreshCategoriesButton, categorySummaryLabel);
        categoriesButtonRow.setAlignment(Pos.CENTER_LEFT);
        categoriesButtonRow.setSpacing(10.0);
        VBox categoriesBox = new VBox(categoriesButtonRow);
        categoriesBox.setSpacing(5.0);
        HBox hBox = new HBox(ignoreVod, outputVod, ignoreSeries, outputSeries);
        hBox.setSpacing(10.0);

        final VBox box;
        if (edit) {
            // The two layouts differ only in the trailing convert button, which exists only in
            // edit mode.
            box = new VBox(SourceNameBox, SourceLinkBox, listDetailsBox, lookupAndPrefixRow, colorPickerBox, hBox, autoSync, disableNoGuiUserChecks, autoEnableGroups, autoRemoveBox, staleGroups, usesTokens, addEpgSource, categoriesBox, convertToXC);
        } else {
            box = new VBox(SourceNameBox, SourceLinkBox, listDetailsBox, lookupAndPrefixRow, colorPickerBox, hBox, autoSync, disableNoGuiUserChecks, autoEnableGroups, autoRemoveBox, staleGroups, usesTokens, addEpgSource, categoriesBox);
        }

        box.setSpacing(10.0);
        mainContent.getChildren().add(box);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ScrollPane scrollPane = WindowBoundsUtil.wrapScrollable(mainContent);
        dialog.getDialogPane().setContent(scrollPane);
        // Opened without automatic loading, so a scoped edit shows the categories the source
        // already has.
        if (openCategoryOverlayInitially) {
            showCategoryOverlay(false, dialog, dialogOwner);
        }

        Platform.runLater(() -> SourceName.requestFocus());
        // Runs when the dialog closes; any button other than OK yields null, so showAndWait
        // returns an empty Optional and nothing below is saved.
        dialog.setResultConverter(new Callback<ButtonType, M3USource>() {
            @Override
            public M3USource call(ButtonType b) {
                if (b == ButtonType.OK) {
                    if (edit) {
                        // Pending removals go to the source first; the clear and addAll below then
                        // rebuild each bucket from observable lists that no longer hold those
                        // categories.
                        removePendingCategories(list);
                        list.setName(SourceName.getText());
                        list.setUrl(sourceLink.getText());
                        list.setDaysToWaitForRemoval(days.getSelectionModel().getSelectedItem());
                        list.setColor(colorPicker.getValue().toString());
                        list.setDarkColor(colorPickerDark.getValue().toString());
                        list.setSyncOnStart(autoSync.isSelected());
                        list.setIgnoreVod(ignoreVod.isSelected());
                        list.setIgnoreSeries(ignoreSeries.isSelected());
                        list.setAutoDeleteRemoved(autoRemove.isSelected());
                        staleGroups.applyTo(list);
                        list.setAutoEnableNewCategories(autoEnableGroups.isSelected());
                        list.setUsesToken(usesTokens.isSelected());
                        list.setUsesPassword(usesPassword.isSelected());
                        // Unticking the password box wipes any stored credentials instead of
                        // keeping them hidden.
                        if (usesPassword.isSelected()) {
                            list.setPassword(password.getText());
                            list.setUsername(username.getText());
                        } else {
                            list.setPassword("");
                            list.setUsername("");
                        }
                        list.setPrefix(prefix.getText());
                        list.setUseAsPrefix(useAsPrefix.isSelected());
                        list.setOutputVodToM3u(outputVod.isSelected());
                        list.setOutputSeriesToM3u(outputSeries.isSelected());
                        list.setCustomSportsChannelNames(Utils.trimTextAreaReturn(customSportsChannelNames));
                        // Makes sure each type bucket exists so the clear and addAll below never
                        // get a null list.
                        list.getCategoriesHashMap().computeIfAbsent(Category.Type.LIVE, k -> new ArrayList<>());
                        list.getCategoriesHashMap().computeIfAbsent(Category.Type.VOD, k -> new ArrayList<>());
                        list.getCategoriesHashMap().computeIfAbsent(Category.Type.SERIES, k -> new ArrayList<>());
                        list.getCategoriesHashMap().get(Category.Type.LIVE).clear();
                        list.getCategoriesHashMap().get(Category.Type.LIVE).addAll(liveCategories);
                        list.getCategoriesHashMap().get(Category.Type.VOD).clear();
                        list.getCategoriesHashMap().get(Category.Type.VOD).addAll(vodCategories);
                        list.getCategoriesHashMap().get(Category.Type.SERIES).clear();
                        list.getCategoriesHashMap().get(Category.Type.SERIES).addAll(seriesCategories);
                        list.saveCategories();
                        return list;
                    } else {
                        final String passWord;
                        final String userName;
                        if (usesPassword.isSelected()) {
                            passWord = password.getText();
                            userName = username.getText();
                        } else {
                            passWord = "";
                            userName = "";
                        }
                        // Arguments are positional; credentials are blank unless the box is
                        // ticked. The new source gets its id here, which the category loops below
                        // need.
                        M3USource source = (M3USource) IPTVBoss.getDatabase().addNewSource(SourceName.getText(),
                                "m3u", userName, passWord, sourceLink.getText(), null,
                                autoSync.isSelected(), autoRemove.isSelected(), "",
                                autoEnableGroups.isSelected(), days.getSelectionModel().getSelectedItem(), "",
                                usesPassword.isSelected(), 0, 0, "", "",
                                colorPicker.getValue().toString(), colorPickerDark.getValue().toString(),
                                usesTokens.isSelected(), ignoreVod.isSelected(),
                                ignoreSeries.isSelected(), prefix.getText(), useAsPrefix.isSelected(),
                                outputVod.isSelected(), outputSeries.isSelected(), "", Utils.trimTextAreaReturn(customSportsChannelNames));
                        // Stale-group settings are not part of addNewSource, so they are applied
                        // afterwards and stored with an extra updateSource.
                        staleGroups.applyTo(source);
                        IPTVBoss.getDatabase().updateSource(source);
                        // Categories loaded before the source existed carry no valid source id;
                        // they get the new one before they are stored.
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

                        // The source's category and channel tables are created before
                        // saveCategories writes the categories.
                        IPTVBoss.getDatabase().createCategoriesTable(source);
                        IPTVBoss.getDatabase().createChannelsTable(source);
                        source.saveCategories();
                        return source;
                    }
                }
                return null;
            }
        });

        // An event filter on OK runs before the dialog closes, so consuming the event keeps the
        // dialog open.
        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            // Here a true value means both the name and the link have text.
            boolean sourceFieldsValid = !isValid(SourceName, sourceLink);
            if (!sourceFieldsValid) {
                ae.consume();
                return;
            }
            // When the gate asks for the category manager, validateCategories tints the refresh
            // button red if all three lists are empty, the close is cancelled, and the overlay
            // opens with its one-time automatic load.
            if (SourceDialogCategoryGate.shouldOpenCategoryManager(sourceFieldsValid, categoriesEmpty())) {
                validateCategories(categoryOverlayRefreshButton);
                ae.consume();
                showCategoryOverlay(true, dialog, dialogOwner);
            }
        });

        Optional<M3USource> result = dialog.showAndWait();
        result.ifPresent((Source) -> {
            // The NoGUI flag is set after the converter in both modes. In add mode the source was
            // already stored inside the converter, so it is saved again only when the flag is set.
            Source.setNoGuiUserChecksDisabled(disableNoGuiUserChecks.isSelected());
            if (!edit && Source.isNoGuiUserChecksDisabled()) {
                if (!IPTVBoss.getDatabase().updateSource(Source)) {
                    throw new IllegalStateException("Source settings could not be persisted");
                }
            }
            if (edit) {
                // A null snapshot counts as no sync-relevant change, so the sync prompt is
                // skipped.
                boolean syncRelevantChanges = sourceSnapshot != null && sourceSnapshot.hasSyncRelevantChanges(Source);
                // Persists the source, updates its default user and then refreshes the source list
                // and layout panes on the FX thread, each only if that pane exists; a failed
                // update throws and stops the following steps.
                Runnable save = () -> {
                    if (!IPTVBoss.getDatabase().updateSource(Source)) {
                        throw new IllegalStateException("Source settings could not be persisted");
                    }
                    IPTVBoss.getSourceManager().updateDefaultUser(Source);
                    Platform.runLater(() -> {
                            if (IPTVBoss.getSourceGUIPane() != null) {
                                IPTVBoss.getSourceGUIPane().updateSourceListView(Source);
                            }
                            if (IPTVBoss.getLayoutsEditorPane() != null) {
                                IPTVBoss.getLayoutsEditorPane().updateLayoutList();
                            }
                    });
                };
                // Given to ProgressWait to run after save; it offers a sync of just this source,
                // and only when sync-relevant settings changed.
                Runnable afterSave = () -> {
                    if (syncRelevantChanges) {
                        SourceSyncPrompt.ask(Source, () -> GuiSourceSyncRunner.runSingle(
                                Source,
                                true,
                                false,
                                "Updating Source: " + Source.getName(),
                                "Update Source",
                                "GUI M3U source synchronization"));
                    }
                };
                new ProgressWait(null, save, "Updating Source: " + Source.getName(), "Error Updating Source", afterSave);
            } else {
                // A new source is handed to the source manager to be added and synced, also adding
                // an EPG source when that box was ticked.
                IPTVBoss.getSourceManager().addSourceAndSync(Source, addEpgSource.isSelected());
            }
        });
    }

    /**
     * Called once for each of the three list views before the overlay is built: multiple
     * selection, the stale-aware cell factory and a context menu bound to that view.
     */
    private void configureCategoryList(ListView<Category> listView) {
        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        listView.setCellFactory(getCallbackListener());
        listView.setContextMenu(createCategoryContextMenu(listView));
    }

    /**
     * Builds the dimmed overlay card with an action bar over three category sections; the
     * configurer runs before the bar is assembled, so the button is fully set up when it is
     * placed. Close only removes the overlay and keeps every edit made in it.
     */
    private StackPane createCategoryOverlay(Consumer<Button> refreshButtonConfigurer) {
        Button refreshButton = new Button("Refresh Categories");
        refreshButtonConfigurer.accept(refreshButton);
        Button closeButton = new Button("Close");
        closeButton.setOnAction(e -> mainContent.getChildren().remove(categoryOverlay));

        VBox liveCategoriesListBox = createCategorySection(new TextFormatter().format("dialogs.liveCategories"), Category.Type.LIVE, liveCategoriesList, liveCategories, filteredLiveCategories);
        VBox vodCategoriesListBox = createCategorySection(new TextFormatter().format("dialogs.vodCategories"), Category.Type.VOD, vodCategoriesList, vodCategories, filteredVodCategories);
        VBox seriesCategoriesListBox = createCategorySection(new TextFormatter().format("dialogs.seriesCategories"), Category.Type.SERIES, seriesCategoriesList, seriesCategories, filteredSeriesCategories);
        setCategorySectionScope(liveCategoriesListBox, Category.Type.LIVE);
        setCategorySectionScope(vodCategoriesListBox, Category.Type.VOD);
        setCategorySectionScope(seriesCategoriesListBox, Category.Type.SERIES);

        HBox categoriesListBox = new HBox(liveCategoriesListBox, vodCategoriesListBox, seriesCategoriesListBox);
        categoriesListBox.setSpacing(20.0);

        // One status filter drives all three types; each change rebuilds every predicate with that
        // type's stored text filter.
        ComboBox<CategoryStatusFilter> statusFilter = new ComboBox<>(FXCollections.observableArrayList(CategoryStatusFilter.values()));
        statusFilter.setPromptText("Category status");
        statusFilter.setValue(initialCategoryStatusFilter);
        statusFilter.setOnAction(e -> {
            categoryStatusFilter = statusFilter.getValue() == null ? CategoryStatusFilter.ALL : statusFilter.getValue();
            applyCategoryFilter(filteredLiveCategories, Category.Type.LIVE, getCategoryTextFilter(Category.Type.LIVE), categoryStatusFilter);
            applyCategoryFilter(filteredVodCategories, Category.Type.VOD, getCategoryTextFilter(Category.Type.VOD), categoryStatusFilter);
            applyCategoryFilter(filteredSeriesCategories, Category.Type.SERIES, getCategoryTextFilter(Category.Type.SERIES), categoryStatusFilter);
        });

        Label statusFilterLabel = new Label("Status:");
        HBox actions = new HBox(refreshButton, closeButton, statusFilterLabel, statusFilter, noCategoriesFound);
        actions.setAlignment(Pos.CENTER_LEFT);
        actions.setSpacing(10.0);

        VBox card = new VBox(actions, categoriesListBox);
        card.setSpacing(10.0);
        card.setPadding(new Insets(16));
        card.setMaxWidth(1200.0);
        card.setStyle("-fx-background-color: -fx-base; -fx-border-color: gray; -fx-border-width: 1;");

        StackPane overlay = new StackPane(card);
        overlay.setStyle("-fx-background-color: rgba(0,0,0,0.35);");
        // The dimmed backdrop catches clicks on its whole area, so the form underneath cannot be
        // used while the overlay is open.
        overlay.setPickOnBounds(true);
        StackPane.setAlignment(card, Pos.CENTER);
        return overlay;
    }

    /**
     * Adds the overlay and resizes the dialog only if it is not already showing. Auto refresh
     * happens once per dialog by firing the refresh button, which still checks the name and link
     * itself.
     */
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

    /**
     * Builds one type's section: title, Clear Stale button, filter field, list and count line. The
     * text filter is saved per type and applied with the current status filter, and labels update
     * on changes to either the full or the filtered list.
     */
    private VBox createCategorySection(String title, Category.Type type, ListView<Category> listView, ObservableList<Category> allCategories, FilteredList<Category> filteredCategories) {
        Label titleLabel = new Label();
        Label countLabel = new Label();
        Button clearStaleButton = new Button("Clear Stale");
        TextField filterField = new TextField();
        Button clearFilterButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, new TextFormatter().format("layoutEditor.clear"));
        filterField.setPromptText("Filter categories...");
        clearFilterButton.setVisible(false);
        clearFilterButton.setManaged(false);

        clearFilterButton.setOnAction(e -> filterField.clear());
        // Only stale categories that pass the current filter are removed; stale ones hidden by the
        // filter stay.
        clearStaleButton.setOnAction(e -> removeCategories(getScopedOutOfDateCategories(filteredCategories), listView));

        filterField.textProperty().addListener((observable, oldValue, newValue) -> {
            setCategoryTextFilter(type, newValue);
            applyCategoryFilter(filteredCategories, type, newValue, categoryStatusFilter);
            boolean hasFilter = newValue != null && !newValue.trim().isEmpty();
            clearFilterButton.setVisible(hasFilter);
            clearFilterButton.setManaged(hasFilter);
            updateCategoryLabels(titleLabel, countLabel, clearStaleButton, title, filteredCategories, allCategories);
        });

        allCategories.addListener((ListChangeListener<Object>) change -> updateCategoryLabels(titleLabel, countLabel, clearStaleButton, title, filteredCategories, allCategories));
        filteredCategories.addListener((ListChangeListener<Object>) change -> updateCategoryLabels(titleLabel, countLabel, clearStaleButton, title, filteredCategories, allCategories));

        // Replaces the initial match-all predicate before the first label update, so the counts
        // already reflect the type scope and status filter.
        applyCategoryFilter(filteredCategories, type, "", categoryStatusFilter);
        updateCategoryLabels(titleLabel, countLabel, clearStaleButton, title, filteredCategories, allCategories);

        HBox actions = new HBox(clearStaleButton);
        actions.setSpacing(5.0);
        HBox filterBox = new HBox(filterField, clearFilterButton);
        filterBox.setSpacing(5.0);
        VBox section = new VBox(titleLabel, actions, filterBox, listView, countLabel);
        section.setSpacing(5.0);
        return section;
    }

    /**
     * Hidden sections are also unmanaged so they take no space in the row.
     */
    private void setCategorySectionScope(VBox section, Category.Type type) {
        boolean visible = initialCategoryType == null || initialCategoryType == type;
        section.setVisible(visible);
        section.setManaged(visible);
    }

    /**
     * Example: 120 live, 0 VOD and 3 series categories with 2 stale gives "Live: 120 / VOD: 0 /
     * Series: 3 / Stale: 2"; all three empty gives "No categories loaded".
     */
    private void updateCategorySummaryLabel() {
        if (categoriesEmpty()) {
            categorySummaryLabel.setText("No categories loaded");
            return;
        }
        categorySummaryLabel.setText("Live: " + liveCategories.size() + " / VOD: " + vodCategories.size() + " / Series: " + seriesCategories.size() + " / Stale: " + getOutOfDateCategoryCount());
    }

    /**
     * Same counts as the main summary without the stale figure.
     */
    private void updateOverlaySummaryLabel(Label overlaySummaryLabel) {
        overlaySummaryLabel.setText("Live: " + liveCategories.size() + " / VOD: " + vodCategories.size() + " / Series: " + seriesCategories.size());
    }

    private boolean categoriesEmpty() {
        return liveCategories.isEmpty() && vodCategories.isEmpty() && seriesCategories.isEmpty();
    }

    /**
     * Example: 120 categories, 40 passing the filter and 5 stale overall gives the title "Title
     * (120)" and "40 shown / 120 total / 5 stale". Clear Stale is shown only when a stale category
     * is among the shown rows, matching what the button removes.
     */
    private void updateCategoryLabels(Label titleLabel, Label countLabel, Button clearStaleButton, String title, FilteredList<Category> filteredCategories, ObservableList<Category> allCategories) {
        int staleCount = countOutOfDateCategories(allCategories);
        titleLabel.setText(title + " (" + allCategories.size() + ")");
        countLabel.setText(filteredCategories.size() + " shown / " + allCategories.size() + " total / " + staleCount + " stale");
        boolean hasStaleCategories = countOutOfDateCategories(filteredCategories) > 0;
        clearStaleButton.setVisible(hasStaleCategories);
        clearStaleButton.setManaged(hasStaleCategories);
    }

    /**
     * Checks run in order: type scope, then status, then a case-insensitive substring test on the
     * trimmed text. Example: " News " becomes "news" and matches "UK News HD". With a non-empty
     * text filter, a category with no name is rejected.
     */
    private void applyCategoryFilter(FilteredList<Category> filteredCategories, Category.Type type, String filterText, CategoryStatusFilter statusFilter) {
        String normalizedFilter = filterText == null ? "" : filterText.trim().toLowerCase();
        CategoryStatusFilter effectiveStatusFilter = statusFilter == null ? CategoryStatusFilter.ALL : statusFilter;
        filteredCategories.setPredicate(category -> {
            if (initialCategoryType != null && initialCategoryType != type) {
                return false;
            }
            if (!effectiveStatusFilter.matches(list, category)) {
                return false;
            }
            if (normalizedFilter.isEmpty()) {
                return true;
            }
            return category.getName() != null && category.getName().toLowerCase().contains(normalizedFilter);
        });
    }

    /**
     * The switch covers every constant of Category.Type, so no default branch is needed.
     */
    private String getCategoryTextFilter(Category.Type type) {
        return switch (type) {
            case LIVE -> liveCategoryTextFilter;
            case VOD -> vodCategoryTextFilter;
            case SERIES -> seriesCategoryTextFilter;
        };
    }

    /**
     * Null is stored as an empty string, so getCategoryTextFilter never returns null.
     */
    private void setCategoryTextFilter(Category.Type type, String filterText) {
        String value = filterText == null ? "" : filterText;
        switch (type) {
            case LIVE -> liveCategoryTextFilter = value;
            case VOD -> vodCategoryTextFilter = value;
            case SERIES -> seriesCategoryTextFilter = value;
        }
    }

    /**
     * Walks the filtered view, so only stale categories currently shown are collected.
     */
    private List<Category> getScopedOutOfDateCategories(FilteredList<Category> filteredCategories) {
        ArrayList<Category> outOfDateCategories = new ArrayList<>();
        for (Category category : filteredCategories) {
            if (isOutOfDateCategory(category)) {
                outOfDateCategories.add(category);
            }
        }
        return outOfDateCategories;
    }

    /**
     * The list view does not watch Category fields, so refresh is needed to redraw the cells with
     * their new style.
     */
    private void setIncluded(List<Category> categories, boolean included, ListView<Category> listView) {
        for (Category category : categories) {
            if (category != null) {
                category.setIncluded(included);
            }
        }
        listView.refresh();
    }

    /**
     * Flips each non-null category on its own rather than setting them all to one value.
     */
    private void invertIncluded(List<Category> categories, ListView<Category> listView) {
        for (Category category : categories) {
            if (category != null) {
                category.setIncluded(!category.isIncluded());
            }
        }
        listView.refresh();
    }

    /**
     * Iterates a copy because the input may be the selection or a filtered view that shrinks as
     * categories are removed. Removing before adding keeps one pending entry per category, and
     * each category is taken out of all three lists since its type is not checked.
     */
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

    /**
     * Applies pending removals to the given source and empties the pending list; a null source or
     * an empty list does nothing.
     */
    private void removePendingCategories(Source source) {
        if (source == null || categoriesPendingRemoval.isEmpty()) {
            return;
        }
        for (Category category : new ArrayList<>(categoriesPendingRemoval)) {
            source.removeCategory(category);
        }
        categoriesPendingRemoval.clear();
    }

    /**
     * The actions work on the selection of this one view; Clear Selected Stale removes only the
     * selected categories that are stale.
     */
    private ContextMenu createCategoryContextMenu(ListView<Category> listView) {
        MenuItem enableSelected = new MenuItem("Enable Selected");
        MenuItem disableSelected = new MenuItem("Disable Selected");
        MenuItem clearSelectedStale = new MenuItem("Clear Selected Stale");
        MenuItem selectAll = new MenuItem("Select All");
        ContextMenu contextMenu = new ContextMenu(enableSelected, disableSelected, clearSelectedStale, new SeparatorMenuItem(), selectAll);
        enableSelected.setOnAction(e -> setIncluded(new ArrayList<>(listView.getSelectionModel().getSelectedItems()), true, listView));
        disableSelected.setOnAction(e -> setIncluded(new ArrayList<>(listView.getSelectionModel().getSelectedItems()), false, listView));
        clearSelectedStale.setOnAction(e -> {
            ArrayList<Category> outOfDateSelected = new ArrayList<>();
            for (Category category : listView.getSelectionModel().getSelectedItems()) {
                if (isOutOfDateCategory(category)) {
                    outOfDateSelected.add(category);
                }
            }
            removeCategories(outOfDateSelected, listView);
        });
        selectAll.setOnAction(e -> listView.getSelectionModel().selectAll());
        // Rechecked each time the menu opens, since the selection can change between openings.
        contextMenu.setOnShowing(e -> {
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

    // Returns true when at least one of the fields is empty.
    private boolean isValid(final TextField SourceName, final TextField SourceLink) {
        boolean result = true;
        if (!validate(SourceName)) {
            result = false;
        }
        if (!validate(SourceLink)) {
            result = false;
        }
        return !result;
    }

    /**
     * Whitespace-only text counts as empty. The error class is added only once and every copy of
     * it is removed when valid; returns true when the field has text.
     */
    private boolean validate(TextField tf) {
        ObservableList<String> styleClass = tf.getStyleClass();
        if (tf.getText().trim().length() == 0) {
            if (!styleClass.contains("error")) {
                styleClass.add("error");
            }
            return false;
        } else {
            styleClass.removeAll(Collections.singleton("error"));
            return true;
        }
    }

    /**
     * Returns false only when all three lists are empty, tinting the given button red; otherwise
     * the button goes gray. A null button is skipped.
     */
    private boolean validateCategories(Button button) {
        if (liveCategories.isEmpty() && vodCategories.isEmpty() && seriesCategories.isEmpty()) {
            if (button != null) {
                button.setStyle("-fx-border-color: red;");
            }
            return false;
        }
        if (button != null) {
            button.setStyle("-fx-border-color: gray;");
        }
        return true;
    }


    /**
     * Cells show each category's name in bold. A stale category gets " (stale)" and the stale id
     * even if it is included; otherwise the id depends on whether it is included.
     */
    private Callback<ListView<Category>, ListCell<Category>> getCallbackListener() {
        return new Callback<ListView<Category>, ListCell<Category>>() {
            @Override
            public ListCell<Category> call(ListView<Category> param) {
                final ListCell<Category> cell = new ListCell<>() {
                    @Override
                    protected void updateItem(Category item, boolean empty) {
                        super.updateItem(item, empty);
                        setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, Font.getDefault().getSize()));
                        if (item != null) {
                            String label = item.getName();
                            if (isOutOfDateCategory(item)) {
                                label = label + " (stale)";
                                this.setId("removedchanneltext");
                            } else if (item.isIncluded()) {
                                this.setId("enabledcategorytext");
                            } else {
                                this.setId("disabledcategorytext");
                            }
                            setText(label);
                        } else {
                            // Cells are reused, so an empty cell clears its text and id to drop
                            // the styling of the row it showed before.
                            setText("");
                            setId(null);
                        }
                    }
                };

                // Right-clicking a non-empty, unselected row selects only that row so the context
                // menu acts on it; right-clicking a selected row keeps the whole selection.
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

    /**
     * Total stale count across all three full lists, shown in the main summary.
     */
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

    /**
     * Staleness is decided by the source being edited; with no source, no category counts as
     * stale.
     */
    private boolean isOutOfDateCategory(Category category) {
        return list != null && list.isCategoryOutOfDate(category);
    }

    /**
     * Used by the edit-mode refresh so categories already marked for removal stay hidden after
     * reloading.
     */
    private ArrayList<Category> filterPendingRemovalCategories(List<Category> categories) {
        ArrayList<Category> filteredCategories = new ArrayList<>();
        for (Category category : categories) {
            if (!categoriesPendingRemoval.contains(category)) {
                filteredCategories.add(category);
            }
        }
        return filteredCategories;
    }

    /**
     * In add mode the name is checked as a table name, with spaces turned into underscores ("My
     * List" becomes "My_List"); in edit mode the raw name is checked against other sources. In
     * both modes the name minus spaces must be letters and digits only: "My List" passes and
     * "My-List" fails. An empty name passes this regex.
     */
    private void checkName(String newValue, TextField SourceName, Label alreadyInUse, boolean edit) {
        String tableNameNoSpaces = newValue.replaceAll(" ", "");
        if (!edit) {
            String tableName = newValue.replaceAll(" ", "_");
            if (IPTVBoss.getSourceManager().hasSources(tableName)) {
                invalidName(SourceName, alreadyInUse, true);
            } else if (!tableNameNoSpaces.matches("[a-zA-Z0-9]*")) {
                invalidName(SourceName, alreadyInUse, false);
            } else {
                validName(SourceName, alreadyInUse);
            }
        } else {
            if (IPTVBoss.getSourceManager().hasSourcesWithName(list, newValue)) {
                invalidName(SourceName, alreadyInUse, true);
            } else if (!tableNameNoSpaces.matches("[a-zA-Z0-9]*")) {
                invalidName(SourceName, alreadyInUse, false);
            } else {
                validName(SourceName, alreadyInUse);
            }
        }
    }

    /**
     * sameName chooses between the duplicate-name message and the letters-and-digits message; both
     * share one red label.
     */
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

    /**
     * After the name error is cleared, validate puts the error style back if the field is blank.
     */
    private void validName(TextField SourceName, Label alreadyInUse) {
        ObservableList<String> styleClass = SourceName.getStyleClass();
        styleClass.removeAll(Collections.singleton("error"));
        alreadyInUse.setVisible(false);
        this.validate(SourceName);
    }

    /**
     * The parser runs on the calling thread and list updates go to the FX thread. When adding,
     * results are split by type and sorted. When editing, categories not yet in the source are
     * added to the managed source, which must already have a bucket for each type, and the lists
     * are rebuilt from the edited source's map without pending removals. No results shows the red
     * notice and border.
     */
    private void getCategories(String url, String name, Button button, boolean edit, boolean ignoreVod, boolean ignoreSeries, String password) {
        List<Category> categories = new M3UParser().updateCategories(url, name, ignoreVod, ignoreSeries, password);
        if (!categories.isEmpty()) {
            if (!edit) {
                Runnable runnable = () -> {
                    ArrayList<Category> live = new ArrayList<>();
                    ArrayList<Category> vod = new ArrayList<>();
                    ArrayList<Category> series = new ArrayList<>();
                    for (Category cat : categories) {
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
                Runnable runnable = () -> {
                    Source source = IPTVBoss.getSourceManager().getSource(list.getSourceId());
                    for (Category category : categories) {
                        Category cat = source.getCategory(category.getId(), list.getSourceId(), category.getType().toString());
                        if (cat == null) {
                            category.setSourceId(list.getSourceId());
                            source.getCategoriesHashMap().get(category.getType()).add(category);
                        }
                    }
                    if (list.getCategoriesHashMap().get(Category.Type.LIVE) != null) {
                        ArrayList<Category> live = filterPendingRemovalCategories(list.getCategoriesHashMap().get(Category.Type.LIVE));
                        Collections.sort(live);
                        liveCategories.setAll(live);
                    } else {
                        liveCategories.clear();
                    }
                    if (list.getCategoriesHashMap().get(Category.Type.VOD) != null) {
                        ArrayList<Category> vod = filterPendingRemovalCategories(list.getCategoriesHashMap().get(Category.Type.VOD));
                        Collections.sort(vod);
                        vodCategories.setAll(vod);
                    } else {
                        vodCategories.clear();
                    }
                    if (list.getCategoriesHashMap().get(Category.Type.SERIES) != null) {
                        ArrayList<Category> series = filterPendingRemovalCategories(list.getCategoriesHashMap().get(Category.Type.SERIES));
                        Collections.sort(series);
                        seriesCategories.setAll(series);
                    } else {
                        seriesCategories.clear();
                    }
                    noCategoriesFound.setVisible(false);
                };

                Platform.runLater(runnable);
            }
        } else {
            Platform.runLater(() -> {
                noCategoriesFound.setVisible(true);
                button.setStyle("-fx-border-color: red;");
            });
        }
    }

    private static HashMap<String, String> getParameters(String url) {
        HashMap<String, String> values = new HashMap<>();
        String[] urlSplit = url.split("\\?");
        if (urlSplit.length == 2) {
            String[] requestParamValues = urlSplit[1].split("&");
            for (String pairParam : requestParamValues) {
                String[] valuesPair = pairParam.split("=");
                if (valuesPair.length > 1) {
                    values.put(valuesPair[0], valuesPair[1]);
                }
            }
        }
        return values;
    }
}
