package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A channel of an EPG source: the output id layouts point their tvg id at, the id it has in the
 * source's guide, its display names and logo. Channels are equal when source and output id match.
 */
public abstract class EpgChannel {
    private String id;
    private String originalId;
    private int sourceId;
    private ArrayList<String> names = new ArrayList<>();
    private String logo;

    /**
     * The id written to outputs and stored in channels' tvg ids.
     */
    public String getOutputId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The id the channel has in the source's own guide.
     */
    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * The EPG source this channel belongs to, from the EPG manager, or null.
     */
    public EpgSource getSource() {
        return IPTVBoss.getEpgManger() == null ? null : IPTVBoss.getEpgManger().getSourceById(sourceId);
    }

    public ArrayList<String> getNames() {
        return names;
    }

    public void setNames(ArrayList<String> names) {
        this.names = names == null ? new ArrayList<>() : names;
    }

    /**
     * The names joined by ':', the stored form.
     */
    public String getStringNames() {
        return String.join(":", names);
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof EpgChannel channel)) {
            return false;
        }
        return sourceId == channel.sourceId && Objects.equals(id, channel.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceId, id);
    }

    /**
     * The label the EPG id pickers show: the output id and the names, e.g. "espn.us - ESPN, ESPN HD",
     * or only the names for a channel without an id (the "None" entry).
     */
    @Override
    public String toString() {
        String joinedNames = String.join(", ", names);
        if (id == null || id.isBlank()) {
            return joinedNames;
        }
        return joinedNames.isEmpty() ? id : id + " - " + joinedNames;
    }
}
