/*
 * Keeps user accounts in the USERS table and converts rows to and from User objects, storing
 * credentials and the two link maps as JSON text through one shared ObjectMapper. createUserTable
 * must run before the other methods, since it creates the table and adds the external-id and
 * activity columns that the read methods expect. Methods that change users run inside xcMutation
 * (removeUser and updateUser re-enter themselves through it when it is not yet active) and finish
 * with xcPasswords.reconcile(), so the per-layout password data follows every user change. Reads
 * return null or a partial list on failure rather than throwing, except recoverDefaultUser, which
 * throws IllegalStateException.
 */
package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.boss.BossExportStore;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class Database {

    /**
     * Built with this Database so it can call back into it; reconcile() is called after each
     * insert, update, delete or recovery of a user that goes through xcMutation.
     */
    private final XcUserLayoutPasswords xcPasswords = new XcUserLayoutPasswords(this);

    /**
     * Shared by every method for the JSON columns; getUser(String) turns off
     * FAIL_ON_UNKNOWN_PROPERTIES on it, which then applies to every later read by any method here.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public void createUserTable() {
        // Runs the create, the column migrations and the index as one unit of work on a single
        // connection with auto-commit off.
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement();) {
            connection.setAutoCommit(false);
            final String sql = "CREATE TABLE IF NOT EXISTS USERS (" +
                    "user_number INT AUTO_INCREMENT," +
                    "user_name VARCHAR UNIQUE," +
                    "password VARCHAR," +
                    "credentials VARCHAR," +
                    "alturl VARCHAR," +
                    "m3ulink VARCHAR," +
                    "tinym3ulink VARCHAR," +
                    "enabled BOOLEAN," +
                    "emailaddress VARCHAR," +
                    "PRIMARY KEY (user_number))";

            assert stmt != null;
            stmt.execute(sql);
            // Each ADD COLUMN IF NOT EXISTS brings a table created before these columns existed up
            // to date and is a no-op on a current table, so this method can run at every start.
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS external_id VARCHAR");
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS last_sync_at BIGINT");
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS last_played_at BIGINT");
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS last_played_type VARCHAR");
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS last_played_name VARCHAR");
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS last_played_stream_id VARCHAR");
            // Committed before backfillExternalUserIds runs, so that call works against a table
            // that already has the external_id column.
            connection.commit();
            backfillExternalUserIds();
            // The unique index on external_id is built only after the backfill, so uniqueness is
            // enforced only once the backfill has run over the existing rows.
            stmt.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_users_external_id ON USERS(external_id)");
            connection.commit();
        } catch (SQLException exception) {
            errorHandler(exception);
        }
    }

    /**
     * Counts matching rows by user_number; a query failure leaves count at 0, so errors also
     * report that the user does not exist.
     */
    private boolean doesUserExist(User user) {
        int count = 0;
        final String queryBuilder = "SELECT Count(user_number) FROM USERS WHERE user_number = ? LIMIT 1;";

        try (final Connection connection = getConnection();
             final PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)
        ) {
            preparedStatement.setInt(1, user.getUserNumber());
            try (final ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    count = resultSet.getInt(1);
                }
            }
        } catch (SQLException exception) {
            errorHandler(exception);
        }


        return count > 0;
    }

    /**
     * Generates a fresh password and passes a null external id, so the full overload assigns a
     * random UUID.
     */
    public User addNewUser(String name, ArrayList<User.Credential> credentials) {
        return addNewUser(name, credentials, Utils.getNewPassword(), null);
    }

    /**
     * Flags the GUI backup as dirty before the insert, so the flag is set even when the insert
     * then fails. Returns null on any SQL or JSON error, including a duplicate user_name, which
     * breaks the UNIQUE constraint.
     */
    public User addNewUser(String name, ArrayList<User.Credential> credentials, String password, String externalId) {
        markGuiBackupDirty("user added");
        String queryBuilder = "INSERT INTO USERS (user_name, password, credentials, m3ulink, tinym3ulink, emailaddress, enabled, external_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        try (final Connection connection = getConnection();
             final PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)
        ) {
            try (final Statement statement = connection.createStatement()) {
                preparedStatement.setString(1, name);
                preparedStatement.setString(2, password);
                preparedStatement.setString(3, mapper.writer().writeValueAsString(credentials));
                // The link maps and email address start as empty strings rather than JSON text.
                preparedStatement.setString(4, "");
                preparedStatement.setString(5, "");
                preparedStatement.setString(6, "");
                preparedStatement.setBoolean(7, true);
                // A null or blank external id is replaced with a random UUID, so every row gets a
                // value for the unique index.
                preparedStatement.setString(8, externalId != null && !externalId.isBlank() ? externalId : UUID.randomUUID().toString());
                preparedStatement.executeUpdate();

                // The generated user_number is read on the same connection that ran the insert.
                // The returned User carries that number, but not the external id, because User has
                // no slot for it here.
                try (final ResultSet rs = statement.executeQuery("SELECT LAST_INSERT_ID()")) {
                    if (rs.next()) {
                        return new User(rs.getInt(1), name, password, credentials, new HashMap<Integer, String>(), new HashMap<Integer, String>(), true, "");
                    }
                }
            }
        } catch (SQLException | JsonProcessingException exception) {
            errorHandler(exception);
        }

        return null;
    }

    /**
     * Result of recoverDefaultUser: created is false when user 1 already existed, and layoutIds
     * then is empty; otherwise it lists every layout id read, including layouts that already held
     * user 1.
     */
    public record DefaultUserRecovery(User user, boolean created, List<Integer> layoutIds) {
    }

    /**
     * Recreates the row with user_number 1 when it is missing and attaches it to every layout. All
     * of this happens inside xcMutation, and any SQL or JSON failure is rethrown as
     * IllegalStateException.
     */
    public DefaultUserRecovery recoverDefaultUser(ArrayList<User.Credential> credentials) {
        return xcMutation(() -> {
            // readStrict wraps getUser(1), which itself returns null both for a missing row and
            // for a logged read error.
            User existing = readStrict(() -> getUser(1));
            if (existing != null) {
                return new DefaultUserRecovery(existing, false, List.of());
            }
            try (Connection connection = getConnection()) {
                // Pick a user name that is not taken yet
                String userName = "USER1";
                int suffix = 1;
                try (PreparedStatement nameCheck = connection.prepareStatement("SELECT 1 FROM USERS WHERE user_name = ?")) {
                    // Tries USER1, then USER1_1, USER1_2 and so on until a name has no row. For
                    // example, if USER1 and USER1_1 are taken, the loop stops on USER1_2, because
                    // user_name is UNIQUE.
                    while (true) {
                        nameCheck.setString(1, userName);
                        try (ResultSet rs = nameCheck.executeQuery()) {
                            if (!rs.next()) break;
                        }
                        userName = "USER1_" + suffix++;
                    }
                }
                User user = new User(1, userName, Utils.getNewPassword(), credentials, new HashMap<Integer, String>(), new HashMap<Integer, String>(), true, "");
                // user_number 1 is inserted explicitly instead of being generated. The link
                // columns get '{}' so the read methods can parse them as empty JSON maps.
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO USERS (user_number,user_name,password,credentials,m3ulink,tinym3ulink,emailaddress,enabled,external_id) VALUES (1,?,?,?,'{}','{}','',TRUE,?)")) {
                    insert.setString(1, userName);
                    insert.setString(2, user.getPassword());
                    insert.setString(3, mapper.writeValueAsString(credentials));
                    insert.setString(4, UUID.randomUUID().toString());
                    insert.executeUpdate();
                }
                // Assign the recovered user to every layout
                ArrayList<Integer> layoutIds = new ArrayList<>();
                try (Statement select = connection.createStatement(); ResultSet rows = select.executeQuery("SELECT layoutid,users FROM LAYOUTS"); PreparedStatement update = connection.prepareStatement("UPDATE LAYOUTS SET users = ? WHERE layoutid = ?")) {
                    while (rows.next()) {
                        int layoutId = rows.getInt(1);
                        String users = rows.getString(2);
                        // The users column holds a JSON array of user numbers; a null or blank
                        // value counts as no assignments.
                        ArrayList<Integer> assignments = users == null || users.isBlank()
                                ? new ArrayList<Integer>()
                                : mapper.readValue(users, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                        // JSON text "null" parses to null and is rejected here rather than
                        // overwritten.
                        if (assignments == null) throw new IllegalStateException("Invalid layout user assignments for layout " + layoutId);
                        // Only layouts missing user 1 are rewritten. For example, "[3,5]" becomes
                        // "[3,5,1]", while "[1,4]" is left unchanged but still added to layoutIds.
                        if (!assignments.contains(1)) {
                            assignments.add(1);
                            update.setString(1, mapper.writeValueAsString(assignments));
                            update.setInt(2, layoutId);
                            update.executeUpdate();
                        }
                        layoutIds.add(layoutId);
                    }
                }
                // The table is looked up in the database metadata first, so the delete runs only
                // when XC_USER_LAYOUT_PASSWORDS exists; it removes any rows for user number 1
                // before reconcile runs.
                try (ResultSet tables = connection.getMetaData().getTables(null, null, "XC_USER_LAYOUT_PASSWORDS", new String[]{"TABLE"})) {
                    if (tables.next()) {
                        try (Statement delete = connection.createStatement()) {
                            delete.executeUpdate("DELETE FROM XC_USER_LAYOUT_PASSWORDS WHERE user_number = 1");
                        }
                    }
                }
                xcPasswords.reconcile();
                markGuiBackupDirty("default user recovered");
                return new DefaultUserRecovery(user, true, List.copyOf(layoutIds));
            } catch (SQLException | JsonProcessingException exception) {
                throw new IllegalStateException("Unable to recover default user ID 1", exception);
            }
        });
    }

    /**
     * User 1 is refused before any database work is done, so the default user can never be removed
     * through here.
     */
    public void removeUser(User user) {
        if (user.getUserNumber() == 1) {
            throw new IllegalArgumentException("The default user (ID 1) cannot be deleted.");
        }
        // When called outside an active XC mutation, the method re-enters itself through
        // xcMutation and returns, so the delete below always runs inside it.
        if (!isXcMutationActive()) {
            xcMutation(() -> {
                removeUser(user);
                return null;
            });
            return;
        }
        // A user that is not found, or whose existence check fails, is skipped silently and
        // reconcile is not called.
        if (doesUserExist(user)) {
            markGuiBackupDirty("user removed");
            String queryBuilder = "DELETE FROM USERS WHERE user_number = ?";
            try (final Connection connection = getConnection(); final PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                // With auto-commit off, detaching the user from BossExportStore and deleting the
                // USERS row are committed together by the single commit below.
                connection.setAutoCommit(false);
                BossExportStore.detachUser(connection, user.getUserNumber());
                preparedStatement.setInt(1, user.getUserNumber());
                preparedStatement.executeUpdate();
                connection.commit();
                // Runs only after the commit, so it sees the row already gone.
                xcPasswords.reconcile();
            } catch (SQLException exception) {
                errorHandler(exception);
            }
        }
    }

    /**
     * Rewrites every editable column from the User object. external_id and the activity columns
     * are left unchanged, so those are kept only through recordUserSyncActivity and
     * recordUserPlaybackActivity.
     */
    public void updateUser(User user) {
        // Same re-entry as removeUser: outside an active XC mutation, the update is replayed
        // inside xcMutation.
        if (!isXcMutationActive()) {
            xcMutation(() -> {
                updateUser(user);
                return null;
            });
            return;
        }
        markGuiBackupDirty("user updated");
        String queryBuilder = "UPDATE USERS SET user_name = ?, credentials = ?, m3ulink = ?, tinym3ulink = ?, emailaddress = ?, password = ?, enabled = ? WHERE user_number = ?;";

        try (final Connection connection = getConnection();
             final PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setString(1, user.getUserName());
            preparedStatement.setString(2, mapper.writer().writeValueAsString(user.getCredentials()));
            preparedStatement.setString(3, mapper.writer().writeValueAsString(user.getM3uLinks()));
            preparedStatement.setString(4, mapper.writer().writeValueAsString(user.getTinyM3uLinks()));
            preparedStatement.setString(5, user.getEmailAddress());
            preparedStatement.setString(6, user.getPassword());
            preparedStatement.setBoolean(7, user.isEnabled());
            preparedStatement.setInt(8, user.getUserNumber());
            // An unknown user_number updates zero rows without any error, and reconcile still
            // runs.
            preparedStatement.executeUpdate();
            xcPasswords.reconcile();
        } catch (SQLException | JsonProcessingException exception) {
            errorHandler(exception);
        }
    }

    /**
     * Column positions are looked up once, then reused for every row. A SQL or JSON error stops
     * the loop, and the users read so far are still returned.
     */
    public ArrayList<User> getUsers() {
        ArrayList<User> users = new ArrayList<>();

        String queryBuilder = "SELECT * FROM USERS;";

        try (final Connection connection = getConnection();
             final PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             final ResultSet resultSet = preparedStatement.executeQuery()
        ) {
            final int userNumberIndex = resultSet.findColumn("user_number");
            final int userNameIndex = resultSet.findColumn("user_name");
            final int passwordIndex = resultSet.findColumn("password");
            final int credsIndex = resultSet.findColumn("credentials");
            final int m3ulinkIndex = resultSet.findColumn("m3ulink");
            final int tinyIndex = resultSet.findColumn("tinym3ulink");
            final int enabledNum = resultSet.findColumn("enabled");
            final int emailAddressIndex = resultSet.findColumn("emailaddress");
            while (resultSet.next()) {
                final int userNumber = resultSet.getInt(userNumberIndex);
                final String userName = resultSet.getString(userNameIndex);
                final String password = resultSet.getString(passwordIndex);
                final String creds = resultSet.getString(credsIndex);
                final String m3uLink = resultSet.getString(m3ulinkIndex);
                // Each row's m3ulink text is parsed into a map from integer keys to link strings,
                // and tinym3ulink is parsed the same way below.
                final HashMap<Integer, String> userLinks = mapper.readValue(m3uLink, mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));
                final String tinyM3uLink = resultSet.getString(tinyIndex);
                final HashMap<Integer, String> tinyM3uLinks = mapper.readValue(tinyM3uLink, mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));
                final boolean enabled = resultSet.getBoolean(enabledNum);
                final String emailAddress = resultSet.getString(emailAddressIndex);
                final ArrayList<User.Credential> credentialArrayList = mapper.readValue(creds, mapper.getTypeFactory().constructCollectionType(ArrayList.class, User.Credential.class));

                User user = new User(userNumber, userName, password, credentialArrayList, userLinks, tinyM3uLinks, enabled, emailAddress);
                // Fills in the activity fields that the User constructor does not take.
                populateUserActivity(resultSet, user);
                users.add(user);
            }
        } catch (SQLException | JsonProcessingException exception) {
            errorHandler(exception);
        }
        return users;
    }

    /**
     * user_name is UNIQUE, so at most one row can match. Returns null both when no row matches and
     * when the read fails; the failure is only logged at INFO.
     */
    public User getUser(String username) {

        String queryBuilder = "SELECT * FROM USERS WHERE user_name = ?;";

        // Changes the shared mapper, not a copy, so every later JSON read in this class also
        // ignores unknown properties.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try (final Connection connection = getConnection();
             final PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setString(1, username);
            try (final ResultSet resultSet = preparedStatement.executeQuery()) {
                final int userNumberIndex = resultSet.findColumn("user_number");
                final int userNameIndex = resultSet.findColumn("user_name");
                final int passwordIndex = resultSet.findColumn("password");
                final int credsIndex = resultSet.findColumn("credentials");
                final int m3ulinkIndex = resultSet.findColumn("m3ulink");
                final int tinyIndex = resultSet.findColumn("tinym3ulink");
                final int enabledNum = resultSet.findColumn("enabled");
                final int emailAddressIndex = resultSet.findColumn("emailaddress");
                if (resultSet.next()) {
                    final int userNumber = resultSet.getInt(userNumberIndex);
                    final String userName = resultSet.getString(userNameIndex);
                    final String password = resultSet.getString(passwordIndex);
                    final String creds = resultSet.getString(credsIndex);
                    final String m3uLink = resultSet.getString(m3ulinkIndex);
                    final HashMap<Integer, String> userLinks = mapper.readValue(m3uLink, mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));
                    final String tinyM3uLink = resultSet.getString(tinyIndex);
                    final HashMap<Integer, String> tinyM3uLinks = mapper.readValue(tinyM3uLink, mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));
                    final boolean enabled = resultSet.getBoolean(enabledNum);
                    final String emailAddress = resultSet.getString(emailAddressIndex);
                    final ArrayList<User.Credential> credentialArrayList = mapper.readValue(creds, mapper.getTypeFactory().constructCollectionType(ArrayList.class, User.Credential.class));
                    final User user = new User(userNumber, userName, password, credentialArrayList, userLinks, tinyM3uLinks, enabled, emailAddress);
                    populateUserActivity(resultSet, user);
                    return user;
                }
            }
        } catch (SQLException | JsonProcessingException exception) {
            IPTVBoss.getMainLogger().write(exception, LogLevel.INFO);
        }

        return null;
    }


    /**
     * Same mapping as getUser(String), keyed by user_number; returns null both for a missing row
     * and for a logged error.
     */
    public User getUser(int userNumber) {

        String queryBuilder = "SELECT * FROM USERS WHERE user_number = ?;";

        try (final Connection connection = getConnection();
             final PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setInt(1, userNumber);
            try (final ResultSet resultSet = preparedStatement.executeQuery()) {
                final int userNumberIndex = resultSet.findColumn("user_number");
                final int userNameIndex = resultSet.findColumn("user_name");
                final int passwordIndex = resultSet.findColumn("password");
                final int credsIndex = resultSet.findColumn("credentials");
                final int m3ulinkIndex = resultSet.findColumn("m3ulink");
                final int tinyIndex = resultSet.findColumn("tinym3ulink");
                final int enabledNum = resultSet.findColumn("enabled");
                final int emailAddressIndex = resultSet.findColumn("emailaddress");
                if (resultSet.next()) {
                    final int userNum = resultSet.getInt(userNumberIndex);
                    final String userName = resultSet.getString(userNameIndex);
                    final String password = resultSet.getString(passwordIndex);
                    final String creds = resultSet.getString(credsIndex);
                    final String m3uLink = resultSet.getString(m3ulinkIndex);
                    final HashMap<Integer, String> userLinks = mapper.readValue(m3uLink, mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));
                    final String tinyM3uLink = resultSet.getString(tinyIndex);
                    final HashMap<Integer, String> tinyM3uLinks = mapper.readValue(tinyM3uLink, mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));
                    final boolean enabled = resultSet.getBoolean(enabledNum);
                    final String emailAddress = resultSet.getString(emailAddressIndex);
                    final ArrayList<User.Credential> credentialArrayList = mapper.readValue(creds, mapper.getTypeFactory().constructCollectionType(ArrayList.class, User.Credential.class));
                    final User user = new User(userNum, userName, password, credentialArrayList, userLinks, tinyM3uLinks, enabled, emailAddress);
                    populateUserActivity(resultSet, user);
                    return user;
                }
            }
        } catch (SQLException | JsonProcessingException exception) {
            IPTVBoss.getMainLogger().write(exception, LogLevel.INFO);
        }

        return null;
    }

    /**
     * JDBC getLong returns 0 for SQL NULL, so a user who has never synced or played gets 0
     * timestamps, while the string fields stay null.
     */
    private void populateUserActivity(ResultSet resultSet, User user) throws SQLException {
        user.setLastSyncAt(resultSet.getLong("last_sync_at"));
        user.setLastPlayedAt(resultSet.getLong("last_played_at"));
        user.setLastPlayedType(resultSet.getString("last_played_type"));
        user.setLastPlayedName(resultSet.getString("last_played_name"));
        user.setLastPlayedStreamId(resultSet.getString("last_played_stream_id"));
    }

    /**
     * The WHERE guard only moves last_sync_at forward. For example, with 1000 stored, a timestamp
     * of 900 updates nothing and returns false, while 1000 or 1200 updates the row and returns
     * true. It also returns false for an unknown user or a SQL error.
     */
    public boolean recordUserSyncActivity(int userNumber, long timestamp) {
        final String query = "UPDATE USERS SET last_sync_at = ? WHERE user_number = ? AND (last_sync_at IS NULL OR last_sync_at <= ?)";
        try (final Connection connection = getConnection();
             final PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setLong(1, timestamp);
            statement.setInt(2, userNumber);
            statement.setLong(3, timestamp);
            return statement.executeUpdate() > 0;
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return false;
        }
    }

    /**
     * All four playback columns are written together under the same forward-only guard on
     * last_played_at, so an older event can never overwrite the details of a newer one; the return
     * value has the same meaning as in recordUserSyncActivity.
     */
    public boolean recordUserPlaybackActivity(int userNumber, long timestamp, String streamType, String streamName, String streamId) {
        final String query = "UPDATE USERS SET last_played_at = ?, last_played_type = ?, "
                + "last_played_name = ?, last_played_stream_id = ? WHERE user_number = ? "
                + "AND (last_played_at IS NULL OR last_played_at <= ?)";
        try (final Connection connection = getConnection();
             final PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setLong(1, timestamp);
            statement.setString(2, streamType);
            statement.setString(3, streamName);
            statement.setString(4, streamId);
            statement.setInt(5, userNumber);
            statement.setLong(6, timestamp);
            return statement.executeUpdate() > 0;
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return false;
        }
    }

    /**
     * count starts at 1, so a failed query or an empty result row reports 1 rather than 0.
     */
    public int getUserCount() {
        int count = 1;
        String queryBuilder = "SELECT COUNT(user_number) as count_number FROM USERS;";

        try (final Connection connection = getConnection();
             final PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             final ResultSet resultSet = preparedStatement.executeQuery()

        ) {
            if (resultSet.next()) {
                count = resultSet.getInt("count_number");
            }
        } catch (SQLException exception) {
            IPTVBoss.getMainLogger().write(exception, LogLevel.INFO);
        }

        return count;
    }

}
