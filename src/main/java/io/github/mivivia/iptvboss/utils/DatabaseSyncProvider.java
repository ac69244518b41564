package io.github.mivivia.iptvboss.utils;

/**
 * Where the database is synchronized between installations: nowhere, through archives on
 * Dropbox or Google Drive, or through a paired XC Server.
 */
public enum DatabaseSyncProvider {
    NONE,
    DROPBOX,
    GOOGLE_DRIVE,
    XC_SERVER
}
