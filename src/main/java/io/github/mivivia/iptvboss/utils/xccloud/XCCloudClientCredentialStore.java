package io.github.mivivia.iptvboss.utils.xccloud;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

/**
 * Keeps this installation's XC Server pairing as JSON in "xc-cloud-client.json" of the main
 * folder. A save replaces the whole file at once (written beside it, then moved over it), so a
 * crash leaves either the old or the new credential.
 */
final class XCCloudClientCredentialStore {

	private static final String FILENAME = "xc-cloud-client.json";
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	Path path() {
		return Path.of(IPTVBoss.getMainFolder(), FILENAME);
	}

	/**
	 * Empty when the installation is not paired. A file that cannot be read is an error, not an
	 * unpaired installation.
	 */
	synchronized Optional<XCCloudClientCredential> load() {
		Path file = path();
		if (!Files.exists(file)) {
			return Optional.empty();
		}
		try {
			return Optional.ofNullable(MAPPER.readValue(file.toFile(), XCCloudClientCredential.class));
		} catch (IOException e) {
			throw new IllegalStateException("Could not read the XC Server pairing.", e);
		}
	}

	synchronized void save(XCCloudClientCredential credential) {
		Path file = path();
		Path staged = file.resolveSibling(FILENAME + ".tmp");
		try {
			Files.createDirectories(file.getParent());
			MAPPER.writerWithDefaultPrettyPrinter().writeValue(staged.toFile(), credential);
			try {
				Files.move(staged, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(staged, file, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Could not save the XC Server pairing.", e);
		}
	}

	synchronized void delete() {
		try {
			Files.deleteIfExists(path());
		} catch (IOException e) {
			throw new IllegalStateException("Could not remove the XC Server pairing.", e);
		}
	}
}
