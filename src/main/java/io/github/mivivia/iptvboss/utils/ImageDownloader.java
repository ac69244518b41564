package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;

import javafx.scene.image.Image;

/**
 * Loads one logo image at a time for the Layout Editor. The download blocks the calling thread
 * and can be cancelled from another one.
 */
public class ImageDownloader {

    private static final int TIMEOUT_MILLIS = 8000;
    private static final int MAX_IMAGE_BYTES = 10 * 1024 * 1024;

    private volatile URLConnection connection;
    private volatile boolean cancelled;

    /**
     * The image at url, or null when the download fails, is cancelled, is larger than 10 MB or is
     * no image.
     */
    public Image downloadImage(String url) {
        if (url == null || url.isBlank() || cancelled) {
            return null;
        }
        try {
            URLConnection opened = URI.create(url.trim()).toURL().openConnection();
            connection = opened;
            opened.setConnectTimeout(TIMEOUT_MILLIS);
            opened.setReadTimeout(TIMEOUT_MILLIS);
            String userAgent = IPTVBoss.getConfig() == null ? null : IPTVBoss.getConfig().getUserAgent();
            if (userAgent != null && !userAgent.isBlank()) {
                opened.setRequestProperty("User-Agent", userAgent);
            }
            if (opened instanceof HttpURLConnection http && http.getResponseCode() >= 400) {
                return null;
            }
            byte[] bytes;
            try (InputStream in = opened.getInputStream()) {
                bytes = in.readNBytes(MAX_IMAGE_BYTES + 1);
            }
            if (cancelled || bytes.length == 0 || bytes.length > MAX_IMAGE_BYTES) {
                return null;
            }
            Image image = new Image(new ByteArrayInputStream(bytes));
            return image.isError() ? null : image;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        } finally {
            connection = null;
        }
    }

    /**
     * Stops a download in progress; this downloader then loads nothing more.
     */
    public void cancelDownload() {
        cancelled = true;
        URLConnection current = connection;
        if (current instanceof HttpURLConnection http) {
            http.disconnect();
        }
    }
}
