package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossSport;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.listcells.ImportLayoutGroupCell;
import io.github.mivivia.iptvboss.services.AedAssignedChannelRefreshService;
import io.github.mivivia.iptvboss.services.AedDefaultsService;
import io.github.mivivia.iptvboss.services.AedJsonService;
import io.github.mivivia.iptvboss.utils.BossSportUtils;
import io.github.mivivia.iptvboss.utils.ProgressWaitHandler;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.File;
import java.io.IOException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

public class EditAdvancedDummyEpg {
    private EpgSource epgSource;
    private EpgAdvancedDummyChannel chan;
    private EpgAdvancedDummyChannel originalChannel;
    private Label alreadyInUse;
    private boolean edit;
    private boolean suppressSportsSelectionUpdates;
    private ComboBox<Layout> layoutComboBox;
    private ComboBox<LayoutGroup> groupComboBox;
    private MultiSelectComboBox<BossSport> sportsComboBox;
    private MultiSelectComboBox<BossLeague> leaguesComboBox;
    private ComboBox<TesterChannelOption> channelComboBox;
    private ComboBox<String> outputTimezoneOffset;
    private TextField epgIdField;
    private TextField epgTitleRegex;
    private TextField epgTimeRegex;
    private TextField timeFormat;
    private ComboBox<String> timezoneOffset;
    private TextField epgDateRegex;
    private TextField dateFormatRegex;
    private TextField channelNameRegex;
    private ComboBox<AedChannelNamePriority> channelNamePriority;
    private Label extractedTime;
    private Label extractedDate;
    private Label extractedTitle;
    private Label localTimeLabel;
    private Label localDateLabel;
    private Label localDateTimeLabel;
    private Label localOutputDateTimeLabel;
    private Label extractedChannelName;
    private Label nextEventFormatLabel;
    private Label nextEventDescriptionFormatLabel;
    private Label outputTitleFormatLabel;
    private Label outputDescriptionFormatLabel;
    private Label afterEventFormatLabel;
    private Label fallbackTesterSourceLabel;
    private Label testerOutputWindowNotice;
    private ImageView outputSampleLogoView;
    private TextField titleFormat;
    private TextField descriptionFormat;
    private ComboBox<String> entryDuration;
    private TextField outputtimeFormat;
    private TextField nextEventFormat;
    private TextField nextEventDescriptionFormat;
    private TextField teamDelimiter;
    private TextField hoursBeforeField;
    private TextField hoursAfterField;
    private TextField signingOffLengthField;
    private TextField signingOffCutoffHourField;
    private TextField afterEvent;
    private TextField noEvent;
    private TextField epgLogo;
    private TextField epgCategory;

    private boolean suppressSelectionUpdates = false;
    private boolean suppressPreviewUpdates = false;
    private ComboBox<String> epgDuration;
    private Spinner<Integer> bossEventWindowMinutes;
    private CheckBox matchByDisplayName;
    private CheckBox matchByName;
    private CheckBox matchByLocation;
    private CheckBox matchByAbbreviation;
    private CheckBox allowFuzzyMatch;
    private CheckBox simpleRegexDummy;
    private CheckBox useAmericanLogo;
    private CheckBox regexFallback;
    private CheckBox normalize;
    private CheckBox showFallbackTesterResult;
    private SearchableComboBox<EpgChannel> fallbackEpgid;
    private HBox matchBox;
    private boolean updateLinkedChannelsOnSave;
    private TextField testerLookupSourceNameField;
    private AedDefaultsService.Defaults editorDefaults;
    private final AtomicLong testerChannelLabelGeneration = new AtomicLong();
    private volatile boolean testerChannelSelectorClosed;

    private record AssignedPreviewTarget(Layout layout, LayoutGroup group, LayoutChannel channel) {
    }

