/*
 * Applies and reverts a set of edits to one channel, where each edit maps a component to a pair of
 * strings holding the old value at index 0 and the new value at index 1. fire applies the new
 * values and undo the old ones through componentChange, which writes to the layout channel or to
 * its raw source channel and sets one flag per object that must be saved. Name mode, custom name,
 * raw channel name and the raw channel's AED refresh flag are copied when the event is built, and
 * undo restores them after replaying the old values. persistOrRefreshAedChange then saves the raw
 * channel, clears its AED state, or hands it to the AED updater.
 */
package io.github.mivivia.iptvboss.events.layout.channel;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.StreamPriority;
import io.github.mivivia.iptvboss.services.AEDChannelUpdater;
import io.github.mivivia.iptvboss.services.AEDStateValidity;
import io.github.mivivia.iptvboss.sources.Channel;

import java.util.HashMap;

public class LayoutChannelModifyEvent extends LayoutChannelEvent {

    /**
     * Component to {old, new}; fire reads index 1 and undo index 0, so each array needs both
     * entries.
     */
    private final HashMap<LayoutChannelComponent, String[]> changes;
    private final Channel rawChannel;
    private final boolean originalAedNeedsRefresh;
    private final LayoutChannelNameMode originalNameMode;
    private final String originalCustomName;
    private final String originalChannelName;
    /**
     * Extra name step beyond the changes map; only the revertToProvider factory sets a value other
     * than NONE.
     */
    private final NameAction nameAction;
    /**
     * Reset at the start of fire and undo and set by componentChange: updateChannel marks the raw
     * channel for saving, updateLayoutChannel the layout channel.
     */
    private boolean updateChannel;
    private boolean updateLayoutChannel;

    private enum NameAction {
        NONE,
        REVERT_PROVIDER
    }

    public LayoutChannelModifyEvent(LayoutChannel channel, HashMap<LayoutChannelComponent, String[]> changes) {
        this(channel, changes, IPTVBoss.getSourceManager().getChannel(channel));
    }

