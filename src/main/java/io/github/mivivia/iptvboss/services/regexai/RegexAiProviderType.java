/*
 * Names the AI providers that can suggest AED regexes; each carries a display label, which
 * toString also returns so pickers show that label.
 */
package io.github.mivivia.iptvboss.services.regexai;

/**
 * The AI services that can suggest AED regexes.
 */
public enum RegexAiProviderType {
    GEMINI("Gemini"),
    OPENROUTER("OpenRouter");

    private final String displayName;

    RegexAiProviderType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
