package io.github.mivivia.iptvboss.services.regexai;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.services.AEDChannelUpdater;
import io.github.mivivia.iptvboss.sources.Channel;

/**
 * The channel names the AI regex tools send and show.
 */
public final class RegexAiChannelNameResolver {

    private RegexAiChannelNameResolver() {
    }

    /**
     * The provider's name for the channel, trimmed: the original name, or the current name when
     * there is no original one. "" when the channel has neither.
     */
    public static String getOriginalChannelName(Channel channel) {
        if (channel == null) {
            return "";
        }
        String name = channel.getOrginalChannelName();
        if (name == null || name.isBlank()) {
            name = channel.getChannelname();
        }
        return name == null ? "" : name.trim();
    }

    /**
     * The name an AED would read for event details, which is what the AI is asked about: the
     * custom sports TXT name of the channel when its source has one, else the stored lookup name
     * of a channel that uses one, else the original name.
     */
    public static String getRequestChannelName(Channel channel) {
        if (channel == null) {
            return "";
        }
        String txtName = IPTVBoss.getSourceManager() == null ? null
                : AEDChannelUpdater.resolveCustomSportsLookupName(channel);
        if (txtName != null && !txtName.isBlank()) {
            return txtName.trim();
        }
        if (channel.isUseAedLookupChannelName() && channel.getAedLookupChannelName() != null
                && !channel.getAedLookupChannelName().isBlank()) {
            return channel.getAedLookupChannelName().trim();
        }
        return getOriginalChannelName(channel);
    }

    /**
     * "original -> request name" when the request name differs (ignoring case), else
     * "original | current name" when the current name differs, else the original name.
     */
    public static String getChannelLabel(Channel channel) {
        if (channel == null) {
            return "";
        }
        String originalName = getOriginalChannelName(channel);
        String requestName = getRequestChannelName(channel);
        if (!requestName.isEmpty() && !requestName.equalsIgnoreCase(originalName)) {
            return originalName + " -> " + requestName;
        }
        String currentName = channel.getChannelname() == null ? "" : channel.getChannelname().trim();
        if (!currentName.isEmpty() && !currentName.equalsIgnoreCase(originalName)) {
            return originalName + " | " + currentName;
        }
        return originalName;
    }
}
