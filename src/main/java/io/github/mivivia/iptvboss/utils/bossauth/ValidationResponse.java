package io.github.mivivia.iptvboss.utils.bossauth;

/**
 * The licence server's answer to a validation or activation: whether the licence holds, and the
 * validation token to present on the next validation.
 */
public record ValidationResponse(boolean valid, String token) {
}
