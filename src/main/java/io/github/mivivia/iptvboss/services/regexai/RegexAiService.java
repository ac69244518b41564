/*
 * Turns sample channel names into a request, sends it to Gemini through the shared GeminiService
 * or to OpenRouter over HTTP, and turns the reply into a RegexAiSuggestion. getActiveConfig reads
 * provider, key and model from the settings, while getModelOptions and getRegexSuggestion both
 * reject an unconfigured config through requireConfigured before any network call. Both providers
 * receive the same SYSTEM_INSTRUCTION and a prompt ending with the samples as a JSON array. The
 * answer text then goes through parseSuggestion whichever provider produced it. A blank model
 * falls back to the provider default both when the settings are read and when a request is made.
 */
package io.github.mivivia.iptvboss.services.regexai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.services.AiProviderClient;
import io.github.mivivia.iptvboss.services.Gemini.GeminiService;
import io.github.mivivia.iptvboss.utils.Config;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.StringJoiner;

/**
 * Asks an AI provider (Gemini or OpenRouter) for the regexes, formats and time zone of an AED,
 * from sample channel names. Gemini goes through the shared GeminiService; OpenRouter is reached
 * at the base address held in the settings (openRouterApiBaseUrl).
 */
public class RegexAiService {

    /**
     * Per-request timeout for the OpenRouter model listing and chat completion; the Gemini calls
     * go through GeminiService and do not use it.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(90);
    /**
     * Shared Jackson mapper used to build request bodies, serialize the samples array and parse
     * the answer.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Fallback models used by defaultModel and listed first in getDefaultModelOptions; the
     * OpenRouter id carries a vendor prefix, the Gemini id does not.
     */
    private static final String DEFAULT_GEMINI_MODEL = "gemini-2.5-flash";
    private static final String DEFAULT_OPENROUTER_MODEL = "google/gemini-2.5-flash";

    /**
     * The instructions sent with every request. The answer must be one JSON object with the
     * response key of every field.
     */
    static final String SYSTEM_INSTRUCTION = """
            You write Java regular expressions that read sports event details out of IPTV channel names.
            Answer with one JSON object and nothing else, with these string keys:
            "eventNameRegex": regex whose capture group 1 is the event title (teams or event name),
            "eventDateRegex": regex whose capture group 1 is the event date, or "" when the names hold no date,
            "eventDateFormats": java.time DateTimeFormatter patterns for that date, separated by ';',
            "eventTimeRegex": regex whose capture group 1 is the start time,
            "eventTimeFormats": java.time DateTimeFormatter patterns for that time, separated by ';',
            "eventTimezone": the time zone the times are given in (zone id or abbreviation), or "".
            Every regex must work with java.util.regex find() on each channel name.""";
    /**
     * Put on its own line directly before the JSON array in buildPrompt, so the samples are
     * introduced by this label.
     */
    static final String SAMPLES_HEADER = "Channel names (JSON array):";

    /**
     * The base address is handed over as a supplier that reads the current config, not as a fixed
     * string.
     */
    private final AiProviderClient openRouter = new AiProviderClient("OpenRouter",
            () -> IPTVBoss.getConfig().getOpenRouterApiBaseUrl());

    /**
     * Provider, key and model from the settings. A blank model takes the provider default.
     */
    public RegexAiProviderConfig getActiveConfig() {
        Config config = IPTVBoss.getConfig();
        // A missing provider setting falls back to Gemini, so the returned config always has a
        // provider type.
        RegexAiProviderType type = config.getRegexAiProviderType() == null
                ? RegexAiProviderType.GEMINI : config.getRegexAiProviderType();
        // Key and model come from the settings pair of the chosen provider; the other provider's
        // settings are ignored.
        String apiKey = type == RegexAiProviderType.GEMINI ? config.getGeminiApiKey() : config.getOpenRouterApiKey();
        String model = type == RegexAiProviderType.GEMINI ? config.getGeminiModel() : config.getOpenRouterModel();
        // A null key becomes "" and a key of only spaces trims to "", so isConfigured then reports
        // false instead of a request failing later.
        return new RegexAiProviderConfig(type, apiKey == null ? "" : apiKey.trim(),
                model == null || model.isBlank() ? defaultModel(type) : model.trim());
    }

