/*
 * Talks to Dropbox for the app's cloud features: it uploads files, publishes shared download
 * links, lists folders, downloads files, reads content hashes, deletes files, and runs the OAuth
 * setup that stores a token. Each remote operation gets a client from getAuthorizedClient, which
 * loads and caches a DbxCredential from the configured cloud token (or dbcredential.json) and
 * refreshes it when it is about to expire. A finally block then calls persistCredentialIfChanged,
 * so a refreshed credential is written back to the config. A token must first be saved through
 * getToken and saveAuthorization, or be present in the file, before any operation can succeed.
 * After an upload, the shared link is stored on the matching layout, user or config entry.
 */
package io.github.mivivia.iptvboss.utils.cloudproviders;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxPKCEWebAuth;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuth;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.TokenAccessType;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxOAuthException;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.DbxUserListFolderBuilder;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionAppendErrorException;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.sharing.ListSharedLinksResult;
import com.dropbox.core.v2.sharing.RequestedVisibility;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;
import com.dropbox.core.v2.sharing.SharedLinkSettings;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.TinyUrlApi;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Window;

/**
 * Dropbox implementation of the CloudProviderUtil operations; one instance holds its own cached
 * credential and request config, guarded by its synchronized credential methods.
 */
public class DropboxUtil extends CloudProviderUtil {

    /**
     * Built lazily by getRequestConfig and reused for every client and token refresh.
     */
    private DbxRequestConfig sDbxRequestConfig;
    /**
     * Credential cached by loadCredentialIfNeeded; refresh mutates it in place, which
     * persistCredentialIfChanged detects by re-serializing it.
     */
    private DbxCredential credential;
    /**
     * JSON form of the credential as last loaded or persisted; compared with the config token to
     * decide whether the cache is stale.
     */
    private String serializedCredential;
    /**
     * File name shown in progress messages by printProgress; set at the start of each published
     * upload.
     */
    private String currentFilename;

    @Override
    public boolean uploadLockFile(File localFile, String path, String uploadName) {
        // Start time for the elapsed milliseconds written to the log on success and on failure.
        long startedAt = System.currentTimeMillis();
        // Drops one trailing slash so the join never doubles it, e.g. "/iptv/" with "app.lock" and
        // "/iptv" with "app.lock" both give "/iptv/app.lock".
        String normalizedPath = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        String dropboxPath = normalizedPath + "/" + uploadName;
        try {
            DbxClientV2 client = getAuthorizedClient();
            try (InputStream in = new FileInputStream(localFile)) {
                // A single-request overwrite with no hash check, progress or shared link; the
                // remote modified time is set to the local file's.
                client.files().uploadBuilder(dropboxPath)
                        .withMode(WriteMode.OVERWRITE)
                        .withClientModified(new Date(localFile.lastModified()))
                        .uploadAndFinish(in);
            }
            logLockUpload("Uploaded shared cloud lock to Dropbox in " + (System.currentTimeMillis() - startedAt)
                    + " ms: " + dropboxPath);
            return true;
        } catch (Exception e) {
            // Failures are only logged and reported as false, not sent to the error handler, so
            // the caller decides what a missing lock means.
            logLockUpload("Failed to upload shared cloud lock to Dropbox after "
                    + (System.currentTimeMillis() - startedAt) + " ms: " + dropboxPath);
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
            return false;
        } finally {
            // Runs on both success and failure so a token refreshed during the call is not lost.
            persistCredentialIfChanged();
        }
    }

