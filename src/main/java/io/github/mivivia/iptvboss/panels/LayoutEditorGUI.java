package io.github.mivivia.iptvboss.panels;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgRealChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceBoss;
import io.github.mivivia.iptvboss.epg.Programme;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.panels.listcells.AutoScrollableListviewThread;
import io.github.mivivia.iptvboss.services.AedRefreshCoordinator;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.services.CustomSportsLogoCatalog;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.utils.ImageDownloader;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.LayoutEditorPreviewSize;
import java.util.Set;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.util.Duration;
import io.github.mivivia.iptvboss.epg.EpgDummyChannel;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupComponent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupModifyEvent;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelComponent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelModifyEvent;
import io.github.mivivia.iptvboss.events.layout.channel.RemoveLayoutChannelEvent;
import io.github.mivivia.iptvboss.events.layout.group.RemoveLayoutGroupEvent;
import io.github.mivivia.iptvboss.panels.dialogs.AedRefreshResultsDialog;
import io.github.mivivia.iptvboss.services.AedRefreshSession;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.utils.LayoutEditorLogoSize;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;
import javafx.geometry.VPos;
import javafx.scene.Parent;
import javafx.stage.Window;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import javafx.scene.control.ListCell;
import org.apache.commons.text.WordUtils;
import io.github.mivivia.iptvboss.panels.listcells.LayoutChannelCell;
import io.github.mivivia.iptvboss.panels.listcells.LayoutGroupCell;
import io.github.mivivia.iptvboss.sources.Source;
import java.util.stream.Collectors;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.panels.dialogs.BatchReplaceGroupName;
import io.github.mivivia.iptvboss.panels.dialogs.BatchReplaceLogo;
import io.github.mivivia.iptvboss.panels.dialogs.BatchReplaceName;
import java.util.LinkedHashSet;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.control.ButtonType;
import javafx.scene.input.DragEvent;
import io.github.mivivia.iptvboss.panels.dialogs.PrefixSuffix;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EpgSearchResults;
import io.github.mivivia.iptvboss.utils.NameSortUtil;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.Predicate;
import org.apache.commons.lang3.Strings;
import io.github.mivivia.iptvboss.layouts.StreamPriority;
import java.util.HashSet;
import java.util.Optional;
import io.github.mivivia.iptvboss.services.regexai.RegexAiChannelNameResolver;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import io.github.mivivia.iptvboss.epg.EpgWriter;
import io.github.mivivia.iptvboss.services.CustomSportsPresentationResolver;
import io.github.mivivia.iptvboss.sources.SourceManager;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import javafx.scene.control.ButtonBar;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.services.AedStateResolver;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;
import javafx.scene.Cursor;
import javafx.collections.transformation.TransformationList;

/**
 * State and controls for the layout editor: layout and type pickers, the groups and channels
 * lists, and the channel and group option panels.
 */
public class LayoutEditorGUI {

	/**
	 * Width the groups pane keeps when collapsed, well below GROUPS_MIN_WIDTH of 220.
	 */
	private static final double COLLAPSED_GROUPS_WIDTH = 20;
	private static final double GROUPS_MIN_WIDTH = 220;
	private static final double CHANNELS_MIN_WIDTH = 235;
	private static final double OPTIONS_MIN_WIDTH = 420;
	private static final double OPTIONS_MIN_BODY_HEIGHT = 120;
	private static final double RESIZE_GUTTER_WIDTH = 6;
	/**
	 * Package-private, so other classes in this package can use the same wrap widths.
	 */
	static final double BASIC_INFO_WRAP_WIDTH = 550;
	static final double EPG_MAPPING_WRAP_WIDTH = 600;

	private final ImageView logo;
	private final VBox logoCard;
	private GridPane basicInfoGrid;
    /**
     * The ListView that displays groups within the layout editor
     */
    private final ListView<LayoutGroup> groupsList;
	private final CheckBox selectGroups;
	private final TextField groupName;
	private final ComboBox<Double> sensitivity;
	private final Button mergeGroupsButton;

    /**
     * ComboBox that allows selection of TVG source id
     */
    private SearchableComboBox<EpgSource> tvgsource;
	private SearchableComboBox<EpgChannel> tvgid;

	private final TextField channelName;
	private final TextField channelNumber;
	private final TextField tvglogo;

	private final ListView<LayoutChannel> channelList = new ListView<>();
	private final CheckBox selectChannels;
	/**
	 * Starts as a non-null, empty, accept-all view, so filtering and reading work before the first
	 * load.
	 */
	private FilteredList<LayoutChannel> filteredChannelList = new FilteredList<>(FXCollections.observableArrayList(), e -> true);
	private ObservableList<LayoutChannel> channelSourceItems = FXCollections.observableArrayList();
	private List<ChannelRowContext> channelRowContexts = new ArrayList<>();
	/**
	 * These start as immutable empty collections. Code must replace them with new instances;
	 * calling put or add on them throws UnsupportedOperationException.
	 */
	private Map<ChannelRowKey, ChannelRowPresentation> channelRowPresentations = Map.of();
	private List<ChannelRowPresentation> channelRowPresentationsInSourceOrder = List.of();
	private Map<LayoutChannel, String> channelSearchNames = Map.of();
	/**
	 * Accepts every channel until a health focus installs a narrower predicate.
	 */
	private java.util.function.Predicate<LayoutChannel> healthChannelFilter = channel -> true;
	private LayoutHealthPresentation.Focus healthFocus = LayoutHealthPresentation.Focus.ALL;
	private boolean healthFocusActive;
	private boolean applyingHealthFocus;
	private boolean channelListUpdateScheduled;
	private long channelListScheduleGeneration;
	private AedResolutionContext channelAedContext;

    /**
     * Invalidated by cancelChannelListLoad before the running task is cancelled.
     */
    private final LatestRequestGate channelLoadGate = new LatestRequestGate();
	/**
	 * A negative progress value makes the indicator indeterminate, since a channel load has no
	 * measurable fraction done.
	 */
	private final ProgressIndicator channelLoadingIndicator = new ProgressIndicator(-1);
	private final StackPane channelLoadingOverlay = new StackPane(channelLoadingIndicator);
    /**
     * Null when no load is running. It is cancelled with cancel(false), so a task already running
     * is not interrupted.
     */
    private Task<ChannelLoadResult> channelLoadTask;

    /**
     * Summaries gathered while the list is loading. They are shown only after loading ends.
     */
    private final List<AedRefreshCoordinator.TargetRefreshResult> pendingAedSummaries =
            new ArrayList<>();

	/**
	 * One channel row in the list. The visible group is the one the row sits under, which can
	 * differ from the effective group and layout it resolves to.
	 */
	private record ChannelRowContext(LayoutGroup visibleGroup, LayoutGroup effectiveGroup,
									 Layout effectiveLayout, LayoutChannel channel, String displayName) {

		/**
		 * Rows built through this constructor carry a null displayName, so readers of displayName
		 * must handle null.
		 */
		ChannelRowContext(LayoutGroup visibleGroup, LayoutGroup effectiveGroup,
						  Layout effectiveLayout, LayoutChannel channel) {
			this(visibleGroup, effectiveGroup, effectiveLayout, channel, null);
		}

		/**
		 * A row counts as linked only when the group it is shown under is a LinkedLayoutGroup,
		 * whatever its effective group is.
		 */
		boolean linked() {
			return visibleGroup instanceof LinkedLayoutGroup;
		}

		/**
		 * The key combines the visible group's layout and group ids with the channel's own layout
		 * and id, so one channel shown under two groups gets two rows. Channel 7 of layout 2 seen
		 * in group 5 of layout 1 and in linked group 9 of layout 3 gives keys (1,5,2,7) and
		 * (3,9,2,7). Both visibleGroup and channel must be non-null, or this throws a
		 * NullPointerException.
		 */
		ChannelRowKey key() {
			return new ChannelRowKey(visibleGroup.getLayoutId(), visibleGroup.getGroupId(),
					channel.getLayoutId(), channel.getId());
		}
	}

	/**
	 * Record equality covers all four ids, so two keys match only when visible layout, visible
	 * group, channel layout and channel id are all equal.
	 */
	public record ChannelRowKey(int visibleLayoutId, int visibleGroupId, int channelLayoutId, int channelId) {
	}

	public record ChannelRowPresentation(String displayName, String channelNumber, String groupPrefix,
										 String textColor, boolean catchupEnabled, String logo) {
	}

	/**
	 * Everything one channel load produces, returned together as the result of channelLoadTask.
	 * The LinkedHashMap keeps presentations in insertion order alongside the source-order list.
	 */
	private record ChannelLoadResult(AedResolutionContext context, ArrayList<LayoutChannel> channels,
									 ArrayList<ChannelRowContext> rowContexts,
									 LinkedHashMap<ChannelRowKey, ChannelRowPresentation> presentations,
									 ArrayList<ChannelRowPresentation> presentationsInSourceOrder) {
	}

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

	private AutoScrollableListviewThread autoScrollThread = null;
	private final Label logoState = new Label();
	private long logoLoadSequence;
	private boolean cancelEpgMultSearch;
    /**
     * Placeholder source with id -200, added to the source list and chosen when a channel has no
     * usable EPG.
     */
    private final EpgSource blank = new EpgSourceBoss(-200, "NO EPG", "NOEPG", new ArrayList<EpgComponent>(), new ArrayList<EpgComponent>(), new ArrayList<EpgComponent>(), 0, "", 0.0, "#0000FF", "#00FFFF", -1,  new ArrayList<String>(), "", false, "", 0, false);
	/**
	 * Placeholder source for channel-name dummy EPG. Both placeholders are final, so each one
	 * keeps one identity for the life of this editor.
	 */
	private final EpgSource timedDummy = new EpgSourceBoss(-300, "CHANNEL NAME DUMMY", "CHANNELNAMEDUMMY", new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 0,
			"", 0.0, "#0000FF", "#00FFFF", -1, new ArrayList<>(), "", false, "", 0, false);
	EpgRealChannel blankChan = new EpgRealChannel();
    @SuppressWarnings("CanBeFinal")

    private boolean mulitEditEnabled = false;
	private ImageDownloader imageDownloader = new ImageDownloader();

    @SuppressWarnings("FieldCanBeLocal")
    private final ComboBox<String> autoUpdateLogoSource;

	private final ComboBox<Layout> selectedLayout = new ComboBox<>();
	private final ComboBox<Category.Type> types;
	private final MultiSelectComboBox<LayoutGroup> collapsedGroupPicker = new MultiSelectComboBox<>(260.0);
    /**
     * While true, picker text changes are treated as programmatic and applyCollapsedGroupSelection
     * is skipped.
     */
    private boolean syncingCollapsedGroups = false;

	private PauseTransition logoTimeout;
	private double expandedGroupsWidth;
	private double channelPaneWidth;

	private ArrayList<LayoutChannel> channelClipboard;
	private boolean isCut;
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
    private final Button autoEpgButton = Utils.getSvgButton("svg_icons/auto_epg_search.svg", "auto_search.png", 24,
            false, new TextFormatter().format("layoutEditor.auto"));
    private final Button saveChannelButton = Utils.getSvgButton("svg_icons/save.svg", "save.png", 24,
            false, new TextFormatter().format("layoutEditor.saveChannel"));
    private final Button openStreamButton = Utils.getSvgButton("svg_icons/open_stream.svg", "play_stream.png", 24,
            false, new TextFormatter().format("layoutEditor.openStream"));

	private final Button openEpgButton = Utils.getSvgButton("svg_icons/open_epg.svg", "open_epg.png", 24, false, new TextFormatter().format("layoutEditor.openEpg"));
	private final CheckBox ignoreNameChanges = new CheckBox(new TextFormatter().format("layoutEditor.ignoreName"));
	private final ComboBox<LayoutChannelNameMode> layoutChannelNameMode = new ComboBox<>();
	private final CheckBox ignoreCustomPresentation = new CheckBox("Ignore Custom Presentation");
	private final CheckBox staleEventName = new CheckBox(new TextFormatter().format("layoutEditor.markStale"));
	private final CheckBox autoUpdateLogo = new CheckBox(new TextFormatter().format("layoutEditor.autoUpdateLogo"));
	private final CheckBox enabled = new CheckBox(new TextFormatter().format("layoutEditor.enabledChannel"));

	private final Label groupOptionsLabel = new Label(new TextFormatter().format("layoutEditor.groupOptions"));
	private final Label groupNameLabel = new Label(new TextFormatter().format("layoutEditor.groupName"));
    private final Button saveGroupButton = Utils.getSvgButton("svg_icons/save.svg", "save.png", 24, false, new TextFormatter().format("layoutEditor.saveGroup"));
	private final Button healthCheckOptions = new Button(new TextFormatter().format("layoutEditor.healthCheckOptions"));

	private final CheckBox autoEpgCheckbox = new CheckBox(new TextFormatter().format("layoutEditor.autoDummyEpg"));
	private final CheckBox autoAdvancedEpgCheckbox = new CheckBox(new TextFormatter().format("layoutEditor.autoAdvancedEpg"));
	private final ComboBox<EpgAdvancedDummyChannel> advancedDummyChannelComboBox = new ComboBox<>();
    /**
     * Re-entry guard for Ctrl+Up/Down moves. A press arriving while a move is still running is
     * consumed instead of starting a second move.
     */
    private boolean isMovingChannel = false;
	private boolean unsavedGroupChanges;
	private boolean unsavedChannelChanges;
    /**
     * While true, the checkbox handler returns without emitting events.
     */
    private boolean updatingEditorFields;
	private final ComboBox<String> channelStreamPriority = new ComboBox<>();
	private final ComboBox<String> groupStreamPriority = new ComboBox<>();
	private final Label channelPriorityResolved = new Label();
	private final Label groupPriorityResolved = new Label();
    private final HBox channelPriorityBox = new HBox(8.0,
            new Label("Stream Priority"), channelStreamPriority, channelPriorityResolved);
    private final HBox groupPriorityBox = new HBox(8.0,
            new Label("Stream Priority"), groupStreamPriority, groupPriorityResolved);
    /**
     * Set when the user changes a priority control; priority is saved only while this flag is
     * true.
     */
    private boolean channelPriorityChanged;
	private boolean groupPriorityChanged;
    /**
     * True when the selected universal channels' sources disagree on ignoring name changes.
     */
    private boolean ignoreNameChangesMixedState;

    /**
     * Set while a saved selection is being put back, so the selection listeners ignore those
     * changes.
     */
    private boolean restoringEditorSelection;
	/**
	 * Platform::runLater is passed in, which queues work to run later on the JavaFX application
	 * thread.
	 */
	private final EditorNavigation editorNavigation = new EditorNavigation(Platform::runLater);
	/**
	 * Both accepted selections start empty rather than null.
	 */
	private List<LayoutGroup> acceptedGroupSelection = new ArrayList<>();
	private List<LayoutChannel> acceptedChannelSelection = new ArrayList<>();

	private final CheckBox customSportsGroup;
	private final Button editSportsSort;
	private final Button favoriteTeams;
	private final Button refreshAED;
	private final javafx.scene.control.TextField sportsNamePrefix = new javafx.scene.control.TextField();
	private final javafx.scene.control.ComboBox<Integer> sportsNamePadding = new javafx.scene.control.ComboBox<>();
	private final javafx.scene.control.ComboBox<CustomSportsLogoCatalog.LogoSet> sportsLogoSet = new javafx.scene.control.ComboBox<>();
	private final javafx.scene.control.TextField sportsLogoTemplate = new javafx.scene.control.TextField();
	private final CheckBox overrideAedName = new CheckBox("Override AED name");
	private final CheckBox overrideAedLogo = new CheckBox("Override AED logo");
	private final CheckBox excludeLinearChannels = new CheckBox("Exclude linear channels from custom presentation");
	private final Label sportsPresentationPreview = new Label();
	private final VBox customSportsPresentationBox = new VBox();
	private final TitledPane customSportsPresentationSection = new TitledPane();
    private final VBox epgProgrammeCards = new VBox(6.0);
	private final VBox inlineFullPreview = new VBox();
	private final EpgPreviewLoadControl epgPreviewLoadControl = new EpgPreviewLoadControl();
	private final ProgrammeCard previousProgrammeCard = new ProgrammeCard();
	private final ProgrammeCard currentProgrammeCard = new ProgrammeCard();
	private final ProgrammeCard nextProgrammeCard = new ProgrammeCard();
	private boolean fullPreviewOverlaysEnabled;
	private boolean inlineFullPreviewEnabled;
	private ProgrammeCard selectedProgrammeCard;
	/**
	 * A Timeline runs a single cycle by default. This refreshes every minute only if its cycle
	 * count is raised before it is played.
	 */
	private final javafx.animation.Timeline epgProgrammeRefreshTimer = new javafx.animation.Timeline(
			new javafx.animation.KeyFrame(javafx.util.Duration.minutes(1), event -> updateEpgProgrammeCards()));

	/**
	 * Atomic, so the sequence can be read and bumped from any thread without extra locking.
	 */
	private final java.util.concurrent.atomic.AtomicLong epgProgrammeLoadSequence = new java.util.concurrent.atomic.AtomicLong();

	/**
	 * Exactly one of three states: failure when failureReason is set, empty when it is not and
	 * there are no programmes, otherwise success. The factories keep these states apart. Through
	 * the canonical constructor, a null programmes list with no failure makes isEmpty throw.
	 */
	public record ProgrammePreviewResult(List<Programme> programmes, String emptyReason, String failureReason) {
		public boolean isFailure() {
			return failureReason != null;
		}
		/**
		 * A failure also has an empty programme list, but it is never reported as empty.
		 */
		public boolean isEmpty() {
			return !isFailure() && programmes.isEmpty();
		}
		static ProgrammePreviewResult success(List<Programme> programmes) {
			// List.copyOf gives an unmodifiable list and throws on a null list or null elements,
			// so callers cannot change the result afterwards.
			return new ProgrammePreviewResult(List.copyOf(programmes), null, null);
		}
		static ProgrammePreviewResult empty(String reason) {
			return new ProgrammePreviewResult(List.of(), reason, null);
		}
		static ProgrammePreviewResult failure(String reason) {
			return new ProgrammePreviewResult(List.of(), null, reason);
		}
	}

    public double getSensitivity() {
        // Falls back to 0.8 when no sensitivity box exists.
        if (sensitivity == null) {
            return 0.8D;
        }
        return sensitivity.getValue();
    }

    /**
     * Identifies the layout, groups, search text, channel rows and anchor index, so the view can
     * be put back after a batch event.
     */
    public record ViewState(int layoutId, List<GroupViewKey> groups, String searchText, List<ChannelRowKey> channels, int channelAnchorIndex) {}

    public record GroupViewKey(int layoutId, int groupId) {

    }

    private record ChannelLoadRequest(long generation, ArrayList<LayoutGroup> selectedGroups,
                                      ArrayList<PendingGroup> pendingGroups,
                                      LinkedHashMap<LayoutChannel, Channel> resolvedChannels,
                                      Set<ChannelRowKey> selectedRows, String searchText, Runnable afterApply) {
    }

    private record PendingGroup(LayoutGroup visibleGroup, LayoutGroup effectiveGroup, Layout effectiveLayout,
                                ArrayList<LayoutChannel> channels) {
    }

    private final class ProgrammeCard {

        private final VBox node;
        private final HBox inlinePreview;
        private final Label time = new Label();
        private final Label programmeTitle = new Label();
        private final ImageView tooltipIcon = new ImageView();
        private final Label tooltipIconState = new Label();
        private final Label tooltipTitle = new Label();
        private final Label tooltipTime = new Label();
        private final Label tooltipDescription = new Label();
        private final ImageView inlineIcon = new ImageView();
        private final Label inlineIconState = new Label();
        private final Label inlineTitle = new Label();
        private final Label inlineTime = new Label();
        private final Label inlineDescription = new Label();
        private final Popup tooltip = new Popup();
        private final PauseTransition tooltipShowTimer = new PauseTransition(Duration.millis(500));
        private final PauseTransition tooltipHideTimer = new PauseTransition(Duration.seconds(30));
        private HBox tooltipContent;
        private VBox tooltipDetails;
        private VBox inlineDetails;
        private StackPane tooltipIconPane;
        private StackPane inlineIconPane;
        private ImageDownloader iconDownloader;
        private volatile long iconLoadSequence;
        private MouseEvent pendingTooltipShowEvent;
        private boolean hasProgramme;

        private ProgrammeCard() {
            time.getStyleClass().add("epg-programme-card-time");
            programmeTitle.getStyleClass().add("epg-programme-card-title");
            programmeTitle.setWrapText(true);
            programmeTitle.setMaxWidth(Double.MAX_VALUE);
            node = new VBox(4, time, programmeTitle);
            node.getStyleClass().add("epg-programme-card");
            // A minimum and preferred width of 0 keep long titles from widening the card; the
            // container decides the width and the title wraps.
            node.setMinWidth(0);
            node.setPrefWidth(0);
            node.setMaxWidth(Double.MAX_VALUE);
            configureTooltip();
            inlinePreview = configureInlinePreview();
            // applyPreviewSize reads tooltipContent, tooltipDetails, inlinePreview and
            // inlineDetails, so it must run after both configure calls have built them.
            clear();
            applyPreviewSize(IPTVBoss.getConfig().getLayoutEditorFullPreviewSize());
        }

        private void clear() {
            // Bumping the sequence makes any icon download still in flight fail its check in
            // loadIcon, so a late image never lands on a card that has been cleared or reused.
            iconLoadSequence++;
            // The downloader is cancelled and set to null so that a late result also fails the
            // identity check against iconDownloader.
            if (iconDownloader != null) {
                iconDownloader.cancelDownload();
                iconDownloader = null;
            }
            time.setText("");
            programmeTitle.setText(new TextFormatter().format("layoutEditor.programmeUnavailable"));
            tooltipTitle.setText("");
            tooltipTime.setText("");
            tooltipDescription.setText("");
            tooltipIcon.setImage(null);
            tooltipIconState.setText(new TextFormatter().format("epgBrowser.noProgrammeIcon"));
            inlineTitle.setText("");
            inlineTime.setText("");
            inlineDescription.setText("");
            inlineIcon.setImage(null);
            inlineIconState.setText(new TextFormatter().format("epgBrowser.noProgrammeIcon"));
            hasProgramme = false;
            pendingTooltipShowEvent = null;
            tooltipHideTimer.stop();
            hideTooltip();
        }

        private void configureTooltip() {
            // Auto-fix is off so JavaFX does not move the popup away from the manually computed
            // centre. Auto-hide is off because closing is handled by the hide timer, mouse exit
            // and Escape.
            tooltip.setAutoFix(false);
            tooltip.setAutoHide(false);
            tooltip.setHideOnEscape(true);

            tooltipIcon.setFitWidth(LayoutEditorPreviewSize.MEDIUM.width());
            tooltipIcon.setFitHeight(LayoutEditorPreviewSize.MEDIUM.height());
            tooltipIcon.setPreserveRatio(true);
            tooltipIconState.setWrapText(true);
            tooltipIconState.setMaxWidth(LayoutEditorPreviewSize.MEDIUM.width());
            tooltipIconState.setAlignment(Pos.CENTER);
            tooltipIconPane = new StackPane(tooltipIcon, tooltipIconState);
            tooltipIconPane.setMinSize(LayoutEditorPreviewSize.MEDIUM.width(), LayoutEditorPreviewSize.MEDIUM.height());
            tooltipIconPane.setPrefSize(LayoutEditorPreviewSize.MEDIUM.width(), LayoutEditorPreviewSize.MEDIUM.height());
            tooltipIconPane.setMaxSize(LayoutEditorPreviewSize.MEDIUM.width(), LayoutEditorPreviewSize.MEDIUM.height());

            tooltipTitle.getStyleClass().add("epg-programme-tooltip-title");
            tooltipTime.getStyleClass().add("epg-programme-tooltip-time");
            tooltipDescription.getStyleClass().add("epg-programme-tooltip-description");
            tooltipDescription.setWrapText(true);
            tooltipDescription.setMaxWidth(580);
            tooltipDetails = new VBox(4, tooltipTitle, tooltipTime, tooltipDescription);
            tooltipDetails.setMaxWidth(580);

            tooltipContent = new HBox(10, tooltipIconPane, tooltipDetails);
            tooltipContent.setAlignment(Pos.TOP_LEFT);
            tooltipContent.setPrefWidth(940);
            tooltipContent.getStyleClass().add("epg-programme-tooltip");
            tooltip.getContent().setAll(tooltipContent);

            tooltipShowTimer.setOnFinished(event -> {
                // All conditions are checked again when the 500 ms delay ends, since the
                // programme, the mode or the hover state may have changed meanwhile. The stored
                // event is consumed so it is shown only once.
                if (hasProgramme && isFullPreviewOverlayEnabled() && !isInlineFullPreviewEnabled() && node.isHover() && pendingTooltipShowEvent != null) {
                    MouseEvent showEvent = pendingTooltipShowEvent;
                    pendingTooltipShowEvent = null;
                    showTooltipCentered(showEvent);
                    // A shown tooltip closes by itself after 30 seconds.
                    tooltipHideTimer.playFromStart();
                }
            });
            tooltipHideTimer.setOnFinished(event -> tooltip.hide());
            // Leaving the tooltip itself always closes it.
            tooltipContent.setOnMouseExited(event -> hideTooltip());
            // The hover tooltip is armed only for a card with a programme while the overlay
            // preview is enabled.
            node.setOnMouseEntered(event -> {
                if (hasProgramme && isFullPreviewOverlayEnabled()) {
                    pendingTooltipShowEvent = event;
                    tooltipShowTimer.playFromStart();
                }
            });
            // The inline preview is chosen only by a primary click, and only when the card holds a
            // programme.
            node.setOnMouseClicked(event -> {
                if (event.getButton() == MouseButton.PRIMARY && hasProgramme && isInlineFullPreviewEnabled()) {
                    selectInlineFullPreview(this);
                }
            });
            node.setOnMouseExited(event -> {
                tooltipShowTimer.stop();
                pendingTooltipShowEvent = null;
                // The check is deferred a pulse and uses the exit coordinates, so moving the
                // pointer from the card onto the tooltip keeps it open.
                Platform.runLater(() -> {
                    if (!isPointInsideTooltip(event.getScreenX(), event.getScreenY())) {
                        hideTooltip();
                    }
                });
            });
        }

        private HBox configureInlinePreview() {
            inlineIcon.setFitWidth(LayoutEditorPreviewSize.MEDIUM.width());
            inlineIcon.setFitHeight(LayoutEditorPreviewSize.MEDIUM.height());
            inlineIcon.setPreserveRatio(true);
            inlineIconState.setWrapText(true);
            inlineIconState.setMaxWidth(LayoutEditorPreviewSize.MEDIUM.width());
            inlineIconState.setAlignment(Pos.CENTER);
            inlineIconPane = new StackPane(inlineIcon, inlineIconState);
            inlineIconPane.setMinSize(LayoutEditorPreviewSize.MEDIUM.width(), LayoutEditorPreviewSize.MEDIUM.height());
            inlineIconPane.setPrefSize(LayoutEditorPreviewSize.MEDIUM.width(), LayoutEditorPreviewSize.MEDIUM.height());
            inlineIconPane.setMaxSize(LayoutEditorPreviewSize.MEDIUM.width(), LayoutEditorPreviewSize.MEDIUM.height());
            inlineTitle.getStyleClass().add("epg-programme-tooltip-title");
            inlineTime.getStyleClass().add("epg-programme-tooltip-time");
            inlineDescription.getStyleClass().add("epg-programme-tooltip-description");
            inlineDescription.setWrapText(true);
            inlineDescription.setMaxWidth(580);
            inlineDetails = new VBox(4, inlineTitle, inlineTime, inlineDescription);
            inlineDetails.setMaxWidth(580);
            HBox content = new HBox(10, inlineIconPane, inlineDetails);
            content.setAlignment(Pos.TOP_LEFT);
            content.setMaxWidth(Double.MAX_VALUE);
            content.getStyleClass().addAll("epg-programme-tooltip", "epg-programme-inline-preview");
            return content;
        }

        private boolean isPointInsideTooltip(double screenX, double screenY) {
            // Bounds are inclusive; this is always false while the tooltip is not showing.
            return tooltip.isShowing() && screenX >= tooltip.getX() && screenX <= tooltip.getX() + tooltip.getWidth()
                    && screenY >= tooltip.getY() && screenY <= tooltip.getY() + tooltip.getHeight();
        }

        /**
         * Stops both timers and drops the pending event so that a queued show cannot reopen the
         * tooltip after it was hidden.
         */
        private void hideTooltip() {
            tooltipShowTimer.stop();
            pendingTooltipShowEvent = null;
            tooltipHideTimer.stop();
            tooltip.hide();
        }

        private boolean hasProgramme() {
            return hasProgramme;
        }

        private void setSelected(boolean selected) {
            if (selected) {
                // The check keeps the selected class from being added twice.
                if (!node.getStyleClass().contains("epg-programme-card-selected")) {
                    node.getStyleClass().add("epg-programme-card-selected");
                }
            } else {
                node.getStyleClass().remove("epg-programme-card-selected");
            }
        }

        private Node inlinePreviewNode() {
            return inlinePreview;
        }

        private void applyPreviewSize(LayoutEditorPreviewSize size) {
            // A null size falls back to MEDIUM.
            LayoutEditorPreviewSize effectiveSize = size == null ? LayoutEditorPreviewSize.MEDIUM : size;
            applyPreviewSize(effectiveSize, tooltipIcon, tooltipIconState, tooltipIconPane);
            applyPreviewSize(effectiveSize, inlineIcon, inlineIconState, inlineIconPane);
            String sizeStyle = switch (effectiveSize) {
                case SMALL -> "epg-programme-preview-small";
                case MEDIUM -> "epg-programme-preview-medium";
                case LARGE -> "epg-programme-preview-large";
            };
            // All three size classes are removed before one is added, so exactly one size class
            // applies at a time.
            tooltip.getContent().forEach(content -> {
                content.getStyleClass().removeAll("epg-programme-preview-small", "epg-programme-preview-medium",
                        "epg-programme-preview-large");
                content.getStyleClass().add(sizeStyle);
            });
            inlinePreview.getStyleClass().removeAll("epg-programme-preview-small", "epg-programme-preview-medium",
                    "epg-programme-preview-large");
            inlinePreview.getStyleClass().add(sizeStyle);
            // Widths scale with the preview width relative to MEDIUM. For example, a size twice as
            // wide as MEDIUM gives 1880 for the content and 1160 for the details and description.
            double scale = effectiveSize.width() / LayoutEditorPreviewSize.MEDIUM.width();
            tooltipContent.setPrefWidth(940 * scale);
            tooltipDetails.setMaxWidth(580 * scale);
            tooltipDescription.setMaxWidth(580 * scale);
            inlinePreview.setPrefWidth(940 * scale);
            inlinePreview.setMaxWidth(940 * scale);
            inlineDetails.setMaxWidth(580 * scale);
            inlineDescription.setMaxWidth(580 * scale);
        }

