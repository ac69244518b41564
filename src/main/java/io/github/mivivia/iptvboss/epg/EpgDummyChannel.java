package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.epg.enums.EpgDuration;

/**
 * A dummy guide channel that repeats one entry (title, description, category) of a fixed length
 * around the clock.
 */
public class EpgDummyChannel extends EpgChannel {
    private String title;
    private String description;
    private String category;
    private EpgDuration duration = EpgDuration.MIN60;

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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public EpgDuration getDuration() {
        return duration;
    }

    /**
     * Null keeps the default length, one hour.
     */
    public void setDuration(EpgDuration duration) {
        this.duration = duration == null ? EpgDuration.MIN60 : duration;
    }
}
