package io.github.mivivia.iptvboss.utils;

/**
 * A channel-name prefix that is removed automatically, one row of the PREFIXES table.
 */
public class Prefix {

    private final int id;
    private final String prefix;

    public Prefix(int id, String prefix) {
        this.id = id;
        this.prefix = prefix;
    }

    public int getId() {
        return id;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public String toString() {
        return prefix;
    }
}
