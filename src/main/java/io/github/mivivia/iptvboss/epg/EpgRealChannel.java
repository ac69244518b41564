package io.github.mivivia.iptvboss.epg;

/**
 * A channel read from a synced guide, with the time of the sync that last changed it and the
 * offset in hours applied to its programmes.
 */
public class EpgRealChannel extends EpgChannel {
    private String lastSync;
    private double offset;

    public String getLastSync() {
        return lastSync;
    }

    public void setLastSync(String lastSync) {
        this.lastSync = lastSync;
    }

    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }
}
