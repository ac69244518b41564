/*
 * Sends a link to the TinyURL create endpoint under the configured base address and returns the
 * short link it answers with, or an empty string on refusal, request failure or a missing answer.
 * shortener builds a JSON POST carrying the configured bearer key, sends it on a new HttpClient
 * and reads the answer with the shared ObjectMapper. Failures are written through log, which does
 * nothing while no main logger exists.
 */
package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/**
 * Shortens links through the TinyURL API at the address the settings hold
 * (tinyUrlApiBaseUrl), authorised by the API key of the settings.
 */
public final class TinyUrlApi {

    private static final ObjectMapper mapper = new ObjectMapper();

    private TinyUrlApi() {
    }

    /**
     * Posts {"url": link} to BASE/create and returns data.tiny_url of the answer. An empty string
     * when the link is empty or the service does not give a short link.
     */
    public static String shortener(String link) {
        if (link == null || link.isBlank() || IPTVBoss.getConfig() == null) {
            return "";
        }
        String base = IPTVBoss.getConfig().getTinyUrlApiBaseUrl();
        // Trailing slashes are stripped so that a base of "x//" yields "x/create" rather than
        // "x///create".
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // A timeout of zero or less falls back to 30 seconds, used both for connecting and for the
        // whole request.
        int timeout = IPTVBoss.getConfig().getTimeOut() > 0 ? IPTVBoss.getConfig().getTimeOut() : 30;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/create"))
                    .timeout(Duration.ofSeconds(timeout))
                    .header("Authorization", "Bearer " + IPTVBoss.getConfig().getTinyUrlAPIKey())
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(Map.of("url", link))))
                    .build();
            HttpResponse<String> response = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(timeout))
                    .build()
                    .send(request, HttpResponse.BodyHandlers.ofString());
            // Only statuses of 400 and above stop here; any lower status goes on to the body.
            if (response.statusCode() >= 400) {
                log("TinyURL refused the link with HTTP " + response.statusCode());
                return "";
            }
            // path() gives a missing node instead of null, so an answer without data or tiny_url
            // ends as "" at the text check below.
            JsonNode tinyUrl = mapper.readTree(response.body()).path("data").path("tiny_url");
            return tinyUrl.isTextual() ? tinyUrl.asText() : "";
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException covers a base address that URI.create cannot parse.
            log("TinyURL request failed: " + e.getMessage());
            return "";
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller can still see it.
            Thread.currentThread().interrupt();
            return "";
        }
    }

    private static void log(String message) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }
}
