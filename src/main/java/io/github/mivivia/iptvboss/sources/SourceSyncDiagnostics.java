package io.github.mivivia.iptvboss.sources;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Records which step of a source-channel write each thread is in, so a sync that stalls can be
 * traced to the step it stopped at. Recording is a map put per step; nothing is logged.
 */
public final class SourceSyncDiagnostics {

	public enum Phase {
		DB_LOCK, DB_PREPARE, DB_CONNECTION, DB_BIND, DB_SOURCE_LOOKUP, DB_AED_CHECK, DB_AED_DELETE, DB_EXECUTE, DB_COMMIT, SOURCE_UPDATE
	}

	private static final ConcurrentHashMap<Thread, Phase> PHASES = new ConcurrentHashMap<>();

	private SourceSyncDiagnostics() {
	}

	/**
	 * Marks the calling thread as having entered the given step; a null phase is ignored.
	 */
	public static void phase(Phase phase) {
		if (phase != null) {
			PHASES.keySet().removeIf(t -> !t.isAlive());
			PHASES.put(Thread.currentThread(), phase);
		}
	}
}
