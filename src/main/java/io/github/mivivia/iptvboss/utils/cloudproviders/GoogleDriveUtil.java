/*
 * Publishes files to Google Drive. It builds a Drive client from stored OAuth token JSON, resolves
 * slash-separated paths to folder ids under a root folder named "IPTVBoss App" (creating any
 * missing folders), and uploads, lists, downloads and trashes files by exact name inside those
 * folders. Published uploads skip unchanged content by comparing MD5 checksums, make the file
 * readable by anyone with the link, and record the direct-download URL, plus an optional shortened
 * link, on the layout, the user or the global config. The token comes from the config or a
 * credentials file at construction, or from the OAuth device flow in getToken, which saves it to
 * the config. The Drive client is built once on first use and cached, so it keeps the credential
 * it was built with.
 */
package io.github.mivivia.iptvboss.utils.cloudproviders;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.TinyUrlApi;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.requests.RequestManager;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;

/**
 * Each instance holds one token string and one lazily built Drive client. The currentFilename
 * field is shared with the inner progress listener, so progress messages show the name passed to
 * the most recent uploadPublishedFile call.
 */
public class GoogleDriveUtil extends CloudProviderUtil {

    /**
     * Shared by the Drive client and the credential, so both parse JSON the same way.
     */
    private final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
    /**
     * Null until getDriveService first runs. After that it is reused by every Drive call in the
     * class.
     */
    private Drive driveService;
    /**
     * Written at the start of uploadPublishedFile and read by UploadProgressListener, which has no
     * other way to learn the file name.
     */
    private String currentFilename;
    /**
     * Raw token-endpoint JSON with fields such as access_token, expires_in, refresh_token, scope
     * and token_type. getToken overwrites it on every poll, so during polling it can hold an error
     * response instead of a token.
     */
    private String tokenJson;

    public GoogleDriveUtil() {
        // The main folder string is used as a prefix exactly as returned, with no separator added
        // before the file name.
        File file = new File(IPTVBoss.getMainFolder() + "gdcredentials.json");
        tokenJson = IPTVBoss.getConfig().getCloudToken();

        // Fall back to the credentials file when no token is stored in the config
        if (file.exists()) {
            // Only a null or empty config value triggers the file read. A value made only of
            // spaces counts as present here, but createCredentialWithAccessTokenOnly later treats
            // it as no token and returns null.
            if (tokenJson == null || tokenJson.isEmpty()) {
                tokenJson = Utils.readFile(file);
            }
        }
    }

