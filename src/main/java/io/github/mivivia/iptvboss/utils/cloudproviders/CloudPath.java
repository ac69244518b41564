package io.github.mivivia.iptvboss.utils.cloudproviders;

/**
 * Path rules for cloud files. A canonical path is absolute, uses "/" only, has no empty segments
 * and no trailing slash, for example "/Sync/IPTVBossSync-1.zip"; the root is "/".
 */
public final class CloudPath {

	private CloudPath() {
	}

	/**
	 * For example " Sync//a.zip " and "\\Sync\\a.zip" both give "/Sync/a.zip", and "" gives "/".
	 */
	public static String normalizeAbsolute(String path) {
		String value = path == null ? "" : path.trim().replace('\\', '/');
		StringBuilder normalized = new StringBuilder();
		for (String segment : value.split("/")) {
			if (!segment.isEmpty()) {
				normalized.append('/').append(segment);
			}
		}
		return normalized.isEmpty() ? "/" : normalized.toString();
	}

	/**
	 * The folder that holds the path: "/Sync/a.zip" gives "/Sync", and "/a.zip" gives "/".
	 */
	public static String folder(String path) {
		String canonical = normalizeAbsolute(path);
		int separator = canonical.lastIndexOf('/');
		return separator <= 0 ? "/" : canonical.substring(0, separator);
	}

	/**
	 * The last segment: "/Sync/a.zip" and "a.zip" both give "a.zip"; the root gives "".
	 */
	public static String fileName(String path) {
		String canonical = normalizeAbsolute(path);
		return canonical.substring(canonical.lastIndexOf('/') + 1);
	}

	/**
	 * Providers list entries either as full paths or as bare names. A full path is kept (only
	 * normalized); a bare name is placed in the listed folder. For example ("/Sync/", "a.zip")
	 * and ("/Sync/", "/Sync/a.zip") both give "/Sync/a.zip".
	 */
	public static String resolveListedEntry(String folder, String entry) {
		String value = entry == null ? "" : entry.trim().replace('\\', '/');
		if (value.startsWith("/")) {
			return normalizeAbsolute(value);
		}
		return normalizeAbsolute(normalizeAbsolute(folder) + "/" + value);
	}
}
