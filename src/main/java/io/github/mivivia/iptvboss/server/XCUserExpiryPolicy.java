/*
 * Works out the expiry string reported to a user for one layout. expiryForLayout walks the
 * layout's enabled live, VOD and series groups, follows linked groups to their targets, and
 * gathers the source ids of enabled channels the user may access. expiryForSources then compares
 * those ids with the user's enabled credentials and returns the latest expiry, or null.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.User;

import java.util.HashSet;
import java.util.Set;

public final class XCUserExpiryPolicy {

    /**
     * Only static methods are offered, so instances are blocked.
     */
    private XCUserExpiryPolicy() {
    }

    public static String expiryForLayout(User user, Layout layout) {
        Set<Integer> sourceIds = new HashSet<>();
        Database database = IPTVBoss.getDatabase();
        for (Category.Type type : new Category.Type[]{Category.Type.LIVE, Category.Type.VOD, Category.Type.SERIES}) {
            for (LayoutGroup group : database.getLayoutGroups(layout.getLayoutId(), type)) {
                if (!group.isEnabled()) continue;
                // Linked groups take their channels from the group they point to
                LayoutGroup effective = group instanceof LinkedLayoutGroup linked
                        ? database.getLayoutGroup(linked.getLinkedLayoutId(), linked.getLinkedGroupId())
                        : group;
                // A linked group whose target lookup returns null adds no sources.
                if (effective == null) continue;
                for (LayoutChannel channel : database.getLayoutChannels(effective.getLayoutId(), effective.getGroupId())) {
                    if (channel.isEnabled() && XCRequestSupport.canAccessLayoutChannel(user, channel)) {
                        // The set keeps each source once, however many channels share it.
                        sourceIds.add(channel.getSourceId());
                    }
                }
            }
        }
        return expiryForSources(user, sourceIds);
    }

    static String expiryForSources(User user, Set<Integer> sourceIds) {
        // Zero doubles as "no matching credential", which becomes null at the end.
        long latest = 0L;
        for (User.Credential credential : user.getCredentials()) {
            if (!credential.getEnabled() || !sourceIds.contains(credential.getSourceId())) continue;
            long expiry = credential.getExpiry();
            // A credential without an expiry means no overall expiry
            if (expiry <= 0L) return null;
            // Example: matching expiries 1000 and 2500 give "2500", but one matching credential
            // with expiry 0 makes the result null whatever its position.
            latest = Math.max(latest, expiry);
        }
        return latest == 0L ? null : Long.toString(latest);
    }
}
