package io.github.mivivia.iptvboss.epg;

/**
 * One guide entry as the previews show it. Title and description are held base64 encoded; start
 * and stop are epoch seconds. Programmes sort by start.
 */
public class Programme implements Comparable<Programme> {
    private String title;
    private String description;
    private String icon;
    private long start_timestamp;
    private long stop_timestamp;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public long getStart_timestamp() {
        return start_timestamp;
    }

    public void setStart_timestamp(long start_timestamp) {
        this.start_timestamp = start_timestamp;
    }

    public long getStop_timestamp() {
        return stop_timestamp;
    }

    public void setStop_timestamp(long stop_timestamp) {
        this.stop_timestamp = stop_timestamp;
    }

    /**
     * Earlier start first; equal starts by earlier stop.
     */
    @Override
    public int compareTo(Programme o) {
        int cmp = Long.compare(start_timestamp, o.start_timestamp);
        return cmp != 0 ? cmp : Long.compare(stop_timestamp, o.stop_timestamp);
    }
}
