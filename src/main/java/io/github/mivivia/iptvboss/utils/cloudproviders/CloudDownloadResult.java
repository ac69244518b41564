package io.github.mivivia.iptvboss.utils.cloudproviders;

/**
 * Outcome of a cloud download. A failure carries its kind, so a missing file can be told apart
 * from an authorization, configuration or I/O problem.
 */
public record CloudDownloadResult(boolean success, CloudReadFailureKind failureKind, String message) {

	public static CloudDownloadResult ok() {
		return new CloudDownloadResult(true, null, "");
	}

	/**
	 * A null kind is reported as UNKNOWN and a null message as "".
	 */
	public static CloudDownloadResult failure(CloudReadFailureKind failureKind, String message) {
		return new CloudDownloadResult(false, failureKind == null ? CloudReadFailureKind.UNKNOWN : failureKind,
				message == null ? "" : message);
	}
}
