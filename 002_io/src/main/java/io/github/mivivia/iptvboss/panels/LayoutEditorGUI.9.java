package io.github.mivivia.iptvboss.panels;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgRealChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelComponent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelModifyEvent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupComponent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupModifyEvent;
import io.github.mivivia.iptvboss.events.layout.group.RemoveLayoutGroupEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.StreamPriority;
import io.github.mivivia.iptvboss.services.CustomSportsLogoCatalog;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

public class LayoutEditorGUI {
    private final ImageView logo;
    private final ListView<LayoutGroup> groupsList;
    private final TextField groupName;
    private SearchableComboBox<EpgSource> tvgsource;
    private SearchableComboBox<EpgChannel> tvgid;
    private final TextField channelName;
    private final TextField channelNumber;
    private final TextField tvglogo;
    private final ListView<LayoutChannel> channelList = new ListView<>();
    private boolean healthFocusActive;
    private final ComboBox<String> autoUpdateLogoSource;
    private final ComboBox<Layout> selectedLayout = new ComboBox<>();
    private final CheckBox ignoreNameChanges = new CheckBox(new TextFormatter().format("layoutEditor.ignoreName"));
    private final CheckBox staleEventName = new CheckBox(new TextFormatter().format("layoutEditor.markStale"));
    private final CheckBox autoUpdateLogo = new CheckBox(new TextFormatter().format("layoutEditor.autoUpdateLogo"));
    private final CheckBox enabled = new CheckBox(new TextFormatter().format("layoutEditor.enabledChannel"));
    private boolean unsavedGroupChanges;
    private final ComboBox<String> channelStreamPriority = new ComboBox<>();
    private final ComboBox<String> groupStreamPriority = new ComboBox<>();
    /**
     * Set when the user changes a priority control; priority is saved only while this flag is
     * true.
     */
    private boolean channelPriorityChanged;
    private boolean groupPriorityChanged;
    private final TextField sportsNamePrefix = new TextField();
    private final ComboBox<Integer> sportsNamePadding = new ComboBox<>();
    private final ComboBox<CustomSportsLogoCatalog.LogoSet> sportsLogoSet = new ComboBox<>();
    private final TextField sportsLogoTemplate = new TextField();
    private final CheckBox overrideAedName = new CheckBox("Override AED name");
    private final CheckBox overrideAedLogo = new CheckBox("Override AED logo");
    private final CheckBox excludeLinearChannels = new CheckBox("Exclude linear channels from custom presentation");
    private final VBox customSportsPresentationBox = new VBox();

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
                LayoutGroupModifyEvent event = (LayoutGroupModifyEvent) events.getFirst();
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
                    IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, groups, channels, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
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
}
