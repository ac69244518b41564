package io.github.mivivia.iptvboss.sources;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Builds the base that provider stream paths ("live/...", "series/...", "timeshift/...") are
 * appended to: the scheme and host (with port) of a URL, followed by "/".
 */
public final class ProviderStreamUrl {

	private ProviderStreamUrl() {
	}

	/**
	 * Uses the preferred URL (for example a user's alternate provider URL) when it is not blank,
	 * otherwise the source URL. "http://alt.example:8080/player_api.php?username=a" gives
	 * "http://alt.example:8080/"; a URL without a scheme is read as http. Null or blank input on
	 * both sides gives "".
	 */
	public static String baseUrl(String preferredUrl, String sourceUrl) {
		String url = preferredUrl != null && !preferredUrl.isBlank() ? preferredUrl : sourceUrl;
		if (url == null || url.isBlank()) {
			return "";
		}
		url = url.trim();
		if (!url.contains("://")) {
			url = "http://" + url;
		}
		try {
			URI uri = new URI(url);
			if (uri.getScheme() != null && uri.getRawAuthority() != null) {
				return uri.getScheme() + "://" + uri.getRawAuthority() + "/";
			}
		} catch (URISyntaxException ignored) {
			// Falls through to the plain text split below.
		}
		int hostStart = url.indexOf("://") + 3;
		int pathStart = url.indexOf('/', hostStart);
		return (pathStart == -1 ? url : url.substring(0, pathStart)) + "/";
	}
}
