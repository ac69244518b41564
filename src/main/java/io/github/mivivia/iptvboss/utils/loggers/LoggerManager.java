package io.github.mivivia.iptvboss.utils.loggers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds one Logger per name, so every caller that asks for "IPTVBoss" writes to the same dated
 * file. The log level is shared by all loggers.
 */
public class LoggerManager {

    private static final LoggerManager instance = new LoggerManager();
    private static volatile LogLevel logLevel = LogLevel.INFO;

    private final Map<String, Logger> loggers = new LinkedHashMap<>();

    private LoggerManager() {
    }

    public static LoggerManager getInstance() {
        return instance;
    }

    /**
     * A logger is created on first request and kept until closeAll.
     */
    public synchronized Logger getLogger(String name) {
        return loggers.computeIfAbsent(name, Logger::new);
    }

    /**
     * Closes every open log file. A logger asked for later opens its file again on its next
     * write.
     */
    public synchronized void closeAll() {
        for (Logger logger : new ArrayList<>(loggers.values())) {
            logger.close();
        }
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level == null ? LogLevel.INFO : level;
    }

    public static LogLevel getLogLevel() {
        return logLevel;
    }
}
