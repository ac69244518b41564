/*
 * Maps each XC cloud sync HTTP endpoint onto a call to the shared XCCloudSyncService and writes
 * the result back as JSON. Apart from discovery, every endpoint first requires the protocol header
 * "2.0". Apart from discovery and pair, each also requires a Bearer token that the service
 * resolves to a paired client, and a failed check writes its JSON error and stops handling.
 * Bodies, headers and numbers are read leniently into empty objects, empty strings or -1, leaving
 * validation to the service. Pairing-code generation, forced lease takeover, schedules, unlisted
 * control actions and revoking another client always end in 403 for paired clients.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.javalin.http.Context;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/** Javalin handlers for the XC cloud sync API. */
final class JavalinXCCloudHandler {
    /**
     * One mapper serves both parsing request bodies and serializing responses; service result
     * records are turned into JSON trees through valueToTree.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final XCCloudSyncService service;

    JavalinXCCloudHandler(XCCloudSyncService service) {
        this.service = service;
    }

    /**
     * No protocol or token check is applied here; bootstrapPending is false when no XC server
     * exists.
     */
    void discovery(Context ctx) throws Exception {
        ObjectNode response = MAPPER.createObjectNode();
        response.put("status", "ok");
        response.put("protocolVersion", "2.0");
        response.put("requiresHttps", IPTVBoss.isXcServerHttpsOnlyRequested());
        response.put("pairingSupported", true);
        response.put("bootstrapPending", IPTVBoss.getXCServer() != null && IPTVBoss.getXCServer().isBootstrapPending());
        writeJson(ctx, 200, response);
    }

    /**
     * Only the protocol header is checked, since the caller has no token yet; the client IP is
     * passed to the service and the HTTP status comes from the result.
     */
    void pair(Context ctx) throws Exception {
        if (!compatibleProtocol(ctx)) {
            return;
        }
        JsonNode body = readJson(ctx);
        XCCloudSyncService.PairResult result = service.pair(
                text(body, "pairingCode"), text(body, "installId"), text(body, "clientName"), ctx.ip());
        writeJson(ctx, result.httpStatus(), MAPPER.valueToTree(result));
    }

    void status(Context ctx) throws Exception {
        XCCloudSyncService.AuthenticatedClient client = requireClient(ctx);
        if (client != null) {
            writeJson(ctx, 200, service.status(client));
        }
    }

    void activity(Context ctx) throws Exception {
        XCCloudSyncService.AuthenticatedClient client = requireClient(ctx);
        if (client != null) {
            writeJson(ctx, 200, service.activity(client));
        }
    }

    void refreshReloadCredential(Context ctx) throws Exception {
        XCCloudSyncService.AuthenticatedClient client = requireClient(ctx);
        if (client == null) {
            return;
        }
        ObjectNode response = MAPPER.createObjectNode();
        response.put("status", "ok");
        response.put("reloadApiKey", service.refreshReloadKey(client));
        response.put("message", "XC reload credential refreshed.");
        writeJson(ctx, 200, response);
    }

    /**
     * Never generates a code: an authenticated client gets 403, and an unauthenticated one gets
     * the error already written by requireClient.
     */
    void generatePairingCode(Context ctx) throws Exception {
        if (requireClient(ctx) != null) {
            sendError(ctx, 403, "admin_required", "Pairing codes can only be generated from the Server Console.");
        }
    }

    void acquireLease(Context ctx) throws Exception {
        XCCloudSyncService.AuthenticatedClient client = requireClient(ctx);
        if (client == null) {
            return;
        }
        JsonNode body = readJson(ctx);
        // Forced takeover is refused before the service call, so the force value passed on below
        // is always false on this path.
        if (body.path("force").asBoolean(false)) {
            sendError(ctx, 403, "admin_required", "Forced lease takeover requires Server Console authorization.");
            return;
        }
        // A missing baseRevision becomes -1, and a missing ownerType or host becomes "".
        XCCloudSyncService.LeaseResult result = service.acquireLease(client,
                body.path("baseRevision").asLong(-1),
                text(body, "ownerType"), text(body, "host"), body.path("force").asBoolean(false));
        writeJson(ctx, result.httpStatus(), MAPPER.valueToTree(result));
    }

    void renewLease(Context ctx) throws Exception {
        XCCloudSyncService.AuthenticatedClient client = requireClient(ctx);
        if (client == null) {
            return;
        }
        JsonNode body = readJson(ctx);
        XCCloudSyncService.LeaseResult result = service.renewLease(client,
                ctx.pathParam("leaseId"), body.path("dirty").asBoolean(false));
        writeJson(ctx, result.httpStatus(), MAPPER.valueToTree(result));
    }

    void releaseLease(Context ctx) throws Exception {
        XCCloudSyncService.AuthenticatedClient client = requireClient(ctx);
        if (client == null) {
            return;
        }
        // A lease not owned by this client yields 409 with status "not_owned" rather than an error
        // envelope.
        boolean released = service.releaseLease(client, ctx.pathParam("leaseId"));
        ObjectNode response = MAPPER.createObjectNode();
        response.put("status", released ? "released" : "not_owned");
        response.put("message", released ? "Editor lease released." : "Editor lease was not owned by this client.");
        writeJson(ctx, released ? 200 : 409, response);
    }

