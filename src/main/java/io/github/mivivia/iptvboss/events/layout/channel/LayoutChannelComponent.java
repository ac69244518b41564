package io.github.mivivia.iptvboss.events.layout.channel;

/**
 * Keys of a channel modify event's change map; each one picks what componentChange sets on the
 * layout channel or its source channel.
 */
public enum LayoutChannelComponent {
    NAME, NUMBER, TVGID, EPGSOURCE, TVGLOGO, GROUP, ORDER, ENABLED, IGNORENAMECHANGES, STALEEVENTNAME,
    AUTOUPDATELOGOS, AUTOUPDATELOGOSOURCE, MAGICMAPPED, IGNORECUSTOMPRESENTATION, NAMEMODE, STREAMPRIORITY
}