        private void applyPreviewSize(LayoutEditorPreviewSize size, ImageView icon, Label iconState,
                StackPane iconPane) {
            double width = size.width();
            double height = size.height();
            icon.setFitWidth(width);
            icon.setFitHeight(height);
            iconState.setMaxWidth(width);
            iconPane.setMinSize(width, height);
            iconPane.setPrefSize(width, height);
            iconPane.setMaxSize(width, height);
        }

        /**
         * The popup has no size until it is shown, so it is first opened at the screen's top-left
         * corner. On the next pulse it is measured and reopened centred on the screen under the
         * pointer.
         */
        private void showTooltipCentered(MouseEvent event) {
            // Uses the screen containing the pointer position, falling back to the primary screen
            // when none matches.
            Rectangle2D bounds = Screen.getScreensForRectangle(event.getScreenX(), event.getScreenY(), 1, 1).stream()
                    .findFirst().orElse(Screen.getPrimary()).getVisualBounds();
            tooltip.show(node, bounds.getMinX(), bounds.getMinY());
            Platform.runLater(() -> {
                // The tooltip may have been hidden between the two pulses; in that case it must
                // not be reopened.
                if (!tooltip.isShowing()) {
                    return;
                }
                double centeredX = bounds.getMinX() + ((bounds.getWidth() - tooltip.getWidth()) / 2.0);
                double centeredY = bounds.getMinY() + ((bounds.getHeight() - tooltip.getHeight()) / 2.0);
                tooltip.hide();
                tooltip.show(node, centeredX, centeredY);
            });
        }

        /**
         * Clearing first means a null programme leaves the card in its "programme unavailable"
         * state with no icon load started.
         */
        private void show(Programme programme, String displayTime, String tooltipDisplayTime) {
            clear();
            if (programme == null) {
                return;
            }
            time.setText(displayTime);
            programmeTitle.setText(Utils.decodeBase64(programme.getTitle()));
            tooltipTitle.setText(Utils.decodeBase64(programme.getTitle()));
            tooltipTime.setText(tooltipDisplayTime);
            String description = Utils.decodeBase64(programme.getDescription());
            // A null or blank description is replaced by the "no description" text in both
            // previews.
            String previewDescription = description == null || description.isBlank()
                    ? new TextFormatter().format("epgBrowser.noDescription")
                    : description;
            tooltipDescription.setText(previewDescription);
            // The inline preview mirrors the tooltip's title and time.
            inlineTitle.setText(tooltipTitle.getText());
            inlineTime.setText(tooltipTime.getText());
            inlineDescription.setText(previewDescription);
            hasProgramme = true;
            loadIcon(programme.getIcon());
        }

        private void loadIcon(String url) {
            // The sequence is bumped before the blank-URL check, so even a show without an icon
            // invalidates older loads; in that case the card keeps the "no icon" text set by
            // clear().
            long sequence = ++iconLoadSequence;
            if (url == null || url.isBlank()) {
                return;
            }
            ImageDownloader downloader = new ImageDownloader();
            iconDownloader = downloader;
            // Downloading runs off the FX thread, and all node updates go back through
            // Platform.runLater. The thread is a daemon so a pending download never keeps the JVM
            // alive.
            Thread thread = new Thread(() -> {
                Image image = downloader.downloadImage(url);
                Platform.runLater(() -> {
                    // Drop results of a load that has since been superseded or cleared
                    if (sequence != iconLoadSequence || iconDownloader != downloader) {
                        return;
                    }
                    // A null image means the download produced nothing, so the "no icon" text is
                    // shown again rather than an empty pane.
                    if (image == null) {
                        tooltipIconState.setText(new TextFormatter().format("epgBrowser.noProgrammeIcon"));
                        inlineIconState.setText(new TextFormatter().format("epgBrowser.noProgrammeIcon"));
                    } else {
                        tooltipIcon.setImage(image);
                        tooltipIconState.setText("");
                        inlineIcon.setImage(image);
                        inlineIconState.setText("");
                    }
                });
            }, "layout-editor-programme-tooltip-icon");
            thread.setDaemon(true);
            thread.start();
        }
    }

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

        // repeat the refresh timer indefinitely
        epgProgrammeRefreshTimer.setCycleCount(Animation.INDEFINITE);
        // Programme selection is reset before the card and full preview settings from config are
        // applied.
        resetProgrammeSelection();
        applyLayoutEditorEpgProgrammeCards(IPTVBoss.getConfig().isShowLayoutEditorEpgProgrammeCards());
        applyLayoutEditorFullPreviewSettings(IPTVBoss.getConfig().isLayoutEditorFullPreviewOverlays(),
                IPTVBoss.getConfig().isLayoutEditorInlineFullPreview(),
                IPTVBoss.getConfig().getLayoutEditorFullPreviewSize());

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

    private void configureBasicInfoGrid(GridPane grid, Node fields, Node logoPreview, boolean[] stackedState, double width) {
        boolean stacked = isBasicInfoStacked(width);
        // The one-element array carries the last layout between calls, so resizes that stay on the
        // same side of the breakpoint skip the rebuild. An empty grid always forces the first
        // build.
        if (stackedState[0] == stacked && !grid.getChildren().isEmpty()) {
            return;
        }
        stackedState[0] = stacked;

        grid.getChildren().clear();
        grid.getColumnConstraints().clear();

        ColumnConstraints fieldColumn = new ColumnConstraints();
        fieldColumn.setMinWidth(0);
        fieldColumn.setHgrow(Priority.ALWAYS);
        // Side by side, the fields take 65% and the logo column 35%. Stacked, the single column
        // takes 100%.
        fieldColumn.setPercentWidth(stacked ? 100 : 65);
        grid.getColumnConstraints().add(fieldColumn);

        if (!stacked) {
            ColumnConstraints logoColumn = new ColumnConstraints();
            logoColumn.setMinWidth(0);
            logoColumn.setHgrow(Priority.ALWAYS);
            logoColumn.setPercentWidth(35);
            grid.getColumnConstraints().add(logoColumn);
        }

        grid.add(fields, 0, 0);
        // When stacked, the logo moves under the fields (column 0, row 1) instead of beside them
        // (column 1, row 0).
        grid.add(logoPreview, stacked ? 0 : 1, stacked ? 1 : 0);
        GridPane.setHgrow(fields, Priority.ALWAYS);
        GridPane.setHgrow(logoPreview, Priority.ALWAYS);
        GridPane.setFillWidth(fields, true);
        GridPane.setFillWidth(logoPreview, true);
        GridPane.setValignment(logoPreview, VPos.TOP);
        requestLayoutHierarchy(grid);
        // Layout is requested again on a later FX pulse. Ancestors measured in the current pass
        // then lay out once more with the new column setup.
        Platform.runLater(() -> requestLayoutHierarchy(grid));
    }

    /**
     * Marks every ancestor up to the scene root as needing layout, not just the grid.
     */
    private void requestLayoutHierarchy(Parent node) {
        Parent current = node;
        while (current != null) {
            current.requestLayout();
            current = current.getParent();
        }
    }

    static boolean isBasicInfoStacked(double width) {
        // A NaN or infinite width, as before the first layout, counts as stacked, as does anything
        // under 550.
        return !Double.isFinite(width) || width < 550;
    }

