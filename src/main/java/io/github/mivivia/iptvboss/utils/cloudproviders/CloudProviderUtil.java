/*
 * Abstract base for cloud storage providers. Subclasses supply token acquisition through a web
 * view pane, plus upload, lock-file upload, listing, download, deletion and content hashing.
 * Published upload and publication identity fall back to failure unless a subclass overrides them.
 */
package io.github.mivivia.iptvboss.utils.cloudproviders;

import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;

import java.io.File;

import javafx.scene.layout.StackPane;

public abstract class CloudProviderUtil {
	public abstract void getToken(String clientID, String clientSec, StackPane webViewPane);
	public abstract void uploadFile(File openFile, String transferId, String path, Layout layout, User user, String contentHash);
	/**
	 * By default reports failure with an empty URL and uploaded false, so providers without player
	 * publication need not override it.
	 */
	public CloudUploadResult uploadPublishedFile(File openFile, String transferId, String path, Layout layout,
			User user, String contentHash) {
		return CloudUploadResult.failed();
	}
	public String publicationIdentity() throws Exception {
		throw new UnsupportedOperationException("Provider does not support player publication");
	}
	public abstract boolean uploadLockFile(File openFile, String path, String transferId);
	public abstract CloudListResult listFiles(String path);
	public abstract CloudDownloadResult downloadFile(String path, String id);
	public abstract void deleteFile(String path);
	public abstract String getContentHash(String ressource);
	
}
