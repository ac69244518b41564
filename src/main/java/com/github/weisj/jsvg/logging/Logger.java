/*
 * Logging contract with four severity levels; the message may be null, the throwable is required,
 * and a supplier form builds the message only when asked.
 */
package com.github.weisj.jsvg.logging;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Logger {

    enum Level {
        DEBUG, INFO, WARNING, ERROR
    }

    void log(Level level, @Nullable String msg);

    void log(Level level, @Nullable String msg, @NotNull Throwable thrown);

    void log(Level level, @NotNull Supplier<String> messageSupplier);
}
