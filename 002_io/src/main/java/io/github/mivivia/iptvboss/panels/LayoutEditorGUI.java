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
	private final LatestRequestGate channelLoadGate = new LatestRequestGate();
	/**
	 * A negative progress value makes the indicator indeterminate, since a channel load has no
	 * measurable fraction done.
	 */
	private final ProgressIndicator channelLoadingIndicator = new ProgressIndicator(-1);
	private final StackPane channelLoadingOverlay = new StackPane(channelLoadingIndicator);
	private Task<ChannelLoadResult> channelLoadTask;
	private final List<AedRefreshCoordinator.TargetRefreshResult> pendingAedSummaries = new ArrayList<>();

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
	 * Placeholder source labelled "NO EPG". Its id of -200 keeps it distinct from the channel-name
	 * dummy's -300.
	 */
	private final EpgSource blank = new EpgSourceBoss(-200, "NO EPG", "NOEPG", new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 0,
			"", 0.0, "#0000FF", "#00FFFF", -1, new ArrayList<>(), "", false, "", 0, false);
	/**
	 * Placeholder source for channel-name dummy EPG. Both placeholders are final, so each one
	 * keeps one identity for the life of this editor.
	 */
	private final EpgSource timedDummy = new EpgSourceBoss(-300, "CHANNEL NAME DUMMY", "CHANNELNAMEDUMMY", new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 0,
			"", 0.0, "#0000FF", "#00FFFF", -1, new ArrayList<>(), "", false, "", 0, false);
	EpgRealChannel blankChan = new EpgRealChannel();

	private boolean mulitEditEnabled = false;
	private ImageDownloader imageDownloader = new ImageDownloader();
	private final ComboBox<String> autoUpdateLogoSource;

	private final ComboBox<Layout> selectedLayout = new ComboBox<>();
	private final ComboBox<Category.Type> types;
	private final MultiSelectComboBox<LayoutGroup> collapsedGroupPicker = new MultiSelectComboBox<>(260.0);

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
	private final Button revertChannelName = Utils.getSvgButton("svg_icons/revert.svg", "revert.png",16,false, new TextFormatter().format("layoutEditor.revertToProivderName"));
	private final Button showInfo = Utils.getSvgButton("svg_icons/info.svg", "info.png", 24, false,new TextFormatter().format("layoutEditor.channelInfo"));
	private final Button selectEpgsButton = Utils.getSvgButton("svg_icons/settings.svg", "settings.png",24, false,new TextFormatter().format("layoutEditor.searchOptions"));
	private final Button searchEpgButton = Utils.getSvgButton("svg_icons/manual_epg_search.svg", "manual_search.png", 24,false, new TextFormatter().format("layoutEditor.manual"));

	private final Button autoEpgButton = Utils.getSvgButton("svg_icons/auto_epg_search.svg", "auto_search.png", 24,false, new TextFormatter().format("layoutEditor.auto"));

	private final Button saveChannelButton = Utils.getSvgButton("svg_icons/save.svg", "save.png",24, false,new TextFormatter().format("layoutEditor.saveChannel"));
	private final Button openStreamButton = Utils.getSvgButton("svg_icons/open_stream.svg", "play_stream.png", 24,false, new TextFormatter().format("layoutEditor.openStream"));

	private final Button openEpgButton = Utils.getSvgButton("svg_icons/open_epg.svg", "open_epg.png", 24, false, new TextFormatter().format("layoutEditor.openEpg"));
	private final CheckBox ignoreNameChanges = new CheckBox(new TextFormatter().format("layoutEditor.ignoreName"));
	private final ComboBox<LayoutChannelNameMode> layoutChannelNameMode = new ComboBox<>();
	private final CheckBox ignoreCustomPresentation = new CheckBox("Ignore Custom Presentation");
	private final CheckBox staleEventName = new CheckBox(new TextFormatter().format("layoutEditor.markStale"));
	private final CheckBox autoUpdateLogo = new CheckBox(new TextFormatter().format("layoutEditor.autoUpdateLogo"));
	private final CheckBox enabled = new CheckBox(new TextFormatter().format("layoutEditor.enabledChannel"));

	private final Label groupOptionsLabel = new Label(new TextFormatter().format("layoutEditor.groupOptions"));
	private final Label groupNameLabel = new Label(new TextFormatter().format("layoutEditor.groupName"));

	private final Button saveGroupButton = Utils.getSvgButton("svg_icons/save.svg", "save.png",24, false,new TextFormatter().format("layoutEditor.saveGroup"));
	private final Button healthCheckOptions = new Button(new TextFormatter().format("layoutEditor.healthCheckOptions"));

	private final CheckBox autoEpgCheckbox = new CheckBox(new TextFormatter().format("layoutEditor.autoDummyEpg"));
	private final CheckBox autoAdvancedEpgCheckbox = new CheckBox(new TextFormatter().format("layoutEditor.autoAdvancedEpg"));
	private final ComboBox<EpgAdvancedDummyChannel> advancedDummyChannelComboBox = new ComboBox<>();
	private boolean isMovingChannel = false;
	private boolean unsavedGroupChanges;
	private boolean unsavedChannelChanges;
	private boolean updatingEditorFields;
	private final ComboBox<String> channelStreamPriority = new ComboBox<>();
	private final ComboBox<String> groupStreamPriority = new ComboBox<>();
	private final Label channelPriorityResolved = new Label();
	private final Label groupPriorityResolved = new Label();
	private final HBox channelPriorityBox = new HBox(8, new Label("Stream Priority"), channelStreamPriority, channelPriorityResolved);
	private final HBox groupPriorityBox = new HBox(8, new Label("Stream Priority"), groupStreamPriority, groupPriorityResolved);
	private boolean channelPriorityChanged;
	private boolean groupPriorityChanged;
	private boolean ignoreNameChangesMixedState;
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
	private final VBox epgProgrammeCards = new VBox(6);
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

}