    private void logLockUpload(String message) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }

    @Override
    public void uploadFile(File localFile, String path, String uploadName, Layout layout, User user, String cloudHash) {
        // Same work as uploadPublishedFile, but the result is discarded.
        uploadPublishedFile(localFile, path, uploadName, layout, user, cloudHash);
    }

    @Override
    public CloudUploadResult uploadPublishedFile(File localFile, String path, String uploadName, Layout layout, User user, String cloudHash) {
        // Starts as a failure; every early return below hands back this value, so only reaching
        // the shared-link step can replace it.
        CloudUploadResult publication = CloudUploadResult.failed();
        currentFilename = uploadName;
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // path has had at most one trailing slash removed, so "/epg/" and "guide.xml" give
        // "/epg/guide.xml".
        String dropboxPath = path + "/" + uploadName;
        try {
            DbxClientV2 client = getAuthorizedClient();
            boolean uploadSent;
            // A null hash is treated as "not on Dropbox"; getContentHash also returns null on any
            // lookup failure, so such failures lead to a full upload.
            if (cloudHash == null) {
                IPTVBoss.getMainLogger().write("File does not exist on Dropbox. Uploading: " + uploadName, LogLevel.INFO);
                uploadSent = true;
            } else if (fileHasChanged(localFile, cloudHash)) {
                IPTVBoss.getMainLogger().write("File has changed. Uploading to Dropbox: " + uploadName, LogLevel.INFO);
                uploadSent = true;
            } else {
                IPTVBoss.getMainLogger().write("File has not changed. Skipping upload: " + uploadName, LogLevel.INFO);
                uploadSent = false;
            }

            if (uploadSent) {
                // Files under 150 MB go up in one request; larger ones use the chunked session
                // below.
                if (Utils.getFileSizeMegaBytes(localFile) < 150) {
                    try (InputStream in = new FileInputStream(localFile)) {
                        // Reports bytes sent in this one request against the whole file length.
                        IOUtil.ProgressListener progressListener = l -> printProgress(l, localFile.length());
                        client.files().uploadBuilder(dropboxPath).withMode(WriteMode.OVERWRITE).withClientModified(new Date(localFile.lastModified())).uploadAndFinish(in, progressListener);
                    } catch (DbxException ex) {
                        IPTVBoss.getErrorHandler().handleError( "Dropbox Error", "Error uploading to Dropbox: ", ex);
                        return publication;
                    } catch (IOException ex) {
                        IPTVBoss.getErrorHandler().handleError( "Dropbox Error", "Error reading from file \"" + localFile + "\": ", ex);
                        return publication;
                    }
                } else {
                    // max size loop to allow for failures and timeouts;
                    long size = localFile.length();
                    long uploaded = 0L;
                    DbxException thrown = null;
                    boolean completed = false;
                    // The listener is shared by every chunk request, so it keeps a running base of
                    // completed chunks and adds the bytes reported by the current request.
                    IOUtil.ProgressListener progressListener = new IOUtil.ProgressListener() {
                        long uploadedBytes = 0;
                        @Override
                        public void onProgress(long l) {
                            printProgress(l + uploadedBytes, size);
                            // Only a report equal to a full chunk advances the base; the final
                            // short chunk never does, since nothing follows it.
                            if (l == CHUNKED_UPLOAD_CHUNK_SIZE) {
                                uploadedBytes += CHUNKED_UPLOAD_CHUNK_SIZE;
                            }
                        }
                    };

                    // Chunked uploads
                    String sessionId = null;
                    // Up to CHUNKED_UPLOAD_MAX_ATTEMPTS passes; continue starts another pass and
                    // break ends the loop after a successful finish.
                    for (int i = 0; i < CHUNKED_UPLOAD_MAX_ATTEMPTS; ++i) {
                        if (i > 0) {
                            System.out.printf("Retrying chunked upload (%d / %d attempts)\n",
                                    i + 1, CHUNKED_UPLOAD_MAX_ATTEMPTS);
                        }

                        // Each pass reopens the file and skips to the bytes already accepted, so a
                        // retry resumes from uploaded rather than from the start.
                        try (InputStream in = new FileInputStream(localFile)) {
                            // Seek to the correct offset in the input file
                            in.skip(uploaded);

                            // The session is started only once; later passes reuse sessionId and
                            // go straight to appending from the current offset.
                            if (sessionId == null) {
                                sessionId = client.files().uploadSessionStart()
                                        .uploadAndFinish(in, CHUNKED_UPLOAD_CHUNK_SIZE, progressListener)
                                        .getSessionId();
                                uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
                                printProgress(uploaded, size);
                            }

                            // The cursor tells Dropbox which session and byte offset the next
                            // append starts at; it is rebuilt after each chunk.
                            UploadSessionCursor cursor = new UploadSessionCursor(sessionId, uploaded);

                            // Upload chunks until we have less than a chunk left.
                            while ((size - uploaded) > CHUNKED_UPLOAD_CHUNK_SIZE) {
                                client.files().uploadSessionAppendV2(cursor)
                                        .uploadAndFinish(in, CHUNKED_UPLOAD_CHUNK_SIZE, progressListener);
                                uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
                                printProgress(uploaded, size);
                                cursor = new UploadSessionCursor(sessionId, uploaded);
                            }

                            // Finish the upload with the last chunk.
                            long remaining = size - uploaded;
                            CommitInfo commitInfo = CommitInfo.newBuilder(dropboxPath)
                                    .withMode(WriteMode.OVERWRITE)
                                    .withClientModified(new Date(localFile.lastModified()))
                                    .build();
                            FileMetadata metadata = client.files().uploadSessionFinish(cursor, commitInfo)
                                    .uploadAndFinish(in, remaining, progressListener);

                            // Marks success so the check after the loop does not report exhausted
                            // attempts.
                            completed = true;
                        } catch (RetryException ex) {
                            // Remembered so the final error message can show the latest cause if
                            // every attempt fails.
                            thrown = ex;

                            // Waits the server-requested backoff; an interrupt during the wait
                            // abandons the upload and returns the failed result.
                            sleepQuietly(ex.getBackoffMillis());
                            if (Thread.currentThread().isInterrupted()) {
                                return publication;
                            }
                            continue;
                        } catch (NetworkIOException ex) {
                            // Network errors retry at once, from the same offset and without a
                            // pause.
                            thrown = ex;
                            continue;
                        } catch (UploadSessionFinishErrorException ex) {
                            // When the server reports a wrong offset, uploaded takes the server's
                            // correct value and the next pass skips to it; any other finish error
                            // ends the upload.
                            if (ex.errorValue.isLookupFailed() && ex.errorValue.getLookupFailedValue().isIncorrectOffset()) {
                                thrown = ex;
                                uploaded = ex.errorValue
                                        .getLookupFailedValue()
                                        .getIncorrectOffsetValue()
                                        .getCorrectOffset();
                                continue;
                            } else {
                                // some other error occurred -- bail.
                                IPTVBoss.getErrorHandler().handleError( "Dropbox Error", "Error uploading to Dropbox: ", ex);
                                return publication;
                            }
                        } catch (UploadSessionAppendErrorException ex) {
                            // Append offset mismatches are handled the same way as on finish:
                            // resync uploaded to the server's offset and try again.
                            if (ex.errorValue.isIncorrectOffset()) {
                                thrown = ex;
                                uploaded = ex.errorValue.getIncorrectOffsetValue().getCorrectOffset();
                                continue;
                            }
                            IPTVBoss.getErrorHandler().handleError( "Dropbox Error", "Error uploading to Dropbox: ", ex);
                            return publication;
                        } catch (DbxException ex) {
                            IPTVBoss.getErrorHandler().handleError( "Dropbox Error", "Error uploading to Dropbox: ", ex);
                            return publication;
                        } catch (IOException ex) {
                            IPTVBoss.getErrorHandler().handleError( "Dropbox Error", "Error reading from file \"" + localFile + "\": ", ex);
                            return publication;
                        }

                        break;
                    }

                    // Reached with completed false only after all attempts ended in a retryable
                    // error.
                    if (!completed) {
                        IPTVBoss.getErrorHandler().handleError( "Dropbox Error", "Maxed out upload attempts to Dropbox. Most recent error: ", thrown);
                        return publication;
                    }
                }
            }

            // Looks for an existing direct link to this exact path so repeated uploads keep
            // publishing the same URL.
            ListSharedLinksResult result = client.sharing()
                    .listSharedLinksBuilder()
                    .withPath(dropboxPath)
                    .withDirectOnly(true)
                    .start();
            String url;
            // With no link yet, a public one is created; otherwise the first listed link is
            // reused.
            if (result.getLinks().isEmpty()) {
                SharedLinkMetadata slm = client.sharing().createSharedLinkWithSettings(dropboxPath,
                        SharedLinkSettings.newBuilder()
                                .withRequestedVisibility(RequestedVisibility.PUBLIC)
                                .build());
                url = slm.getUrl();
            } else {
                url = result.getLinks().getFirst().getUrl();
            }
            // The link is stored with "dl=0" replaced by "dl=1", e.g. "...?dl=0" becomes
            // "...?dl=1"; uploadSent records whether bytes were sent.
            publication = CloudUploadResult.published(url.replace("dl=0", "dl=1"), uploadSent);
            if (layout != null) {
                // Any path containing ".m3u" counts as the playlist: with no user, the link goes
                // on the layout; with a user, it goes on that user's entry for this layout.
                if (dropboxPath.contains(".m3u")) {
                    if (user == null) {
                        if (publication.success()) {
                            layout.setM3ULink(url.replace("dl=0", "dl=1"));
                            // A short link is requested only when shortening is enabled and either
                            // the file was just sent or no short link is stored yet.
                            if (IPTVBoss.getConfig().getTinyUrlEnabled() && (uploadSent || layout.getTinyURLM3ULink().isBlank())) {
                                layout.setTinyURLM3ULink(TinyUrlApi.shortener(layout.getM3ULink()));
                            }
                        }
                        // The layout is saved even when publication did not succeed, so earlier
                        // edits to it are still written.
                        IPTVBoss.getDatabase().updateLayout(layout);
                    } else {
                        if (publication.success()) {
                            user.setM3uLink(layout, url.replace("dl=0", "dl=1"));
                            if (IPTVBoss.getConfig().getTinyUrlEnabled() && (uploadSent || user.getTinyM3uLink(layout).isBlank())) {
                                user.setTinyM3uLink(layout, TinyUrlApi.shortener(user.getM3uLink(layout)));
                            }
                        }
                        IPTVBoss.getDatabase().updateUser(user);
                    }
                    if (!IPTVBoss.isUsingGUI()) {
                        System.out.println("    " + new TextFormatter().setVariable("provider", "Dropbox").format("cloudProvider.uploadM3u"));
                    }
                } else if (dropboxPath.equalsIgnoreCase(layout.getCloudFolder() + layout.getEpgFileName())) {
                    if (publication.success()) {
                        layout.setEPGLink(url.replace("dl=0", "dl=1"));
                        if (IPTVBoss.getConfig().getTinyUrlEnabled() && (uploadSent || layout.getTinyURLEPGLink().isBlank())) {
                            layout.setTinyURLEPGLink(TinyUrlApi.shortener(layout.getEPGLink()));
                        }
                    }
                    IPTVBoss.getDatabase().updateLayout(layout);
                    if (!IPTVBoss.isUsingGUI()) {
                        System.out.println("    " + new TextFormatter().setVariable("provider", "Dropbox").format("cloudProvider.uploadEpg"));
                    }
                } else if (dropboxPath.equalsIgnoreCase(layout.getCloudFolder() + layout.getEpgFileName() + ".gz")) {
                    if (publication.success()) {
                        layout.setEPGGZLink(url.replace("dl=0", "dl=1"));
                        if (IPTVBoss.getConfig().getTinyUrlEnabled() && (uploadSent || layout.getTinyURLEPGGZLink().isBlank())) {
                            layout.setTinyURLEPGGZLink(TinyUrlApi.shortener(layout.getEPGGZLink()));
                        }
                    }
                    IPTVBoss.getDatabase().updateLayout(layout);
                    if (!IPTVBoss.isUsingGUI()) {
                        System.out.println("    " + new TextFormatter().setVariable("provider", "Dropbox").format("cloudProvider.uploadZippedEpg"));
                    }
                }
            } else {
                // Without a layout, the path is compared with the config's own cloud folder and
                // EPG name, and the links go onto the config instead of into the database.
                if (dropboxPath.equalsIgnoreCase(IPTVBoss.getConfig().getCloudFolder() + IPTVBoss.getConfig().getEpgFileName())) {
                    if (publication.success()) {
                        IPTVBoss.getConfig().setEpgLink(url.replace("dl=0", "dl=1"));
                        if (IPTVBoss.getConfig().getTinyUrlEnabled() && (uploadSent || IPTVBoss.getConfig().getTinyURLEPGLink().isBlank())) {
                            IPTVBoss.getConfig().setTinyURLEPGLink(TinyUrlApi.shortener(IPTVBoss.getConfig().getEpgLink()));
                        }
                    }
                    if (!IPTVBoss.isUsingGUI()) {
                        System.out.println("    " + new TextFormatter().setVariable("provider", "Dropbox").format("cloudProvider.uploadUni"));
                    }
                } else if (dropboxPath.equalsIgnoreCase(IPTVBoss.getConfig().getCloudFolder() + IPTVBoss.getConfig().getEpgFileName() + ".gz")) {
                    if (publication.success()) {
                        IPTVBoss.getConfig().setEpgGZLink(url.replace("dl=0", "dl=1"));
                        if (IPTVBoss.getConfig().getTinyUrlEnabled() && (uploadSent || IPTVBoss.getConfig().getTinyURLEPGGZLink().isBlank())) {
                            IPTVBoss.getConfig().setTinyURLEPGGZLink(TinyUrlApi.shortener(IPTVBoss.getConfig().getEpgGZLink()));
                        }
                    }
                    if (!IPTVBoss.isUsingGUI()) {
                        System.out.println("    " + new TextFormatter().setVariable("provider", "Dropbox").format("cloudProvider.uploadZippedUni"));
                    }
                } else if (dropboxPath.equalsIgnoreCase(IPTVBoss.getConfig().getCloudFolder() + "sync/")) {
                    if (!IPTVBoss.isUsingGUI()) {
                        System.out.println("    " + new TextFormatter().setVariable("provider", "Dropbox").format("cloudProvider.uploadDbBackup"));
                    }
                } else if (dropboxPath.equalsIgnoreCase("/ProgramsDatabase/IPTVBossProgrammes.zip")) {
                    if (url != null) {
                        IPTVBoss.getConfig().setProgramsDatabaseLink(url.replace("dl=0", "dl=1"));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in authorization, link lookup or link creation lands here; publication
            // still holds the failed value unless it was already replaced.
            IPTVBoss.getErrorHandler().handleError( "Dropbox Error", "Error uploading to Dropbox: ", e);
            return publication;
        } finally {
            persistCredentialIfChanged();
        }
        return publication;
    }

    @Override
    public String publicationIdentity() throws Exception {
        try {
            // Identifies the connected account as "dropbox:" followed by its account id; any
            // failure propagates to the caller.
            return "dropbox:" + getAuthorizedClient().users().getCurrentAccount().getAccountId();
        } finally {
            persistCredentialIfChanged();
        }
    }

    /**
     * Compares the local Dropbox-style content hash with the remote one; any hashing error is
     * reported and answered with false.
     */
    public boolean fileHasChanged(File localFile, String dropboxHash) {
        try {
            String localHash = computeDropboxContentHash(localFile);
            if (dropboxHash == null) {
                return true; // No hash exists in Dropbox, so consider it changed.
            }
            return !dropboxHash.equals(localHash);
        } catch (Exception e) {
            IPTVBoss.getErrorHandler().handleError( "Dropbox Error", "Error checking file: ", e);
            return false; // Default to not uploading if there's an error.
        }
    }

    /**
     * Streams the file through DropboxContentHasher in 1024-byte reads and returns the digest as
     * lowercase hex, the form compared with FileMetadata content hashes.
     */
    public static String computeDropboxContentHash(File file) throws IOException {
        MessageDigest hasher = new DropboxContentHasher();
        byte[] buf = new byte[1024];
        try (InputStream in = new FileInputStream(file)) {
            while (true) {
                int n = in.read(buf);
                // read returns -1 at end of stream; a 0-byte read just loops again.
                if (n < 0) break;
                hasher.update(buf, 0, n);
            }
        }
        byte[] rawHash = hasher.digest();
        return hex(rawHash);
    }

    /**
     * 8 << 20 is 8,388,608 bytes per chunk.
     */
    private static final long CHUNKED_UPLOAD_CHUNK_SIZE = 8 << 20; // 8MiB
    private static final int CHUNKED_UPLOAD_MAX_ATTEMPTS = 5;

    /**
     * Sleeps for a backoff without throwing; the caller checks the interrupt flag afterwards to
     * decide whether to stop.
     */
    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            System.err.println("Error uploading to Dropbox: interrupted during backoff.");
            // An interrupt during backoff sets the thread's interrupt flag again so the caller
            // can stop the upload.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Collects the display path of every entry in the folder, following the cursor while Dropbox
     * reports more pages.
     */
    @Override
    public CloudListResult listFiles(String path) {
        ArrayList <String> filesList = new ArrayList<>();

        try {
            DbxClientV2 client = getAuthorizedClient();
            DbxUserListFolderBuilder builder = client.files().listFolderBuilder(path);
            ListFolderResult result = builder.start();
            while (true) {
                for (Metadata metadata : result.getEntries()) {
                    filesList.add(metadata.getPathDisplay());
                }
                // Each page may be partial; listFolderContinue with the previous cursor fetches
                // the next one until getHasMore is false.
                if (!result.getHasMore())
                    break;
                result = client.files().listFolderContinue(result.getCursor());
            }

        } catch (Exception e) {
            CloudReadFailureKind failureKind = classifyReadFailure(e);
            // A missing folder is treated as empty rather than as a failure, and is not logged.
            if (failureKind == CloudReadFailureKind.NOT_FOUND) {
                return CloudListResult.success(new ArrayList<>());
            }
            logDropboxReadFailure("file list", path, e);
            return CloudListResult.failure(failureKind, e.getMessage());
        } finally {
            persistCredentialIfChanged();
        }
        return CloudListResult.success(filesList);
    }

    /**
     * Streams the remote file into outputPath; both the downloader and the output stream are
     * closed by the try block.
     */
    @Override
    public CloudDownloadResult downloadFile(String path, String outputPath) {
        try (
                DbxDownloader<FileMetadata> downloader = getAuthorizedClient().files().download(path);
                FileOutputStream out = new FileOutputStream(outputPath)
        ) {
            downloader.download(out);
            return CloudDownloadResult.ok();
        } catch (Exception e) {
            CloudReadFailureKind failureKind = classifyReadFailure(e);
            // Missing files are expected by callers and returned as NOT_FOUND without being
            // logged.
            if (failureKind != CloudReadFailureKind.NOT_FOUND) {
                logDropboxReadFailure("download", path, e);
            }
            return CloudDownloadResult.failure(failureKind, e.getMessage());
        } finally {
            persistCredentialIfChanged();
        }
    }

    /**
     * Opens a download only to read its metadata; the body is never read and is discarded when the
     * downloader closes.
     */
    @Override
    public String getContentHash(String path) {
        String contentHash = null;
        try (DbxDownloader<FileMetadata> downloader = getAuthorizedClient().files().download(path)) {
            FileMetadata metadata = downloader.getResult();
            contentHash = metadata.getContentHash();
        } catch (Exception e) {
            // Every failure, including a missing file, yields null, which uploadPublishedFile
            // treats as "file not on Dropbox".
            contentHash = null;
        } finally {
            persistCredentialIfChanged();
        }
        return contentHash;
    }

    /**
     * Deleting a path that is already gone is silent; other failures are logged, not thrown.
     */
    @Override
    public void deleteFile(String path) {
        try {
            getAuthorizedClient().files().deleteV2(path);
        } catch (Exception e) {
            if (isDropboxPathNotFound(e)) {
                return;
            }
            IPTVBoss.getMainLogger().write(new TextFormatter().format("errors.dbDeleteError"), LogLevel.INFO);
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        } finally {
            persistCredentialIfChanged();
        }
    }

    /**
     * Percent is the integer part of uploaded over size, e.g. 16 MiB of 20 MiB gives 80; nothing
     * is shown unless a progress wait is active.
     */
    private void printProgress(long uploaded, long size) {
        if (IPTVBoss.getProgressWaitHandler().inProgress()) {
            IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setMessage(new TextFormatter().setVariable("file", this.currentFilename).setVariable("percent", "" + (int) (100.0 * ((double) uploaded / size))).format("cloudProvider.progress"));
        }
    }
    /**
     * Created once per instance with the client identifier "IPTVBoss".
     */
    public DbxRequestConfig getRequestConfig() {
        if (sDbxRequestConfig == null) {
            sDbxRequestConfig = DbxRequestConfig.newBuilder("IPTVBoss").build();
        }

        return sDbxRequestConfig;
    }

    /**
     * Starts a PKCE authorization with the app key only and asks for offline access so a refresh
     * token is returned. The user opens the URL, approves access and pastes the code back.
     */
    @Override
    public void getToken(String appKey, String appSecret, StackPane panel) {
        // The key and secret are placed into JSON so DbxAppInfo.Reader can validate and parse
        // them; malformed input ends in the JsonReadException handler.
        String json = "{\"key\":\"" + appKey + "\",\"secret\":\"" + appSecret + "\"}";

        try {
            DbxAppInfo appInfo = DbxAppInfo.Reader.readFully(json);
            if (appInfo == null) {
                IPTVBoss.getMainLogger().write(new TextFormatter().format("errors.dbAppInfoError"), LogLevel.INFO);
                return;
            }
            DbxRequestConfig requestConfig = new DbxRequestConfig("IPTVBoss");

            // Create a new DbxAppInfo instance without the client secret
            DbxAppInfo appInfoWithoutSecret = new DbxAppInfo(appInfo.getKey());

            // Pass the modified app information to the PKCE constructor
            DbxPKCEWebAuth pkceWebAuth = new DbxPKCEWebAuth(requestConfig, appInfoWithoutSecret);

            DbxWebAuth.Request webAuthRequest = DbxWebAuth.newRequestBuilder()
                .withNoRedirect()
                .withTokenAccessType(TokenAccessType.OFFLINE)
                .build();

            String authorizeUrl = pkceWebAuth.authorize(webAuthRequest);

            if (IPTVBoss.isUsingGUI()) {
                Dialog<String> dialog = new Dialog<>();
                // The dialog is owned by the panel's window when the panel is shown in a scene,
                // otherwise by the application's default owner.
                Window owner = panel != null && panel.getScene() != null ? panel.getScene().getWindow() : IPTVBoss.getDialogOwner();
                IPTVBoss.initDialogOwner(dialog, owner);
                dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

                dialog.setTitle(new TextFormatter().setVariable("provider", "Dropbox").format("cloudProvider.auth"));
                Text text1 = new Text(new TextFormatter().format("cloudProvider.step1"));
                Hyperlink link = getHyperlink(authorizeUrl);
                Text text2 = new Text(new TextFormatter().format("cloudProvider.step2"));
                Text text3 = new Text(new TextFormatter().format("cloudProvider.step3"));
                HBox linktext = new HBox(text1, link);
                HBox.setHgrow(link, Priority.ALWAYS);
                VBox textPart = new VBox(linktext, text2, text3);
                textPart.setMaxWidth(620);

                Text text4 = new Text(new TextFormatter().format("cloudProvider.authCode"));
                TextField codeField = new TextField();
                HBox codeBox = new HBox(text4, codeField);
                codeField.setMinWidth(300);
                codeBox.setSpacing(15);

                VBox content = new VBox(textPart, codeBox);
                content.setSpacing(25);

                dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
                dialog.getDialogPane().setContent(content);
                // Only OK yields the typed code; Cancel or closing gives an empty result and
                // nothing is exchanged.
                dialog.setResultConverter(dialogButton -> dialogButton == ButtonType.OK ? codeField.getText() : null);

                Optional<String> result = dialog.showAndWait();
                if (result.isPresent()) {
                    // The code exchange is a network call, so it runs inside a ProgressWait with
                    // its own progress and error messages.
                    Runnable runnable = () -> {
                            String code = result.get();
                            saveAuthorization(appInfo, pkceWebAuth, code);
                    };
                    new ProgressWait(panel, runnable, new TextFormatter().format("cloudProvider.getToken"), new TextFormatter().format("errors.dbTokenError"));
                }
            } else {
                // Without a GUI the same steps go to the console and the code is read from one
                // line of standard input.
                Scanner s = new Scanner(System.in);
                System.out.println(new TextFormatter().format("cloudProvider.step1"));
                System.out.println(authorizeUrl);
                System.out.println(new TextFormatter().format("cloudProvider.step2"));
                System.out.println(new TextFormatter().format("cloudProvider.step3"));
                System.out.println(new TextFormatter().format("cloudProvider.authCode"));
                String code = s.nextLine();
                saveAuthorization(appInfo, pkceWebAuth, code);
            }
        } catch (JsonReadException e) {
            IPTVBoss.getMainLogger().write(new TextFormatter().format("errors.dbAppInfoError"), LogLevel.INFO);
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    /**
     * Builds a wrapping link to the authorization page: a primary single click opens it in a
     * browser and a secondary single click copies it to the clipboard.
     */
    private static Hyperlink getHyperlink(String authorizeUrl) {
        Hyperlink link = new Hyperlink();
        // Only the displayed text is made wrappable; the click handlers use the unmodified URL.
        link.setText(makeUrlWrappable(authorizeUrl));
        link.setWrapText(true);
        link.setMaxWidth(600);
        link.setPrefWidth(600);

        link.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 1) {
                try {
                    URI uri = URI.create(authorizeUrl);
                    Utils.openWebpage(uri.toURL());
                } catch (MalformedURLException e) {
                    IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
                }
            } else if (event.getButton().equals(MouseButton.SECONDARY) && event.getClickCount() == 1) {
                Utils.copyToClipboard(authorizeUrl);
            }
        });
        return link;
    }

    private static String makeUrlWrappable(String url) {
        return url.replace("/", "/\u200B")
                  .replace("?", "?\u200B")
                  .replace("&", "&\u200B")
                  .replace("=", "=\u200B")
                  .replace(".", ".\u200B")
                  .replace("-", "-\u200B");
    }

    /**
     * Trades the pasted code for tokens and stores the serialized credential, including key and
     * secret for later refreshes, as the config cloud token. An empty code is ignored.
     */
    private void saveAuthorization(DbxAppInfo appInfo, DbxPKCEWebAuth pkceWebAuth, String code) {
        if (!code.equalsIgnoreCase("")) {
            code = code.trim();
            try {
                DbxAuthFinish authFinish = pkceWebAuth.finishFromCode(code);
                // This local variable hides the field; the cache is not set here, but
                // loadCredentialIfNeeded reloads it because the new config token differs from
                // serializedCredential.
                DbxCredential credential = new DbxCredential(
                        authFinish.getAccessToken(),
                        authFinish.getExpiresAt(),
                        authFinish.getRefreshToken(),
                        appInfo.getKey(),
                        appInfo.getSecret()
                );
                String dbxToken = DbxCredential.Writer.writeToString(credential);
                IPTVBoss.getConfig().setCloudToken(dbxToken);
            } catch (DbxException e) {
                IPTVBoss.getErrorHandler().handleError("Dropbox Error", "A Dropbox Error Occurred", e);
            }
        }
    }

    /**
     * Lookup table indexed by a 4-bit value, 0 to 15.
     */
    final static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Helper to turn a byte array into a lowercase hex string.
     */
    public static String hex(byte[] data) {
        // Two characters per byte. For byte 0xAB, (b & 0xF0) >>> 4 is 10, giving 'a', and b & 0x0F
        // is 11, giving 'b', so the output is "ab"; the mask also clears sign extension of
        // negative bytes.
        char[] buf = new char[2 * data.length];
        int i = 0;
        for (byte b : data) {
            buf[i++] = HEX_DIGITS[(b & 0xF0) >>> 4];
            buf[i++] = HEX_DIGITS[b & 0x0F];
        }
        return new String(buf);
    }

    /**
     * Returns a fresh client around the cached credential, refreshing it first when it is near
     * expiry and writing the refreshed form back at once.
     */
    protected synchronized DbxClientV2 getAuthorizedClient() throws DbxException, JsonReadException {
        DbxCredential activeCredential = loadCredentialIfNeeded();
        if (activeCredential.aboutToExpire()) {
            activeCredential.refresh(getRequestConfig());
            persistCredentialIfChanged();
        }
        return new DbxClientV2(getRequestConfig(), activeCredential);
    }

    /**
     * Returns the cached credential unless the config token has changed. Otherwise it reads the
     * config token, falling back to dbcredential.json in the main folder when the token is blank,
     * and parses it.
     */
    private synchronized DbxCredential loadCredentialIfNeeded() throws JsonReadException {
        if (!IPTVBoss.getConfig().isDropboxEnabled()) {
            // Thrown IllegalStateExceptions here are classified as CONFIGURATION by
            // classifyReadFailure.
            throw new IllegalStateException("Dropbox is not enabled.");
        }
        // Once loaded, the credential is cached. A different token saved in the config later is
        // read again.
        String configuredToken = IPTVBoss.getConfig().getCloudToken();
        // A blank config token keeps the cache, so clearing the setting does not drop a credential
        // that is already loaded.
        if (credential != null && (configuredToken == null || configuredToken.isBlank()
                || Objects.equals(configuredToken, serializedCredential))) {
            return credential;
        }

        File file = new File(IPTVBoss.getMainFolder() + "dbcredential.json");
        String credentialsJson = IPTVBoss.getConfig().getCloudToken();
        if (file.exists() && (credentialsJson == null || credentialsJson.isBlank())) {
            credentialsJson = Utils.readFile(file);
            // The token read from the file is copied into the config, so later loads use the
            // config value directly.
            IPTVBoss.getConfig().setCloudToken(credentialsJson);
        }
        if (credentialsJson == null || credentialsJson.isBlank()) {
            throw new IllegalStateException("Dropbox credentials are missing.");
        }

        credential = DbxCredential.Reader.readFully(credentialsJson);
        serializedCredential = credentialsJson;
        return credential;
    }

    /**
     * Re-serializes the cached credential and stores it when it differs from the last known JSON
     * or from the config token, e.g. after refresh replaced the access token.
     */
    private synchronized void persistCredentialIfChanged() {
        if (credential == null) {
            return;
        }
        String currentSerialized = DbxCredential.Writer.writeToString(credential);
        if (!Objects.equals(currentSerialized, serializedCredential)
                || !Objects.equals(currentSerialized, IPTVBoss.getConfig().getCloudToken())) {
            IPTVBoss.getConfig().setCloudToken(currentSerialized);
            serializedCredential = currentSerialized;
        }
    }

    private void logDropboxReadFailure(String operation, String path, Exception e) {
        // Falls back to a generic text when the exception or its message is null.
        String message = e != null && e.getMessage() != null ? e.getMessage() : "Unknown Dropbox error";
        IPTVBoss.getMainLogger().write("Failed Dropbox " + operation + " for " + path + ": " + message,
                LogLevel.INFO);
        IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
    }

    /**
     * Maps a failure to a kind, checking types first and then message text. Auth types mean
     * AUTHENTICATION, parse or state errors mean CONFIGURATION, and transport errors mean IO.
     */
    private CloudReadFailureKind classifyReadFailure(Exception e) {
        if (e == null) {
            return CloudReadFailureKind.UNKNOWN;
        }
        if (e instanceof InvalidAccessTokenException || e instanceof DbxOAuthException) {
            return CloudReadFailureKind.AUTHENTICATION;
        }
        if (e instanceof JsonReadException || e instanceof IllegalStateException) {
            return CloudReadFailureKind.CONFIGURATION;
        }
        if (e instanceof NetworkIOException || e instanceof RetryException || e instanceof IOException) {
            return CloudReadFailureKind.IO;
        }

        // Other Dropbox API errors are recognized from their message text; anything unmatched
        // counts as IO.
        String message = e.getMessage();
        if (message != null) {
            String normalized = message.toLowerCase(Locale.ROOT);
            if (normalized.contains("not_found") || normalized.contains("path/not_found")) {
                return CloudReadFailureKind.NOT_FOUND;
            }
            if (normalized.contains("invalid_access_token")) {
                return CloudReadFailureKind.AUTHENTICATION;
            }
        }
        return CloudReadFailureKind.IO;
    }

    /**
     * Stricter than classifyReadFailure: it needs "path_lookup" together with "not_found", or
     * "path/not_found", so only a missing path makes deleteFile return quietly.
     */
    private boolean isDropboxPathNotFound(Exception e) {
        if (e == null || e.getMessage() == null) {
            return false;
        }
        String normalized = e.getMessage().toLowerCase(Locale.ROOT);
        return (normalized.contains("path_lookup") && normalized.contains("not_found"))
                || normalized.contains("path/not_found");
    }
}
