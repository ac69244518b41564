package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelComponent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelModifyEvent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupComponent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupModifyEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.collections.transformation.TransformationList;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.text.Text;

/**
 * Holds the layout editor's group and channel lists, the layout picker and a channel clipboard.
 * Order, paste and enable changes are sent as one LayoutBatchEvent each, tagged with the selected
 * layout's id.
 */
public class LayoutEditorGUI {
    private final ListView<LayoutGroup> groupsList;
    private final ListView<LayoutChannel> channelList = new ListView<>();
    private final ComboBox<Layout> selectedLayout = new ComboBox<>();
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
    private final Button revertChannelName = Utils.getSvgButton("svg_icons/revert.svg", "revert.png", 16, false,
            new TextFormatter().format("layoutEditor.revertToProivderName"));
    private final Button showInfo = Utils.getSvgButton("svg_icons/info.svg", "info.png", 24, false,
            new TextFormatter().format("layoutEditor.channelInfo"));
    private final Button selectEpgsButton = Utils.getSvgButton("svg_icons/settings.svg", "settings.png", 24, false,
            new TextFormatter().format("layoutEditor.searchOptions"));
    private final Button searchEpgButton = Utils.getSvgButton("svg_icons/manual_epg_search.svg", "manual_search.png",
            24, false, new TextFormatter().format("layoutEditor.manual"));
    private final Button autoEpgButton = Utils.getSvgButton("svg_icons/auto_epg_search.svg", "auto_search.png", 24,
            false, new TextFormatter().format("layoutEditor.auto"));
    private final Button saveChannelButton = Utils.getSvgButton("svg_icons/save.svg", "save.png", 24, false,
            new TextFormatter().format("layoutEditor.saveChannel"));
    private final Button openStreamButton = Utils.getSvgButton("svg_icons/open_stream.svg", "play_stream.png", 24,
            false, new TextFormatter().format("layoutEditor.openStream"));
    private final Button openEpgButton = Utils.getSvgButton("svg_icons/open_epg.svg", "open_epg.png", 24, false,
            new TextFormatter().format("layoutEditor.openEpg"));
    private final CheckBox ignoreNameChanges = new CheckBox(new TextFormatter().format("layoutEditor.ignoreName"));
    private final CheckBox staleEventName = new CheckBox(new TextFormatter().format("layoutEditor.markStale"));
    private final CheckBox autoUpdateLogo = new CheckBox(new TextFormatter().format("layoutEditor.autoUpdateLogo"));
    private final CheckBox enabled = new CheckBox(new TextFormatter().format("layoutEditor.enabledChannel"));
    private final Label groupOptionsLabel = new Label(new TextFormatter().format("layoutEditor.groupOptions"));
    private final Label groupNameLabel = new Label(new TextFormatter().format("layoutEditor.groupName"));
    private final Button saveGroupButton = Utils.getSvgButton("svg_icons/save.svg", "save.png", 24, false,
            new TextFormatter().format("layoutEditor.saveGroup"));
    private final CheckBox autoEpgCheckbox = new CheckBox(new TextFormatter().format("layoutEditor.autoDummyEpg"));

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
