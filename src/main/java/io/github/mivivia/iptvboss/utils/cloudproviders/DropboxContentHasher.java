package io.github.mivivia.iptvboss.utils.cloudproviders;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Dropbox's content hash as a MessageDigest. Dropbox splits a file into blocks of 4 MiB, takes
 * the SHA-256 of each block, and the content hash is the SHA-256 of those block hashes put one
 * after another. An empty file hashes to the SHA-256 of nothing.
 */
final class DropboxContentHasher extends MessageDigest {

	private static final int BLOCK_SIZE = 4 * 1024 * 1024;

	private final MessageDigest overall = sha256();
	private final MessageDigest block = sha256();
	private int blockPosition;

	DropboxContentHasher() {
		super("Dropbox-Content-Hash");
	}

	private static MessageDigest sha256() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is not available.", e);
		}
	}

	@Override
	protected int engineGetDigestLength() {
		return 32;
	}

	@Override
	protected void engineUpdate(byte input) {
		finishBlockIfFull();
		block.update(input);
		blockPosition++;
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int length) {
		int end = offset + length;
		while (offset < end) {
			finishBlockIfFull();
			int part = Math.min(end - offset, BLOCK_SIZE - blockPosition);
			block.update(input, offset, part);
			blockPosition += part;
			offset += part;
		}
	}

	private void finishBlockIfFull() {
		if (blockPosition == BLOCK_SIZE) {
			overall.update(block.digest());
			blockPosition = 0;
		}
	}

	@Override
	protected byte[] engineDigest() {
		if (blockPosition > 0) {
			overall.update(block.digest());
			blockPosition = 0;
		}
		return overall.digest();
	}

	@Override
	protected void engineReset() {
		overall.reset();
		block.reset();
		blockPosition = 0;
	}
}
