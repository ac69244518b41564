package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.javalin.http.Context;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.DateTimeException;
import java.util.HashSet;
import java.util.Set;

/**
 * Logging, channel authorization and time conversion for the XC stream and timeshift endpoints.
 */
final class XCStreamSupport {
    /** Xtream Codes timeshift start, e.g. "2024-05-01:20-30". */
    private static final DateTimeFormatter TIMESHIFT_START = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm");

    private XCStreamSupport() {
    }

    /**
     * Stream paths carry the password as a path segment and other requests as a parameter; both
     * are masked before the line is written.
     */
    static void logRequest(Context ctx, boolean streamPath) {
        Logger logger = logger();
        if (logger != null) {
            logger.write("XC request | " + ctx.method() + " " + describe(ctx, streamPath) + " | ip=" + ctx.ip(), LogLevel.VERBOSE);
        }
    }

    static void logFailure(Context ctx, String reason, Exception e) {
        Logger logger = logger();
        if (logger == null) {
            return;
        }
        logger.write("XC request refused | reason=" + reason + " | " + describe(ctx, isStreamPath(ctx)) + " | ip=" + ctx.ip(), LogLevel.INFO);
        if (e != null) {
            logger.write(e, LogLevel.INFO);
        }
    }

    /**
     * The channel must exist, be enabled, sit in an enabled group that the login layout serves
     * (its own or one reached through a link) and come from a source the user holds an enabled
     * credential for. A refusal is answered here.
     */
    static boolean authorizeChannel(Context ctx, User user, Layout layout, LayoutChannel layoutChannel) {
        if (layoutChannel == null) {
            XCRequestSupport.sendInvalidRequest(ctx, "channel_not_found");
            return false;
        }
        if (!layoutChannel.isEnabled() || !isServedByLayout(layout, layoutChannel)) {
            XCRequestSupport.sendInvalidRequest(ctx, "channel_access_denied");
            return false;
        }
        if (!XCRequestSupport.canAccessLayoutChannel(user, layoutChannel)) {
            XCRequestSupport.sendInvalidRequest(ctx, "upstream_credentials_unavailable");
            return false;
        }
        return true;
    }

    /**
     * Converts a timeshift start given in UTC to the provider's timezone, keeping the format.
     * A start or timezone that cannot be read is passed on unchanged.
     */
    static String getCorrectTime(String time, String timezone) {
        try {
            LocalDateTime utc = LocalDateTime.parse(time, TIMESHIFT_START);
            return utc.atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.of(timezone)).format(TIMESHIFT_START);
        } catch (DateTimeException | NullPointerException e) {
            return time;
        }
    }

    /**
     * Follows linked groups to the group that holds the channels. Returns null for a missing
     * target or a cycle.
     */
    static LayoutGroup resolveLinkedGroup(LayoutGroup group) {
        LayoutGroup current = group;
        Set<String> seen = new HashSet<>();
        while (current instanceof LinkedLayoutGroup link) {
            if (!seen.add(link.getLinkedLayoutId() + ":" + link.getLinkedGroupId())) {
                return null;
            }
            current = IPTVBoss.getDatabase().getLayoutGroup(link.getLinkedLayoutId(), link.getLinkedGroupId());
        }
        return current;
    }

    private static boolean isServedByLayout(Layout layout, LayoutChannel layoutChannel) {
        Category.Type type = layoutChannel.getType();
        for (LayoutGroup group : IPTVBoss.getDatabase().getLayoutGroups(layout.getLayoutId(), type)) {
            if (!group.isEnabled()) continue;
            LayoutGroup source = resolveLinkedGroup(group);
            if (source != null && source.getLayoutId() == layoutChannel.getLayoutId()
                    && source.getGroupId() == layoutChannel.getGroupId()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isStreamPath(Context ctx) {
        String path = ctx.path();
        return !path.endsWith(".php");
    }

    private static String describe(Context ctx, boolean streamPath) {
        String path = ctx.path();
        if (streamPath) {
            String[] parts = path.split("/");
            // The password sits before the stream id: /u/p/id, /type/u/p/id, /type/u/p/d/s/id.
            int passwordIndex = parts.length == 4 ? 2 : parts.length >= 5 ? 3 : -1;
            if (passwordIndex > 0) {
                parts[passwordIndex] = "***";
                path = String.join("/", parts);
            }
            return path;
        }
        String action = ctx.queryParam("action");
        String username = ctx.queryParam("username");
        return path + (action == null ? "" : " action=" + action) + (username == null ? "" : " user=" + username);
    }

    private static Logger logger() {
        XCServer server = IPTVBoss.getXCServer();
        return server == null ? IPTVBoss.getMainLogger() : server.getXcLogger();
    }
}
