package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.XcUserLayoutPasswords;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.Config;
import io.javalin.http.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Login and refusal rules shared by the XC player endpoints.
 */
final class XCRequestSupport {
    static final String CTX_AUTHENTICATED_LAYOUT_ID = "xc.authenticatedLayoutId";
    /** The answer Xtream Codes players read as a failed login. */
    private static final String INVALID_BODY = "{\"user_info\":{\"auth\":0}}";

    private XCRequestSupport() {
    }

    /**
     * Answers 503 with Retry-After while the server waits for its first database or swaps its
     * runtime, so players retry instead of treating the login as wrong.
     */
    static boolean rejectIfUpdating(Context ctx) {
        XCServer server = IPTVBoss.getXCServer();
        if (server != null && !server.isBootstrapPending() && !server.isChangeoverActive()) {
            return false;
        }
        XCStreamSupport.logFailure(ctx, "server_updating", null);
        ctx.status(503);
        ctx.header("Retry-After", "5");
        return true;
    }

    /**
     * Writes the refusal only; the caller has already logged why.
     */
    static void sendInvalidRequest(Context ctx) {
        ctx.status(401);
        ctx.contentType("application/json; charset=utf-8");
        ctx.result(INVALID_BODY);
    }

    static void sendInvalidRequest(Context ctx, String reason) {
        XCStreamSupport.logFailure(ctx, reason, null);
        sendInvalidRequest(ctx);
    }

    /**
     * Resolves the username and password parameters to a user and layout. Returns null after an
     * answer has been written: 401 for a refused login, 503 while the logins are not loaded.
     */
    static XCAuthenticatedLayoutRequest authenticateLayoutRequest(Context ctx, boolean playlistRequest) {
        Map<String, String> params = requestParams(ctx);
        String username = params.get("username");
        String password = params.get("password");
        if (username == null || password == null) {
            sendInvalidRequest(ctx, "missing_credentials");
            return null;
        }
        XcUserLayoutPasswords passwords = IPTVBoss.getDatabase().getXcPasswords();
        if (!passwords.ready()) {
            XCStreamSupport.logFailure(ctx, "credentials_unavailable", null);
            ctx.status(503);
            ctx.header("Retry-After", "5");
            return null;
        }
        XcUserLayoutPasswords.Login login = passwords.resolve(username, password);
        if (login == null) {
            sendInvalidRequest(ctx, "invalid_credentials");
            return null;
        }
        Layout layout = IPTVBoss.getDatabase().getLayout(login.layoutId());
        ctx.attribute(CTX_AUTHENTICATED_LAYOUT_ID, login.layoutId());
        User user = IPTVBoss.getDatabase().getUser(login.userNumber());
        if (!isAuthorizedLayoutRequest(user, layout, password, playlistRequest)) {
            sendInvalidRequest(ctx, "layout_access_denied");
            return null;
        }
        return new XCAuthenticatedLayoutRequest(user, layout, params);
    }

    /**
     * The user and layout must both be enabled, the layout must be served over XC and assigned to
     * the user, and a blank password never passes. Playlist downloads (get.php) also need M3U
     * fetching switched on in the XC settings.
     */
    static boolean isAuthorizedLayoutRequest(User user, Layout layout, String password, boolean playlistRequest) {
        if (user == null || layout == null || password == null || password.isBlank()) {
            return false;
        }
        if (!user.isEnabled() || !layout.isEnabled() || !layout.isXCEnabled()) {
            return false;
        }
        List<Integer> assigned = layout.getEnabledUsersArray();
        if (assigned == null || !assigned.contains(user.getUserNumber())) {
            return false;
        }
        if (playlistRequest) {
            Config config = IPTVBoss.getConfig();
            return config != null && config.isM3UFetchingEnabled();
        }
        return true;
    }

    /**
     * A user sees a layout channel only through an enabled credential for the channel's source.
     */
    static boolean canAccessLayoutChannel(User user, LayoutChannel channel) {
        return user != null && channel != null && hasEnabledCredential(user, channel.getSourceId());
    }

    static boolean hasEnabledCredential(User user, int sourceId) {
        if (user == null || user.getCredentials() == null) {
            return false;
        }
        for (User.Credential credential : user.getCredentials()) {
            if (credential != null && credential.getSourceId() == sourceId && credential.getEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Query parameters, then form parameters of a form POST, first value per name.
     */
    static Map<String, String> requestParams(Context ctx) {
        Map<String, String> params = new LinkedHashMap<>();
        ctx.queryParamMap().forEach((name, values) -> {
            if (!values.isEmpty()) params.put(name, values.getFirst());
        });
        String contentType = ctx.contentType();
        if (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            ctx.formParamMap().forEach((name, values) -> {
                if (!values.isEmpty()) params.putIfAbsent(name, values.getFirst());
            });
        }
        return params;
    }
}
