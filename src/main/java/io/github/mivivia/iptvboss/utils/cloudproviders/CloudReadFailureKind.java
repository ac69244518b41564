package io.github.mivivia.iptvboss.utils.cloudproviders;

/**
 * Why a cloud read failed: the file or folder is missing, the provider rejected the credentials,
 * the provider is not set up correctly, the transfer failed, or the cause is not known.
 */
public enum CloudReadFailureKind {
	NOT_FOUND,
	AUTHENTICATION,
	CONFIGURATION,
	IO,
	UNKNOWN
}
