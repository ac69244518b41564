package io.github.mivivia.iptvboss.utils.loggers;

/**
 * How much a logger writes. INFO is the normal level. VERBOSE also writes the detail messages,
 * which are dropped while the level is INFO.
 */
public enum LogLevel {
    INFO, VERBOSE
}
