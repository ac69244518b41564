/*
 * Serves XC-style playback paths by redirecting the player to the upstream stream URL. A request
 * goes through a path-shape filter, StreamParts parsing, and a credential lookup against layout
 * passwords. Live, movie and timeshift IDs are then resolved from public XC IDs to layout
 * channels. Series requests go straight to a chosen provider source. On success it sends a 302 to
 * the built URL and records playback activity; each failure sends an invalid-request response
 * carrying a reason code.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.XcStreamIds;
import io.github.mivivia.iptvboss.database.XcUserLayoutPasswords;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.ProviderStreamUrl;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.javalin.http.Context;
import io.javalin.http.HttpStatus;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

final class JavalinStreamRedirectHandler {

    void handle(Context ctx) {
        // Paths of other shapes get a bare 404 before anything is logged or parsed.
        if (!isStreamCandidate(ctx.path())) { ctx.status(404); return; }
        XCStreamSupport.logRequest(ctx, true);
        if (XCRequestSupport.rejectIfUpdating(ctx)) return;
        StreamParts streamParts;
        // The request URI is path-only, so "/live/u/p/123.ts" splits into "", "live", "u", "p",
        // "123.ts", which is five parts.
        String url = ctx.req().getRequestURI().toString();
        try { streamParts = new StreamParts(url); }
        catch (RuntimeException e) { XCRequestSupport.sendInvalidRequest(ctx, "malformed_request"); return; }
        IPTVBoss.getXCServer().outputToConsole("StreamRedirectHandler", true);

        // Extract URL parameters
        String username = streamParts.username;
        String password = streamParts.password;
        String channelId = streamParts.channelId;

        XcUserLayoutPasswords passwords = IPTVBoss.getDatabase().getXcPasswords();
        if (!passwords.ready()) {
            XCStreamSupport.logFailure(ctx, "credentials_unavailable", null);
            // Retry-After asks the client to retry in five seconds while the password store is not
            // ready.
            ctx.status(503); ctx.header("Retry-After", "5"); return;
        }
        XcUserLayoutPasswords.Login login = passwords.resolve(username, password);
        if (login == null) { XCRequestSupport.sendInvalidRequest(ctx, "invalid_credentials"); return; }
        // Records the layout that the credentials authenticated.
        Layout layout = IPTVBoss.getDatabase().getLayout(login.layoutId()); ctx.attribute("xc.authenticatedLayoutId", login.layoutId());
        User user = IPTVBoss.getDatabase().getUser(login.userNumber());
        boolean authorized = XCRequestSupport.isAuthorizedLayoutRequest(user, layout, password, false);

        // Ensure the User and Layout are available and authorized to make this request
        if (!authorized || channelId == null) { XCRequestSupport.sendInvalidRequest(ctx, "layout_access_denied"); return; }
        try {
            String streamType = streamParts.type;
            String streamName = "";
            String streamIdForLog = streamParts.channelId;
            String extension = "";
            // Splits at the first dot: "123.m3u8" gives ID "123" and extension ".m3u8", which is
            // appended later to live and timeshift upstream paths.
            if (channelId.contains(".")) {
                extension = channelId.substring(channelId.indexOf("."));
                channelId = channelId.substring(0, channelId.indexOf("."));
            }
            String streamUrl;
            String layoutId = "";
            if (!streamParts.type.equalsIgnoreCase("series")) {
                // Uses the same digit rule as XcStreamIds.resolve(), so a non-numeric ID fails
                // with its own reason code rather than channel_not_found.
                if (!channelId.matches("[0-9]{1,19}")) { XCRequestSupport.sendInvalidRequest(ctx, "malformed_stream_id"); return; }
                XcStreamIds.Target target = IPTVBoss.getDatabase().getXcStreamIds().resolve(channelId);
                if (target == null) { XCRequestSupport.sendInvalidRequest(ctx, "channel_not_found"); return; }
                // The layout comes from the ID's mapping, not from the login; authorizeChannel()
                // then checks that channel against the authenticated layout.
                layoutId = Integer.toString(target.layoutId());
                ctx.attribute("xc.channelLayoutId", layoutId);
                channelId = Integer.toString(target.channelId());
            }
            if (streamParts.type.equalsIgnoreCase("series")) {
                // Prefers the source this user last used in this layout, looked up by
                // "userNumber:layoutId".
                Integer sourceId = IPTVBoss.getXCServer().getLastSourceUsedMap().get(user.getUserNumber() + ":" + layout.getLayoutId());
                boolean fallback = sourceId == null;
                if (fallback) {
                    Set<Integer> providers = getSeriesProviders(layout);
                    // The fallback needs exactly one provider; zero and several get different
                    // reason codes.
                    if (providers.size() != 1) {
                        XCRequestSupport.sendInvalidRequest(ctx, providers.isEmpty() ? "series_source_unavailable" : "series_source_ambiguous");
                        return;
                    }
                    sourceId = providers.iterator().next();
                }
                if (!XCRequestSupport.hasEnabledCredential(user, sourceId)) {
                    XCRequestSupport.sendInvalidRequest(ctx, "upstream_credentials_unavailable");
                    return;
                }
                Source source = IPTVBoss.getDatabase().getSource(sourceId);
                if (source == null) {
                    XCRequestSupport.sendInvalidRequest(ctx, "source_not_found");
                    return;
                }
                // Only a source remembered from earlier use may be a non-XC type; a fallback
                // provider must be XC.
                if (fallback && !"XC".equalsIgnoreCase(source.getType())) {
                    XCRequestSupport.sendInvalidRequest(ctx, "series_source_unsupported");
                    return;
                }
                streamUrl = getStreamBaseUrl(user, source) + "series/" + IPTVBoss.getXCServer().getUsername(user, source) + "/" + IPTVBoss.getXCServer().getPassword(user, source) + "/" + streamParts.channelId;
            } else {
                if (streamParts.type.equalsIgnoreCase("timeshift")) {
                    // layoutId is set whenever this branch runs, because only series requests skip
                    // the resolve step above.
                    LayoutChannel layoutChannel = IPTVBoss.getDatabase().getLayoutChannel(layoutId, Integer.parseInt(channelId));
                    if (!XCStreamSupport.authorizeChannel(ctx, user, layout, layoutChannel)) return;
                    Channel channel = IPTVBoss.getDatabase().getChannel(layoutChannel.getSourceId(), layoutChannel.getChannelKey(), "LIVE");
                    if (channel == null) {
                        XCRequestSupport.sendInvalidRequest(ctx, "upstream_channel_not_found");
                        return;
                    }
                    Source source = IPTVBoss.getDatabase().getSource(channel.getSourceId());
                    if (source == null) {
                        XCRequestSupport.sendInvalidRequest(ctx, "source_not_found");
                        return;
                    }
                    streamName = LayoutChannelNameResolver.resolveActivityName(layoutChannel, channel, source);
                    String start = streamParts.time;
                    // XC sources whose timezone is not UTC get the start time converted by
                    // XCStreamSupport.getCorrectTime().
                    if (source instanceof XCSource xcSource && !xcSource.getTimezone().equalsIgnoreCase("utc")) start = XCStreamSupport.getCorrectTime(streamParts.time, xcSource.getTimezone());
                    streamUrl = getStreamBaseUrl(user, source) + "timeshift/" + IPTVBoss.getXCServer().getUsername(user, source) + "/" + IPTVBoss.getXCServer().getPassword(user, source) + "/" + streamParts.length + "/" + start + "/" + channel.getChannelKey() + extension;
                } else {
                    LayoutChannel layoutChannel = IPTVBoss.getDatabase().getLayoutChannel(layoutId, Integer.parseInt(channelId));
                    if (!XCStreamSupport.authorizeChannel(ctx, user, layout, layoutChannel)) return;
                    // Movie requests look up the VOD channel; every other type looks up LIVE.
                    Channel channel = IPTVBoss.getDatabase().getChannel(layoutChannel.getSourceId(), layoutChannel.getChannelKey(), streamParts.type.equalsIgnoreCase("movie") ? "VOD" : "LIVE");
                    if (channel == null) {
                        XCRequestSupport.sendInvalidRequest(ctx, "upstream_channel_not_found");
                        return;
                    }
                    Source source = IPTVBoss.getDatabase().getSource(channel.getSourceId());
                    if (source == null) {
                        XCRequestSupport.sendInvalidRequest(ctx, "source_not_found");
                        return;
                    }
                    streamName = LayoutChannelNameResolver.resolveActivityName(layoutChannel, channel, source);
                    if (streamParts.type.equalsIgnoreCase("movie")) {
                        streamUrl = channel.getChannelUrl(user, null, source);
                    } else if (streamParts.type.equalsIgnoreCase("none")) {
                        streamType = "live";
                        streamUrl = channel.getChannelUrl(user, null, source);
                    } else {
                        streamType = "live";
                        // Live XC sources get a rebuilt path with the user's upstream credentials
                        // and the request's extension; other sources use the channel URL.
                        if (source.getType().equalsIgnoreCase("XC")) {
                            streamUrl = getStreamBaseUrl(user, source) + "live/" + IPTVBoss.getXCServer().getUsername(user, source) + "/" + IPTVBoss.getXCServer().getPassword(user, source) + "/" + channel.getChannelKey() + extension;
                        } else streamUrl = channel.getChannelUrl(user, null, source);
                    }
                }
            }

            IPTVBoss.getXCServer().outputToConsole(streamUrl, false);
            ctx.redirect(streamUrl, HttpStatus.FOUND);
            // Activity is logged with the raw ID segment, extension included, only after the
            // redirect is set.
            XCUserActivityTracker.recordPlayback(user, streamType, streamName, streamIdForLog);
        } catch (NumberFormatException e) { XCRequestSupport.sendInvalidRequest(ctx, "malformed_stream_id");
        } catch (Exception e) { XCStreamSupport.logFailure(ctx, "playback_exception", e); XCRequestSupport.sendInvalidRequest(ctx); }
    }

    /**
     * Collects source IDs of enabled SERIES channels across the layout's enabled series groups. It
     * returns as soon as a second source appears, because the caller only asks whether there is
     * exactly one.
     */
    private Set<Integer> getSeriesProviders(Layout layout) {
        Set<Integer> providers = new HashSet<>();
        for (LayoutGroup source : IPTVBoss.getDatabase().getLayoutGroups(layout.getLayoutId(), Category.Type.SERIES)) {
            if (!source.isEnabled()) continue;
            LayoutGroup current = source;
            Set<String> seen = new HashSet<>();
            // Follow linked groups to their target, stopping on a cycle
            while (current instanceof LinkedLayoutGroup link) {
                // Link targets are keyed as "layout:group"; revisiting one means a cycle, so that
                // group is skipped. A target that getLayoutGroup() does not return also ends the
                // loop and is skipped.
                if (!seen.add(link.getLinkedLayoutId() + ":" + link.getLinkedGroupId())) { current = null; break; }
                current = IPTVBoss.getDatabase().getLayoutGroup(link.getLinkedLayoutId(), link.getLinkedGroupId());
            }
            if (current == null) continue;
            for (var channel : IPTVBoss.getDatabase().getLayoutChannels(current.getLayoutId(), current.getGroupId()))
                if (channel.isEnabled() && channel.getType() == Category.Type.SERIES) {
                    providers.add(channel.getSourceId());
                    if (providers.size() > 1) return providers;
                }
        }
        return providers;
    }

    private String getStreamBaseUrl(User user, Source source) {
        if (user != null) {
            // Only the first credential for this source is checked; a blank or missing alternate
            // URL falls back to the source URL.
            for (User.Credential credential : user.getCredentials()) {
                if (credential != null && credential.getSourceId() == source.getSourceId()) {
                    String altUrl = credential.getAlturl();
                    if (altUrl != null && !altUrl.isBlank()) return ProviderStreamUrl.baseUrl(altUrl, source.getUrl());
                    break;
                }
            }
        }
        return ProviderStreamUrl.baseUrl(null, source.getUrl());
    }

    private boolean isStreamCandidate(String path) {
        if (path == null || path.isBlank() || path.equals("/")) return false;
        if (path.startsWith("/boss.php") || path.startsWith("/xcserver/") || path.equals("/favicon.ico")) return false;
        String[] spl = path.split("/");
        // String.split drops trailing empty strings, so "/u/p/123/" still counts four parts and
        // passes this check.
        return spl.length == 4 || spl.length == 5 || spl.length == 7;
    }

    private static class StreamParts {
        String username, password, channelId, type, length, time;

        private StreamParts(String url) {
            url = url.replaceAll("http://", "");
            String[] spl = url.split("/");
            // spl[0] is the empty string before the leading slash, so fields start at index 1.
            if (spl.length == 4) {    // no stream type in the path
                type = "none";
                username = decode(spl[1]);
                password = decode(spl[2]);
                channelId = spl[3];
            } else if (spl.length == 5) {    // live / movie / series
                type = spl[1];
                username = decode(spl[2]);
                password = decode(spl[3]);
                channelId = spl[4];
            } else if (spl.length == 7) {    // timeshift with duration and start
                type = spl[1];
                username = decode(spl[2]);
                password = decode(spl[3]);
                length = spl[4];
                time = spl[5];
                channelId = spl[6];
            } else {
                throw new IllegalArgumentException("Invalid stream path");
            }
        }

        private static String decode(String value) {
            // Turning "+" into "%2B" first keeps a literal plus in usernames and passwords, where
            // URLDecoder would otherwise read it as a space; the ID segment is not decoded.
            return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
        }
    }
}
