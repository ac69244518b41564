/*
 * Calls the Gemini generative language API through an AiProviderClient whose base address comes
 * from a supplier that reads the settings. generateContent builds a JSON body for one user prompt,
 * posts it to the model's generateContent endpoint and joins the text parts of the first
 * candidate. listModels pages through the model list and keeps only the models offering
 * generateContent. Both calls send the key in the x-goog-api-key header and share one ObjectMapper
 * and the 90-second timeout.
 */
package io.github.mivivia.iptvboss.services.Gemini;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.services.AiProviderClient;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Gemini generative language API. Requests go to the base address held in the
 * settings (geminiApiBaseUrl), so a stand-in can answer them.
 */
public class GeminiService {

    private static final Duration TIMEOUT = Duration.ofSeconds(90);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final AiProviderClient http = new AiProviderClient("Gemini",
            () -> IPTVBoss.getConfig().getGeminiApiBaseUrl());

    /**
     * A model that can generate content: id without the "models/" prefix, and display name.
     */
    public record Model(String id, String displayName) {
    }

    /**
     * Sends one prompt and returns the text of the first candidate. With jsonResponse the model is
     * asked for a JSON answer. Throws IOException on an HTTP error, with the API's error message
     * when it gives one.
     */
    public String generateContent(String apiKey, String model, String systemInstruction, String prompt,
                                  boolean jsonResponse) throws IOException, InterruptedException {
        ObjectNode body = MAPPER.createObjectNode();
        if (systemInstruction != null && !systemInstruction.isBlank()) {
            // A null or blank system instruction is left out of the body; otherwise it goes in as
            // one text part.
            body.putObject("systemInstruction").putArray("parts").addObject().put("text", systemInstruction);
        }
        ObjectNode content = body.putArray("contents").addObject();
        content.put("role", "user");
        content.putArray("parts").addObject().put("text", prompt);
        ObjectNode generationConfig = body.putObject("generationConfig");
        // Temperature 0 asks the model for its most deterministic answer.
        generationConfig.put("temperature", 0);
        if (jsonResponse) {
            generationConfig.put("responseMimeType", "application/json");
        }
        // The model id is URL-encoded so a "/" in it cannot change the path: "a/b" becomes
        // "a%2Fb".
        HttpRequest request = HttpRequest.newBuilder(http.uri("/v1beta/models/" + encode(model) + ":generateContent"))
                .timeout(TIMEOUT)
                .header("Content-Type", "application/json")
                .header("x-goog-api-key", apiKey)
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body), StandardCharsets.UTF_8))
                .build();
        JsonNode response = http.send(request);
        StringBuilder text = new StringBuilder();
        // path() never returns null, so a missing candidates, content or parts node gives an empty
        // loop instead of an exception; the parts are joined in order.
        for (JsonNode part : response.path("candidates").path(0).path("content").path("parts")) {
            text.append(part.path("text").asText(""));
        }
        if (text.isEmpty()) {
            // When present, the finishReason is added to the message to show why no text came
            // back.
            String reason = response.path("candidates").path(0).path("finishReason").asText("");
            throw new IOException("Gemini returned no text" + (reason.isBlank() ? "" : " (" + reason + ")"));
        }
        return text.toString();
    }

    /**
     * Lists the models that support generateContent, following page tokens.
     */
    public List<Model> listModels(String apiKey) throws IOException, InterruptedException {
        List<Model> models = new ArrayList<>();
        String pageToken = null;
        do {
            // The previous response's page token is URL-encoded, since it may hold characters that
            // would break the query.
            String query = "?pageSize=1000" + (pageToken == null ? "" : "&pageToken=" + encode(pageToken));
            HttpRequest request = HttpRequest.newBuilder(http.uri("/v1beta/models" + query))
                    .timeout(TIMEOUT)
                    .header("x-goog-api-key", apiKey)
                    .GET()
                    .build();
            JsonNode response = http.send(request);
            for (JsonNode model : response.path("models")) {
                boolean generates = false;
                // The whole methods list is scanned; one "generateContent" entry is enough.
                for (JsonNode method : model.path("supportedGenerationMethods")) {
                    generates |= "generateContent".equals(method.asText());
                }
                String name = model.path("name").asText("");
                if (!generates || name.isBlank()) {
                    continue;
                }
                // "models/gemini-x" becomes "gemini-x", and a name without the prefix is kept as
                // it is. A missing displayName falls back to the id.
                String id = name.startsWith("models/") ? name.substring("models/".length()) : name;
                models.add(new Model(id, model.path("displayName").asText(id)));
            }
            // A missing or blank nextPageToken becomes null and ends the loop after this page.
            pageToken = response.path("nextPageToken").asText("");
            if (pageToken.isBlank()) {
                pageToken = null;
            }
        } while (pageToken != null);
        return models;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