    void uploadRevision(Context ctx) throws Exception {
        XCCloudSyncService.AuthenticatedClient client = requireClient(ctx);
        if (client == null) {
            return;
        }
        // Upload metadata comes from headers, with missing ones passed as "" and a missing or
        // non-numeric base revision as -1. The body is handed over as the raw servlet input
        // stream, and the content length is -1 when unknown.
        XCCloudSyncService.UploadResult result = service.receiveUpload(client,
                header(ctx, "X-XC-Lease-Id"),
                parseLong(header(ctx, "X-XC-Base-Revision"), -1),
                ctx.req().getContentLengthLong(),
                header(ctx, "X-Content-SHA256"),
                header(ctx, "X-XC-Protocol-Version"),
                header(ctx, "X-IPTVBoss-Version"),
                header(ctx, "X-Database-Schema"),
                header(ctx, "X-XC-Reason"),
                ctx.req().getInputStream());
        writeJson(ctx, result.httpStatus(), MAPPER.valueToTree(result));
    }

    void recoverBootstrap(Context ctx) throws Exception {
        XCCloudSyncService.AuthenticatedClient client = requireClient(ctx);
        if (client == null) {
            return;
        }
        // The header is split on commas, trimmed and stripped of blanks, e.g. " a, ,b" gives {"a",
        // "b"}; a missing header gives an empty set.
        Set<String> retainedIds = Arrays.stream(header(ctx, "X-XC-Retain-Client-Ids").split(","))
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .collect(Collectors.toSet());
        XCCloudSyncService.UploadResult result = service.receiveBootstrapRecovery(client,
                ctx.req().getContentLengthLong(), header(ctx, "X-Content-SHA256"),
                header(ctx, "X-XC-Protocol-Version"), header(ctx, "X-IPTVBoss-Version"),
                header(ctx, "X-Database-Schema"), retainedIds, ctx.req().getInputStream());
        writeJson(ctx, result.httpStatus(), MAPPER.valueToTree(result));
    }

    void resetBootstrapTrust(Context ctx) throws Exception {
        XCCloudSyncService.AuthenticatedClient client = requireClient(ctx);
        if (client == null) {
            return;
        }
        JsonNode body = readJson(ctx);
        XCCloudSyncService.FreshResetResult result = service.resetTrustForFreshSetup(client,
                text(body, "confirmation"));
        writeJson(ctx, result.httpStatus(), MAPPER.valueToTree(result));
    }

    void operation(Context ctx) throws Exception {
        XCCloudSyncService.AuthenticatedClient client = requireClient(ctx);
        if (client == null) {
            return;
        }
        // A null operation from the service means an unknown id for this client and is answered
        // with 404.
        ObjectNode operation = service.operation(ctx.pathParam("operationId"), client);
        if (operation == null) {
            sendError(ctx, 404, "operation_not_found", "The requested operation does not exist.");
        } else {
            writeJson(ctx, 200, operation);
        }
    }

    void currentSnapshot(Context ctx) throws Exception {
        XCCloudSyncService.AuthenticatedClient client = requireClient(ctx);
        if (client == null) {
            return;
        }
        XCCloudSyncService.OperationResult result = service.createCurrentSnapshot(client);
        writeJson(ctx, result.httpStatus(), MAPPER.valueToTree(result));
    }

    void downloadRevision(Context ctx) throws Exception {
        if (requireClient(ctx) == null) {
            return;
        }
        // A non-numeric revision becomes -1 and is passed to revisionFile; a null path from it
        // yields 404.
        long revision = parseLong(ctx.pathParam("revision"), -1);
        Path archive = service.revisionFile(revision);
        if (archive == null) {
            sendError(ctx, 404, "revision_not_found", "The requested backup does not exist.");
            return;
        }
        // Headers are set before the result so they accompany the streamed archive, and the
        // checksum lets the client verify the download.
        ctx.contentType("application/zip");
        ctx.header("X-Content-SHA256", service.revisionChecksum(revision));
        ctx.header("X-XC-Revision", Long.toString(revision));
        ctx.header("Content-Disposition", "attachment; filename=\""
                + archive.getFileName() + "\"");
        // The archive is streamed from disk as the response body rather than read into memory.
        ctx.result(Files.newInputStream(archive));
    }

    void restoreRevision(Context ctx) throws Exception {
        XCCloudSyncService.AuthenticatedClient client = requireClient(ctx);
        if (client == null) {
            return;
        }
        JsonNode body = readJson(ctx);
        XCCloudSyncService.OperationResult result = service.restoreRevision(client,
                parseLong(ctx.pathParam("revision"), -1), text(body, "leaseId"));
        writeJson(ctx, result.httpStatus(), MAPPER.valueToTree(result));
    }

