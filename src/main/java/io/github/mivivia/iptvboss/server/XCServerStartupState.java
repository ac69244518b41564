package io.github.mivivia.iptvboss.server;

/**
 * What the XC Server can serve right after start. BOOTSTRAP_REQUIRED means no usable database was
 * published to the server yet, so players are refused until a paired desktop uploads one.
 */
public enum XCServerStartupState {
    READY,
    BOOTSTRAP_REQUIRED
}