    /**
     * Snapshots are taken here, at construction, so every undo restores the state from before the
     * first fire, however often the event is redone.
     */
    public LayoutChannelModifyEvent(LayoutChannel channel, HashMap<LayoutChannelComponent, String[]> changes, Channel rawChannel) {
        this.changes=changes;
        this.channel=channel;
        this.rawChannel=rawChannel;
        this.originalAedNeedsRefresh=this.rawChannel.isAedNeedsRefresh();
        // channel may be null here, but rawChannel must not be, since its state is read right
        // away.
        this.originalNameMode = channel == null ? null : channel.getNameMode();
        this.originalCustomName = channel == null ? null : channel.getCustomName();
        this.originalChannelName = this.rawChannel.getChannelname();
        this.nameAction = NameAction.NONE;
        eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    /**
     * Builds an event with no component changes, whose only effect is the name action.
     */
    private LayoutChannelModifyEvent(LayoutChannel channel, NameAction nameAction) {
        this.changes = new HashMap<>();
        this.channel = channel;
        this.rawChannel = IPTVBoss.getSourceManager().getChannel(channel);
        this.originalAedNeedsRefresh=this.rawChannel.isAedNeedsRefresh();
        this.originalNameMode=channel.getNameMode();
        this.originalCustomName=channel.getCustomName();
        this.originalChannelName=this.rawChannel.getChannelname();
        this.nameAction=nameAction;
        eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    public static LayoutChannelModifyEvent revertToProvider(LayoutChannel channel) {
        return new LayoutChannelModifyEvent(channel, NameAction.REVERT_PROVIDER);
    }

    /**
     * Does not assign the layout channel; with it null, fire and undo take the raw-channel branch,
     * where only NAME edits have any effect.
     */
    public LayoutChannelModifyEvent(Channel channel, HashMap<LayoutChannelComponent, String[]> changes) {
        this.changes=changes;
        this.rawChannel=channel;
        this.originalAedNeedsRefresh=this.rawChannel.isAedNeedsRefresh();
        this.originalNameMode=null;
        this.originalCustomName=null;
        this.originalChannelName=this.rawChannel.getChannelname();
        this.nameAction=NameAction.NONE;
        eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    @Override
    public void fire() {
        updateChannel = false;
        updateLayoutChannel = false;
        if (channel != null) {
            // Runs before the component loop; for the factory-built event the map is empty, so
            // this is the only change.
            applyNameAction();
            for (LayoutChannelComponent comp : changes.keySet()) {
                componentChange(channel, comp, changes.get(comp)[1]);
            }
            if (updateLayoutChannel) {
                IPTVBoss.getLayoutManager().getLayout(channel).updateChannel(channel);
            }
            if (updateChannel) {
                persistOrRefreshAedChange();
            }
            updateGui();
        } else {
            // Without a layout channel the raw channel is always passed to
            // persistOrRefreshAedChange, whatever was changed.
            for (LayoutChannelComponent comp : changes.keySet()) {
                componentChange(rawChannel, comp, changes.get(comp)[1]);
            }
            persistOrRefreshAedChange();
            updateGui();
        }
    }

    private void componentChange(LayoutChannel layoutChan, LayoutChannelComponent comp, String s) {
        switch (comp) {
            case NAME -> {
                // A custom-named channel only takes a new custom name. Otherwise the new name is
                // written to the raw channel, the AED refresh flag is raised and the layout
                // channel is switched to NAMED_UNIVERSAL, so both objects must be saved.
                if (layoutChan.getNameMode() == LayoutChannelNameMode.NAMED_CUSTOM) {
                    layoutChan.setCustomName(s);
                    updateLayoutChannel = true;
                } else {
                    rawChannel.setChannelName(s);
                    rawChannel.setAedNeedsRefresh(true);
                    layoutChan.setNameMode(LayoutChannelNameMode.NAMED_UNIVERSAL);
                    layoutChan.setCustomName(null);
                    updateChannel = true;
                    updateLayoutChannel = true;
                }
            }
            case NUMBER -> {
                // The number map is updated in two steps: the channel's current entry is dropped
                // by value, then it is stored under the new number unless that is -1, which
                // removes the key instead. Example: moving from 7 to 12 removes the 7 entry and
                // maps 12 to this channel, replacing any channel held at 12; a non-numeric string
                // throws NumberFormatException.
                layoutChan.setCustomChannelNumber(Integer.parseInt(s));
                IPTVBoss.getLayoutManager().getLayout(layoutChan.getLayoutId()).getCustomChannelNumbers().values().remove(layoutChan);
                if (Integer.parseInt(s) != -1) {
                    IPTVBoss.getLayoutManager().getLayout(layoutChan.getLayoutId()).getCustomChannelNumbers().put(Integer.parseInt(s), layoutChan);
                } else {
                    IPTVBoss.getLayoutManager().getLayout(layoutChan.getLayoutId()).getCustomChannelNumbers().remove(Integer.parseInt(s));
                }
                updateLayoutChannel = true;
            }
            case TVGID -> {
                // A new tvg id resets the AED number to -1, and raises the refresh flag only on
                // the -100 EPG source, the one for which persistOrRefreshAedChange looks up an
                // advanced dummy channel by tvg id.
                rawChannel.setTvgid(s);
                rawChannel.setAEDNumber(-1);
                if (rawChannel.getEpgSourceId() == -100) {
                    rawChannel.setAedNeedsRefresh(true);
                }
                updateChannel = true;
            }
            case EPGSOURCE -> {
                int previousSourceId = rawChannel.getEpgSourceId();
                int newSourceId = Integer.parseInt(s);
                rawChannel.setEpgSourceId(newSourceId);
                // The AED number resets only when moving onto or off the -100 source, and the
                // refresh flag is raised only when moving onto it. Example: 5 to -100 does both,
                // -100 to 5 only resets, 5 to 7 does neither.
                if (previousSourceId == -100 || newSourceId == -100) {
                    rawChannel.setAEDNumber(-1);
                }
                if (newSourceId == -100) {
                    rawChannel.setAedNeedsRefresh(true);
                }
                updateChannel = true;
            }
            case TVGLOGO -> {
                rawChannel.setTvglogo(s);
                updateChannel = true;
            }
            case GROUP -> {
                // The channel leaves its old group's map before the group id changes, because
                // getHashMapChannels picks the map from the current group id; in the other order
                // it would be removed from the new group's map.
                IPTVBoss.getLayoutManager().getLayout(layoutChan.getLayoutId()).getHashMapChannels(layoutChan.getType(), layoutChan.getGroupId()).remove(layoutChan.getId());
                layoutChan.setGroupId(Integer.parseInt(s));
                IPTVBoss.getLayoutManager().getLayout(layoutChan.getLayoutId()).getHashMapChannels(layoutChan.getType(), layoutChan.getGroupId()).put(layoutChan.getId(), layoutChan);
                updateLayoutChannel = true;
            }
            case ORDER -> {
                layoutChan.setOrder(Integer.parseInt(s));
                updateLayoutChannel = true;
            }
            case ENABLED -> {
                layoutChan.setEnabled(Boolean.parseBoolean(s));
                updateLayoutChannel = true;
            }
            case IGNORENAMECHANGES -> {
                rawChannel.setIgnoreNameChanges(Boolean.parseBoolean(s));
                updateChannel = true;
            }
            case STALEEVENTNAME -> {
                rawChannel.setStaleEventName(Boolean.parseBoolean(s));
                updateChannel = true;
            }
            case AUTOUPDATELOGOS -> {
                rawChannel.setUpdateLogoOnSync(Boolean.parseBoolean(s));
                updateChannel = true;
            }
            case AUTOUPDATELOGOSOURCE -> {
                rawChannel.setUpdateLogoSource(s);
                updateChannel = true;
            }
            case MAGICMAPPED -> {
                rawChannel.setMagicMapped(Boolean.parseBoolean(s));
                updateChannel = true;
            }
            case STREAMPRIORITY -> {
                layoutChan.setStreamPriority(StreamPriority.decode(s));
                updateLayoutChannel = true;
            }
            case IGNORECUSTOMPRESENTATION -> {
                layoutChan.setIgnoreCustomPresentation(Boolean.parseBoolean(s));
                updateLayoutChannel = true;
            }
            case NAMEMODE -> {
                LayoutChannelNameMode mode = LayoutChannelNameMode.fromString(s);
                // Entering NAMED_CUSTOM with a null or blank custom name seeds one from
                // resolveBase, and a non-blank custom name is kept; any other mode clears the
                // custom name.
                if (mode == LayoutChannelNameMode.NAMED_CUSTOM
                        && layoutChan.getNameMode() != LayoutChannelNameMode.NAMED_CUSTOM
                        && (layoutChan.getCustomName() == null || layoutChan.getCustomName().isBlank())) {
                    layoutChan.setCustomName(LayoutChannelNameResolver.resolveBase(layoutChan, rawChannel));
                }
                layoutChan.setNameMode(mode);
                if (mode != LayoutChannelNameMode.NAMED_CUSTOM) {
                    layoutChan.setCustomName(null);
                }
                updateLayoutChannel = true;
            }
            // Components not listed here are ignored for layout channels.
            default -> {
            }
        }
    }

    private void componentChange(Channel chan, LayoutChannelComponent comp, String s) {
        // For raw channels only NAME is applied; every other component is ignored.
        if (comp == LayoutChannelComponent.NAME) {
            chan.setChannelName(s);
            chan.setAedNeedsRefresh(true);
        }
    }

    @Override
    public void undo() {
        updateChannel = false;
        updateLayoutChannel = false;
        if (channel != null) {
            if (nameAction != NameAction.NONE) {
                undoNameAction();
            }
            for (LayoutChannelComponent comp : changes.keySet()) {
                componentChange(channel, comp, changes.get(comp)[0]);
            }
            // Replaying an old name outside custom mode forces NAMED_UNIVERSAL and clears the
            // custom name, so the mode and custom name captured at construction are written back
            // afterwards.
            if (changes.containsKey(LayoutChannelComponent.NAME) || changes.containsKey(LayoutChannelComponent.NAMEMODE)) {
                channel.setNameMode(originalNameMode);
                channel.setCustomName(originalCustomName);
            }
            // Replaying old values may raise the refresh flag; the construction snapshot is
            // restored over it.
            rawChannel.setAedNeedsRefresh(originalAedNeedsRefresh);
            if (updateLayoutChannel) {
                IPTVBoss.getLayoutManager().getLayout(channel).updateChannel(channel);
            }
            if (updateChannel) {
                IPTVBoss.getSourceManager().getChannel(channel);
                persistOrRefreshAedChange();
            }
            updateGui();
        } else {
            for (LayoutChannelComponent comp : changes.keySet()) {
                componentChange(rawChannel, comp, changes.get(comp)[0]);
            }
            rawChannel.setAedNeedsRefresh(originalAedNeedsRefresh);
            persistOrRefreshAedChange();
            updateGui();
        }
    }

    private void persistOrRefreshAedChange() {
        // A provider revert counts as a name change only when the channel was universally named,
        // matching when applyNameAction rewrites the name.
        boolean nameChanged = changes.containsKey(LayoutChannelComponent.NAME)
                || (nameAction == NameAction.REVERT_PROVIDER && originalNameMode == LayoutChannelNameMode.NAMED_UNIVERSAL);
        boolean assignmentChanged = changes.containsKey(LayoutChannelComponent.TVGID)
                || changes.containsKey(LayoutChannelComponent.EPGSOURCE);
        // A tvg id or EPG source change that leaves the channel off the -100 source, without a tvg
        // id, or with no EPG manager clears the stored AED state; the raw channel is then still
        // saved through its source.
        if (assignmentChanged && (rawChannel.getEpgSourceId() != -100 || rawChannel.getTvgid() == null
                || IPTVBoss.getEpgManger() == null)) {
            clearAedAssignment();
        } else if ((nameChanged || assignmentChanged)
                && rawChannel.getEpgSourceId() == -100
                && rawChannel.getTvgid() != null
                && IPTVBoss.getEpgManger() != null) {
            // On the -100 source, the AED found by tvg id decides. If none is found after an
            // assignment change, the stored state is cleared. A found AED goes to
            // AEDChannelUpdater on an assignment change or when AEDStateValidity reports a refresh
            // is needed, and that path returns early, skipping the source save below.
            EpgAdvancedDummyChannel aed = IPTVBoss.getEpgManger().getAdvancedDummyChannel(rawChannel.getTvgid());
            if (aed == null && assignmentChanged) {
                clearAedAssignment();
            } else if (aed != null && (assignmentChanged || AEDStateValidity.doesAedNeedRefresh(rawChannel, aed, nameChanged))) {
                AEDChannelUpdater.updateChannel(aed, rawChannel);
                return;
            }
        }
        // Reached in every case except the AED update above.
        IPTVBoss.getSourceManager().getSource(rawChannel.getSourceId()).updateChannel(rawChannel);
    }

    private void clearAedAssignment() {
        // Without a database the clear is skipped.
        if (IPTVBoss.getDatabase() != null) {
            IPTVBoss.getDatabase().clearAedState(rawChannel);
        }
    }

    private void applyNameAction() {
        if (nameAction == NameAction.NONE) {
            return;
        }
        // A provider revert only acts on a universally named channel, copying the provider's
        // original name back onto the raw channel; for other modes fire changes no channel data.
        if (nameAction == NameAction.REVERT_PROVIDER
                && originalNameMode == LayoutChannelNameMode.NAMED_UNIVERSAL) {
            rawChannel.setChannelName(rawChannel.getOrginalChannelName());
            rawChannel.setAedNeedsRefresh(true);
            updateChannel = true;
        }
    }

    private void undoNameAction() {
        // Restores the raw name and refresh flag captured at construction, under the same
        // condition as applyNameAction.
        if (nameAction == NameAction.REVERT_PROVIDER
                && originalNameMode == LayoutChannelNameMode.NAMED_UNIVERSAL) {
            rawChannel.setChannelName(originalChannelName);
            rawChannel.setAedNeedsRefresh(originalAedNeedsRefresh);
            updateChannel = true;
        }
    }
}
