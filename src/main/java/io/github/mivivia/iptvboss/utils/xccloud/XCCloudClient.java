/*
 * Talks to an XC Server's cloud-sync HTTP API at "<base>/boss.php/cloud/v1/" and keeps this
 * installation's paired credential on disk through the credential store. Pairing creates and saves
 * the credential. Every other call loads it through requireCredential, builds a bearer-authorized
 * request and sends it through send. Where a reply succeeds, the call writes changed fields such
 * as the lease, revision, reload key or restore flags back to the store. Each outcome is an
 * ApiResponse in which status 0 marks a failure found locally rather than an HTTP status. A
 * shutdown publication is prepared, then recorded, then cleared by markRevisionRestored or unlink.
 */
package io.github.mivivia.iptvboss.utils.xccloud;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.utils.backup.BackupDiagnostics;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class XCCloudClient {
	/** The cloud-sync protocol the XC Server speaks; sent on every request and checked at discovery. */
	public static final String PROTOCOL_VERSION = "2.0"; //$NON-NLS-1$
	/**
	 * Shared by every method both to build JSON request bodies and to parse replies.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Used as the connect timeout and also as the default per-request timeout in discover,
	 * authorizedRequest and jsonRequest. Lease acquisition, upload, bootstrap recovery and
	 * download replace it with REQUEST_TIMEOUT.
	 */
	private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(15);
	/**
	 * Long enough for whole backup archives to stream in either direction.
	 */
	private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(20);

	private final HttpClient httpClient;
	private final XCCloudClientCredentialStore credentialStore;

	/**
	 * Redirect.NORMAL follows redirects except from HTTPS to HTTP.
	 */
	public XCCloudClient() {
		this(HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL)
				.build(), new XCCloudClientCredentialStore());
	}

	/**
	 * Lets callers, such as tests in this package, supply their own HTTP client and credential
	 * store.
	 */
	XCCloudClient(HttpClient httpClient, XCCloudClientCredentialStore credentialStore) {
		this.httpClient = httpClient;
		this.credentialStore = credentialStore;
	}

	public Optional<XCCloudClientCredential> credential() {
		return credentialStore.load();
	}

	/**
	 * Unauthenticated GET with no protocol or Authorization header. verifySameServer reads the
	 * serverId field of its reply.
	 */
	public ApiResponse discover(String serverUrl) {
		enforceTransport(serverUrl);
		return send(HttpRequest.newBuilder(endpoint(serverUrl, "discovery")).header("Accept-Encoding", "identity") //$NON-NLS-1$ //$NON-NLS-2$
				.GET().timeout(CONNECT_TIMEOUT).build());
	}

	public ApiResponse pair(String serverUrl, String pairingCode, String clientName) {
		enforceTransport(serverUrl);
		// Reuses a stored non-blank installId so that pairing again keeps the same install
		// identity. Otherwise a new random UUID is used.
		String installId = credentialStore.load().map(c -> c.installId).filter(v -> v != null && !v.isBlank())
				.orElseGet(() -> UUID.randomUUID().toString());
		ObjectNode request = MAPPER.createObjectNode();
		request.put("pairingCode", safe(pairingCode));
		request.put("installId", installId);
		request.put("clientName", safe(clientName));
		// Goes through jsonRequest with no credential, so the request carries no Authorization
		// header.
		ApiResponse response = send(jsonRequest(endpoint(serverUrl, "pair"), "POST", request, null));
		// The credential is written only when the reply also says status "paired". Any other 2xx
		// reply leaves the store untouched. A field missing from the body is stored as "" because
		// path() yields a missing node whose text is empty.
		if (response.success() && "paired".equals(response.body().path("status").asText())) {
			XCCloudClientCredential credential = new XCCloudClientCredential();
			credential.serverUrl = normalizeBaseUrl(serverUrl);
			credential.serverId = response.body().path("serverId").asText();
			credential.clientId = response.body().path("clientId").asText();
			credential.installId = installId;
			credential.clientName = safe(clientName);
			credential.token = response.body().path("token").asText();
			credential.reloadApiKey = response.body().path("reloadApiKey").asText();
			// A fresh pairing starts from revision 0 with a restore pending, so local data is
			// treated as not yet matching the server.
			credential.lastKnownRevision = 0L;
			credential.restorePending = true;
			credentialStore.save(credential);
		}
		return response;
	}

	public synchronized ApiResponse refreshReloadCredential() {
		XCCloudClientCredential credential = requireCredential();
		ApiResponse response = send(authorizedRequest(endpoint(credential.serverUrl, "reload-credential"), "POST", //$NON-NLS-1$ //$NON-NLS-2$
				MAPPER.createObjectNode(), credential).build());
		// The stored key is replaced only when the reply carries reloadApiKey as a JSON string. A
		// missing or non-string value keeps the old key.
		if (response.success() && response.body().path("reloadApiKey").isTextual()) { //$NON-NLS-1$
			credential.reloadApiKey = response.body().path("reloadApiKey").asText(); //$NON-NLS-1$
			credentialStore.save(credential);
		}
		return response;
	}

	public ApiResponse status() {
		XCCloudClientCredential credential = requireCredential();
		HttpRequest request = authorizedRequest(endpoint(credential.serverUrl, "status"), "GET", null, credential) //$NON-NLS-1$ //$NON-NLS-2$
				.build();
		ApiResponse response = send(request);
		if (response.success()) {
			JsonNode revision = response.body().path("currentRevision"); //$NON-NLS-1$
			// currentRevision must be an integer that fits a long and is at least 0. For example
			// 12.5, -1 or the string "12" fails. Because the HTTP status was 2xx, responseError
			// turns it into status 0, so success() is false.
			if (!revision.isIntegralNumber() || !revision.canConvertToLong() || revision.longValue() < 0) {
				return responseError(request, response.statusCode(), "Missing or invalid currentRevision."); //$NON-NLS-1$
			}
		}
		return response;
	}

	/**
	 * Builds a SyncRunHistory from each element of the noGuiRunHistory array. Constructor fields
	 * the server does not send are filled with null, "", false or 0. A missing id becomes 0, and
	 * absent timestamps become null. A null body, or a body without that array, gives an empty
	 * list.
	 */
	public static List<SyncRunHistory> parseNoGuiRunHistory(JsonNode body) {
		if (body == null || !body.path("noGuiRunHistory").isArray()) { //$NON-NLS-1$
			return List.of();
		}
		List<SyncRunHistory> history = new ArrayList<>();
		for (JsonNode item : body.path("noGuiRunHistory")) { //$NON-NLS-1$
			history.add(new SyncRunHistory(item.path("id").asInt(), //$NON-NLS-1$
					null, null, "", item.path("runSource").asText(""), "", nullableLong(item, "startedAt"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					nullableLong(item, "completedAt"), item.path("status").asText(""), //$NON-NLS-1$ //$NON-NLS-2$
					false, false, item.path("outputM3U").asBoolean(false), item.path("outputXML").asBoolean(false), //$NON-NLS-1$ //$NON-NLS-2$
					0, 0, 0, 0, 0, 0, item.path("notes").asText(""))); //$NON-NLS-1$
		}
		return List.copyOf(history);
	}

	public ApiResponse userActivity() {
		XCCloudClientCredential credential = requireCredential();
		return send(authorizedRequest(endpoint(credential.serverUrl, "activity"), "GET", null, credential).build());
	}

	public synchronized ApiResponse acquireLease(boolean force, String ownerType, String host) {
		XCCloudClientCredential credential = requireCredential();
		ObjectNode request = MAPPER.createObjectNode();
		// The lease request tells the server which revision this client last synced from.
		request.put("baseRevision", credential.lastKnownRevision); //$NON-NLS-1$
		request.put("force", force); //$NON-NLS-1$
		request.put("ownerType", safe(ownerType)); //$NON-NLS-1$
		request.put("host", safe(host)); //$NON-NLS-1$
		ApiResponse response = send(authorizedRequest(endpoint(credential.serverUrl, "leases"), "POST", request, //$NON-NLS-1$ //$NON-NLS-2$
				credential).timeout(REQUEST_TIMEOUT).build());
		// The stored lease is updated only when the reply has a non-null "lease". Otherwise any
		// earlier leaseId is kept.
		if (response.success() && response.body().hasNonNull("lease")) {
			credential.leaseId = response.body().path("lease").path("leaseId").asText();
			credential.leaseExpiresAt = response.body().path("lease").path("expiresAt").asLong();
			credentialStore.save(credential);
		}
		return response;
	}

	public ApiResponse renewLease() {
		return renewLease(false);
	}

	public synchronized ApiResponse renewLease(boolean dirty) {
		// Renews the lease id held in the stored credential.
		return renewLease(requireCredential().leaseId, dirty);
	}

	public synchronized ApiResponse renewLease(String leaseId, boolean dirty) {
		XCCloudClientCredential credential = requireCredential();
		ObjectNode request = MAPPER.createObjectNode();
		request.put("dirty", dirty); //$NON-NLS-1$
		ApiResponse response = send(authorizedRequest(endpoint(credential.serverUrl, "leases/" + encodePath(leaseId)), "PUT", //$NON-NLS-1$ //$NON-NLS-2$
				request, credential).build());
		if (response.success()) {
			// The leaseId is not changed here. A success body without lease.expiresAt stores 0,
			// since asLong on a missing node returns 0.
			credential.leaseExpiresAt = response.body().path("lease").path("expiresAt").asLong(); //$NON-NLS-1$ //$NON-NLS-2$
			credentialStore.save(credential);
		}
		return response;
	}

	public synchronized ApiResponse releaseLease() {
		XCCloudClientCredential credential = requireCredential();
		// With no stored lease, nothing is sent, and a local 200 reports success.
		if (credential.leaseId == null || credential.leaseId.isBlank()) {
			return ApiResponse.localSuccess("No editor lease was active.");
		}
		ApiResponse response = send(authorizedRequest(endpoint(credential.serverUrl, "leases/" + encodePath(credential.leaseId)), "DELETE", //$NON-NLS-1$ //$NON-NLS-2$
				null, credential).build());
		// A 409 also clears the local lease fields, just like a success.
		if (response.success() || response.statusCode() == 409) {
			credential.leaseId = "";
			credential.leaseExpiresAt = 0L;
			credentialStore.save(credential);
		}
		return response;
	}

	public ApiResponse upload(Path backup, String reason) {
		XCCloudClientCredential credential = requireCredential();
		try {
			long size = Files.size(backup);
			long hashStarted = System.nanoTime();
			// sha256 reports read failures as IllegalStateException, which is why the catch below
			// takes that type along with IOException.
			String hash = sha256(backup);
			BackupDiagnostics.phase("checksum", hashStarted, size, "", "completed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// The lease id, base revision and checksum headers let the server match the upload to
			// this client's lease and to the revision it was made from.
			HttpRequest request = authorizedRequest(endpoint(credential.serverUrl, "revisions"), "POST", null, //$NON-NLS-1$ //$NON-NLS-2$
					credential).header("Content-Type", "application/zip") //$NON-NLS-1$ //$NON-NLS-2$
					.header("X-XC-Lease-Id", safe(credential.leaseId)) //$NON-NLS-1$
					.header("X-XC-Base-Revision", Long.toString(credential.lastKnownRevision)) //$NON-NLS-1$
					.header("X-Content-SHA256", hash) //$NON-NLS-1$
					.header("X-IPTVBoss-Version", IPTVBoss.getVersion()) //$NON-NLS-1$
					.header("X-Database-Schema", "h2-sql-script") //$NON-NLS-1$ //$NON-NLS-2$
					.header("X-XC-Reason", safe(reason)) //$NON-NLS-1$
					.POST(HttpRequest.BodyPublishers.ofFile(backup)).timeout(REQUEST_TIMEOUT).build();
			// An empty file is refused locally, with status 0.
			if (size <= 0) {
				return ApiResponse.localError("Backup is empty.");
			}
			long uploadStarted = System.nanoTime();
			ApiResponse response = send(request);
			// The operationId, or "" when absent, is logged with the request timing. Callers can
			// poll its progress through operation().
			BackupDiagnostics.phase("upload-request", uploadStarted, size, response.body().path("operationId").asText(), response.success() ? "accepted" : "failed"); //$NON-NLS-1$ //$NON-NLS-2$
			return response;
		} catch (IOException | IllegalStateException e) {
			return ApiResponse.localError("Could not read database backup: " + e.getMessage());
		}
	}

	public ApiResponse recoverBootstrap(Path backup, Set<String> retainedClientIds) {
		XCCloudClientCredential credential = requireCredential();
		try {
			long size = Files.size(backup);
			if (size <= 0) {
				return ApiResponse.localError("Backup is empty.");
			}
			HttpRequest request = authorizedRequest(endpoint(credential.serverUrl, "bootstrap/recover"), "POST", //$NON-NLS-1$ //$NON-NLS-2$
					null, credential).header("Content-Type", "application/zip") //$NON-NLS-1$ //$NON-NLS-2$
					.header("X-XC-Retain-Client-Ids", String.join(",", retainedClientIds)) //$NON-NLS-1$ //$NON-NLS-2$
					.header("X-Content-SHA256", sha256(backup)) //$NON-NLS-1$
					.header("X-IPTVBoss-Version", IPTVBoss.getVersion()) //$NON-NLS-1$
					.header("X-Database-Schema", "h2-sql-script") //$NON-NLS-1$ //$NON-NLS-2$
					.POST(HttpRequest.BodyPublishers.ofFile(backup)).timeout(REQUEST_TIMEOUT).build();
			return send(request);
		} catch (IOException | IllegalStateException e) {
			return ApiResponse.localError("Could not read database backup: " + e.getMessage());
		}
	}

	public ApiResponse resetBootstrapTrust(String confirmation) {
		XCCloudClientCredential credential = requireCredential();
		ObjectNode request = MAPPER.createObjectNode();
		request.put("confirmation", safe(confirmation)); //$NON-NLS-1$
		return send(authorizedRequest(endpoint(credential.serverUrl, "bootstrap/reset-trust"), "POST", request, credential) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.build());
	}

	public synchronized ApiResponse operation(String operationId) {
		XCCloudClientCredential credential = requireCredential();
		ApiResponse response = send(authorizedRequest(endpoint(credential.serverUrl, "operations/" + encodePath(operationId)), "GET", //$NON-NLS-1$ //$NON-NLS-2$
				null, credential).build());
		// A successful operation of any type except "current-snapshot" marks a restore as pending,
		// so the local database is known to be behind the server.
		if (response.success() && "succeeded".equals(response.body().path("status").asText())
				&& !"current-snapshot".equals(response.body().path("type").asText())) {
			credential.restorePending = true;
			credentialStore.save(credential);
		}
		return response;
	}

	public ApiResponse createCurrentSnapshot() {
		XCCloudClientCredential credential = requireCredential();
		return send(authorizedRequest(endpoint(credential.serverUrl, "snapshots/current"), "POST", //$NON-NLS-1$ //$NON-NLS-2$
				MAPPER.createObjectNode(), credential).build());
	}

	/**
	 * Streams the archive straight into target. Every failure path deletes target, so a partial or
	 * unverified file does not stay behind.
	 */
	public ApiResponse download(long revision, Path target) {
		XCCloudClientCredential credential = requireCredential();
		HttpRequest request = authorizedRequest(endpoint(credential.serverUrl, "revisions/" + revision + "/download"), "GET", //$NON-NLS-1$ //$NON-NLS-2$
				null, credential).timeout(REQUEST_TIMEOUT).build();
		try {
			HttpResponse<Path> response = httpClient.send(request, HttpResponse.BodyHandlers.ofFile(target));
			String encodingError = encodingError(response);
			if (encodingError != null) {
				Files.deleteIfExists(target);
				return responseError(request, response.statusCode(), encodingError);
			}
			if (response.statusCode() < 200 || response.statusCode() >= 300) {
				Files.deleteIfExists(target);
				return ApiResponse.localError("Backup download failed with HTTP " + response.statusCode() + ".");
			}
			String expectedHash = response.headers().firstValue("X-Content-SHA256").orElse("");
			// Compares text, not bytes of the digest. The header must equal the lowercase hex
			// string sha256 produces for the downloaded file. A missing or blank header also
			// fails.
			if (expectedHash.isBlank()
					|| !MessageDigest.isEqual(expectedHash.getBytes(), sha256(target).getBytes())) {
				Files.deleteIfExists(target);
				return ApiResponse.localError("Backup download failed checksum validation.");
			}
			return ApiResponse.localSuccess("Backup downloaded.");
		} catch (Exception e) {
			try {
				Files.deleteIfExists(target);
			} catch (IOException ignored) {
			}
			return ApiResponse.localError("Backup download failed: " + safeMessage(e));
		}
	}

	public synchronized XCCloudClientCredential.ShutdownPublication prepareShutdownPublication(Path archive) {
		XCCloudClientCredential credential = requireCredential();
		// Once an attempt has been prepared, later calls return the same attempt with the same
		// requestId. The archive is not copied again.
		if (credential.shutdownPublication != null) {
			return credential.shutdownPublication;
		}
		// Keeps a copy beside the credential file under a fixed name.
		// removeRetainedShutdownArchive deletes the same path.
		Path retained = credentialStore.path().resolveSibling("xc-shutdown-backup.zip");
		try {
			Files.copy(archive, retained, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new IllegalStateException("Could not retain the shutdown backup.", e);
		}
		XCCloudClientCredential.ShutdownPublication attempt = new XCCloudClientCredential.ShutdownPublication();
		attempt.archivePath = retained.toAbsolutePath().toString();
		attempt.baseRevision = credential.lastKnownRevision;
		attempt.requestId = UUID.randomUUID().toString();
		credential.shutdownPublication = attempt;
		// The attempt is saved before it is returned, so its requestId and archive path survive a
		// restart.
		credentialStore.save(credential);
		return attempt;
	}

	public synchronized void recordShutdownPublication(String outcome, String operationId, long revision) {
		XCCloudClientCredential credential = requireCredential();
		XCCloudClientCredential.ShutdownPublication attempt = credential.shutdownPublication;
		// recordShutdownPublication must follow prepareShutdownPublication. Otherwise it throws.
		if (attempt == null) {
			throw new IllegalStateException("Shutdown publication was not prepared.");
		}
		attempt.outcome = outcome;
		attempt.operationId = operationId == null ? "" : operationId;
		attempt.revision = revision;
		// Only the exact outcome "SUCCEEDED" marks a restore as pending. Other outcomes are just
		// recorded.
		if ("SUCCEEDED".equals(outcome)) {
			credential.restorePending = true;
		}
		credentialStore.save(credential);
	}

	public synchronized void markRevisionRestored(long revision) {
		XCCloudClientCredential credential = requireCredential();
		// Clears the dirty, restore-pending and shutdown-publication state together, then deletes
		// the retained archive. This ends a shutdown publication cycle.
		credential.lastKnownRevision = revision;
		credential.offlineDirty = false;
		credential.restorePending = false;
		credential.shutdownPublication = null;
		credentialStore.save(credential);
		removeRetainedShutdownArchive();
	}

	public synchronized void setAuthoritativeBaseRevision(long revision) {
		XCCloudClientCredential credential = requireCredential();
		// Unlike markRevisionRestored, this changes only the revision and leaves the dirty and
		// restore flags as they were.
		credential.lastKnownRevision = revision;
		credentialStore.save(credential);
	}

	public synchronized void markRestorePending(boolean restorePending) {
		XCCloudClientCredential credential = requireCredential();
		credential.restorePending = restorePending;
		credentialStore.save(credential);
	}

	public synchronized void markOfflineDirty() {
		XCCloudClientCredential credential = requireCredential();
		credential.offlineDirty = true;
		credentialStore.save(credential);
	}

	public synchronized ApiResponse verifySameServer(String newServerUrl) {
		XCCloudClientCredential credential = requireCredential();
		// An invalid URL throws IllegalArgumentException from discover before any request is sent.
		// A failed discovery is returned unchanged.
		ApiResponse response = discover(newServerUrl);
		if (!response.success()) {
			return response;
		}
		String discoveredId = response.body().path("serverId").asText();
		// The stored serverUrl is replaced only when the discovered serverId equals the paired
		// one.
		if (!MessageDigest.isEqual(discoveredId.getBytes(), credential.serverId.getBytes())) {
			return ApiResponse.localError("The new URL belongs to a different XC Server.");
		}
		credential.serverUrl = normalizeBaseUrl(newServerUrl);
		credentialStore.save(credential);
		return ApiResponse.localSuccess("XC Server URL verified.");
	}

	public ApiResponse revokeSelf() {
		XCCloudClientCredential credential = requireCredential();
		// Deletes this installation's own client entry on the server. The local credential is left
		// in place.
		return send(authorizedRequest(endpoint(credential.serverUrl, "clients/" + encodePath(credential.clientId)), //$NON-NLS-1$
				"DELETE", null, credential).build()); //$NON-NLS-1$
	}

	public ApiResponse revokeClient(String clientId) {
		XCCloudClientCredential credential = requireCredential();
		return send(authorizedRequest(endpoint(credential.serverUrl, "clients/" + encodePath(clientId)), //$NON-NLS-1$
				"DELETE", null, credential).build()); //$NON-NLS-1$
	}

	public ApiResponse generatePairingCode() {
		XCCloudClientCredential credential = requireCredential();
		return send(authorizedRequest(endpoint(credential.serverUrl, "pairing-code"), "POST", //$NON-NLS-1$ //$NON-NLS-2$
				MAPPER.createObjectNode(), credential).build());
	}

	public ApiResponse restoreRevision(long revision) {
		XCCloudClientCredential credential = requireCredential();
		ObjectNode request = MAPPER.createObjectNode();
		// Sends the stored lease id, or "" when none is held.
		request.put("leaseId", safe(credential.leaseId)); //$NON-NLS-1$
		return send(authorizedRequest(endpoint(credential.serverUrl, "revisions/" + revision + "/restore"), //$NON-NLS-1$ //$NON-NLS-2$
				"POST", request, credential).build()); //$NON-NLS-1$
	}

	public ApiResponse control(String action) {
		XCCloudClientCredential credential = requireCredential();
		// The action is passed through encodePath, so for example "re load!" becomes "reload".
		return send(authorizedRequest(endpoint(credential.serverUrl, "control/" + encodePath(action)), //$NON-NLS-1$
				"POST", MAPPER.createObjectNode(), credential).build()); //$NON-NLS-1$
	}

	public ApiResponse schedules() {
		XCCloudClientCredential credential = requireCredential();
		return send(authorizedRequest(endpoint(credential.serverUrl, "schedules"), "GET", null, credential).build()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public ApiResponse runSchedule(int scheduleId) {
		XCCloudClientCredential credential = requireCredential();
		return send(authorizedRequest(endpoint(credential.serverUrl, "schedules/" + scheduleId + "/run"), //$NON-NLS-1$ //$NON-NLS-2$
				"POST", MAPPER.createObjectNode(), credential).build()); //$NON-NLS-1$
	}

	/**
	 * Removes the local credential and the retained shutdown archive without contacting the
	 * server.
	 */
	public synchronized void unlink() {
		credentialStore.delete();
		removeRetainedShutdownArchive();
	}

	private void removeRetainedShutdownArchive() {
		try {
			// Deletion failures are ignored. The file is only a retained copy.
			Files.deleteIfExists(credentialStore.path().resolveSibling("xc-shutdown-backup.zip"));
		} catch (IOException ignored) {
		}
	}

	private XCCloudClientCredential requireCredential() {
		// Loads from the store on every call rather than caching, so each method works on the
		// latest saved state. If the installation is not paired, it throws IllegalStateException.
		return credentialStore.load()
				.orElseThrow(() -> new IllegalStateException("This IPTVBoss installation is not paired to an XC Server."));
	}

	/**
	 * Returns the builder, not a request, so callers can add headers or a longer timeout. A null
	 * body sends no body and no Content-Type.
	 */
	private HttpRequest.Builder authorizedRequest(URI uri, String method, JsonNode body,
			XCCloudClientCredential credential) {
		HttpRequest.Builder builder = HttpRequest.newBuilder(uri).timeout(CONNECT_TIMEOUT)
				.header("Accept-Encoding", "identity") //$NON-NLS-1$ //$NON-NLS-2$
				.header("X-XC-Protocol-Version", PROTOCOL_VERSION) //$NON-NLS-1$
				.header("Authorization", "Bearer " + credential.token); //$NON-NLS-1$ //$NON-NLS-2$
		if (body != null) {
			builder.header("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
			builder.method(method, HttpRequest.BodyPublishers.ofString(body.toString()));
		} else {
			builder.method(method, HttpRequest.BodyPublishers.noBody());
		}
		return builder;
	}

	/**
	 * The body must not be null, since it is serialized unconditionally. The Authorization header
	 * is added only when a credential is given.
	 */
	private HttpRequest jsonRequest(URI uri, String method, JsonNode body, XCCloudClientCredential credential) {
		HttpRequest.Builder builder = HttpRequest.newBuilder(uri).timeout(CONNECT_TIMEOUT)
				.header("Accept-Encoding", "identity") //$NON-NLS-1$ //$NON-NLS-2$
				.header("X-XC-Protocol-Version", PROTOCOL_VERSION) //$NON-NLS-1$
				.header("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		if (credential != null) {
			builder.header("Authorization", "Bearer " + credential.token); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return builder.method(method, HttpRequest.BodyPublishers.ofString(body.toString())).build();
	}

	private ApiResponse send(HttpRequest request) {
		try {
			// Transport failures, interruption and timeouts all fall to the outer catch and become
			// status 0.
			HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
			// The encoding check runs before parsing, because a compressed body would otherwise be
			// reported as malformed JSON.
			String encodingError = encodingError(response);
			if (encodingError != null) {
				return responseError(request, response.statusCode(), encodingError);
			}
			JsonNode body;
			try {
				// FAIL_ON_TRAILING_TOKENS rejects a body such as "{}{}" or JSON followed by extra
				// text.
				body = MAPPER.reader().with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
						.readTree(response.body());
			} catch (Exception ignored) {
				return responseError(request, response.statusCode(),
						"Expected a JSON object; the response was empty or malformed. Check the reverse proxy.");
			}
			// Only a JSON object passes. Arrays and scalars are rejected. A non-2xx reply with an
			// object body is returned with its real HTTP status, so callers can read the server's
			// message.
			if (body == null || !body.isObject()) {
				return responseError(request, response.statusCode(),
						"Expected a JSON object; the response had an invalid shape. Check the reverse proxy.");
			}
			return new ApiResponse(response.statusCode(), body);
		} catch (Exception e) {
			return ApiResponse.localError("XC Server request failed: " + safeMessage(e));
		}
	}

	/**
	 * Splits every Content-Encoding header value on commas and reports the first token that is not
	 * "identity", ignoring case. For example "gzip, br" reports "gzip". Characters outside
	 * letters, digits, '_' and '-' become '?', and the label is cut to 80 characters. Returns null
	 * when every token is identity or no header is present.
	 */
	private static String encodingError(HttpResponse<?> response) {
		if (response.headers() == null) {
			return null;
		}
		for (String value : response.headers().allValues("Content-Encoding")) {
			for (String encoding : value.split(",", -1)) {
				if (!"identity".equalsIgnoreCase(encoding.trim())) {
					String label = encoding.trim().replaceAll("[^a-zA-Z0-9_-]", "?");
					if (label.length() > 80) {
						label = label.substring(0, 80);
					}
					return "Unsupported Content-Encoding '" + label
							+ "' despite requesting identity. Check the reverse proxy.";
				}
			}
		}
		return null;
	}

	private static ApiResponse responseError(HttpRequest request, int httpStatus, String detail) {
		ObjectNode body = MAPPER.createObjectNode();
		body.put("status", "error");
		body.put("message", "Invalid XC Server response from " + request.uri().getPath()
				+ " (HTTP " + httpStatus + "): " + detail);
		// A 2xx status is turned into 0 so that success() is false, while other statuses are kept.
		// For example 502 stays 502.
		return new ApiResponse(httpStatus >= 200 && httpStatus < 300 ? 0 : httpStatus, body);
	}

	/**
	 * The scheme is compared case-insensitively, so "HTTPS" passes while "ftp" or "file" throws.
	 */
	static void enforceTransport(String serverUrl) {
		URI uri = URI.create(normalizeBaseUrl(serverUrl));
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
		if (!"http".equals(scheme) && !"https".equals(scheme)) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new IllegalArgumentException("XC Server URL must use HTTP or HTTPS.");
		}
	}

	static String normalizeBaseUrl(String serverUrl) {
		if (serverUrl == null || serverUrl.isBlank()) {
			throw new IllegalArgumentException("XC Server URL is required.");
		}
		String trimmed = serverUrl.trim();
		while (trimmed.endsWith("/")) { //$NON-NLS-1$
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		}
		URI uri = URI.create(trimmed);
		if (uri.getScheme() == null || uri.getHost() == null) {
			throw new IllegalArgumentException("XC Server URL must include a scheme and host."); //$NON-NLS-1$
		}
		return trimmed;
	}

	private static URI endpoint(String serverUrl, String relativePath) {
		// Because the base is normalized first, joining it with the fixed prefix never produces a
		// double slash.
		return URI.create(normalizeBaseUrl(serverUrl) + "/boss.php/cloud/v1/" + relativePath); //$NON-NLS-1$
	}

	/**
	 * Removes every character outside the URI unreserved set instead of escaping it, so "ab/c d"
	 * becomes "abcd" and null becomes "". The value cannot add extra path segments.
	 */
	private static String encodePath(String value) {
		return safe(value).replaceAll("[^A-Za-z0-9._~-]", "");
	}

	private static String sha256(Path path) {
		try (InputStream input = Files.newInputStream(path)) {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Any read failure becomes IllegalStateException.
			byte[] buffer = new byte[128 * 1024];
			int count;
			while ((count = input.read(buffer)) >= 0) {
				digest.update(buffer, 0, count);
			}
			return HexFormat.of().formatHex(digest.digest());
		} catch (Exception e) {
			throw new IllegalStateException("Could not checksum database backup.", e);
		}
	}

	private static String safe(String value) {
		return value == null ? "" : value.trim(); //$NON-NLS-1$
	}

	/**
	 * Returns null when the field is absent, JSON null or not numeric. A fractional number is
	 * truncated, so 1.9 becomes 1.
	 */
	private static Long nullableLong(JsonNode node, String fieldName) {
		JsonNode value = node == null ? null : node.get(fieldName);
		return value == null || value.isNull() || !value.isNumber() ? null : value.asLong();
	}

	private static String safeMessage(Exception e) {
		String message = e.getMessage();
		// Falls back to the exception's class name when the message is missing or blank, so error
		// text is never empty.
		return message == null || message.isBlank() ? e.getClass().getSimpleName() : message;
	}

	/**
	 * statusCode is the HTTP status, or 0 for a failure found before or after the exchange. body
	 * is always a JSON object from the server or one built locally with status and message fields.
	 */
	public record ApiResponse(int statusCode, JsonNode body) {
		public boolean success() {
			return statusCode >= 200 && statusCode < 300;
		}

		public String message() {
			return body == null ? "" : body.path("message").asText("");
		}

		static ApiResponse localError(String message) {
			ObjectNode body = MAPPER.createObjectNode();
			body.put("status", "error"); //$NON-NLS-1$ //$NON-NLS-2$
			body.put("message", message); //$NON-NLS-1$
			return new ApiResponse(0, body);
		}

		static ApiResponse localSuccess(String message) {
			ObjectNode body = MAPPER.createObjectNode();
			body.put("status", "ok"); //$NON-NLS-1$ //$NON-NLS-2$
			body.put("message", message); //$NON-NLS-1$
			// Uses 200 so that success() is true for outcomes decided without contacting the
			// server.
			return new ApiResponse(200, body);
		}
	}
}
