/*
 * Builds the name shown for a layout channel from its naming mode, its source channel and that
 * channel's source. resolve gives the full output name, resolveBase the name without a source
 * prefix, and resolveActivityName adds a given source's prefix to the base name.
 */
package io.github.mivivia.iptvboss.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;

public final class LayoutChannelNameResolver {
    private LayoutChannelNameResolver() {
    }

    public static String resolve(LayoutChannel layoutChannel, Channel channel) {
        return resolve(layoutChannel, channel, null);
    }

    public static String resolve(LayoutChannel layoutChannel, Channel channel, AedResolutionContext context) {
        if (layoutChannel == null || channel == null) {
            return "";
        }
        // Universal mode returns the channel's output name as is; the source prefix is applied
        // only in the other modes.
        if (layoutChannel.getNameMode() == LayoutChannelNameMode.NAMED_UNIVERSAL) {
            return channel.getOutputChannelName(context);
        }
        String name = layoutChannel.getNameMode() == LayoutChannelNameMode.NAMED_PROVIDER
                ? channel.getOrginalChannelName()
                : layoutChannel.getCustomName();
        // A blank provider or custom name falls back to the channel's plain name.
        if (name == null || name.isBlank()) {
            name = channel.getChannelname();
        }
        return applySourcePrefix(name, channel.getSourceId());
    }

    public static String resolveBase(LayoutChannel layoutChannel, Channel channel) {
        if (layoutChannel == null || channel == null) {
            return "";
        }
        if (layoutChannel.getNameMode() == LayoutChannelNameMode.NAMED_PROVIDER) {
            return nonBlankOrFallback(channel.getOrginalChannelName(), channel.getChannelname());
        }
        if (layoutChannel.getNameMode() == LayoutChannelNameMode.NAMED_CUSTOM) {
            return nonBlankOrFallback(layoutChannel.getCustomName(), channel.getChannelname());
        }
        // Universal and any other remaining mode return the plain channel name.
        return channel.getChannelname();
    }

    public static String resolveActivityName(LayoutChannel layoutChannel, Channel channel, Source source) {
        String name = resolveBase(layoutChannel, channel);
        // A blank base name gives "" without any prefix.
        return name == null || name.isBlank() ? "" : applySourcePrefix(name, source);
    }

    private static String nonBlankOrFallback(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private static String applySourcePrefix(String name, int sourceId) {
        // With no source manager or an unknown id, the name is returned unchanged.
        return applySourcePrefix(name, IPTVBoss.getSourceManager() == null
                ? null
                : IPTVBoss.getSourceManager().getSource(sourceId));
    }

    private static String applySourcePrefix(String name, Source source) {
        if (source == null || source.getPrefix() == null || source.getPrefix().isEmpty()) {
            return name;
        }
        // With prefix "UK " and name "BBC", prefix use gives "UK BBC" and suffix use gives "BBCUK
        // ".
        return source.isUseAsPrefix() ? source.getPrefix() + name : name + source.getPrefix();
    }
}
