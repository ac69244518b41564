package io.github.mivivia.iptvboss.services.regexai;

/**
 * Provider, API key and model for one AI request.
 */
public record RegexAiProviderConfig(RegexAiProviderType providerType, String apiKey, String model) {

    /**
     * A request needs a provider and a non-blank API key; a blank model takes the provider's
     * default model.
     */
    public boolean isConfigured() {
        return providerType != null && apiKey != null && !apiKey.isBlank();
    }
}