    public void applyLayoutEditorLogoSize(LayoutEditorLogoSize size) {
        // Called from any thread, but node sizes are changed only on the FX thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> applyLayoutEditorLogoSize(size));
            return;
        }
        setLogoPreviewSize(size);
    }

    private void setLogoPreviewSize(LayoutEditorLogoSize size) {
        // A null size falls back to LARGE.
        LayoutEditorLogoSize effectiveSize = size == null ? LayoutEditorLogoSize.LARGE : size;
        logoCard.setPrefSize(effectiveSize.width(), effectiveSize.height());
        logoCard.setMaxSize(effectiveSize.width(), effectiveSize.height());
        // The image is 20 px shorter than the card, clamped at 0. A 120 px card gives a 100 px fit
        // height.
        logo.setFitHeight(Math.max(0, effectiveSize.height() - 20.0));
        logoCard.requestLayout();
    }

    private void configureEpgMappingGrid(GridPane grid, Node sensitivity, Node epgSource, Node epgId, int[] columnState, double width) {
        int columns = epgMappingColumnCount(width);
        // Same early exit as the basic info grid: the layout is rebuilt only when the column count
        // changes or the grid is empty.
        if (columnState[0] == columns && !grid.getChildren().isEmpty()) {
            return;
        }
        columnState[0] = columns;

        grid.getChildren().clear();
        grid.getColumnConstraints().clear();
        for (int column = 0; column < columns; column++) {
            ColumnConstraints constraint = new ColumnConstraints();
            constraint.setMinWidth(0);
            constraint.setHgrow(Priority.ALWAYS);
            // Three columns split 12/44/44, giving the narrow sensitivity field the least room.
            // Two columns split 50/50 and one column takes 100.
            if (columns == 3 && column == 0) {
                constraint.setPercentWidth(12);
            } else if (columns == 3) {
                constraint.setPercentWidth(44);
            } else {
                constraint.setPercentWidth(100.0 / columns);
            }
            grid.getColumnConstraints().add(constraint);
        }

        Node[] fields = new Node[] { sensitivity, epgSource, epgId };
        for (int index = 0; index < fields.length; index++) {
            // Fields fill row by row. With two columns, sensitivity is at (0,0), the EPG source at
            // (1,0) and the EPG id wraps to (0,1).
            int row = index / columns;
            int column = index % columns;
            Node field = fields[index];
            grid.add(field, column, row);
            GridPane.setHgrow(field, Priority.ALWAYS);
            GridPane.setFillWidth(field, true);
        }
    }

    static int epgMappingColumnCount(double width) {
        // Under 600, or not finite, gives 1 column. From 600 to under 900 gives 2, and 900 or more
        // gives 3.
        if (!Double.isFinite(width) || width < 600) {
            return 1;
        }
        if (width < 900) {
            return 2;
        }
        return 3;
    }

    static boolean isEpgMappingStacked(double width) {
        return epgMappingColumnCount(width) == 1;
    }

    private ScrollPane createOptionsScrollPane(Node content) {
        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(false);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setPannable(true);
        // A zero minimum lets the scroll pane shrink inside its parent and scroll instead of
        // forcing the content's height.
        scrollPane.setMinHeight(0);
        if (content instanceof Region region) {
            // Unbounded max width lets fitToWidth stretch the content to the viewport.
            region.setMaxWidth(Double.MAX_VALUE);
        }
        return scrollPane;
    }

    private void updateOptionsPaneMinimumHeight(TitledPane pane, boolean expanded) {
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so a collapsed pane's minimum equals its
        // preferred height. An expanded one keeps at least 120 px.
        pane.setMinHeight(expanded ? 120 : Double.NEGATIVE_INFINITY);
    }

    public void refreshAED(LayoutGroup group) {
        refreshAEDs(List.of(group));
    }

    public AedRefreshCoordinator.TargetRefreshResult refreshAEDs(Collection<LayoutGroup> groups) {
        return refreshAEDs(groups, null);
    }

    private AedRefreshCoordinator.TargetRefreshResult refreshAEDs(
            Collection<LayoutGroup> groups,
            AedRefreshCoordinator.TargetOperationHandle ownership
    ) {
        // Any runtime failure while selecting or refreshing yields a failed result with an empty
        // selection and zero counts, not an exception. A handle passed in is closed on that path
        // so it does not stay open.
        try {
            return refreshAedSelection(
                    AedRefreshCoordinator.selectLayoutTargets(groups),
                    "layout editor AED refresh",
                    ownership
            );
        } catch (RuntimeException ex) {
            if (ownership != null) {
                ownership.close();
            }
            return AedRefreshCoordinator.TargetRefreshResult.failed(
                    new AedRefreshCoordinator.TargetSelection(java.util.List.of(), 0, 0, 0, 0, 0),
                    0,
                    0,
                    0
            );
        }
    }

    public AedRefreshCoordinator.TargetRefreshResult refreshAllAEDs() {
        return refreshAllAEDs(null);
    }

    public AedRefreshCoordinator.TargetRefreshResult refreshAllAEDs(
            AedRefreshCoordinator.TargetOperationHandle ownership
    ) {
        try {
            return refreshAedSelection(
                    AedRefreshCoordinator.selectAllLayoutTargets(),
                    "refresh all AEDs",
                    ownership
            );
        } catch (RuntimeException ex) {
            if (ownership != null) {
                ownership.close();
            }
            return AedRefreshCoordinator.TargetRefreshResult.failed(
                    new AedRefreshCoordinator.TargetSelection(java.util.List.of(), 0, 0, 0, 0, 0),
                    0,
                    0,
                    0
            );
        }
    }

    private AedRefreshCoordinator.TargetRefreshResult refreshAedSelection(
            AedRefreshCoordinator.TargetSelection selection,
            String context,
            AedRefreshCoordinator.TargetOperationHandle ownership
    ) {
        // Zero means no message sent yet, so the first progress update always gets through. A
        // holder object is needed because the callback lambda cannot assign a local.
        AtomicLong lastProgressNanos = new AtomicLong();
        AedRefreshCoordinator.TargetRefreshResult result = IPTVBoss.refreshManualAedTargets(
                selection,
                context,
                progress -> {
                    long now = System.nanoTime();
                    long last = lastProgressNanos.get();
                    // Throttle progress messages to one per 250 ms unless waiting for sports data or finished
                    if (!progress.waitingForSports()
                            && last != 0
                            && now - last < 250_000_000L
                            && progress.visited() < progress.total()) {
                        return;
                    }
                    lastProgressNanos.set(now);
                    // The AED part is left out when no AED is current.
                    String aed = progress.currentAed() == null ? "" : " | AED=" + progress.currentAed();
                    String waiting = progress.waitingForSports() ? " | waiting for sports data" : "";
                    IPTVBoss.sendMessageToProgressWait("Refreshing AEDs" + aed
                            + " | visited=" + progress.visited() + "/" + progress.total()
                            + waiting);
                },
                ownership
        );
        return result;
    }

    public void finishManualAedRefresh(AedRefreshCoordinator.TargetRefreshResult result) {
        // Results are queued on the FX thread. A null result adds nothing but still reloads the
        // channel list.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> finishManualAedRefresh(result));
            return;
        }
        if (result != null) {
            pendingAedSummaries.add(result);
        }
        updateChannelList();
    }

    private void showPendingAedSummaries() {
        // Summaries wait while a channel load is running or its overlay is showing. They are shown
        // from a later call once loading is idle.
        if (channelLoadTask != null
                || channelLoadingOverlay.isVisible()
                || pendingAedSummaries.isEmpty()) {
            return;
        }
        // The queue is copied and cleared first, so results added during the refresh below are
        // kept for a later call and none is shown twice.
        List<AedRefreshCoordinator.TargetRefreshResult> summaries = List.copyOf(pendingAedSummaries);
        pendingAedSummaries.clear();
        try {
            updateChannel();
            updateEpgProgrammeCards();
        } finally {
            // In the finally block, summaries are shown even if refreshing the channel or
            // programme cards throws.
            summaries.forEach(this::showManualAedRefreshSummary);
        }
    }

    public void showManualAedRefreshSummary(AedRefreshCoordinator.TargetRefreshResult result) {
        if (result == null) {
            return;
        }
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showManualAedRefreshSummary(result));
            return;
        }
        // If the editor is not in a scene yet, the dialog is owned by the main stage.
        Window owner = editorPane != null && editorPane.getScene() != null
                ? editorPane.getScene().getWindow()
                : IPTVBoss.getStage();
        StringBuilder message = new StringBuilder()
                .append("Result: ").append(result.admission()).append('\n')
                .append("Selected groups: ").append(result.selectedGroupCount())
                .append(" | eligible AED configurations: ").append(result.eligibleAedConfigurationCount()).append('\n')
                .append("Selected identities: ").append(result.selectedIdentityCount())
                .append(" | eligible targets: ").append(result.eligibleTargetCount())
                .append(" | skipped: ").append(result.skippedIneligible()).append('\n')
                .append("Unresolved layout references: ").append(result.unresolvedLayoutReferences()).append('\n')
                .append("Queued: ").append(result.queued())
                .append(" | failed to queue: ").append(result.failedToQueue())
                .append(" | not enqueued: ").append(result.notEnqueued()).append('\n')
                .append("Still pending: ").append(formatStillPending(result.stillPending()));
        AedRefreshSession.Result session = result.sessionResult();
        // Session counts appear only when the refresh produced a session result.
        if (session != null) {
            message.append('\n')
                    .append("Visited: ").append(session.visited())
                    .append('/').append(session.total())
                    .append(" | matched: ").append(session.matched())
                    .append(" | no-match: ").append(session.noMatch())
                    .append(" | failed: ").append(session.failed())
                    .append(" | discarded: ").append(session.discarded())
                    .append(" | superseded: ").append(session.superseded())
                    .append(" | unvisited: ").append(session.unvisited());
        }
        AedRefreshResultsDialog.create(owner, result, message.toString()).show();
    }

    private static String formatStillPending(int stillPending) {
        // A negative count means the pending total could not be determined.
        return stillPending < 0 ? "unknown" : Integer.toString(stillPending);
    }

    private void updateTvgidSettings(EpgAdvancedDummyChannel chan) {
        if (chan == null) {
            return;
        }
        // The selection is copied so the loop works on a fixed list.
        List<LayoutChannel> selected = new ArrayList<>(channelList.getSelectionModel().getSelectedItems());
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel layoutChannel : selected) {
            Channel raw = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            HashMap<LayoutChannelComponent, String[]> changes = new HashMap<>();
            // Each change is a [current, new] pair, here the channel's current EPG source and tvg
            // id against those of the chosen dummy channel.
            changes.put(LayoutChannelComponent.EPGSOURCE, new String[]{String.valueOf(raw.getEpgSourceId()), String.valueOf(chan.getSourceId())});
            changes.put(LayoutChannelComponent.TVGID, new String[]{raw.getTvgid(), chan.getOutputId()});
            events.add(new LayoutChannelModifyEvent(layoutChannel, changes, raw));
        }
        dispatchChannelBatch(events, selected);
    }

    private void moveSelectedChannelsDown() {
        if (!isChannelOrderEditingAllowed()) {
            return;
        }
        ObservableList<LayoutChannel> viewItems = channelList.getItems();
        ObservableList<LayoutChannel> items = getMutableChannelItems();
        ArrayList<LayoutChannel> channelsToMove = new ArrayList<>(channelList.getSelectionModel().getSelectedItems());
        if (channelsToMove.isEmpty()) {
            return;
        }
        // The anchor is the visible row just below the selected index. With no such row (the
        // selection is on the last row), nothing moves.
        LayoutChannel indexChannel = channelList.getSelectionModel().getSelectedIndex() >= 0 && channelList.getSelectionModel().getSelectedIndex() < viewItems.size() - 1 ? viewItems.get(channelList.getSelectionModel().getSelectedIndex() + 1) : null;
        if (indexChannel != null) {
            for (LayoutChannel channel : channelsToMove) {
                items.remove(channel);
            }
            // The anchor comes from the visible list, but its position is looked up in the mutable
            // list after the moved channels are removed. The block goes in right after it.
            int index = items.indexOf(indexChannel);
            index += 1;
            items.addAll(index, channelsToMove);
            IPTVBoss.getLayoutsEditorPane().saveChannelOrder(channelsToMove);
        }
    }

    private void moveSelectedChannelsUp() {
        if (!isChannelOrderEditingAllowed()) {
            return;
        }
        ObservableList<LayoutChannel> viewItems = channelList.getItems();
        ObservableList<LayoutChannel> items = getMutableChannelItems();
        ArrayList<LayoutChannel> channelsToMove = new ArrayList<>(channelList.getSelectionModel().getSelectedItems());
        if (channelsToMove.isEmpty()) {
            return;
        }
        // The anchor is the visible row that sits as many rows above the selected index as there
        // are channels selected. With 3 selected and index 5, the anchor is row 2. An index below
        // the selection size means no anchor and no move.
        LayoutChannel indexChannel = channelList.getSelectionModel().getSelectedIndex() > channelsToMove.size() - 1 ? viewItems.get(channelList.getSelectionModel().getSelectedIndex() - channelsToMove.size()) : null;
        if (indexChannel != null) {
            for (LayoutChannel channel : channelsToMove) {
                items.remove(channel);
            }
            int index = items.indexOf(indexChannel);
            // Inserting at the anchor's index places the moved block just before it.
            items.addAll(index, channelsToMove);
            IPTVBoss.getLayoutsEditorPane().saveChannelOrder(channelsToMove);
        }
    }

    /**
     * Registers five timed dummy channels (30, 60, 120, 240 and 360 minutes) on the timed dummy
     * source. Each id equals its original id and each has an empty logo.
     */
    private void setupChannelDummy() {
        EpgRealChannel time30 = new EpgRealChannel();
        time30.setId("TimedDummy30");
        time30.setOriginalId("TimedDummy30");
        ArrayList<String> names30 = new ArrayList<>();
        names30.add("Channel Dummy 30mins");
        time30.setNames(names30);
        time30.setLogo("");
        time30.setSourceId(timedDummy.getSourceid());
        timedDummy.addEpgChannel(time30);
        EpgRealChannel timed60 = new EpgRealChannel();
        timed60.setId("TimedDummy60");
        timed60.setOriginalId("TimedDummy60");
        ArrayList<String> names60 = new ArrayList<>();
        names60.add("Channel Dummy 60mins");
        timed60.setNames(names60);
        timed60.setLogo("");
        timed60.setSourceId(timedDummy.getSourceid());
        timedDummy.addEpgChannel(timed60);
        EpgRealChannel timed120 = new EpgRealChannel();
        timed120.setId("TimedDummy120");
        timed120.setOriginalId("TimedDummy120");
        ArrayList<String> names120 = new ArrayList<>();
        names120.add("Channel Dummy 120mins");
        timed120.setNames(names120);
        timed120.setLogo("");
        timed120.setSourceId(timedDummy.getSourceid());
        timedDummy.addEpgChannel(timed120);
        EpgRealChannel timed240 = new EpgRealChannel();
        timed240.setId("TimedDummy240");
        timed240.setOriginalId("TimedDummy240");
        ArrayList<String> names240 = new ArrayList<>();
        names240.add("Channel Dummy 240mins");
        timed240.setNames(names240);
        timed240.setLogo("");
        timed240.setSourceId(timedDummy.getSourceid());
        timedDummy.addEpgChannel(timed240);
        EpgRealChannel timed360 = new EpgRealChannel();
        timed360.setId("TimedDummy360");
        timed360.setOriginalId("TimedDummy360");
        ArrayList<String> names360 = new ArrayList<>();
        names360.add("Channel Dummy 360mins");
        timed360.setNames(names360);
        timed360.setLogo("");
        timed360.setSourceId(timedDummy.getSourceid());
        timedDummy.addEpgChannel(timed360);
    }

    private void removeSelectedGroups() {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        ArrayList<LayoutChannel> channels = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        ArrayList<LayoutGroup> groups = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
        if (!groups.isEmpty()) {
            for (LayoutGroup group : groups) {
                // For each group, its channels are removed first, then the group itself.
                for (LayoutChannel chan : selectedLayout.getSelectionModel().getSelectedItem().getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType())) {
                    events.add(new RemoveLayoutChannelEvent(chan, false));
                }
                events.add(new RemoveLayoutGroupEvent(group, groups, channels));
                // Removing a template group also removes every layout group linked to it, in the
                // same batch.
                if (IPTVBoss.getLayoutManager().isTemplateItem(group)) {
                    for (LayoutGroup lgroup : IPTVBoss.getLayoutManager().getLinkedLayoutGroups(group)) {
                        events.add(new RemoveLayoutGroupEvent(lgroup, groups, channels));
                    }
                }
            }
        }
        // All removals go out as one batch event tied to the current layout.
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), channels, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
    }

    private void revertChannelName() {
        ArrayList<LayoutChannel> list = getSelectedLayoutChannels();
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel layoutChannel : list) {
            io.github.mivivia.iptvboss.sources.Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            // Only channels in NAMED_UNIVERSAL mode with a resolvable source channel are reverted.
            // Nothing is dispatched when none qualify.
            if (channel != null && layoutChannel.getNameMode() == io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode.NAMED_UNIVERSAL) {
                events.add(LayoutChannelModifyEvent.revertToProvider(layoutChannel));
            }
        }
        if (!events.isEmpty()) {
            dispatchChannelBatch(events, getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()));
        }
    }

    private void selectLayoutChannelNameMode() {
        // Skips the change while editor fields are being filled from code, so showing a channel
        // does not count as an edit.
        if (updatingEditorFields) {
            return;
        }
        LayoutChannelNameMode newMode = layoutChannelNameMode.getSelectionModel().getSelectedItem();
        if (newMode == null) {
            return;
        }
        ArrayList<LayoutChannel> selectedChannels = new ArrayList<>(channelList.getSelectionModel().getSelectedItems());
        if (selectedChannels.isEmpty()) {
            return;
        }
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel layoutChannel : selectedChannels) {
            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            // Channels without a source channel, or already in the chosen mode, get no event.
            if (channel == null || layoutChannel.getNameMode() == newMode) {
                continue;
            }
            HashMap<LayoutChannelComponent, String[]> changes = new HashMap<>();
            // The change pair is the old mode name, then the new one.
            changes.put(LayoutChannelComponent.NAMEMODE, Utils.getArrayValues(layoutChannel.getNameMode().name(), newMode.name()));
            events.add(new LayoutChannelModifyEvent(layoutChannel, changes, channel));
        }
        dispatchChannelBatch(events, selectedChannels);
    }

    private void selectIgnoreCustomPresentation() {
        // Programmatic updates and a hidden or disabled box must not emit modify events.
        if (updatingEditorFields || !ignoreCustomPresentation.isVisible() || ignoreCustomPresentation.isDisabled()) {
            return;
        }
        ArrayList<LayoutChannel> selectedChannels = new ArrayList<>(channelList.getSelectionModel().getSelectedItems());
        boolean ignore = ignoreCustomPresentation.isSelected();
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel layoutChannel : selectedChannels) {
            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            // Channels without a source channel, or already at the target value, are skipped, so
            // no no-op events are sent.
            if (channel == null || layoutChannel.isIgnoreCustomPresentation() == ignore) {
                continue;
            }
            HashMap<LayoutChannelComponent, String[]> changes = new HashMap<>();
            changes.put(LayoutChannelComponent.IGNORECUSTOMPRESENTATION, Utils.getArrayValues(Boolean.toString(layoutChannel.isIgnoreCustomPresentation()), Boolean.toString(ignore)));
            events.add(new LayoutChannelModifyEvent(layoutChannel, changes, channel));
        }
        if (!events.isEmpty()) {
            dispatchChannelBatch(events, selectedChannels);
        }
    }

    private void updateIgnoreCustomPresentationControls(List<LayoutChannel> selectedChannels) {
        List<ChannelRowContext> rows = getSelectedChannelRowContexts();
        // Eligible only if every selected channel produced a row context, every effective group
        // allows the option, and every channel resolves to a source channel.
        boolean eligible = !selectedChannels.isEmpty()
                && rows.size() == selectedChannels.size()
                && LayoutEditorChannelSupport.canIgnoreCustomPresentation(rows.stream().map(ChannelRowContext::effectiveGroup).toList())
                && selectedChannels.stream().allMatch(item -> IPTVBoss.getSourceManager().getChannel(item) != null);
        ignoreCustomPresentation.setVisible(eligible);
        ignoreCustomPresentation.setManaged(eligible);
        ignoreCustomPresentation.setDisable(!eligible);
        // All ignored shows as checked, some ignored as indeterminate, and none as unchecked. An
        // ineligible selection always shows as unchecked.
        boolean allIgnored = eligible && selectedChannels.stream().allMatch(LayoutChannel::isIgnoreCustomPresentation);
        boolean anyIgnored = eligible && selectedChannels.stream().anyMatch(LayoutChannel::isIgnoreCustomPresentation);
        ignoreCustomPresentation.setSelected(allIgnored);
        ignoreCustomPresentation.setIndeterminate(anyIgnored && !allIgnored);
    }

    private void configureLayoutChannelNameModeCells() {
        // The button cell needs its own cell instance, because the factory cells are not used for
        // the closed combo display.
        layoutChannelNameMode.setButtonCell(createLayoutChannelNameModeCell());
        layoutChannelNameMode.setCellFactory(list -> createLayoutChannelNameModeCell());
    }

    private ListCell<LayoutChannelNameMode> createLayoutChannelNameModeCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(LayoutChannelNameMode item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or null cells get an empty string so a reused cell drops its old text.
                setText(empty || item == null ? "" : formatLayoutChannelNameMode(item));
            }
        };
    }

    private String formatLayoutChannelNameMode(LayoutChannelNameMode mode) {
        // The switch covers every mode, so adding a mode without a label here fails to compile.
        return switch (mode) {
            case NAMED_PROVIDER -> new TextFormatter().format("layoutEditor.useProviderName");
            case NAMED_UNIVERSAL -> new TextFormatter().format("layoutEditor.useUniversalName");
            case NAMED_CUSTOM -> new TextFormatter().format("layoutEditor.useCustomLayoutName");
        };
    }

    private void updateLayoutChannelNameControls(LayoutChannel layoutChannel, boolean multiSelect) {
        ArrayList<LayoutChannel> selectedChannels = new ArrayList<>(channelList.getSelectionModel().getSelectedItems());
        // Falls back to the passed channel when the list selection is empty.
        if (selectedChannels.isEmpty() && layoutChannel != null) {
            selectedChannels.add(layoutChannel);
        }

        boolean hasSelection = !selectedChannels.isEmpty();
        // Null when the selected channels' modes differ; the mode combo is then cleared.
        LayoutChannelNameMode mode = getCommonLayoutChannelNameMode(selectedChannels);
        boolean universalMode = selectedChannels.stream().anyMatch(channel -> channel.getNameMode() == LayoutChannelNameMode.NAMED_UNIVERSAL);
        boolean singleChannel = hasSelection && !multiSelect;
        layoutChannelNameMode.setDisable(!hasSelection);
        if (mode != null) {
            layoutChannelNameMode.getSelectionModel().select(mode);
        } else {
            layoutChannelNameMode.getSelectionModel().clearSelection();
        }
        // The name can be typed only for a single channel that is not in provider mode.
        channelName.setEditable(singleChannel && mode != LayoutChannelNameMode.NAMED_PROVIDER);
        // The revert button shows if any selected channel uses universal naming.
        boolean showRevert = hasSelection && universalMode;
        revertChannelName.setVisible(showRevert);
        revertChannelName.setManaged(showRevert);
        revertChannelName.setDisable(!showRevert);
        updateIgnoreNameChangesControls(selectedChannels, universalMode);
        updateIgnoreCustomPresentationControls(selectedChannels);
    }

    /**
     * Returns null for an empty list or when any mode differs from the first.
     */
    private LayoutChannelNameMode getCommonLayoutChannelNameMode(List<LayoutChannel> channels) {
        if (channels.isEmpty()) {
            return null;
        }
        LayoutChannelNameMode mode = channels.getFirst().getNameMode();
        for (LayoutChannel channel : channels) {
            if (channel.getNameMode() != mode) {
                return null;
            }
        }
        return mode;
    }

    private void updateIgnoreNameChangesControls(List<LayoutChannel> selectedChannels, boolean hasUniversalChannel) {
        // Keyed by source id and channel key, so several layout channels backed by the same source
        // channel count once. Insertion order makes the first value below come from the first
        // selected universal channel.
        LinkedHashMap<String, Boolean> sourceValues = new LinkedHashMap<>();
        for (LayoutChannel layoutChannel : selectedChannels) {
            if (layoutChannel.getNameMode() != LayoutChannelNameMode.NAMED_UNIVERSAL) {
                continue;
            }
            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            if (channel != null) {
                sourceValues.putIfAbsent(channel.getSourceId() + ":" + channel.getChannelKey(), channel.isIgnoreNameChanges());
            }
        }

        boolean applicable = hasUniversalChannel && !sourceValues.isEmpty();
        ignoreNameChanges.setVisible(applicable);
        ignoreNameChanges.setManaged(applicable);
        ignoreNameChanges.setDisable(!applicable);
        // Resets every state flag when hidden, so a stale indeterminate or checked state never
        // shows on the next selection.
        if (!applicable) {
            ignoreNameChangesMixedState = false;
            ignoreNameChanges.setIndeterminate(false);
            ignoreNameChanges.setAllowIndeterminate(false);
            ignoreNameChanges.setSelected(false);
            return;
        }

        // The map holds at least one entry here, because an empty map returned above.
        boolean firstValue = sourceValues.values().iterator().next();
        boolean mixed = sourceValues.values().stream().anyMatch(value -> value != firstValue);
        ignoreNameChangesMixedState = mixed;
        // Three-state clicking is allowed only while the sources disagree; otherwise the box
        // behaves as a plain two-state checkbox.
        ignoreNameChanges.setAllowIndeterminate(mixed);
        ignoreNameChanges.setIndeterminate(mixed);
        ignoreNameChanges.setSelected(mixed ? false : firstValue);
    }

    /**
     * Non-numeric input is ignored and leaves the label as it was. A number counts as in use only
     * when it is taken by a channel outside the current selection.
     */
    private void checkNumber(String newValue) {
        try {
            int newValueInt = Integer.parseInt(newValue);
            boolean conflict = false;

            Layout numberLayout = getChannelNumberLayout();
            if (numberLayout != null && numberLayout.getCustomChannelNumbers().get(newValueInt) != null) {
                conflict = true;
                ObservableList<LayoutChannel> channels = channelList.getSelectionModel().getSelectedItems();

                // The number is not a conflict when it already belongs to one of the selected channels
                for (LayoutChannel channel : channels) {
                    if (numberLayout.getCustomChannelNumbers().get(newValueInt).equals(channel)) {
                        conflict = false;
                        break;
                    }
                }
            }
            alreadyInUse.setVisible(conflict);
        } catch (NumberFormatException ignored) {

        }
    }

    /**
     * Uses the effective layout of the focused row, so a number is checked against the layout that
     * owns the channel. Falls back to the combo selection when the row has no context.
     */
    private Layout getChannelNumberLayout() {
        int selectedIndex = channelList.getSelectionModel().getSelectedIndex();
        ChannelRowContext context = getChannelRowContext(selectedIndex);
        return context == null ? selectedLayout.getSelectionModel().getSelectedItem() : context.effectiveLayout();
    }

    /**
     * Merges every selected group into the first one. If that target is a linked group the task
     * returns without doing anything; linked groups among the others are never removed, and
     * neither is any group with the target's id.
     */
    private void mergeGroups(ArrayList<LayoutGroup> groups) {
        if (groups == null || groups.isEmpty()) {
            return;
        }
        Runnable runnable = () -> {
            ObjectMapper mapper = new ObjectMapper();
            LayoutGroup merge = groups.getFirst();
            if (merge instanceof LinkedLayoutGroup) {
                return;
            }
            ArrayList<LayoutGroup> groupsToRemove = new ArrayList<>();
            ArrayList<IPTVBossEvent> events = new ArrayList<>();
            for (LayoutGroup toAdd : groups) {
                if (merge.getGroupId() != toAdd.getGroupId()) {
                    if (!(toAdd instanceof LinkedLayoutGroup)) {
                        groupsToRemove.add(toAdd);
                    }
                }
            }
            // Moved channels are appended after the target's existing channels. With 5 channels
            // already in the target, the first moved channel gets order 6, the next 7, and so on
            // across all removed groups.
            int size = selectedLayout.getSelectionModel().getSelectedItem().getChannels(SelectionType.CATEGORY, merge.getGroupId(), merge.getType()).size() + 1;
            String original = null;
            try {
                // Categories are compared as JSON before and after the merge, so a group modify
                // event is queued only when the serialized list actually changed. A serialization
                // failure is only logged, and the loop below still queues the removals.
                original = mapper.writer().writeValueAsString(merge.getNewChannelCategories());
                String newValue = null;
                for (LayoutGroup toRemove : groupsToRemove) {
                    for (LayoutChannel chan : IPTVBoss.getLayoutManager().getLayout(toRemove.getLayoutId()).getChannels(SelectionType.CATEGORY, toRemove.getGroupId(), toRemove.getType())) {
                        HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                        String[] values = Utils.getArrayValues("" + chan.getGroupId(), "" + merge.getGroupId());
                        toChange.put(LayoutChannelComponent.GROUP, values);
                        String[] values2 = Utils.getArrayValues("" + chan.getOrder(), "" + size);
                        toChange.put(LayoutChannelComponent.ORDER, values2);
                        events.add(new LayoutChannelModifyEvent(chan, toChange));
                        size++;
                    }
                    merge.getNewChannelCategories().addAll(toRemove.getNewChannelCategories());
                }
                newValue = mapper.writer().writeValueAsString(merge.getNewChannelCategories());
                if (!original.equals(newValue)) {
                    HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                    String[] values = Utils.getArrayValues(original, newValue);
                    toChange.put(LayoutGroupComponent.CATEGORIES, values);
                    events.add(new LayoutGroupModifyEvent(merge, toChange, null));
                }
            } catch (JsonProcessingException e) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
            for (LayoutGroup toRemove : groupsToRemove) {
                events.add(new RemoveLayoutGroupEvent(toRemove, null, null));
                // Removing a template group also removes every group linked to it, so no linked
                // copy is left pointing at a group that is gone.
                if (IPTVBoss.getLayoutManager().isTemplateItem(toRemove)) {
                    for (LayoutGroup linkedGroup : IPTVBoss.getLayoutManager().getLinkedLayoutGroups(toRemove)) {
                        events.add(new RemoveLayoutGroupEvent(linkedGroup, null, null));
                    }
                }
            }
            // All moves, the category change and the removals go out as one batch event.
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), null, merge.getLayoutId()));
            // List updates are posted with Platform.runLater so they run on the JavaFX application
            // thread, whichever thread runs this task.
            Platform.runLater(() -> {
                updateGroupList();
                groupsList.getSelectionModel().select(merge);
                updateChannelList();
            });
        };
        new ProgressWait(null, runnable, new TextFormatter().format("layoutEditor.mergingGroups"), new TextFormatter().format("errors.mergingGroupsError"));
    }

    public void updateLayoutList() {
        selectedLayout.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        // Selects the first layout; on an empty list this selects nothing.
        if (selectedLayout.getSelectionModel() != null) {
            selectedLayout.getSelectionModel().select(0);
        }
    }

    private void setUpperCaseGroups() {
        ArrayList<LayoutGroup> selection = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
        ArrayList<LayoutChannel> channels = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutGroup group : selection) {
            HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
            toChange.put(LayoutGroupComponent.NAME, Utils.getArrayValues(group.getName(), group.getName().toUpperCase()));
            events.add(new LayoutGroupModifyEvent(group, toChange, channels));
        }
        if (!events.isEmpty()) {
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), channels, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
        }
        groupsList.refresh();
        channelList.refresh();
    }

    /**
     * Produces title case rather than lower case: "NEWS SPORTS" becomes "News Sports".
     */
    private void setLowerCaseGroups() {
        ArrayList<LayoutGroup> selection = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
        ArrayList<LayoutChannel> channels = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutGroup group : selection) {
            HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
            toChange.put(LayoutGroupComponent.NAME, Utils.getArrayValues(group.getName(), WordUtils.capitalizeFully(group.getName())));
            events.add(new LayoutGroupModifyEvent(group, toChange, channels));
        }
        if (!events.isEmpty()) {
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), channels, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
        }
        groupsList.refresh();
        channelList.refresh();
    }

    private EpgChannel getChannelByLetter(String pressed) {
        EpgSource source = tvgsource.getSelectedItem();
        for (EpgChannel chan : tvgid.getItems()) {
            // The source's sort mode decides whether the output id or the first name is matched.
            // Only the first character is compared, ignoring case, and the first match in item
            // order wins. Empty values are skipped, and null is returned when nothing matches.
            if (source.isSortByEpgId()) {
                if (chan.getOutputId() != null && !chan.getOutputId().isEmpty() && chan.getOutputId().substring(0, 1).equalsIgnoreCase(pressed)) {
                    return chan;
                }
            } else {
                if (chan.getNames().getFirst() != null && !chan.getNames().getFirst().isEmpty() && chan.getNames().getFirst().substring(0, 1).equalsIgnoreCase(pressed)) {
                    return chan;
                }
            }
        }
        return null;
    }

    private void openStream() {
        // A stream is opened only when the selected row resolves to a source channel.
        Channel channel = IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem());
        if (channel != null) {
            IPTVBoss.getVlcOpen().OpenStream(channelList.getSelectionModel().getSelectedItem());
        }
    }

    public void showEpg(LayoutChannel layoutChannel) {
        IPTVBoss.getBossMenuBar().getEpgViewerPane(layoutChannel);
    }

    private void setUpperCase() {
        ArrayList<LayoutChannel> selection = getSelectedNameChannels();
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel layoutChannel : selection) {
            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
            // Works on the resolved base name, so the case change applies to whatever name the
            // channel currently shows.
            String currentName = LayoutChannelNameResolver.resolveBase(layoutChannel, channel);
            toChange.put(LayoutChannelComponent.NAME, Utils.getArrayValues(currentName, currentName.toUpperCase()));
            events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
        }
        if (!events.isEmpty()) {
            dispatchChannelBatch(events, selection);
        }
        // The channel list is refreshed only when exactly one group is selected.
        if (groupsList.getSelectionModel().getSelectedItems().size() == 1) {
            channelList.refresh();
        }
    }

    private void setLowerCase() {
        ArrayList<LayoutChannel> selection = getSelectedNameChannels();
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel layoutChannel : selection) {
            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
            String currentName = LayoutChannelNameResolver.resolveBase(layoutChannel, channel);
            // After title-casing, known acronyms are restored: "AMC HD" becomes "Amc Hd" and then
            // "AMC HD". Matches are plain substrings, not whole words, so "Foxtel" becomes
            // "FOXtel".
            String newName = WordUtils.capitalizeFully(currentName).replaceAll("Fhd", "FHD").replaceAll("Sd", "SD")
                    .replaceAll("Hd", "HD").replaceAll("Amc", "AMC")
                    .replaceAll("Cbs", "CBS").replaceAll("Nbc", "NBC")
                    .replaceAll("Fox", "FOX").replaceAll("Abc", "ABC");
            toChange.put(LayoutChannelComponent.NAME, Utils.getArrayValues(currentName, newName));
            events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
        }
        if (!events.isEmpty()) {
            dispatchChannelBatch(events, selection);
        }
        if (groupsList.getSelectionModel().getSelectedItems().size() == 1) {
            channelList.refresh();
        }
    }


    /**
     * Copies the selection so later selection changes do not alter lists already handed to events.
     */
    public ArrayList<LayoutGroup> getLayoutGroupArray(ObservableList<LayoutGroup> selectedItems) {
        return new ArrayList<>(selectedItems);
    }

    public ArrayList<LayoutChannel> getLayoutChannelArray(ObservableList<LayoutChannel> selectedItems) {
        return new ArrayList<>(selectedItems);
    }

    /**
     * Returns true when there is nothing to send and false when no layout is selected; otherwise
     * returns whether the handler accepted the batch. View state is captured at dispatch time.
     */
    private boolean dispatchChannelBatch(ArrayList<IPTVBossEvent> events, List<LayoutChannel> channels) {
        if (events.isEmpty()) {
            return true;
        }
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        if (layout == null) {
            return false;
        }
        return IPTVBoss.getEventHandler().tryAddEvent(new LayoutBatchEvent(
                events,
                getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()),
                channels,
                layout.getLayoutId(),
                captureViewState()
        ));
    }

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

    /**
     * Nothing happens on an empty selection or a declined linked-group confirmation. The view
     * state is captured before any event is queued, so the batch carries the view as it was.
     */
    public void removeSelectedChannels() {
        List<ChannelRowContext> selectedContexts = distinctSelectedChannelRowContexts();
        if (selectedContexts.isEmpty() || !confirmLinkedMembershipChange(selectedContexts, true)) {
            return;
        }
        ArrayList<LayoutChannel> channels = selectedContexts.stream().map(ChannelRowContext::channel).collect(Collectors.toCollection(ArrayList::new));
        ViewState viewState = captureViewState();
        ArrayList<IPTVBossEvent> events = getChannelRemoveEvents(channels, false);
        // No batch is queued when there is nothing to remove.
        if (!events.isEmpty()) {
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), channels, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId(), viewState));
        }
    }

    /**
     * All removal events come first, followed by order changes for the channels left in each
     * affected group. A modify event is added only when a channel's order actually changes.
     * Duplicate channels in the input produce a single removal.
     */
    public ArrayList<IPTVBossEvent> getChannelRemoveEvents(ArrayList<LayoutChannel> channels, boolean clipboard) {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        LinkedHashSet<LayoutChannel> uniqueChannels = new LinkedHashSet<>(channels);
        for (LayoutChannel channel : uniqueChannels) {
            events.add(new RemoveLayoutChannelEvent(channel, clipboard));
        }
        // A LinkedHashMap keeps groups in first-seen order, so the events come out in a stable
        // order. groupingBy never creates an empty list, so getFirst below cannot fail.
        Map<String, List<LayoutChannel>> removedByGroup = uniqueChannels.stream().collect(Collectors.groupingBy(this::layoutGroupKey, LinkedHashMap::new, Collectors.toList()));
        for (List<LayoutChannel> removed : removedByGroup.values()) {
            LayoutChannel sample = removed.getFirst();
            Layout layout = IPTVBoss.getLayoutManager().getLayout(sample.getLayoutId());
            // If the layout is gone, that group's removals still stand, but its remaining channels
            // are not reordered.
            if (layout == null) continue;
            ArrayList<LayoutChannel> remaining = layout.getChannels(SelectionType.CATEGORY, sample.getGroupId(), sample.getType());
            for (Map.Entry<LayoutChannel, Integer> entry : LayoutEditorChannelSupport.contiguousOrders(remaining, uniqueChannels).entrySet()) {
                LayoutChannel channel = entry.getKey();
                int newOrder = entry.getValue();
                if (channel.getOrder() != newOrder) {
                    HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                    toChange.put(LayoutChannelComponent.ORDER, Utils.getArrayValues(Integer.toString(channel.getOrder()), Integer.toString(newOrder)));
                    events.add(new LayoutChannelModifyEvent(channel, toChange));
                }
            }
        }
        return events;
    }

    /**
     * Linked target groups are refused. Only channels already in the target's layout and not
     * already in the target group are moved, so the target layout also holds every source group.
     */
    public void moveSelectedChannelsToGroup(LayoutGroup targetGroup) {
        if (targetGroup == null || targetGroup instanceof LinkedLayoutGroup || !canMoveSelectedChannelsToGroup()) return;
        List<ChannelRowContext> contexts = distinctSelectedChannelRowContexts();
        ViewState viewState = captureViewState();
        ArrayList<LayoutChannel> incoming = contexts.stream().map(ChannelRowContext::channel).filter(channel -> channel.getLayoutId() == targetGroup.getLayoutId() && channel.getGroupId() != targetGroup.getGroupId()).collect(Collectors.toCollection(ArrayList::new));
        if (incoming.isEmpty()) return;
        Layout layout = IPTVBoss.getLayoutManager().getLayout(targetGroup.getLayoutId());
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        Set<String> sourceKeys = incoming.stream().map(this::layoutGroupKey).collect(Collectors.toCollection(LinkedHashSet::new));
        // Moved channels are appended in selection order from the next free order. If nextOrder
        // gives 7 and three channels move, they get 7, 8 and 9.
        int targetOrder = LayoutEditorChannelSupport.nextOrder(layout.getChannels(SelectionType.CATEGORY, targetGroup.getGroupId(), targetGroup.getType()));
        for (LayoutChannel channel : incoming) {
            HashMap<LayoutChannelComponent, String[]> changes = new HashMap<>();
            changes.put(LayoutChannelComponent.GROUP, Utils.getArrayValues(Integer.toString(channel.getGroupId()), Integer.toString(targetGroup.getGroupId())));
            changes.put(LayoutChannelComponent.ORDER, Utils.getArrayValues(Integer.toString(channel.getOrder()), Integer.toString(targetOrder++)));
            events.add(new LayoutChannelModifyEvent(channel, changes));
        }
        // Each source group that lost channels gets its remaining channels renumbered, using the
        // first moved channel from that group to find the group and type.
        for (String sourceKey : sourceKeys) {
            LayoutChannel sample = incoming.stream().filter(channel -> layoutGroupKey(channel).equals(sourceKey)).findFirst().orElse(null);
            if (sample == null) continue;
            ArrayList<LayoutChannel> remaining = layout.getChannels(SelectionType.CATEGORY, sample.getGroupId(), sample.getType());
            for (Map.Entry<LayoutChannel, Integer> entry : LayoutEditorChannelSupport.contiguousOrders(remaining, incoming).entrySet()) {
                LayoutChannel channel = entry.getKey();
                int newOrder = entry.getValue();
                if (channel.getOrder() != newOrder) {
                    HashMap<LayoutChannelComponent, String[]> changes = new HashMap<>();
                    changes.put(LayoutChannelComponent.ORDER, Utils.getArrayValues(Integer.toString(channel.getOrder()), Integer.toString(newOrder)));
                    events.add(new LayoutChannelModifyEvent(channel, changes));
                }
            }
        }
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), incoming, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId(), viewState));
    }

    /**
     * The type is part of the key because getChannels filters by group id and type together.
     */
    private String layoutGroupKey(LayoutChannel channel) {
        return channel.getLayoutId() + ":" + channel.getType() + ":" + channel.getGroupId();
    }

    /**
     * The same channel can be selected through rows whose visible groups differ. Rows are keyed by
     * layout id and channel id, and the first row seen for each channel is the one kept.
     */
    private List<ChannelRowContext> distinctSelectedChannelRowContexts() {
        LinkedHashMap<String, ChannelRowContext> distinct = new LinkedHashMap<>();
        for (ChannelRowContext context : getSelectedChannelRowContexts()) {
            String key = context.channel().getLayoutId() + ":" + context.channel().getId();
            distinct.putIfAbsent(key, context);
        }
        return new ArrayList<>(distinct.values());
    }

    /**
     * An explicit channel selection always wins. With none, every channel of the selected groups
     * is used, with groups in group order and channels in channel order. Linked groups resolve to
     * their effective layout and group, and groups that do not resolve are skipped.
     */
    private ArrayList<LayoutChannel> getExplicitOrAllTargetChannels() {
        LinkedHashMap<String, LayoutChannel> channels = new LinkedHashMap<>();
        List<ChannelRowContext> selected = distinctSelectedChannelRowContexts();
        if (!selected.isEmpty()) {
            for (ChannelRowContext context : selected) {
                LayoutChannel channel = context.channel();
                channels.putIfAbsent(channel.getLayoutId() + ":" + channel.getId(), channel);
            }
            return new ArrayList<>(channels.values());
        }
        ArrayList<LayoutGroup> groups = new ArrayList<>(groupsList.getSelectionModel().getSelectedItems());
        groups.sort(LayoutGroup.LayoutGroupOrderComparator);
        for (LayoutGroup visibleGroup : groups) {
            ChannelRowContext context = resolveGroupContext(visibleGroup);
            if (context == null) continue;
            ArrayList<LayoutChannel> groupChannels = context.effectiveLayout().getChannels(SelectionType.CATEGORY, context.effectiveGroup().getGroupId(), context.effectiveGroup().getType());
            groupChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
            for (LayoutChannel channel : groupChannels) {
                channels.putIfAbsent(channel.getLayoutId() + ":" + channel.getId(), channel);
            }
        }
        return new ArrayList<>(channels.values());
    }

    /**
     * Keeps one layout channel per source channel (source id plus channel key), so a property
     * shared through the source channel is changed once. Channels with no source channel are
     * dropped.
     */
    private ArrayList<LayoutChannel> getSharedPropertyTargetChannels() {
        LinkedHashMap<String, LayoutChannel> channels = new LinkedHashMap<>();
        for (LayoutChannel channel : getExplicitOrAllTargetChannels()) {
            Channel sourceChannel = IPTVBoss.getSourceManager().getChannel(channel);
            if (sourceChannel == null) continue;
            channels.putIfAbsent(sourceChannel.getSourceId() + ":" + sourceChannel.getChannelKey(), channel);
        }
        return new ArrayList<>(channels.values());
    }

    /**
     * Provider-named channels are never targeted. A custom name belongs to the layout channel, so
     * those are keyed per layout channel. Any other channel is keyed by its source channel, so it
     * is edited once however many layout rows show it.
     */
    private ArrayList<LayoutChannel> getNameTargetChannels() {
        LinkedHashMap<String, LayoutChannel> channels = new LinkedHashMap<>();
        for (LayoutChannel channel : getExplicitOrAllTargetChannels()) {
            Channel sourceChannel = IPTVBoss.getSourceManager().getChannel(channel);
            if (sourceChannel == null || channel.getNameMode() == LayoutChannelNameMode.NAMED_PROVIDER) continue;
            String key = channel.getNameMode() == LayoutChannelNameMode.NAMED_CUSTOM ? channel.getLayoutId() + ":" + channel.getId() : sourceChannel.getSourceId() + ":" + sourceChannel.getChannelKey();
            channels.putIfAbsent(key, channel);
        }
        return new ArrayList<>(channels.values());
    }

    /**
     * Same keying as getSharedPropertyTargetChannels, but only explicitly selected rows count,
     * with no fallback to whole groups.
     */
    private ArrayList<LayoutChannel> getSharedPropertySelectedChannels() {
        LinkedHashMap<String, LayoutChannel> channels = new LinkedHashMap<>();
        for (ChannelRowContext context : distinctSelectedChannelRowContexts()) {
            Channel sourceChannel = IPTVBoss.getSourceManager().getChannel(context.channel());
            if (sourceChannel == null) continue;
            channels.putIfAbsent(sourceChannel.getSourceId() + ":" + sourceChannel.getChannelKey(), context.channel());
        }
        return new ArrayList<>(channels.values());
    }

    /**
     * Same rules as getNameTargetChannels, limited to explicitly selected rows.
     */
    private ArrayList<LayoutChannel> getSelectedNameChannels() {
        LinkedHashMap<String, LayoutChannel> channels = new LinkedHashMap<>();
        for (ChannelRowContext context : distinctSelectedChannelRowContexts()) {
            LayoutChannel channel = context.channel();
            Channel sourceChannel = IPTVBoss.getSourceManager().getChannel(channel);
            if (sourceChannel == null || channel.getNameMode() == LayoutChannelNameMode.NAMED_PROVIDER) continue;
            String key = channel.getNameMode() == LayoutChannelNameMode.NAMED_CUSTOM ? channel.getLayoutId() + ":" + channel.getId() : sourceChannel.getSourceId() + ":" + sourceChannel.getChannelKey();
            channels.putIfAbsent(key, channel);
        }
        return new ArrayList<>(channels.values());
    }

    private ArrayList<LayoutChannel> getSelectedLayoutChannels() {
        return distinctSelectedChannelRowContexts().stream().map(ChannelRowContext::channel).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Returns true without a dialog when no row is linked. The count shown is the number of linked
     * rows. Only OK confirms, so Cancel or closing the dialog returns false.
     */
    private boolean confirmLinkedMembershipChange(List<ChannelRowContext> contexts, boolean removal) {
        long linkedCount = contexts.stream().filter(ChannelRowContext::linked).count();
        if (linkedCount == 0) return true;
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        IPTVBoss.initDialogOwner(alert);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.setTitle(new TextFormatter().format("layoutEditor.linkedEditTitle"));
        alert.setHeaderText(new TextFormatter().format(removal ? "layoutEditor.linkedRemoveHeader" : "layoutEditor.linkedAddHeader"));
        alert.setContentText(new TextFormatter().setVariable("count", Long.toString(linkedCount)).format("layoutEditor.linkedEditImpact"));
        return alert.showAndWait().filter(ButtonType.OK::equals).isPresent();
    }

    /**
     * A plain group needs no confirmation. A linked group that cannot be resolved is refused
     * rather than confirmed. Placeholder rows carry a null channel because
     * confirmLinkedMembershipChange reads only linked(). At least one row is added, so a count of
     * 0 still asks.
     */
    public boolean confirmLinkedGroupImport(LayoutGroup visibleGroup, int channelCount) {
        if (!(visibleGroup instanceof LinkedLayoutGroup)) return true;
        ChannelRowContext context = resolveGroupContext(visibleGroup);
        if (context == null) return false;
        ArrayList<ChannelRowContext> contexts = new ArrayList<>();
        for (int index = 0; index < Math.max(channelCount, 1); index++) {
            contexts.add(new ChannelRowContext(visibleGroup, context.effectiveGroup(), context.effectiveLayout(), null));
        }
        return confirmLinkedMembershipChange(contexts, false);
    }

    public Layout getEffectiveLayout(LayoutGroup visibleGroup) {
        ChannelRowContext context = resolveGroupContext(visibleGroup);
        return context == null ? null : context.effectiveLayout();
    }

    public LayoutGroup getEffectiveGroup(LayoutGroup visibleGroup) {
        ChannelRowContext context = resolveGroupContext(visibleGroup);
        return context == null ? null : context.effectiveGroup();
    }

    /**
     * Scrolling starts when the pointer is within 100 pixels of the top or bottom. For a list 500
     * high, y below 100 scrolls up and y above 400 scrolls down. Only one thread runs at a time. A
     * running thread keeps its direction until the pointer returns to the middle band, or the drop
     * or drag ends.
     */
    private void setupAutoScroll(ListView listview) {
        listview.addEventFilter(DragEvent.DRAG_DROPPED, (EventHandler<DragEvent>) event -> stopAutoScroll());
        listview.addEventFilter(DragEvent.DRAG_DONE, (EventHandler<DragEvent>) event -> stopAutoScroll());
        listview.addEventFilter(DragEvent.DRAG_OVER, (EventHandler<DragEvent>) event -> {
            final double proximity = 100;
            Bounds tableBounds = listview.getLayoutBounds();
            double dragY = event.getY();
            double topYProximity = tableBounds.getMinY() + proximity;
            double bottomYProximity = tableBounds.getMaxY() - proximity;
            if (dragY < topYProximity) {
                if (autoScrollThread == null) {
                    autoScrollThread = new AutoScrollableListviewThread(listview);
                    autoScrollThread.scrollUp();
                    autoScrollThread.start();
                }
            } else if (dragY > bottomYProximity) {
                if (autoScrollThread == null) {
                    autoScrollThread = new AutoScrollableListviewThread(listview);
                    autoScrollThread.scrollDown();
                    autoScrollThread.start();
                }
            } else {
                if (autoScrollThread != null) {
                    autoScrollThread.stopScrolling();
                    autoScrollThread = null;
                }
            }
        });
    }

    private void stopAutoScroll() {
        if (autoScrollThread != null) {
            autoScrollThread.stopScrolling();
            autoScrollThread = null;
        }
    }

    /**
     * With several distinct source channels, the cancel flag is cleared first and checked before
     * each channel, so setting it stops the rest. A single target searches the list's selected
     * item.
     */
    private void doEpgSearch() {
        ArrayList<LayoutChannel> layoutChannels = getSharedPropertySelectedChannels();
        if (layoutChannels.isEmpty()) {
            return;
        }
        if (layoutChannels.size() > 1) {
            cancelEpgMultSearch = false;
            for (LayoutChannel chan : layoutChannels) {
                if (chan != null && !cancelEpgMultSearch) {
                    doChannelSearch(chan, true);
                }
            }
        } else {
            LayoutChannel chan = channelList.getSelectionModel().getSelectedItem();
            if (chan != null) {
                doChannelSearch(chan, false);
            }
        }
    }

    /**
     * The target channels and view state are taken before the runnable is handed to ProgressWait.
     */
    private void doAutoEpgSearch() {
        ArrayList<LayoutChannel> targetChannels = getSharedPropertyTargetChannels();
        ViewState viewState = captureViewState();

        Runnable runnable = () -> {
            ArrayList<IPTVBossEvent> events = new ArrayList<>();
            for (LayoutChannel layoutChan : targetChannels) {
                getAutoEvents(events, layoutChan);
            }
            if (!events.isEmpty()) {
                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), targetChannels, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId(), viewState));
            }
        };
        new ProgressWait(null, runnable, new TextFormatter().format("layoutEditor.assignEpgs"), new TextFormatter().format("errors.errorAssigningEpgs"));
    }

    /**
     * Only the top-rated match is used, and only fields that differ from the source channel are
     * recorded. A modify event is added whenever there is a match, even one that changes nothing.
     */
    private void getAutoEvents(ArrayList<IPTVBossEvent> events, LayoutChannel layoutChan) {
        Channel chan = IPTVBoss.getSourceManager().getChannel(layoutChan);
        HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
        String channel = Utils.getChannelNameWithoutCommonPrefixes(chan.getChannelname());
        ArrayList<EpgManager.RatedChannel> channels = IPTVBoss.getMatcherService().getRatedChannels(channel, chan.getOrgTvgid(), chan.getOrginalChannelName(), sensitivity.getSelectionModel().getSelectedItem());
        EpgManager.RatedChannel epgChan = channels != null && !channels.isEmpty() ? channels.getFirst() : null;
        if (epgChan != null) {
            if (!chan.getTvgid().equals(epgChan.getChannel().getOutputId())) {
                String[] values = Utils.getArrayValues(chan.getTvgid(), epgChan.getChannel().getOutputId());
                toChange.put(LayoutChannelComponent.TVGID, values);
            }
            if (chan.getEpgSourceId() != epgChan.getSource().getSourceid()) {
                String[] values = Utils.getArrayValues("" + chan.getEpgSourceId(), "" + epgChan.getSource().getSourceid());
                toChange.put(LayoutChannelComponent.EPGSOURCE, values);
            }
            String tvgLogo = epgChan.getChannel().getLogo();
            // A non-empty template logo for the EPG channel's original id replaces the channel's
            // own logo.
            if (epgChan.getSource().isUseLogoTemplate()) {
                String tvgLogoFromTemplate = epgChan.getSource().getLogoTemplate().get(epgChan.getChannel().getOriginalId());
                if (tvgLogoFromTemplate != null && !tvgLogoFromTemplate.isEmpty()) {
                    tvgLogo = tvgLogoFromTemplate;
                }
            }
            // The logo is changed only when the config allows automatic EPG logos and the new logo
            // is non-empty and different.
            if (IPTVBoss.getConfig().isUseEpgLogoAuto()) {
                if (tvgLogo != null && !tvgLogo.isEmpty() && !tvgLogo.equals(chan.getTvglogo())) {
                    String[] values = Utils.getArrayValues(chan.getTvglogo(), tvgLogo);
                    toChange.put(LayoutChannelComponent.TVGLOGO, values);
                }
            }
            if (chan.isMagicMapped()) {
                String[] values = Utils.getArrayValues("" + chan.isMagicMapped(), "" + Boolean.FALSE);
                toChange.put(LayoutChannelComponent.MAGICMAPPED, values);
            }
            events.add(new LayoutChannelModifyEvent(layoutChan, toChange));
        }
    }

    /**
     * No dialog opens when there are no targets.
     */
    private void batchEdit() {
        ArrayList<LayoutChannel> channels = getNameTargetChannels();
        if (!channels.isEmpty()) {
            new BatchReplaceName(channels, selectedLayout.getValue(), captureViewState());
        }
    }

    private void batchEditLogos() {
        ArrayList<LayoutChannel> channels = getSharedPropertyTargetChannels();
        if (!channels.isEmpty()) {
            new BatchReplaceLogo(channels, selectedLayout.getValue(), captureViewState());
        }
    }

    private void batchEditGroupNames() {
        ArrayList<LayoutGroup> groups = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
        if (!groups.isEmpty()) {
            new BatchReplaceGroupName(groups, getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()), selectedLayout.getValue());
        }
    }

    /**
     * With fewer than two selected rows the whole list is sorted. With two or more, the span from
     * the lowest to the highest selected index is sorted, including any unselected rows inside it.
     * The source pane refresh is posted even when nothing was sorted.
     */
    private void sortChannelsAtoZ() {
        if (!isChannelOrderEditingAllowed()) {
            return;
        }

        LayoutGroup group = groupsList.getSelectionModel().getSelectedItem();
        if (group != null && (channelList.getSelectionModel().getSelectedItems() != null) && !channelList.getSelectionModel().getSelectedItems().isEmpty()) {
            ObservableList<LayoutChannel> items = getMutableChannelItems();
            if ((channelList.getSelectionModel().getSelectedItems().size() < 2)) {
                items.sort(layoutChannelAlphabeticalComparator());
            } else {
                // Selected indices follow selection order, not position, so they are sorted before
                // taking the first and last as span bounds. For example, 5, 2 and 8 become 2, 5
                // and 8, and subList(2, 9) sorts rows 2 through 8.
                ArrayList<Integer> indices = new ArrayList<Integer>(channelList.getSelectionModel().getSelectedIndices());
                Collections.sort(indices);
                List<LayoutChannel> subList;
                subList = items.subList(indices.getFirst(), indices.getLast() + 1);
                subList.sort(layoutChannelAlphabeticalComparator());
            }
            saveChannelOrder(getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()));
        }
        Platform.runLater(() -> IPTVBoss.getSourceGUIPane().update());
    }

    /**
     * The selected groups are captured before the reorder and saved afterwards. The span rule is
     * the same as for channels.
     */
    private void sortGroupsAtoZ() {
        ArrayList<LayoutGroup> groups = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
        if ((groupsList.getSelectionModel().getSelectedItems().size() < 2)) {
            groupsList.getItems().sort(layoutGroupAlphabeticalComparator());
        } else {
            ArrayList<Integer> indices = new ArrayList<Integer>(groupsList.getSelectionModel().getSelectedIndices());
            Collections.sort(indices);
            List<LayoutGroup> subList;
            subList = groupsList.getItems().subList(indices.getFirst(), indices.getLast() + 1);
            subList.sort(layoutGroupAlphabeticalComparator());
        }
        saveGroupsOrder(groups);
    }

    private Comparator<LayoutChannel> layoutChannelAlphabeticalComparator() {
        return NameSortUtil.comparing(this::getLayoutChannelSortName, numbersFirstWhenSorting());
    }

    private Comparator<LayoutGroup> layoutGroupAlphabeticalComparator() {
        return NameSortUtil.comparing(LayoutGroup::getName, numbersFirstWhenSorting());
    }

    /**
     * A layout channel with no source channel sorts under the empty name. Bracketed prefixes and
     * suffixes are stripped when the config asks to ignore them.
     */
    private String getLayoutChannelSortName(LayoutChannel layoutChannel) {
        Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
        String channelName = channel == null ? "" :
                LayoutChannelNameResolver.resolve(layoutChannel, channel);
        return IPTVBoss.getConfig().isIgnorePrefixesWhenSorting()
                ? NameSortUtil.removeBracketedPrefixSuffix(channelName)
                : channelName;
    }

    /**
     * With no config loaded, numbers sort first.
     */
    private boolean numbersFirstWhenSorting() {
        return IPTVBoss.getConfig() == null
                || IPTVBoss.getConfig().isNumbersFirstWhenSorting();
    }

    private void addPrefixSuffix() {
        ArrayList<LayoutChannel> channels = getNameTargetChannels();
        if (!channels.isEmpty()) {
            new PrefixSuffix(channels, selectedLayout.getValue(), captureViewState());
            if (groupsList.getSelectionModel().getSelectedItem() != null) {
                channelList.refresh();
            }
        }
    }

    /**
     * Disables every single-channel action but save. The name mode box is enabled only when more
     * than one row is selected. The revert button is hidden and unmanaged so it takes no layout
     * space.
     */
    private void startMultiEdit() {
        openStreamButton.setDisable(true);
        openEpgButton.setDisable(true);
        saveChannelButton.setDisable(false);
        searchEpgButton.setDisable(true);
        revertChannelName.setDisable(true);
        layoutChannelNameMode.setDisable(channelList.getSelectionModel().getSelectedItems().size() <= 1);
        revertChannelName.setVisible(false);
        revertChannelName.setManaged(false);
        showInfo.setDisable(true);
        getLogoButton.setDisable(true);
        findReplaceLogo.setDisable(true);
        getM3ULogoButton.setDisable(true);
        autoEpgButton.setDisable(true);
        mulitEditEnabled = true;
    }

    /**
     * Case-insensitive substring match. An empty value matches every group whose name is non-null.
     */
    private void filterGroups(String newValue) {
        filteredGroupList.setPredicate(data -> Strings.CI.contains(data.getName(), newValue));
    }


    private void doChannelSearch(LayoutChannel chan, boolean multi) {
        new EpgSearchResults(chan, "", multi);
    }


    private void filterChannels(String newValue) {
        applyChannelFilter();
    }

    /**
     * Checks run in order: health filter, metadata filters, then the search text. The search text
     * is read once, so later typing needs another call. The search compares against the
     * precomputed channelSearchNames, and a channel with no entry there never matches a non-empty
     * search.
     */
    private void applyChannelFilter() {
        String searchValue = searchChannelList.getText();
        filteredChannelList.setPredicate(data -> {
            if (!healthChannelFilter.test(data)) {
                return false;
            }
            if (!matchesMetadataFilters(data)) {
                return false;
            }
            if (searchValue.isEmpty()) {
                return true;
            }
            String displayName = channelSearchNames.get(data);
            return displayName != null && Strings.CI.contains(displayName, searchValue);
        });

        // With no search, health focus or metadata filter active, the list shows the source items
        // directly instead of the filtered view.
        if (!searchValue.isEmpty() || healthFocusActive || metadataFilterActive()) {
            channelList.setItems(filteredChannelList);
        } else {
            channelList.setItems(channelSourceItems);
        }
        updateSelectChannelsCheckbox();
        updateChannelActionAvailability();
    }

    private boolean metadataFilterActive() {
        return missingEpgFilter.isSelected() || missingLogoFilter.isSelected();
    }

    private boolean matchesMetadataFilters(LayoutChannel layoutChannel) {
        if (!metadataFilterActive()) {
            return true;
        }
        // Without a source manager, a null source channel is passed to the metadata check.
        Channel sourceChannel = IPTVBoss.getSourceManager() == null ? null
                : IPTVBoss.getSourceManager().getChannel(layoutChannel);
        return LayoutHealthPresentation.matchesMetadataFilter(layoutChannel.getType(), sourceChannel,
                missingEpgFilter.isSelected(), missingLogoFilter.isSelected());
    }

    /**
     * The pending load is cancelled and its gate invalidated before the rows are emptied.
     */
    private void clearChannelList() {
        cancelChannelListLoad();
        clearChannelListContents();
    }

    /**
     * Calls made off the FX thread are reposted there and return at once, so the rows are emptied
     * later, not before this method returns.
     */
    private void clearChannelListContents() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::clearChannelListContents);
            return;
        }
        restoreEditorSelectionSilently(this::clearChannelListContentsOwned);
    }

    /**
     * New collections replace the old ones rather than clearing them in place. The FilteredList is
     * rebuilt because a FilteredList is bound to the source list it was created with.
     */
    private void clearChannelListContentsOwned() {
        channelSourceItems = FXCollections.observableArrayList();
        channelRowContexts = new ArrayList<>();
        channelRowPresentations = Map.of();
        channelRowPresentationsInSourceOrder = List.of();
        channelSearchNames = Map.of();
        filteredChannelList = new FilteredList<>(channelSourceItems, channel -> true);
        channelList.setItems(filteredChannelList);
        channelAedContext = null;
    }

    private void cancelChannelListLoad() {
        channelLoadGate.invalidate();
        if (channelLoadTask != null) {
            channelLoadTask.cancel(false);
            channelLoadTask = null;
        }
        setChannelListLoading(false);
    }

    /**
     * While loading, the list, search, filters and channel buttons are disabled and the channel
     * details are refreshed. When loading ends, action availability is recomputed and any pending
     * summaries are posted to run after the current event. channelButtons may still be null here.
     */
    private void setChannelListLoading(boolean loading) {
        channelLoadingOverlay.setVisible(loading);
        if (loading) {
            channelLoadingOverlay.toFront();
        }
        channelList.setDisable(loading);
        searchChannelList.setDisable(loading);
        selectChannels.setDisable(loading);
        missingEpgFilter.setDisable(loading);
        missingLogoFilter.setDisable(loading);
        if (channelButtons != null) {
            channelButtons.setDisable(loading);
        }
        if (loading) {
            updateChannel();
        }
        if (!loading) {
            updateChannelActionAvailability();
            if (!pendingAedSummaries.isEmpty()) {
                Platform.runLater(this::showPendingAedSummaries);
            }
        }
    }

    /**
     * Coalesces repeated requests into one posted update. Each call that actually posts bumps the
     * generation and captures it, so only the newest posted runnable does any work. For example:
     * schedule posts generation 1, invalidate moves to 2, and a second schedule posts 3. The first
     * runnable then sees 1 against 3 and returns, and only the second rebuilds.
     */
    private void scheduleChannelListUpdate() {
        if (channelListUpdateScheduled) {
            return;
        }
        channelListUpdateScheduled = true;
        long scheduleGeneration = ++channelListScheduleGeneration;
        Platform.runLater(() -> {
            // A newer schedule or an invalidation supersedes this posted update.
            if (scheduleGeneration != channelListScheduleGeneration) {
                return;
            }
            channelListUpdateScheduled = false;
            updateGroup();
            updateChannelList();
        });
    }

    /**
     * Bumping the generation makes any runnable already posted return without work. Clearing the
     * flag lets the next schedule post again.
     */
    private void invalidateScheduledChannelListUpdate() {
        channelListScheduleGeneration++;
        channelListUpdateScheduled = false;
    }

    /**
     * Always runs on the FX thread. When editorNavigation.defer returns true, it has taken this
     * call to replay later, and the replay passes through defer again.
     */
    public void restoreEditorSelection(int layoutId, List<LayoutGroup> groups,
                                       List<LayoutChannel> channels, Integer fallbackChannelIndex) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> restoreEditorSelection(
                    layoutId, groups, channels, fallbackChannelIndex));
            return;
        }

        if (editorNavigation.defer(
                () -> restoreEditorSelection(layoutId, groups, channels, fallbackChannelIndex))) {
            return;
        }

        restoreEditorSelectionSilently(() -> restoreEditorSelectionOwned(
                layoutId, groups, channels, fallbackChannelIndex));
    }

    /**
     * An unknown layout id leaves the editor unchanged. The layout is selected only when it
     * differs from the current one.
     */
    private void restoreEditorSelectionOwned(int layoutId, List<LayoutGroup> groups,
                                             List<LayoutChannel> channels, Integer fallbackChannelIndex) {
        Layout layout = IPTVBoss.getLayoutManager().getLayout(layoutId);
        if (layout == null) {
            return;
        }
        clearHealthFocus();

        selectGroups.setSelected(false);
        if (!layout.equals(selectedLayout.getSelectionModel().getSelectedItem())) {
            selectedLayout.getSelectionModel().select(layout);
        }

        updateGroupList();
        groupsList.getSelectionModel().clearSelection();
        if (groups != null) {
            // Requested groups are matched by layout id and group id, not by object equality. A
            // requested group with no visible match is skipped.
            for (LayoutGroup requested : groups) {
                for (LayoutGroup visible : groupsList.getItems()) {
                    if (visible.getLayoutId() == requested.getLayoutId()
                            && visible.getGroupId() == requested.getGroupId()) {
                        groupsList.getSelectionModel().select(visible);
                        break;
                    }
                }
            }
        }

        // Channel selection is applied once the rebuilt rows are in place.
        updateGroup();
        // Drops any update posted earlier so it cannot run a second rebuild after this one.
        invalidateScheduledChannelListUpdate();
        updateChannelList(() -> {
            channelList.getSelectionModel().clearSelection();
            if (channels != null && !channels.isEmpty()) {
                for (int index = 0; index < channelList.getItems().size(); index++) {
                    ChannelRowContext context = getChannelRowContext(index);
                    if (context == null) {
                        continue;
                    }
                    LayoutChannel actual = context.channel();
                    // A row matches on the channel's layout id and id, and the requested group id
                    // may be either the visible group's or the effective group's. A channel
                    // requested through either group id is therefore found, and several rows can
                    // be selected.
                    boolean matches = channels.stream().anyMatch(requested ->
                            requested.getLayoutId() == actual.getLayoutId()
                                    && requested.getId() == actual.getId()
                                    && (requested.getGroupId() == context.visibleGroup().getGroupId()
                                    || requested.getGroupId() == context.effectiveGroup().getGroupId()));
                    if (matches) {
                        channelList.getSelectionModel().select(index);
                    }
                }
            } else if (fallbackChannelIndex != null && !channelList.getItems().isEmpty()) {
                // Clamps the fallback into the current rows. For example, 7 with 5 rows selects
                // index 4, and -3 selects index 0.
                int index = Math.max(0, Math.min(fallbackChannelIndex,
                        channelList.getItems().size() - 1));
                channelList.getSelectionModel().select(index);
            }
            if (!channelList.getSelectionModel().getSelectedItems().isEmpty()) {
                scrollToSelectedChannel();
            }
            updateChannel();
        });
    }

    /**
     * No selection or multi-edit clears the preview, and with auto-loading off only a notice is
     * shown.
     */
    public void handleLogoButton() {
        LayoutChannel selectedChannel = channelList.getSelectionModel().getSelectedItem();
        if (selectedChannel == null) {
            clearLogoState();
        } else if (!IPTVBoss.getConfig().isAutoLoadLogos()) {
            showLogoState(new TextFormatter().format("layoutEditor.logoPreviewDisabled"));
        } else if (!mulitEditEnabled) {
            Channel channel = IPTVBoss.getSourceManager().getChannel(selectedChannel);
            // Preview the effective logo presented for the selected channel.
            loadLogo(channel, getSelectedChannelPresentationLogo());
        } else {
            clearLogoState();
        }
    }

    /**
     * For several selected rows, one event is added per channel whose EPG source exists and whose
     * EPG logo is non-empty. The change map may be empty when the logo already matches. This path
     * always returns true. For one row, the logo comes from the tvgid box, and an event is added
     * only when it differs. It returns true whenever the source channel exists.
     */
    private boolean updateLogoFromEpg() {
        if (channelList.getSelectionModel().getSelectedItems().size() > 1) {
            ArrayList<LayoutChannel> list = getSharedPropertySelectedChannels();
            ArrayList<IPTVBossEvent> events = new ArrayList<>();
            for (LayoutChannel layoutChannel : list) {
                Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                EpgSource source = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
                if (source != null) {
                    EpgChannel chan = IPTVBoss.getDatabase().getEpgChannelFromOutputId(channel.getTvgid());
                    if (chan != null) {
                        String tvgLogo = chan.getLogo();
                        // A non-empty logo from the source template, keyed by the EPG channel's
                        // original id, takes precedence over the EPG logo.
                        if (chan.getSource().isUseLogoTemplate()) {
                            String tvgLogoFromTemplate = chan.getSource().getLogoTemplate().get(chan.getOriginalId());
                            if (tvgLogoFromTemplate != null && !tvgLogoFromTemplate.isEmpty()) {
                                tvgLogo = tvgLogoFromTemplate;
                            }
                        }
                        if (tvgLogo != null && !tvgLogo.isEmpty()) {
                            HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                            if (!channel.getTvglogo().equals(tvgLogo)) {
                                String[] values = Utils.getArrayValues(channel.getTvglogo(), tvgLogo);
                                toChange.put(LayoutChannelComponent.TVGLOGO, values);
                            }
                            events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
                        }
                    }
                }
            }
            dispatchChannelBatch(events, list);
            return true;
        } else {
            EpgChannel chan = tvgid.getSelectedItem();
            if (chan != null && chan.getLogo() != null && !chan.getLogo().isEmpty()) {
                Channel channel = IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem());
                if (channel != null) {
                    HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                    if (!channel.getTvglogo().equals(chan.getLogo())) {
                        String[] values = Utils.getArrayValues(channel.getTvglogo(), chan.getLogo());
                        toChange.put(LayoutChannelComponent.TVGLOGO, values);
                        IPTVBoss.getEventHandler().addEvent(new LayoutChannelModifyEvent(channelList.getSelectionModel().getSelectedItem(), toChange));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resets the logo to the channel's original playlist logo. With several rows selected it
     * returns true only if at least one event was built, and an event's change map may be empty.
     * With one row it returns true when an original logo exists, even if nothing changed.
     */
    private boolean updateLogoFromM3U() {
        if (channelList.getSelectionModel().getSelectedItems().size() > 1) {
            ArrayList<LayoutChannel> list = getSharedPropertySelectedChannels();
            ArrayList<IPTVBossEvent> events = new ArrayList<>();
            for (LayoutChannel layoutChannel : list) {
                Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                if (channel.getOrgLogo() != null && !channel.getOrgLogo().isEmpty()) {
                    HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                    if (hasDifferentLogo(channel.getTvglogo(), channel.getOrgLogo())) {
                        String[] values = Utils.getArrayValues(channel.getTvglogo(), channel.getOrgLogo());
                        toChange.put(LayoutChannelComponent.TVGLOGO, values);
                    }
                    events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
                }
            }

            if (!events.isEmpty()) {
                dispatchChannelBatch(events, list);
                return true;
            }

        } else {
            Channel channel = IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem());
            if (channel != null && channel.getOrgLogo() != null && !channel.getOrgLogo().isEmpty()) {
                HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                if (hasDifferentLogo(channel.getTvglogo(), channel.getOrgLogo())) {
                    String[] values = Utils.getArrayValues(channel.getTvglogo(), channel.getOrgLogo());
                    toChange.put(LayoutChannelComponent.TVGLOGO, values);
                    IPTVBoss.getEventHandler().addEvent(new LayoutChannelModifyEvent(channelList.getSelectionModel().getSelectedItem(), toChange));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Null-safe comparison: two nulls are equal, while null and "" count as different.
     */
    static boolean hasDifferentLogo(String currentLogo, String originalLogo) {
        return !Objects.equals(currentLogo, originalLogo);
    }

    /**
     * The save targets are the channels of the distinct selected row contexts.
     */
    public void saveCurrentChannel() {
        ArrayList<LayoutChannel> channels = distinctSelectedChannelRowContexts().stream()
                .map(ChannelRowContext::channel)
                .collect(Collectors.toCollection(ArrayList::new));
        saveCurrentChannel(channels);
    }

    /**
     * Works on a copy of the targets. The unsaved flag is cleared only when the batch dispatch
     * reports success.
     */
    private void saveCurrentChannel(List<LayoutChannel> channels) {
        ArrayList<LayoutChannel> channelTargets = new ArrayList<>(channels);
        ArrayList<IPTVBossEvent> events = getChannelSaveEvents(channelTargets);
        if (!dispatchChannelBatch(events, channelTargets)) {
            return;
        }
        unsavedChannelChanges = false;
        updateSaveButtonState();
    }

    /**
     * Builds one modify event per layout channel by comparing each editor field with the channel's
     * current value. Channels whose source channel cannot be found produce no event.
     */
    private ArrayList<IPTVBossEvent> getChannelSaveEvents(ArrayList<LayoutChannel> channels) {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        int count = 0;
        int logoCount = 0;
        Set<String> updatedSourceChannels = new HashSet<>();
        Set<String> updatedIgnoreNameChannels = new HashSet<>();
        for (LayoutChannel layoutChannel : channels) {
            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            EpgChannel newEpgChannel = null;
            HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
            // Priority is compared only when the feature is available, the priority control was
            // changed and the channel is live. Objects.equals lets a null priority on either side
            // compare without failing.
            if (StreamPriority.isAvailable() && channelPriorityChanged && layoutChannel.getType() == Category.Type.LIVE) {
                Integer priority = selectedStreamPriority(channelStreamPriority);
                if (!Objects.equals(priority, layoutChannel.getStreamPriority())) {
                    toChange.put(LayoutChannelComponent.STREAMPRIORITY,
                            Utils.getArrayValues(StreamPriority.encode(layoutChannel.getStreamPriority()), StreamPriority.encode(priority)));
                }
            }
            if (channel != null) {
                // Several layout channels can share one source channel, keyed as
                // sourceId:channelKey. Shared source properties are written only for the first
                // such channel in the list, so a later duplicate never adds a second, competing
                // change. NAMED_CUSTOM channels always qualify and, because of the short-circuit,
                // never add their key to the set.
                boolean updateSharedProperties = layoutChannel.getNameMode() == LayoutChannelNameMode.NAMED_CUSTOM
                        || updatedSourceChannels.add(channel.getSourceId() + ":" + channel.getChannelKey());
                if (updateSharedProperties && channelName.isEditable() && !LayoutChannelNameResolver.resolveBase(layoutChannel, channel).equals(channelName.getText())) {
                    String currentName = LayoutChannelNameResolver.resolveBase(layoutChannel, channel);
                    String[] values = Utils.getArrayValues(currentName, channelName.getText());
                    toChange.put(LayoutChannelComponent.NAME, values);
                }
                // Numbers run consecutively across the selection because each number is reserved
                // below. Example: "100" is typed, three channels are selected and nothing else is
                // taken. The first channel gets 100. The second hits 100 and moves to 101. The
                // third starts at 100 + count (1), hits 101 and lands on 102.
                if (channelNumber.isEditable()) {
                    Layout channelLayout = IPTVBoss.getLayoutManager().getLayout(layoutChannel.getLayoutId());
                    int newNumber;
                    try {
                        newNumber = Integer.parseInt(channelNumber.getText());
                    } catch (NumberFormatException e) {
                        // Text that is not a whole number, or any value below 1, becomes -1, and
                        // -1 is what gets saved as the channel's number.
                        newNumber = -1;
                    }
                    if (newNumber < 1) {
                        newNumber = -1;
                    } else {
                        // count holds how many numbers earlier channels had to skip, so this
                        // channel starts past them.
                        newNumber += count;
                    }
                    if (newNumber != -1) {
                        // skip numbers already taken by other channels of the layout
                        while (channelLayout.getCustomChannelNumbers().get(newNumber) != null && !channelLayout.getCustomChannelNumbers().get(newNumber).equals(layoutChannel)) {
                            newNumber++;
                            count++;
                        }
                    }
                    if (layoutChannel.getCustomChannelNumber() != newNumber) {
                        String[] values = Utils.getArrayValues(Integer.toString(layoutChannel.getCustomChannelNumber()), Integer.toString(newNumber));
                        toChange.put(LayoutChannelComponent.NUMBER, values);
                        // The number is reserved in the layout map now, before the event runs, so
                        // the following channels in this loop skip it.
                        channelLayout.getCustomChannelNumbers().put(newNumber, layoutChannel);
                    }
                }
                if (updateSharedProperties) {
                    int newSourceValue = -1;
                    if (!tvgid.getItems().isEmpty() && tvgid.getSelectedItem() != null) {
                        String newValue;
                        // Picking the "None" entry clears the tvg id, but only while the channel's
                        // current EPG source still exists. Otherwise the entry's output id is
                        // written.
                        if (tvgid.getSelectedItem().getStringNames().contains("None") && IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId()) != null) {
                            newValue = "";
                        } else {
                            newValue = tvgid.getSelectedItem().getOutputId();
                        }
                        if (!channel.getTvgid().equals(newValue)) {
                            String[] values = Utils.getArrayValues(channel.getTvgid(), newValue);
                            toChange.put(LayoutChannelComponent.TVGID, values);
                            // This is remembered only when the tvg id actually changes, and it
                            // drives the automatic EPG logo below.
                            newEpgChannel = tvgid.getSelectedItem();
                        }
                    }
                    if (!tvgsource.getItems().isEmpty() && tvgsource.getSelectedItem() != null) {
                        // When items are present but nothing is selected, the source stays -1 and
                        // -1 is written as the new source id.
                        newSourceValue = tvgsource.getSelectedItem().getSourceid();
                    }
                    if (!tvgsource.getItems().isEmpty() && channel.getEpgSourceId() != newSourceValue) {
                        String[] values = Utils.getArrayValues("" + channel.getEpgSourceId(), "" + newSourceValue);
                        toChange.put(LayoutChannelComponent.EPGSOURCE, values);
                    }
                    if (tvglogo.isEditable() && !channel.getTvglogo().equals(tvglogo.getText())) {
                        String logo = tvglogo.getText();
                        Optional<Utils.SequentialPlaceholder> sequentialPlaceholder = Utils.findSequentialPlaceholder(logo);
                        if (sequentialPlaceholder.isPresent()) {
                            // Each channel that receives a typed logo takes the next number. A
                            // placeholder starting at 1 therefore renders 1, 2, 3 across three
                            // channels. A channel whose stored logo equals the raw field text is
                            // skipped and uses no number.
                            int newNumber = sequentialPlaceholder.get().startingNumber() + logoCount;
                            logoCount++;
                            logo = sequentialPlaceholder.get().render(logo, newNumber);
                        }
                        String[] values = Utils.getArrayValues(channel.getTvglogo(), logo);
                        toChange.put(LayoutChannelComponent.TVGLOGO, values);
                    } else if (IPTVBoss.getConfig().isUseEpgLogoAuto() && newEpgChannel instanceof EpgRealChannel) {
                        EpgRealChannel realChannel = (EpgRealChannel) newEpgChannel;
                        String tvgLogo = realChannel.getLogo();
                        EpgSource epgSource = realChannel.getSource();
                        if (epgSource != null && epgSource.isUseLogoTemplate()) {
                            // A non-empty template entry for the channel's original id takes
                            // precedence over the EPG channel's own logo.
                            String tvgLogoFromTemplate = epgSource.getLogoTemplate().get(realChannel.getOriginalId());
                            if (tvgLogoFromTemplate != null && !tvgLogoFromTemplate.isEmpty()) {
                                tvgLogo = tvgLogoFromTemplate;
                            }
                        }
                        if (channel.getTvglogo() != null) {
                            if (tvgLogo != null && !tvgLogo.isEmpty() && !channel.getTvglogo().equals(tvgLogo)) {
                                String[] values = Utils.getArrayValues(channel.getTvglogo(), tvgLogo);
                                toChange.put(LayoutChannelComponent.TVGLOGO, values);
                            }
                        }
                    }
                    // A disabled control marks a property that does not apply to the current
                    // selection, so that property is left unchanged.
                    if (!staleEventName.isDisable()) {
                        if (channel.isStaleEventName() != staleEventName.isSelected()) {
                            String[] values = Utils.getArrayValues("" + channel.isStaleEventName(), "" + staleEventName.isSelected());
                            toChange.put(LayoutChannelComponent.STALEEVENTNAME, values);
                        }
                    }
                    if (!autoUpdateLogo.isDisable()) {
                        if (channel.isUpdateLogoOnSync() != autoUpdateLogo.isSelected()) {
                            String[] values = Utils.getArrayValues("" + channel.isUpdateLogoOnSync(), "" + autoUpdateLogo.isSelected());
                            toChange.put(LayoutChannelComponent.AUTOUPDATELOGOS, values);
                        }
                    }
                    String logoUpdateSource = channel.getUpdateLogoSource();
                    // A missing update source is treated as empty, and the comparison ignores
                    // case.
                    if (logoUpdateSource == null) {
                        logoUpdateSource = "";
                    }
                    if (!autoUpdateLogoSource.isDisable()) {
                        if (!logoUpdateSource.equalsIgnoreCase(autoUpdateLogoSource.getSelectionModel().getSelectedItem())) {
                            String[] values = Utils.getArrayValues("" + logoUpdateSource, "" + autoUpdateLogoSource.getSelectionModel().getSelectedItem());
                            toChange.put(LayoutChannelComponent.AUTOUPDATELOGOSOURCE, values);
                        }
                    }
                }
                // Ignore-name applies only to NAMED_UNIVERSAL channels. It is skipped while the
                // checkbox is indeterminate, which leaves mixed values untouched. It uses its own
                // key set, so it is applied once per source channel independently of the
                // shared-property check above.
                if (layoutChannel.getNameMode() == LayoutChannelNameMode.NAMED_UNIVERSAL
                        && !ignoreNameChanges.isDisable() && !ignoreNameChanges.isIndeterminate()
                        && updatedIgnoreNameChannels.add(channel.getSourceId() + ":" + channel.getChannelKey())
                        && channel.isIgnoreNameChanges() != ignoreNameChanges.isSelected()) {
                    String[] values = Utils.getArrayValues("" + channel.isIgnoreNameChanges(), "" + ignoreNameChanges.isSelected());
                    toChange.put(LayoutChannelComponent.IGNORENAMECHANGES, values);
                }
                if (!enabled.isDisable()) {
                    if (layoutChannel.isEnabled() != enabled.isSelected()) {
                        String[] values = Utils.getArrayValues("" + layoutChannel.isEnabled(), "" + enabled.isSelected());
                        toChange.put(LayoutChannelComponent.ENABLED, values);
                    }
                }
                // One event per channel carries all of its changed components, each as an old/new
                // value pair.
                if (!toChange.isEmpty()) {
                    events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
                }
            }
        }
        return events;
    }

    private void saveCurrentGroup() {
        // The selection is copied so the groups being saved stay fixed even if the selection
        // changes while events are built.
        ArrayList<LayoutGroup> groups = new ArrayList<>(groupsList.getSelectionModel().getSelectedItems());
        saveCurrentGroup(groups);
    }

    private void saveCurrentGroup(List<LayoutGroup> groupsToSave) {
        ArrayList<LayoutGroup> groups = new ArrayList<>(groupsToSave);
        ArrayList<LayoutChannel> channelReturn = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        ArrayList<IPTVBossEvent> events = getGroupSaveEvents(groups);
        // A single event is posted on its own. Two or more are posted as one batch together with
        // the saved groups, the selected channels and the current layout id.
        if (events.size() < 2) {
            if (!events.isEmpty()) {
                IPTVBossEvent event = events.getFirst();
                if (event != null) {
                    IPTVBoss.getEventHandler().addEvent(event);
                }
            }
        } else {
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, groups, channelReturn, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
        }
        groupsList.refresh();
        unsavedGroupChanges = false;
        updateSaveButtonState();
    }

    private ArrayList<IPTVBossEvent> getGroupSaveEvents(ArrayList<LayoutGroup> groups) {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        for (LayoutGroup group : groups) {
            if (group == null) {
                continue;
            }
            boolean groupRemovedByMerge = false;
            if (!groupName.isDisable() && !group.getName().equals(groupName.getText())) {
                String newValue = groupName.getText();
                if (selectedLayout.getSelectionModel().getSelectedItem().getLayoutGroupByName(newValue, group.getType()) != null) {
                    LayoutGroup merged = selectedLayout.getSelectionModel().getSelectedItem().getLayoutGroupByName(newValue, group.getType());
                    // Renaming a group to the name of an existing group of the same type merges
                    // the two. The renamed group's channels move to the end of the existing group.
                    // Example: if the target already holds 4 channels, the moved channels get
                    // orders 5, 6, 7.
                    int order = IPTVBoss.getLayoutManager().getLayout(group.getLayoutId()).getChannels(SelectionType.CATEGORY, merged.getGroupId(), merged.getType()).size();
                    order++;
                    ArrayList<LayoutChannel> channels = IPTVBoss.getLayoutsEditorPane().getLayoutChannelArray(IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().getSelectedItems());
                    Layout layout = IPTVBoss.getLayoutManager().getLayout(group.getLayoutId());

                    for (LayoutChannel channel : layout.getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType())) {
                        HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                        String[] values = Utils.getArrayValues("" + channel.getGroupId(), "" + merged.getGroupId());
                        toChange.put(LayoutChannelComponent.GROUP, values);

                        String[] values2 = Utils.getArrayValues("" + channel.getOrder(), "" + order);
                        toChange.put(LayoutChannelComponent.ORDER, values2);

                        events.add(new LayoutChannelModifyEvent(channel, toChange));
                        order = order + 1;
                    }

                    ArrayList<Category> categories = group.getNewChannelCategories();
                    String original = null;
                    try {
                        // The category list is serialized before and after appending, and the
                        // event is added only when the two JSON forms differ. The merged group's
                        // list is changed in place before the event runs.
                        original = mapper.writer().writeValueAsString(merged.getNewChannelCategories());
                        merged.getNewChannelCategories().addAll(categories);
                        String newValue2 = mapper.writer().writeValueAsString(merged.getNewChannelCategories());
                        if (!original.equals(newValue2)) {
                            HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                            String[] values = Utils.getArrayValues(original, newValue2);
                            toChange.put(LayoutGroupComponent.CATEGORIES, values);
                            events.add(new LayoutGroupModifyEvent(merged, toChange, null));
                        }
                    } catch (JsonProcessingException e) {
                        // A serialization failure only drops the category event; the merge still
                        // goes ahead.
                        e.printStackTrace();
                    }

                    events.add(new RemoveLayoutGroupEvent(group, groups, channels));
                    // Groups linked to a template group are removed along with it.
                    if (IPTVBoss.getLayoutManager().isTemplateItem(group)) {
                        for (LayoutGroup linkedGroup : IPTVBoss.getLayoutManager().getLinkedLayoutGroups(group)) {
                            events.add(new RemoveLayoutGroupEvent(linkedGroup, groups, channels));
                        }
                    }
                    groupRemovedByMerge = true;
                } else {
                    HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                    String[] values = Utils.getArrayValues(group.getName(), newValue);
                    toChange.put(LayoutGroupComponent.NAME, values);
                    LayoutGroupModifyEvent event = new LayoutGroupModifyEvent(group, toChange, new ArrayList<>(IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().getSelectedItems()));
                    events.add(event);
                    // The name is changed on the group right away, not only through the event.
                    group.setName(newValue);
                }
            }
            // A group removed by a merge no longer exists, so its priority and sports settings are
            // not saved.
            if (groupRemovedByMerge) {
                continue;
            }
            if (StreamPriority.isAvailable() && groupPriorityChanged && group.getType() == Category.Type.LIVE) {
                Integer priority = selectedStreamPriority(groupStreamPriority);
                if (!Objects.equals(priority, group.getStreamPriority())) {
                    HashMap<LayoutGroupComponent, String[]> changes = new HashMap<>();
                    changes.put(LayoutGroupComponent.STREAMPRIORITY, Utils.getArrayValues(StreamPriority.encode(group.getStreamPriority()),
                            StreamPriority.encode(priority)));
                    events.add(new LayoutGroupModifyEvent(group, changes, new ArrayList<>()));
                }
            }
            appendCustomSportsPresentationChanges(group, events);
        }
        return events;
    }

    private void appendCustomSportsPresentationChanges(LayoutGroup group, ArrayList<IPTVBossEvent> events) {
        // Nothing is compared while the sports presentation box is disabled.
        if (group == null || customSportsPresentationBox.isDisable()) {
            return;
        }
        HashMap<LayoutGroupComponent, String[]> changes = new HashMap<>();
        String prefix = sportsNamePrefix.getText() == null ? "" : sportsNamePrefix.getText();
        if (!group.getSportsNamePrefix().equals(prefix)) {
            changes.put(LayoutGroupComponent.SPORTSNAMEPREFIX, Utils.getArrayValues(group.getSportsNamePrefix(), prefix));
        }
        // An unset padding counts as 2. Empty text fields and an unset logo set count as "".
        int padding = sportsNamePadding.getValue() == null ? 2 : sportsNamePadding.getValue();
        if (group.getSportsNamePadding() != padding) {
            changes.put(LayoutGroupComponent.SPORTSPADDING, Utils.getArrayValues(String.valueOf(group.getSportsNamePadding()), String.valueOf(padding)));
        }
        CustomSportsLogoCatalog.LogoSet selectedLogo = sportsLogoSet.getSelectionModel().getSelectedItem();
        String logoSet = selectedLogo == null ? "" : selectedLogo.id();
        if (!group.getSportsLogoSet().equals(logoSet)) {
            changes.put(LayoutGroupComponent.SPORTSLOGOSET, Utils.getArrayValues(group.getSportsLogoSet(), logoSet));
        }
        String logoTemplate = sportsLogoTemplate.getText() == null ? "" : sportsLogoTemplate.getText();
        if (!group.getSportsLogoTemplate().equals(logoTemplate)) {
            changes.put(LayoutGroupComponent.SPORTSLOGOTEMPLATE, Utils.getArrayValues(group.getSportsLogoTemplate(), logoTemplate));
        }
        if (group.isOverrideAedName() != overrideAedName.isSelected()) {
            changes.put(LayoutGroupComponent.OVERRIDESAEDNAME, Utils.getArrayValues(String.valueOf(group.isOverrideAedName()), String.valueOf(overrideAedName.isSelected())));
        }
        if (group.isOverrideAedLogo() != overrideAedLogo.isSelected()) {
            changes.put(LayoutGroupComponent.OVERRIDESAEDLOGO, Utils.getArrayValues(String.valueOf(group.isOverrideAedLogo()), String.valueOf(overrideAedLogo.isSelected())));
        }
        if (group.isExcludeLinearChannels() != excludeLinearChannels.isSelected()) {
            changes.put(LayoutGroupComponent.EXCLUDELINEARCHANNELS, Utils.getArrayValues(String.valueOf(group.isExcludeLinearChannels()), String.valueOf(excludeLinearChannels.isSelected())));
        }
        // All differing sports settings go into a single group event.
        if (!changes.isEmpty()) {
            events.add(new LayoutGroupModifyEvent(group, changes, new ArrayList<>(IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().getSelectedItems())));
        }
    }

    public void refreshHealthOptions() {
        groupsList.refresh();
        // The channel list is rebuilt only while health focus is on; otherwise only the group
        // cells are redrawn.
        if (healthFocusActive) {
            updateChannelList();
        }
    }

    public void updateChannel() {
        // Returns without touching the fields while navigation is pending or edits are unsaved, so
        // a selection change cannot overwrite the user's edits.
        if (editorNavigation.isPending() || unsavedChannelChanges)return;
        unsavedChannelChanges = false;
        // Fields are filled while updatingEditorFields is true; it is cleared before
        // updateSaveButtonState, which then sees the final values.
        updatingEditorFields = true;
        Channel channel = null;
        // With several rows selected, the fields show the first selected channel and the EPG
        // source below is left as it is.
        boolean multiSelect = channelList.getSelectionModel().getSelectedItems().size() > 1;
        if (!channelList.getSelectionModel().getSelectedItems().isEmpty()){
            channel = IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItems().getFirst());
        }
        if (channel == null) {
            tvgid.clearSelection();
            channelName.setText("");
            channelNumber.setText("");
            orgChannelName.setText("");
            SourceName.setText("");
            tvglogo.setText("");
            clearLogoState();
            setDisableChannelComponents(true, multiSelect);
            addDummyEpgButton.setDisable(true);
            addAdvancedDummyEpgButton.setDisable(true);
            editDummyEpgButton.setDisable(true);
            editOffsetEpgButton.setDisable(true);
            ignoreNameChanges.setDisable(true);
            layoutChannelNameMode.setDisable(true);
            staleEventName.setDisable(true);
            autoUpdateLogo.setDisable(true);
            autoUpdateLogoSource.setDisable(true);
            enabled.setDisable(true);
            tvgsource.setItems(FXCollections.observableList(new ArrayList<>()));
            mulitEditEnabled = false;
            updateLayoutChannelNameControls(null, multiSelect);
        } else {
            LayoutChannel selectedLayoutChannel = channelList.getSelectionModel().getSelectedItems().getFirst();
            channelName.setText(LayoutChannelNameResolver.resolveBase(selectedLayoutChannel, channel));
            channelNumber.setText(""+ selectedLayoutChannel.getCustomChannelNumber());
            // The colour follows the theme so the provider name stays readable.
            if (IPTVBoss.getConfig().getTheme().equals(Theme.LIGHT.toString())) {
               orgChannelName.setFill(Color.BLACK);
            } else {
                orgChannelName.setFill(Color.WHITE);
            }
            orgChannelName.setText(" - " + getProviderChannelName(channel));
            SourceName.setText(IPTVBoss.getSourceManager().getSource(channel.getSourceId()).getName());
            tvglogo.setText(channel.getTvglogo());
            setDisableChannelComponents(false, multiSelect);
            ignoreNameChanges.setSelected(channel.isIgnoreNameChanges());
            updateLayoutChannelNameControls(selectedLayoutChannel, multiSelect);
            staleEventName.setSelected(channel.isStaleEventName());
            autoUpdateLogo.setSelected(false);
            if (channel.getUpdateLogoSource() != null && !channel.getUpdateLogoSource().isEmpty()) {
                autoUpdateLogoSource.getSelectionModel().select(channel.getUpdateLogoSource());

            } else {
                // Channels with no stored logo source default to "XML".
                autoUpdateLogoSource.getSelectionModel().select("XML");
            }
            autoUpdateLogo.setSelected(channel.isUpdateLogoOnSync());
            // The logo source picker is usable only while auto update is checked.
            autoUpdateLogoSource.setDisable(!autoUpdateLogo.isSelected());
            enabled.setSelected(channelList.getSelectionModel().getSelectedItem().isEnabled());
            if (!IPTVBoss.getConfig().isAutoLoadLogos()) {
                showLogoState(new TextFormatter().format("layoutEditor.logoPreviewDisabled"));
            } else if (!mulitEditEnabled){
                loadLogo(channel, getSelectedChannelPresentationLogo());
            } else {
                clearLogoState();
            }
            if (!multiSelect) {

                tvgsource.clearSelection();
                tvgsource.setItems(FXCollections.observableList(getEpgSourceItems()));
                EpgSource source = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
                if (source != null) {
                    // If the channel's tvgid is not a key in the database, the source falls back
                    // to the blank "NO EPG" entry, unless the source id is -300, which is kept.
                    if (!IPTVBoss.getDatabase().hasEpgidKey(IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem()).getTvgid())) {
                        if (source.getSourceid() != -300) {
                            source = blank;
                        }
                    }
                } else {
                    // When no source is found by id, -300 maps to timedDummy unless dummy EPG is
                    // disabled in config; every other id maps to blank.
                    if (channel.getEpgSourceId() == -300 && !IPTVBoss.getConfig().isDisableDummyEpg()) {
                        source = timedDummy;
                    } else {
                        source = blank;
                    }
                }
                // A source missing from the list leaves the picker empty instead of selecting
                // another entry.
                if (tvgsource.getItems().contains(source)) {
                    tvgsource.setSelectedItem(source);
                } else {
                    tvgsource.clearSelection();
                }
                mulitEditEnabled = false;
            }
        }
        updateChannelStreamPriority();
        updatingEditorFields = false;
        updateSaveButtonState();
    }
    /**
     * Works on a copy, so the manager's list is not changed. Blank and timedDummy are added once
     * each, timedDummy only when dummy EPG is enabled, so the fallbacks picked in updateChannel
     * can be selected.
     */
    private ArrayList<EpgSource> getEpgSourceItems() {
        ArrayList<EpgSource> sources = new ArrayList<>(IPTVBoss.getEpgManger().getEpgSources());
        if (!sources.contains(blank)) sources.add(blank);
        if (!sources.contains(timedDummy) && !IPTVBoss.getConfig().isDisableDummyEpg()) sources.add(timedDummy);
        return sources;
    }
    private String getProviderChannelName(Channel channel) {
        return RegexAiChannelNameResolver.getRequestChannelName(channel);
    }

    private void configureLogoState() {
        logoState.setAlignment(Pos.CENTER);
        logoState.setWrapText(true);
        logoState.setMaxWidth(Double.MAX_VALUE);
        logoState.getStyleClass().add("layout-editor-logo-state");
        // Managed follows visible, so a hidden logo or message takes no space in the grid.
        logo.managedProperty().bind(logo.visibleProperty());
        logoState.managedProperty().bind(logoState.visibleProperty());
        clearLogoState();
    }

    private void clearLogoState() {
        // Bumping the sequence invalidates any pending load's timeout and result.
        logoLoadSequence++;
        if (logoTimeout != null) {
            logoTimeout.stop();
        }
        if (imageDownloader != null) {
            imageDownloader.cancelDownload();
        }
        logo.setImage(null);
        logo.setVisible(false);
        logoState.setText("");
        logoState.setVisible(false);
        if (basicInfoGrid != null) {
            requestLayoutHierarchy(basicInfoGrid);
        }
    }

    private void showLogoState(String message) {
        logoLoadSequence++;
        if (logoTimeout != null) {
            logoTimeout.stop();
        }
        if (imageDownloader != null) {
            imageDownloader.cancelDownload();
        }
        logo.setImage(null);
        logo.setVisible(false);
        logoState.setText(message);
        logoState.setVisible(true);
        if (basicInfoGrid != null) {
            requestLayoutHierarchy(basicInfoGrid);
        }
    }

    /**
     * Does not bump the sequence, only stops the timeout. A missing or failed image becomes the
     * no-logo message.
     */
    private void showLogoImage(Image image) {
        if (logoTimeout != null) {
            logoTimeout.stop();
        }
        if (image == null || image.isError()) {
            showLogoState(new TextFormatter().format("layoutEditor.noLogo"));
            return;
        }
        logo.setImage(image);
        logo.setVisible(true);
        logoState.setVisible(false);
        if (basicInfoGrid != null) {
            requestLayoutHierarchy(basicInfoGrid);
        }
    }

    private void loadLogo(Channel channel) {
        loadLogo(channel, null);
    }

    private void loadLogo(Channel channel, String presentationLogo) {
        if (channel == null) {
            clearLogoState();
            return;
        }
        if (imageDownloader != null) {
            imageDownloader.cancelDownload();
        }
        String logo;
        // Precedence: a non-blank presentation logo, then the output logo for advanced dummy
        // channels, then tvglogo.
        if (presentationLogo != null && !presentationLogo.isBlank()) {
            logo = presentationLogo;
        } else {
            if (channel.getTvgid() != null && IPTVBoss.getEpgManger().getAdvancedDummyChannel(channel.getTvgid()) != null) {
                logo = channel.getOutputChannelLogo();
            } else {
                logo = channel.getTvglogo();
            }
        }
        if (logo == null || logo.isBlank()) {
            showLogoState(new TextFormatter().format("layoutEditor.noLogo"));
            return;
        }
        showLogoState(new TextFormatter().format("layoutEditor.logoLoading"));
        // The sequence is taken after showLogoState has already bumped it for the loading message;
        // taking it earlier would make this load stale at once. Any later clear or state message
        // bumps it again, so this load's timeout and result both do nothing.
        long sequence = ++logoLoadSequence;
        // Each load gets its own downloader, so cancelling on the next selection stops only the
        // earlier request, and the identity checks can tell loads apart.
        ImageDownloader downloader = new ImageDownloader();
        imageDownloader = downloader;

        // Results of loads superseded by a newer load or state change are ignored
        logoTimeout = new PauseTransition(Duration.seconds(8));
        logoTimeout.setOnFinished(event -> {
            // After eight seconds with no result the no-logo message replaces the loading text;
            // that call bumps the sequence, so an image arriving later is dropped.
            if (sequence == logoLoadSequence && downloader == imageDownloader) {
                showLogoState(new TextFormatter().format("layoutEditor.noLogo"));
            }
        });
        logoTimeout.play();

        Thread thread = new Thread(() -> {
            Image image = downloader.downloadImage(logo);
            Platform.runLater(() -> {
                // Runs on the FX thread. The image is shown only if no newer load or state change
                // has happened and this downloader is still the current one.
                if (sequence != logoLoadSequence || downloader != imageDownloader) {
                    return;
                }
                showLogoImage(image);
            });
        }, "layout-editor-channel-logo");
        // Daemon thread, so a slow download never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private String getSelectedChannelPresentationLogo() {
        int selectedIndex = channelList.getSelectionModel().getSelectedIndex();
        ChannelRowContext row = getChannelRowContext(selectedIndex);
        // Only rows in custom sports groups have a presentation logo; other rows return null so
        // loadLogo falls back to the channel's own logo.
        if (row == null || !row.effectiveGroup().isCustomSportsGroup()) return null;
        ChannelRowPresentation presentation = getChannelRowPresentation(selectedIndex);
        return presentation == null ? null : presentation.logo();
    }

    private void updateTvgidModel(EpgSource source){
        if(source != null) {
            // Button state depends only on the display name, compared case-insensitively; offset
            // editing is off for "dummy" and "no epg".
            if(source.getDisplayName().equalsIgnoreCase("dummy")) {
                addDummyEpgButton.setDisable(false);
                addAdvancedDummyEpgButton.setDisable(false);
                editDummyEpgButton.setDisable(false);
                editOffsetEpgButton.setDisable(true);
            } else {
                addDummyEpgButton.setDisable(true);
                addAdvancedDummyEpgButton.setDisable(true);
                editDummyEpgButton.setDisable(true);
                editOffsetEpgButton.setDisable(source.getDisplayName().equalsIgnoreCase("no epg"));
            }
            // The blank source (id -200) offers only the placeholder channel, which is then
            // selected.
            if (source.getSourceid() == -200) {
                ArrayList<EpgChannel> blankArray = new ArrayList<>();
                blankArray.add(blankChan);
                tvgid.setItems(FXCollections.observableList(blankArray));
            } else {
                if (source.getSourceid() == -300 && !IPTVBoss.getConfig().isDisableDummyEpg()) {
                    ArrayList<EpgChannel> epgChannels = new ArrayList<>(timedDummy.getEpgChannels());
                    // Sorting a copy by output id leaves the source's own channel order unchanged.
                    epgChannels.sort(Comparator.comparing(EpgChannel::getOutputId));
                    tvgid.setItems(FXCollections.observableList(epgChannels));
                } else {
                    ArrayList<EpgChannel> epgChannels = new ArrayList<>(source.getEpgChannels());
                    epgChannels.sort(Comparator.comparing(EpgChannel::getOutputId));
                    tvgid.setItems(FXCollections.observableList(epgChannels));

                }
            }

            if (channelList.getSelectionModel().getSelectedItem() != null) {

                // Runs at once on the calling thread.
                Runnable runnable = () -> {

                    updatingEditorFields = true;
                    EpgChannel channel;
                    if (source.getSourceid() == -200) {
                        channel = blankChan;
                    } else {
                        channel = getEpgChannel(IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem()));
                    }
                    if (channel != null) {
                        if (tvgid.getItems().contains(channel)) {
                            tvgid.setSelectedItem(channel);
                            // If the selection did not take, fall back to the first item so the
                            // box shows a value while items exist.
                            if (tvgid.getSelectedItem() == null) {
                                tvgid.setSelectedItem(tvgid.getItems().getFirst());
                            }
                            scrollComboBox(tvgid.getSelectedItem());
                        }
                    } else {
                        // No matching EPG channel: select the first item, if any, and scroll with
                        // null.
                        if (!tvgid.getItems().isEmpty()) {
                            tvgid.setSelectedItem(tvgid.getItems().getFirst());
                        }
                        scrollComboBox(null);
                    }

                };
                runnable.run();
            }
        }
    }

    public void applyLayoutEditorEpgProgrammeCards(boolean visible) {
        epgProgrammeCards.setVisible(visible);
        epgProgrammeCards.setManaged(visible);
        if (visible) {
            updateEpgProgrammeCards();
            // Played only when not already running, so an active one-minute refresh is left as it
            // is.
            if (epgProgrammeRefreshTimer.getStatus() != Animation.Status.RUNNING) {
                epgProgrammeRefreshTimer.play();
            }
        } else {
            // Bumping the sequence makes results of loads still in flight be ignored once the
            // cards are hidden.
            epgProgrammeLoadSequence.incrementAndGet();
            epgProgrammeRefreshTimer.stop();
            clearEpgProgrammeCards();
        }
    }

    public void applyLayoutEditorFullPreviewSettings(boolean overlays, boolean inline, LayoutEditorPreviewSize size) {
        // Callable from any thread; off the FX thread it reposts itself and returns.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> applyLayoutEditorFullPreviewSettings(overlays, inline, size));
            return;
        }
        fullPreviewOverlaysEnabled = overlays;
        inlineFullPreviewEnabled = inline;
        // A null size means MEDIUM.
        LayoutEditorPreviewSize effectiveSize = size == null ? LayoutEditorPreviewSize.MEDIUM : size;
        previousProgrammeCard.applyPreviewSize(effectiveSize);
        currentProgrammeCard.applyPreviewSize(effectiveSize);
        nextProgrammeCard.applyPreviewSize(effectiveSize);
        previousProgrammeCard.hideTooltip();
        currentProgrammeCard.hideTooltip();
        nextProgrammeCard.hideTooltip();
        // Inline preview shows the selected card, or the current one when nothing has been
        // selected yet.
        if (inline) {
            showInlineFullPreview(selectedProgrammeCard == null ? currentProgrammeCard : selectedProgrammeCard);
        } else {
            clearInlineFullPreview();
        }
    }

    private boolean isFullPreviewOverlayEnabled() {
        return shouldShowFullPreviewOverlay(fullPreviewOverlaysEnabled, inlineFullPreviewEnabled);
    }

    private boolean isInlineFullPreviewEnabled() {
        return inlineFullPreviewEnabled;
    }

    /**
     * Overlays are shown only when inline preview is off. For example (true, true) gives false and
     * (true, false) gives true.
     */
    static boolean shouldShowFullPreviewOverlay(boolean overlays, boolean inline) {
        return overlays && !inline;
    }

    private void selectInlineFullPreview(ProgrammeCard card) {
        // Cards without a programme cannot be selected, and reselecting the same card does
        // nothing.
        if (!isInlineFullPreviewEnabled() || card == null || !card.hasProgramme()) return;
        if (selectedProgrammeCard == card) return;
        setSelectedProgrammeCard(card);
        showInlineFullPreview(card);
    }

    /**
     * The current programme becomes the default selection and any inline preview is cleared.
     */
    private void resetProgrammeSelection() {
        previousProgrammeCard.setSelected(false);
        currentProgrammeCard.setSelected(true);
        nextProgrammeCard.setSelected(false);
        selectedProgrammeCard = currentProgrammeCard;
        clearInlineFullPreview();
    }

    /**
     * card must not be null; it is dereferenced right after being stored.
     */
    private void setSelectedProgrammeCard(ProgrammeCard card) {
        if (selectedProgrammeCard != null) selectedProgrammeCard.setSelected(false);
        selectedProgrammeCard = card;
        selectedProgrammeCard.setSelected(true);
    }

    private void showInlineFullPreview(ProgrammeCard card) {
        if (!isInlineFullPreviewEnabled() || card == null || !card.hasProgramme()) {
            clearInlineFullPreview();
            return;
        }
        // setAll replaces the previous preview node, so at most one card's preview is shown.
        inlineFullPreview.getChildren().setAll(card.inlinePreviewNode());
        inlineFullPreview.setVisible(true);
        inlineFullPreview.setManaged(true);
    }

    private void clearInlineFullPreview() {
        inlineFullPreview.getChildren().clear();
        inlineFullPreview.setVisible(false);
        inlineFullPreview.setManaged(false);
    }

    private void clearEpgProgrammeCards() {
        previousProgrammeCard.clear();
        currentProgrammeCard.clear();
        nextProgrammeCard.clear();
        resetProgrammeSelection();
    }

    private void updateEpgProgrammeCards() {
        // The sequence is bumped before any early return, so every call makes any load still
        // running stale, even when the cards are hidden or nothing is selected.
        var loadRequest = epgProgrammeLoadSequence.incrementAndGet();
        if (!IPTVBoss.getConfig().isShowLayoutEditorEpgProgrammeCards() || tvgsource == null
                || tvgid == null) {
            return;
        }

        var selectedSource = tvgsource.getSelectedItem();
        var selectedEpgChannel = tvgid.getSelectedItem();
        var selectedLayoutChannel = channelList.getSelectionModel().getSelectedItem();
        if (selectedSource == null || selectedEpgChannel == null || selectedSource.getSourceid() == -200
                || selectedEpgChannel == blankChan || selectedLayoutChannel == null) {
            epgPreviewLoadControl.update(null, false, this::updateEpgProgrammeCards);
            clearEpgProgrammeCards();
            return;
        }

        // This method is passed as the callback, so any re-run goes through the same sequence
        // check.
        if (!epgPreviewLoadControl.update(selectedSource, false, this::updateEpgProgrammeCards)) {
            clearEpgProgrammeCards();
            return;
        }

        // "now" is read once on the FX thread, so loading, the AED anchor and classification all
        // use the same instant.
        var now = Instant.now().getEpochSecond();
        var epgId = selectedEpgChannel.getOriginalId();
        var advanced = selectedSource.getSourceid() == -100
                && selectedEpgChannel instanceof EpgAdvancedDummyChannel;
        var thread = new Thread(() -> {
            AedResolutionContext preview = null;
            ProgrammePreviewResult result;
            try {
                if (advanced) {
                    preview = AedResolutionContext.loadCachedAll()
                            .withAnchor(Instant.ofEpochSecond(now));
                }
                var programmes = loadEpgProgrammeCards(selectedSource, selectedEpgChannel,
                        selectedLayoutChannel, epgId, now, preview);
                // Sorting comes before card selection. The plain loop keeps the last ended item as
                // previous and the first future item as next, and the advanced pick takes its
                // neighbours by index, so both depend on ascending order.
                programmes.sort(Comparator.naturalOrder());
                result = programmes.isEmpty()
                        ? ProgrammePreviewResult.empty("no programmes")
                        : ProgrammePreviewResult.success(programmes);
            } catch (RuntimeException ex) {
                result = ProgrammePreviewResult.failure(
                        ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
                // selectedLayoutChannel is non-null here, because the guard above returned early
                // otherwise.
                IPTVBoss.getMainLogger().write("Layout preview failed channel="
                        + selectedLayoutChannel.getId() + " tvgId=" + epgId + " error=" + ex,
                        LogLevel.INFO);
            }

            var programmes = result.programmes();
            Programme previous = null;
            Programme current = null;
            Programme next = null;
            if (advanced) {
                var channel = IPTVBoss.getSourceManager().getChannel(selectedLayoutChannel);
                var eventStart = EpgWriter.getAssignedProgrammeEventStart(preview, channel);
                var advancedCards = selectAdvancedDummyProgrammeCards(programmes, eventStart);
                previous = advancedCards[0];
                current = advancedCards[1];
                next = advancedCards[2];
            } else if (programmes != null) {
                for (var item : programmes) {
                    if (item.getStart_timestamp() <= now && item.getStop_timestamp() > now) {
                        current = item;
                    } else if (item.getStop_timestamp() <= now) {
                        previous = item;
                    } else if (item.getStart_timestamp() > now && next == null) {
                        next = item;
                    }
                }
            }
            var finalPrevious = previous;
            var finalCurrent = current;
            var finalNext = next;
            Platform.runLater(() -> {
                // A result is applied only if no newer request started meanwhile and the cards are
                // still enabled; otherwise it is dropped.
                if (loadRequest == epgProgrammeLoadSequence.get()
                        && IPTVBoss.getConfig().isShowLayoutEditorEpgProgrammeCards()) {
                    showProgramme(previousProgrammeCard, finalPrevious);
                    showProgramme(currentProgrammeCard, finalCurrent);
                    showProgramme(nextProgrammeCard, finalNext);
                    // A card the user has selected keeps the inline preview; otherwise the current
                    // card shows it.
                    showInlineFullPreview(selectedProgrammeCard == null
                            ? currentProgrammeCard : selectedProgrammeCard);
                }
            });
        }, "layout-editor-epg-programmes");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Fills three slots (previous, current, next), leaving a slot null when there is no neighbour.
     * The current item is the one covering masterEventStart. Failing that, it is the first item
     * whose decoded title contains "live". Failing that, it is the longest item.
     */
    static Programme[] selectAdvancedDummyProgrammeCards(List<Programme> programmes,
            Long masterEventStart) {
        Programme[] cards = new Programme[3];
        if (programmes == null || programmes.isEmpty()) return cards;
        int liveIndex = -1;
        if (masterEventStart != null) {
            for (var i = 0; i < programmes.size(); i++) {
                var p = programmes.get(i);
                if (p.getStart_timestamp() <= masterEventStart
                        && p.getStop_timestamp() > masterEventStart) {
                    liveIndex = i;
                    break;
                }
            }
        }
        // An item titled "live" replaces any longest item found earlier in the loop. For durations
        // 30, 120 and 120 minutes with no "live" title, index 1 wins, because ties keep the
        // earlier item.
        if (liveIndex < 0) {
            long longest = Long.MIN_VALUE;
            for (var i = 0; i < programmes.size(); i++) {
                var p = programmes.get(i);
                var title = Utils.decodeBase64(p.getTitle());
                if (title != null && title.toLowerCase(Locale.ROOT).contains("live")) {
                    liveIndex = i;
                    break;
                }
                long duration = p.getStop_timestamp() - p.getStart_timestamp();
                if (duration > longest) {
                    longest = duration;
                    liveIndex = i;
                }
            }
        }
        if (liveIndex < 0) return cards;
        if (liveIndex > 0) cards[0] = programmes.get(liveIndex - 1);
        cards[1] = programmes.get(liveIndex);
        if (liveIndex + 1 < programmes.size()) cards[2] = programmes.get(liveIndex + 1);
        return cards;
    }

    private ArrayList<Programme> loadEpgProgrammeCards(EpgSource selectedSource, EpgChannel selectedEpgChannel,
                                                       LayoutChannel selectedLayoutChannel, String epgId, long now,
                                                       AedResolutionContext preview) {
        if (selectedSource.getSourceid() == -300) {
            if (selectedLayoutChannel == null) return new ArrayList<>();
            var channel = IPTVBoss.getSourceManager().getChannel(selectedLayoutChannel);
            if (channel == null) return new ArrayList<>();
            // Keeps only the digits of the tvg id; a null id gives "". For channel "Sports 2 HD"
            // with tvg id "x.45", the id becomes "Sports2HD.d45".
            var dummyId = channel.getTvgid() == null ? ""
                    : channel.getTvgid().replaceAll("[^0-9]", "");
            var fallbackId = channel.getChannelname().replaceAll("[^A-Za-z0-9]", "") + ".d" + dummyId;
            var dummyEpgIds = new HashMap<Integer, ArrayList<String>>();
            dummyEpgIds.put(-300, new ArrayList<>(List.of(fallbackId)));
            return IPTVBoss.getEpgWriter().getDummyEpgPrograms(selectedSource, fallbackId, dummyEpgIds,
                    false, channel.getChannelname());
        }
        if (selectedSource.getSourceid() == -100
                && selectedEpgChannel instanceof EpgAdvancedDummyChannel aed) {
            if (selectedLayoutChannel == null) return new ArrayList<>();
            var channel = IPTVBoss.getSourceManager().getChannel(selectedLayoutChannel);
            if (channel == null) return new ArrayList<>();
            var layout = IPTVBoss.getLayoutManager().getLayoutGroup(selectedLayoutChannel);
            // Reuses the context anchored to "now" when the worker built one. Otherwise it loads a
            // fresh context with no anchor.
            var aedPreview = preview == null ? AedResolutionContext.loadCachedAll() : preview;
            if (!aedPreview.isAvailable()) return new ArrayList<>();
            // The AED resolved from the context by epgId takes priority; the selected combo item
            // is used only when that lookup gives null.
            return new EpgWriter().getAdvancedDummyEpgProgramsPreview(selectedSource,
                    aedPreview.aed(epgId) == null ? aed : aedPreview.aed(epgId), channel,
                    new SourceManager.AdvancedDummyDetails(channel, layout), aedPreview, Instant.ofEpochSecond(now));
        }
        // 172_800 seconds is 48 hours, so programmes from two days back are loaded along with
        // later ones.
        return selectedSource.getLoadedProgrammes(epgId, now - 172_800L, -1);
    }

    private void showProgramme(ProgrammeCard card, Programme programme) {
        if (programme == null) {
            card.clear();
            return;
        }
        var zone = ZoneId.systemDefault();
        var start = Instant.ofEpochSecond(programme.getStart_timestamp()).atZone(zone);
        var stop = Instant.ofEpochSecond(programme.getStop_timestamp()).atZone(zone);
        var use24 = IPTVBoss.getConfig().isUse24HourTime();
        // For example, 13:05 renders as "13:05" in 24-hour mode and as "1:05 PM" otherwise.
        var timeFormatter = use24 ? DateTimeFormatter.ofPattern("HH:mm") : DateTimeFormatter.ofPattern("h:mm a");
        var title = start.format(timeFormatter) + " - " + stop.format(timeFormatter);
        var tooltipTime = formatProgrammeTooltipTime(start, stop, timeFormatter);
        card.show(programme, title, tooltipTime);
    }

    /**
     * A same-day item gives "EEE, MMM d, uuuu • start - stop". An item crossing midnight shows the
     * date on both ends. The date formatter takes the time formatter's locale, so day and month
     * names match it.
     */
    static String formatProgrammeTooltipTime(ZonedDateTime start, ZonedDateTime stop, DateTimeFormatter timeFormatter) {
        var dateFormatter = DateTimeFormatter.ofPattern("EEE, MMM d, uuuu")
                .withLocale(timeFormatter.getLocale());
        if (start.toLocalDate().equals(stop.toLocalDate())) {
            return start.format(dateFormatter) + " \u2022 " + start.format(timeFormatter) + " - "
                    + stop.format(timeFormatter);
        }
        return start.format(dateFormatter) + " " + start.format(timeFormatter) + " - "
                + stop.format(dateFormatter) + " " + stop.format(timeFormatter);
    }

    /**
     * Returns null when no source is selected, the channel is null or it has no tvg id. Otherwise
     * the lookup is by the channel's output id.
     */
    public EpgChannel getEpgChannel(Channel m3uChan) {
        var epgSource = tvgsource.getSelectedItem();
        if (epgSource == null) {
            return null;
        }

        if (m3uChan == null) {
            return null;
        }

        var outputId = m3uChan.getTvgid();
        if (outputId == null) {
            return null;
        }

        return epgSource.getEgpChannelFromOutputId(outputId);
    }

    private void scrollComboBox(EpgChannel selectedItem) {
    }

    public void updateGroup() {
        // Refilling the fields while navigation is pending or edits are unsaved would overwrite
        // the user's edits, so the method returns instead.
        if (editorNavigation.isPending() || unsavedGroupChanges) {
            return;
        }
        unsavedGroupChanges = false;
        // The flag marks the field updates below as programmatic. It is cleared before
        // updateSaveButtonState runs.
        updatingEditorFields = true;
        // Only the first selected group fills the fields. With several selected, the per-group
        // fields stay disabled but channel selection stays enabled.
        boolean multiSelect = groupsList.getSelectionModel().getSelectedItems().size() > 1;
        LayoutGroup selected = null;
        if (!groupsList.getSelectionModel().getSelectedItems().isEmpty()) {
            selected = groupsList.getSelectionModel().getSelectedItems().getFirst();
        }
        if (selected == null) {
            // Disable All Group Fields
            groupName.setText("");
            groupName.setDisable(true);
            autoEpgCheckbox.setDisable(true);
            autoEpgCheckbox.setSelected(false);
            autoAdvancedEpgCheckbox.setDisable(true);
            autoAdvancedEpgCheckbox.setSelected(false);
            advancedDummyChannelComboBox.setDisable(true);
            customSportsGroup.setDisable(true);
            healthCheckOptions.setDisable(true);
            favoriteTeams.setDisable(true);
            refreshAED.setDisable(true);
            editSportsSort.setDisable(true);
            setCustomSportsPresentationEnabled(false);
            clearCustomSportsPresentationFields();
            editSportsSort.setTooltip(null);
            updateChannelCount(false, null);
            updateLinkedGroup(false, null);
            saveGroupButton.setDisable(true);
            selectChannels.setDisable(true);

        } else {
            if (multiSelect) {
                // Disable Multi Select
                groupName.setText("");
                groupName.setDisable(true);
                autoEpgCheckbox.setDisable(true);
                autoEpgCheckbox.setSelected(false);
                autoAdvancedEpgCheckbox.setDisable(true);
                customSportsGroup.setDisable(true);
                healthCheckOptions.setDisable(true);
                favoriteTeams.setDisable(true);
                editSportsSort.setDisable(true);
                editSportsSort.setTooltip(null);
                setCustomSportsPresentationEnabled(false);
                clearCustomSportsPresentationFields();
                autoAdvancedEpgCheckbox.setSelected(false);
                advancedDummyChannelComboBox.setDisable(true);
                updateChannelCount(false, selected);
                updateLinkedGroup(false, null);
                saveGroupButton.setDisable(true);
                selectChannels.setDisable(false);
            } else {
                // group name
                groupName.setDisable(false);
                groupName.setText(selected.getName());
                // Auto EPG Checkbox

                autoEpgCheckbox.setSelected(selected.isAutoChannelEPG());
                autoEpgCheckbox.setDisable(false);

                // Auto Advanced EPG
                autoAdvancedEpgCheckbox.setDisable(false);
                autoAdvancedEpgCheckbox.setSelected(false);
                // The combo items are refreshed from the EPG manager on every call, before the
                // group's channel is selected in it.
                advancedDummyChannelComboBox.setItems(FXCollections.observableList(IPTVBoss.getEpgManger().getAdvancedDummyChannels()));
                var epg = getDummyChannel(selected.getEpgid());
                if (epg != null) {
                    advancedDummyChannelComboBox.getSelectionModel().select(epg);
                }
                if (selected.isAutoAdvanceEpg()) {
                    advancedDummyChannelComboBox.setDisable(false);
                } else {
                    advancedDummyChannelComboBox.setDisable(true);
                }
                autoAdvancedEpgCheckbox.setSelected(selected.isAutoAdvanceEpg());

                // channel counts
                updateChannelCount(true, selected);

                // Linked Playlists
                if (selected instanceof LinkedLayoutGroup linked) {
                    updateLinkedGroup(true, linked);
                } else {
                    updateLinkedGroup(false, null);
                }

                // Sports Group //
                customSportsGroup.setDisable(false);
                customSportsGroup.setSelected(selected.isCustomSportsGroup());

                // Health Check //
                healthCheckOptions.setDisable(false);

                // Fav Teams //
                if (customSportsGroup.isSelected()) {
                    favoriteTeams.setDisable(false);
                    editSportsSort.setDisable(false);
                    editSportsSort.setTooltip(new Tooltip(getSportsSettingsSummary(selected)));
                    setCustomSportsPresentationEnabled(true);
                } else {
                    favoriteTeams.setDisable(true);
                    editSportsSort.setDisable(true);
                    editSportsSort.setTooltip(null);
                    setCustomSportsPresentationEnabled(false);
                }
                // The presentation fields are filled even when the group is not a custom sports
                // group, so turning it on shows the stored values.
                sportsNamePrefix.setText(selected.getSportsNamePrefix());
                sportsNamePadding.setValue(selected.getSportsNamePadding());
                sportsLogoSet.getSelectionModel().select(CustomSportsLogoCatalog.find(selected.getSportsLogoSet()));
                sportsLogoTemplate.setText(selected.getSportsLogoTemplate());
                overrideAedName.setSelected(selected.isOverrideAedName());
                overrideAedLogo.setSelected(selected.isOverrideAedLogo());
                excludeLinearChannels.setSelected(selected.isExcludeLinearChannels());

                // Advanced Dummy Channels //
                refreshAED.setDisable(false);

                // Save starts disabled after loading; updateSaveButtonState at the end decides the
                // final state.
                saveGroupButton.setDisable(true);
                selectChannels.setDisable(false);

                selectChannels.setDisable(false);
            }
        }
        updateGroupStreamPriority();
        updatingEditorFields = false;
        updateSaveButtonState();
    }

    private void setCustomSportsPresentationEnabled(boolean enabled) {
        customSportsPresentationBox.setDisable(!enabled);
        customSportsPresentationSection.setExpanded(enabled);
    }

    private void clearCustomSportsPresentationFields() {
        sportsNamePrefix.setText("");
        // 2 matches the padding the preview assumes when no value is set.
        sportsNamePadding.setValue(2);
        sportsLogoSet.getSelectionModel().clearSelection();
        sportsLogoTemplate.setText("");
        overrideAedName.setSelected(false);
        overrideAedLogo.setSelected(false);
        excludeLinearChannels.setSelected(false);
        updateCustomSportsPresentationPreview();
    }

    private void updateCustomSportsPresentationPreview() {
        // The preview renders the number 1 with the chosen padding. A blank prefix leaves the
        // channel name unchanged. A logo template, when present, takes priority over the logo set.
        var prefix = sportsNamePrefix.getText() == null ? "" : sportsNamePrefix.getText().trim();
        var padding = sportsNamePadding.getValue() == null
                ? 2 : sportsNamePadding.getValue().intValue();
        var channelName = prefix.isBlank() ? "(channel name unchanged)"
                : prefix + " " + CustomSportsPresentationResolver.renderTemplate("{num}", 1, padding);
        var template = sportsLogoTemplate.getText() == null ? "" : sportsLogoTemplate.getText().trim();
        var selectedLogoSet = sportsLogoSet.getValue();
        var logo = template.isBlank() && selectedLogoSet != null
                ? selectedLogoSet.render(1, padding)
                : CustomSportsPresentationResolver.renderTemplate(template, 1, padding);
        var logoDigits = template.isBlank() && selectedLogoSet != null
                ? " (logo " + selectedLogoSet.numberDescription() + ")" : "";
        sportsPresentationPreview.setText(logo == null || logo.isBlank()
                ? "Preview: " + channelName : "Preview: " + channelName + " \u2022 " + logo + logoDigits);
    }

    public void refreshStreamPriorityControls() {
        // Restoring the previous value, rather than false, keeps the flag set when this runs
        // during updateGroup. The finally block restores it even if an update throws.
        var restore = updatingEditorFields;
        updatingEditorFields = true;
        try {
            updateChannelStreamPriority();
            updateGroupStreamPriority();
        } finally {
            updatingEditorFields = restore;
        }
    }

    private void configureStreamPriorityControls() {
        channelPriorityBox.setAlignment(Pos.CENTER_LEFT);
        groupPriorityBox.setAlignment(Pos.CENTER_LEFT);
        // Hidden boxes are also unmanaged so they take no layout space.
        boolean available = StreamPriority.isAvailable();
        channelPriorityBox.setVisible(available);
        channelPriorityBox.setManaged(available);
        groupPriorityBox.setVisible(available);
        groupPriorityBox.setManaged(available);

        channelStreamPriority.getItems().add("Inherit");
        groupStreamPriority.getItems().add("Inherit");
        for (int priority = 0; priority <= 9; priority++) {
            channelStreamPriority.getItems().add(Integer.toString(priority));
            groupStreamPriority.getItems().add(Integer.toString(priority));
        }

        channelStreamPriority.setPromptText("Mixed \u2014 unchanged");
        channelStreamPriority.setTooltip(new Tooltip(
                "0 is lowest, 9 is highest. Linked channel overrides belong to the source layout."
        ));
        groupStreamPriority.setTooltip(new Tooltip(
                "0 is lowest, 9 is highest. Explicit channel priorities take precedence."
        ));
        channelStreamPriority.setOnAction(event -> {
            // A null value (cleared or mixed selection) is not an edit, and changes made while
            // updatingEditorFields is set are ignored.
            if (StreamPriority.isAvailable() && !updatingEditorFields && channelStreamPriority.getValue() != null) {
                channelPriorityChanged = true;
                markChannelChangesPending();
                showChannelPriorityResolution();
            }
        });
        groupStreamPriority.setOnAction(event -> {
            if (StreamPriority.isAvailable() && !updatingEditorFields && groupStreamPriority.getValue() != null) {
                groupPriorityChanged = true;
                markGroupChangesPending();
                showGroupPriorityResolution();
            }
        });
    }

    private static Integer selectedStreamPriority(ComboBox<String> control) {
        String value = control.getValue();
        return value == null || value.startsWith("Inherit") ? null : Integer.valueOf(value);
    }

    private void updateChannelStreamPriority() {
        channelPriorityChanged = false;
        ObservableList<LayoutChannel> selected = channelList.getSelectionModel().getSelectedItems();
        // Channel priority applies only when every selected channel is LIVE. One other type hides
        // and disables the box.
        boolean live = StreamPriority.isAvailable() && !selected.isEmpty()
                && selected.stream().allMatch(channel -> channel.getType() == Category.Type.LIVE);
        channelPriorityBox.setVisible(live);
        channelPriorityBox.setManaged(live);
        channelStreamPriority.setDisable(!live);
        // Clearing leaves the value null so nothing is marked as changed until the user picks an
        // entry.
        channelStreamPriority.getSelectionModel().clearSelection();
        if (live) {
            Integer first = selected.getFirst().getStreamPriority();
            boolean mixed = selected.stream().anyMatch(channel ->
                    !Objects.equals(channel.getStreamPriority(), first));
            if (!mixed) {
                // The combo's items are "Inherit" at index 0 followed by "0" to "9", so priority p
                // sits at index p + 1 and null maps to Inherit. For example, priority 4 selects
                // index 5. When the selected channels disagree, the selection stays cleared, the
                // value is null and the "Mixed" prompt shows.
                channelStreamPriority.getSelectionModel().select(first == null ? 0 : first + 1);
            }
        }
        showChannelPriorityResolution();
    }

    private void showChannelPriorityResolution() {
        channelPriorityResolved.setText("");
        List<ChannelRowContext> selected = getSelectedChannelRowContexts();
        // The resolution is only shown for exactly one selected row with a chosen value. Otherwise
        // the label stays empty.
        if (selected.size() != 1 || channelStreamPriority.getValue() == null) {
            return;
        }
        ChannelRowContext context = selected.getFirst();
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        if (layout == null) {
            return;
        }
        Integer channelPriority = selectedStreamPriority(channelStreamPriority);
        Integer groupPriority = context.visibleGroup().getStreamPriority();
        // Precedence is channel, then group, then layout. With channel Inherit, group 3 and layout
        // 5 this shows "Effective: 3 (group)". The group value comes from the visible group, not
        // the effective one.
        int effective = channelPriority != null ? channelPriority :
                groupPriority != null ? groupPriority : layout.getStreamPriority();
        String source = channelPriority != null ? "channel" :
                groupPriority != null ? "group" : "layout";
        channelPriorityResolved.setText("Effective: " + effective + " (" + source + ")");
    }

    private void updateGroupStreamPriority() {
        groupPriorityChanged = false;
        ObservableList<LayoutGroup> selected = groupsList.getSelectionModel().getSelectedItems();
        // Group priority can only be edited for exactly one selected LIVE group.
        boolean enabled = StreamPriority.isAvailable() && selected.size() == 1
                && selected.getFirst().getType() == Category.Type.LIVE;
        groupPriorityBox.setVisible(enabled);
        groupPriorityBox.setManaged(enabled);
        groupStreamPriority.setDisable(!enabled);
        Integer groupPriority = enabled ? selected.getFirst().getStreamPriority() : null;
        // Uses the same index mapping as the channel combo (p + 1, null as 0). A disabled box, for
        // several groups or a non-LIVE one, always shows Inherit.
        groupStreamPriority.getSelectionModel().select(groupPriority == null ? 0 : groupPriority + 1);
        showGroupPriorityResolution();
    }

    private void showGroupPriorityResolution() {
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        Integer explicit = selectedStreamPriority(groupStreamPriority);
        groupPriorityResolved.setText(layout == null ? "" :
                "Effective: " + (explicit == null ? layout.getStreamPriority() : explicit) +
                        " (" + (explicit == null ? "layout" : "group") + ")");
    }

    private void markGroupChangesPending() {
        // Edits count only for a single selected group whose fields are enabled. Changes while
        // fields are being filled in programmatically are ignored.
        if (!updatingEditorFields
                && groupsList.getSelectionModel().getSelectedItems().size() == 1
                && !groupName.isDisable()) {
            unsavedGroupChanges = true;
            updateSaveButtonState();
        }
    }

    private void markChannelChangesPending() {
        // Any non-empty channel selection with enabled fields can carry unsaved edits.
        if (!updatingEditorFields
                && !channelList.getSelectionModel().getSelectedItems().isEmpty()
                && !channelName.isDisable()) {
            unsavedChannelChanges = true;
            updateSaveButtonState();
        }
    }

    private void updateSaveButtonState() {
        saveGroupButton.setDisable(groupsList.getSelectionModel().getSelectedItems().size() != 1
                || !unsavedGroupChanges);
        saveChannelButton.setDisable(channelList.getSelectionModel().getSelectedItems().isEmpty()
                || !unsavedChannelChanges);
    }

    /**
     * Commits the current editor selections only after any pending unsaved
     * changes have been saved or explicitly discarded.
     */
    private void requestEditorNavigation() {
        List<LayoutGroup> requestedGroups = new ArrayList<>(
                groupsList.getSelectionModel().getSelectedItems()
        );
        List<LayoutChannel> requestedChannels = new ArrayList<>(
                channelList.getSelectionModel().getSelectedItems()
        );
        boolean groupsChanged = !requestedGroups.equals(acceptedGroupSelection);

        // Returns early only when both selections match the accepted snapshots and no navigation
        // is waiting. A pending request must still be replaced.
        if (requestedGroups.equals(acceptedGroupSelection)
                && requestedChannels.equals(acceptedChannelSelection)
                && !editorNavigation.isPending()) {
            return;
        }

        // A changed group selection or unsaved edits must stop any scheduled or running channel
        // list load. Otherwise the list for the new groups could fill in before the user has
        // chosen to save or discard.
        if (!requestedGroups.equals(acceptedGroupSelection) || hasUnsavedChanges()) {
            invalidateScheduledChannelListUpdate();
            cancelChannelListLoad();
        }

        // With nothing unsaved and nothing queued, the selection is accepted at once. invalidate
        // drops any stale queued request first.
        if (!hasUnsavedChanges() && !editorNavigation.isPending()) {
            editorNavigation.invalidate();
            acceptEditorSelection();
            refreshAcceptedNavigation(groupsChanged, false);
            return;
        }

        // The first step puts the visible selection back to the accepted one before asking, so the
        // dialog saves the items that were actually being edited. Copies are passed so later
        // reassignment of the accepted lists cannot change what gets saved.
        editorNavigation.request(
                () -> {
                    setGroupSelection(acceptedGroupSelection);
                    setChannelSelection(acceptedChannelSelection);
                    return confirmLeaveIfNeeded(
                            new ArrayList<>(acceptedGroupSelection),
                            new ArrayList<>(acceptedChannelSelection)
                    );
                },
                accepted -> {
                    if (!accepted) {
                        return;
                    }
                    // This is recomputed when the answer arrives, against whatever is accepted at
                    // that point, not taken from groupsChanged at request time.
                    boolean canonicalGroupsChanged =
                            !requestedGroups.equals(acceptedGroupSelection);
                    setGroupSelection(requestedGroups);
                    setChannelSelection(requestedChannels);
                    acceptEditorSelection();
                    // Rows are always rebuilt after a confirmed navigation, because a pending
                    // channel list load may have been cancelled above.
                    refreshAcceptedNavigation(canonicalGroupsChanged, true);
                }
        );
    }

    private void refreshAcceptedNavigation(boolean groupsChanged, boolean refreshRows) {
        if (groupsChanged) {
            // Health focus is cleared only by a group change made outside of applying that focus.
            if (healthFocusActive && !applyingHealthFocus) {
                clearHealthFocus();
            }
        }
        if (groupsChanged || refreshRows) {
            scheduleChannelListUpdate();
            // Skipped while collapsed groups are being synced, so the picker refresh does not feed
            // back into that sync.
            if (!syncingCollapsedGroups) {
                Platform.runLater(this::refreshCollapsedGroupPicker);
            }
        } else {
            // When only the channel selection changed, the channel editor is refreshed without
            // rebuilding rows.
            Platform.runLater(this::updateChannel);
        }
    }

    private void acceptEditorSelection() {
        acceptedGroupSelection = new ArrayList<>(
                groupsList.getSelectionModel().getSelectedItems()
        );
        // With unsaved channel edits, an empty channel selection keeps the
        // previously accepted channels.
        if (!unsavedChannelChanges
                || !channelList.getSelectionModel().isEmpty()) {
            acceptedChannelSelection = new ArrayList<>(
                    channelList.getSelectionModel().getSelectedItems()
            );
        }
    }

    /**
     * The previous flag is kept so nested calls work. Only the outermost call accepts the
     * resulting selection, and the finally block resets the flag even if the work throws.
     */
    private void restoreEditorSelectionSilently(Runnable work) {
        boolean previous = restoringEditorSelection;
        restoringEditorSelection = true;
        try {
            work.run();
        } finally {
            restoringEditorSelection = previous;
            if (!previous) {
                acceptEditorSelection();
            }
        }
    }

    /** Updates the accepted UI without running selection navigation. */
    public void refreshEditorLater(Runnable work) {
        editorNavigation.refreshLater(() -> restoreEditorSelectionSilently(work));
    }

    private void setGroupSelection(List<LayoutGroup> selection) {
        // Marks the change as a restore for its duration and restores the prior flag for nesting.
        // Groups no longer in the list are skipped. Unlike restoreEditorSelectionSilently, this
        // does not update the accepted selection.
        boolean previous = restoringEditorSelection;
        restoringEditorSelection = true;
        try {
            groupsList.getSelectionModel().clearSelection();
            for (LayoutGroup group : selection) {
                if (groupsList.getItems().contains(group)) {
                    groupsList.getSelectionModel().select(group);
                }
            }
        } finally {
            restoringEditorSelection = previous;
        }
    }

    private void setChannelSelection(List<LayoutChannel> selection) {
        boolean previous = restoringEditorSelection;
        restoringEditorSelection = true;
        try {
            channelList.getSelectionModel().clearSelection();
            for (LayoutChannel channel : selection) {
                if (channelList.getItems().contains(channel)) {
                    channelList.getSelectionModel().select(channel);
                }
            }
        } finally {
            restoringEditorSelection = previous;
        }
    }

    public boolean hasUnsavedChanges() {
        return unsavedGroupChanges || unsavedChannelChanges;
    }

    public boolean confirmLeaveIfNeeded() {
        // Selected rows are reduced to distinct channels first, since one channel can appear in
        // more than one visible row.
        return confirmLeaveIfNeeded(
                new ArrayList<>(groupsList.getSelectionModel().getSelectedItems()),
                distinctSelectedChannelRowContexts().stream()
                        .map(ChannelRowContext::channel)
                        .collect(Collectors.toCollection(ArrayList::new))
        );
    }

    private boolean confirmLeaveIfNeeded(List<LayoutGroup> groupsToSave,
                                         List<LayoutChannel> channelsToSave) {
        if (!hasUnsavedChanges()) {
            return true;
        }
        ButtonType save = new ButtonType("Save and Continue", ButtonBar.ButtonData.YES);
        ButtonType discard = new ButtonType("Discard Changes", ButtonBar.ButtonData.NO);
        Alert alert = new Alert(
                Alert.AlertType.CONFIRMATION,
                "You have unsaved Layout Editor changes. What would you like to do?",
                save,
                discard,
                ButtonType.CANCEL
        );
        alert.setTitle("Unsaved Changes");
        alert.setHeaderText("Unsaved Layout Editor changes");
        IPTVBoss.initDialogOwner(
                alert,
                editorPane == null ? null : editorPane.getScene() == null
                        ? null : editorPane.getScene().getWindow()
        );
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        // Closing the dialog counts as Cancel, which returns false and leaves the unsaved flags
        // set.
        ButtonType choice = alert.showAndWait().orElse(ButtonType.CANCEL);
        if (choice == save) {
            // Only the parts that actually have unsaved edits are saved.
            if (unsavedGroupChanges) {
                saveCurrentGroup(groupsToSave);
            }
            if (unsavedChannelChanges) {
                saveCurrentChannel(channelsToSave);
            }
        }
        boolean leave = choice == save || choice == discard;
        if (choice == discard) {
            unsavedGroupChanges = false;
            unsavedChannelChanges = false;
            updateSaveButtonState();
        }
        return leave;
    }

    private EpgAdvancedDummyChannel getDummyChannel(String epgid) {
        for(EpgAdvancedDummyChannel epgAdvancedDummyChannel : advancedDummyChannelComboBox.getItems()) {
            // Returns null when no dummy channel has this original id.
            if (epgAdvancedDummyChannel.getOriginalId().equals(epgid)) {
                return epgAdvancedDummyChannel;
            }
        }
        return null;
    }

    private void updateChannelCount(boolean displaySelectedGroupCount, LayoutGroup selectedGroup) {
        numOfChannels.getChildren().clear();

        final Text channelCountTitle;

        if (displaySelectedGroupCount) {
            ChannelRowContext selectedContext = resolveGroupContext(selectedGroup);
            // Counts the channels of the effective group in its own layout, so a linked group
            // reports its source group's size. With no resolved context the count is 0.
            int channelCount = selectedContext == null ? 0 : selectedContext.effectiveLayout()
                    .getChannels(
                            SelectionType.CATEGORY,
                            selectedContext.effectiveGroup().getGroupId(),
                            selectedContext.effectiveGroup().getType()
                    ).size();
            channelCountTitle = new Text(new TextFormatter().format("layoutEditor.channelCount") + " " + channelCount + " ");
            channelCountTitle.setId("defaulttext");
        } else {
            channelCountTitle = new Text(new TextFormatter().format("layoutEditor.channelCount") + " ");
        }

        numOfChannels.getChildren().addAll(channelCountTitle);
    }

    private void updateChannelCount(int channelCount) {
        numOfChannels.getChildren().clear();
        final Text channelCountTitle = new Text(
                new TextFormatter().format("layoutEditor.channelCount") + " " + channelCount + " "
        );
        channelCountTitle.setId("defaulttext");

        numOfChannels.getChildren().add(channelCountTitle);
    }

    /**
     * The prefix appears only when several groups are selected, for example "[Sports]". Otherwise
     * it is an empty string.
     */
    public String getChannelGroupPrefix(int viewIndex) {
        if (!isMultiGroupMode()) {
            return "";
        }
        ChannelRowContext context = getChannelRowContext(viewIndex);
        if (context == null) {
            return "";
        }
        return "[" + context.visibleGroup().getName() + "]";
    }

    public boolean isMultiGroupMode() {
        return groupsList.getSelectionModel().getSelectedItems().size() > 1;
    }

    /**
     * Everything is captured by ids rather than object references, so the state can be matched
     * against reloaded objects. layoutId is -1 with no layout, and the anchor is -1 with no
     * channel selected.
     */
    public ViewState captureViewState() {
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        int layoutId = layout == null ? -1 : layout.getLayoutId();
        ArrayList<GroupViewKey> groups = groupsList.getSelectionModel().getSelectedItems().stream()
                .map(group -> new GroupViewKey(group.getLayoutId(), group.getGroupId()))
                .collect(Collectors.toCollection(ArrayList::new));
        ArrayList<ChannelRowKey> channels = getSelectedChannelRowContexts().stream()
                .map(ChannelRowContext::key)
                .collect(Collectors.toCollection(ArrayList::new));
        int anchor = channelList.getSelectionModel().getSelectedIndex();
        return new ViewState(layoutId, groups, searchChannelList.getText(), channels, anchor);
    }

    public void restoreViewState(ViewState state) {
        // Restoring must run on the FX thread, so other threads re-post the call.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> restoreViewState(state));
            return;
        }
        // While a navigation is pending, for example with the unsaved-changes dialog open, the
        // restore is deferred and re-run later instead of fighting that request.
        if (editorNavigation.defer(() -> restoreViewState(state))) {
            return;
        }
        restoreEditorSelectionSilently(() -> restoreViewStateOwned(state));
    }

    private void restoreViewStateOwned(ViewState state) {
        if (state == null) {
            return;
        }
        Layout layout = IPTVBoss.getLayoutManager().getLayout(state.layoutId());
        if (layout == null) {
            return;
        }
        if (!layout.equals(selectedLayout.getSelectionModel().getSelectedItem())) {
            selectedLayout.getSelectionModel().select(layout);
        }
        updateGroupList();
        groupsList.getSelectionModel().clearSelection();
        // The set only serves lookup. Groups are selected in list order, not in the saved order.
        Set<GroupViewKey> selectedGroups = new LinkedHashSet<>(state.groups());
        for (LayoutGroup group : groupsList.getItems()) {
            if (selectedGroups.contains(new GroupViewKey(group.getLayoutId(), group.getGroupId()))) {
                groupsList.getSelectionModel().select(group);
            }
        }
        searchChannelList.setText(state.searchText());
        updateGroup();
        // The explicit load below owns the refill, so any already scheduled update is dropped and
        // cannot replace the restored selection.
        invalidateScheduledChannelListUpdate();
        updateChannelList(() -> {
            restoreChannelRowSelection(new LinkedHashSet<>(state.channels()));
            if (!channelList.getSelectionModel().getSelectedItems().isEmpty()) {
                scrollToSelectedChannel();
            } else if (!channelList.getItems().isEmpty()) {
                // Clamps the saved anchor into the current rows. An anchor of 12 with 5 rows
                // scrolls to 4, and an anchor of -1 (no selection) scrolls to 0.
                channelList.scrollTo(Math.max(
                        0,
                        Math.min(state.channelAnchorIndex(), channelList.getItems().size() - 1)
                ));
            }
            updateChannel();
        });
    }

    public boolean isChannelOrderEditingAllowed() {
        return LayoutEditorChannelSupport.isOrderEditingAllowed(
                groupsList.getSelectionModel().getSelectedItems().size(),
                !searchChannelList.getText().isEmpty(),
                healthFocusActive || metadataFilterActive()
        );
    }

    public boolean canCutOrPasteChannels() {
        LayoutGroup selectedGroup = groupsList.getSelectionModel().getSelectedItem();
        return LayoutEditorChannelSupport.canCutOrPaste(
                groupsList.getSelectionModel().getSelectedItems().size(),
                selectedGroup instanceof LinkedLayoutGroup
        );
    }

    public boolean canMoveSelectedChannelsToGroup() {
        List<ChannelRowContext> contexts = getSelectedChannelRowContexts();
        // Moving is refused when nothing is selected or when any selected row comes from a linked
        // group.
        return !contexts.isEmpty()
                && contexts.stream().noneMatch(ChannelRowContext::linked);
    }

    public boolean canDropImportsOnChannelRows() {
        // Drops onto rows need a single non-linked group with no search text and no health or
        // metadata filter, so the visible order is the real order.
        return groupsList.getSelectionModel().getSelectedItems().size() == 1
                && !(groupsList.getSelectionModel().getSelectedItem() instanceof LinkedLayoutGroup)
                && searchChannelList.getText().isEmpty()
                && !healthFocusActive
                && !metadataFilterActive();
    }

    public boolean shouldPreserveViewForChannel(LayoutChannel channel) {
        if (channel == null) {
            return false;
        }
        // Matches by layout id and channel id rather than identity, and only for rows in
        // multi-group mode or under a linked group.
        return channelRowContexts.stream().anyMatch(context ->
                context.channel().getLayoutId() == channel.getLayoutId()
                        && context.channel().getId() == channel.getId()
                        && (isMultiGroupMode() || context.linked())
        );
    }

    private void updateChannelActionAvailability() {
        // Despite its name, order holds the disabled state for sorting.
        boolean order = !isChannelOrderEditingAllowed();
        sortAZChannel.setDisable(order);
        selectChannels.setDisable(
                groupsList.getSelectionModel().getSelectedItems().isEmpty()
        );
    }

    private void updateLinkedGroup(boolean displayCount, LinkedLayoutGroup selectedGroup) {
        linkedGroupInfo.getChildren().clear();

        final Text linkedGroupTitle;

        if (displayCount) {
            linkedGroupTitle = new Text(new TextFormatter().format("layoutEditor.linkedLayout") + " " + IPTVBoss.getLayoutManager().getLayout(selectedGroup.getLinkedLayoutId()).getName());
            linkedGroupTitle.setId("defaulttext");
        } else {
            linkedGroupTitle = new Text("");
        }

        linkedGroupInfo.getChildren().addAll(linkedGroupTitle);
    }

    /**
     * Enabled options are listed first in their given order. Disabled ones keep the original
     * order. For example, A on, B off, C on gives "Top: A > C | Keep Order: B", and no enabled
     * option gives "Original channel order".
     */
    private String getSportsSortSummary(LayoutGroup group)
    {
        List<LayoutGroup.SportsSortOption> options = group.getSportsSortOptions();
        String enabled = options.stream()
                .filter(LayoutGroup.SportsSortOption::isEnabled)
                .map(LayoutGroup.SportsSortOption::toString)
                .collect(Collectors.joining(" > "));
        String disabled = options.stream()
                .filter(option -> !option.isEnabled())
                .map(LayoutGroup.SportsSortOption::toString)
                .collect(Collectors.joining(" > "));

        if (enabled.isEmpty()) {
            return "Original channel order";
        }

        if (disabled.isEmpty()) {
            return enabled;
        }

        return "Top: " + enabled + " | Keep Order: " + disabled;
    }

    /**
     * One setting per line. The no-event and sort lines are always present, while daily and team
     * lines appear only when set.
     */
    private String getSportsSettingsSummary(LayoutGroup group)
    {
        ArrayList<String> settings = new ArrayList<>();
        settings.add(group.isRemoveInactiveChannels() ? "Hide No-Event" : "Keep No-Event");
        if (group.isSortByStartTime()) {
            settings.add(group.isEndedEventsLast() ? "Time Sort, Ended Last" : "Time Sort");
        }
        else {
            settings.add("Channel Order");
        }

        if (group.isOnlyTodaysEvents()) {
            settings.add("Only Daily");
        }

        if (group.isTreatTeamChannelsAsEvents()) {
            settings.add("Team as Events");
        }

        settings.add("Sort: " + getSportsSortSummary(group));

        return String.join("\n", settings);
    }

    /**
     * Here b means disabled. In multi-select mode the text fields stay read-only and the EPG boxes
     * are enabled but emptied, so no single channel's values are shown.
     */
    private void setDisableChannelComponents(boolean b, boolean multiSelect)
    {
        if (!multiSelect)
        {
            // enable single row editing
            mulitEditEnabled = false;

            channelName.setEditable(b ? false : true);
            channelNumber.setEditable(b ? false : true);

            tvglogo.setEditable(b ? false : true);

            tvgsource.setDisable(b);
            tvgid.setDisable(b);

            saveChannelButton.setDisable(b);

            // Stream and EPG opening need a pro membership; otherwise they stay disabled whatever
            // b is.
            if (IPTVBoss.getBossAuthorization().isProMember())
            {
                openStreamButton.setDisable(b);
                openEpgButton.setDisable(b);
            } else {
                openStreamButton.setDisable(true);
                openEpgButton.setDisable(true);
            }
        }
        else
        {
            // multi editing enabled
            channelName.setEditable(false);
            channelNumber.setEditable(false);

            tvglogo.setEditable(false);
            tvgsource.setDisable(false);
            tvgid.setDisable(false);
            tvgsource.setItems(FXCollections.observableList(new ArrayList<>()));
            tvgid.setItems(FXCollections.observableList(new ArrayList<>()));

            saveChannelButton.setDisable(true);
            openStreamButton.setDisable(true);
            openEpgButton.setDisable(true);
        }

        searchEpgButton.setDisable(b);
        revertChannelName.setDisable(b);
        layoutChannelNameMode.setDisable(b);
        // A hidden checkbox stays disabled even when editing is enabled.
        ignoreCustomPresentation.setDisable(b || !ignoreCustomPresentation.isVisible());
        showInfo.setDisable(b);

        if (IPTVBoss.getBossAuthorization().isProMember())
        {
            // With any group selected, auto EPG stays enabled for pro members even when channel
            // editing is disabled.
            if (groupsList.getSelectionModel().getSelectedItems().isEmpty())
            {
                autoEpgButton.setDisable(b);
            }
            else
            {
                autoEpgButton.setDisable(false);
            }
        } else {
            autoEpgButton.setDisable(true);
        }

        getLogoButton.setDisable(b);
        findReplaceLogo.setDisable(b);
        getM3ULogoButton.setDisable(b);

        ignoreNameChanges.setDisable(b);
        staleEventName.setDisable(b);
        autoUpdateLogo.setDisable(b);
        enabled.setDisable(b);
    }

    public void updateChannelList()
    {
        updateChannelList(null);
    }

    private void updateChannelList(Runnable afterApply)
    {
        // All list and control state is touched only on the FX thread, so calls from other threads
        // are re-posted there.
        if (!Platform.isFxApplicationThread())
        {
            Platform.runLater(() -> updateChannelList(afterApply));
            return;
        }

        // While editor navigation is in progress the reload is queued and replayed later, not run
        // against a half-changed selection.
        if (editorNavigation.defer(() -> updateChannelList(afterApply))) {
            return;
        }

        channelListScheduleGeneration++;
        channelListUpdateScheduled = false;

        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        if (layout == null)
        {
            clearChannelList();
            if (afterApply != null) {
                restoreEditorSelectionSilently(afterApply);
            }
            return;
        }

        // Selected rows are captured as keys before the list is cleared, so the selection can be
        // restored after the reload.
        Set<ChannelRowKey> selectedRows = getSelectedChannelRowContexts().stream()
                .map(ChannelRowContext::key)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // Numbers are assigned on the FX thread before the snapshot. The background load then sees
        // final channel numbers.
        layout.assignChannelNumbers();
        ArrayList<LayoutGroup> selectedGroups = new ArrayList<>(groupsList.getSelectionModel().getSelectedItems());
        selectedGroups.sort(LayoutGroup.LayoutGroupOrderComparator);

        ArrayList<PendingGroup> pendingGroups = new ArrayList<>();
        for (LayoutGroup visibleGroup : selectedGroups)
        {
            // Groups filtered out by the current health focus, and groups whose context cannot be
            // resolved, contribute no rows at all.
            if (LayoutHealthPresentation.ignoresHealthFocus(visibleGroup, healthFocus))
            {
                continue;
            }

            ChannelRowContext groupContext = resolveGroupContext(visibleGroup);
            if (groupContext == null)
            {
                continue;
            }

            // A linked group's rows come from the layout and group it points to, but each row is
            // still tagged with the visible group.
            ArrayList<LayoutChannel> groupChannels = new ArrayList<>(groupContext.effectiveLayout().getChannels(
                    SelectionType.CATEGORY,
                    groupContext.effectiveGroup().getGroupId(),
                    groupContext.effectiveGroup().getType()));
            pendingGroups.add(new PendingGroup(
                    visibleGroup,
                    groupContext.effectiveGroup(),
                    groupContext.effectiveLayout(),
                    groupChannels));
        }

        // Each request takes a fresh generation. Every callback and apply step compares against
        // it, so only the most recently started load can change the list.
        long generation = channelLoadGate.next();
        ChannelLoadRequest request = new ChannelLoadRequest(
                generation,
                selectedGroups,
                pendingGroups,
                new LinkedHashMap<>(),
                selectedRows,
                searchChannelList.getText(),
                afterApply);

        if (channelLoadTask != null) {
            // Passing false lets a running load finish rather than interrupting it. Its result is
            // then discarded by the generation check, so an interrupt is not needed to keep stale
            // data out.
            channelLoadTask.cancel(false);
        }
        clearChannelListContents();
        setChannelListLoading(true);

        Task<ChannelLoadResult> task = new Task<>() {
            @Override
            protected ChannelLoadResult call()
            {
                // This runs on the loader thread. Unavailable AED data is thrown as an exception
                // so the load ends in onFailed and is reported, not shown as an empty list.
                AedResolutionContext context = AedResolutionContext.loadCachedAll();
                if (!context.isAvailable())
                {
                    throw new IllegalStateException("Unable to load AED data for the Layout Editor");
                }

                return prepareChannelListResult(request, context);
            }
        };
        channelLoadTask = task;

        task.setOnSucceeded(event ->
        {
            // The gate is checked before anything else, so a load superseded by a newer request is
            // dropped silently even though its task finished.
            if (!channelLoadGate.isCurrent(request.generation()))
            {
                return;
            }

            try
            {
                applyChannelListUpdate(request, task.getValue());
            }
            catch (Exception e)
            {
                handleChannelListLoadFailure(request, e);
            }
            finally
            {
                // Only the newest request may clear the task handle and the loading state; a stale
                // request would otherwise hide the spinner of the load still running.
                if (channelLoadGate.isCurrent(request.generation()))
                {
                    channelLoadTask = null;
                    setChannelListLoading(false);
                }
            }
        });
        task.setOnFailed(event ->
        {
            if (!channelLoadGate.isCurrent(request.generation()))
            {
                return;
            }

            channelLoadTask = null;
            try
            {
                handleChannelListLoadFailure(request, task.getException());
            }
            finally
            {
                setChannelListLoading(false);
            }
        });
        task.setOnCancelled(event ->
        {
            if (!channelLoadGate.isCurrent(request.generation()))
            {
                return;
            }

            channelLoadTask = null;
            setChannelListLoading(false);
        });

        Thread thread = new Thread(task, "layout-editor-channel-loader");
        // As a daemon thread, the loader never keeps the JVM alive if the application exits
        // mid-load.
        thread.setDaemon(true);
        thread.start();
    }

    private ChannelLoadResult prepareChannelListResult(ChannelLoadRequest request,
            AedResolutionContext context)
    {
        ArrayList<LayoutChannel> channels = new ArrayList<>();
        ArrayList<ChannelRowContext> contexts = new ArrayList<>();
        LinkedHashMap<ChannelRowKey, ChannelRowPresentation> presentations = new LinkedHashMap<>();
        ArrayList<ChannelRowPresentation> presentationsInSourceOrder = new ArrayList<>();

        LinkedHashMap<LayoutChannel, Channel> resolvedChannels = new LinkedHashMap<>();
        for (PendingGroup pending : request.pendingGroups())
        {
            for (LayoutChannel channel : pending.channels())
            {
                // Channels with no source channel are left out of this map, so later lookups
                // return null and yield a blank presentation row.
                Channel sourceChannel = IPTVBoss.getSourceManager().getChannel(channel);
                if (sourceChannel != null)
                {
                    resolvedChannels.put(channel, sourceChannel);
                }
            }
        }

        // Channels whose EPG source id is -300 are excluded from the existing-id lookup.
        Set<String> epgIds = resolvedChannels.values().stream()
                .filter(Objects::nonNull)
                .filter(channel -> channel.getEpgSourceId() != -300)
                .map(Channel::getTvgid)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Without a database, no EPG id counts as existing.
        Set<String> existingEpgIds = IPTVBoss.getDatabase() == null
                ? Set.of()
                : IPTVBoss.getDatabase().getExistingEpgidKeys(epgIds);

        for (PendingGroup pending : request.pendingGroups())
        {
            ArrayList<LayoutChannel> groupChannels = pending.channels();
            // Custom sports groups in live view may be replaced by a reordered or filtered list.
            // Every other group is sorted in place, which changes the copy held by the request.
            if (pending.effectiveGroup().isCustomSportsGroup() && IPTVBoss.getConfig().isLiveViewCustomGroups())
            {
                groupChannels = IPTVBoss.getEpgManger().getSportsChannelList(
                        groupChannels,
                        pending.effectiveGroup(),
                        resolvedChannels,
                        context);
            }
            else
            {
                groupChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
            }

            Map<LayoutChannel, CustomSportsPresentationResolver.Presentation> customPresentations =
                    CustomSportsPresentationResolver.resolveAll(pending.effectiveGroup(), groupChannels,
                            resolvedChannels, context);
            for (LayoutChannel channel : groupChannels)
            {
                channels.add(channel);
                Channel sourceChannel = resolvedChannels.get(channel);
                // Rows not in NAMED_UNIVERSAL mode always use the name resolver. In
                // NAMED_UNIVERSAL mode a custom sports name wins, and the group-based display name
                // is the fallback.
                ChannelRowContext row = new ChannelRowContext(
                        pending.visibleGroup(),
                        pending.effectiveGroup(),
                        pending.effectiveLayout(),
                        channel,
                        channel.getNameMode() != LayoutChannelNameMode.NAMED_UNIVERSAL
                                ? LayoutChannelNameResolver.resolve(channel, sourceChannel, context)
                                : customPresentations.containsKey(channel)
                                ? customPresentations.get(channel).channelName()
                                : resolveChannelDisplayName(
                                        context,
                                        channel,
                                        sourceChannel,
                                        pending.effectiveGroup()));
                contexts.add(row);
                ChannelRowPresentation presentation = createChannelRowPresentation(
                        row,
                        sourceChannel,
                        existingEpgIds,
                        customPresentations.get(channel));
                // Keys include the visible group, so the same channel shown through two linked
                // groups gets two separate presentations.
                presentations.put(row.key(), presentation);
                // This list stays index-aligned with the channels list, which lets a source index
                // pick a presentation directly.
                presentationsInSourceOrder.add(presentation);
            }
        }

        return new ChannelLoadResult(context, channels, contexts, presentations, presentationsInSourceOrder);
    }

    private void applyChannelListUpdate(ChannelLoadRequest request, ChannelLoadResult result)
    {
        if (!Platform.isFxApplicationThread())
        {
            Platform.runLater(() -> applyChannelListUpdate(request, result));
            return;
        }

        if (editorNavigation.defer(() -> applyChannelListUpdate(request, result))) {
            return;
        }

        // The generation is checked again because a deferred apply may run after a newer load has
        // started.
        if (!channelLoadGate.isCurrent(request.generation())) {
            return;
        }

        restoreEditorSelectionSilently(() -> applyChannelListUpdateOwned(request, result));
        updateChannel();
    }

    private void applyChannelListUpdateOwned(ChannelLoadRequest request, ChannelLoadResult result)
    {
        if (!channelLoadGate.isCurrent(request.generation())) {
            return;
        }

        channelAedContext = result.context();
        channelSourceItems = FXCollections.observableArrayList(result.channels());
        channelRowContexts = result.rowContexts();
        // Immutable copies keep later edits to the result from leaking into what the list renders.
        channelRowPresentations = Map.copyOf(result.presentations());
        channelRowPresentationsInSourceOrder = List.copyOf(result.presentationsInSourceOrder());

        // Search names are keyed by channel, so a channel appearing twice keeps the name of its
        // last row.
        LinkedHashMap<LayoutChannel, String> searchNames = new LinkedHashMap<>();
        for (ChannelRowContext row : result.rowContexts())
        {
            ChannelRowPresentation presentation = result.presentations().get(row.key());
            if (presentation != null)
            {
                searchNames.put(row.channel(), presentation.displayName());
            }
        }
        channelSearchNames = Map.copyOf(searchNames);

        // The filter is rebuilt over the new items and then narrowed. Row selection is restored
        // only after filtering, so keys resolve against visible rows.
        filteredChannelList = new FilteredList<>(channelSourceItems, data -> true);
        applyChannelFilter();
        restoreChannelRowSelection(request.selectedRows());
        updateSelectChannelsCheckbox();
        channelList.refresh();

        boolean hasGroups = !request.selectedGroups().isEmpty();
        autoEpgButton.setDisable(!hasGroups || !IPTVBoss.getBossAuthorization().isProMember());
        mergeGroupsButton.setDisable(request.selectedGroups().size() <= 1);
        // The channel count is refreshed here only when several groups are selected.
        if (request.selectedGroups().size() > 1)
        {
            updateChannelCount(channelRowContexts.size());
        }
        updateChannelActionAvailability();

        if (request.afterApply() != null)
        {
            // The caller's follow-up runs last, once list, selection and buttons reflect the new
            // data.
            request.afterApply().run();
        }
    }

    private void handleChannelListLoadFailure(ChannelLoadRequest request, Throwable throwable)
    {
        if (!channelLoadGate.isCurrent(request.generation()))
        {
            return;
        }

        clearChannelListContents();
        // Non-Exception throwables, such as errors, are wrapped so the error handler always
        // receives an Exception.
        Exception error = throwable instanceof Exception exception
                ? exception
                : new IllegalStateException("Unable to load Layout Editor channels", throwable);
        IPTVBoss.getErrorHandler().handleError(
                "Channel List Error",
                "Unable to load channels for the selected group.",
                error);
    }

    public String getChannelDisplayName(int viewIndex, Channel channel)
    {
        if (channel == null)
        {
            return "";
        }

        ChannelRowContext row = getChannelRowContext(viewIndex);
        // A name computed during the load is preferred. Otherwise it is resolved now, with null
        // channel and group when the row is unknown.
        if (row != null && row.displayName() != null)
        {
            return row.displayName();
        }

        return resolveChannelDisplayName(channelAedContext, row == null ? null : row.channel(), channel,
                row == null ? null : row.effectiveGroup());
    }

    public ChannelRowPresentation getChannelRowPresentation(int viewIndex)
    {
        if (viewIndex < 0)
        {
            return null;
        }

        int sourceIndex = viewIndex;
        // When the list shows the filtered view, view indexes are mapped back to source indexes.
        // For example, if the first two source rows are filtered out, view index 0 becomes source
        // index 2.
        if (channelList.getItems() == filteredChannelList)
        {
            if (viewIndex >= filteredChannelList.size())
            {
                return null;
            }
            sourceIndex = filteredChannelList.getSourceIndex(viewIndex);
        }

        // An index past the loaded presentations returns null, not an exception.
        return sourceIndex < channelRowPresentationsInSourceOrder.size()
                ? channelRowPresentationsInSourceOrder.get(sourceIndex)
                : null;
    }

    private static ChannelRowPresentation createChannelRowPresentation(ChannelRowContext row, Channel channel,
            Set<String> existingEpgIds, CustomSportsPresentationResolver.Presentation customPresentation)
    {
        // Rows reached through a linked group carry the visible group's name in brackets. The
        // prefix is kept even for the blank row of an unresolved channel.
        String groupPrefix = row.linked() ? "[" + row.visibleGroup().getName() + "]" : "";
        if (channel == null)
        {
            return new ChannelRowPresentation("", "", groupPrefix, null, false, "");
        }

        LayoutChannel layoutChannel = row.channel();
        String channelNumber = LayoutEditorChannelSupport.channelNumber(layoutChannel,
                IPTVBoss.getConfig().isUseChannelNumbers());

        return new ChannelRowPresentation(
                row.displayName() == null ? channel.getChannelname() : row.displayName(),
                channelNumber,
                groupPrefix,
                resolveChannelTextColor(layoutChannel, channel, existingEpgIds),
                channel.catchupEnabled(),
                customPresentation == null ? channel.getTvglogo() : customPresentation.logo());
    }

    /**
     * Picks the row text colour, first match wins: unknown source gives null, then a channel not
     * seen in its source's latest sync, then a disabled channel. For LIVE channels with
     * missing-EPG highlighting on, every path returns inside that branch, so the new-channel
     * colour only shows for other channels or with that highlight off.
     */
    static String resolveChannelTextColor(LayoutChannel item,
                                          Channel channel,
                                          Set<String> existingEpgIds) {
        Source source = IPTVBoss.getSourceManager().getSource(channel.getSourceId());
        if (source == null) {
            return null;
        }
        if (!MetadataTimeUtil.sameSyncCycle(channel.getLastSync(), source.getLastSync())) {
            return IPTVBoss.getConfig().getRemovedChannelColor(IPTVBoss.getTheme());
        }
        if (!item.isEnabled()) {
            return IPTVBoss.getConfig().getDisabledChannelColor(IPTVBoss.getTheme());
        }
        String color = source.getColor(IPTVBoss.getTheme());
        if (channel.getAddedToBoss() > IPTVBoss.getPreviousGUIOpen()) {
            color = IPTVBoss.getConfig().getNewChannelColor(IPTVBoss.getTheme());
        }
        if (IPTVBoss.getConfig().isHighlightMissingEpg() &&
                channel.getType().equals(Category.Type.LIVE)) {
            EpgSource epgSource =
                    IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
            // Source id -200 always counts as missing. Id -300 is exempt both from the
            // unknown-source test and from the tvg-id lookup in existingEpgIds.
            boolean missing = (epgSource == null &&
                    channel.getEpgSourceId() != -300)
                    || channel.getEpgSourceId() == -200
                    || (channel.getEpgSourceId() != -300
                    && !existingEpgIds.contains(channel.getTvgid()));
            if (missing) {
                return IPTVBoss.getConfig().getMissingEpgColor(IPTVBoss.getTheme());
            }
            if (IPTVBoss.getConfig().isHighlightMissingLogo() &&
                    (channel.getTvglogo() == null || channel.getTvglogo().isEmpty())) {
                return IPTVBoss.getConfig().getMissingLogoColor(IPTVBoss.getTheme());
            }
            if (EpgSourceIds.isDummy(channel.getEpgSourceId())) {
                return IPTVBoss.getConfig().getDummyEpgColor();
            }
            return epgSource.getColor(IPTVBoss.getTheme());
        }
        if (IPTVBoss.getConfig().isHighlightMissingLogo() &&
                (channel.getTvglogo() == null || channel.getTvglogo().isEmpty())) {
            return IPTVBoss.getConfig().getMissingLogoColor(IPTVBoss.getTheme());
        }
        return color;
    }

    /**
     * A null channel gives "". A null layoutChannel or NAMED_UNIVERSAL mode uses the universal
     * path below. Any other mode returns the resolver's name as is, with no source prefix added.
     */
    private static String resolveChannelDisplayName(AedResolutionContext context,
                                                    LayoutChannel layoutChannel,
                                                    Channel channel,
                                                    LayoutGroup group) {
        if (channel == null) {
            return "";
        }
        if (layoutChannel != null
                && layoutChannel.getNameMode() != LayoutChannelNameMode.NAMED_UNIVERSAL) {
            return LayoutChannelNameResolver.resolve(layoutChannel, channel, context);
        }
        String name = channel.getChannelname();
        // The AED name replaces the channel name only for EPG source id -100 with a tvg id and a
        // context, and only when the state is active and the name is non-empty.
        if (context != null && channel.getEpgSourceId() == -100
                && channel.getTvgid() != null) {
            var aed = context.aed(channel.getTvgid());
            var state = AedStateResolver.resolve(context, channel, aed, group);
            if (state.active() && state.channelName() != null
                    && !state.channelName().isEmpty()) {
                name = state.channelName();
            }
        }
        Source source =
                IPTVBoss.getSourceManager().getSource(channel.getSourceId());
        if (source != null && source.getPrefix() != null
                && !source.getPrefix().isEmpty()) {
            // Example: prefix "UK: " and name "News" give "UK: News" when used as a prefix,
            // otherwise "NewsUK: ".
            return source.isUseAsPrefix()
                    ? source.getPrefix() + name : name + source.getPrefix();
        }
        return name;
    }

    /**
     * Returns null when no layout is selected or a linked group's target layout or group no longer
     * resolves.
     */
    private ChannelRowContext resolveGroupContext(LayoutGroup visibleGroup) {
        Layout effectiveLayout = selectedLayout.getSelectionModel().getSelectedItem();
        LayoutGroup effectiveGroup = visibleGroup;
        if (visibleGroup instanceof LinkedLayoutGroup linkedGroup) {
            effectiveLayout = IPTVBoss.getLayoutManager().getLayout(linkedGroup.getLinkedLayoutId());
            effectiveGroup = effectiveLayout == null ? null
                    : effectiveLayout.getLayoutGroup(linkedGroup.getLinkedGroupId());
        }
        return effectiveLayout == null || effectiveGroup == null ? null
                : new ChannelRowContext(visibleGroup, effectiveGroup, effectiveLayout, null);
    }

    private List<ChannelRowContext> getSelectedChannelRowContexts() {
        List<ChannelRowContext> contexts = new ArrayList<>();
        for (Integer index : channelList.getSelectionModel().getSelectedIndices()) {
            ChannelRowContext context = getChannelRowContext(index);
            if (context != null) {
                contexts.add(context);
            }
        }
        return contexts;
    }

    /**
     * channelRowContexts is indexed by position in the unfiltered list. A view index is mapped
     * through the filter only while the filtered list is shown, so the backing items and
     * channelRowContexts must stay in the same order. Returns null for negative or out-of-range
     * indices.
     */
    private ChannelRowContext getChannelRowContext(int viewIndex) {
        if (viewIndex < 0) {
            return null;
        }
        int sourceIndex = viewIndex;
        if (channelList.getItems() == filteredChannelList) {
            if (viewIndex >= filteredChannelList.size()) {
                return null;
            }
            sourceIndex = filteredChannelList.getSourceIndex(viewIndex);
        }
        return sourceIndex < channelRowContexts.size()
                ? channelRowContexts.get(sourceIndex) : null;
    }

    /**
     * Matches rows by key rather than index, so a selection survives re-filtering and reordering.
     * An empty set leaves nothing selected.
     */
    private void restoreChannelRowSelection(Set<ChannelRowKey> selectedRows) {
        channelList.getSelectionModel().clearSelection();
        if (selectedRows.isEmpty()) {
            return;
        }
        for (int index = 0; index < channelList.getItems().size(); index++) {
            ChannelRowContext context = getChannelRowContext(index);
            if (context != null && selectedRows.contains(context.key())) {
                channelList.getSelectionModel().select(index);
            }
        }
    }

    /**
     * An empty list leaves the box unchecked, even though zero of zero rows are selected.
     */
    private void updateSelectChannelsCheckbox() {
        selectChannels.setSelected(
                !channelList.getItems().isEmpty()
                        && channelList.getSelectionModel().getSelectedItems().size()
                        == channelList.getItems().size()
        );
    }

    /**
     * Update the group list based on selected layout and category type
     */
    public void updateGroupList() {
        // Re-posts itself to the FX thread, because the list controls are only touched there.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::updateGroupList);
            return;
        }
        if (editorNavigation.defer(this::updateGroupList)) {
            return;
        }
        updateGroupListOwned();
        // The channel list is not rescheduled while a selection is being restored or navigation is
        // pending.
        if (!restoringEditorSelection && !editorNavigation.isPending()) {
            scheduleChannelListUpdate();
        }
    }

    private void updateGroupListOwned() {
        // Any running channel load is cancelled before the groups and channel contents are
        // replaced.
        cancelChannelListLoad();
        if (selectedLayout.getSelectionModel().getSelectedItem() != null) {
            clearChannelListContents();
            SourceName.setText("");
            if (selectedLayout.getSelectionModel().getSelectedItem() != null) {
                ArrayList<LayoutGroup> groups = selectedLayout.getSelectionModel()
                        .getSelectedItem().getLayoutGroups(types.getSelectionModel().getSelectedItem());
                groups.sort(LayoutGroup.LayoutGroupOrderComparator);
                filteredGroupList = new FilteredList<>(FXCollections.observableList(groups));
                // With no search text the list shows a plain wrapper over the same sorted groups,
                // not filteredGroupList. The collapsed picker still reads filteredGroupList.
                if (searchGroupList.getText().isEmpty()) {
                    groupsList.setItems(FXCollections.observableList(groups));
                } else {
                    groupsList.setItems(filteredGroupList);
                }
            }
            groupsList.refresh();
            refreshCollapsedGroupPicker();
        }
    }

    /**
     * Focus the editor on the groups and channels that explain a layout health row.
     */
    public void focusLayoutHealth(Layout layout, LayoutHealthPresentation.Focus focus) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> focusLayoutHealth(layout, focus));
            return;
        }
        if (layout == null) {
            return;
        }
        if (!layout.equals(selectedLayout.getSelectionModel().getSelectedItem())) {
            selectedLayout.getSelectionModel().select(layout);
        }

        // Clears the channel search so it does not hide the channels the focus selects.
        searchChannelList.setText("");
        // Falls back to LIVE for a null or ALL focus, or when no matching group has a type.
        Category.Type preferredType = Category.Type.LIVE;
        if (focus != null && focus != LayoutHealthPresentation.Focus.ALL) {
            preferredType = layout.getLayoutGroups().stream()
                    .filter(group -> LayoutHealthPresentation.matchesGroupFocus(layout, group, focus))
                    .map(LayoutGroup::getType)
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElse(preferredType);
        }
        types.getSelectionModel().select(preferredType);

        // A null focus counts as inactive, the same as ALL.
        healthFocusActive = focus != null && focus != LayoutHealthPresentation.Focus.ALL;
        healthFocus = focus;
        healthChannelFilter = channel -> LayoutHealthPresentation.matchesChannelFocus(channel, focus);
        // Raised only around the group rebuild and reselection. finally lowers it even if either
        // step throws.
        applyingHealthFocus = true;
        try {
            updateGroupList();
            groupsList.getSelectionModel().clearSelection();
            if (focus != null && focus != LayoutHealthPresentation.Focus.ALL) {
                for (LayoutGroup group : groupsList.getItems()) {
                    if (LayoutHealthPresentation.matchesGroupFocus(layout, group, focus)) {
                        groupsList.getSelectionModel().select(group);
                    }
                }
            } else {
                groupsList.getSelectionModel().selectAll();
            }
        } finally {
            applyingHealthFocus = false;
        }
        updateGroup();
        // Drops any scheduled refresh and loads the channels once, directly, after the groups are
        // selected.
        invalidateScheduledChannelListUpdate();
        updateChannelList();
    }

    private void clearHealthFocus() {
        healthFocusActive = false;
        healthFocus = LayoutHealthPresentation.Focus.ALL;
        healthChannelFilter = channel -> true;
    }

    /**
     * The syncing flag stops applyCollapsedGroupSelection from writing back into groupsList while
     * the picker is refilled and its selection mirrored from groupsList.
     */
    private void refreshCollapsedGroupPicker() {
        if (selectedLayout.getSelectionModel().getSelectedItem() == null || filteredGroupList == null) {
            collapsedGroupPicker.setItems(FXCollections.observableArrayList());
            return;
        }
        syncingCollapsedGroups = true;
        try {
            collapsedGroupPicker.setItems(FXCollections.observableArrayList(filteredGroupList));
            collapsedGroupPicker.clearSelection();
            collapsedGroupPicker.setItemsAsSelected(FXCollections.observableArrayList(groupsList.getSelectionModel().getSelectedItems()));
        } finally {
            syncingCollapsedGroups = false;
        }
    }

    /**
     * Returns early on re-entry. Selects by index, so picked groups absent from the current list
     * items are skipped.
     */
    private void applyCollapsedGroupSelection() {
        if (syncingCollapsedGroups) {
            return;
        }
        syncingCollapsedGroups = true;
        try {
            groupsList.getSelectionModel().clearSelection();
            for (LayoutGroup group : collapsedGroupPicker.getSelectedItems()) {
                int index = groupsList.getItems().indexOf(group);
                if (index >= 0) {
                    groupsList.getSelectionModel().select(index);
                }
            }
        } finally {
            syncingCollapsedGroups = false;
        }
    }

    private void toggleGroupsCollapsed(VBox groupsBox,
                                       HBox groupSelector,
                                       Button toggle,
                                       StackPane groupsPanel,
                                       Region resizeGutter) {
        // The collapsed state is read from whether groupsBox is managed. The width is stored
        // before collapsing so that expanding restores it.
        boolean currentlyCollapsed = !groupsBox.isManaged();
        if (!currentlyCollapsed) {
            expandedGroupsWidth = groupsPanel.getWidth();
            IPTVBoss.getConfig().setLayoutEditorGroupsWidth(expandedGroupsWidth);
        }
        groupsBox.setVisible(currentlyCollapsed);
        groupsBox.setManaged(currentlyCollapsed);
        toggle.setText(currentlyCollapsed ? "<" : ">");
        toggle.setTooltip(new Tooltip(new TextFormatter().format(
                currentlyCollapsed ? "layoutEditor.collapseGroups" : "layoutEditor.expandGroups"
        )));
        groupSelector.setVisible(!currentlyCollapsed);
        groupSelector.setManaged(!currentlyCollapsed);
        IPTVBoss.getConfig().setLayoutEditorGroupsCollapsed(!currentlyCollapsed);
        // The gutter only works while expanded, and the picker is shown only while collapsed.
        resizeGutter.setDisable(!currentlyCollapsed);
        if (!currentlyCollapsed) {
            refreshCollapsedGroupPicker();
        }
        setFixedPaneWidth(groupsPanel, groupsPaneWidth(!currentlyCollapsed, expandedGroupsWidth));
    }

    private Region createResizeGutter() {
        Region gutter = new Region();
        gutter.setMinWidth(6);
        gutter.setPrefWidth(6);
        gutter.setMaxWidth(6);
        gutter.setCursor(Cursor.H_RESIZE);
        gutter.getStyleClass().add("layout-editor-resize-gutter");
        return gutter;
    }

    private void configureGroupsResizeGutter(Region gutter,
                                             HBox editorBody,
                                             StackPane groupsPanel,
                                             VBox groupsBox) {
        // drag[0] is the scene x at press and drag[1] the width at press. The width is computed
        // from the total offset, e.g. press at 500 with width 300, then drag to 560, gives 360
        // before clamping.
        double[] drag = new double[2];
        gutter.setOnMousePressed(event -> {
            drag[0] = event.getSceneX();
            drag[1] = expandedGroupsWidth;
        });
        gutter.setOnMouseDragged(event -> {
            // Drags are ignored while the groups are collapsed.
            if (!groupsBox.isManaged()) {
                return;
            }
            // Example: body 1200 and channels 300 give a maximum of 1200 - 300 - 432 = 468. A
            // narrow body drops the maximum to the 220 floor, which pins the width there.
            double maximum = Math.max(220, editorBody.getWidth() - channelPaneWidth - 420 - 12);
            expandedGroupsWidth = clampPaneWidth(drag[1] + event.getSceneX() - drag[0], 220, maximum);
            setFixedPaneWidth(groupsPanel, expandedGroupsWidth);
            IPTVBoss.getConfig().setLayoutEditorGroupsWidth(expandedGroupsWidth);
        });
    }

    private void configureChannelsResizeGutter(Region gutter,
                                               HBox editorBody,
                                               StackPane groupsPanel,
                                               VBox channelsBox) {
        double[] drag = new double[2];
        gutter.setOnMousePressed(event -> {
            drag[0] = event.getSceneX();
            drag[1] = channelPaneWidth;
        });
        gutter.setOnMouseDragged(event -> {
            // Uses the live groups panel width, which is 20 while collapsed, so the channels pane
            // can grow wider then.
            double maximum = Math.max(235, editorBody.getWidth() - groupsPanel.getWidth() - 420 - 12);
            channelPaneWidth = clampPaneWidth(drag[1] + event.getSceneX() - drag[0], 235, maximum);
            setFixedPaneWidth(channelsBox, channelPaneWidth);
            IPTVBoss.getConfig().setLayoutEditorChannelsWidth(channelPaneWidth);
        });
    }

    /**
     * NaN or infinite input gives the minimum. If maximum is below minimum the minimum wins, e.g.
     * (300, 220, 200) gives 220.
     */
    static double clampPaneWidth(double value, double minimum, double maximum) {
        if (!Double.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    static double groupsPaneWidth(boolean collapsed, double expandedWidth) {
        return collapsed ? 20 : expandedWidth;
    }

    /**
     * Setting min, pref and max together keeps the layout from stretching or shrinking the pane.
     */
    private static void setFixedPaneWidth(Region pane, double width) {
        pane.setMinWidth(width);
        pane.setPrefWidth(width);
        pane.setMaxWidth(width);
    }

    private Node createVerticlSpacer() {
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    private Node createHorizontalSpacer() {
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * Cancel the ongoing EPG multi-search operation
     */
    public void cancelEpgMultiSearch() {
        cancelEpgMultSearch = true;
    }

    /**
     * Refresh the channel list based on current selections
     */
    public void refreshChannelList() {
        updateChannelList();
    }

    public void refreshGroupList() {
        groupsList.refresh();
    }

    public ListView<LayoutChannel> getChannelList() {
        return channelList;
    }

    /**
     * Sort the channel list according to custom order
     */
    public void sortChannelList() {
        if (!isChannelOrderEditingAllowed()) {
            return;
        }
        // Multi-group mode rebuilds the list instead of sorting the displayed items in place.
        if (isMultiGroupMode()) {
            updateChannelList();
        } else {
            getMutableChannelItems().sort(LayoutGroup.LayoutChannelOrderComparator);
        }
    }

    public ListView<LayoutGroup> getGroupsList() {
        return groupsList;
    }

    /**
     * Get the main editor pane layout
     *
     * @return The StackPane containing the layout editor
     */
    public StackPane getStackPane() {
        // Applies the pro lock state on every call, not just once.
        if (IPTVBoss.getBossAuthorization().isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }
        return editorPane;
    }

    /**
     * Scroll to the selected channel in the list
     */
    public void scrollToSelectedChannel() {
        if (channelList.getSelectionModel() != null
                && channelList.getSelectionModel().getSelectedItem() != null
                && channelList.getSelectionModel().getSelectedItem().isEnabled()) {
            int selectedIndex = channelList.getSelectionModel().getSelectedIndex();
            // Scrolls so the selection lands about 15 rows below the top, clamped at the first
            // row. Only runs when the selected item is enabled.
            selectedIndex -= 15;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            channelList.scrollTo(selectedIndex);
        }
    }

    /**
     * Scroll to the selected group in the list
     */
    public void scrollToSelectedGroup() {
        if (groupsList.getSelectionModel() != null
                && groupsList.getSelectionModel().getSelectedItem() != null
                && groupsList.getSelectionModel().getSelectedItem().isEnabled()) {
            int selectedIndex = groupsList.getSelectionModel().getSelectedIndex();
            selectedIndex -= 15;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            groupsList.scrollTo(selectedIndex);
        }
    }

    /**
     * Returns the current epg source
     * @return = epgsource
     */
    public EpgSource getCurrentSource() {
        return tvgsource.getSelectedItem();
    }

    public String getCurrentEpgid() {
        // Returns null when no EPG channel is selected.
        return tvgid.getSelectedItem() != null
                ? tvgid.getSelectedItem().getOutputId() : null;
    }

    /**
     * Saves the changed order to the layout channels
     * @param channelsToReturn channels to refresh
     */
    public void saveChannelOrder(List<LayoutChannel> channelsToReturn) {
        if (!isChannelOrderEditingAllowed()) {
            return;
        }
        LayoutGroup group = groupsList.getSelectionModel().getSelectedItem();
        ObservableList<LayoutChannel> items = getMutableChannelItems();
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel channel : items) {
            // An event is made only for channels whose stored order differs from their list
            // position, and the new order is that position. Old and new values are passed as
            // strings.
            if (channel.getOrder() != items.indexOf(channel)) {
                HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                String[] values = Utils.getArrayValues(Integer.toString(channel.getOrder()),
                        Integer.toString(items.indexOf(channel)));
                toChange.put(LayoutChannelComponent.ORDER, values);
                events.add(new LayoutChannelModifyEvent(channel, toChange));
            }
        }
        ArrayList<LayoutGroup> groupReturnArray = new ArrayList<>();
        groupReturnArray.add(group);
        // One batch is always queued, even when no order changed. The selected group is returned
        // for refresh.
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, groupReturnArray, channelsToReturn,
                selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
    }

    /**
     * Sends one ORDER change per group, from its stored order to its current row index. For
     * example, a group stored as 5 but now in row 2 gives ("5", "2"). A layout must be selected,
     * because its id is read without a null check.
     */
    public void saveGroupsOrder(ArrayList<LayoutGroup> groupsToReturn) {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        // The selected channels are captured before dispatch so the batch can return the view to
        // them.
        ArrayList<LayoutChannel> channelsToReturn = this.getLayoutChannelArray(this.channelList.getSelectionModel().getSelectedItems());

        for(LayoutGroup group : this.groupsList.getItems()) {
            HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
            // indexOf gives the first row holding this group. The row index becomes the new order,
            // so it starts at 0.
            String[] values = Utils.getArrayValues(Integer.toString(group.getOrder()), Integer.toString(this.groupsList.getItems().indexOf(group)));
            toChange.put(LayoutGroupComponent.ORDER, values);
            events.add(new LayoutGroupModifyEvent(group, toChange, channelsToReturn));
        }

        // All group changes travel in one batch event, so the whole reorder is handled as a single
        // change.
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, groupsToReturn, channelsToReturn, this.selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
    }

    public void sortGroupsList() {
        try {
            this.groupsList.getItems().sort(LayoutGroup.LayoutGroupOrderComparator);
        } catch (UnsupportedOperationException e) {
            // the displayed list may not be sortable; leave it as it is
        }

    }

    /**
     * Returns the same combo box instance as getLayoutsComboBox.
     */
    public ComboBox<Layout> getSelectedLayout() {
        return this.selectedLayout;
    }

    public ComboBox<Layout> getLayoutsComboBox() {
        return selectedLayout;
    }

    public void moveSelectedChannelsToTop() {
        if (!isChannelOrderEditingAllowed()) {
            return;
        }

        // The selection is gathered into its own list before any row is removed, because removing
        // rows changes the list view's live selection.
        ArrayList<LayoutChannel> channelsToMove = this.getLayoutChannelArray(this.channelList.getSelectionModel().getSelectedItems());
        ObservableList<LayoutChannel> items = this.getMutableChannelItems();

        // All selected rows are removed before the insert, so they come back together in the order
        // the selection gives them. For example, [A,B,C,D] with C and A selected becomes [B,D],
        // then [C,A,B,D].
        for(LayoutChannel channel : channelsToMove) {
            items.remove(channel);
        }

        int index = 0;
        items.addAll(index, channelsToMove);
        IPTVBoss.getLayoutsEditorPane().saveChannelOrder(channelsToMove);
        this.scrollToSelectedChannel();
    }

    public void moveSelectedChannelsToBottom() {
        if (!isChannelOrderEditingAllowed()) {
            return;
        }

        ArrayList<LayoutChannel> channelsToMove = this.getLayoutChannelArray(this.channelList.getSelectionModel().getSelectedItems());
        ObservableList<LayoutChannel> items = this.getMutableChannelItems();

        for(LayoutChannel channel : channelsToMove) {
            items.remove(channel);
        }

        // The size is read after the removals, so it points one past the last remaining row. For
        // example, [A,B,C,D] with B selected becomes [A,C,D], index 3, then [A,C,D,B].
        int index = items.size();
        items.addAll(index, channelsToMove);
        IPTVBoss.getLayoutsEditorPane().saveChannelOrder(channelsToMove);
        this.scrollToSelectedChannel();
    }

    // Unwraps filtered/sorted views down to the backing list that can be modified.
    private ObservableList<LayoutChannel> getMutableChannelItems() {
        ObservableList<?> items = this.channelList.getItems();

        // Edits go to the innermost source because filtered and sorted views reject add and
        // remove. Changes made there flow back up into the displayed view.
        while(items instanceof TransformationList) {
            items = ((TransformationList<?, ?>)items).getSource();
        }

        // Unchecked cast that relies on the innermost source list holding LayoutChannel items.
        return (ObservableList<LayoutChannel>) items;
    }

    public void copySelectedChannels() {
        this.channelClipboard = this.getLayoutChannelArray(this.channelList.getSelectionModel().getSelectedItems());
        // Copy leaves the originals in place when pasted.
        this.isCut = false;
    }

    public void cutSelectedChannels() {
        if (!canCutOrPasteChannels()) {
            return;
        }

        // Cut only marks the clipboard. The channels stay where they are until a paste issues
        // their remove events.
        this.channelClipboard = this.getLayoutChannelArray(this.channelList.getSelectionModel().getSelectedItems());
        this.isCut = true;
    }

    public void pasteSelection(LayoutChannel layoutChannel) {
        if (!canCutOrPasteChannels()) {
            return;
        }

        // Nothing happens and the clipboard is kept unless a group is selected, the clipboard
        // holds channels and a target channel is given.
        if (IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem() != null && this.channelClipboard != null && !this.channelClipboard.isEmpty() && layoutChannel != null) {
            // Pasted channels are inserted at the target channel's stored order.
            int index = layoutChannel.getOrder();
            ArrayList<IPTVBossEvent> events = new ArrayList<>();
            // For a cut, the remove events go into the batch ahead of the add events.
            if (isCut) {
                ArrayList<IPTVBossEvent> removeEvents = getChannelRemoveEvents(channelClipboard, true);
                events.addAll(removeEvents);
            }
            events.addAll(IPTVBoss.getLayoutManager().addLayoutChannelsToLayout(this.groupsList.getSelectionModel().getSelectedItem().getGroupId(), this.channelClipboard, this.selectedLayout.getSelectionModel().getSelectedItem(), false, index, this.groupsList.getSelectionModel().getSelectedItem().getType()));
            if (!events.isEmpty()) {
                ArrayList<LayoutChannel> returnTo = new ArrayList<>();
                returnTo.add(layoutChannel);
                // The view returns to the paste target. No groups are passed to return to.
                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<LayoutGroup>(), returnTo, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
            }

            // Once the guard passes, the clipboard is cleared even when no events were produced,
            // so each copy or cut pastes at most once.
            this.channelClipboard = null;
            this.isCut = false;
        }
    }

    public void unlockPro() {
        // Button text is set through Platform.runLater, so it is applied on the JavaFX application
        // thread whichever thread calls this.
        Platform.runLater(() -> {
            this.autoEpgButton.setText("");
            this.openEpgButton.setText("");
            this.openStreamButton.setText("");
        });
    }

    public void lockPro() {
        Platform.runLater(() -> {
            this.autoEpgButton.setText("");
            this.openEpgButton.setText("");
            this.openStreamButton.setText("");
        });
    }

    /**
     * Re-applies every translated string using the same keys as the field initializers. Icon
     * buttons are given empty text.
     */
    public void updateStrings() {
        this.SourceLabel.setText((new TextFormatter()).format("layoutEditor.layout"));
        this.typesLable.setText((new TextFormatter()).format("layoutEditor.type"));
        this.groupLabel.setText((new TextFormatter()).format("layoutEditor.groups"));
        this.searchGroupsLabel.setText((new TextFormatter()).format("layoutEditor.search"));
        this.channelLabel.setText((new TextFormatter()).format("layoutEditor.channels"));
        this.searchChannelsLabel.setText((new TextFormatter()).format("layoutEditor.search"));
        this.channelOptionsLabel.setText((new TextFormatter()).format("layoutEditor.channelOptions"));
        this.sourceNameLabel.setText((new TextFormatter()).format("layoutEditor.source") + ": ");
        this.basicInfoLabel.setText((new TextFormatter()).format("layoutEditor.basicInfo"));
        this.epgMappingLabel.setText((new TextFormatter()).format("layoutEditor.epgMapping"));
        this.channelNameLabel.setText((new TextFormatter()).format("layoutEditor.channelName"));
        this.channelNumberLabel.setText((new TextFormatter()).format("layoutEditor.channelNumber"));
        this.alreadyInUse.setText((new TextFormatter()).format("layoutEditor.alreadyInUse"));
        this.tvgidLabel.setText((new TextFormatter()).format("layoutEditor.epgid"));
        this.tvgSourceLabel.setText((new TextFormatter()).format("layoutEditor.epgSource"));
        this.channelLogoLabel.setText((new TextFormatter()).format("layoutEditor.channelLogo"));
        this.autoSensitivity.setText((new TextFormatter()).format("layoutEditor.sensitivity"));
        this.revertChannelName.setText("");
        this.showInfo.setText("");
        this.selectEpgsButton.setText("");
        this.searchEpgButton.setText("");
        this.autoEpgButton.setText("");
        this.saveChannelButton.setText("");
        this.openStreamButton.setText("");
        this.openEpgButton.setText("");
        this.ignoreNameChanges.setText((new TextFormatter()).format("layoutEditor.ignoreName"));
        this.configureLayoutChannelNameModeCells();
        this.staleEventName.setText((new TextFormatter()).format("layoutEditor.markStale"));
        this.autoUpdateLogo.setText((new TextFormatter()).format("layoutEditor.autoUpdateLogo"));
        this.enabled.setText((new TextFormatter()).format("layoutEditor.enabledChannel"));
        this.groupOptionsLabel.setText((new TextFormatter()).format("layoutEditor.groupOptions"));
        this.groupNameLabel.setText((new TextFormatter()).format("layoutEditor.groupName"));
        this.saveGroupButton.setText("");
        this.autoEpgCheckbox.setText((new TextFormatter()).format("layoutEditor.autoDummyEpg"));
        // The pro state is applied last because lockPro and unlockPro set the text of the same
        // three buttons. Their runLater updates run after this method has returned.
        if (IPTVBoss.getBossAuthorization().isProMember()) {
            this.unlockPro();
        } else {
            this.lockPro();
        }

    }

    public ArrayList<LayoutChannel> getChannelClipboard() {
        return this.channelClipboard;
    }

    public void disableSelectedChannels() {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        // Only the channel is taken from each row context.
        ArrayList<LayoutChannel> channels = distinctSelectedChannelRowContexts().stream()
                .map(ChannelRowContext::channel)
                .collect(Collectors.toCollection(ArrayList::new));

        if (!channels.isEmpty()) {
            for (LayoutChannel channel : channels) {
                HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                // The values are (current, negated), so each channel's enabled flag is flipped
                // rather than forced off. For example, a channel with true gives ("true",
                // "false").
                String[] values = Utils.getArrayValues("" + channel.isEnabled(), "" + !channel.isEnabled());
                toChange.put(LayoutChannelComponent.ENABLED, values);
                events.add(new LayoutChannelModifyEvent(channel, toChange));
            }
        }

        dispatchChannelBatch(events, channels);
    }
}
