package io.github.mivivia.iptvboss.utils.backup;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Semaphore;

/**
 * Ownership of database restore work in one backups folder, held by at most one thread of one
 * process at a time. Inside the process a semaphore guards it (so a lock taken on one thread may
 * be released on another); between processes an OS file lock on "restore.lock" in that folder
 * does. Closing releases both, and a second close does nothing.
 */
public final class RestoreOperationLock implements AutoCloseable {

	private static final String LOCK_FILENAME = "restore.lock";
	private static final Semaphore IN_PROCESS = new Semaphore(1);

	private final FileChannel channel;
	private final FileLock fileLock;
	private boolean closed;

	private RestoreOperationLock(FileChannel channel, FileLock fileLock) {
		this.channel = channel;
		this.fileLock = fileLock;
	}

	/**
	 * With wait set, blocks until the lock is free. Without it, returns null at once when another
	 * thread or process owns the lock.
	 */
	public static RestoreOperationLock acquire(Path directory, boolean wait) throws IOException {
		if (wait) {
			IN_PROCESS.acquireUninterruptibly();
		} else if (!IN_PROCESS.tryAcquire()) {
			return null;
		}
		FileChannel channel = null;
		try {
			Files.createDirectories(directory);
			channel = FileChannel.open(directory.resolve(LOCK_FILENAME), StandardOpenOption.CREATE,
					StandardOpenOption.WRITE);
			FileLock fileLock = wait ? channel.lock() : channel.tryLock();
			if (fileLock == null) {
				channel.close();
				IN_PROCESS.release();
				return null;
			}
			return new RestoreOperationLock(channel, fileLock);
		} catch (IOException | RuntimeException e) {
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException ignored) {
				}
			}
			IN_PROCESS.release();
			throw e;
		}
	}

	@Override
	public synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		try {
			fileLock.release();
		} catch (IOException ignored) {
			// Closing the channel below releases the lock as well.
		}
		try {
			channel.close();
		} catch (IOException ignored) {
		} finally {
			IN_PROCESS.release();
		}
	}
}