    void revokeClient(Context ctx) throws Exception {
        XCCloudSyncService.AuthenticatedClient client = requireClient(ctx);
        if (client == null) {
            return;
        }
        // Clients may only revoke their own id, compared exactly and case-sensitively with the
        // path parameter.
        if (!client.clientId().equals(ctx.pathParam("clientId"))) {
            sendError(ctx, 403, "admin_required", "Paired clients may only unlink themselves.");
            return;
        }
        boolean revoked = service.revokeClient(ctx.pathParam("clientId"));
        if (!revoked) {
            sendError(ctx, 404, "client_not_found", "The requested paired client does not exist.");
            return;
        }
        ObjectNode response = MAPPER.createObjectNode();
        response.put("status", "revoked");
        response.put("message", "Paired client revoked.");
        writeJson(ctx, 200, response);
    }

    void control(Context ctx) throws Exception {
        XCCloudSyncService.AuthenticatedClient client = requireClient(ctx);
        if (client == null) {
            return;
        }
        String action = ctx.pathParam("action");
        if (!pairedClientMayControl(action)) {
            sendError(ctx, 403, "admin_required", "Server control requires Server Console authorization.");
            return;
        }
        XCCloudSyncService.OperationResult result = service.control(action, client);
        writeJson(ctx, result.httpStatus(), MAPPER.valueToTree(result));
    }

    /**
     * The action is normalized by treating null as "", trimming and lower-casing, so " Reload " is
     * allowed while "restart" or null is refused.
     */
    static boolean pairedClientMayControl(String action) {
        return switch (action == null ? "" : action.trim().toLowerCase()) {
            case "enable-sync", "disable-sync", "sync", "cancel-sync", "reload",
                 "use-dropbox", "use-google-drive" -> true;
            default -> false;
        };
    }

    /**
     * Like runSchedule, this never serves schedules to a paired client and only decides between
     * the 401/409 from requireClient and 403.
     */
    void schedules(Context ctx) throws Exception {
        if (requireClient(ctx) != null) {
            sendError(ctx, 403, "admin_required", "Schedule administration requires Server Console authorization.");
        }
    }

    void runSchedule(Context ctx) throws Exception {
        if (requireClient(ctx) != null) {
            sendError(ctx, 403, "admin_required", "Schedule execution requires Server Console authorization.");
        }
    }

    /**
     * Checks the protocol first, then the token. The "Bearer " prefix matches in any case, so
     * "bearer abc" yields "abc", and a missing or other-scheme header sends an empty token to the
     * service. Returns null after writing a 409 or 401 response.
     */
    private XCCloudSyncService.AuthenticatedClient requireClient(Context ctx) throws Exception {
        if (!compatibleProtocol(ctx)) {
            return null;
        }
        String authorization = ctx.header("Authorization");
        String token = authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)
                ? authorization.substring(7).trim() : "";
        XCCloudSyncService.AuthenticatedClient client = service.authenticate(token);
        if (client == null) {
            sendError(ctx, 401, "invalid_token", "A valid paired-client token is required.");
        }
        return client;
    }

    private boolean compatibleProtocol(Context ctx) throws Exception {
        // The version must equal "2.0" exactly, so "2" or "2.0.1" fail with 409.
        if ("2.0".equals(ctx.header("X-XC-Protocol-Version"))) {
            return true;
        }
        sendError(ctx, 409, "incompatible_protocol",
                "Update both the desktop and XC Server to a release supporting persistent XC IDs before syncing.");
        return false;
    }

    /**
     * An empty, malformed or null-parsed body becomes an empty object, so later path lookups see
     * missing fields instead of throwing.
     */
    private JsonNode readJson(Context ctx) {
        try {
            JsonNode node = MAPPER.readTree(ctx.body());
            return node == null ? MAPPER.createObjectNode() : node;
        } catch (Exception ignored) {
            return MAPPER.createObjectNode();
        }
    }

    private String text(JsonNode node, String field) {
        // A missing or null field gives "", and surrounding whitespace is trimmed.
        return node == null ? "" : node.path(field).asText("").trim();
    }

    private String header(Context ctx, String name) {
        String value = ctx.header(name);
        return value == null ? "" : value.trim();
    }

    /**
     * A null or non-numeric value, including one outside the long range, returns the fallback
     * instead of throwing.
     */
    private long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Every error uses the same envelope of status "error", a machine code and a readable message.
     */
    private void sendError(Context ctx, int status, String code, String message) throws Exception {
        ObjectNode response = MAPPER.createObjectNode();
        response.put("status", "error");
        response.put("error", code);
        response.put("message", message);
        writeJson(ctx, status, response);
    }

    /**
     * Sets the status and UTF-8 JSON content type, then writes the serialized node as a string
     * result.
     */
    private void writeJson(Context ctx, int status, JsonNode node) throws Exception {
        ctx.status(status);
        ctx.contentType("application/json; charset=utf-8");
        ctx.result(MAPPER.writeValueAsString(node));
    }
}