    /**
     * Returns null when there is no token text or no access_token field. getDriveService then
     * builds the client with that null credential. When a token exists, the credential carries the
     * token server URL and client id/secret from the config, so the library can use a stored
     * refresh_token to get a new access token.
     */
    public Credential createCredentialWithAccessTokenOnly(NetHttpTransport HTTP_TRANSPORT) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            if (tokenJson == null || tokenJson.isBlank()) {
                return null;
            }
            JsonNode rootNode = mapper.readTree(tokenJson);
            // Error responses such as {"error":"..."} have no access_token, so they produce null
            // rather than a credential.
            if (rootNode.get("access_token") == null) {
                return null;
            }
            TokenResponse tokenResponse = new TokenResponse();
            tokenResponse.setAccessToken(getJsonText(rootNode, "access_token"));
            // When present, setFromTokenResponse turns expires_in into an absolute expiry counted
            // from when this method runs. For example, a stored value of 3599 rebuilt an hour
            // later is still treated as valid for 3599 seconds from now.
            Long expiresInSeconds = getJsonLong(rootNode, "expires_in");
            if (expiresInSeconds != null) {
                tokenResponse.setExpiresInSeconds(expiresInSeconds);
            }
            String refreshToken = getJsonText(rootNode, "refresh_token");
            if (refreshToken != null) {
                tokenResponse.setRefreshToken(refreshToken);
            }
            String scope = getJsonText(rootNode, "scope");
            if (scope != null) {
                tokenResponse.setScope(scope);
            }
            String tokenType = getJsonText(rootNode, "token_type");
            if (tokenType != null) {
                tokenResponse.setTokenType(tokenType);
            }
            // The bearer access method sends the token in the Authorization header. The token
            // server URL and client authentication are what make a refresh possible.
            return new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
                    .setTransport(HTTP_TRANSPORT)
                    .setJsonFactory(JSON_FACTORY)
                    .setClientAuthentication(new ClientParametersAuthentication(IPTVBoss.getConfig().getDropboxAppKey(), IPTVBoss.getConfig().getDropboxAppSecret()))
                    .setTokenServerUrl(new GenericUrl("https://oauth2.googleapis.com/token"))
                    .build().setFromTokenResponse(tokenResponse);
        } catch (IOException e) {
            // Malformed token JSON also lands here, because JsonProcessingException is an
            // IOException. It is logged and rethrown unchecked, so getDriveService fails instead
            // of quietly getting a null credential.
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the node's JSON text and then strips any leading or trailing double quotes. A string
     * "abc" becomes abc and a number 3599 becomes "3599". A missing field or a JSON null gives
     * null.
     */
    private String getJsonText(JsonNode rootNode, String fieldName) {
        JsonNode fieldNode = rootNode.get(fieldName);
        if (fieldNode == null || fieldNode.isNull()) {
            return null;
        }
        return StringUtils.strip(fieldNode.toString(), "\"");
    }

    /**
     * Builds on getJsonText. For example, "3599" parses to 3599, while "abc" is logged and gives
     * null, so a bad expires_in just leaves the expiry unset.
     */
    private Long getJsonLong(JsonNode rootNode, String fieldName) {
        String value = getJsonText(rootNode, fieldName);
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            IPTVBoss.getMainLogger().write("Invalid Google Drive token field \"" + fieldName + "\": " + value, LogLevel.INFO);
            return null;
        }
    }

    /**
     * Builds the client only on the first call, with a new trusted HTTP transport shared by the
     * client and its credential. Later calls return the cached client, even if tokenJson has
     * changed since.
     */
    public Drive getDriveService() throws Exception, IOException, GeneralSecurityException {
        if (driveService == null) {
            final NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
            driveService = new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, createCredentialWithAccessTokenOnly(HTTP_TRANSPORT))
                    .setApplicationName("IPTVBoss").build();
        }
        return driveService;
    }

    /**
     * Creates or overwrites a small JSON lock file by name in the folder resolved from path.
     * Returns true on success and false on any exception. Unlike uploadPublishedFile, it sends no
     * checksum comparison and sets no permissions. Elapsed milliseconds are logged either way.
     */
    @Override
    public boolean uploadLockFile(java.io.File localFile, String path, String uploadName) {
        long startedAt = System.currentTimeMillis();
        try {
            // Resolving the folder creates any missing path segments, so the lock can be written
            // to a folder that did not exist yet.
            String folderId = getFolderId(path);
            List<com.google.api.services.drive.model.File> matchingFiles = getMatchingFiles(folderId, uploadName);
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File().setName(uploadName);
            FileContent mediaContent = new FileContent("application/json", localFile);
            String fileId;
            // Parents are set only on create. An update leaves the existing file where it is.
            if (matchingFiles.isEmpty()) {
                fileMetadata.setParents(Collections.singletonList(folderId));
                fileId = getDriveService().files().create(fileMetadata, mediaContent)
                        .setSupportsAllDrives(true)
                        .setSupportsTeamDrives(true)
                        .setFields("id")
                        .execute()
                        .getId();
            } else {
                // getMatchingFiles sorts newest first by modifiedTime, so the most recently
                // modified copy is the one overwritten.
                fileId = matchingFiles.getFirst().getId();
                getDriveService().files().update(fileId, fileMetadata, mediaContent)
                        .setSupportsAllDrives(true)
                        .setSupportsTeamDrives(true)
                        .setFields("id")
                        .execute();
            }
            // Only the update branch can have more than one match. For example, with three
            // same-named files, the newest is updated and the other two are moved to trash.
            if (matchingFiles.size() > 1) {
                deleteDuplicateFiles(matchingFiles, fileId, uploadName);
            }
            // path and uploadName are joined directly, so the logged text depends on path already
            // ending with a slash.
            logLockUpload("Uploaded shared cloud lock to Google Drive in " + (System.currentTimeMillis() - startedAt) + " ms: " + path + uploadName);
            return true;
        } catch (Exception e) {
            logLockUpload("Failed to upload shared cloud lock to Google Drive after " + (System.currentTimeMillis() - startedAt) + " ms: " + path + uploadName);
            // Tolerates a missing logger, unlike most other methods here, which call the logger
            // directly.
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
            return false;
        }
    }

    private void logLockUpload(String message) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }

    /**
     * Discards the CloudUploadResult, so callers of this overload cannot tell whether the upload
     * or link publication worked.
     */
    @Override
    public void uploadFile(java.io.File localFile, String path, String uploadName, Layout currentLayout, User user, String oldFileHash) {
        uploadPublishedFile(localFile, path, uploadName, currentLayout, user, oldFileHash);
    }

    /**
     * Uploads only when the name is new in the folder or its MD5 differs from the newest
     * same-named Drive file. It ensures public read access, then records the download link on
     * whatever the file name identifies. The result stays failed unless the flow reaches the
     * publication step. The uploaded flag says whether content was actually sent, and it decides
     * whether shortened links are regenerated.
     */
    @Override
    public CloudUploadResult uploadPublishedFile(java.io.File localFile, String path, String uploadName, Layout currentLayout, User user, String oldFileHash) {
        // Stays failed if any exception occurs before the link is built. An exception after that
        // point leaves the published result in place.
        CloudUploadResult publication = CloudUploadResult.failed();
        // Must be set before any request runs so the progress listener reports the right name.
        currentFilename = uploadName;
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(uploadName);
        // Files ending in ".boss" go as generic binary. Every other name, including .m3u and .gz
        // files, gets the "Application/xml" type as written.
        FileContent mediaContent = new FileContent(uploadName.endsWith(".boss") ? "application/octet-stream" : "Application/xml", localFile);
        boolean uploaded = false;
        try {
            String folderId = getFolderId(path);
            List<com.google.api.services.drive.model.File> matchingFiles = getMatchingFiles(folderId, uploadName);
            // When several files share the name, the newest by modifiedTime is the one compared
            // and updated.
            String fileId = matchingFiles.isEmpty() ? null : matchingFiles.getFirst().getId();

            // For a new file, it creates a resumable upload with progress reporting, then
            // immediately grants "anyone" reader access without search discovery. The download
            // link then works for anyone who has it.
            if (fileId == null) {
                IPTVBoss.getMainLogger().write("New File. Uploading to Drive: " + uploadName, LogLevel.INFO);
                fileMetadata.setParents(Collections.singletonList(folderId));
                Drive.Files.Create request = getDriveService().files().create(fileMetadata, mediaContent);
                request.getMediaHttpUploader().setProgressListener(new UploadProgressListener());
                com.google.api.services.drive.model.File file = request
                        .set("uploadType", "resumable")
                        .setFields("id")
                        .execute();
                getDriveService().permissions().create(file.getId(), new Permission()
                        .setRole("reader")
                        .setType("anyone")
                        .setAllowFileDiscovery(false)).execute();
                fileId = file.getId();
                uploaded = true;
            } else {
                // Drive's md5Checksum is compared case-insensitively with the local lowercase hex
                // MD5. A null remote hash forces an upload. A local read failure gives "", which
                // never equals a real checksum, so that also forces an upload.
                String md5Checksum = getContentHash(fileId);
                String localMd5Checksum = getMd5Checksum(localFile);
                // When unchanged, uploaded stays false and fileId keeps the existing id, so the
                // same link is still published below.
                if (md5Checksum != null && md5Checksum.equalsIgnoreCase(localMd5Checksum)) {
                    IPTVBoss.getMainLogger().write("File has not changed. Skipping upload: " + uploadName, LogLevel.INFO);
                } else {
                    IPTVBoss.getMainLogger().write("File has changed. Uploading to Drive: " + uploadName, LogLevel.INFO);
                    Drive.Files.Update request = getDriveService().files().update(fileId, fileMetadata, mediaContent);
                    request.getMediaHttpUploader().setProgressListener(new UploadProgressListener());
                    com.google.api.services.drive.model.File file = request
                            .set("uploadType", "resumable")
                            .setFields("id")
                            .execute();
                    fileId = file.getId();
                    uploaded = true;
                }
            }

            // Duplicate cleanup here applies only to the shared write lock name. For other names,
            // duplicates remain and the newest one keeps being the target.
            if (fileId != null && "shared-write-lock.json".equalsIgnoreCase(uploadName) && matchingFiles.size() > 1) {
                deleteDuplicateFiles(matchingFiles, fileId, uploadName);
            }

            // Only files that already existed are checked here, since new files got the permission
            // at creation. If no permission has type "anyone", reader access is added again, which
            // re-shares a file that was made private.
            if (!matchingFiles.isEmpty()) {
                List<Permission> permissions = getDriveService().permissions().list(fileId).setFields("permissions(type)").execute().getPermissions();
                if (permissions == null || permissions.stream().noneMatch(p -> "anyone".equals(p.getType()))) {
                    getDriveService().permissions().create(fileId, new Permission()
                            .setRole("reader")
                            .setType("anyone")
                            .setAllowFileDiscovery(false)).execute();
                }
            }

            // The link is built from the Drive file id in a fixed direct-download URL pattern,
            // carrying the uploaded flag so callers know whether new content was sent.
            publication = CloudUploadResult.published("https://drive.google.com/uc?export=download&id=" + fileId + "&confirm=t", uploaded);
            // With a layout, the name picks the target. A name containing ".m3u" anywhere sets the
            // M3U link, per user when a user is given. A name equal to the layout's EPG file name
            // sets the EPG link. That name plus ".gz" sets the gzipped EPG link. The ".m3u" test
            // runs first, so "list.m3u8" also counts as an M3U.
            if (currentLayout != null) {
                if (uploadName.contains(".m3u")) {
                    if (user == null) {
                        if (publication.success()) {
                            currentLayout.setM3ULink("https://drive.google.com/uc?export=download&id=" + fileId + "&confirm=t");
                            // A short link is requested only when the feature is on and either new
                            // content was uploaded or no short link exists yet. An unchanged file
                            // with an existing short link keeps it and makes no shortener call.
                            if (IPTVBoss.getConfig().getTinyUrlEnabled() && (uploaded || currentLayout.getTinyURLM3ULink().isBlank())) {
                                currentLayout.setTinyURLM3ULink(TinyUrlApi.shortener(currentLayout.getM3ULink()));
                            }
                        }
                        // The layout is saved even when success() is false, so it persists
                        // whatever link values it already held.
                        IPTVBoss.getDatabase().updateLayout(currentLayout);
                    } else {
                        if (publication.success()) {
                            user.setM3uLink(currentLayout, "https://drive.google.com/uc?export=download&id=" + fileId + "&confirm=t");
                            if (IPTVBoss.getConfig().getTinyUrlEnabled() && (uploaded || user.getTinyM3uLink(currentLayout).isBlank())) {
                                user.setTinyM3uLink(currentLayout, TinyUrlApi.shortener(user.getM3uLink(currentLayout)));
                            }
                        }
                        IPTVBoss.getDatabase().updateUser(user);
                    }
                    // The console message is printed only in headless mode. The GUI relies on the
                    // progress messages instead.
                    if (!IPTVBoss.isUsingGUI()) {
                        System.out.println("    " + new TextFormatter().setVariable("provider", "Drive").format("cloudProvider.uploadM3u"));
                    }
                } else if (uploadName.equalsIgnoreCase(currentLayout.getEpgFileName())) {
                    if (publication.success()) {
                        currentLayout.setEPGLink("https://drive.google.com/uc?export=download&id=" + fileId + "&confirm=t");
                        if (IPTVBoss.getConfig().getTinyUrlEnabled() && (uploaded || currentLayout.getTinyURLEPGLink().isBlank())) {
                            currentLayout.setTinyURLEPGLink(TinyUrlApi.shortener(currentLayout.getEPGLink()));
                        }
                    }
                    IPTVBoss.getDatabase().updateLayout(currentLayout);
                    if (!IPTVBoss.isUsingGUI()) {
                        System.out.println("    " + new TextFormatter().setVariable("provider", "Drive").format("cloudProvider.uploadEpg"));
                    }
                } else if (uploadName.equalsIgnoreCase(currentLayout.getEpgFileName() + ".gz")) {
                    if (publication.success()) {
                        currentLayout.setEPGGZLink("https://drive.google.com/uc?export=download&id=" + fileId + "&confirm=t");
                        if (IPTVBoss.getConfig().getTinyUrlEnabled() && (uploaded || currentLayout.getTinyURLEPGGZLink().isBlank())) {
                            currentLayout.setTinyURLEPGGZLink(TinyUrlApi.shortener(currentLayout.getEPGGZLink()));
                        }
                    }
                    IPTVBoss.getDatabase().updateLayout(currentLayout);
                    if (!IPTVBoss.isUsingGUI()) {
                        System.out.println("    " + new TextFormatter().setVariable("provider", "Drive").format("cloudProvider.uploadZippedEpg"));
                    }
                }
            } else {
                // Without a layout, names are compared with the global config's EPG file name, the
                // backup zip and the programmes zip. Any other name gets a Drive upload but no
                // stored link.
                if (uploadName.equalsIgnoreCase(IPTVBoss.getConfig().getEpgFileName())) {
                    if (publication.success()) {
                        IPTVBoss.getConfig().setEpgLink("https://drive.google.com/uc?export=download&id=" + fileId + "&confirm=t");
                        if (IPTVBoss.getConfig().getTinyUrlEnabled() && (uploaded || IPTVBoss.getConfig().getTinyURLEPGLink().isBlank())) {
                            IPTVBoss.getConfig().setTinyURLEPGLink(TinyUrlApi.shortener(IPTVBoss.getConfig().getEpgLink()));
                        }
                    }
                    if (!IPTVBoss.isUsingGUI()) {
                        System.out.println("    " + new TextFormatter().setVariable("provider", "Drive").format("cloudProvider.uploadUni"));
                    }
                } else if (uploadName.equalsIgnoreCase(IPTVBoss.getConfig().getEpgFileName() + ".gz")) {
                    if (publication.success()) {
                        IPTVBoss.getConfig().setEpgGZLink("https://drive.google.com/uc?export=download&id=" + fileId + "&confirm=t");
                        if (IPTVBoss.getConfig().getTinyUrlEnabled() && (uploaded || IPTVBoss.getConfig().getTinyURLEPGGZLink().isBlank())) {
                            IPTVBoss.getConfig().setTinyURLEPGGZLink(TinyUrlApi.shortener(IPTVBoss.getConfig().getEpgGZLink()));
                        }
                    }
                    if (!IPTVBoss.isUsingGUI()) {
                        System.out.println("    " + new TextFormatter().setVariable("provider", "Drive").format("cloudProvider.uploadZippedUni"));
                    }
                }  else if (uploadName.equalsIgnoreCase("IPTVBossBackup.zip")) {
                    if (!IPTVBoss.isUsingGUI()) {
                        System.out.println("    " + new TextFormatter().setVariable("provider", "Drive").format("cloudProvider.uploadDbBackup"));
                    }
                }   else if (uploadName.equalsIgnoreCase("IPTVBossProgrammes.zip")) {
                    // This link is stored without checking publication.success(), unlike the other
                    // branches.
                    IPTVBoss.getConfig().setProgramsDatabaseLink("https://drive.google.com/uc?export=download&id=" + fileId + "&confirm=t");
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown. The caller sees them only through the
            // returned result.
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        return publication;
    }

    /**
     * The identity has the form "drive:" + the authenticated user's permissionId + ":" + the id of
     * the "IPTVBoss App" root folder. It changes if either the account or that root folder
     * changes. Resolving "/" splits into no non-empty segments, so only the root is looked up, and
     * it is created if absent.
     */
    @Override
    public String publicationIdentity() throws Exception {
        return "drive:" + getDriveService().about().get()
                .setFields("user(permissionId)")
                .execute()
                .getUser()
                .getPermissionId() + ":" + getFolderId("/");
    }

    /**
     * Streams the file through DigestUtils, giving lowercase hex. Returns "" on a read error, so
     * callers comparing checksums see a mismatch.
     */
    private String getMd5Checksum(java.io.File localFile) {
        try (InputStream input = Files.newInputStream(localFile.toPath())) {
            return DigestUtils.md5Hex(input);
        } catch (IOException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return "";
        }
    }

    /**
     * Lists every non-trashed child of the resolved folder, including subfolders, because the
     * query has no type filter. Each name is mapped to a path via CloudPath.resolveListedEntry.
     * Resolving the folder creates missing segments, so listing a missing path yields an empty
     * success rather than NOT_FOUND.
     */
    @Override
    public CloudListResult listFiles(String folderPath) {
        try {
            // Builds the client first, so a token or transport failure is reported through the
            // same classified failure result.
            getDriveService();
            String fileId = getFolderId(folderPath);
            if (fileId == null || fileId.isBlank()) {
                return CloudListResult.success(new ArrayList<>());
            }
            List<com.google.api.services.drive.model.File> currentFileList = getDriveFileList(fileId);
            if (currentFileList.isEmpty()) {
                return CloudListResult.success(new ArrayList<>());
            }
            ArrayList<String> fileList = new ArrayList<>();
            for (com.google.api.services.drive.model.File gdFile : currentFileList) {
                fileList.add(CloudPath.resolveListedEntry(folderPath, gdFile.getName()));
            }
            return CloudListResult.success(fileList);
        } catch (Exception e) {
            IPTVBoss.getMainLogger().write("Failed to read Google Drive file list for " + folderPath + ": " + e.getMessage(), LogLevel.INFO);
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            // The failure kind is inferred from the exception message text by classifyReadFailure.
            return CloudListResult.failure(classifyReadFailure(e), e.getMessage());
        }
    }

    /**
     * Pages through the folder's non-trashed children up to 1000 per request, requesting only id,
     * name, size and mimeType. It keeps passing nextPageToken back until the service returns none
     * or an empty one. Throws for a blank folder id instead of issuing a query with no parent.
     */
    public List<com.google.api.services.drive.model.File> getDriveFileList(String fileId) throws Exception {
        if (fileId == null || fileId.isBlank()) {
            throw new IOException("Google Drive folder id was blank while listing children.");
        }
        List<com.google.api.services.drive.model.File> files = new ArrayList<>();
        Drive.Files.List qry = getDriveService().files().list()
                .setQ("'" + fileId + "' in parents and trashed = false")
                .setPageSize(1000)
                .setCorpora("allDrives")
                .setSupportsTeamDrives(true)
                .setSupportsAllDrives(true)
                .setIncludeTeamDriveItems(true)
                .setIncludeItemsFromAllDrives(true)
                .setFields("nextPageToken, files(id, name, size, mimeType)");
        String npTok = null;
        do {
            FileList fileList = qry.execute();
            if (fileList != null) {
                files.addAll(fileList.getFiles());
                npTok = fileList.getNextPageToken();
                qry.setPageToken(npTok);
            }
        } while ((npTok != null) && (!npTok.isEmpty()));
        return files;
    }


    /**
     * Splits the normalized path into folder and name, then tries each same-named file newest
     * first. The first non-empty download is written to destinationPath. For example, if the
     * newest copy comes back empty and an older one has data, the older one is written. Returns
     * NOT_FOUND only when no file has that name.
     */
    @Override
    public CloudDownloadResult downloadFile(String fileToDownload, String destinationPath) {
        try {
            String canonicalPath = CloudPath.normalizeAbsolute(fileToDownload);
            String folderId = getFolderId(CloudPath.folder(canonicalPath));
            List<com.google.api.services.drive.model.File> matchingFiles = getMatchingFiles(folderId, CloudPath.fileName(canonicalPath));
            if (matchingFiles.isEmpty()) {
                return CloudDownloadResult.failure(CloudReadFailureKind.NOT_FOUND, "Google Drive file was not found at " + canonicalPath + ".");
            }
            IOException lastException = null;
            for (com.google.api.services.drive.model.File file : matchingFiles) {
                // The destination is opened only after a non-empty download, so if every
                // candidate fails or comes back empty, the destination keeps its old contents.
                try {
                    ByteArrayOutputStream download = downloadDriveFile(file.getId());
                    // downloadDriveFile has already logged its own failure and returns null, so a
                    // null here covers request errors as well as empty content.
                    if (download == null || download.size() == 0) {
                        lastException = new IOException("Google Drive returned no content for " + canonicalPath + " (fileId=" + file.getId() + ").");
                        continue;
                    }
                    try (OutputStream outputStream = Files.newOutputStream(Paths.get(destinationPath))) {
                        download.writeTo(outputStream);
                    }
                    return CloudDownloadResult.ok();
                } catch (IOException e) {
                    IPTVBoss.getMainLogger().write("Failed to download Google Drive file " + canonicalPath + " (fileId=" + file.getId() + "): " + e.getMessage(), LogLevel.INFO);
                    IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
                    lastException = e;
                }
            }
            // The reported kind comes from the last failure's message. An empty-content error
            // therefore maps to IO unless its text happens to contain one of the keywords
            // classifyReadFailure looks for.
            String message = lastException == null
                    ? "Google Drive returned no content for " + canonicalPath + "."
                    : lastException.getMessage();
            return CloudDownloadResult.failure(classifyReadFailure(lastException), message);
        } catch (Exception e) {
            // Reached when path normalization, folder resolution or the name lookup throws. None
            // of these touch the destination file.
            IPTVBoss.getMainLogger().write("Failed to resolve Google Drive file " + fileToDownload + ": " + e.getMessage(), LogLevel.INFO);
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return CloudDownloadResult.failure(classifyReadFailure(e), e.getMessage());
        }
    }

    /**
     * Buffers the whole file in memory. Returns null on any failure after logging, so callers
     * cannot tell a missing file from a network error.
     */
    public ByteArrayOutputStream downloadDriveFile(String fileId) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            getDriveService().files().get(fileId).executeMediaAndDownloadTo(outputStream);
            return outputStream;
        } catch (Exception e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return null;
        }
    }

    /**
     * Trashes every non-trashed file with that name in the folder, not just the newest. Resolving
     * the folder creates missing path segments even here. Per-file failures are logged inside
     * deleteDriveFile and do not stop the loop.
     */
    @Override
    public void deleteFile(String fileToDelete) {
        try {
            String canonicalPath = CloudPath.normalizeAbsolute(fileToDelete);
            String folderId = getFolderId(CloudPath.folder(canonicalPath));
            for (com.google.api.services.drive.model.File file : getMatchingFiles(folderId, CloudPath.fileName(canonicalPath))) {
                deleteDriveFile(file.getId());
            }
        } catch (Exception e) {
            IPTVBoss.getMainLogger().write("Failed to delete Google Drive file " + fileToDelete + ": " + e.getMessage(), LogLevel.INFO);
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    /**
     * Requests only the md5Checksum field. When the lookup throws, md5Checksum is still null, so
     * null is returned on both the "File not found" path and other caught failures.
     * uploadPublishedFile treats a null hash as changed content.
     */
    @Override
    public String getContentHash(String fileId) {
        String md5Checksum = null;
        try {
            com.google.api.services.drive.model.File file = getDriveService().files().get(fileId).setFields("md5Checksum").execute();
            if (file != null) {
                md5Checksum = file.getMd5Checksum();
            }
        } catch (Exception e) {
            if (e.getMessage().contains("File not found")) {
                return null;
            }
        }
        return md5Checksum;
    }

    /**
     * Moves the file to trash by setting trashed=true rather than deleting it permanently. Every
     * query in this class filters out trashed files, so it disappears from later lookups. Errors
     * are logged and swallowed.
     */
    public void deleteDriveFile(String fileId) {
        com.google.api.services.drive.model.File newContent = new com.google.api.services.drive.model.File();
        newContent.setTrashed(true);
        try {
            getDriveService().files().update(fileId, newContent).setSupportsAllDrives(true).setSupportsTeamDrives(true).execute();
        } catch (Exception e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    /**
     * Keyword matches are checked in order, so the first group wins. For example, "401
     * Unauthorized" gives AUTHENTICATION, "token expired" gives CONFIGURATION, and "File not
     * found: x" gives NOT_FOUND. "invalid_grant: bad token" gives AUTHENTICATION because that
     * group is checked before the token keyword. A null exception gives UNKNOWN, and a null
     * message gives IO.
     */
    private CloudReadFailureKind classifyReadFailure(Exception e) {
        if (e == null) {
            return CloudReadFailureKind.UNKNOWN;
        }
        String message = e.getMessage();
        if (message == null) {
            return CloudReadFailureKind.IO;
        }
        String normalized = message.toLowerCase();
        if (normalized.contains("invalid_grant") || normalized.contains("unauthorized") || normalized.contains("401")) {
            return CloudReadFailureKind.AUTHENTICATION;
        }
        if (normalized.contains("credential") || normalized.contains("token") || normalized.contains("client_secret") || normalized.contains("client id")) {
            return CloudReadFailureKind.CONFIGURATION;
        }
        if (normalized.contains("file not found")) {
            return CloudReadFailureKind.NOT_FOUND;
        }
        return CloudReadFailureKind.IO;
    }

    // Escapes a value for use inside a single-quoted Drive query string
    private static String escapeQueryValue(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. For example, it's becomes it\'s, and a\b becomes a\\b.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Matches exact, non-trashed names across all drives. The search is limited to the given
     * folder when folderId is non-null. Returns a new mutable list sorted newest first. Only the
     * result of a single request is used, since no page token is followed.
     */
    private List<com.google.api.services.drive.model.File> getMatchingFiles(String folderId, String uploadName) throws Exception {
        String query = "trashed=false and name='" + escapeQueryValue(uploadName) + "'";
        if (folderId != null) {
            query += " and '" + folderId + "' in parents";
        }
        Drive.Files.List request = getDriveService().files().list().setQ(query);
        request.setSupportsAllDrives(true);
        request.setSupportsTeamDrives(true);
        request.setIncludeItemsFromAllDrives(true);
        request.setIncludeTeamDriveItems(true);
        request.setCorpora("allDrives");
        request.setFields("files(name, id, modifiedTime)");
        FileList fileList = request.execute();
        List<com.google.api.services.drive.model.File> matches = fileList != null && fileList.getFiles() != null
                ? new ArrayList<>(fileList.getFiles())
                : new ArrayList<>();
        // The arguments are swapped relative to ascending order, so larger modification times come
        // first.
        matches.sort((left, right) -> Long.compare(getModifiedTimeValue(right), getModifiedTimeValue(left)));
        return matches;
    }

    /**
     * Trashes every file except keepFileId, skipping null entries or ones without an id. The count
     * is logged only when something was trashed.
     */
    private void deleteDuplicateFiles(List<com.google.api.services.drive.model.File> matchingFiles, String keepFileId, String uploadName) {
        int deleted = 0;
        for (com.google.api.services.drive.model.File file : matchingFiles) {
            if (file == null || file.getId() == null || file.getId().equals(keepFileId)) {
                continue;
            }
            deleteDriveFile(file.getId());
            deleted++;
        }
        if (deleted > 0) {
            IPTVBoss.getMainLogger().write("Deleted " + deleted + " duplicate Google Drive file(s) for " + uploadName + ".", LogLevel.INFO);
        }
    }

    /**
     * Files without a modification time get the smallest long value, so the descending sort places
     * them last.
     */
    private long getModifiedTimeValue(com.google.api.services.drive.model.File file) {
        if (file == null || file.getModifiedTime() == null) {
            return Long.MIN_VALUE;
        }
        return file.getModifiedTime().getValue();
    }

    /**
     * Always starts from the root folder named "IPTVBoss App", then walks each non-empty slash
     * segment, finding or creating each folder under the previous one. Empty segments are skipped,
     * so "/a//b/" and "a/b" resolve the same way. For example, "/Layouts/Main/" resolves root,
     * then Layouts, then Main. Throws IOException if any step yields a blank id.
     */
    public String getFolderId(String folderName) throws Exception {
        String []paths =  folderName.split("/");
        // The root lookup has no parent filter, so a folder with that name anywhere across
        // accessible drives can match. When none exists, it is created with no parent.
        String rootFolderId = checkNextFolder("IPTVBoss App", null);
        if (rootFolderId == null || rootFolderId.isBlank()) {
            throw new IOException("Failed to resolve Google Drive root folder for path: " + folderName);
        }
        String fileId = rootFolderId;
        for (String path : paths) {
            if (!path.isEmpty()) {
                fileId = checkNextFolder(path, fileId);
                if (fileId == null || fileId.isBlank()) {
                    throw new IOException("Failed to resolve Google Drive folder \"" + path + "\" for path: " + folderName);
                }
            }
        }
        return fileId;
    }

    /**
     * A find-or-create step. When several folders share the name under the parent, the first one
     * returned is used. When none exists, a new one is created, which makes every path resolution
     * able to write to Drive.
     */
    private String checkNextFolder(String path, String parentId) throws Exception {
        String query = "mimeType='application/vnd.google-apps.folder' and trashed=false and name='" + escapeQueryValue(path) + "'";
        if (parentId != null) {
            query += " and '" + parentId + "' in parents";
        }
        Drive.Files.List request = getDriveService().files().list().setQ(query);
        request.setSupportsAllDrives(true);
        request.setSupportsTeamDrives(true);
        request.setIncludeItemsFromAllDrives(true);
        request.setIncludeTeamDriveItems(true);
        request.setCorpora("allDrives");
        request.setFields("files(name, id)");
        FileList fileList = request.execute();
        return (fileList.getFiles().isEmpty()) ? createDriveFolder(path, parentId) : fileList.getFiles().getFirst().getId();
    }

    /**
     * Creates a folder-type file, returning only its id. With a null parent, no parents are set
     * and Drive places it in the user's root.
     */
    public String createDriveFolder(String folderName, String parentId) throws Exception {
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(folderName);
        if (parentId != null) {
            fileMetadata.setParents(Collections.singletonList(parentId));
        }
        fileMetadata.setMimeType("application/vnd.google-apps.folder");
        com.google.api.services.drive.model.File file = getDriveService().files().create(fileMetadata).setFields("id").execute();
        return file.getId();
    }

    /**
     * Declared as an inner class so it can read currentFilename from the enclosing instance. Each
     * callback reapplies chunked, non-direct upload at the library's minimum chunk size.
     */
    class UploadProgressListener implements MediaHttpUploaderProgressListener {
        @Override
        public void progressChanged(MediaHttpUploader uploader) throws IOException {
            uploader.setDirectUploadEnabled(false);
            uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
            switch (uploader.getUploadState()) {
                // Nothing is reported before the upload starts.
                case NOT_STARTED:
                    break;
                case INITIATION_STARTED:
                case MEDIA_IN_PROGRESS:
                    // Messages appear only while a progress-wait display is active. getProgress()
                    // is a fraction, so 0.42 shows as 42.
                    if (IPTVBoss.getProgressWaitHandler().inProgress()) {
                        IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setMessage("Uploading \"" + currentFilename + "\" to Google Drive: " + (int) (100.0 * uploader.getProgress()));
                    }
                case MEDIA_COMPLETE:
                    if (IPTVBoss.getProgressWaitHandler().inProgress()) {
                        IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setMessage("Uploading \"" + currentFilename + "\" to Google Drive: " + (int) (100.0 * uploader.getProgress()));
                    }
                    break;
            }
        }
    }

    // Use device flow
    // Will obtain access_token, refresh_token and expires_in
    @Override
    public void getToken(String appKey, String appSecret, StackPane authPanel) {
        // Shared between the polling loop and the dialog's cancel handling. Setting it stops
        // polling at the next loop check.
        final AtomicBoolean processFailed = new AtomicBoolean(false);

        String url = "https://oauth2.googleapis.com/device/code";
        String poll = "https://oauth2.googleapis.com/token";

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("client_id", appKey));
        params.add(new BasicNameValuePair("client_secret", appSecret));
        // The drive.file scope limits access to files the app creates or opens, which is why
        // everything lives under the app's own folders.
        final String SCOPES = "https://www.googleapis.com/auth/drive.file";
        params.add(new BasicNameValuePair("scope", SCOPES));
        // A failed device-code request returns silently, with no dialog or message.
        String post = RequestManager.post(url, params);
        if (post == null) {
            return;
        }

        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode rootNode = mapper.readTree(post);

            String device_code;
            String user_code;
            String verification_url;
            // Values are read as JSON text with their quotes stripped, the same way getJsonText
            // does for token fields.
            verification_url = StringUtils.strip(rootNode.get("verification_url").toString(), "\"");
            user_code = StringUtils.strip(rootNode.get("user_code").toString(), "\"");
            device_code = StringUtils.strip(rootNode.get("device_code").toString(), "\"");

            // In GUI mode, a modal dialog shows the verification link and user code while a
            // background thread polls the token endpoint.
            if (IPTVBoss.isUsingGUI()) {
                final javafx.scene.control.Dialog<ButtonType> dialog = new javafx.scene.control.Dialog<>();
                IPTVBoss.initDialogOwner(dialog);
                dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                dialog.setTitle(new TextFormatter().setVariable("provider", "Google Drive").format("cloudProvider.auth"));

                Text step1Text = new Text(new TextFormatter().format("cloudProvider.step1"));
                Hyperlink link = new Hyperlink();
                // Only the displayed text gets break characters. The click handler opens the
                // unmodified verification_url.
                link.setText(makeUrlWrappable(verification_url));
                link.setWrapText(true);
                link.setMaxWidth(600);
                link.setPrefWidth(600);
                link.setOnAction((event) -> {
                    try {
                        URI uri = URI.create(verification_url);
                        Utils.openWebpage(uri.toURL());
                    } catch (Exception ex) {
                        IPTVBoss.getErrorHandler().handleError("Google Drive Error", "A Google Drive Error Occurred", ex);
                    }
                });

                Text step2Text = new Text(new TextFormatter().format("cloudProvider.driveStep2"));

                HBox codeBox = Utils.getLinkBox("User Code: ", user_code, 250);

                codeBox.setAlignment(Pos.CENTER_LEFT);

                Text step3Text = new Text(new TextFormatter().format("cloudProvider.driveStep3"));
                Text step4Text = new Text(new TextFormatter().format("cloudProvider.driveStep4"));
                Text step5Text = new Text(new TextFormatter().format("cloudProvider.driveStep5"));

                HBox linktext = new HBox(step1Text, link);
                VBox textPart = new VBox(linktext, step2Text, codeBox, step3Text, step4Text, step5Text);
                textPart.setMaxWidth(620);
                VBox content = new VBox(textPart);
                content.setSpacing(25);
                // Cancel is the only button, so showAndWait returns when the user cancels or when
                // the polling thread closes the dialog.
                dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
                dialog.getDialogPane().setContent(content);

                // Sleeps 5 seconds before each poll. count runs from 0 through 25, giving at most
                // 26 polls, about 130 seconds plus request time. If polling ends without a token,
                // the dialog stays open until the user cancels.
                Thread thread = new Thread(() -> {
                    try {
                        boolean foundToken = false;

                        List<NameValuePair> params2 = new ArrayList<>();
                        params2.add(new BasicNameValuePair("client_id", appKey));
                        params2.add(new BasicNameValuePair("client_secret", appSecret));
                        params2.add(new BasicNameValuePair("device_code", device_code));

                        params2.add(new BasicNameValuePair("grant_type", "urn:ietf:params:oauth:grant-type:device_code"));
                        int count = 0;
                        // Cleared so that any later use of tokenJson reflects this flow's
                        // responses rather than the previous token.
                        tokenJson = null;
                        while (!foundToken && !processFailed.get() && count <= 25) {
                            TimeUnit.SECONDS.sleep(5);
                            tokenJson = RequestManager.post(poll, params2);
                            // In GUI mode, a failed poll request uses up one attempt and polling
                            // continues. The console path instead stops at the first failed
                            // request.
                            if (tokenJson == null) {
                                count++;
                                continue;
                            }
                            JsonNode rootNode2 = mapper.readTree(tokenJson);
                            if (rootNode2.get("access_token") != null) {
                                foundToken = true;
                                // Saves the access-token response to the config right away. The
                                // already-built Drive client, if any, is not rebuilt here.
                                storeToken();
                            } else if (rootNode2.get("error") != null) {
                                String error = StringUtils.strip(rootNode2.get("error").toString(), "\"");
                                // authorization_pending means the user has not finished approving,
                                // so polling continues. Any other error code ends the loop.
                                if (error.equals("authorization_pending")) {
                                    // authorization pending same as no link yet
                                } else {
                                    // authorization not pending, so expired or access denied
                                    processFailed.set(true);
                                }
                            }
                            if (foundToken) {
                                IPTVBoss.getMainLogger().write(new TextFormatter().setVariable("filepath", "gdcredentials.json").format("cloudProvider.saveAuth"), LogLevel.INFO);
                                // Closing must run on the JavaFX thread, so it is posted with
                                // runLater from this background thread.
                                Platform.runLater(dialog::close);
                            }
                            count++;
                        }
                    } catch (InterruptedException | JsonProcessingException ex) {
                        // Errors on the polling thread are reported through the error handler,
                        // since nothing waits on this thread's outcome.
                        IPTVBoss.getErrorHandler().handleError("Google Drive Error", "A Google Drive Error Occurred", ex);
                    }
                });
                thread.start();
                // Blocks the calling JavaFX flow until the dialog closes. On cancel, processFailed
                // stops the poller, though a poll already in progress may still finish and store a
                // token.
                Optional<ButtonType> result = dialog.showAndWait();
                if (result.isPresent()) {
                    processFailed.set(true);
                    dialog.close();
                }
            } else {
                // The console path prints the link and code, then polls on the calling thread with
                // the same 5-second interval and 26-attempt limit.
                System.out.println(new TextFormatter().format("cloudProvider.step1"));
                System.out.println(verification_url);
                System.out.println(new TextFormatter().format("cloudProvider.driveStep2"));
                System.out.println(user_code);

                boolean foundToken = false;
                List<NameValuePair> params2 = new ArrayList<>();
                params2.add(new BasicNameValuePair("client_id", appKey));
                params2.add(new BasicNameValuePair("client_secret", appSecret));
                params2.add(new BasicNameValuePair("device_code", device_code));
                params2.add(new BasicNameValuePair("grant_type", "urn:ietf:params:oauth:grant-type:device_code"));
                int count = 0;
                tokenJson = null;
                while (!foundToken && !processFailed.get() && count <= 25) {
                    TimeUnit.SECONDS.sleep(5);
                    tokenJson = RequestManager.post(poll, params2);
                    if (tokenJson == null) {
                        // Here a failed request ends the whole flow immediately, leaving tokenJson
                        // null.
                        processFailed.set(true);
                        return;
                    }
                    JsonNode rootNode3 = mapper.readTree(tokenJson);

                    if (rootNode3.get("access_token") != null) {
                        foundToken = true;
                        storeToken();
                    } else if (rootNode3.get("error") != null) {
                        String error = StringUtils.strip(rootNode3.get("error").toString(), "\"");
                        // As in the GUI loop, only authorization_pending keeps polling.
                        if (error.equals("authorization_pending")) {
                            // authorization pending
                        } else {
                            // authorization not pending, so expired or access denied
                            processFailed.set(true);
                        }
                    }
                    if (foundToken) {
                        IPTVBoss.getMainLogger().write(new TextFormatter().setVariable("filepath", "gdcredentials.json").format("cloudProvider.saveAuth"), LogLevel.INFO);
                    }
                    count++;
                }
            }
        } catch (IOException | InterruptedException e) {
            IPTVBoss.getErrorHandler().handleError("Google Drive Error", "A Google Drive Error Occurred", e);
        }

    }

    /**
     * Appends a zero-width space after slashes, ?, &, =, dots and hyphens so JavaFX can wrap a
     * long URL inside the fixed 600-pixel hyperlink. For example, "a/b" becomes "a/" + zero-width
     * space + "b". The string looks the same but is no longer a usable URL.
     */
    private static String makeUrlWrappable(String url) {
        return url.replace("/", "/\u200B")
                .replace("?", "?\u200B")
                .replace("&", "&\u200B")
                .replace("=", "=\u200B")
                .replace(".", ".\u200B")
                .replace("-", "-\u200B");
    }

    /**
     * Writes whatever tokenJson currently holds. It is called only after a response containing
     * access_token, so the saved text is always a token response.
     */
    private void storeToken() {
        // In the Google Drive implementation we store the credentials token in our config file directly
        IPTVBoss.getConfig().setCloudToken(tokenJson);
    }

}
