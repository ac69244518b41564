package io.github.mivivia.iptvboss.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.services.GuiSourceSyncRunner;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the loaded sources and answers for them: sources by id, the source channel behind a
 * layout channel, the users that may use the sources, and the default user (user 1), which holds a
 * credential for every source.
 */
public class SourceManager {

    /**
     * Sorts users by name, ignoring case.
     */
    public static final Comparator<User> userAlphabetizeComparator =
            Comparator.comparing(User::getUserName, String.CASE_INSENSITIVE_ORDER);

    /**
     * An expiry notice goes out when a credential expires within this many seconds (7 days).
     */
    private static final long EXPIRY_NOTICE_WINDOW_SECONDS = 7L * 24 * 60 * 60;

    /**
     * What the advanced dummy EPG preview needs about one channel: the source channel and the
     * layout group it is shown in.
     */
    public record AdvancedDummyDetails(Channel channel, LayoutGroup layoutGroup) {
    }

    private final ArrayList<Source> sources = new ArrayList<>();

    /**
     * The held list itself, so callers that replace a source change what the manager holds.
     */
    public ArrayList<Source> getSources() {
        return sources;
    }

    public Source getSource(int sourceId) {
        for (Source source : sources) {
            if (source.getSourceId() == sourceId) {
                return source;
            }
        }
        return null;
    }

    /**
     * Adds a loaded or new source with its stored categories and channels (a source loaded in
     * safe mode keeps its channels in the database); its tables are made by whoever added its
     * row. With sync the source is synced at once, and a failed sync is stored as failed.
     */
    public void addSource(Source source, boolean sync) {
        source.loadCategories();
        if (!source.isSafeMode()) {
            source.loadChannels();
        }
        sources.add(source);
        if (sync) {
            try {
                source.sync(false, false);
            } catch (IOException | java.sql.SQLException e) {
                source.markSyncFailed(IPTVBoss.getCurrentSyncRunId());
                IPTVBoss.getDatabase().updateSource(source);
                if (IPTVBoss.getMainLogger() != null) {
                    IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
                }
            }
        }
    }

    /**
     * Takes a source just added in its dialog: the default user gets a credential for it, the
     * source is synced in the GUI's progress window, and with addEpgSource the EPG source the
     * source offers is added after the sync.
     */
    public void addSourceAndSync(Source source, boolean addEpgSource) {
        source.loadCategories();
        sources.add(source);
        updateDefaultUser(source);
        GuiSourceSyncRunner.runSingle(source, false, false, "Syncing Source: " + source.getName(),
                "Error Syncing Source", "GUI new source synchronization");
        if (addEpgSource && IPTVBoss.getEpgManger() != null) {
            IPTVBoss.getEpgManger().addEpgSourceFromSource(source);
        }
    }

    /**
     * Drops the source from the manager, its credentials from every user, its tables from the
     * database and its channels from the layouts.
     */
    public void removeSource(Source source) {
        sources.remove(source);
        Database database = IPTVBoss.getDatabase();
        for (User user : database.getUsers()) {
            if (user.getCredentials().removeIf(credential -> credential.getSourceId() == source.getSourceId())) {
                database.updateUser(user);
            }
        }
        database.removeSource(source);
        IPTVBoss.getLayoutManager().updateLayouts();
    }

    /**
     * The source channel a layout channel shows, or null when its source or channel is gone.
     */
    public Channel getChannel(LayoutChannel layoutChannel) {
        Source source = getSource(layoutChannel.getSourceId());
        if (source == null) {
            return null;
        }
        if (source.isSafeMode()) {
            return IPTVBoss.getDatabase().getChannel(source.getSourceId(), layoutChannel.getChannelKey(),
                    layoutChannel.getType().toString());
        }
        return source.getChannel(layoutChannel.getType(), layoutChannel.getChannelKey(), layoutChannel.getCategoryId());
    }

    public ArrayList<Channel> getAddedChannels(Source source) {
        return source.getChannels(SelectionType.NEW, null, null);
    }

    public ArrayList<Channel> getDeleledChannels(Source source) {
        return source.getChannels(SelectionType.DELETED, null, null);
    }

