package io.github.mivivia.iptvboss.utils.boss;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudPath;

import java.util.List;
import java.util.function.Function;

/**
 * The Boss Player configuration of one user: the playlist and guide links of every layout the
 * user may play through Boss Player, resolved from the cloud paths the outputs were uploaded to.
 */
final class BossConfiguration {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private BossConfiguration() {
    }

    /** The canonical cloud path of a file in a folder, for example ("IPTVBoss/", "a.m3u") gives "/IPTVBoss/a.m3u". */
    static String path(String folder, String name) {
        return CloudPath.normalizeAbsolute((folder == null ? "" : folder) + "/" + name);
    }

    /**
     * The path of the user's playlist of the layout. With a single source user the layout's own
     * file name is used, otherwise the per-user name ("main.m3u" for "bob" is "main_bob.m3u").
     */
    static String m3uPath(Layout layout, User user, boolean singleUser) {
        String name = singleUser ? layout.getM3uFileName()
                : layout.getM3uFileName().replace(".m3u", "_" + user.getUserName() + ".m3u");
        return path(layout.getCloudFolder(), name);
    }

    /**
     * The user plays the layout through Boss Player when both are enabled, the layout has Boss
     * Player output, M3U output and cloud sync on, and the user is one of its enabled users.
     */
    static boolean eligible(User user, Layout layout) {
        return user != null && layout != null && user.isEnabled() && layout.isEnabled()
                && layout.isBossOutputEnabled() && layout.isM3UEnabled() && layout.isCloudSyncEnabled()
                && layout.getEnabledUsers().stream().anyMatch(u -> u.getUserNumber() == user.getUserNumber());
    }

    /**
     * A removed user (null) gets a configuration without playlists, which withdraws the old one.
     * A layout whose playlist has no link yet is left out; the guide is the layout's own when it
     * outputs one, otherwise the universal guide when that is on.
     */
    static ObjectNode build(User user, List<Layout> layouts, boolean singleUser, Config config,
                            Function<String, String> url) {
        ObjectNode configuration = MAPPER.createObjectNode();
        configuration.put("version", 1);
        configuration.put("user", user == null ? "" : user.getUserName());
        ArrayNode playlists = configuration.putArray("playlists");
        if (user == null) {
            return configuration;
        }
        for (Layout layout : layouts) {
            if (!eligible(user, layout)) {
                continue;
            }
            String m3u = url.apply(m3uPath(layout, user, singleUser));
            if (m3u == null || m3u.isBlank()) {
                continue;
            }
            ObjectNode playlist = playlists.addObject();
            playlist.put("name", layout.getName());
            playlist.put("m3u", m3u);
            if (layout.isOutputLayoutEpg()) {
                addGuide(playlist, url, layout.getCloudFolder(), layout.getEpgFileName(),
                        layout.isUploadRawEPG(), layout.isUploadZippedEPG());
            } else if (config.isEnableUniversalEpg()) {
                addGuide(playlist, url, config.getCloudFolder(), config.getEpgFileName(),
                        config.isUploadRawEPG(), config.isUploadZippedEPG());
            }
        }
        return configuration;
    }

    private static void addGuide(ObjectNode playlist, Function<String, String> url, String folder, String fileName,
                                 boolean raw, boolean gzip) {
        if (raw) {
            playlist.put("epg", url.apply(path(folder, fileName)));
        }
        if (gzip) {
            playlist.put("epgGz", url.apply(path(folder, fileName + ".gz")));
        }
    }

    /** The value, or a publication failure when it is missing. */
    static String required(String value) {
        if (value == null || value.isBlank()) {
            throw new BossPublicationException("The cloud provider returned no link for a published file.");
        }
        return value;
    }
}
