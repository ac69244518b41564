package io.github.mivivia.iptvboss.epg.enums;

/**
 * The parts of an output programme that a list of EPG components is configured for.
 */
public enum EpgSections {
    TITLE,
    DESCRIPTION,
    TO_REMOVE
}
