/*
 * Holds the paired client's persisted state as public mutable fields. XCCloudClient edits them and
 * then saves the object through the credential store: server identity and bearer token, last
 * synced revision, the current editor lease, dirty and restore flags, and any pending shutdown
 * publication.
 */
package io.github.mivivia.iptvboss.utils.xccloud;

public final class XCCloudClientCredential {
	public int version = 1;
	public String serverUrl = ""; //$NON-NLS-1$
	public String serverId = ""; //$NON-NLS-1$
	public String clientId = ""; //$NON-NLS-1$
	public String installId = ""; //$NON-NLS-1$
	public String clientName = ""; //$NON-NLS-1$
	public String token = ""; //$NON-NLS-1$
	public String reloadApiKey = ""; //$NON-NLS-1$
	public long lastKnownRevision;
	public String leaseId = ""; //$NON-NLS-1$
	public long leaseExpiresAt;
	public boolean offlineDirty;
	public boolean restorePending;
	public ShutdownPublication shutdownPublication;

	public static final class ShutdownPublication {
		public String archivePath = "";
		public String requestId = "";
		public long baseRevision;
		public String operationId = "";
		public String outcome = "PREPARED";
		public long revision;
	}
}
