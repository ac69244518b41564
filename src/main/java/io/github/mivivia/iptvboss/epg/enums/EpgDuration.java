package io.github.mivivia.iptvboss.epg.enums;

/**
 * Length of a generated guide entry. Stored by constant name.
 */
public enum EpgDuration {
    MIN30,
    MIN60,
    MIN120,
    MIN180,
    MIN240,
    MIN360
}
