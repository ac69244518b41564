package io.github.mivivia.iptvboss.utils.bossauth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Client of the licence server. The server's address is the setting "iptvboss.licenceServer" (a
 * Java system property), by default http://localhost:8790. Both calls POST JSON and expect
 * {"valid": true, "token": "..."} back; anything else (a refusal, an error status, a licence the
 * server does not confirm, no token, or no server) throws, so no validation response exists and
 * the program stays free.
 */
public class BossAuthAPI {

	private static final String SERVER_SETTING = "iptvboss.licenceServer";
	private static final String DEFAULT_SERVER = "http://localhost:8790";
	private static final Duration TIMEOUT = Duration.ofSeconds(15);
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

	/**
	 * Checks a licence key with the validation token of the last successful check.
	 */
	public ValidationResponse validate(String validationToken, String licenseKey) throws IOException, InterruptedException {
		ObjectNode request = MAPPER.createObjectNode();
		request.put("token", validationToken);
		request.put("license_key", licenseKey);
		return post("validate", request);
	}

	/**
	 * Activates a licence key for this installation's id.
	 */
	public ValidationResponse activate(String licenseKey, String uuid) throws IOException, InterruptedException {
		ObjectNode request = MAPPER.createObjectNode();
		request.put("license_key", licenseKey);
		request.put("uuid", uuid);
		return post("activate", request);
	}

	private ValidationResponse post(String action, ObjectNode body) throws IOException, InterruptedException {
		String server = System.getProperty(SERVER_SETTING, DEFAULT_SERVER).trim();
		while (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create(server + "/" + action))
				.timeout(TIMEOUT)
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString()))
				.build();
		HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			throw new IOException("Licence " + action + " refused by the licence server (HTTP " + response.statusCode() + ").");
		}
		JsonNode reply = MAPPER.readTree(response.body());
		String token = reply.path("token").asText("");
		if (!reply.path("valid").asBoolean(false) || token.isBlank()) {
			throw new IOException("Licence " + action + " was not confirmed by the licence server.");
		}
		return new ValidationResponse(true, token);
	}
}
