package io.github.mivivia.iptvboss.sources;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * One category (group) of a source, of one stream type. Categories are equal when source, type and
 * category id match, so a category fetched again from the provider equals the stored one. The
 * natural order is by name, ignoring case, as the category lists show them. Layout groups store
 * their categories as JSON, read back through the annotated constructor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Category implements Comparable<Category>, Serializable {

	public enum Type {
		LIVE, VOD, SERIES
	}

	private Type type;
	private String id;
	private String name;
	private String lastSync;
	private boolean included;
	private int categoryOrder;
	private int sourceId;
	private boolean autoClearDeletedChannels;
	private boolean ignoreNameChanges;
	private int defaultEpgSource;

	@JsonCreator
	public Category(@JsonProperty("type") Type type, @JsonProperty("id") String id, @JsonProperty("name") String name,
			@JsonProperty("lastSync") String lastSync, @JsonProperty("included") boolean included,
			@JsonProperty("categoryOrder") int categoryOrder, @JsonProperty("sourceId") int sourceId,
			@JsonProperty("autoClearDeletedChannels") boolean autoClearDeletedChannels,
			@JsonProperty("ignoreNameChanges") boolean ignoreNameChanges,
			@JsonProperty("defaultEpgSource") int defaultEpgSource) {
		this.type = type;
		this.id = id;
		this.name = name;
		this.lastSync = lastSync;
		this.included = included;
		this.categoryOrder = categoryOrder;
		this.sourceId = sourceId;
		this.autoClearDeletedChannels = autoClearDeletedChannels;
		this.ignoreNameChanges = ignoreNameChanges;
		this.defaultEpgSource = defaultEpgSource;
	}

	public Type getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLastSync() {
		return lastSync;
	}

	public void setLastSync(String lastSync) {
		this.lastSync = lastSync;
	}

	public boolean isIncluded() {
		return included;
	}

	public void setIncluded(boolean included) {
		this.included = included;
	}

	public int getCategoryOrder() {
		return categoryOrder;
	}

	public void setCategoryOrder(int categoryOrder) {
		this.categoryOrder = categoryOrder;
	}

	public int getSourceId() {
		return sourceId;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	public boolean isAutoClearDeletedChannels() {
		return autoClearDeletedChannels;
	}

	public boolean isIgnoreNameChanges() {
		return ignoreNameChanges;
	}

	/**
	 * The id of the EPG source new channels of this category default to; -200 means none.
	 */
	public int getDefaultEpgSource() {
		return defaultEpgSource;
	}

	/**
	 * Case-insensitive by name, then by the exact name, so "news" and "News" keep a stable order.
	 * A null name sorts first.
	 */
	@Override
	public int compareTo(Category o) {
		String name1 = name == null ? "" : name;
		String name2 = o.name == null ? "" : o.name;
		int cmp = name1.compareToIgnoreCase(name2);
		return cmp != 0 ? cmp : name1.compareTo(name2);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Category c)) {
			return false;
		}
		return sourceId == c.sourceId && type == c.type && Objects.equals(id, c.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sourceId, type, id);
	}

	@Override
	public String toString() {
		return name;
	}
}
