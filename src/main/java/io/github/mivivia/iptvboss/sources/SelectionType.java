package io.github.mivivia.iptvboss.sources;

/**
 * Which channels a channel query returns: those of one category, all of them, those added by the
 * last sync, or those the last sync found removed.
 */
public enum SelectionType {
	CATEGORY,
	TOTAL,
	NEW,
	DELETED
}
