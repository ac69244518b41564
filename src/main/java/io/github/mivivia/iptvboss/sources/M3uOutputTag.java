package io.github.mivivia.iptvboss.sources;

import java.io.Serializable;

/**
 * One extra tag written into an M3U output: an attribute on the #EXTINF line, or a suffix on the
 * stream URL. Stored as JSON (layouts) and in the config, so it keeps a no-argument constructor
 * and bean accessors.
 */
public class M3uOutputTag implements Serializable {
	private M3uOutputTagTarget target;
	private String name;
	private String value;

	/**
	 * A new, unnamed EXTINF attribute tag.
	 */
	public M3uOutputTag() {
		this(M3uOutputTagTarget.EXTINF_ATTRIBUTE, "", "");
	}

	public M3uOutputTag(M3uOutputTagTarget target, String name, String value) {
		this.target = target;
		this.name = name;
		this.value = value;
	}

	/**
	 * Copies the target, name and value of another tag.
	 */
	public M3uOutputTag(M3uOutputTag other) {
		this(other.target, other.name, other.value);
	}

	public M3uOutputTagTarget getTarget() {
		return target;
	}

	public void setTarget(M3uOutputTagTarget target) {
		this.target = target;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