    public String getProviderDisplayName(RegexAiProviderType type) {
        // A null type gives the generic label "AI".
        return type == null ? "AI" : type.getDisplayName();
    }

    /**
     * The models offered before a catalog is loaded; the first is the provider default.
     */
    public List<RegexAiModelOption> getDefaultModelOptions(RegexAiProviderType type) {
        // Any type other than OPENROUTER, including null, gets the Gemini list.
        if (type == RegexAiProviderType.OPENROUTER) {
            return List.of(
                    new RegexAiModelOption(DEFAULT_OPENROUTER_MODEL, "Google: Gemini 2.5 Flash"),
                    new RegexAiModelOption("openai/gpt-4o-mini", "OpenAI: GPT-4o-mini"),
                    new RegexAiModelOption("anthropic/claude-3.5-haiku", "Anthropic: Claude 3.5 Haiku"));
        }
        return List.of(
                new RegexAiModelOption(DEFAULT_GEMINI_MODEL, "Gemini 2.5 Flash"),
                new RegexAiModelOption("gemini-2.5-pro", "Gemini 2.5 Pro"),
                new RegexAiModelOption("gemini-2.0-flash", "Gemini 2.0 Flash"));
    }

    /**
     * Loads the provider's model catalog. Throws when the provider cannot be reached or refuses
     * the key.
     */
    public List<RegexAiModelOption> getModelOptions(RegexAiProviderConfig config) throws IOException, InterruptedException {
        // Throws IllegalStateException before any network call when the provider or key is
        // missing.
        requireConfigured(config);
        List<RegexAiModelOption> options = new ArrayList<>();
        if (config.providerType() == RegexAiProviderType.GEMINI) {
            // Gemini's catalog comes from GeminiService; ids and display names are copied as
            // given.
            for (GeminiService.Model model : IPTVBoss.getGeminiService().listModels(config.apiKey())) {
                options.add(new RegexAiModelOption(model.id(), model.displayName()));
            }
            return options;
        }
        // OpenRouter lists models at /v1/models under the configured base address, authenticated
        // with a bearer token.
        HttpRequest request = HttpRequest.newBuilder(openRouter.uri("/v1/models"))
                .timeout(TIMEOUT)
                .header("Authorization", "Bearer " + config.apiKey())
                .GET()
                .build();
        // Each entry of the data array is one model; entries without an id are skipped and a
        // missing name falls back to the id. A reply without data iterates as a missing node,
        // giving an empty list.
        for (JsonNode model : openRouter.send(request).path("data")) {
            String id = model.path("id").asText("");
            if (!id.isBlank()) {
                options.add(new RegexAiModelOption(id, model.path("name").asText(id)));
            }
        }
        return options;
    }

    /**
     * Sends the sample names to the provider and checks the answer against them. A reply that is
     * not a JSON object gives a suggestion without values whose message says so.
     */
    public RegexAiSuggestion getRegexSuggestion(List<String> channelNames, RegexAiProviderConfig config)
            throws IOException, InterruptedException {
        requireConfigured(config);
        // Null and blank names are dropped and the rest trimmed; for example [" A v B ", "", null]
        // becomes ["A v B"].
        List<String> samples = channelNames == null ? List.of()
                : channelNames.stream().filter(name -> name != null && !name.isBlank()).map(String::trim).toList();
        // An empty sample list is refused with IllegalArgumentException before the provider is
        // contacted.
        if (samples.isEmpty()) {
            throw new IllegalArgumentException("No channel names to send");
        }
        // A config built elsewhere may still carry a blank model, so the default is applied here
        // as well.
        String model = config.model() == null || config.model().isBlank()
                ? defaultModel(config.providerType()) : config.model();
        String prompt = buildPrompt(samples);
        // Both paths return the raw answer text; only where it comes from differs.
        String answer = config.providerType() == RegexAiProviderType.GEMINI
                ? IPTVBoss.getGeminiService().generateContent(config.apiKey(), model, SYSTEM_INSTRUCTION, prompt, true)
                : openRouterCompletion(config.apiKey(), model, prompt);
        // The cleaned samples, not the caller's list, are handed on with the answer.
        return parseSuggestion(answer, samples);
    }

