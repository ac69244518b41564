package io.github.mivivia.iptvboss.layouts;

/**
 * How a layout channel is named in the output: the universal (edited) channel name, the name the
 * provider sent, or a name typed in for this layout alone.
 */
public enum LayoutChannelNameMode {
	NAMED_UNIVERSAL,
	NAMED_PROVIDER,
	NAMED_CUSTOM;

	/**
	 * Reads a stored or event value by constant name, ignoring case and surrounding blanks. Null,
	 * blank or unknown text gives NAMED_UNIVERSAL, the column's default.
	 */
	public static LayoutChannelNameMode fromString(String value) {
		if (value == null || value.isBlank()) {
			return NAMED_UNIVERSAL;
		}
		for (LayoutChannelNameMode mode : values()) {
			if (mode.name().equalsIgnoreCase(value.trim())) {
				return mode;
			}
		}
		return NAMED_UNIVERSAL;
	}
}
