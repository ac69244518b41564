package io.github.mivivia.iptvboss.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;

/**
 * HTTP access to one AI provider's JSON API (Gemini, OpenRouter): addresses under the base address
 * a setting holds, so a stand-in can answer them, and requests whose answers are read as JSON.
 */
public final class AiProviderClient {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String provider;
    private final Supplier<String> baseUrl;

    /**
     * Made on first use, so holding this client costs nothing until a request is sent.
     */
    private HttpClient httpClient;

    /**
     * @param provider the provider's name, as error messages show it
     * @param baseUrl reads the provider's base address from the settings at each request
     */
    public AiProviderClient(String provider, Supplier<String> baseUrl) {
        this.provider = provider;
        this.baseUrl = baseUrl;
    }

    /**
     * The path under the provider's base address; slashes that end the base are dropped.
     */
    public URI uri(String path) {
        String base = baseUrl.get();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return URI.create(base + path);
    }

    /**
     * Sends the request and returns its JSON answer. Throws IOException on an HTTP error, with the
     * API's error message when it gives one, and on an answer that is not JSON.
     */
    public JsonNode send(HttpRequest request) throws IOException, InterruptedException {
        HttpResponse<String> response = client().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        JsonNode body;
        try {
            body = MAPPER.readTree(response.body());
        } catch (IOException exception) {
            body = null;
        }
        if (response.statusCode() / 100 != 2) {
            String message = body == null ? "" : body.path("error").path("message").asText("");
            throw new IOException(provider + " request failed (HTTP " + response.statusCode() + ")"
                    + (message.isBlank() ? "" : ": " + message));
        }
        if (body == null) {
            throw new IOException(provider + " returned a response that is not JSON");
        }
        return body;
    }

    private synchronized HttpClient client() {
        if (httpClient == null) {
            httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();
        }
        return httpClient;
    }
}
