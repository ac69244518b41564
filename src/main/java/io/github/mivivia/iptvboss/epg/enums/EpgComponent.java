package io.github.mivivia.iptvboss.epg.enums;

/**
 * A programme element that an EPG section is built from. Stored by constant name, several joined
 * by ':'.
 */
public enum EpgComponent {
    TITLE,
    DESCRIPTION
}
