package io.github.mivivia.iptvboss.services.regexai;

/**
 * One model a provider offers: its id as sent in requests and a name for display.
 */
public record RegexAiModelOption(String id, String displayName) {

    /**
     * A model typed in by the user: the id doubles as its display name.
     */
    public RegexAiModelOption(String id) {
        this(id == null ? "" : id.trim(), id == null ? "" : id.trim());
    }

    /**
     * "Gemini 2.5 Flash (gemini-2.5-flash)", or the id alone when the name is blank or the same.
     */
    @Override
    public String toString() {
        if (displayName == null || displayName.isBlank() || displayName.equals(id)) {
            return id;
        }
        return displayName + " (" + id + ")";
    }
}
