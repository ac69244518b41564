package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgRealChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceBoss;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupComponent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupModifyEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.AdjustEPGOffset;
import io.github.mivivia.iptvboss.panels.dialogs.ChannelInfoDialog;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EditAdvancedDummyEpg;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EditDummyEpg;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EpgSettings;
import io.github.mivivia.iptvboss.panels.dialogs.layouts.AddLayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.layouts.FavouriteTeamSelector;
import io.github.mivivia.iptvboss.panels.dialogs.layouts.HealthCheckOptionsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.layouts.SportsSortOrderDialog;
import io.github.mivivia.iptvboss.services.AedRefreshCoordinator;
import io.github.mivivia.iptvboss.services.CustomSportsLogoCatalog;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

public class LayoutEditorGUI {

	private final ImageView logo;
	private final VBox logoCard;
	private GridPane basicInfoGrid;
	private final ListView<LayoutGroup> groupsList;
    private final CheckBox selectGroups;
    private final TextField groupName;
    private final ComboBox<Double> sensitivity;
    private final Button mergeGroupsButton;
    private SearchableComboBox<EpgSource> tvgsource;
    private SearchableComboBox<EpgChannel> tvgid;
    private final TextField channelName;
    private final TextField channelNumber;
    private final TextField tvglogo;
    private final ListView<LayoutChannel> channelList = new ListView<>();
    private final CheckBox selectChannels;
    private final ProgressIndicator channelLoadingIndicator = new ProgressIndicator(ProgressIndicator.INDETERMINATE_PROGRESS);
    private final StackPane channelLoadingOverlay = new StackPane(channelLoadingIndicator);
    private HBox channelButtons;
    private FilteredList<LayoutGroup> filteredGroupList;
    private final TextField searchChannelList;
    private final TextField searchGroupList;
    private final Button findReplaceLogo;
    private final Button sortAZChannel;
    private final CheckBox missingEpgFilter;
    private final CheckBox missingLogoFilter;
    private final Button getLogoButton;
    private final Button getM3ULogoButton;
    private StackPane editorPane = null;
    private final TextFlow numOfChannels;
    private final TextFlow linkedGroupInfo;
    private final Text orgChannelName;
    private final Text SourceName;
    private final Button addDummyEpgButton;
    private final Button addAdvancedDummyEpgButton;
    private final Button editDummyEpgButton;
    private final Button editOffsetEpgButton;
    private final Label logoState = new Label();
    /**
     * Placeholder EPG source named "NO EPG". Its source id is copied onto blankChan below.
     */
    private final EpgSource blank = new EpgSourceBoss(-200, "NO EPG", "NOEPG", new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 0, "", 0.0, "#0000FF", "#00FFFF", -1, new ArrayList<>(), "", false, "", 0, false);
    EpgRealChannel blankChan = new EpgRealChannel();
    private final ComboBox<String> autoUpdateLogoSource;
    private final ComboBox<Layout> selectedLayout = new ComboBox<>();
    private final ComboBox<Category.Type> types;
    private final MultiSelectComboBox<LayoutGroup> collapsedGroupPicker = new MultiSelectComboBox<>(260);
    /**
     * While true, picker text changes are treated as programmatic and applyCollapsedGroupSelection
     * is skipped.
     */
    private boolean syncingCollapsedGroups = false;
    private double expandedGroupsWidth;
    private double channelPaneWidth;
    private final Label SourceLabel = new Label(new TextFormatter().format("layoutEditor.layout"));
    private final Label typesLable = new Label(new TextFormatter().format("layoutEditor.type"));
    private final Label groupLabel = new Label(new TextFormatter().format("layoutEditor.groups"));
    private final Label searchGroupsLabel = new Label(new TextFormatter().format("layoutEditor.search"));
    private final Label channelLabel = new Label(new TextFormatter().format("layoutEditor.channels"));
    private final Label searchChannelsLabel = new Label(new TextFormatter().format("layoutEditor.search"));
    private final Label channelOptionsLabel = new Label(new TextFormatter().format("layoutEditor.channelOptions"));
    private final Label basicInfoLabel = new Label(new TextFormatter().format("layoutEditor.basicInfo"));
    private final Label epgMappingLabel = new Label(new TextFormatter().format("layoutEditor.epgMapping"));
    private final Text sourceNameLabel = new Text(new TextFormatter().format("layoutEditor.source") + ": ");
    private final Label channelNameLabel = new Label(new TextFormatter().format("layoutEditor.channelName"));
    private final Label channelNumberLabel = new Label(new TextFormatter().format("layoutEditor.channelNumber"));
    private final Label alreadyInUse = new Label(new TextFormatter().format("layoutEditor.alreadyInUse"));
    private final Label tvgidLabel = new Label(new TextFormatter().format("layoutEditor.epgid"));
    private final Label tvgSourceLabel = new Label(new TextFormatter().format("layoutEditor.epgSource"));
    private final Label channelLogoLabel = new Label(new TextFormatter().format("layoutEditor.channelLogo"));
    private final Label autoSensitivity = new Label(new TextFormatter().format("layoutEditor.sensitivity"));
    private final Button revertChannelName = Utils.getSvgButton("svg_icons/revert.svg", "revert.png", 16, false, new TextFormatter().format("layoutEditor.revertToProivderName"));
    private final Button showInfo = Utils.getSvgButton("svg_icons/info.svg", "info.png", 24, false, new TextFormatter().format("layoutEditor.channelInfo"));
    private final Button selectEpgsButton = Utils.getSvgButton("svg_icons/settings.svg", "settings.png", 24, false, new TextFormatter().format("layoutEditor.searchOptions"));
    private final Button searchEpgButton = Utils.getSvgButton("svg_icons/manual_epg_search.svg", "manual_search.png", 24, false, new TextFormatter().format("layoutEditor.manual"));
    /**
     * Re-entry guard for Ctrl+Up/Down moves. A press arriving while a move is still running is
     * consumed instead of starting a second move.
     */
    private boolean isMovingChannel = false;

