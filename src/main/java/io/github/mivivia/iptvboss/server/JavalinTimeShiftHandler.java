/*
 * Turns an authenticated timeshift request into a 302 redirect to the upstream source's timeshift
 * URL. Control passes through request logging, the update guard, layout authentication, a
 * parameter check, stream id resolution, channel/source lookups and channel authorization. It then
 * applies a timezone correction for XC sources, builds the URL and records the playback. Each
 * failure path writes an invalid-request response and returns early.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.XcStreamIds;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.javalin.http.Context;
import io.javalin.http.HttpStatus;

import java.util.Map;

/**
 * Handles timeshift playback requests for the Javalin XC Server.
 */
final class JavalinTimeShiftHandler {

    /**
     * Context attribute key for the resolved layout id, written as a decimal string once the
     * stream id resolves.
     */
    private static final String CTX_CHANNEL_LAYOUT_ID = "xc.channelLayoutId";

    void handle(Context ctx) {
        IPTVBoss.getXCServer().outputToConsole("TimeShiftHandler", true);
        XCStreamSupport.logRequest(ctx, false);

        if (XCRequestSupport.rejectIfUpdating(ctx)) {
            return;
        }

        // A null result ends handling here, and this method writes nothing further in that case.
        XCAuthenticatedLayoutRequest request = XCRequestSupport.authenticateLayoutRequest(ctx, false);
        if (request == null) {
            return;
        }

        Map<String, String> requestParams = request.requestParams();
        // All five keys must be present, but their values are not checked for emptiness here
        // except the stream id below.
        if (!requestParams.containsKey("username")
                || !requestParams.containsKey("password")
                || !requestParams.containsKey("stream")
                || !requestParams.containsKey("start")
                || !requestParams.containsKey("duration")) {
            XCRequestSupport.sendInvalidRequest(ctx, "missing_timeshift_parameters");
            return;
        }

        try {
            String streamId = requestParams.get("stream");
            String duration = requestParams.get("duration");
            String start = requestParams.get("start");
            LayoutChannel layoutChannel;

            // Only 1 to 19 ASCII digits pass, so "1234" continues while "12a" or an empty value is
            // rejected before any database lookup.
            if (streamId == null || !streamId.matches("[0-9]{1,19}")) {
                XCRequestSupport.sendInvalidRequest(ctx, "malformed_stream_id");
                return;
            }
            XcStreamIds.Target target = IPTVBoss.getDatabase().getXcStreamIds().resolve(streamId);
            if (target == null) {
                XCRequestSupport.sendInvalidRequest(ctx, "channel_not_found");
                return;
            }

            // The attribute is set before authorization, so it is present on the context even when
            // authorization later refuses the request.
            String layoutId = Integer.toString(target.layoutId());
            ctx.attribute(CTX_CHANNEL_LAYOUT_ID, layoutId);

            layoutChannel = IPTVBoss.getDatabase().getLayoutChannel(layoutId, target.channelId());
            // Lookups are chained null-safely and authorization runs before the null checks, so a
            // refusal from authorizeChannel takes precedence over upstream_channel_not_found or
            // source_not_found.
            Channel channel = layoutChannel == null ? null : IPTVBoss.getDatabase().getChannel(layoutChannel.getSourceId(), layoutChannel.getChannelKey(), "LIVE");
            Source source = channel == null ? null : IPTVBoss.getDatabase().getSource(channel.getSourceId());
            if (!XCStreamSupport.authorizeChannel(ctx, request.user(), request.layout(), layoutChannel)) {
                return;
            }
            if (channel == null || source == null) {
                XCRequestSupport.sendInvalidRequest(ctx, channel == null ? "upstream_channel_not_found" : "source_not_found");
                return;
            }

            // Only XC sources whose timezone is not "utc" (any case) get the start value
            // rewritten; every other source receives start exactly as the client sent it.
            if (source instanceof XCSource xcSource && !xcSource.getTimezone().equalsIgnoreCase("utc")) {
                start = XCStreamSupport.getCorrectTime(start, xcSource.getTimezone());
            }

            String url = source.getUrl() + "timeshift/"
                    + IPTVBoss.getXCServer().getUsername(request.user(), source) + "/"
                    + IPTVBoss.getXCServer().getPassword(request.user(), source) + "/"
                    + duration + "/" + start + "/" + channel.getChannelKey() + ".ts";
            IPTVBoss.getXCServer().outputToConsole(url, false);

            // The redirect is issued before the activity is recorded, and the activity uses the
            // raw stream parameter rather than the resolved target.
            ctx.redirect(url, HttpStatus.FOUND);
            XCUserActivityTracker.recordPlayback(request.user(), "timeshift",
                    LayoutChannelNameResolver.resolveActivityName(layoutChannel, channel, source),
                    requestParams.get("stream"));
        } catch (NumberFormatException e) {
            XCRequestSupport.sendInvalidRequest(ctx, "malformed_stream_id");
        } catch (Exception e) {
            XCStreamSupport.logFailure(ctx, "playback_exception", e);
            XCRequestSupport.sendInvalidRequest(ctx);
        }
    }
}
