package io.github.mivivia.iptvboss.sources;

/**
 * Where an M3U output tag is written: as name="value" on the #EXTINF line, or appended to the
 * stream URL.
 */
public enum M3uOutputTagTarget {
	EXTINF_ATTRIBUTE,
	URL_SUFFIX
}
