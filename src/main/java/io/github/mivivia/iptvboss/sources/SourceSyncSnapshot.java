package io.github.mivivia.iptvboss.sources;

import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The settings of a source that decide what a sync fetches, taken when an edit dialog opens, so
 * that after the edit the dialog can tell whether a new sync is worth offering. Colours, names,
 * prefixes and other output-only settings are not part of it.
 */
public final class SourceSyncSnapshot {

	private final List<Object> values;

	private SourceSyncSnapshot(List<Object> values) {
		this.values = values;
	}

	/**
	 * Null for a null source (a source that is being added).
	 */
	public static SourceSyncSnapshot capture(M3USource source) {
		return source == null ? null : new SourceSyncSnapshot(values(source));
	}

	public static SourceSyncSnapshot capture(XCSource source) {
		return source == null ? null : new SourceSyncSnapshot(values(source));
	}

	public boolean hasSyncRelevantChanges(M3USource source) {
		return source != null && !values.equals(values(source));
	}

	public boolean hasSyncRelevantChanges(XCSource source) {
		return source != null && !values.equals(values(source));
	}

	/**
	 * Playlist URL, login, tokens, skipped stream types, custom sports channel names and the set of
	 * included categories.
	 */
	private static List<Object> values(M3USource source) {
		return Arrays.asList("M3U", source.getUrl(), source.isUsesPassword(), source.getUsername(), source.getPassword(),
				source.isUsesToken(), source.isIgnoreVod(), source.isIgnoreSeries(),
				source.getCustomSportsChannelNames(), includedCategories(source));
	}

	/**
	 * Server URL, login, stream format, skipped stream types, custom sports channel names and the
	 * set of included categories.
	 */
	private static List<Object> values(XCSource source) {
		return Arrays.asList("XC", source.getUrl(), source.getUsername(), source.getPassword(), source.getStreamFormat(),
				source.isIgnoreVod(), source.isIgnoreSeries(), source.getCustomSportsChannelNames(),
				includedCategories(source));
	}

	/**
	 * "TYPE:id" of every included category, sorted, so the comparison does not depend on list
	 * order and later changes to the same Category objects do not alter the snapshot.
	 */
	private static TreeSet<String> includedCategories(Source source) {
		TreeSet<String> included = new TreeSet<>();
		Map<Category.Type, ArrayList<Category>> categories = source.getCategoriesHashMap();
		if (categories == null) {
			return included;
		}
		for (ArrayList<Category> list : categories.values()) {
			if (list == null) {
				continue;
			}
			for (Category category : list) {
				if (category != null && category.isIncluded()) {
					included.add(category.getType() + ":" + category.getId());
				}
			}
		}
		return included;
	}
}
