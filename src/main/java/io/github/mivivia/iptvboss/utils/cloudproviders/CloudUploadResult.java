/*
 * Holds the outcome of an upload: a success flag, a URL and whether the file was actually sent.
 */
package io.github.mivivia.iptvboss.utils.cloudproviders;

public record CloudUploadResult(boolean success, String url, boolean uploaded) {
	public static CloudUploadResult failed() {
		return new CloudUploadResult(false, "", false);
	}

	public static CloudUploadResult published(String url, boolean uploaded) {
		// Success needs a non-blank URL, and a null URL becomes empty, so published(null, true)
		// gives (false, "", true).
		return new CloudUploadResult(url != null && !url.isBlank(), url == null ? "" : url, uploaded);
	}
}
