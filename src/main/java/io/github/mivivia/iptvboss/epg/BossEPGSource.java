package io.github.mivivia.iptvboss.epg;

/**
 * One guide the program maker's service provides: its name, its number (the source id an
 * EpgSourceBoss of this name takes) and its link, in which {token} and {license} stand for the
 * user's tokens.
 */
public record BossEPGSource(String name, int number, String link) {
}
