package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Channel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Numbers the channels of a custom sports group and gives them the group's names and logos: the
 * name prefix plus the number ("Sports 01"), and a logo from the group's logo template or logo
 * set. A channel showing an active AED event keeps the event's name and logo unless the group
 * overrides them.
 */
public final class CustomSportsPresentationResolver {

    private CustomSportsPresentationResolver() {
    }

    public record Presentation(String channelName, String logo) {
    }

    /**
     * Replaces {num} with the number padded with zeros to the given digits: "{num}" with 7 and 2
     * gives "07". A blank template gives "".
     */
    public static String renderTemplate(String template, int number, int padding) {
        if (template == null || template.isBlank()) {
            return "";
        }
        return template.trim().replace("{num}", pad(number, padding));
    }

    static String pad(int number, int padding) {
        String digits = String.valueOf(Math.max(0, number));
        int width = Math.max(0, padding);
        return digits.length() >= width ? digits : "0".repeat(width - digits.length()) + digits;
    }

    /**
     * The presentation of every numbered channel, in the given order, which is the order numbers
     * are given out. Disabled channels and channels without a source channel get none; with
     * "exclude linear channels" only channels on the dummy EPG source (AED channels) are
     * numbered. A group that is not a custom sports group, or sets no prefix, template or logo
     * set, gives an empty map.
     */
    public static Map<LayoutChannel, Presentation> resolveAll(LayoutGroup group, List<LayoutChannel> channels,
                                                              Map<LayoutChannel, Channel> resolvedChannels,
                                                              AedResolutionContext context) {
        Map<LayoutChannel, Presentation> presentations = new LinkedHashMap<>();
        if (group == null || !group.isCustomSportsGroup() || channels == null || resolvedChannels == null) {
            return presentations;
        }
        String prefix = group.getSportsNamePrefix() == null ? "" : group.getSportsNamePrefix().trim();
        String template = group.getSportsLogoTemplate() == null ? "" : group.getSportsLogoTemplate().trim();
        CustomSportsLogoCatalog.LogoSet logoSet = CustomSportsLogoCatalog.find(group.getSportsLogoSet());
        if (prefix.isEmpty() && template.isEmpty() && logoSet == null) {
            return presentations;
        }
        int padding = group.getSportsNamePadding();
        int number = 0;
        for (LayoutChannel layoutChannel : channels) {
            Channel channel = layoutChannel == null ? null : resolvedChannels.get(layoutChannel);
            if (channel == null || !layoutChannel.isEnabled()) {
                continue;
            }
            boolean aedChannel = channel.getEpgSourceId() == -100 && channel.getTvgid() != null;
            if (group.isExcludeLinearChannels() && !aedChannel) {
                continue;
            }
            number++;
            AedStateResolver.ResolvedAedState state = null;
            if (aedChannel && context != null && context.isAvailable()) {
                EpgAdvancedDummyChannel aed = context.aed(channel.getTvgid());
                state = aed == null ? null : AedStateResolver.resolve(context, channel, aed, group);
            }
            boolean activeEvent = state != null && state.active();
            String baseName = activeEvent && hasText(state.channelName()) ? state.channelName() : channel.getChannelname();
            String baseLogo = activeEvent && hasText(state.logo()) ? state.logo() : channel.getTvglogo();
            String name = prefix.isEmpty() || activeEvent && !group.isOverrideAedName()
                    ? baseName : prefix + " " + pad(number, padding);
            String numberedLogo = !template.isEmpty() ? renderTemplate(template, number, padding)
                    : logoSet == null ? "" : logoSet.render(number, padding);
            String logo = numberedLogo.isEmpty() || activeEvent && !group.isOverrideAedLogo() ? baseLogo : numberedLogo;
            presentations.put(layoutChannel, new Presentation(name, logo));
        }
        return presentations;
    }

    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }
}