    public EpgAdvancedDummyChannel editDummyEpg(EpgSource source, EpgAdvancedDummyChannel channel, ListView<EpgChannel> dummyList, boolean edit, boolean copy, Layout layout, LayoutGroup group, ObservableList<LayoutChannel> layoutChannels) {
        EpgManager epgManager = IPTVBoss.getEpgManger();
        List<BossSport> availableSports = epgManager == null ? List.of() : epgManager.getBossSports();
        if (availableSports == null || availableSports.isEmpty()) {
            final Alert alert = new Alert(Alert.AlertType.ERROR);
            IPTVBoss.initDialogOwner(alert);
            alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
            alert.setTitle("Sports Data Still Loading");
            alert.setHeaderText("Please wait for the sports data to finish loading before editing an advanced dummy epg. This should only take a few seconds.");
            alert.showAndWait();
            return null;
        }

        epgSource = source;
        this.edit = edit;
        originalChannel = channel;
        editorDefaults = AedDefaultsService.loadDefaults();
        this.updateLinkedChannelsOnSave = layout != null && group != null && layoutChannels != null && !layoutChannels.isEmpty();
        this.testerChannelSelectorClosed = false;
        this.testerChannelLabelGeneration.incrementAndGet();
        this.suppressPreviewUpdates = true;
        Dialog<EpgAdvancedDummyChannel> dialog = new Dialog<>();
        Window dialogReferenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, dialogReferenceWindow);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> {
            IPTVBoss.getTransition().playFromStart();
        });

        dialog.setTitle((new TextFormatter()).format("Edit Advanced EPG Dummy"));
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        dialog.getDialogPane().setMinWidth(700);
        dialog.getDialogPane().setPrefWidth(1060);
        dialog.getDialogPane().setMinHeight(400);
        dialog.getDialogPane().setPrefHeight(825);
        WindowBoundsUtil.configureDialog(dialog, dialogReferenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);

        StackPane mainContent = new StackPane();

        ScrollPane scrollContent = new ScrollPane();
        scrollContent.setFitToWidth(true);
        scrollContent.setFitToHeight(false);
        scrollContent.setPannable(true);
        scrollContent.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollContent.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollContent.setPrefViewportWidth(900);
        scrollContent.setPrefViewportHeight(700);

        EpgAdvancedDummyChannel[] currentChannel = new EpgAdvancedDummyChannel[] { channel };
        boolean[] currentEditMode = new boolean[] { edit };
        boolean[] suppressAedSelectionUpdates = new boolean[] { false };
        boolean[] selectorClosed = new boolean[] { false };
        AtomicLong selectorGeneration = new AtomicLong();
        AtomicReference<Map<String, String>> selectorLabels = new AtomicReference<>(Map.of());
        BooleanProperty selectorLoading = new SimpleBooleanProperty(true);
        String[] baselineFormState = new String[1];
        Button[] deleteButtonControl = new Button[1];

        alreadyInUse = new Label(new TextFormatter().format("dialogs.alreadyInUse"));
        alreadyInUse.setId("disabledcategorytext");
        alreadyInUse.setVisible(false);

        Label epgIdLabel = new Label(new TextFormatter().format("dialogs.epgid"));
        TextField epgId = new TextField();
        epgIdField = epgId;
        epgId.setMaxWidth(230);
        HBox epgIdTextBox = new HBox(epgIdLabel, alreadyInUse);
        epgIdTextBox.setSpacing(3);
        VBox epgIdBox = new VBox(epgIdTextBox, epgId);
        epgIdBox.setMinWidth(100);

        Label aedSelectorLabel = new Label("AED");
        SearchableComboBox<EpgAdvancedDummyChannel> aedSelector = new SearchableComboBox<>(260);
        aedSelector.setItemLabelProvider(epgChan -> epgChan == null ? "" : epgChan.getOutputId());
        aedSelector.setSearchPromptText("Filter AEDs...");
        VBox aedSelectorBox = new VBox(aedSelectorLabel, aedSelector);
        aedSelectorBox.setVisible(edit || copy);
        aedSelectorBox.managedProperty().bind(aedSelectorBox.visibleProperty());

        Label sportLabel = new Label("SPORTS");
        sportsComboBox = new MultiSelectComboBox<>(250);
        sportsComboBox.setCollapsedMaxWidth(240);
        sportsComboBox.setItems(FXCollections.observableList(availableSports));
        sportsComboBox.setItemLabelProvider(BossSport::name);
        sportsComboBox.setSearchPromptText("Filter sports...");
        sportsComboBox.selectedItemsTextProperty().addListener((observable, oldValue, newValue) -> {
            if (!suppressSportsSelectionUpdates) {
                updateLeagueList(true);
                if (!this.suppressPreviewUpdates) {
                    updateTestOutput();
                }
            }
        });
        VBox sportsBox = new VBox(sportLabel, sportsComboBox);

        Label leagueLabel = new Label("LEAGUES");
        leaguesComboBox = new MultiSelectComboBox<>(450);
        leaguesComboBox.setCollapsedMaxWidth(240);
        leaguesComboBox.setItemLabelProvider(this::getLeagueDisplayName);
        leaguesComboBox.setSearchPromptText("Filter leagues...");
        leaguesComboBox.selectedItemsTextProperty().addListener((observable, oldValue, newValue) -> {
            if (!suppressSportsSelectionUpdates) {
                updateCheckBoxes(leaguesComboBox.getSelectedItems() != null && !leaguesComboBox.getSelectedItems().isEmpty());
                if (!this.suppressPreviewUpdates) {
                    updateTestOutput();
                }
            }
        });
        VBox leaguesBox = new VBox(leagueLabel, leaguesComboBox);

        regexFallback = new CheckBox("Fallback AED");
        fallbackEpgid = new SearchableComboBox<>(250);
        fallbackEpgid.setItems(FXCollections.observableArrayList());
        fallbackEpgid.setItemLabelProvider(epgChan -> epgChan == null ? "" : selectorLabels.get().getOrDefault(epgChan.getOutputId(), epgChan.getOutputId()));
        fallbackEpgid.setSearchPromptText("Filter fallback AEDs...");
        fallbackEpgid.disableProperty().bind(Bindings.createBooleanBinding(() -> selectorLoading.get() || !regexFallback.isSelected(), selectorLoading, regexFallback.selectedProperty()));
        Button editFallbackButton = new Button("Edit");
        editFallbackButton.disableProperty().bind(Bindings.createBooleanBinding(() -> fallbackEpgid.isDisabled() || fallbackEpgid.getSelectedItem() == null, fallbackEpgid.disabledProperty(), fallbackEpgid.selectedItemProperty()));
        HBox fallbackEpgidControls = new HBox(fallbackEpgid, editFallbackButton);
        fallbackEpgidControls.setSpacing(5);
        VBox fallbackEpgidBox = new VBox(regexFallback, fallbackEpgidControls);
        fallbackEpgidBox.setSpacing(5);

        Label epgTitleRegexLabel = new Label("Title Regex");
        int textFieldWidth = 400;
        epgTitleRegexLabel.setMinWidth(textFieldWidth);
        epgTitleRegex = new TextField();
        epgTitleRegex.setMinWidth(textFieldWidth);
        VBox epgTitleRegexBox = new VBox(epgTitleRegexLabel, epgTitleRegex);

        Label epgTimeRegexLabel = new Label("Time Regex");
        epgTimeRegexLabel.setMinWidth(textFieldWidth);
        epgTimeRegex = new TextField();
        epgTimeRegex.setMinWidth(textFieldWidth);
        epgTimeRegex.setTooltip(new Tooltip("Blank or invalid Time Regex will search all selected league events. This can be slower and may increase bad matches."));
        VBox epgTimeRegexBox = new VBox(epgTimeRegexLabel, epgTimeRegex);

        Label epgTimeFormatLabel = new Label("Time Format");
        epgTimeFormatLabel.setMinWidth(textFieldWidth);
        timeFormat = new TextField();
        timeFormat.setMinWidth(textFieldWidth);
        VBox epgTimeFormatBox = new VBox(epgTimeFormatLabel, timeFormat);

        Label timezoneOffsetLabel = new Label("Timezone of Source");
        timezoneOffsetLabel.setMinWidth(textFieldWidth);
        timezoneOffset = new ComboBox<>();
        Set<String> zoneIdsSet = ZoneId.getAvailableZoneIds();
        List<String> zoneIdsList = new ArrayList<>(zoneIdsSet);
        Collections.sort(zoneIdsList);
        timezoneOffset.setItems(FXCollections.observableList(zoneIdsList));
        VBox timezoneOffsetBox = new VBox(timezoneOffsetLabel, timezoneOffset);

        Label epgDateRegexLabel = new Label("Date Regex (Leave Blank if Entry Contains no Date)");
        epgDateRegexLabel.setMinWidth(textFieldWidth);
        epgDateRegex = new TextField();
        epgDateRegex.setMinWidth(textFieldWidth);
        VBox epgDateRegexBox = new VBox(epgDateRegexLabel, epgDateRegex);

        Label epgDateFormatLabel = new Label("Date Format (Leave Blank if Entry Contains no Date)");
        epgDateFormatLabel.setMinWidth(textFieldWidth);
        dateFormatRegex = new TextField();
        dateFormatRegex.setMinWidth(textFieldWidth);
        VBox epgDateFormatBox = new VBox(epgDateFormatLabel, dateFormatRegex);

        Label epgLogoLabel = new Label("Logo URL (Optional)");
        epgLogoLabel.setMinWidth(textFieldWidth);
        epgLogo = new TextField();
        epgLogo.setMinWidth(textFieldWidth);
        VBox epgLogoBox = new VBox(epgLogoLabel, epgLogo);

        Label titleFormatLabel = new Label("Title Output Format (Optional)");
        titleFormatLabel.setMinWidth(textFieldWidth);
        titleFormat = new TextField();
        titleFormat.setMinWidth(textFieldWidth);
        VBox titleFormatBox = new VBox(titleFormatLabel, titleFormat);

        Label noEventLabel = new Label("No Event Format (Optional)");
        noEventLabel.setMinWidth(textFieldWidth / 2.0);
        noEvent = new TextField();
        noEvent.setMinWidth(textFieldWidth / 2.0);
        VBox noEventBox = new VBox(noEventLabel, noEvent);

        Label afterEventLabel = new Label("After Event Format (Optional)");
        afterEventLabel.setMinWidth(textFieldWidth / 2.0);
        afterEvent = new TextField();
        afterEvent.setMinWidth(textFieldWidth / 2.0);
        VBox afterEventBox = new VBox(afterEventLabel, afterEvent);

        HBox eventBox = new HBox(noEventBox, afterEventBox);
        eventBox.setSpacing(25);

        Label descriptionFormatLabel = new Label("Description Output Format (Optional)");
        descriptionFormatLabel.setMinWidth(textFieldWidth);
        descriptionFormat = new TextField();
        descriptionFormat.setMinWidth(textFieldWidth);
        VBox descriptionFormatBox = new VBox(descriptionFormatLabel, descriptionFormat);

        Label channelNameRegexLabel = new Label("Channel Name Regex (Optional)");
        channelNameRegexLabel.setMinWidth(textFieldWidth);
        channelNameRegex = new TextField();
        channelNameRegex.setMinWidth(textFieldWidth);
        VBox channelNameRegexBox = new VBox(channelNameRegexLabel, channelNameRegex);

        Label channelNamePriorityLabel = new Label("Name Priority");
        channelNamePriority = new ComboBox<>();
        channelNamePriority.setItems(FXCollections.observableArrayList(AedChannelNamePriority.values()));
        channelNamePriority.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(AedChannelNamePriority item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : getChannelNamePriorityLabel(item));
            }
        });
        channelNamePriority.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(AedChannelNamePriority item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : getChannelNamePriorityLabel(item));
            }
        });
        channelNamePriority.getSelectionModel().select(AedChannelNamePriority.CHANNEL_NAME);
        channelNamePriority.setOnAction(e -> {
            if (!this.suppressPreviewUpdates) {
                updateTestOutput();
            }
        });
        VBox channelNamePriorityBox = new VBox(channelNamePriorityLabel, channelNamePriority);
        channelNamePriorityBox.setSpacing(5);

        HBox scopeOptionsRow = new HBox(fallbackEpgidBox, channelNamePriorityBox);
        scopeOptionsRow.setSpacing(15);
        scopeOptionsRow.setAlignment(Pos.TOP_LEFT);

        Label teamDelimiterLabel = new Label("Team Delimiter (Optional)");
        teamDelimiterLabel.setMinWidth(textFieldWidth);
        teamDelimiter = new TextField();
        teamDelimiter.setMinWidth(textFieldWidth);
        VBox teamDelimiterBox = new VBox(teamDelimiterLabel, teamDelimiter);

        Label epgCategoryLabel = new Label("Category");
        epgCategoryLabel.setMinWidth(textFieldWidth);
        epgCategory = new TextField();
        epgCategory.setMinWidth(textFieldWidth);
        VBox epgCategoryBox = new VBox(epgCategoryLabel, epgCategory);

        Label entryDurationLabel = new Label("Other Entry Duration");
        entryDurationLabel.setMinWidth(textFieldWidth / 2.0);
        entryDuration = new ComboBox<>();
        ArrayList<String> times1 = new ArrayList<>();
        times1.add("30 Minutes");
        times1.add("1 Hour");
        times1.add("2 Hours");
        times1.add("3 Hours");
        times1.add("4 Hours");
        times1.add("6 Hours");
        entryDuration.setItems(FXCollections.observableList(times1));
        entryDuration.getSelectionModel().select("1 Hour");
        VBox entryDurationBox = new VBox(entryDurationLabel, entryDuration);

        Label nextEventDescriptionFormatLabel = new Label("Next Event Description Format (Optional)");
        nextEventDescriptionFormatLabel.setMinWidth(textFieldWidth);
        nextEventDescriptionFormat = new TextField();
        nextEventDescriptionFormat.setMinWidth(textFieldWidth);
        VBox nextEventDescriptionFormatBox = new VBox(nextEventDescriptionFormatLabel, nextEventDescriptionFormat);

        Label nextEventFormatLabel = new Label("Next Event Title Format (Optional)");
        nextEventFormatLabel.setMinWidth(textFieldWidth);
        nextEventFormat = new TextField();
        nextEventFormat.setMinWidth(textFieldWidth);
        VBox nextEventFormatBox = new VBox(nextEventFormatLabel, nextEventFormat);

        Label outputTimeFormatLabel = new Label("Output Time Format");
        outputTimeFormatLabel.setMinWidth(textFieldWidth);
        outputtimeFormat = new TextField();
        outputtimeFormat.setMinWidth(textFieldWidth);
        VBox outputTimeFormatBox = new VBox(outputTimeFormatLabel, outputtimeFormat);

        Label epgDurationLabel = new Label("Event Duration");
        epgDurationLabel.setMinWidth(textFieldWidth / 2.0);
        epgDuration = new ComboBox<>();
        ArrayList<String> times = new ArrayList<>();
        times.add("30 Minutes");
        times.add("1 Hour");
        times.add("2 Hours");
        times.add("3 Hours");
        times.add("4 Hours");
        times.add("6 Hours");
        epgDuration.setItems(FXCollections.observableList(times));
        epgDuration.getSelectionModel().select("1 Hour");
        VBox epgDurationBox = new VBox(epgDurationLabel, epgDuration);

        HBox durationBox = new HBox(epgDurationBox, entryDurationBox);

        Label outputTimezoneOffsetLabel = new Label("Output Timezone");
        outputTimezoneOffsetLabel.setMinWidth(textFieldWidth);
        outputTimezoneOffset = new ComboBox<>();
        Set<String> zoneIdsSet1 = ZoneId.getAvailableZoneIds();
        List<String> zoneIdsList1 = new ArrayList<>(zoneIdsSet1);
        Collections.sort(zoneIdsList1);
        outputTimezoneOffset.setItems(FXCollections.observableList(zoneIdsList1));
        VBox outputTimezoneOffsetBox = new VBox(outputTimezoneOffsetLabel, outputTimezoneOffset);

        matchByDisplayName = new CheckBox("Display Name");
        matchByName = new CheckBox("Name");
        matchByLocation = new CheckBox("Location");
        matchByAbbreviation = new CheckBox("Abbreviation");
        Label matchByLabel = new Label("Match By: ");
        matchBox = new HBox(matchByLabel, matchByDisplayName, matchByName, matchByLocation, matchByAbbreviation);
        matchBox.setSpacing(5);
        matchBox.setAlignment(Pos.CENTER_LEFT);

        allowFuzzyMatch = new CheckBox("Allow Fuzzy Match");
        simpleRegexDummy = new CheckBox("Simple Regex Dummy");
        useAmericanLogo = new CheckBox("Use American VS Logo (Home Team on Right)");
        simpleRegexDummy.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (!this.suppressPreviewUpdates) {
                updateTestOutput();
            }
        });
        useAmericanLogo.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (!this.suppressPreviewUpdates) {
                updateTestOutput();
            }
        });
        simpleRegexDummy.managedProperty().bind(simpleRegexDummy.visibleProperty());
        useAmericanLogo.managedProperty().bind(useAmericanLogo.visibleProperty());
        matchBox.setVisible(false);
        allowFuzzyMatch.setVisible(false);

        normalize = new CheckBox("Clean Regex Output");

        Label endedLabel = new Label("that ended (hrs):");
        TextField hoursBeforeText = new TextField();
        hoursBeforeField = hoursBeforeText;
        hoursBeforeText.setMaxWidth(50);
        HBox endedBox = new HBox(endedLabel, hoursBeforeText);
        endedBox.setSpacing(5);
        endedBox.setAlignment(Pos.CENTER_LEFT);

        Label hoursAfterLabel = new Label("happening within (hrs):");
        TextField hoursAfterText = new TextField();
        hoursAfterField = hoursAfterText;
        hoursAfterText.setMaxWidth(50);
        HBox hoursAfterBox = new HBox(hoursAfterLabel, hoursAfterText);
        hoursAfterBox.setSpacing(5);
        hoursAfterBox.setAlignment(Pos.CENTER_LEFT);

        Label signingOffLengthLabel = new Label("Length (hrs):");
        TextField signingOffLength = new TextField();
        signingOffLengthField = signingOffLength;
        signingOffLength.setMaxWidth(50);
        HBox signingOffLengthBox = new HBox(signingOffLengthLabel, signingOffLength);
        signingOffLengthBox.setSpacing(5);
        signingOffLengthBox.setAlignment(Pos.CENTER_LEFT);

        Label signingOffCutoffLabel = new Label("Cutoff Hour:");
        TextField signingOffCutoffHour = new TextField();
        signingOffCutoffHourField = signingOffCutoffHour;
        signingOffCutoffHour.setMaxWidth(50);
        HBox signingOffCutoffBox = new HBox(signingOffCutoffLabel, signingOffCutoffHour);
        signingOffCutoffBox.setSpacing(5);
        signingOffCutoffBox.setAlignment(Pos.CENTER_LEFT);

        Label bossEventWindowLabel = new Label("Event Match Window (+/- mins):");
        bossEventWindowMinutes = new Spinner<>(1, 720, 30);
        bossEventWindowMinutes.setEditable(true);
        bossEventWindowMinutes.setMaxWidth(90);
        bossEventWindowMinutes.setTooltip(new Tooltip("Limits sports-event matching around the extracted channel time."));
        HBox bossEventWindowBox = new HBox(bossEventWindowLabel, bossEventWindowMinutes);
        bossEventWindowBox.setSpacing(5);
        bossEventWindowBox.setAlignment(Pos.CENTER_LEFT);

        registerInheritedTextField(epgTitleRegex, () -> getCurrentAedDefaults().getTitleRegex());
        registerInheritedTextField(epgTimeRegex, () -> getCurrentAedDefaults().getTimeRegex());
        registerInheritedTextField(timeFormat, () -> getCurrentAedDefaults().getTimeFormat());
        registerInheritedTextField(epgDateRegex, () -> getCurrentAedDefaults().getDateRegex());
        registerInheritedTextField(dateFormatRegex, () -> getCurrentAedDefaults().getDateFormat());
        registerInheritedTextField(epgLogo, () -> getCurrentAedDefaults().getLogoUrl());
        registerInheritedTextField(epgCategory, () -> getCurrentAedDefaults().getCategory());
        registerInheritedTextField(outputtimeFormat, () -> getCurrentAedDefaults().getOutputTimeFormat());
        registerInheritedTextField(channelNameRegex, () -> getCurrentAedDefaults().getChannelNameRegex());
        registerInheritedTextField(titleFormat, this::getCurrentTitleFormatDefault);
        registerInheritedTextField(descriptionFormat, this::getCurrentDescriptionFormatDefault);
        registerInheritedTextField(nextEventFormat, this::getCurrentNextEventTitleDefault);
        registerInheritedTextField(nextEventDescriptionFormat, this::getCurrentNextEventDescriptionDefault);
        registerInheritedTextField(teamDelimiter, () -> getCurrentAedDefaults().getTeamDelimiter());
        registerInheritedTextField(afterEvent, () -> getCurrentAedDefaults().getAfterEventFormat());
        registerInheritedTextField(noEvent, () -> getCurrentAedDefaults().getNoEventFormat());
        registerInheritedNumericField(hoursBeforeText, this::getHoursBeforeDefault);
        registerInheritedNumericField(hoursAfterText, this::getHoursAfterDefault);
        registerInheritedNumericField(signingOffLength, this::getSigningOffDefault);
        registerInheritedNumericField(signingOffCutoffHour, this::getSigningOffCutoffHourDefault);
        registerInheritedSpinnerField(bossEventWindowMinutes, this::getEventWindowDefault);

        Button openTesterButton = new Button("Open Tester");

        HBox matchingLineOne = new HBox(matchBox, allowFuzzyMatch);
        matchingLineOne.setSpacing(15);
        matchingLineOne.setMaxWidth(Double.MAX_VALUE);
        matchingLineOne.setAlignment(Pos.CENTER_LEFT);

        HBox includeEventsGroup = createCompactMatchingGroup("Include Events", endedBox, hoursAfterBox);
        HBox signingOffGroup = createCompactMatchingGroup("Signing Off", signingOffLengthBox, signingOffCutoffBox);

        HBox matchingLineTwo = new HBox(includeEventsGroup, signingOffGroup);
        matchingLineTwo.setSpacing(15);
        matchingLineTwo.setAlignment(Pos.CENTER_LEFT);

        HBox matchingLineThree = new HBox(simpleRegexDummy, useAmericanLogo, normalize, bossEventWindowBox);
        matchingLineThree.setSpacing(15);
        matchingLineThree.setAlignment(Pos.CENTER_LEFT);

        Label channelNameLabel = new Label("Lookup Source Name: ");
        TextField channelName = new TextField();
        this.testerLookupSourceNameField = channelName;
        channelName.setEditable(false);
        channelName.getStyleClass().add("aed-tester-provider-name");
        channelName.setMinWidth(400);
        channelName.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(channelName, Priority.ALWAYS);

        Button copyChannelNameButton = Utils.getSvgButton("svg_icons/copy.svg", "copy.png", 16, false, new TextFormatter().format("dialogs.copyToClipboard"));
        copyChannelNameButton.disableProperty().bind(Bindings.createBooleanBinding(
                () -> channelName.getText() == null || channelName.getText().isBlank(),
                channelName.textProperty()));
        copyChannelNameButton.setOnAction(e -> Utils.copyToClipboard(channelName.getText()));

        Button refreshTesterButton = new Button("Refresh");

        HBox channelNameBox = new HBox(channelNameLabel, channelName, copyChannelNameButton, refreshTesterButton);
        channelNameBox.setSpacing(5);
        channelNameBox.setAlignment(Pos.CENTER_LEFT);
        channelNameBox.setMaxWidth(Double.MAX_VALUE);

        extractedChannelName = createTesterValueLabel();
        extractedTime = createTesterValueLabel();
        extractedDate = createTesterValueLabel();
        extractedTitle = createTesterValueLabel();
        localTimeLabel = createTesterValueLabel();
        localDateLabel = createTesterValueLabel();
        localDateTimeLabel = createTesterValueLabel();
        localOutputDateTimeLabel = createTesterValueLabel();
        this.nextEventFormatLabel = createTesterValueLabel();
        this.nextEventDescriptionFormatLabel = createTesterValueLabel();
        outputTitleFormatLabel = createTesterValueLabel();
        outputDescriptionFormatLabel = createTesterValueLabel();
        afterEventFormatLabel = createTesterValueLabel();

        Label channelComboName = new Label("CHANNEL");
        channelComboBox = new ComboBox<>();
        channelComboBox.setCellFactory(param -> createTesterChannelCell());
        channelComboBox.setButtonCell(createTesterChannelCell());
        channelComboBox.setOnAction(e -> {
            if (this.suppressPreviewUpdates) {
                return;
            }
            if (channelComboBox.getSelectionModel().getSelectedItem() != null) {
                updateTestOutput();
            } else {
                updateTesterLookupSourceNameField("");
                resetPreviewLabels();
            }
        });
        VBox channelsBox = new VBox(channelComboName, channelComboBox);

        Label groupComboName = new Label("GROUP");
        groupComboBox = new ComboBox<>();
        groupComboBox.setCellFactory(param -> new ImportLayoutGroupCell());
        groupComboBox.setOnAction(e -> {
            if (suppressSelectionUpdates) {
                return;
            }
            updateChannelList();
        });
        VBox groupsBox = new VBox(groupComboName, groupComboBox);
        groupsBox.setMinWidth(150);

        Label layoutComboName = new Label("LAYOUT");
        layoutComboBox = new ComboBox<>();
        layoutComboBox.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        layoutComboBox.setOnAction(e -> {
            if (suppressSelectionUpdates) {
                return;
            }
            updateGroupList();
            updateChannelList();
        });

        VBox layoutBox = new VBox(layoutComboName, layoutComboBox);
        layoutBox.setMinWidth(150);

        suppressSelectionUpdates = true;
        if (layoutComboBox.getSelectionModel() != null) {
            layoutComboBox.getSelectionModel().select(0);
        }
        if (layout != null) {
            layoutComboBox.getSelectionModel().select(layout);
        }
        updateGroupList();
        if (group != null) {
            groupComboBox.getSelectionModel().select(group);
        }
        suppressSelectionUpdates = false;
        updateChannelList();
        if (layoutChannels != null && !layoutChannels.isEmpty()) {
            suppressPreviewUpdates = true;
            selectTesterChannel(layoutChannels.getFirst());
            suppressPreviewUpdates = false;
        }
        // Loads the AED list on a background thread; stale or post-close results are ignored.
        Runnable refreshAedSelectorItems = () -> {
            long generation = selectorGeneration.incrementAndGet();
            aedSelector.setDisable(true);
            selectorLoading.set(true);
            aedSelector.setSearchPromptText("Loading AEDs...");
            Thread selectorThread = new Thread(() -> {
                List<EpgAdvancedDummyChannel> available = new ArrayList<>(IPTVBoss.getEpgManger().getAdvancedDummyChannels());
                Comparator<String> comparator = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
                available.sort(Comparator.comparing(EpgChannel::getOutputId, comparator)
                        .thenComparing(channelItem -> firstStoredName(channelItem), comparator));
                LinkedHashMap<String, String> labels = new LinkedHashMap<>();
                for (EpgAdvancedDummyChannel item : available) {
                    labels.put(item.getOutputId(), item.getOutputId());
                    String name = firstStoredName(item);
                    if (name != null && !name.isBlank()) {
                        labels.put(item.getOutputId(), "(" + name + ") " + item.getOutputId());
                    }
                }
                Platform.runLater(() -> {
                    if (selectorClosed[0] || generation != selectorGeneration.get()) {
                        return;
                    }
                    selectorLabels.set(Map.copyOf(labels));
                    aedSelector.setItems(FXCollections.observableArrayList(available));
                    fallbackEpgid.setItems(FXCollections.observableArrayList(available));
                    aedSelector.setDisable(false);
                    selectorLoading.set(false);
                    aedSelector.setSearchPromptText("Filter AEDs...");
                    if (currentChannel[0] != null) {
                        aedSelector.setSelectedItem(currentChannel[0]);
                        fallbackEpgid.setSelectedItem(getSelectedItem(currentChannel[0].getFallBackId()));
                    }
                });
            }, "aed-editor-selector-loader");
            selectorThread.setUncaughtExceptionHandler((thread, error) -> {
                Platform.runLater(() -> {
                    if (selectorClosed[0] || generation != selectorGeneration.get()) {
                        return;
                    }
                    selectorLoading.set(false);
                    aedSelector.setSearchPromptText("AEDs unavailable; retry by reopening the editor");
                });
            });
            selectorThread.setDaemon(true);
            selectorThread.start();
        };
        Consumer<EpgAdvancedDummyChannel> syncAedSelectorSelection = selectedChannel -> {
            suppressAedSelectionUpdates[0] = true;
            if (selectedChannel == null || !currentEditMode[0]) {
                aedSelector.clearSelection();
            } else {
                aedSelector.setSelectedItem(selectedChannel);
            }
            suppressAedSelectionUpdates[0] = false;
        };
        // Snapshot of all form values, compared against the baseline to detect unsaved changes.
        Supplier<String> captureFormState = () -> {
            String selectedLeagueIds = leaguesComboBox.getSelectedItems() == null
                    ? ""
                    : leaguesComboBox.getSelectedItems().stream().map(BossLeague::uid)
                    .collect(Collectors.joining(","));
            String fallbackId = fallbackEpgid.getSelectedItem() == null ? "" : fallbackEpgid.getSelectedItem().getOutputId();
            List<String> stateParts = new ArrayList<>();
            Collections.addAll(stateParts, (epgId.getText() == null ? "" : epgId.getText()),
                    (epgTitleRegex.getText() == null ? "" : epgTitleRegex.getText()),
                    (epgTimeRegex.getText() == null ? "" : epgTimeRegex.getText()),
                    (timeFormat.getText() == null ? "" : timeFormat.getText()),
                    (timezoneOffset.getSelectionModel().getSelectedItem() == null ? "" : timezoneOffset.getSelectionModel().getSelectedItem()),
                    (epgDateRegex.getText() == null ? "" : epgDateRegex.getText()),
                    (dateFormatRegex.getText() == null ? "" : dateFormatRegex.getText()),
                    (epgLogo.getText() == null ? "" : epgLogo.getText()),
                    (epgCategory.getText() == null ? "" : epgCategory.getText()),
                    (epgDuration.getSelectionModel().getSelectedItem() == null ? "" : epgDuration.getSelectionModel().getSelectedItem()),
                    (entryDuration.getSelectionModel().getSelectedItem() == null ? "" : entryDuration.getSelectionModel().getSelectedItem()),
                    (outputtimeFormat.getText() == null ? "" : outputtimeFormat.getText()),
                    (outputTimezoneOffset.getSelectionModel().getSelectedItem() == null ? "" : outputTimezoneOffset.getSelectionModel().getSelectedItem()),
                    (channelNameRegex.getText() == null ? "" : channelNameRegex.getText()),
                    (channelNamePriority.getSelectionModel().getSelectedItem() == null
                            ? ""
                            : channelNamePriority.getSelectionModel().getSelectedItem().getDatabaseValue()),
                    (titleFormat.getText() == null ? "" : titleFormat.getText()),
                    (descriptionFormat.getText() == null ? "" : descriptionFormat.getText()),
                    (nextEventFormat.getText() == null ? "" : nextEventFormat.getText()),
                    (nextEventDescriptionFormat.getText() == null ? "" : nextEventDescriptionFormat.getText()),
                    (teamDelimiter.getText() == null ? "" : teamDelimiter.getText()),
                    (afterEvent.getText() == null ? "" : afterEvent.getText()),
                    (noEvent.getText() == null ? "" : noEvent.getText()),
                    fallbackId, (hoursAfterText.getText() == null ? "" : hoursAfterText.getText()),
                    (signingOffLength.getText() == null ? "" : signingOffLength.getText()),
                    (hoursBeforeText.getText() == null ? "" : hoursBeforeText.getText()),
                    (bossEventWindowMinutes.getEditor().getText() == null ? "" : bossEventWindowMinutes.getEditor().getText()),
                    selectedLeagueIds, String.join(",", getSelectedSportIds()),
                    Boolean.toString(regexFallback.isSelected()),
                    Boolean.toString(normalize.isSelected()),
                    Boolean.toString(matchByDisplayName.isSelected()),
                    Boolean.toString(matchByName.isSelected()),
                    Boolean.toString(matchByLocation.isSelected()),
                    Boolean.toString(matchByAbbreviation.isSelected()),
                    Boolean.toString(allowFuzzyMatch.isSelected()),
                    Boolean.toString(isSimpleRegexDummySelected()),
                    Boolean.toString(isSportsUseAmericanLogoSelected()));
            return String.join("\u0001", stateParts);
        };
        Runnable loadDefaultFormState = () -> {
            AedDefaultsService.Defaults defaults = getCurrentAedDefaults();
            epgId.clear();
            setInheritedTextFieldState(epgTitleRegex, "", defaults.getTitleRegex(), true);
            setInheritedTextFieldState(epgTimeRegex, "", defaults.getTimeRegex(), true);
            setInheritedTextFieldState(timeFormat, "", defaults.getTimeFormat(), true);
            timezoneOffset.getSelectionModel().select(defaults.getSourceTimeZone());
            setInheritedTextFieldState(epgDateRegex, "", defaults.getDateRegex(), true);
            setInheritedTextFieldState(dateFormatRegex, "", defaults.getDateFormat(), true);
            setInheritedTextFieldState(epgLogo, "", defaults.getLogoUrl(), true);
            setInheritedTextFieldState(epgCategory, "", defaults.getCategory(), true);
            epgDuration.getSelectionModel().select(getDurationLabel(defaults.getEventDuration()));
            entryDuration.getSelectionModel().select(getDurationLabel(defaults.getOtherEntryDuration()));
            setInheritedTextFieldState(outputtimeFormat, "", defaults.getOutputTimeFormat(), true);
            outputTimezoneOffset.getSelectionModel().select(defaults.getOutputTimeZone());
            setInheritedTextFieldState(channelNameRegex, "", defaults.getChannelNameRegex(), true);
            channelNamePriority.getSelectionModel().select(defaults.getChannelNamePriority());
            setInheritedTextFieldState(titleFormat, "", defaults.getRegexBasedTitleOutputFormat(), true);
            setInheritedTextFieldState(descriptionFormat, "", defaults.getRegexBasedDescriptionOutputFormat(), true);
            setInheritedTextFieldState(nextEventFormat, "", defaults.getRegexBasedNextEventTitleFormat(), true);
            setInheritedTextFieldState(nextEventDescriptionFormat, "", defaults.getRegexBasedNextEventDescriptionFormat(), true);
            setInheritedTextFieldState(teamDelimiter, "", defaults.getTeamDelimiter(), true);
            setInheritedTextFieldState(afterEvent, "", defaults.getAfterEventFormat(), true);
            setInheritedTextFieldState(noEvent, "", defaults.getNoEventFormat(), true);
            regexFallback.setSelected(false);
            fallbackEpgid.clearSelection();
            setInheritedNumericFieldState(hoursAfterText, defaults.getIncludeWithinHours(), defaults.getIncludeWithinHours(), true);
            setInheritedNumericFieldState(signingOffLength, defaults.getSigningOffLengthHours(), defaults.getSigningOffLengthHours(), true);
            setInheritedNumericFieldState(signingOffCutoffHour, defaults.getSigningOffCutoffHour(), defaults.getSigningOffCutoffHour(), true);
            setInheritedNumericFieldState(hoursBeforeText, defaults.getIncludeEndedHours(), defaults.getIncludeEndedHours(), true);
            setInheritedSpinnerFieldState(bossEventWindowMinutes, defaults.getEventMatchWindowMinutes(), defaults.getEventMatchWindowMinutes(), true);
            normalize.setSelected(defaults.isCleanRegexOutput());
            suppressSportsSelectionUpdates = true;
            sportsComboBox.clearSelection();
            leaguesComboBox.clearSelection();
            suppressSportsSelectionUpdates = false;
            updateLeagueList(false);
            refreshInheritedFieldPrompts();
            matchByDisplayName.setSelected(defaults.isMatchByDisplayName());
            matchByName.setSelected(defaults.isMatchByName());
            matchByLocation.setSelected(defaults.isMatchByLocation());
            matchByAbbreviation.setSelected(defaults.isMatchByAbbreviation());
            allowFuzzyMatch.setSelected(defaults.isAllowFuzzyMatch());
            setModeDependentCheckboxSelections(defaults.isSimpleRegexDummy(), defaults.isUseAmericanLogo());
            updateCheckBoxes(false);
        };
        BiConsumer<EpgAdvancedDummyChannel, Boolean> loadAedIntoForm = (selectedChannel, selectedEditMode) -> {
            currentChannel[0] = selectedChannel;
            currentEditMode[0] = selectedEditMode;
            originalChannel = selectedChannel;
            this.edit = selectedEditMode;
            syncAedSelectorSelection.accept(selectedChannel);
            if (deleteButtonControl[0] != null) {
                deleteButtonControl[0].setDisable(!selectedEditMode || selectedChannel == null);
            }
            if (selectedChannel == null) {
                loadDefaultFormState.run();
            } else {
                AedDefaultsService.Defaults defaults = getCurrentAedDefaults();
                EpgAdvancedDummyChannel normalizedChannel = AedDefaultsService.normalizedCopy(selectedChannel, defaults);
                epgId.setText(selectedChannel.getOutputId());
                setInheritedTextFieldState(epgTitleRegex, selectedChannel.getTitleRegex(), defaults.getTitleRegex(), isInheritedTextValue(normalizedChannel.getTitleRegex()));
                setInheritedTextFieldState(epgTimeRegex, selectedChannel.getTimeRegex(), defaults.getTimeRegex(), isInheritedTextValue(normalizedChannel.getTimeRegex()));
                setInheritedTextFieldState(epgDateRegex, selectedChannel.getDateRegex(), defaults.getDateRegex(), isInheritedTextValue(normalizedChannel.getDateRegex()));
                setInheritedTextFieldState(dateFormatRegex, selectedChannel.getDateFormat(), defaults.getDateFormat(), isInheritedTextValue(normalizedChannel.getDateFormat()));
                setInheritedTextFieldState(timeFormat, selectedChannel.getTimeFormat(), defaults.getTimeFormat(), isInheritedTextValue(normalizedChannel.getTimeFormat()));
                timezoneOffset.getSelectionModel().select(selectedChannel.getTimeZone() != null && !selectedChannel.getTimeZone().isBlank() ? selectedChannel.getTimeZone() : defaults.getSourceTimeZone());
                setInheritedTextFieldState(epgLogo, selectedChannel.getLogo(), defaults.getLogoUrl(), isInheritedTextValue(normalizedChannel.getLogo()));
                setInheritedTextFieldState(epgCategory, selectedChannel.getCategory(), defaults.getCategory(), isInheritedTextValue(normalizedChannel.getCategory()));

                EpgDuration duration = selectedChannel.getDuration();
                if (duration != null) {
                    switch (duration) {
                        case MIN30 -> epgDuration.getSelectionModel().select("30 Minutes");
                        case MIN60 -> epgDuration.getSelectionModel().select("1 Hour");
                        case MIN120 -> epgDuration.getSelectionModel().select("2 Hours");
                        case MIN180 -> epgDuration.getSelectionModel().select("3 Hours");
                        case MIN240 -> epgDuration.getSelectionModel().select("4 Hours");
                        case MIN360 -> epgDuration.getSelectionModel().select("6 Hours");
                    }
                } else {
                    epgDuration.getSelectionModel().select(getDurationLabel(defaults.getEventDuration()));
                }

                EpgDuration entryDurationValue = selectedChannel.getEntryDuration();
                if (entryDurationValue != null) {
                    switch (entryDurationValue) {
                        case MIN30 -> entryDuration.getSelectionModel().select("30 Minutes");
                        case MIN60 -> entryDuration.getSelectionModel().select("1 Hour");
                        case MIN120 -> entryDuration.getSelectionModel().select("2 Hours");
                        case MIN180 -> entryDuration.getSelectionModel().select("3 Hours");
                        case MIN240 -> entryDuration.getSelectionModel().select("4 Hours");
                        case MIN360 -> entryDuration.getSelectionModel().select("6 Hours");
                    }
                } else {
                    entryDuration.getSelectionModel().select(getDurationLabel(defaults.getOtherEntryDuration()));
                }

                setInheritedTextFieldState(outputtimeFormat, selectedChannel.getOutputTimeFormat(), defaults.getOutputTimeFormat(), isInheritedTextValue(normalizedChannel.getOutputTimeFormat()));
                if (selectedChannel.getOutputTimeZone() != null && !selectedChannel.getOutputTimeZone().isEmpty()) {
                    outputTimezoneOffset.getSelectionModel().select(selectedChannel.getOutputTimeZone());
                } else {
                    outputTimezoneOffset.getSelectionModel().select(defaults.getOutputTimeZone());
                }
                setInheritedTextFieldState(channelNameRegex, selectedChannel.getChannelNameRegex(), defaults.getChannelNameRegex(), isInheritedTextValue(normalizedChannel.getChannelNameRegex()));
                channelNamePriority.getSelectionModel().select(selectedChannel.getChannelNamePriority());
                setInheritedTextFieldState(titleFormat, selectedChannel.getOutputTitleFormat(), selectedChannel.isRegexBased() ? defaults.getRegexBasedTitleOutputFormat() : defaults.getSportsBasedTitleOutputFormat(), isInheritedTextValue(normalizedChannel.getOutputTitleFormat()));
                setInheritedTextFieldState(descriptionFormat, selectedChannel.getOutputDescriptionFormat(), selectedChannel.isRegexBased() ? defaults.getRegexBasedDescriptionOutputFormat() : defaults.getSportsBasedDescriptionOutputFormat(), isInheritedTextValue(normalizedChannel.getOutputDescriptionFormat()));
                setInheritedTextFieldState(nextEventFormat, selectedChannel.getNextEventFormat(), selectedChannel.isRegexBased() ? defaults.getRegexBasedNextEventTitleFormat() : defaults.getSportsBasedNextEventTitleFormat(), isInheritedTextValue(normalizedChannel.getNextEventFormat()));
                setInheritedTextFieldState(nextEventDescriptionFormat, selectedChannel.getNextEventDescriptionFormat(), selectedChannel.isRegexBased() ? defaults.getRegexBasedNextEventDescriptionFormat() : defaults.getSportsBasedNextEventDescriptionFormat(), isInheritedTextValue(normalizedChannel.getNextEventDescriptionFormat()));
                setInheritedTextFieldState(teamDelimiter, selectedChannel.getTeamDelimiter(), defaults.getTeamDelimiter(), isInheritedTextValue(normalizedChannel.getTeamDelimiter()));
                setInheritedTextFieldState(afterEvent, selectedChannel.getAfterEventFormat(), defaults.getAfterEventFormat(), isInheritedTextValue(normalizedChannel.getAfterEventFormat()));
                setInheritedTextFieldState(noEvent, selectedChannel.getNoEventFormat(), defaults.getNoEventFormat(), isInheritedTextValue(normalizedChannel.getNoEventFormat()));
                regexFallback.setSelected(selectedChannel.isRegexFallback());
                fallbackEpgid.setSelectedItem(getSelectedItem(selectedChannel.getFallBackId()));
                setInheritedNumericFieldState(hoursAfterText, selectedChannel.getHoursAhead(), defaults.getIncludeWithinHours(), isInheritedNumericValue(normalizedChannel.getHoursAhead()));
                setInheritedNumericFieldState(signingOffLength, selectedChannel.getAfterEvent(), defaults.getSigningOffLengthHours(), isInheritedNumericValue(normalizedChannel.getAfterEvent()));
                setInheritedNumericFieldState(signingOffCutoffHour, selectedChannel.getSigningOffCutoffHour(), defaults.getSigningOffCutoffHour(), isInheritedNumericValue(normalizedChannel.getSigningOffCutoffHour()));
                setInheritedNumericFieldState(hoursBeforeText, selectedChannel.getHoursBack(), defaults.getIncludeEndedHours(), !normalizedChannel.isHoursBackExplicit());
                setInheritedSpinnerFieldState(bossEventWindowMinutes, selectedChannel.getStoredBossEventWindowMinutes(), defaults.getEventMatchWindowMinutes(), isInheritedNumericValue(normalizedChannel.getStoredBossEventWindowMinutes()));
                normalize.setSelected(selectedChannel.isNormalizeOutput());
                suppressSportsSelectionUpdates = true;
                sportsComboBox.clearSelection();
                leaguesComboBox.clearSelection();
                if (!selectedChannel.getSportsIdsList().isEmpty()) {
                    for (String sportId : selectedChannel.getSportsIdsList()) {
                        BossSport sport = getSportComboItemByUid(sportId);
                        if (sport != null) {
                            sportsComboBox.setItemAsSelected(sport);
                        }
                    }
                }
                suppressSportsSelectionUpdates = false;
                updateLeagueList(false);

                boolean selectedChannelSimpleRegexDummy = selectedChannel.isSimpleRegexDummy();
                boolean selectedChannelUseAmericanLogo = selectedChannel.isUseAmericanLogo();
                // An American-logo flag without any sports or leagues is treated as a simple regex dummy.
                if (!selectedChannelSimpleRegexDummy && selectedChannelUseAmericanLogo
                        && selectedChannel.getSportsIdsList().isEmpty()
                        && (selectedChannel.getLeagueIds() == null || selectedChannel.getLeagueIds().isBlank())) {
                    selectedChannelSimpleRegexDummy = true;
                    selectedChannelUseAmericanLogo = false;
                }
                setModeDependentCheckboxSelections(selectedChannelSimpleRegexDummy, selectedChannelUseAmericanLogo);

                if (!selectedChannel.getSportsIdsList().isEmpty()) {
                    for (String leagueId : BossSportUtils.getLeaguesAsList(selectedChannel.getLeagueIds())) {
                        BossLeague league = getLeagueComboItemByUid(leagueId);
                        if (league != null) {
                            leaguesComboBox.setItemAsSelected(league);
                        }
                    }
                }

                updateLeagueList(false);

                if (leaguesComboBox.getSelectedItems() != null && !leaguesComboBox.getSelectedItems().isEmpty()) {
                    matchByDisplayName.setSelected(selectedChannel.isMatchByDisplayName());
                    matchByName.setSelected(selectedChannel.isMatchByName());
                    matchByLocation.setSelected(selectedChannel.isMatchByLocation());
                    matchByAbbreviation.setSelected(selectedChannel.isMatchByAbbreviation());
                    allowFuzzyMatch.setSelected(selectedChannel.isUseFuzzyMatching());

                    updateCheckBoxes(true);
                } else {
                    updateCheckBoxes(false);
                }

                setModeDependentCheckboxSelections(selectedChannelSimpleRegexDummy, selectedChannelUseAmericanLogo);
            }
            refreshInheritedFieldPrompts();
            baselineFormState[0] = captureFormState.get();
        };
        refreshAedSelectorItems.run();
        epgId.textProperty().addListener((observable, oldValue, newValue) -> {
            isValid(newValue, currentChannel[0], epgId, true);
        });
        if (!edit && !copy) {
            loadAedIntoForm.accept(null, false);
        } else {
            loadAedIntoForm.accept(channel, edit);
        }

        FlowPane testingBoxSelector = new FlowPane();
        testingBoxSelector.setHgap(15);
        testingBoxSelector.setVgap(10);
        testingBoxSelector.getChildren().addAll(layoutBox, groupsBox, channelsBox);
        testingBoxSelector.setAlignment(Pos.CENTER_LEFT);

        Label extractedResultTitle = new Label("Captured Text");
        extractedResultTitle.getStyleClass().add("titulo");
        VBox extractedResultBox = new VBox(
                extractedResultTitle,
                createTesterRow("Channel Name", extractedChannelName, 118, 2),
                createTesterRow("Title", extractedTitle, 118, 2),
                createTesterRow("Time", extractedTime, 118, 2),
                createTesterRow("Date", extractedDate, 118, 2));
        extractedResultBox.setSpacing(8);

        Label computedResultTitle = new Label("AED Output");
        computedResultTitle.getStyleClass().add("titulo");
        VBox computedResultBox = new VBox(
                computedResultTitle,
                createTesterRow("Date", localDateLabel, 118, 2),
                createTesterRow("Time", localTimeLabel, 118, 2),
                createTesterRow("UTC Time", localDateTimeLabel, 118, 2),
                createTesterRow("Output Time", localOutputDateTimeLabel, 118, 2));
        computedResultBox.setSpacing(8);
        computedResultBox.setMinWidth(300);

        HBox regexResultBox = new HBox(extractedResultBox, computedResultBox);
        regexResultBox.setSpacing(25);
        HBox.setHgrow(extractedResultBox, Priority.ALWAYS);
        HBox.setHgrow(computedResultBox, Priority.ALWAYS);

        outputSampleLogoView = new ImageView();
        outputSampleLogoView.setFitWidth(150);
        outputSampleLogoView.setFitHeight(150);
        outputSampleLogoView.setPreserveRatio(true);
        outputSampleLogoView.setSmooth(true);
        outputSampleLogoView.setVisible(false);
        outputSampleLogoView.managedProperty().bind(outputSampleLogoView.visibleProperty());

        VBox outputSampleTopRows = new VBox(
                createTesterRow("Upcoming Title", this.nextEventFormatLabel, 165),
                createTesterRow("Upcoming Description", this.nextEventDescriptionFormatLabel, 165),
                createTesterRow("Title", outputTitleFormatLabel, 165),
                createTesterRow("After Event", afterEventFormatLabel, 165));
        outputSampleTopRows.setSpacing(8);
        outputSampleTopRows.setMinWidth(0);
        outputSampleTopRows.setMaxWidth(Double.MAX_VALUE);
        outputSampleTopRows.setFillWidth(true);

        Label descriptionLabel = new Label("Description:");
        VBox descriptionBox = new VBox(descriptionLabel, outputSampleLogoView);
        descriptionBox.setSpacing(10);
        descriptionBox.setMinWidth(165);
        descriptionBox.setPrefWidth(165);
        descriptionBox.setAlignment(Pos.TOP_LEFT);

        outputDescriptionFormatLabel.setWrapText(true);
        outputDescriptionFormatLabel.setTextOverrun(OverrunStyle.CLIP);
        outputDescriptionFormatLabel.setMinWidth(0);
        outputDescriptionFormatLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(outputDescriptionFormatLabel, Priority.ALWAYS);

        HBox descriptionRow = new HBox(descriptionBox, outputDescriptionFormatLabel);
        descriptionRow.setSpacing(10);
        descriptionRow.setAlignment(Pos.TOP_LEFT);
        descriptionRow.setMinWidth(0);
        descriptionRow.setMaxWidth(Double.MAX_VALUE);

        VBox resultBoxHolder = new VBox(outputSampleTopRows, descriptionRow);
        resultBoxHolder.setSpacing(8);
        resultBoxHolder.setMinWidth(0);
        resultBoxHolder.setMaxWidth(Double.MAX_VALUE);

        FlowPane scopeRow = new FlowPane();
        scopeRow.setHgap(25);
        scopeRow.setVgap(12);
        scopeRow.getChildren().addAll(aedSelectorBox, epgIdBox, sportsBox, leaguesBox, scopeOptionsRow);
        scopeRow.setAlignment(Pos.CENTER_LEFT);
        VBox scopeSection = createSection("Channel Scope", scopeRow);

        Button geminiRegexButton = new Button("AI Regex");
        geminiRegexButton.setOnAction(event -> openRegexAiDialog(dialog));

        VBox leftSide = createTitledSectionWithRightNode(
                "Source Extraction",
                geminiRegexButton,
                epgTitleRegexBox,
                epgTimeRegexBox,
                epgTimeFormatBox,
                timezoneOffsetBox,
                epgDateRegexBox,
                epgDateFormatBox,
                channelNameRegexBox,
                teamDelimiterBox,
                epgLogoBox);
        VBox rightSide = createTitledSectionWithRightNode(
                "Output Formats",
                openTesterButton,
                epgCategoryBox,
                outputTimeFormatBox,
                nextEventFormatBox,
                nextEventDescriptionFormatBox,
                titleFormatBox,
                descriptionFormatBox,
                eventBox,
                outputTimezoneOffsetBox,
                durationBox);
        HBox hbox = new HBox(leftSide, rightSide);
        hbox.setSpacing(25);

        VBox rulesSection = createSection("Matching Rules", matchingLineOne, matchingLineTwo, matchingLineThree);

        Button closeTesterButton = new Button("Close Tester");
        Button popOutTesterButton = new Button("Pop Out Tester");
        Button geminiRegexButton2 = new Button("AI Regex");
        geminiRegexButton2.setOnAction(event -> openRegexAiDialog(dialog));
        Button findAssignedChannelButton = new Button("Find Assigned Channel");
        showFallbackTesterResult = new CheckBox("Show Fallback AED Result");
        showFallbackTesterResult.managedProperty().bind(showFallbackTesterResult.visibleProperty());
        showFallbackTesterResult.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> regexFallback.isSelected() && fallbackEpgid.getSelectedItem() instanceof EpgAdvancedDummyChannel,
                regexFallback.selectedProperty(),
                fallbackEpgid.selectedItemProperty()));
        showFallbackTesterResult.visibleProperty().addListener((observable, oldValue, visible) -> {
            if (!visible) {
                showFallbackTesterResult.setSelected(false);
            }
        });
        showFallbackTesterResult.selectedProperty().addListener((observable, oldValue, selected) -> {
            if (!this.suppressPreviewUpdates) {
                updateTestOutput();
            }
        });
        fallbackTesterSourceLabel = createTesterValueLabel();
        fallbackTesterSourceLabel.managedProperty().bind(fallbackTesterSourceLabel.visibleProperty());
        fallbackTesterSourceLabel.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> showFallbackTesterResult.isVisible()
                        && showFallbackTesterResult.isSelected()
                        && fallbackTesterSourceLabel.getText() != null
                        && !fallbackTesterSourceLabel.getText().isBlank(),
                showFallbackTesterResult.visibleProperty(),
                showFallbackTesterResult.selectedProperty(),
                fallbackTesterSourceLabel.textProperty()));
        HBox fallbackTesterRow = new HBox(showFallbackTesterResult, fallbackTesterSourceLabel);
        fallbackTesterRow.setSpacing(10);
        fallbackTesterRow.setAlignment(Pos.CENTER_LEFT);
        Label testerTitle = new Label("AED Tester");
        testerTitle.getStyleClass().add("titulo");
        Label testerEpgIdLabel = new Label();
        testerEpgIdLabel.textProperty().bind(Bindings.createStringBinding(
                () -> epgId.getText() != null && !epgId.getText().isEmpty() ? "EPGID: " + epgId.getText() : "EPGID:",
                epgId.textProperty()));
        Region testerHeaderSpacer = new Region();
        HBox.setHgrow(testerHeaderSpacer, Priority.ALWAYS);
        HBox testerHeader = new HBox(
                testerTitle,
                refreshTesterButton,
                findAssignedChannelButton,
                closeTesterButton,
                popOutTesterButton,
                geminiRegexButton2,
                testerHeaderSpacer,
                testerEpgIdLabel);
        testerHeader.setSpacing(10);
        testerHeader.setMaxWidth(Double.MAX_VALUE);
        testerHeader.setAlignment(Pos.CENTER_LEFT);

        this.testerOutputWindowNotice = createTesterValueLabel();
        this.testerOutputWindowNotice.setWrapText(true);
        this.testerOutputWindowNotice.visibleProperty().bind(this.testerOutputWindowNotice.textProperty().isNotEmpty());
        this.testerOutputWindowNotice.managedProperty().bind(this.testerOutputWindowNotice.visibleProperty());
        resultBoxHolder.getChildren().addFirst(this.testerOutputWindowNotice);

        VBox testerPanel = new VBox(testerHeader,
                createSection(null, testingBoxSelector, channelNameBox),
                fallbackTesterRow,
                createSection(null, regexResultBox),
                createTitledSection("Output Sample", resultBoxHolder));
        testerPanel.setSpacing(12);
        testerPanel.setMaxWidth(980);
        testerPanel.setStyle("-fx-border-color: black; -fx-border-width: 2px; -fx-padding: 15px; "
                + "-fx-border-radius: 15px; -fx-background-radius: 15px; "
                + "-fx-background-color: -fx-control-inner-background;");

        ScrollPane testerScrollContent = new ScrollPane(testerPanel);
        testerScrollContent.setFitToWidth(true);
        testerScrollContent.setFitToHeight(false);
        testerScrollContent.setPannable(true);
        testerScrollContent.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        testerScrollContent.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        testerScrollContent.setStyle("-fx-background-color: transparent;");

        StackPane testerOverlay = new StackPane(testerScrollContent);
        testerOverlay.setVisible(false);
        testerOverlay.managedProperty().bind(testerOverlay.visibleProperty());
        testerOverlay.setStyle("-fx-background-color: rgba(0,0,0,0.45); -fx-padding: 20px;");
        Stage[] testerStage = new Stage[1];
        StackPane[] testerStageRoot = new StackPane[1];
        boolean[] dockTesterToOverlay = new boolean[1];
        PauseTransition testerRefreshDebounce = new PauseTransition(Duration.millis(200));
        testerRefreshDebounce.setOnFinished(e -> updateTestOutput());
        Runnable refreshTesterNow = () -> {
            testerRefreshDebounce.stop();
            updateTestOutput();
        };
        refreshTesterButton.setOnAction(e -> refreshTesterNow.run());
        List<TextField> testerPreviewTextFields = List.of(
                epgTitleRegex,
                epgTimeRegex,
                timeFormat,
                epgDateRegex,
                dateFormatRegex,
                channelNameRegex,
                teamDelimiter,
                titleFormat,
                descriptionFormat,
                nextEventFormat,
                nextEventDescriptionFormat,
                outputtimeFormat,
                afterEvent,
                hoursBeforeText,
                hoursAfterText,
                noEvent);
        testerPreviewTextFields.forEach(field -> field.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!this.suppressPreviewUpdates && (testerOverlay.isVisible()
                    || (testerStage[0] != null && testerStage[0].isShowing()))) {
                testerRefreshDebounce.playFromStart();
            }
        }));
        openTesterButton.setOnAction(e -> {
            refreshTesterNow.run();
            if (testerStage[0] != null && testerStage[0].isShowing()) {
                testerStage[0].toFront();
                return;
            }
            detachFromParent(testerScrollContent);
            if (!testerOverlay.getChildren().contains(testerScrollContent)) {
                testerOverlay.getChildren().add(testerScrollContent);
            }
            testerOverlay.setVisible(true);
            popOutTesterButton.setText("Pop Out Tester");
        });
        closeTesterButton.setOnAction(e -> {
            if (testerStage[0] != null && testerStage[0].isShowing()) {
                dockTesterToOverlay[0] = false;
                testerStage[0].hide();
            } else {
                testerOverlay.setVisible(false);
            }
        });
        findAssignedChannelButton.setOnAction(e -> {
            String epgIdValue = epgId.getText();
            if (epgIdValue == null || epgIdValue.isBlank()) {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.initOwner(dialog.getDialogPane().getScene().getWindow());
                themeDialog(alert);
                alert.setTitle("No AED Selected");
                alert.setHeaderText(null);
                alert.setContentText("Set or select an AED first.");
                alert.showAndWait();
                return;
            }

            Optional<AssignedPreviewTarget> assignedTarget = findAssignedPreviewTarget(epgIdValue);
            if (assignedTarget.isEmpty()) {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.initOwner(dialog.getDialogPane().getScene().getWindow());
                themeDialog(alert);
                alert.setTitle("No Assigned Channel Found");
                alert.setHeaderText(null);
                alert.setContentText("No layout channel is currently assigned to AED " + epgIdValue + ".");
                alert.showAndWait();
                return;
            }

            selectPreviewTarget(assignedTarget.get());
            refreshTesterNow.run();
        });
        popOutTesterButton.setOnAction(e -> {
            if (testerStage[0] != null && testerStage[0].isShowing()) {
                dockTesterToOverlay[0] = true;
                testerStage[0].hide();
                return;
            }

            if (testerStage[0] == null) {
                testerStageRoot[0] = new StackPane();
                testerStageRoot[0].setAlignment(Pos.TOP_CENTER);
                testerStageRoot[0].setStyle("-fx-padding: 20px; -fx-background-color: -fx-base;");

                Scene testerScene = new Scene(testerStageRoot[0], 1080, 760);
                testerScene.getStylesheets().add(IPTVBoss.getStyleSheet());

                testerStage[0] = new Stage();
                testerStage[0].initOwner(dialog.getDialogPane().getScene().getWindow());
                testerStage[0].initModality(Modality.NONE);
                testerStage[0].setTitle("AED Tester");
                testerStage[0].setScene(testerScene);
                WindowBoundsUtil.configureStage(testerStage[0], dialog.getDialogPane().getScene().getWindow(), WindowBoundsUtil.STAGE_POLICY);
                testerStage[0].setOnHidden(evt -> {
                    detachFromParent(testerScrollContent);
                    if (!testerOverlay.getChildren().contains(testerScrollContent)) {
                        testerOverlay.getChildren().add(testerScrollContent);
                    }
                    testerOverlay.setVisible(dockTesterToOverlay[0]);
                    dockTesterToOverlay[0] = false;
                    popOutTesterButton.setText("Pop Out Tester");
                });
            }

            refreshTesterNow.run();
            detachFromParent(testerScrollContent);
            testerOverlay.setVisible(false);
            if (!testerStageRoot[0].getChildren().contains(testerScrollContent)) {
                testerStageRoot[0].getChildren().add(testerScrollContent);
            }
            popOutTesterButton.setText("Dock Tester");
            testerStage[0].show();
            testerStage[0].toFront();
        });

        ProgressIndicator refreshStatusSpinner = new ProgressIndicator();
        refreshStatusSpinner.setMaxSize(18, 18);
        refreshStatusSpinner.setPrefSize(18, 18);
        refreshStatusSpinner.setVisible(false);
        refreshStatusSpinner.managedProperty().bind(refreshStatusSpinner.visibleProperty());

        Label refreshStatusLabel = new Label();
        refreshStatusLabel.setWrapText(true);

        HBox refreshStatusRow = new HBox(refreshStatusSpinner, refreshStatusLabel);
        refreshStatusRow.setSpacing(8);
        refreshStatusRow.setAlignment(Pos.CENTER_LEFT);
        refreshStatusRow.setVisible(false);
        refreshStatusRow.managedProperty().bind(refreshStatusRow.visibleProperty());
        refreshStatusRow.setStyle("-fx-background-color: rgba(0,0,0,0.04);"
                + "-fx-border-color: rgba(0,0,0,0.14);"
                + "-fx-border-radius: 8px;"
                + "-fx-background-radius: 8px;"
                + "-fx-padding: 8px 10px;");

        VBox box = new VBox(scopeSection, hbox, rulesSection, refreshStatusRow);
        box.setSpacing(12);
        box.setFillWidth(true);
        box.setMinHeight(Region.USE_PREF_SIZE);
        box.setStyle("-fx-padding: 5px;");
        scrollContent.setContent(box);
        mainContent.getChildren().addAll(scrollContent, testerOverlay);

        ButtonType newButton = new ButtonType("New");
        ButtonType copyButton = new ButtonType("Copy");
        ButtonType deleteButton = new ButtonType("Delete");
        ButtonType exportButton = new ButtonType("Export");
        ButtonType importButton = new ButtonType("Import");
        ButtonType saveButton = new ButtonType("Save", ButtonBar.ButtonData.APPLY);
        dialog.getDialogPane().getButtonTypes().addAll(saveButton, ButtonType.OK, ButtonType.CANCEL, newButton, copyButton, deleteButton, exportButton, importButton);
        dialog.getDialogPane().setContent(mainContent);

        this.suppressPreviewUpdates = false;
        Platform.runLater(epgId::requestFocus);

        Supplier<EpgAdvancedDummyChannel> saveCurrentChannel = () -> {
            EpgAdvancedDummyChannel editedChannel;
            int hoursBefore = Utils.getIntFromString(hoursBeforeText.getText(), getHoursBeforeDefault());
            int hoursAfter = Utils.getIntFromString(hoursAfterText.getText(), getHoursAfterDefault());
            int signingOff = Utils.getIntFromString(signingOffLength.getText(), getSigningOffDefault());
            int signingOffCutoff = Utils.getIntFromString(signingOffCutoffHour.getText(), getSigningOffCutoffHourDefault());
            int eventWindowMinutes = getBossEventWindowMinutes();

            EpgAdvancedDummyChannel editingChannel = currentChannel[0];
            if (!currentEditMode[0] || editingChannel == null || !editingChannel.getOutputId().equalsIgnoreCase(epgId.getText())) {
                EpgAdvancedDummyChannel dummy = new EpgAdvancedDummyChannel();
                dummy.setId(epgId.getText());
                dummy.setTitleRegex(epgTitleRegex.getText());
                dummy.setTimeRegex(epgTimeRegex.getText());
                dummy.setTimeFormat(timeFormat.getText());
                dummy.setTimeZone(timezoneOffset.getSelectionModel().getSelectedItem());
                dummy.setDateRegex(epgDateRegex.getText());
                dummy.setDateFormat(dateFormatRegex.getText());
                dummy.setSourceId(-100);
                String id = epgId.getText();
                dummy.setOriginalId(id);
                // Append a counter until the EPG id is not already taken.
                String epgidKey = id;
                int count = 1;
                while (IPTVBoss.getDatabase().hasEpgidKey(epgidKey)) {
                    epgidKey = id + count;
                    count++;
                }
                dummy.setId(epgidKey);
                dummy.setLogo(epgLogo.getText());
                dummy.setCategory(epgCategory.getText());
                ArrayList<String> names = new ArrayList<>();
                dummy.setNames(names);
                dummy.setSourceId(source.getSourceid());
                String timex = epgDuration.getSelectionModel().getSelectedItem();
                switch (timex) {
                    case "30 Minutes" -> dummy.setDuration(EpgDuration.MIN30);
                    case "1 Hour" -> dummy.setDuration(EpgDuration.MIN60);
                    case "2 Hours" -> dummy.setDuration(EpgDuration.MIN120);
                    case "3 Hours" -> dummy.setDuration(EpgDuration.MIN180);
                    case "4 Hours" -> dummy.setDuration(EpgDuration.MIN240);
                    case "6 Hours" -> dummy.setDuration(EpgDuration.MIN360);
                    default -> dummy.setDuration(EpgDuration.MIN30);
                }
                String outputTime = entryDuration.getSelectionModel().getSelectedItem();
                switch (outputTime) {
                    case "30 Minutes" -> dummy.setEntryDuration(EpgDuration.MIN30);
                    case "1 Hour" -> dummy.setEntryDuration(EpgDuration.MIN60);
                    case "2 Hours" -> dummy.setEntryDuration(EpgDuration.MIN120);
                    case "3 Hours" -> dummy.setEntryDuration(EpgDuration.MIN180);
                    case "4 Hours" -> dummy.setEntryDuration(EpgDuration.MIN240);
                    case "6 Hours" -> dummy.setEntryDuration(EpgDuration.MIN360);
                    default -> dummy.setEntryDuration(EpgDuration.MIN30);
                }
                dummy.setOutputTimeFormat(outputtimeFormat.getText());
                dummy.setOutputTimeZone(outputTimezoneOffset.getSelectionModel().getSelectedItem());
                dummy.setChannelNameRegex(channelNameRegex.getText());
                dummy.setChannelNamePriority(channelNamePriority.getSelectionModel().getSelectedItem());
                dummy.setOutputTitleFormat(titleFormat.getText());
                dummy.setOutputDescriptionFormat(descriptionFormat.getText());
                dummy.setNextEventFormat(nextEventFormat.getText());
                dummy.setNextEventDescriptionFormat(nextEventDescriptionFormat.getText());
                dummy.setTeamDelimiter(teamDelimiter.getText());
                dummy.setAfterEventFormat(afterEvent.getText());
                dummy.setNoEventFormat(noEvent.getText());
                dummy.setRegexFallback(regexFallback.isSelected());
                dummy.setSimpleRegexDummy(isSimpleRegexDummySelected());
                dummy.setUseAmericanLogo(isSportsUseAmericanLogoSelected());
                dummy.setSportsIds(getSelectedSportIds().isEmpty() ? null : String.join(",", getSelectedSportIds()));
                if (leaguesComboBox.getSelectedItems() != null && !leaguesComboBox.getSelectedItems().isEmpty()) {
                    String leagueIds = leaguesComboBox.getSelectedItems().stream().map(BossLeague::uid)
                            .collect(Collectors.joining(","));
                    dummy.setLeagueIds(leagueIds);
                    dummy.setMatchByDisplayName(matchByDisplayName.isSelected());
                    dummy.setMatchByName(matchByName.isSelected());
                    dummy.setMatchByLocation(matchByLocation.isSelected());
                    dummy.setMatchByAbbreviation(matchByAbbreviation.isSelected());
                    dummy.setUseFuzzyMatching(allowFuzzyMatch.isSelected());
                    dummy.setSettingsUpdated(System.currentTimeMillis());
                } else {
                    dummy.setLeagueIds(null);
                }
                dummy.setFallBackId(fallbackEpgid.getSelectedItem() != null ? fallbackEpgid.getSelectedItem().getOutputId() : "");
                dummy.setSettingsUpdated(System.currentTimeMillis());
                dummy.setHoursAhead(hoursAfter);
                dummy.setHoursBack(hoursBefore);
                dummy.setAfterEvent(signingOff);
                dummy.setSigningOffCutoffHour(signingOffCutoff);
                dummy.setBossEventWindowMinutes(eventWindowMinutes);
                dummy.setNormalizeOutput(normalize.isSelected());
                normalizeNewChannelDefaults(dummy);
                editedChannel = dummy;
            } else {
                editingChannel.setTitleRegex(epgTitleRegex.getText());
                editingChannel.setTimeRegex(epgTimeRegex.getText());
                editingChannel.setTimeFormat(timeFormat.getText());
                editingChannel.setTimeZone(timezoneOffset.getSelectionModel().getSelectedItem());
                editingChannel.setRegexFallback(regexFallback.isSelected());

                if (!editingChannel.getDateRegex().equalsIgnoreCase(epgDateRegex.getText())) {
                    editingChannel.setDateRegex(epgDateRegex.getText());
                }
                if (!editingChannel.getDateFormat().equalsIgnoreCase(dateFormatRegex.getText())) {
                    editingChannel.setDateFormat(dateFormatRegex.getText());
                }
                if (!editingChannel.getLogo().equalsIgnoreCase(epgLogo.getText())) {
                    editingChannel.setLogo(epgLogo.getText());
                }
                editingChannel.setCategory(epgCategory.getText());
                editingChannel.setSourceId(-100);
                String timex = epgDuration.getSelectionModel().getSelectedItem();
                switch (timex) {
                    case "30 Minutes" -> editingChannel.setDuration(EpgDuration.MIN30);
                    case "1 Hour" -> editingChannel.setDuration(EpgDuration.MIN60);
                    case "2 Hours" -> editingChannel.setDuration(EpgDuration.MIN120);
                    case "3 Hours" -> editingChannel.setDuration(EpgDuration.MIN180);
                    case "4 Hours" -> editingChannel.setDuration(EpgDuration.MIN240);
                    case "6 Hours" -> editingChannel.setDuration(EpgDuration.MIN360);
                    default -> editingChannel.setDuration(EpgDuration.MIN30);
                }
                String outputTime = entryDuration.getSelectionModel().getSelectedItem();
                switch (outputTime) {
                    case "30 Minutes" -> editingChannel.setEntryDuration(EpgDuration.MIN30);
                    case "1 Hour" -> editingChannel.setEntryDuration(EpgDuration.MIN60);
                    case "2 Hours" -> editingChannel.setEntryDuration(EpgDuration.MIN120);
                    case "3 Hours" -> editingChannel.setEntryDuration(EpgDuration.MIN180);
                    case "4 Hours" -> editingChannel.setEntryDuration(EpgDuration.MIN240);
                    case "6 Hours" -> editingChannel.setEntryDuration(EpgDuration.MIN360);
                    default -> editingChannel.setEntryDuration(EpgDuration.MIN30);
                }
                editingChannel.setOutputTimeFormat(outputtimeFormat.getText());
                editingChannel.setOutputTimeZone(outputTimezoneOffset.getSelectionModel().getSelectedItem());
                String currentRegex = editingChannel.getChannelNameRegex();
                if (currentRegex == null || currentRegex.isEmpty()
                        || !currentRegex.equalsIgnoreCase(channelNameRegex.getText())) {
                    editingChannel.setChannelNameRegex(channelNameRegex.getText());
                }
                editingChannel.setChannelNamePriority(channelNamePriority.getSelectionModel().getSelectedItem());
                editingChannel.setOutputTitleFormat(titleFormat.getText());
                editingChannel.setOutputDescriptionFormat(descriptionFormat.getText());
                editingChannel.setNextEventFormat(nextEventFormat.getText());
                editingChannel.setNextEventDescriptionFormat(nextEventDescriptionFormat.getText());
                editingChannel.setTeamDelimiter(teamDelimiter.getText());
                editingChannel.setAfterEventFormat(afterEvent.getText());
                editingChannel.setNoEventFormat(noEvent.getText());
                editingChannel.setSimpleRegexDummy(isSimpleRegexDummySelected());
                editingChannel.setUseAmericanLogo(isSportsUseAmericanLogoSelected());
                String selectedSportsIds = getSelectedSportIds().isEmpty() ? null : String.join(",", getSelectedSportIds());
                editingChannel.setSportsIds(selectedSportsIds);
                if (leaguesComboBox.getSelectedItems() != null && !leaguesComboBox.getSelectedItems().isEmpty()) {
                    String leagueIds = leaguesComboBox.getSelectedItems().stream().map(BossLeague::uid)
                            .collect(Collectors.joining(","));
                    if (!leagueIds.equalsIgnoreCase(editingChannel.getLeagueIds())) {
                        editingChannel.setLeagueIds(leagueIds);
                    }
                    if (editingChannel.isMatchByDisplayName() != matchByDisplayName.isSelected()
                            || editingChannel.isMatchByName() != matchByName.isSelected()
                            || editingChannel.isMatchByLocation() != matchByLocation.isSelected()
                            || editingChannel.isMatchByAbbreviation() != matchByAbbreviation.isSelected()
                            || editingChannel.isUseFuzzyMatching() != allowFuzzyMatch.isSelected()
                            || editingChannel.isUseAmericanLogo() != isSportsUseAmericanLogoSelected()) {
                        editingChannel.setMatchByDisplayName(matchByDisplayName.isSelected());
                        editingChannel.setMatchByName(matchByName.isSelected());
                        editingChannel.setMatchByLocation(matchByLocation.isSelected());
                        editingChannel.setMatchByAbbreviation(matchByAbbreviation.isSelected());
                        editingChannel.setUseFuzzyMatching(allowFuzzyMatch.isSelected());
                        editingChannel.setUseAmericanLogo(isSportsUseAmericanLogoSelected());
                    }
                } else {
                    editingChannel.setLeagueIds(null);
                    editingChannel.setMatchByDisplayName(false);
                    editingChannel.setMatchByName(false);
                    editingChannel.setMatchByLocation(false);
                    editingChannel.setMatchByAbbreviation(false);
                    editingChannel.setUseFuzzyMatching(false);
                }
                editingChannel.setSettingsUpdated(System.currentTimeMillis());
                editingChannel.setFallBackId(fallbackEpgid.getSelectedItem() != null ? fallbackEpgid.getSelectedItem().getOutputId() : "");
                editingChannel.setHoursAhead(hoursAfter);
                editingChannel.setHoursBack(hoursBefore);
                editingChannel.setAfterEvent(signingOff);
                editingChannel.setSigningOffCutoffHour(signingOffCutoff);
                editingChannel.setBossEventWindowMinutes(eventWindowMinutes);
                editingChannel.setNormalizeOutput(normalize.isSelected());
                normalizeNewChannelDefaults(editingChannel);
                editedChannel = editingChannel;
            }
            return editedChannel;
        };

        Button saveButtonControl = (Button) dialog.getDialogPane().lookupButton(saveButton);
        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        Button cancelButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        Button newButton1 = (Button) dialog.getDialogPane().lookupButton(newButton);
        Button copyButton1 = (Button) dialog.getDialogPane().lookupButton(copyButton);
        Button deleteButton1 = (Button) dialog.getDialogPane().lookupButton(deleteButton);
        Button exportButton1 = (Button) dialog.getDialogPane().lookupButton(exportButton);
        Button importButton1 = (Button) dialog.getDialogPane().lookupButton(importButton);

        Consumer<EpgAdvancedDummyChannel> persistSavedChannel = savedChannel -> {
            if (savedChannel == null) {
                return;
            }

            chan = savedChannel;
            if (currentEditMode[0] && currentChannel[0] != null) {
                if (savedChannel.getOutputId().equalsIgnoreCase(currentChannel[0].getOutputId())) {
                    epgSource.updateEpgChannel(savedChannel);
                } else {
                    epgSource.removeEpgChannel(currentChannel[0]);
                    epgSource.addEpgChannel(savedChannel);
                }
            } else {
                epgSource.addEpgChannel(savedChannel);
            }

            currentChannel[0] = savedChannel;
            currentEditMode[0] = true;
            originalChannel = savedChannel;
            this.edit = true;
            refreshAedSelectorItems.run();
            syncAedSelectorSelection.accept(savedChannel);
            baselineFormState[0] = captureFormState.get();

            if (dummyList != null) {
                Platform.runLater(() -> dummyList.setItems(FXCollections.observableList(epgSource.getEpgChannels())));
            }
        };

        Runnable refreshTesterIfVisible = () -> {
            if (testerOverlay.isVisible() || (testerStage[0] != null && testerStage[0].isShowing())) {
                updateTestOutput();
            }
        };
        Supplier<EpgAdvancedDummyChannel> buildDraftChannelFromForm = () -> {
            EpgAdvancedDummyChannel draft = new EpgAdvancedDummyChannel();
            draft.setId(epgId.getText());
            draft.setOriginalId(epgId.getText());
            draft.setTitleRegex(epgTitleRegex.getText());
            draft.setTimeRegex(epgTimeRegex.getText());
            draft.setTimeFormat(timeFormat.getText());
            draft.setTimeZone(timezoneOffset.getSelectionModel().getSelectedItem());
            draft.setDateRegex(epgDateRegex.getText());
            draft.setDateFormat(dateFormatRegex.getText());
            draft.setLogo(epgLogo.getText());
            draft.setCategory(epgCategory.getText());
            draft.setNames(new ArrayList<>());
            draft.setSourceId(source.getSourceid());
            draft.setDuration(getEpgDuration(epgDuration.getSelectionModel().getSelectedItem()));
            draft.setEntryDuration(getEpgDuration(entryDuration.getSelectionModel().getSelectedItem()));
            draft.setOutputTimeFormat(outputtimeFormat.getText());
            draft.setOutputTimeZone(outputTimezoneOffset.getSelectionModel().getSelectedItem());
            draft.setChannelNameRegex(channelNameRegex.getText());
            draft.setChannelNamePriority(channelNamePriority.getSelectionModel().getSelectedItem());
            draft.setOutputTitleFormat(titleFormat.getText());
            draft.setOutputDescriptionFormat(descriptionFormat.getText());
            draft.setNextEventFormat(nextEventFormat.getText());
            draft.setNextEventDescriptionFormat(nextEventDescriptionFormat.getText());
            draft.setTeamDelimiter(teamDelimiter.getText());
            draft.setAfterEventFormat(afterEvent.getText());
            draft.setNoEventFormat(noEvent.getText());
            draft.setRegexFallback(regexFallback.isSelected());
            draft.setSportsIds(getSelectedSportIds().isEmpty() ? null : String.join(",", getSelectedSportIds()));
            draft.setLeagueIds(leaguesComboBox.getSelectedItems() != null && !leaguesComboBox.getSelectedItems().isEmpty()
                    ? leaguesComboBox.getSelectedItems().stream().map(BossLeague::uid).collect(Collectors.joining(","))
                    : null);
            draft.setMatchByDisplayName(matchByDisplayName.isSelected());
            draft.setMatchByName(matchByName.isSelected());
            draft.setMatchByLocation(matchByLocation.isSelected());
            draft.setMatchByAbbreviation(matchByAbbreviation.isSelected());
            draft.setUseFuzzyMatching(allowFuzzyMatch.isSelected());
            draft.setSimpleRegexDummy(isSimpleRegexDummySelected());
            draft.setUseAmericanLogo(isSportsUseAmericanLogoSelected());
            draft.setFallBackId(fallbackEpgid.getSelectedItem() != null ? fallbackEpgid.getSelectedItem().getOutputId() : "");
            draft.setHoursAhead(Utils.getIntFromString(hoursAfterText.getText(), getHoursAfterDefault()));
            draft.setHoursBack(Utils.getIntFromString(hoursBeforeText.getText(), getHoursBeforeDefault()));
            draft.setAfterEvent(Utils.getIntFromString(signingOffLength.getText(), getSigningOffDefault()));
            draft.setSigningOffCutoffHour(Utils.getIntFromString(signingOffCutoffHourField.getText(), getSigningOffCutoffHourDefault()));
            draft.setBossEventWindowMinutes(getBossEventWindowMinutes());
            draft.setNormalizeOutput(normalize.isSelected());
            draft.setSettingsUpdated(System.currentTimeMillis());
            return draft;
        };

        ExecutorService refreshExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "aed-save-refresh");
            thread.setDaemon(true);
            return thread;
        });

        record RefreshRequest(EpgAdvancedDummyChannel savedChannel, boolean closeDialogWhenDone) {
        }

        final class ActiveRefreshExecution {
            private final RefreshRequest request;
            private final CompletableFuture<AedAssignedChannelRefreshService.RefreshResult> completion = new CompletableFuture<>();
            private final ProgressWaitHandler.Ownership producerOwnership;
            private PauseTransition escalationTimer;
            private boolean progressWaitShown;

            private ActiveRefreshExecution(RefreshRequest request) {
                this.request = request;
                this.producerOwnership = IPTVBoss.getProgressWaitHandler().registerProducer("AED assigned-channel refresh", false, true, false, null);
                if (this.producerOwnership == null) {
                    completion.completeExceptionally(new RejectedExecutionException(
                            "AED refresh rejected because GUI shutdown is pending"));
                } else {
                    completion.whenComplete((result, failure) -> producerOwnership.release(
                            failure == null && (result == null || !result.isCompleteFailure())
                                    ? ProgressWaitHandler.LifecycleState.SUCCEEDED
                                    : ProgressWaitHandler.LifecycleState.FAILED));
                }
            }

            private boolean accepted() {
                return producerOwnership != null;
            }

            private void awaitOrThrow() {
                AedAssignedChannelRefreshService.RefreshResult result = completion.join();
                if (result.isCompleteFailure()) {
                    throw result.toException();
                }
            }
        }

        AtomicReference<ActiveRefreshExecution> activeRefreshExecution = new AtomicReference<>();
        AtomicReference<ProgressWait> progressWait = new AtomicReference<>();
        PauseTransition[] hideRefreshStatusTransition = new PauseTransition[1];
        boolean[] dialogClosed = new boolean[1];
        boolean[] closingAfterSave = new boolean[1];
        String refreshSuccessStyle = "-fx-text-fill: #1f6f43;";
        String refreshWarningStyle = "-fx-text-fill: #8a6d3b;";
        Runnable cancelHideRefreshStatus = () -> {
            if (hideRefreshStatusTransition[0] != null) {
                hideRefreshStatusTransition[0].stop();
                hideRefreshStatusTransition[0] = null;
            }
        };
        Runnable hideRefreshStatusNow = () -> {
            cancelHideRefreshStatus.run();
            refreshStatusRow.setVisible(false);
            refreshStatusSpinner.setVisible(false);
            refreshStatusLabel.setText("");
            refreshStatusLabel.setStyle("");
        };
        Runnable showRefreshInProgress = () -> {
            if (dialogClosed[0]) return;
            cancelHideRefreshStatus.run();
            refreshStatusLabel.setText("Refreshing assigned AED channels...");
            refreshStatusLabel.setStyle("");
            refreshStatusSpinner.setVisible(true);
            refreshStatusRow.setVisible(true);
        };
        Consumer<Boolean> setDialogButtonsDisabled = disabled -> {
            saveButtonControl.setDisable(disabled);
            okButton.setDisable(disabled);
            cancelButton.setDisable(disabled);
            newButton1.setDisable(disabled);
            copyButton1.setDisable(disabled);
            deleteButton1.setDisable(disabled);
            exportButton1.setDisable(disabled);
            importButton1.setDisable(disabled);
        };
        BiConsumer<String, String> showRefreshCompletionMessage = (message, style) -> {
            if (dialogClosed[0]) return;
            cancelHideRefreshStatus.run();
            refreshStatusSpinner.setVisible(false);
            refreshStatusLabel.setText(message);
            refreshStatusLabel.setStyle(style == null ? "" : style);
            refreshStatusRow.setVisible(true);
        };
        BiConsumer<ActiveRefreshExecution, Integer> scheduleRefreshStatusHide = (execution, delayMillis) -> {
            if (dialogClosed[0]) {
                if (execution.request.closeDialogWhenDone()) {
                    closingAfterSave[0] = false;
                    setDialogButtonsDisabled.accept(false);
                }
                return;
            }
            cancelHideRefreshStatus.run();
            hideRefreshStatusTransition[0] = new PauseTransition(Duration.millis(delayMillis));
            hideRefreshStatusTransition[0].setOnFinished(evt -> {
                hideRefreshStatusNow.run();
                if (execution.request.closeDialogWhenDone() && !dialogClosed[0]) {
                    closingAfterSave[0] = false;
                    setDialogButtonsDisabled.accept(false);
                    dialog.setResult(execution.request.savedChannel());
                    dialog.close();
                }
            });
            hideRefreshStatusTransition[0].playFromStart();
        };
        BiConsumer<ActiveRefreshExecution, Throwable> handleRefreshFailure = (execution, failure) -> {
            if (execution.escalationTimer != null) {
                execution.escalationTimer.stop();
            }
            if (activeRefreshExecution.get() == execution) {
                activeRefreshExecution.set(null);
            }
            hideRefreshStatusNow.run();
            closingAfterSave[0] = false;
            setDialogButtonsDisabled.accept(false);
            if (!execution.progressWaitShown && !dialogClosed[0]) {
                if (failure instanceof Exception exception && IPTVBoss.getErrorHandler() != null) {
                    IPTVBoss.getErrorHandler().handleError("Error Refreshing AEDs", "Refreshing AEDs", exception);
                } else if (IPTVBoss.getMainLogger() != null) {
                    IPTVBoss.getMainLogger().write("Error Refreshing AEDs: " + failure, LogLevel.INFO);
                }
            }
        };
        BiConsumer<ActiveRefreshExecution, AedAssignedChannelRefreshService.RefreshResult> handleRefreshCompletion = (execution, result) -> {
            if (execution.escalationTimer != null) {
                execution.escalationTimer.stop();
            }
            if (activeRefreshExecution.get() == execution) {
                activeRefreshExecution.set(null);
            }
            if (result.isCompleteFailure()) {
                handleRefreshFailure.accept(execution, result.toException());
                return;
            }

            if (IPTVBoss.getLayoutsEditorPane() != null) {
                IPTVBoss.getLayoutsEditorPane().updateChannelList();
                IPTVBoss.getLayoutsEditorPane().updateChannel();
            }
            if (execution.progressWaitShown && !result.isPartialFailure()) {
                hideRefreshStatusNow.run();
                if (execution.request.closeDialogWhenDone() && !dialogClosed[0]) {
                    closingAfterSave[0] = false;
                    setDialogButtonsDisabled.accept(false);
                    dialog.setResult(execution.request.savedChannel());
                    dialog.close();
                }
                return;
            }
            if (result.isPartialFailure()) {
                showRefreshCompletionMessage.accept("AED saved, but some assigned channels failed to refresh.", refreshWarningStyle);
                scheduleRefreshStatusHide.accept(execution, execution.request.closeDialogWhenDone() ? 1500 : 2200);
            } else if (result.totalAssignedChannels() == 0) {
                showRefreshCompletionMessage.accept("No assigned AED channels to refresh.", refreshSuccessStyle);
                scheduleRefreshStatusHide.accept(execution, execution.request.closeDialogWhenDone() ? 500 : 1000);
            } else {
                showRefreshCompletionMessage.accept("Assigned AED channels refreshed.", refreshSuccessStyle);
                scheduleRefreshStatusHide.accept(execution, execution.request.closeDialogWhenDone() ? 700 : 1200);
            }
        };
        // Runs the assigned-channel refresh in the background; after one second a progress wait replaces the inline status.
        BiFunction<EpgAdvancedDummyChannel, Boolean, CompletableFuture<AedAssignedChannelRefreshService.RefreshResult>> queueAssignedRefresh =
                (savedChannel, closeDialogWhenDone) -> {
                    ActiveRefreshExecution execution = new ActiveRefreshExecution(new RefreshRequest(savedChannel, closeDialogWhenDone));
                    if (!execution.accepted()) {
                        handleRefreshFailure.accept(execution, new RejectedExecutionException(
                                "AED refresh rejected because GUI shutdown is pending"));
                        return execution.completion;
                    }
                    try {
                        Platform.runLater(() -> {
                            if (dialogClosed[0] || execution.completion.isDone()) return;
                            activeRefreshExecution.set(execution);
                            showRefreshInProgress.run();
                            execution.escalationTimer = new PauseTransition(Duration.millis(1000));
                            execution.escalationTimer.setOnFinished(evt -> {
                                if (dialogClosed[0] || execution.completion.isDone() || activeRefreshExecution.get() != execution) return;
                                execution.progressWaitShown = true;
                                hideRefreshStatusNow.run();
                                ProgressWait wait = new ProgressWait(
                                        mainContent,
                                        execution::awaitOrThrow,
                                        "Refreshing AEDs",
                                        "Error Refreshing AEDs",
                                        () -> { },
                                        null,
                                        () -> { },
                                        ProgressWait.Configuration.localAdapter());
                                progressWait.set(wait);
                            });
                            execution.escalationTimer.playFromStart();
                        });
                    } catch (Throwable schedulingFailure) {
                        execution.completion.completeExceptionally(schedulingFailure);
                        handleRefreshFailure.accept(execution, schedulingFailure);
                        return execution.completion;
                    }

                    CompletableFuture<AedAssignedChannelRefreshService.RefreshResult> producer =
                            submitRefreshProducer(
                                    refreshExecutor,
                                    () -> AedAssignedChannelRefreshService.refreshAssignedChannels(savedChannel),
                                    execution.producerOwnership::setWorker);
                    producer.whenComplete((result, failure) -> {
                        if (failure == null) {
                            execution.completion.complete(result);
                            try {
                                Platform.runLater(() -> handleRefreshCompletion.accept(execution, result));
                            } catch (Throwable schedulingFailure) {
                                handleRefreshFailure.accept(execution, schedulingFailure);
                            }
                        } else {
                            execution.completion.completeExceptionally(failure);
                            try {
                                Platform.runLater(() -> handleRefreshFailure.accept(execution, failure));
                            } catch (Throwable schedulingFailure) {
                                handleRefreshFailure.accept(execution, schedulingFailure);
                            }
                        }
                    });
                    return execution.completion;
                };
        Function<Boolean, EpgAdvancedDummyChannel> saveAndQueueRefresh = closeDialogWhenDone -> {
            EpgAdvancedDummyChannel savedChannel = saveCurrentChannel.get();
            persistSavedChannel.accept(savedChannel);
            queueAssignedRefresh.apply(savedChannel, closeDialogWhenDone);
            return savedChannel;
        };
        // Returns "none", "save", "discard" or "cancel" depending on the user's choice about unsaved edits.
        Supplier<String> guardUnsavedChanges = () -> {
            if (baselineFormState[0] != null && !baselineFormState[0].equals(captureFormState.get())) {
                Alert switchAlert = new Alert(Alert.AlertType.CONFIRMATION);
                switchAlert.initOwner(dialog.getDialogPane().getScene().getWindow());
                themeDialog(switchAlert);
                switchAlert.setTitle("Unsaved Changes");
                switchAlert.setHeaderText("Save changes before replacing the current AED?");
                ButtonType saveButtonType = new ButtonType("Save");
                ButtonType discardButtonType = new ButtonType("Discard");
                ButtonType cancelButtonType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
                switchAlert.getButtonTypes().setAll(saveButtonType, discardButtonType, cancelButtonType);
                Optional<ButtonType> switchChoice = switchAlert.showAndWait();
                if (switchChoice.isEmpty() || switchChoice.get() == cancelButtonType) {
                    return "cancel";
                } else if (switchChoice.get() == saveButtonType) {
                    if (!isValid(epgId, epgTitleRegex)) {
                        return "cancel";
                    }
                    saveAndQueueRefresh.apply(false);
                    return "save";
                }
                return "discard";
            }
            return "none";
        };
        Function<EpgAdvancedDummyChannel, Boolean> switchToAed = targetChannel -> {
            if (targetChannel == null || Objects.equals(targetChannel, currentChannel[0])) {
                return true;
            }
            String guardResult = guardUnsavedChanges.get();
            if ("cancel".equals(guardResult)) {
                return false;
            }
            updateLinkedChannelsOnSave = false;
            loadAedIntoForm.accept(targetChannel, true);
            refreshTesterIfVisible.run();
            return true;
        };
        aedSelector.selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (suppressAedSelectionUpdates[0] || newValue == null) {
                return;
            }
            if (!switchToAed.apply(newValue)) {
                syncAedSelectorSelection.accept(currentChannel[0]);
            }
        });
        editFallbackButton.addEventFilter(ActionEvent.ACTION, ae -> {
            ae.consume();
            EpgChannel selectedFallback = fallbackEpgid.getSelectedItem();
            if (selectedFallback instanceof EpgAdvancedDummyChannel fallbackChannel) {
                switchToAed.apply(fallbackChannel);
            }
        });
        dialog.setOnCloseRequest(evt -> {
            if (closingAfterSave[0]) {
                evt.consume();
            }
        });
        saveButtonControl.addEventFilter(ActionEvent.ACTION, ae -> {
            ae.consume();
            if (!isValid(epgId, epgTitleRegex)) {
                return;
            }
            saveAndQueueRefresh.apply(false);
        });
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            if (!isValid(epgId, epgTitleRegex)) {
                ae.consume();
                return;
            }
            ae.consume();
            closingAfterSave[0] = true;
            setDialogButtonsDisabled.accept(true);
            saveAndQueueRefresh.apply(true);
        });
        newButton1.addEventFilter(ActionEvent.ACTION, ae -> {
            ae.consume();
            if ("cancel".equals(guardUnsavedChanges.get())) {
                return;
            }
            updateLinkedChannelsOnSave = false;
            loadAedIntoForm.accept(null, false);
            refreshTesterIfVisible.run();
        });
        copyButton1.addEventFilter(ActionEvent.ACTION, ae -> {
            ae.consume();
            String guardResult = guardUnsavedChanges.get();
            if ("cancel".equals(guardResult)) {
                return;
            }
            EpgAdvancedDummyChannel draftSource = currentChannel[0] != null ? currentChannel[0] : buildDraftChannelFromForm.get();
            updateLinkedChannelsOnSave = false;
            loadAedIntoForm.accept(draftSource, false);
            refreshTesterIfVisible.run();
        });
        deleteButtonControl[0] = deleteButton1;
        deleteButton1.setDisable(!currentEditMode[0] || currentChannel[0] == null);
        deleteButton1.addEventFilter(ActionEvent.ACTION, ae -> {
            ae.consume();
            if (!currentEditMode[0] || currentChannel[0] == null) {
                return;
            }
            Alert deleteAlert = new Alert(Alert.AlertType.CONFIRMATION);
            deleteAlert.initOwner(dialog.getDialogPane().getScene().getWindow());
            themeDialog(deleteAlert);
            deleteAlert.setTitle("Delete AED");
            deleteAlert.setHeaderText("Delete AED " + currentChannel[0].getOutputId() + "?");
            deleteAlert.setContentText("This will remove the AED from the dummy source.");
            ButtonType confirmDeleteButton = new ButtonType("Delete");
            ButtonType cancelDeleteButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
            deleteAlert.getButtonTypes().setAll(confirmDeleteButton, cancelDeleteButton);
            Optional<ButtonType> deleteChoice = deleteAlert.showAndWait();
            if (deleteChoice.isEmpty() || deleteChoice.get() != confirmDeleteButton) {
                return;
            }
            epgSource.removeEpgChannel(currentChannel[0]);
            chan = null;
            if (dummyList != null) {
                Platform.runLater(() -> dummyList.setItems(FXCollections.observableList(epgSource.getEpgChannels())));
            }
            List<EpgAdvancedDummyChannel> remainingChannels = new ArrayList<>(IPTVBoss.getEpgManger().getAdvancedDummyChannels());
            Comparator<String> remainingComparator = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
            remainingChannels.sort(Comparator.comparing(EpgChannel::getOutputId, remainingComparator)
                    .thenComparing(EpgChannel::toString, remainingComparator));
            updateLinkedChannelsOnSave = false;
            if (remainingChannels.isEmpty()) {
                loadAedIntoForm.accept(null, false);
            } else {
                loadAedIntoForm.accept(remainingChannels.getFirst(), true);
            }
            refreshAedSelectorItems.run();
            refreshTesterIfVisible.run();
        });
        exportButton1.addEventFilter(ActionEvent.ACTION, ae -> {
            ae.consume();
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Save File");
            fileChooser.setInitialDirectory(new File(IPTVBoss.getMainFolder()));
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Text Files (*.json)", "*.json");
            fileChooser.getExtensionFilters().add(extFilter);
            File file = fileChooser.showSaveDialog(dialog.getDialogPane().getScene().getWindow());
            if (file != null) {
                if (!file.getName().toLowerCase().endsWith(".json")) {
                    file = new File(file.getParentFile(), file.getName() + ".json");
                }
                try {
                    EpgAdvancedDummyChannel exportChannel;
                    if (currentEditMode[0] && currentChannel[0] != null && baselineFormState[0].equals(captureFormState.get())) {
                        exportChannel = currentChannel[0];
                    } else {
                        exportChannel = buildAEDTemplateChannelFromForm();
                    }
                    AedJsonService.writeAed(file, exportChannel);
                } catch (IOException e) {
                    handleAedTemplateFileError("export", file, e);
                }
            }
        });
        importButton1.addEventFilter(ActionEvent.ACTION, ae -> {
            ae.consume();
            if ("cancel".equals(guardUnsavedChanges.get())) {
                return;
            }
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Select File");
            fileChooser.setInitialDirectory(new File(IPTVBoss.getMainFolder()));
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Text Files (*.json)", "*.json");
            fileChooser.getExtensionFilters().add(extFilter);
            File file = fileChooser.showOpenDialog(dialog.getDialogPane().getScene().getWindow());
            if (file != null) {
                try {
                    updateLinkedChannelsOnSave = false;
                    EpgAdvancedDummyChannel importedChannel = AedJsonService.readAed(file);
                    loadAedIntoForm.accept(importedChannel, false);
                    refreshTesterIfVisible.run();
                } catch (IOException e) {
                    handleAedTemplateFileError("import", file, e);
                }
            }
        });

        dialog.setOnHidden(evt -> {
            dialogClosed[0] = true;
            selectorClosed[0] = true;
            selectorGeneration.incrementAndGet();
            testerChannelSelectorClosed = true;
            testerChannelLabelGeneration.incrementAndGet();
            testerRefreshDebounce.stop();
            hideRefreshStatusNow.run();
            ProgressWait wait = progressWait.get();
            if (wait != null) {
                wait.transferPresentationToApplicationRoot();
            }
            refreshExecutor.shutdown();
            editorDefaults = null;
            testerOverlay.setVisible(false);
            if (testerStage[0] != null) {
                testerStage[0].close();
            }
        });

        dialog.showAndWait();
        return chan;
    }

}