	public LayoutEditorGUI(Stage stage) {
        selectedLayout.setPrefWidth(155);
        // A layout switch drops any health focus, then rebuilds groups before channels.
        selectedLayout.setOnAction(event -> {
            clearHealthFocus();
            updateGroupList();
            updateChannelList();
        });
        layoutChannelNameMode.setItems(FXCollections.observableArrayList(LayoutChannelNameMode.NAMED_PROVIDER, LayoutChannelNameMode.NAMED_UNIVERSAL, LayoutChannelNameMode.NAMED_CUSTOM));
        layoutChannelNameMode.setPrefWidth(220);
        configureLayoutChannelNameModeCells();
        // User clicks only switch between checked and unchecked. The indeterminate look is set
        // from code, and the handler at the ignoreNameChanges action resolves it.
        ignoreNameChanges.setAllowIndeterminate(false);
        updateLayoutList();
        HBox selectedListBox = new HBox(SourceLabel, selectedLayout);
        selectedListBox.setSpacing(5);
        selectedListBox.setAlignment(Pos.CENTER_LEFT);

        // Channel list shortcuts: Ctrl+C copy, Ctrl+X cut, Ctrl+V paste at the selected channel,
        // Delete remove, Ctrl+Up/Down move, Ctrl+A select all, Escape clear selection.
        channelList.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.C && e.isControlDown()) {
                copySelectedChannels();
            } else if (e.getCode() == KeyCode.X && e.isControlDown()) {
                // Cut is blocked by consuming the key when the current view does not allow it.
                if (canCutOrPasteChannels()) {
                    cutSelectedChannels();
                } else {
                    e.consume();
                }
            } else if (e.getCode() == KeyCode.V && e.isControlDown()) {
                LayoutChannel layoutChannel = channelList.getSelectionModel().getSelectedItem();
                // Paste needs a selected channel as its anchor. With no selection, or when pasting
                // is not allowed, the key is consumed and nothing happens.
                if (layoutChannel != null && canCutOrPasteChannels()) {
                    pasteSelection(layoutChannel);
                } else {
                    e.consume();
                }
            } else if (e.getCode() == KeyCode.DELETE) {
                removeSelectedChannels();
            } else if (e.getCode() == KeyCode.UP) {
                // Without Ctrl, or when order editing is not allowed, the key is not consumed and
                // the ListView's normal arrow navigation applies.
                if (e.isControlDown() && isChannelOrderEditingAllowed()) {
                    if (!isMovingChannel) {
                        isMovingChannel = true;
                        moveSelectedChannelsUp();
                        isMovingChannel = false;
                    } else {
                        e.consume();
                    }
                }
            } else if (e.getCode() == KeyCode.DOWN) {
                if (e.isControlDown() && isChannelOrderEditingAllowed()) {
                    if (!isMovingChannel) {
                        isMovingChannel = true;
                        moveSelectedChannelsDown();
                        isMovingChannel = false;
                    } else {
                        e.consume();
                    }
                }
            } else if (e.getCode() == KeyCode.A) {
                if (e.isControlDown()) {
                    channelList.getSelectionModel().selectAll();
                }
            } else if (e.getCode() == KeyCode.ESCAPE) {
                channelList.getSelectionModel().clearSelection();
            }
        });

        //Button for importing channels.
        Button importButton = new Button("Add Channels");

        // Adding channels needs a target layout, so the button stays disabled while none is
        // selected.
        importButton.disableProperty().bind(selectedLayout.getSelectionModel().selectedItemProperty().isNull());
        importButton.setOnAction(e -> IPTVBoss.getBossMenuBar().openImportDialogWindow());

        //Select Channel Types
        types =  new ComboBox<>();
        types.setItems(FXCollections.observableList(new ArrayList<>(Arrays.asList(Category.Type.values()))));
        types.getSelectionModel().select(Category.Type.LIVE);
        HBox selectedTypeBox = new HBox(typesLable, types, importButton);
        selectedTypeBox.setSpacing(5);
        selectedTypeBox.setAlignment(Pos.CENTER_LEFT);

        //Setup Dummy Channel Object and blank channel
        setupChannelDummy();
        // blankChan is the "None" choice: empty id and logo, tagged with the placeholder source's
        // id.
        blankChan.setId("");
        ArrayList<String> names = new ArrayList<>();
        names.add("None");
        blankChan.setNames(names);
        blankChan.setLogo("");
        blankChan.setSourceId(blank.getSourceid());

        //List of groups to display
        groupsList = new ListView<>();

        //Setup GroupsList
        setupGroupsList();

        //Group Buttons on the group button bar
        Button toUpperCaseGroup = Utils.getSvgButton("svg_icons/uppercase.svg", "uppercase.png", 24, false, new TextFormatter().format("layoutEditor.uppercaseTooltip"));
        toUpperCaseGroup.setOnMouseClicked(e -> setUpperCaseGroups());

        Button toLowerCaseGroup = Utils.getSvgButton("svg_icons/sentence_case.svg", "lowercase.png", 24, false, new TextFormatter().format("layoutEditor.sentenceCaseTooltip"));
        toLowerCaseGroup.setOnMouseClicked(e -> setLowerCaseGroups());

        Button sortAZGroup = Utils.getSvgButton("svg_icons/sort_az.svg", "sortaz.png", 24, false, new TextFormatter().format("layoutEditor.aTozTooltip"));
        sortAZGroup.setOnMouseClicked(e -> sortGroupsAtoZ());

        Button findReplaceGroup = Utils.getSvgButton("svg_icons/find_replace.svg", "findreplace.png", 24, false, new TextFormatter().format("layoutEditor.findReplaceTooltip"));
        findReplaceGroup.setOnMouseClicked(e -> batchEditGroupNames());

        mergeGroupsButton = Utils.getSvgButton("svg_icons/merge.svg", "merge.png", 24, false, new TextFormatter().format("layoutEditor.mergeGroupsTooltip"));
        // Merge works on every group currently selected.
        mergeGroupsButton.setOnMouseClicked(e -> mergeGroups(getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems())));

        Button addGroup = Utils.getSvgButton("svg_icons/add.svg", "addGroup.png", 24, false, new TextFormatter().format("layoutEditor.addGroupTooltip"));
        addGroup.setOnMouseClicked(e -> new AddLayoutGroup(getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()), getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), selectedLayout.getSelectionModel().getSelectedItem(), IPTVBoss.getLayoutManager().getLayouts().size()));

        Button removeGroup = Utils.getSvgButton("svg_icons/remove.svg", "remove.png", 24, false, new TextFormatter().format("layoutEditor.removeGroupTooltip"));
        removeGroup.setOnMouseClicked(e -> removeSelectedGroups());

        HBox groupButtons = new HBox(toUpperCaseGroup, toLowerCaseGroup, sortAZGroup, findReplaceGroup, mergeGroupsButton, addGroup, removeGroup);
        groupButtons.setSpacing(1);
        groupButtons.setAlignment(Pos.CENTER_LEFT);

        //Select and deselect all the groups
        selectGroups = new CheckBox("");
        selectGroups.setOnAction(e -> {
            if(selectGroups.isSelected()) {
                groupsList.getSelectionModel().selectAll();
            } else {
                groupsList.getSelectionModel().clearSelection();
            }
        });

        //reset the group list when the type is changed
        types.setOnAction(e -> {
            clearHealthFocus();
            updateGroupList();
            selectGroups.setSelected(false);
        });

        //box to hold for the group label and the buttons
        HBox groupLabelandSelectBox = new HBox(selectGroups, groupLabel);
        groupLabelandSelectBox.setAlignment(Pos.BOTTOM_LEFT);
        groupLabelandSelectBox.setSpacing(3);

        VBox groupLabelBox = new VBox(groupLabelandSelectBox, groupButtons);
        groupLabelBox.setAlignment(Pos.CENTER_LEFT);
        groupLabelBox.setSpacing(3);
        groupLabelBox.setPadding(new Insets(3,0,3, 0));

        searchGroupList = new TextField();
        Button serachGroupsButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, new TextFormatter().format("layoutEditor.clear"));
        serachGroupsButton.setOnAction(event -> searchGroupList.setText(""));
        serachGroupsButton.setVisible(false);

        // An empty search restores the full list through updateGroupList. Otherwise the filtered
        // list is installed only when its contents differ from what is shown, so typing does not
        // reset the items on every keystroke.
        searchGroupList.textProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue.isEmpty()) {
                serachGroupsButton.setVisible(false);
                updateGroupList();
            } else {
                //filter groups
                filterGroups(newValue);
                serachGroupsButton.setVisible(true);
                if(!groupsList.getItems().equals(filteredGroupList)) {
                    groupsList.setItems(filteredGroupList);
                }
            }
        });

        //Hbox to hold the search group label and Text field together
        HBox searchGroups = new HBox(searchGroupsLabel, searchGroupList, serachGroupsButton);
        searchGroups.setAlignment(Pos.CENTER_LEFT);
        searchGroups.setSpacing(8);
        searchGroups.getStyleClass().add("layout-editor-search-row");

        //need to set grow for search box
        searchGroupList.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(searchGroupList, Priority.ALWAYS);

        VBox groupsTop = new VBox(groupLabelBox, groupsList);
        VBox.setVgrow(groupsTop, Priority.ALWAYS);
        VBox.setVgrow(groupsList, Priority.ALWAYS);

        VBox groupsBox = new VBox(groupsTop, searchGroups);
        groupsBox.setSpacing(10);
        groupsBox.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(groupsTop, Priority.ALWAYS);

        //Setup the Main Channel list
        setupChannelList();

        //Buttons to Display  on toolbar above channel list
        Button toUpperCase = Utils.getSvgButton("svg_icons/uppercase.svg", "uppercase.png", 24, false, new TextFormatter().format("layoutEditor.uppercaseTooltip"));
        toUpperCase.setOnMouseClicked(e -> setUpperCase());

        Button toLowerCase = Utils.getSvgButton("svg_icons/sentence_case.svg", "lowercase.png", 24, false, new TextFormatter().format("layoutEditor.sentenceCaseTooltip"));
        toLowerCase.setOnMouseClicked(e -> setLowerCase());

        sortAZChannel = Utils.getSvgButton("svg_icons/sort_az.svg", "sortaz.png", 24, false, new TextFormatter().format("layoutEditor.aTozTooltip"));
        sortAZChannel.setOnMouseClicked(e -> sortChannelsAtoZ());

        missingEpgFilter = new CheckBox(new TextFormatter().format("layoutEditor.missingEpgFilter"));
        missingEpgFilter.setTooltip(new Tooltip(new TextFormatter().format("layoutEditor.missingEpgFilterTooltip")));
        missingEpgFilter.setOnAction(event -> applyChannelFilter());

        missingLogoFilter = new CheckBox(new TextFormatter().format("layoutEditor.missingLogoFilter"));
        missingLogoFilter.setTooltip(new Tooltip(new TextFormatter().format("layoutEditor.missingLogoFilterTooltip")));
        missingLogoFilter.setOnAction(event -> applyChannelFilter());

        Button findReplaceChannel = Utils.getSvgButton("svg_icons/find_replace.svg", "findreplace.png", 24, false, new TextFormatter().format("layoutEditor.findReplaceTooltip"));
        findReplaceChannel.setOnMouseClicked(e -> batchEdit());

        Button prefixSuffix = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("prefix.png"), 24, false, new TextFormatter().format("layoutEditor.prefixSuffixTooltip"));
        prefixSuffix.setOnMouseClicked(e -> addPrefixSuffix());

        Button removeChannel = Utils.getSvgButton("svg_icons/remove.svg", "remove.png", 24, false, new TextFormatter().format("layoutEditor.removeChannelTooltip"));
        removeChannel.setOnMouseClicked(e -> removeSelectedChannels());

        channelButtons = new HBox(toUpperCase, toLowerCase, sortAZChannel, findReplaceChannel, prefixSuffix, removeChannel);
        channelButtons.setSpacing(1);
        channelButtons.setAlignment(Pos.CENTER_LEFT);


        //Select all and deselect all for the channels
        selectChannels = new CheckBox("");
        selectChannels.setOnAction(e -> {
            if(selectChannels.isSelected()) {
                channelList.getSelectionModel().selectAll();
            } else {
                channelList.getSelectionModel().clearSelection();
            }
        });

        HBox channelLabelandSelectBox = new HBox(selectChannels, channelLabel, missingEpgFilter, missingLogoFilter);
        channelLabelandSelectBox.setAlignment(Pos.BOTTOM_LEFT);
        channelLabelandSelectBox.setSpacing(3);

        VBox channelLabelBox = new VBox(channelLabelandSelectBox, channelButtons);
        channelLabelBox.setAlignment(Pos.CENTER_LEFT);
        channelLabelBox.setSpacing(3);
        channelLabelBox.setPadding(new Insets(3,0,3, 0));

        //WATCH the seach list and update
        searchChannelList = new TextField();
        Button searchChannelsButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, new TextFormatter().format("layoutEditor.clear"));
        searchChannelsButton.setOnAction(event -> searchChannelList.setText(""));
        searchChannelsButton.setVisible(false);

        // The select-all checkbox is re-synced after either branch, because clearing or filtering
        // changes which channels are visible.
        searchChannelList.textProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue.isEmpty()) {
                searchChannelsButton.setVisible(false);
                updateChannelList();
            } else {
                //filter channels
                filterChannels(newValue);
                searchChannelsButton.setVisible(true);
            }
            updateSelectChannelsCheckbox();
        });

        HBox searchChannels = new HBox(searchChannelsLabel, searchChannelList, searchChannelsButton);
        searchChannels.setAlignment(Pos.CENTER_LEFT);
        searchChannels.setSpacing(8);
        searchChannels.getStyleClass().add("layout-editor-search-row");

        //need to set grow for search box
        searchChannelList.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(searchChannelList, Priority.ALWAYS);

        // Overlay a spinner on top of the channel list, hidden until shown
        channelLoadingIndicator.setMaxSize(48, 48);
        channelLoadingOverlay.setAlignment(Pos.CENTER);
        channelLoadingOverlay.setVisible(false);
        channelLoadingOverlay.setStyle("-fx-background-color: -fx-control-inner-background;");
        StackPane channelListPane = new StackPane(channelList, channelLoadingOverlay);
        VBox.setVgrow(channelListPane, Priority.ALWAYS);

        VBox channelsTop = new VBox(channelLabelBox, channelListPane);
        VBox.setVgrow(channelsTop, Priority.ALWAYS);
        VBox.setVgrow(channelList, Priority.ALWAYS);
        VBox.setVgrow(channelListPane, Priority.ALWAYS);

        VBox channelsBox = new VBox(channelsTop, searchChannels);
        channelsBox.setSpacing(10);
        channelsBox.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(channelsTop, Priority.ALWAYS);


        HBox channelOptionsLabelBox = new HBox(channelOptionsLabel, createHorizontalSpacer(), saveChannelButton, showInfo, openEpgButton, openStreamButton);
        channelOptionsLabelBox.setAlignment(Pos.CENTER_LEFT);
        channelOptionsLabelBox.setSpacing(4);

        // Source label, source name and original channel name combined into one TextFlow so they wrap together
        SourceName = new Text();
        SourceName.getStyleClass().add("layout-editor-source-name");
        sourceNameLabel.getStyleClass().add("layout-editor-source-label");

        HBox channelNameLabelBox = Utils.getToolTipHelper(new TextFormatter().format("layoutEditor.channelNameTooltip"), 350, channelNameLabel);
        orgChannelName = new Text();
        orgChannelName.getStyleClass().add("layout-editor-original-channel-name");

        TextFlow sourceNameBox = new TextFlow(sourceNameLabel, SourceName, orgChannelName);
        sourceNameBox.setMaxWidth(Double.MAX_VALUE);
        sourceNameBox.setPrefWidth(Region.USE_COMPUTED_SIZE);
        sourceNameBox.getStyleClass().add("channel-options-source");



        //Channel Name Textfield
        channelName = new TextField();
        setupTextField(channelName);

        // Any edit in the name, number or logo fields marks the channel as having pending changes.
        channelName.textProperty().addListener((observable, oldValue, newValue) -> markChannelChangesPending());

        HBox channelNameTextfield = new HBox(channelName);
        channelName.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(channelName, Priority.ALWAYS);

        //put it together
        channelNameLabelBox.getChildren().add(layoutChannelNameMode);
        channelNameLabelBox.getChildren().add(ignoreNameChanges);
        channelNameLabelBox.getChildren().add(revertChannelName);
        channelNameLabelBox.setSpacing(8);
        channelNameLabelBox.setAlignment(Pos.CENTER_LEFT);


        VBox channelNameBox = new VBox(channelNameLabelBox, channelNameTextfield);
        channelNameBox.setSpacing(3);
        updateLayoutChannelNameControls(null, false);

        HBox channelNumberLabelBox = Utils.getToolTipHelper(new TextFormatter().format("layoutEditor.channelNumberTooltip"), 350, channelNumberLabel);
        channelNumber = new TextField();
        // The number is checked on every change before the pending mark is set. The alreadyInUse
        // label starts hidden.
        channelNumber.textProperty().addListener((observable, oldValue, newValue) -> checkNumber(newValue));
        channelNumber.textProperty().addListener((observable, oldValue, newValue) -> markChannelChangesPending());

        setupTextField(channelNumber);
        alreadyInUse.setTextFill(Color.RED);
        alreadyInUse.setVisible(false);
        HBox channelNumberHBox = new HBox(channelNumber, alreadyInUse);
        channelNumberHBox.setSpacing(8);
        channelNumber.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(channelNumber, Priority.ALWAYS);

        VBox channelNumberBox = new VBox(channelNumberLabelBox, channelNumberHBox);
        channelNumberBox.setSpacing(3);

        //TvgID label and all the controls
        HBox tvgidLabelBox = Utils.getToolTipHelper(new TextFormatter().format("layoutEditor.epgidTooltip"), 350, tvgidLabel);
        tvgidLabelBox.setAlignment(Pos.CENTER_LEFT);

        addDummyEpgButton = Utils.getSvgButton("svg_icons/add.svg", "addGroup.png", 20, false, new TextFormatter().format("layoutEditor.addDummyTooltip"));
        addDummyEpgButton.setOnAction(e -> {
            EpgDummyChannel chan = new EditDummyEpg().editDummyEpg(IPTVBoss.getEpgManger().getSourceByName("DUMMY"), null, null, false);
            //update the tvgid list in the combo box
            updateTvgidModel(tvgsource.getSelectedItem());
            // The model was just replaced, so selecting the new dummy is deferred until the combo
            // box has taken the new items.
            Platform.runLater(() -> tvgid.setSelectedItem(chan));

        });

        addAdvancedDummyEpgButton = Utils.getSvgButton("svg_icons/add.svg", "addGroup.png", 20, false, "Add Advanced Dummy EPG");
        addAdvancedDummyEpgButton.setOnAction(e -> {
            EditAdvancedDummyEpg dialog = new EditAdvancedDummyEpg();
            EpgAdvancedDummyChannel chan = dialog.editDummyEpg(IPTVBoss.getEpgManger().getSourceByName("DUMMY"), null, null, false, false, selectedLayout.getSelectionModel().getSelectedItem(), groupsList.getSelectionModel().getSelectedItem(), channelList.getSelectionModel().getSelectedItems());
            // Linked channels are updated only when the dialog reports they should be.
            if (dialog.shouldUpdateLinkedChannelsOnSave()) {
                updateTvgidSettings(chan);
            }
        });
        addDummyEpgButton.setDisable(true);
        addAdvancedDummyEpgButton.setDisable(true);


        editDummyEpgButton = Utils.getSvgButton("svg_icons/edit.svg", "edit.png", 20, false, new TextFormatter().format("layoutEditor.editDummyTooltip"));
        editDummyEpgButton.setOnAction(e -> {
            if (tvgid.getSelectedItem() instanceof EpgDummyChannel dummy) {
                EpgDummyChannel chan = new EditDummyEpg().editDummyEpg(IPTVBoss.getEpgManger().getSourceByName("DUMMY"), dummy, null, true);
                //update the tvgid list in the combo box
                updateTvgidModel(tvgsource.getSelectedItem());
                Platform.runLater(() -> {
                    // Reselects the edited dummy only if it is still present in the refreshed
                    // list.
                    if(chan != null && tvgid.getItems().contains(chan)) {
                        tvgid.setSelectedItem(chan);
                    }
                });
            } else if (tvgid.getSelectedItem() instanceof EpgAdvancedDummyChannel advancedDummyChannel) {
                EditAdvancedDummyEpg dialog = new EditAdvancedDummyEpg();
                EpgAdvancedDummyChannel chan = dialog.editDummyEpg(IPTVBoss.getEpgManger().getSourceByName("DUMMY"), advancedDummyChannel, null, true, false, selectedLayout.getSelectionModel().getSelectedItem(), groupsList.getSelectionModel().getSelectedItem(), channelList.getSelectionModel().getSelectedItems());
                if (dialog.shouldUpdateLinkedChannelsOnSave()) {
                    updateTvgidSettings(chan);
                }
            }
        });
        editDummyEpgButton.setDisable(true);

        editOffsetEpgButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("offset.png"), 20, false, new TextFormatter().format("layoutEditor.epgOffsetTooltip"));
        editOffsetEpgButton.setOnAction(e -> {
            // Collects the real EPG channels behind the selected layout channels. Entries with no
            // source channel, no EPG source, or a non-real EPG channel are skipped, and the offset
            // dialog opens only if at least one remains.
            ArrayList<EpgRealChannel> channels = new ArrayList<>();
            for(LayoutChannel layoutChannel :channelList.getSelectionModel().getSelectedItems()) {
                Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                if (channel != null) {
                    String epgid = channel.getTvgid();
                    EpgSource epgSource = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
                    if (epgSource != null) {
                        EpgChannel channel1 = epgSource.getEgpChannelFromOutputId(epgid);
                        if (channel1 instanceof EpgRealChannel) {
                            channels.add((EpgRealChannel) channel1);
                        }
                    }
                }
            }
            if(!channels.isEmpty()) {
                new AdjustEPGOffset(channels);
            }
        });
        editOffsetEpgButton.setDisable(true);

        HBox epgButtonsBox = new HBox(addDummyEpgButton, addAdvancedDummyEpgButton, editDummyEpgButton, editOffsetEpgButton);
        epgButtonsBox.setSpacing(2);
        epgButtonsBox.setAlignment(Pos.CENTER_LEFT);
        FlowPane tvgidLabelWithButtonBox = new FlowPane(5, 3, tvgidLabelBox, epgButtonsBox);
        tvgidLabelWithButtonBox.setAlignment(Pos.CENTER_LEFT);
        tvgidLabelWithButtonBox.setPrefWrapLength(220);

        tvgid = new SearchableComboBox<>(260);
        tvgid.setItemLabelProvider(EpgChannel::toString);
        tvgid.setSearchPromptText("Filter EPG IDs...");
        // On first open with an empty list, EPG sources are loaded, the first one is selected and
        // its channels fill the list. Multi-edit starts only once a source is selected.
        tvgid.setOnOpening(()-> {
            if(tvgid.getItems().isEmpty()) {
                tvgsource.setItems(FXCollections.observableList(getEpgSourceItems()));
                tvgsource.setSelectedItem(tvgsource.getItems().getFirst());
                if(tvgsource.getSelectedItem() != null) {
                    tvgid.setItems(FXCollections.observableList(tvgsource.getSelectedItem().getEpgChannels()));
                    startMultiEdit();
                }
            }
        });

        tvgid.setOnKeyPressed(event -> {
            String pressed = event.getText();
            boolean isAlphaNumeric = pressed != null && pressed.chars().allMatch(Character::isLetterOrDigit);

            // Only letter or digit keystrokes jump the list, to the channel getChannelByLetter
            // returns for that text.
            if(isAlphaNumeric) {
                EpgChannel chan = getChannelByLetter(pressed);
                if(chan != null) {
                    scrollComboBox(chan);
                }
            }

        });
        tvgid.setOnEnterPressed(this::saveCurrentChannel);

        //Label and tooltip helper for the EPG Source picker
        HBox tvgSourceLabelBox = Utils.getToolTipHelper(new TextFormatter().format("layoutEditor.epgSourceTooltip"), 350, tvgSourceLabel);
        tvgSourceLabelBox.setAlignment(Pos.CENTER_LEFT);
        // The source label row takes the height of the EPG id label row, whose buttons can wrap.
        // This keeps both pickers at the same vertical offset when they sit side by side.
        tvgSourceLabelBox.minHeightProperty().bind(tvgidLabelWithButtonBox.heightProperty());
        tvgSourceLabelBox.prefHeightProperty().bind(tvgidLabelWithButtonBox.heightProperty());

        //EPGSource Combo Box
        tvgsource = new SearchableComboBox<>(260);
        tvgsource.setItemLabelProvider(EpgSource::getDisplayName);
        tvgsource.setSearchPromptText("Filter EPG sources...");
        // Sources are loaded lazily the first time the picker opens empty.
        tvgsource.setOnOpening(()-> {
            if(tvgsource.getItems().isEmpty()) {
                tvgsource.setItems(FXCollections.observableList(getEpgSourceItems()));
                startMultiEdit();
            }
        });

        // Picking a source reloads the EPG id list for it. A null selection leaves the current
        // list in place.
        tvgsource.selectedItemProperty().addListener((observableValue, oldEpgSource, newEpgSrouce) -> {
            if(newEpgSrouce != null) {
                updateTvgidModel(newEpgSrouce);

            }
        });

        //Find Replace button for Logo
        findReplaceLogo = Utils.getSvgButton("svg_icons/find_replace.svg", "findreplace.png", 16, false, new TextFormatter().format("layoutEditor.findReplaceTooltip"));
        findReplaceLogo.setOnMouseClicked(e -> batchEditLogos());

        getLogoButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("getepg.png"), 16, false, new TextFormatter().setVariable("type", "EPG").format("layoutEditor.logoFromTooltip"));
        getLogoButton.setOnAction(e -> {
            boolean result = updateLogoFromEpg();
            if(!result) {
                // Tell the user no logo was found
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                IPTVBoss.initDialogOwner(alert);
                alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                alert.setTitle(new TextFormatter().setVariable("type", "EPG").format("layoutEditor.logoNotFound"));
                alert.setHeaderText(null);
                alert.setContentText(new TextFormatter().setVariable("type", "EPG").format("layoutEditor.logoNotFoundMessage"));
                alert.showAndWait();
            }
        });

        getM3ULogoButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("getm3u.png"), 16, false, new TextFormatter().setVariable("type", "M3U").format("layoutEditor.logoFromTooltip"));
        getM3ULogoButton.setOnAction(e -> {
            boolean result = updateLogoFromM3U();
            if(!result) {
                // Tell the user no logo was found
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                IPTVBoss.initDialogOwner(alert);
                alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                alert.setTitle(new TextFormatter().setVariable("type", "M3U").format("layoutEditor.logoNotFound"));
                alert.setHeaderText(null);
                alert.setContentText(new TextFormatter().setVariable("type", "M3U").format("layoutEditor.logoNotFoundMessage"));
                alert.showAndWait();
            }
        });

        HBox channelLogoLabelBox = Utils.getToolTipHelper(new TextFormatter().format("layoutEditor.channelLogoTooltip"), 350, channelLogoLabel);
        channelLogoLabelBox.setAlignment(Pos.CENTER_LEFT);

        HBox channelLogoLabelWithButtons = new HBox(channelLogoLabelBox, findReplaceLogo, getLogoButton, getM3ULogoButton);
        channelLogoLabelWithButtons.setSpacing(10);
        channelLogoLabelWithButtons.setAlignment(Pos.CENTER_LEFT);

        tvglogo = new TextField();
        setupTextField(tvglogo);

        tvglogo.textProperty().addListener((observable, oldValue, newValue) -> markChannelChangesPending());

        tvglogo.setMaxWidth(Double.MAX_VALUE);

        VBox logoBox = new VBox(channelLogoLabelWithButtons, tvglogo);
        logoBox.setSpacing(3);

        //Sensitivity setting
        HBox autoSensitivitybox = Utils.getToolTipHelper(new TextFormatter().format("layoutEditor.sensitivityTooltip"), 200, autoSensitivity);
        autoSensitivitybox.setAlignment(Pos.CENTER_LEFT);
        sensitivity = new ComboBox<>();


        // Twenty sensitivity steps from 1.0 down to 0.05 in 0.05 increments. The default 0.8 is
        // selected by value equality against the list.
        List<Double> options = Arrays.asList(1.0, 0.95, 0.9, 0.85, 0.8, 0.75, 0.7, 0.65, 0.6, 0.55, 0.5, 0.45, 0.4, 0.35, 0.3, 0.25, 0.2, 0.15, 0.1, 0.05);

        sensitivity.setItems(FXCollections.observableList(options));
        sensitivity.getSelectionModel().select(0.8);
        VBox sensitivityBox = new VBox(autoSensitivitybox, sensitivity);
        sensitivityBox.setAlignment(Pos.CENTER_LEFT);
        sensitivityBox.setSpacing(4);

        revertChannelName.setOnAction(e->revertChannelName());

        layoutChannelNameMode.setOnAction(e-> selectLayoutChannelNameMode());

        ignoreCustomPresentation.setTooltip(new Tooltip("Skip custom sports names and logos for this layout channel. Sports sorting and filtering still apply."));
        ignoreCustomPresentation.setOnAction(event -> selectIgnoreCustomPresentation());

        showInfo.setOnAction(e->new ChannelInfoDialog(IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem())));


        selectEpgsButton.setOnAction(e->new EpgSettings());
        searchEpgButton.setOnAction(e->doEpgSearch());
        autoEpgButton.setOnAction(e->doAutoEpgSearch());


        FlowPane epgAssignmentButtoms = new FlowPane(5, 5, autoEpgButton, searchEpgButton, selectEpgsButton);
        epgAssignmentButtoms.setAlignment(Pos.CENTER_LEFT);
        epgAssignmentButtoms.setPrefWrapLength(260);
        autoEpgButton.getStyleClass().add("channel-options-header-action");
        searchEpgButton.getStyleClass().add("channel-options-header-action");
        selectEpgsButton.getStyleClass().add("channel-options-header-action");
        saveChannelButton.setOnAction(e-> {
            saveCurrentChannel();
            channelList.requestFocus();
        });
        saveChannelButton.setDisable(true);
        openStreamButton.setOnAction(e->openStream());
        openStreamButton.setDisable(true);
        openEpgButton.setOnAction(e->showEpg(channelList.getSelectionModel().getSelectedItem()));
        openEpgButton.setDisable(true);

        //box for EPG Source picker + info
        tvgsource.setMaxWidth(Double.MAX_VALUE);
        tvgsource.setMinWidth(0);
        HBox epgSourceSection = new HBox(tvgsource);
        epgSourceSection.setAlignment(Pos.CENTER_LEFT);
        epgSourceSection.setMinWidth(0);
        HBox.setHgrow(tvgsource, Priority.ALWAYS);
        VBox epgSourceBox = new VBox(tvgSourceLabelBox, epgSourceSection);
        epgSourceBox.setSpacing(3);
        epgSourceBox.setMinWidth(0);

        //box for TVGID Picker + info
        tvgid.setMaxWidth(Double.MAX_VALUE);
        tvgid.setMinWidth(0);
        HBox epgTvgidSection = new HBox(tvgid);
        epgTvgidSection.setAlignment(Pos.CENTER_LEFT);
        epgTvgidSection.setMinWidth(0);
        HBox.setHgrow(tvgid, Priority.ALWAYS);
        VBox tvgidBox = new VBox(tvgidLabelWithButtonBox, epgTvgidSection);
        tvgidBox.setSpacing(3);
        tvgidBox.setMinWidth(0);

        // When ignoreNameChangesMixedState is set, the box was showing a mixed value across the
        // selection. The click is then resolved to checked, whatever the toggle produced, and the
        // flag is cleared. Saving happens in both cases.
        ignoreNameChanges.setOnAction(event -> {
            if (ignoreNameChangesMixedState) {
                ignoreNameChanges.setIndeterminate(false);
                ignoreNameChanges.setSelected(true);
                ignoreNameChangesMixedState = false;
            }
            saveCurrentChannel();
        });
        staleEventName.setOnAction(event -> saveCurrentChannel());

        //Setup auto update logo with drop down box
        //AutoUpdate Logo
        autoUpdateLogoSource = new ComboBox<>();
        ArrayList<String> sourceOptions = new ArrayList<>();
        sourceOptions.add("XML");
        sourceOptions.add("M3U");
        autoUpdateLogoSource.setItems(FXCollections.observableList(sourceOptions));


        // A logo source change is saved only while auto update is on.
        autoUpdateLogoSource.setOnAction(event -> {
            if(autoUpdateLogo.isSelected()) {
                saveCurrentChannel();
            }
        });

        // The source picker is usable only while auto update is checked, and toggling saves
        // immediately.
        autoUpdateLogo.setOnAction(event -> {
            autoUpdateLogoSource.setDisable(!autoUpdateLogo.isSelected());
            saveCurrentChannel();
        });

        //Put auto update together
        HBox logoUpdateBox = new HBox(autoUpdateLogo, autoUpdateLogoSource);
        logoUpdateBox.setSpacing(5);
        logoUpdateBox.setAlignment(Pos.CENTER_LEFT);


        enabled.setOnAction(event -> saveCurrentChannel());
        //check boxes and dropdown for all the channel options
        HBox channelFlagsBox = new HBox(enabled, staleEventName, channelPriorityBox);
        channelFlagsBox.setSpacing(10);
        channelFlagsBox.setAlignment(Pos.CENTER_LEFT);

        //Display the logo for the selected channel
        //Logo display
        logo = new ImageView();
        logo.setPreserveRatio(true);
        logo.setSmooth(true);
        configureLogoState();
        logo.setOnMouseClicked(e -> {
            if (channelList.getSelectionModel().getSelectedItem() != null) {
                Channel channel = IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem());
                loadLogo(channel, getSelectedChannelPresentationLogo());
            }
        });

        logoCard = new VBox(logoState, logo);
        logoCard.setAlignment(Pos.CENTER);
        logoCard.setSpacing(6);
        logoCard.setMinSize(0, 0);
        logoCard.getStyleClass().add("layout-editor-logo-card");
        // Fit width is the card width minus 20, capped by the card's max width minus 20 and
        // floored at 0. For example, a card 300 wide with max 250 gives min(230, 280) = 230. A
        // result of 0 makes the ImageView use the image's own width.
        logo.fitWidthProperty().bind(Bindings.createDoubleBinding(
                () -> Math.max(0, Math.min(logoCard.getMaxWidth() - 20, logoCard.getWidth() - 20)),
                logoCard.widthProperty(), logoCard.maxWidthProperty()));
        setLogoPreviewSize(IPTVBoss.getConfig().getLayoutEditorLogoSize());

        StackPane logoPreview = new StackPane(logoCard);
        logoPreview.setMaxWidth(Double.MAX_VALUE);

        VBox basicInfoFields = new VBox(8, channelFlagsBox, channelNameBox, channelNumberBox, logoBox, logoUpdateBox, ignoreCustomPresentation);
        basicInfoFields.setFillWidth(true);
        basicInfoFields.setMaxWidth(Double.MAX_VALUE);
        basicInfoGrid = new GridPane();
        basicInfoGrid.setHgap(12);
        basicInfoGrid.setVgap(8);
        basicInfoGrid.setMaxWidth(Double.MAX_VALUE);
        // A one-element array serves as a mutable holder the width listener can update. It starts
        // stacked, and the first layout pass uses width 0.
        boolean[] basicInfoStacked = new boolean[]{true};
        configureBasicInfoGrid(basicInfoGrid, basicInfoFields, logoPreview, basicInfoStacked, 0);
        basicInfoGrid.widthProperty().addListener((obs, oldValue, newValue) ->
                configureBasicInfoGrid(basicInfoGrid, basicInfoFields, logoPreview, basicInfoStacked, newValue.doubleValue()));

        TitledPane basicInfoSection = new TitledPane();
        basicInfoSection.setGraphic(basicInfoLabel);
        basicInfoSection.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        basicInfoSection.setContent(basicInfoGrid);
        basicInfoSection.setAnimated(false);
        basicInfoSection.setExpanded(IPTVBoss.getConfig().isLayoutEditorBasicInfoSectionExpanded());
        basicInfoSection.setMaxWidth(Double.MAX_VALUE);
        basicInfoSection.getStyleClass().add("channel-options-collapsible-section");
        // Each section's expanded state is written back to config as soon as it changes.
        basicInfoSection.expandedProperty().addListener((obs, oldValue, newValue) ->
                IPTVBoss.getConfig().setLayoutEditorBasicInfoSectionExpanded(newValue));

        GridPane epgFieldsGrid = new GridPane();
        epgFieldsGrid.setHgap(12);
        epgFieldsGrid.setVgap(8);
        epgFieldsGrid.setMinWidth(0);
        epgFieldsGrid.setMaxWidth(Double.MAX_VALUE);
        // Same holder pattern: the EPG grid starts with one column and is recomputed from the
        // options viewport width.
        int[] epgFieldsColumns = new int[]{1};
        configureEpgMappingGrid(epgFieldsGrid, sensitivityBox, epgSourceBox, tvgidBox, epgFieldsColumns, 0);

        HBox programmeCardsRow = new HBox(8, previousProgrammeCard.node, currentProgrammeCard.node, nextProgrammeCard.node);
        programmeCardsRow.setFillHeight(true);
        programmeCardsRow.setMaxWidth(Double.MAX_VALUE);
        programmeCardsRow.setMinWidth(0);
        HBox.setHgrow(previousProgrammeCard.node, Priority.ALWAYS);
        HBox.setHgrow(currentProgrammeCard.node, Priority.ALWAYS);
        HBox.setHgrow(nextProgrammeCard.node, Priority.ALWAYS);
        epgProgrammeCards.getChildren().setAll(epgPreviewLoadControl, programmeCardsRow);
        epgProgrammeCards.setFillWidth(true);
        epgProgrammeCards.setMaxWidth(Double.MAX_VALUE);
        epgProgrammeCards.getStyleClass().add("epg-programme-cards");
        inlineFullPreview.setAlignment(Pos.CENTER);
        inlineFullPreview.setFillWidth(true);
        inlineFullPreview.setMaxWidth(Double.MAX_VALUE);
        // The inline preview is both hidden and unmanaged, so it takes no layout space until
        // enabled.
        inlineFullPreview.setVisible(false);
        inlineFullPreview.setManaged(false);
        inlineFullPreview.getStyleClass().add("epg-programme-inline-preview-container");

        VBox epgMappingContent = new VBox(8, epgFieldsGrid, epgProgrammeCards, inlineFullPreview);
        epgMappingContent.setFillWidth(true);
        epgMappingContent.setMinWidth(0);
        FlowPane epgMappingHeader = new FlowPane(8, 4, epgMappingLabel, epgAssignmentButtoms);
        epgMappingHeader.setAlignment(Pos.CENTER_LEFT);
        epgMappingHeader.setMaxWidth(Double.MAX_VALUE);
        epgMappingHeader.setPrefWrapLength(620);

        TitledPane epgMappingSection = new TitledPane();
        epgMappingSection.setGraphic(epgMappingHeader);
        epgMappingSection.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        epgMappingSection.setContent(epgMappingContent);
        epgMappingSection.setAnimated(false);
        epgMappingSection.setExpanded(IPTVBoss.getConfig().isLayoutEditorEpgMappingSectionExpanded());
        epgMappingSection.setMinWidth(0);
        epgMappingSection.setMaxWidth(Double.MAX_VALUE);
        epgMappingSection.getStyleClass().add("channel-options-collapsible-section");
        epgMappingSection.expandedProperty().addListener((obs, oldValue, newValue) ->
                IPTVBoss.getConfig().setLayoutEditorEpgMappingSectionExpanded(newValue));

        // Programme selection is reset before the card and full preview settings from config are
        // applied.
        resetProgrammeSelection();
        applyLayoutEditorEpgProgrammeCards(IPTVBoss.getConfig().isShowLayoutEditorEpgProgrammeCards());
        applyLayoutEditorFullPreviewSettings(IPTVBoss.getConfig().isLayoutEditorFullPreviewOverlays(),
                IPTVBoss.getConfig().isLayoutEditorInlineFullPreview(),
                IPTVBoss.getConfig().getLayoutEditorFullPreviewSize());
        // repeat the refresh timer indefinitely
        epgProgrammeRefreshTimer.setCycleCount(-1);

        HBox groupNameLabelBox = Utils.getToolTipHelper(new TextFormatter().format("layoutEditor.groupNameTooltip"), 300, groupNameLabel);

        groupName = new TextField();
        groupName.textProperty().addListener((observable, oldValue, newValue) -> markGroupChangesPending());
        groupName.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                saveCurrentGroup();
            }
        });
        groupNameLabelBox.setAlignment(Pos.CENTER_LEFT);


        HBox groupNameTextfield = new HBox(groupName);
        groupName.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(groupName, Priority.ALWAYS);

        VBox groupNameBox = new VBox(groupNameLabelBox, groupNameTextfield);
        groupNameBox.setSpacing(3);

        // Saves only with at least one group selected, then refreshes cells so a renamed group
        // shows its new name.
        saveGroupButton.setOnAction(e -> {
            ArrayList<LayoutGroup> selection = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
            if(!selection.isEmpty()) {
                saveCurrentGroup();
                groupsList.refresh();
            }
        });
        saveGroupButton.setDisable(true);

        customSportsGroup = new CheckBox("Custom Sports Group");

        healthCheckOptions.setTooltip(new Tooltip(new TextFormatter().format("layoutEditor.healthCheckOptionsTooltip")));
        // The health check dialog opens only when exactly one group is selected.
        healthCheckOptions.setOnAction(event -> {
            LayoutGroup group = groupsList.getSelectionModel().getSelectedItem();
            if (group != null && groupsList.getSelectionModel().getSelectedItems().size() == 1) {
                new HealthCheckOptionsDialog(group, getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()));
            }
        });


        groupNameLabelBox.getChildren().add(customSportsGroup);
        groupNameLabelBox.getChildren().add(healthCheckOptions);
        groupNameLabelBox.setSpacing(8);



        editSportsSort = Utils.getSvgButton("svg_icons/settings.svg", "settings.png", 24, false, "Edit Sports Settings");

        favoriteTeams = Utils.getSvgButton("svg_icons/teams.svg", "teams.png", 24, false, "Select Favorite Teams");

        refreshAED = Utils.getSvgButton("svg_icons/refresh.svg", "refresh.png", 24, false, "Refresh AEDs");


        sportsNamePrefix.setPromptText("Group name prefix");
        sportsNamePrefix.setPrefWidth(150);
        // Padding choices are 0 to 4 digits, default 2.
        sportsNamePadding.getItems().setAll(0, 1, 2, 3, 4);
        sportsNamePadding.setValue(2);
        sportsNamePadding.setPromptText("Digits");
        sportsNamePadding.setPrefWidth(80);
        sportsLogoSet.getItems().add(null);
        ArrayList<CustomSportsLogoCatalog.LogoSet> logoSets = new ArrayList<>(CustomSportsLogoCatalog.all());
        // Sorting with null uses natural ordering, so LogoSet must be Comparable. The null entry
        // added first stays at the top as the "No group logo" choice.
        logoSets.sort(null);
        sportsLogoSet.getItems().addAll(logoSets);
        sportsLogoSet.setPromptText("No group logo");
        sportsLogoSet.setPrefWidth(170);
        sportsLogoTemplate.setPromptText("Custom logo URL (.../{num}.png)");
        sportsLogoTemplate.setPrefWidth(260);
        // Every custom sports field marks the group dirty and refreshes the preview text.
        sportsNamePrefix.textProperty().addListener((observable, oldValue, newValue) -> {
            markGroupChangesPending();
            updateCustomSportsPresentationPreview();
        });
        sportsNamePadding.valueProperty().addListener((observable, oldValue, newValue) -> {
            markGroupChangesPending();
            updateCustomSportsPresentationPreview();
        });
        sportsLogoSet.valueProperty().addListener((observable, oldValue, newValue) -> {
            markGroupChangesPending();
            updateCustomSportsPresentationPreview();
        });
        sportsLogoTemplate.textProperty().addListener((observable, oldValue, newValue) -> {
            markGroupChangesPending();
            updateCustomSportsPresentationPreview();
        });
        overrideAedName.selectedProperty().addListener((observable, oldValue, newValue) -> markGroupChangesPending());
        overrideAedLogo.selectedProperty().addListener((observable, oldValue, newValue) -> markGroupChangesPending());
        excludeLinearChannels.setTooltip(new Tooltip("Keep linear channels in the group, but preserve their original names and logos. Only channels assigned to the DUMMY EPG source receive custom numbering and logos."));
        excludeLinearChannels.selectedProperty().addListener((observable, oldValue, newValue) -> markGroupChangesPending());
        sportsPresentationPreview.setWrapText(true);
        sportsPresentationPreview.setMaxWidth(Double.MAX_VALUE);

        Label customSportsLabel = new Label("Custom sports presentation");
        GridPane customSportsGrid = new GridPane();
        customSportsGrid.setHgap(8);
        customSportsGrid.setVgap(4);
        customSportsGrid.setMaxWidth(Double.MAX_VALUE);
        // Six columns: name label, name, digits label, digits, logo label, logo set. The URL spans
        // columns 1 to 5 and the preview spans all six. Width triples are min, pref, max.
        ColumnConstraints labelColumn = new ColumnConstraints();
        labelColumn.setMinWidth(Region.USE_PREF_SIZE);
        ColumnConstraints nameColumn = new ColumnConstraints(180, 220, 320);
        nameColumn.setHgrow(Priority.SOMETIMES);
        ColumnConstraints digitsLabelColumn = new ColumnConstraints();
        digitsLabelColumn.setMinWidth(Region.USE_PREF_SIZE);
        ColumnConstraints digitsColumn = new ColumnConstraints(70, 78, 90);
        ColumnConstraints logoLabelColumn = new ColumnConstraints();
        logoLabelColumn.setMinWidth(Region.USE_PREF_SIZE);
        ColumnConstraints logoSetColumn = new ColumnConstraints(170, 200, 260);
        logoSetColumn.setHgrow(Priority.SOMETIMES);
        customSportsGrid.getColumnConstraints().addAll(labelColumn, nameColumn, digitsLabelColumn, digitsColumn, logoLabelColumn, logoSetColumn);
        Label nameLabel = new Label("Name:");
        Label digitsLabel = new Label("Digits:");
        Label logoSetLabel = new Label("Logo set:");
        Label logoUrlLabel = new Label("Custom logo URL:");
        sportsNamePrefix.setMaxWidth(Double.MAX_VALUE);
        sportsLogoSet.setMaxWidth(Double.MAX_VALUE);
        sportsLogoTemplate.setMaxWidth(Double.MAX_VALUE);
        customSportsGrid.add(nameLabel, 0, 0);
        customSportsGrid.add(sportsNamePrefix, 1, 0);
        customSportsGrid.add(digitsLabel, 2, 0);
        customSportsGrid.add(sportsNamePadding, 3, 0);
        customSportsGrid.add(logoSetLabel, 4, 0);
        customSportsGrid.add(sportsLogoSet, 5, 0);
        customSportsGrid.add(logoUrlLabel, 0, 1);
        customSportsGrid.add(sportsLogoTemplate, 1, 1, 5, 1);
        GridPane.setHgrow(sportsLogoTemplate, Priority.ALWAYS);
        customSportsGrid.add(overrideAedName, 1, 2, 2, 1);
        customSportsGrid.add(overrideAedLogo, 3, 2, 2, 1);
        customSportsGrid.add(excludeLinearChannels, 1, 3, 5, 1);
        customSportsGrid.add(sportsPresentationPreview, 0, 4, 6, 1);
        GridPane.setHgrow(sportsPresentationPreview, Priority.ALWAYS);

        customSportsPresentationBox.getChildren().setAll(customSportsGrid);
        customSportsPresentationBox.setSpacing(4);
        customSportsPresentationBox.setPadding(new Insets(2, 0, 2, 0));
        customSportsPresentationSection.setGraphic(customSportsLabel);
        customSportsPresentationSection.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        customSportsPresentationSection.setContent(customSportsPresentationBox);
        customSportsPresentationSection.setAnimated(false);
        customSportsPresentationSection.setExpanded(false);
        customSportsPresentationSection.setMaxWidth(Double.MAX_VALUE);
        customSportsPresentationSection.getStyleClass().add("channel-options-collapsible-section");
        updateCustomSportsPresentationPreview();

        HBox topBox = new HBox(groupNameBox);

        // box to hold all the group options
        HBox groupOptionsBox = new HBox(groupOptionsLabel, createHorizontalSpacer(), saveGroupButton, editSportsSort, favoriteTeams, refreshAED);
        groupOptionsBox.setAlignment(Pos.CENTER_LEFT);
        groupOptionsBox.setSpacing(4);



        numOfChannels = new TextFlow();
        linkedGroupInfo = new TextFlow();
        HBox groupBox = new HBox(numOfChannels, createHorizontalSpacer(), linkedGroupInfo);

        // An AUTOEPG event is recorded only for a selected, enabled group whose stored flag
        // differs from the checkbox, so a click that matches the stored value records no event.
        // The values array holds the old value, then the new one.
        autoEpgCheckbox.setOnAction(e -> {
            LayoutGroup group = groupsList.getSelectionModel().getSelectedItem();
            if(group != null && !autoEpgCheckbox.isDisable() && group.isAutoChannelEPG() != autoEpgCheckbox.isSelected()) {
                HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                String[] values = Utils.getArrayValues(group.isAutoChannelEPG() + "", autoEpgCheckbox.isSelected() + "");
                toChange.put(LayoutGroupComponent.AUTOEPG, values);
                // Auto EPG and auto advanced EPG are kept exclusive: if both boxes end up checked,
                // the same event also records AUTOADVANCEDEPG turned off.
                if(autoAdvancedEpgCheckbox.isSelected() && autoEpgCheckbox.isSelected()) {
                    String[] values2 = Utils.getArrayValues(group.isAutoAdvanceEpg() + "", "FALSE");
                    toChange.put(LayoutGroupComponent.AUTOADVANCEDEPG, values2);
                }
                IPTVBoss.getEventHandler().addEvent(new LayoutGroupModifyEvent(group, toChange, getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems())));
            }
        });

        // The presentation fields follow the checkbox at once, even when no event is recorded
        // because the group already had that value.
        customSportsGroup.setOnAction(e -> {
            setCustomSportsPresentationEnabled(customSportsGroup.isSelected());
            LayoutGroup group = groupsList.getSelectionModel().getSelectedItem();
            if(group != null && !customSportsGroup.isDisable() && group.isCustomSportsGroup() != customSportsGroup.isSelected()) {
                HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                String[] values = Utils.getArrayValues(group.isCustomSportsGroup() + "", customSportsGroup.isSelected() + "");
                toChange.put(LayoutGroupComponent.CUSTOMSPORT, values);
                IPTVBoss.getEventHandler().addEvent(new LayoutGroupModifyEvent(group, toChange, getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems())));
            }
        });

        editSportsSort.setOnAction(e -> {
            LayoutGroup group = groupsList.getSelectionModel().getSelectedItem();
            if(group != null && !editSportsSort.isDisable()) {
                new SportsSortOrderDialog(group, getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()));
            }
        });

        // Favourite teams opens only when the group has advanced dummy channels to pick from.
        favoriteTeams.setOnAction(e -> {
            LayoutGroup group = groupsList.getSelectionModel().getSelectedItem();
            if(group != null) {
                List<EpgAdvancedDummyChannel> epgChans = IPTVBoss.getEpgManger().getAdvancedDummyChannels(group);
                if(!epgChans.isEmpty()) {
                    new FavouriteTeamSelector(group, epgChans, getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()));
                }
            }
        });

        // Refresh runs only if this editor can take the AED refresh reservation. An active session
        // or a failed reservation (null handle) shows a "busy" summary with an empty selection and
        // returns, so no background work starts.
        refreshAED.setOnAction(e -> {
            if (AedRefreshCoordinator.hasActiveSession()) {
                showManualAedRefreshSummary(AedRefreshCoordinator.TargetRefreshResult.busy(new AedRefreshCoordinator.TargetSelection(List.of(), 0, 0, 0, 0, 0)));
                return;
            }

            AedRefreshCoordinator.TargetOperationHandle ownership = AedRefreshCoordinator.tryReserveTargetOperation();
            if (ownership == null) {
                showManualAedRefreshSummary(AedRefreshCoordinator.TargetRefreshResult.busy(new AedRefreshCoordinator.TargetSelection(List.of(), 0, 0, 0, 0, 0)));
                return;
            }

            // The result crosses from the runnable to the completion callback through an
            // AtomicReference, because a lambda cannot assign a local and the two callbacks may
            // run on different threads.
            AtomicReference<AedRefreshCoordinator.TargetRefreshResult> result = new AtomicReference<>();
            // Copies the selected groups before handing them to the background runnable, so
            // selection changes made while the refresh runs do not change what is refreshed.
            List<LayoutGroup> selectedGroups = List.copyOf(groupsList.getSelectionModel().getSelectedItems());
            Runnable runnable = () -> result.set(refreshAEDs(selectedGroups, ownership));
            // ProgressWait gets the work, the titles, a completion step that shows the summary, a
            // cancel hook that stops the active session, and a final hook that releases the
            // reservation. Every path that starts the runnable hands ownership back through
            // ownership::close.
            new ProgressWait(null, runnable,
                    "Refreshing AEDs",
                    "Error Refreshing AEDs",
                    () -> finishManualAedRefresh(result.get()),
                    AedRefreshCoordinator::cancelActiveSession,
                    ownership::close);
        });


        // Initial advanced dummy list. It is reloaded when the auto advanced checkbox is clicked.
        advancedDummyChannelComboBox.setItems(FXCollections.observableList(IPTVBoss.getEpgManger().getAdvancedDummyChannels()));

        advancedDummyChannelComboBox.setOnAction(e -> {
            EpgAdvancedDummyChannel dummyChannel = advancedDummyChannelComboBox.getSelectionModel().getSelectedItem();
            if(dummyChannel != null &&  autoAdvancedEpgCheckbox.isSelected()) {
                LayoutGroup group = groupsList.getSelectionModel().getSelectedItem();
                // An EPGID change is recorded only while the group is in auto advanced mode and
                // the chosen dummy's original id differs from the group's current EPG id.
                if(group != null && !advancedDummyChannelComboBox.isDisable() && group.isAutoAdvanceEpg() && !group.getEpgid().equals(dummyChannel.getOriginalId())) {
                    HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                    String[] values = Utils.getArrayValues(group.getEpgid(), dummyChannel.getOriginalId());
                    toChange.put(LayoutGroupComponent.EPGID, values);
                    IPTVBoss.getEventHandler().addEvent(new LayoutGroupModifyEvent(group, toChange, getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems())));
                }
            }
        });


        tvgsource.selectedItemProperty().addListener((observable, oldValue, newValue) -> markChannelChangesPending());
        // A new EPG id both marks the channel dirty and refreshes the programme preview cards.
        tvgid.selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            markChannelChangesPending();
            updateEpgProgrammeCards();
        });

        autoAdvancedEpgCheckbox.setOnAction(e -> {
            // Reloads the advanced dummy list on every click, so dummies created since the editor
            // was built appear in the picker.
            advancedDummyChannelComboBox.setItems(FXCollections.observableList(IPTVBoss.getEpgManger().getAdvancedDummyChannels()));
            LayoutGroup group = groupsList.getSelectionModel().getSelectedItem();
            if(group != null && !autoAdvancedEpgCheckbox.isDisable() && group.isAutoAdvanceEpg() != autoAdvancedEpgCheckbox.isSelected()) {
                HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                String[] values = Utils.getArrayValues(group.isAutoAdvanceEpg() + "", autoAdvancedEpgCheckbox.isSelected() + "");
                toChange.put(LayoutGroupComponent.AUTOADVANCEDEPG, values);
                // Mirror of the auto EPG rule: turning on advanced while auto EPG is checked also
                // records AUTOEPG turned off, in one event.
                if(autoAdvancedEpgCheckbox.isSelected() && autoEpgCheckbox.isSelected()) {
                    String[] values2 = Utils.getArrayValues(group.isAutoChannelEPG() + "", "FALSE");
                    toChange.put(LayoutGroupComponent.AUTOEPG, values2);
                }
                IPTVBoss.getEventHandler().addEvent(new LayoutGroupModifyEvent(group, toChange, getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems())));
            }
        });
        HBox advanceEpgBox = new HBox(autoAdvancedEpgCheckbox, advancedDummyChannelComboBox);
        advanceEpgBox.setSpacing(5);
        advanceEpgBox.setAlignment(Pos.CENTER_LEFT);
        configureStreamPriorityControls();

        VBox groupsInfo = new VBox(topBox, groupPriorityBox, customSportsPresentationSection, createVerticlSpacer(), autoEpgCheckbox, advanceEpgBox, createVerticlSpacer(), groupBox );
        groupsInfo.setSpacing(8);
        HBox groupSection = new HBox(groupsInfo);
        groupSection.setPadding(new Insets(10,10,10,10));
        for(Node child : groupSection.getChildren()) {
            VBox.setMargin(child, new Insets(10,25,10, 25));
        }
        
        VBox channelSection = new VBox(8, sourceNameBox, basicInfoSection, epgMappingSection);
        channelSection.setPadding(new Insets(6));
        channelSection.setMinWidth(0);
        channelSection.setMaxWidth(Double.MAX_VALUE);
        ScrollPane channelOptionsScrollPane = createOptionsScrollPane(channelSection);
        // The EPG grid columns follow the scroll pane's viewport width, not the pane's own width,
        // so a vertical scrollbar is taken into account.
        channelOptionsScrollPane.viewportBoundsProperty().addListener((obs, oldBounds, newBounds) ->
                configureEpgMappingGrid(epgFieldsGrid, sensitivityBox, epgSourceBox, tvgidBox, epgFieldsColumns, newBounds.getWidth()));
        
        
        ScrollPane groupOptionsScrollPane = createOptionsScrollPane(groupSection);

        TitledPane channelOptionsPane = new TitledPane();
        channelOptionsPane.setGraphic(channelOptionsLabelBox);
        channelOptionsPane.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        channelOptionsPane.setContent(channelOptionsScrollPane);
        channelOptionsPane.setExpanded(IPTVBoss.getConfig().isLayoutEditorChannelOptionsExpanded());
        channelOptionsPane.setAnimated(false);
        channelOptionsPane.setMaxWidth(Double.MAX_VALUE);
        channelOptionsPane.setMaxHeight(Double.MAX_VALUE);
        channelOptionsPane.getStyleClass().add("layout-editor-section");

        TitledPane groupOptionsPane = new TitledPane();
        groupOptionsPane.setGraphic(groupOptionsBox);
        groupOptionsPane.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        groupOptionsPane.setContent(groupOptionsScrollPane);
        groupOptionsPane.setExpanded(IPTVBoss.getConfig().isLayoutEditorGroupOptionsExpanded());
        groupOptionsPane.setAnimated(false);
        groupOptionsPane.setMaxWidth(Double.MAX_VALUE);
        groupOptionsPane.setMaxHeight(Double.MAX_VALUE);
        groupOptionsPane.getStyleClass().add("layout-editor-section");

        channelOptionsPane.expandedProperty().addListener((obs, oldValue, newValue) -> {
            IPTVBoss.getConfig().setLayoutEditorChannelOptionsExpanded(newValue);
            // Persists the expanded state and adjusts the pane's minimum height. The same call
            // runs once below for the initial state.
            updateOptionsPaneMinimumHeight(channelOptionsPane, newValue);
        });
        groupOptionsPane.expandedProperty().addListener((obs, oldValue, newValue) -> {
            IPTVBoss.getConfig().setLayoutEditorGroupOptionsExpanded(newValue);
            updateOptionsPaneMinimumHeight(groupOptionsPane, newValue);
        });
        updateOptionsPaneMinimumHeight(channelOptionsPane, channelOptionsPane.isExpanded());
        updateOptionsPaneMinimumHeight(groupOptionsPane, groupOptionsPane.isExpanded());

        VBox rightSide = new VBox(10, channelOptionsPane, groupOptionsPane);
        VBox.setVgrow(channelOptionsPane, Priority.ALWAYS);
        VBox.setVgrow(groupOptionsPane, Priority.ALWAYS);
        rightSide.setFillWidth(true);
        rightSide.setMinHeight(0);
        rightSide.setMaxHeight(Double.MAX_VALUE);

        groupsBox.setPadding(new Insets(10));
        channelsBox.setPadding(new Insets(10));

        // When groups are collapsed the button shows ">" and the groups box is hidden and
        // unmanaged. The toolbar picker replaces it, and the resize gutter is disabled.
        boolean groupsCollapsed = IPTVBoss.getConfig().isLayoutEditorGroupsCollapsed();
        Button collapseGroupsButton = new Button(groupsCollapsed ? ">" : "<");
        collapseGroupsButton.setTooltip(new Tooltip(new TextFormatter()
                .format(groupsCollapsed ? "layoutEditor.expandGroups" : "layoutEditor.collapseGroups")));
        collapseGroupsButton.setMinWidth(24);
        collapseGroupsButton.setMaxWidth(24);
        collapseGroupsButton.setPadding(Insets.EMPTY);
        collapseGroupsButton.setMaxHeight(Double.MAX_VALUE);
        StackPane groupsPanel = new StackPane(groupsBox, collapseGroupsButton);
        groupsPanel.setMaxHeight(Double.MAX_VALUE);
        StackPane.setAlignment(collapseGroupsButton, Pos.CENTER_RIGHT);
        // The right margin of 24 matches the collapse button's fixed width, so the list never sits
        // under the button.
        StackPane.setMargin(groupsBox, new Insets(0, 24, 0, 0));
        groupsBox.setVisible(!groupsCollapsed);
        groupsBox.setManaged(!groupsCollapsed);
        // Saved widths are applied as fixed widths. The gutters change them later and the config
        // stores them.
        expandedGroupsWidth = IPTVBoss.getConfig().getLayoutEditorGroupsWidth();
        channelPaneWidth = IPTVBoss.getConfig().getLayoutEditorChannelsWidth();
        setFixedPaneWidth(groupsPanel, groupsPaneWidth(groupsCollapsed, expandedGroupsWidth));
        setFixedPaneWidth(channelsBox, channelPaneWidth);

        Label collapsedGroupsLabel = new Label(new TextFormatter().format("layoutEditor.groupSelection"));
        HBox collapsedGroupSelector = new HBox(collapsedGroupsLabel, collapsedGroupPicker);
        collapsedGroupSelector.setAlignment(Pos.CENTER_LEFT);
        collapsedGroupSelector.setSpacing(6);
        HBox toolbar = new HBox(selectedListBox, selectedTypeBox, collapsedGroupSelector);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setSpacing(12);
        collapsedGroupPicker.setItemLabelProvider(LayoutGroup::getName);
        collapsedGroupPicker.setSearchPromptText("Filter groups...");
        collapsedGroupSelector.setVisible(groupsCollapsed);
        collapsedGroupSelector.setManaged(groupsCollapsed);
        // Programmatic updates to the picker set syncingCollapsedGroups first, so only user
        // changes re-apply the group selection.
        collapsedGroupPicker.selectedItemsTextProperty().addListener((obs, oldValue, newValue) -> {
            if (!syncingCollapsedGroups) {
                applyCollapsedGroupSelection();
            }
        });

        Region groupsResizeGutter = createResizeGutter();
        Region channelsResizeGutter = createResizeGutter();
        rightSide.setMinWidth(420);
        rightSide.setMaxWidth(Double.MAX_VALUE);
        HBox listColumns = new HBox(groupsPanel, groupsResizeGutter, channelsBox, channelsResizeGutter);
        listColumns.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        VBox.setVgrow(listColumns, Priority.ALWAYS);
        groupsResizeGutter.setDisable(groupsCollapsed);
        collapseGroupsButton.setOnAction(event -> toggleGroupsCollapsed(groupsBox, collapsedGroupSelector, collapseGroupsButton, groupsPanel, groupsResizeGutter));

        VBox listsSide = new VBox(toolbar, listColumns);
        listsSide.setSpacing(10);
        listsSide.setFillWidth(true);
        listsSide.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        HBox editorBody = new HBox(listsSide, rightSide);
        // The list columns keep their fixed widths, and all extra horizontal space goes to the
        // options side, which never drops below 420.
        HBox.setHgrow(listsSide, Priority.NEVER);
        HBox.setHgrow(rightSide, Priority.ALWAYS);
        configureGroupsResizeGutter(groupsResizeGutter, editorBody, groupsPanel, groupsBox);
        configureChannelsResizeGutter(channelsResizeGutter, editorBody, groupsPanel, channelsBox);
        VBox.setVgrow(editorBody, Priority.ALWAYS);
        VBox layout = new VBox(editorBody);
        layout.setSpacing(10);
        layout.setFillWidth(true);
        layout.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        editorBody.setMaxHeight(Double.MAX_VALUE);
        editorPane = new StackPane(layout);
        editorPane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);


        //create the control+z
        KeyCombination cntrlZ = new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN);
        // This is an event filter on the main layout, so Ctrl+Z reaches undo from any focused
        // control before that control handles the key. The event is not consumed, so the focused
        // control still receives it afterwards.
        IPTVBoss.getLayout().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (cntrlZ.match(event)) {
                IPTVBoss.getEventHandler().undo();
            }
        });

        //create the control+y
        KeyCombination cntrlY = new KeyCodeCombination(KeyCode.Y, KeyCombination.CONTROL_DOWN);
        // Same filter pattern as Ctrl+Z; Ctrl+Y maps to redo of the shared event handler.
        IPTVBoss.getLayout().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (cntrlY.match(event)) {
                IPTVBoss.getEventHandler().redo();
            }
        });

        StackPane.setMargin(editorPane, new Insets(10, 10, 10, 10));
        channelsBox.setMinWidth(235);

        //need to have a resize watcher for the search boxes
        stage.widthProperty().addListener((observable, oldValue, newValue) -> {

            // modify the prefWidth with a resize listener
            searchGroupList.setPrefWidth(newValue.doubleValue() * 0.11);
            searchChannelList.setPrefWidth(newValue.doubleValue() * 0.13);
        });

        // Initial population, once every control the updates touch exists.
        updateGroupList();
        updateGroup();
    }

}