    /**
     * Whether a source already takes the name; tableName is the name with its spaces turned
     * into underscores, and names match ignoring case.
     */
    public boolean hasSources(String tableName) {
        for (Source source : sources) {
            if (source.getName().replaceAll(" ", "_").equalsIgnoreCase(tableName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether another source than the one being edited has the name, ignoring case.
     */
    public boolean hasSourcesWithName(Source edited, String name) {
        for (Source source : sources) {
            if (source != edited && source.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<User> getUsers() {
        return IPTVBoss.getDatabase().getUsers();
    }

    public User getUser(int userNumber) {
        return IPTVBoss.getDatabase().getUser(userNumber);
    }

    /**
     * Makes sure user 1 exists and holds a credential for every loaded source.
     */
    public void ensureDefaultUser() {
        Database database = IPTVBoss.getDatabase();
        User user = database.getUser(1);
        if (user == null) {
            ArrayList<User.Credential> credentials = new ArrayList<>();
            for (Source source : sources) {
                credentials.add(newCredential(source));
            }
            database.recoverDefaultUser(credentials);
            return;
        }
        boolean changed = false;
        for (Source source : sources) {
            if (findCredential(user, source) == null) {
                user.getCredentials().add(newCredential(source));
                changed = true;
            }
        }
        if (changed) {
            database.updateUser(user);
        }
    }

    /**
     * Gives user 1 a credential for the source when it lacks one; for an XC source the
     * credential's expiry follows the account's.
     */
    public void updateDefaultUser(Source source) {
        Database database = IPTVBoss.getDatabase();
        User user = database.getUser(1);
        if (user == null) {
            ensureDefaultUser();
            return;
        }
        User.Credential credential = findCredential(user, source);
        if (credential == null) {
            credential = newCredential(source);
            user.getCredentials().add(credential);
        }
        credential.setExpiry(expiryOf(source, credential.getExpiry()));
        database.updateUser(user);
    }

    /**
     * Reads the account of every XC source again (unless the source turned those checks off)
     * so user 1's credentials carry the current expiries, then, when expiry notifications are on,
     * mails each enabled user with an address whose enabled credential expires within seven days
     * (expiry_notice.txt) or has expired within the last day (expired_notice.txt). The templates
     * come from the email template folder; {user}, {source} and {expiry} are filled in.
     */
    public void checkUserExpiryDates() {
        for (Source source : sources) {
            if (source instanceof XCSource xcSource && !source.isNoGuiUserChecksDisabled()) {
                try {
                    xcSource.updateAccountInfo();
                    updateDefaultUser(source);
                } catch (IOException e) {
                    Source.log("Could not read the account of " + source.getName() + ": " + e.getMessage());
                }
            }
        }
        if (IPTVBoss.getConfig() == null || !IPTVBoss.getConfig().isExpiryNotificationsEnabled()
                || IPTVBoss.getJavaXMailUtil() == null) {
            return;
        }
        long now = Instant.now().getEpochSecond();
        for (User user : getUsers()) {
            if (!user.isEnabled() || user.getEmailAddress() == null || user.getEmailAddress().isBlank()) {
                continue;
            }
            for (User.Credential credential : user.getCredentials()) {
                Source source = getSource(credential.getSourceId());
                long expiry = credential.getExpiry();
                if (source == null || !credential.getEnabled() || expiry <= 0) {
                    continue;
                }
                String template = null;
                if (expiry > now && expiry - now <= EXPIRY_NOTICE_WINDOW_SECONDS) {
                    template = "expiry_notice.txt";
                } else if (expiry <= now && now - expiry < 24 * 60 * 60) {
                    template = "expired_notice.txt";
                }
                if (template != null) {
                    sendNotice(user, source, expiry, template);
                }
            }
        }
    }

    private void sendNotice(User user, Source source, long expiry, String template) {
        try {
            String text = Files.readString(Path.of(IPTVBoss.getEmailTemplateDirectory() + template), StandardCharsets.UTF_8);
            String date = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                    .format(Instant.ofEpochSecond(expiry).atZone(ZoneId.systemDefault()));
            text = text.replace("{user}", user.getUserName()).replace("{source}", source.getName()).replace("{expiry}", date);
            IPTVBoss.getJavaXMailUtil().sendMail(user.getEmailAddress(), "IPTVBoss - " + source.getName(), text);
        } catch (Exception e) {
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
        }
    }

    /**
     * The syncs a GUI start runs: every source that syncs on start, was loaded with a forced
     * sync or never synced, in load order.
     */
    public GuiSourceSyncRunner.StartupQueue collectGuiStartupSyncQueue() {
        ArrayList<GuiSourceSyncRunner.Request> requests = new ArrayList<>();
        for (Source source : sources) {
            if (source.syncOnStart() || source.isForceSync() || source.getLastSync() == null || source.getLastSync().isBlank()) {
                requests.add(new GuiSourceSyncRunner.Request(source, false, false));
            }
        }
        return new GuiSourceSyncRunner.StartupQueue(this, List.copyOf(requests));
    }

    private static User.Credential findCredential(User user, Source source) {
        for (User.Credential credential : user.getCredentials()) {
            if (credential != null && credential.getSourceId() == source.getSourceId()) {
                return credential;
            }
        }
        return null;
    }

    private static User.Credential newCredential(Source source) {
        User.Credential credential = new User.Credential();
        credential.setSourceId(source.getSourceId());
        credential.setEnabled(true);
        credential.setAlturl("");
        credential.setExpiry(expiryOf(source, 0L));
        return credential;
    }

    /**
     * An XC source's account expiry in epoch seconds; other sources, and an XC account without
     * a readable expiry, keep the given value.
     */
    private static long expiryOf(Source source, long current) {
        if (source instanceof XCSource xcSource && xcSource.getExpiry() != null) {
            try {
                return Long.parseLong(xcSource.getExpiry().trim());
            } catch (NumberFormatException ignored) {
                // No readable expiry: the credential keeps its own.
            }
        }
        return current;
    }
}
