package io.github.mivivia.iptvboss.services;

/**
 * How a sports match lookup treats the persisted match cache (an event already matched for the
 * same lookup name and matching config).
 */
public enum SportsMatchCachePolicy {
    /**
     * The cached event is offered first. If it does not match the channel, the lookup runs once
     * more against the current candidate window.
     */
    RECOVER_REJECTED,
    /**
     * The persisted cache is skipped and candidates come from the candidate window alone.
     */
    BYPASS
}
