package io.github.mivivia.iptvboss.utils.xccloud;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.Config;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Player links through the XC Server. While the XC Server is the database-sync provider and its
 * URL is known, a user's playlist and guide for a layout are served by the XC Server under the
 * user's name and the password of that user for that layout:
 * "URL/get.php?username=U&password=P&type=m3u_plus&output=ts" and
 * "URL/xmltv.php?username=U&password=P". Otherwise the cloud-provider links stay in use.
 */
public final class XCUserLinkBuilder {

    private XCUserLinkBuilder() {
    }

    public static boolean shouldUseXcLinks() {
        Config config = IPTVBoss.getConfig();
        return config != null && config.isXcDatabaseSyncProvider() && !serverUrl(config).isEmpty();
    }

    /**
     * The XC playlist link of the user for the layout; "" when XC links are not in use or there
     * is no user, layout or XC password for them.
     */
    public static String m3u(User user, Layout layout) {
        String login = shouldUseXcLinks() ? login(user, layout) : "";
        return login.isEmpty() ? "" : serverUrl(IPTVBoss.getConfig()) + "/get.php?" + login + "&type=m3u_plus&output=ts";
    }

    /**
     * The XC guide link of the user for the layout while XC links are in use, else the given
     * published guide link.
     */
    public static String resolveEpg(User user, Layout layout, String publishedLink) {
        if (shouldUseXcLinks()) {
            String login = login(user, layout);
            return login.isEmpty() ? "" : serverUrl(IPTVBoss.getConfig()) + "/xmltv.php?" + login;
        }
        return publishedLink == null ? "" : publishedLink;
    }

    /**
     * TinyURL links point at cloud files, so they are not offered while XC links are in use.
     */
    public static String resolveTinyUrl(String tinyUrl) {
        return shouldUseXcLinks() || tinyUrl == null ? "" : tinyUrl;
    }

    private static String login(User user, Layout layout) {
        Database database = IPTVBoss.getDatabase();
        if (user == null || layout == null || database == null) {
            return "";
        }
        String password = database.getXcPasswords().password(user.getUserNumber(), layout.getLayoutId());
        if (password == null || password.isEmpty()) {
            return "";
        }
        return "username=" + URLEncoder.encode(user.getUserName(), StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
    }

    private static String serverUrl(Config config) {
        String url = config.getServerUrl() == null ? "" : config.getServerUrl().trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