    static String buildPrompt(List<String> samples) {
        // The names go through a Jackson array node, so its text form is valid JSON with quotes
        // and backslashes in names escaped.
        ArrayNode names = MAPPER.createArrayNode();
        samples.forEach(names::add);
        return "Suggest the AED settings for these channel names.\n" + SAMPLES_HEADER + "\n" + names;
    }

    /**
     * Reads the first JSON object in the answer, also when the model wrapped it in a code fence.
     * A format value given as an array is joined with ';'.
     */
    static RegexAiSuggestion parseSuggestion(String answer, List<String> samples) {
        EnumMap<RegexAiField, String> values = new EnumMap<>(RegexAiField.class);
        List<String> messages = new ArrayList<>();
        JsonNode root = null;
        if (answer != null) {
            // Taking the first '{' and the last '}' cuts away a code fence or prose around the
            // object; a reply of ```json {"a":1} ``` yields {"a":1}.
            int start = answer.indexOf('{');
            int end = answer.lastIndexOf('}');
            if (start >= 0 && end > start) {
                try {
                    root = MAPPER.readTree(answer.substring(start, end + 1));
                } catch (IOException ignored) {
                    root = null;
                }
            }
        }
        // Also reached when the answer is null, has no braces, or parses to something other than
        // an object; the raw answer is still kept in the suggestion.
        if (root == null || !root.isObject()) {
            messages.add("The AI response was not a JSON object.");
            return new RegexAiSuggestion(values, samples, messages, answer);
        }
        // Fields are read in enum order; a missing key or a JSON null leaves the field out of the
        // map rather than storing an empty value.
        for (RegexAiField field : RegexAiField.values()) {
            JsonNode value = root.get(field.getResponseKey());
            if (value == null || value.isNull()) {
                continue;
            }
            // An array such as ["dd/MM","MM-dd"] becomes "dd/MM;MM-dd", the same ';' form the
            // instruction asks for; other values, numbers included, are stored as their text.
            if (value.isArray()) {
                StringJoiner joined = new StringJoiner(";");
                value.forEach(item -> joined.add(item.asText()));
                values.put(field, joined.toString());
            } else {
                values.put(field, value.asText());
            }
        }
        return new RegexAiSuggestion(values, samples, messages, answer);
    }

    private String openRouterCompletion(String apiKey, String model, String prompt) throws IOException, InterruptedException {
        ObjectNode body = MAPPER.createObjectNode();
        // Temperature 0 asks for the least varied output and response_format asks for a JSON
        // object; parseSuggestion still copes with text around the object.
        body.put("model", model);
        body.put("temperature", 0);
        body.putObject("response_format").put("type", "json_object");
        ArrayNode messages = body.putArray("messages");
        // The system instruction goes first, then the user prompt with the samples.
        messages.addObject().put("role", "system").put("content", SYSTEM_INSTRUCTION);
        messages.addObject().put("role", "user").put("content", prompt);
        HttpRequest request = HttpRequest.newBuilder(openRouter.uri("/v1/chat/completions"))
                .timeout(TIMEOUT)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + apiKey)
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body), StandardCharsets.UTF_8))
                .build();
        // The text is read from the first choice's message content; any missing step gives ""
        // through path, which is turned into an IOException below.
        String content = openRouter.send(request).path("choices").path(0).path("message").path("content").asText("");
        if (content.isBlank()) {
            throw new IOException("OpenRouter returned no text");
        }
        return content;
    }

    private static void requireConfigured(RegexAiProviderConfig config) {
        if (config == null || !config.isConfigured()) {
            throw new IllegalStateException("The AI provider API key is not configured");
        }
    }

    /**
     * Null and GEMINI both map to the Gemini default.
     */
    private static String defaultModel(RegexAiProviderType type) {
        return type == RegexAiProviderType.OPENROUTER ? DEFAULT_OPENROUTER_MODEL : DEFAULT_GEMINI_MODEL;
    }
}
