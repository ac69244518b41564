package io.github.mivivia.iptvboss.utils.cloudproviders;

import java.util.ArrayList;

/**
 * Outcome of listing a cloud folder. A failed listing has no entries and carries the kind of
 * failure, so callers can tell "empty" from "could not be read".
 */
public record CloudListResult(boolean success, ArrayList<String> entries, CloudReadFailureKind failureKind,
		String message) {

	public static CloudListResult success(ArrayList<String> entries) {
		return new CloudListResult(true, entries == null ? new ArrayList<>() : entries, null, "");
	}

	/**
	 * A null kind is reported as UNKNOWN and a null message as "".
	 */
	public static CloudListResult failure(CloudReadFailureKind failureKind, String message) {
		return new CloudListResult(false, new ArrayList<>(),
				failureKind == null ? CloudReadFailureKind.UNKNOWN : failureKind, message == null ? "" : message);
	}
}
