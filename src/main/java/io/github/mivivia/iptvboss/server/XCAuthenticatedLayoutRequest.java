package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;

import java.util.Map;

/**
 * A player request whose username and password resolved to a user and one of that user's
 * layouts. requestParams holds every query and form parameter, first value per name.
 */
record XCAuthenticatedLayoutRequest(User user, Layout layout, Map<String, String> requestParams) {
}
