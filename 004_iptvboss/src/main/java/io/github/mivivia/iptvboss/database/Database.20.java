/*
 * Loads layout group rows from a per-layout table named LAYOUTGROUPS followed by the layout id,
 * and turns each row into a LayoutGroup, or into a LinkedLayoutGroup when the row points at
 * another layout. Three public readers cover a whole layout keyed by category type, one group by
 * id, and all groups of one type. Each reader opens its own connection through getConnection,
 * binds only the filter value, reads columns by name and decodes the JSON text columns with the
 * shared ObjectMapper. readSportsExclusions and readHealthOptions must run while the cursor still
 * sits on the row being built. SQL and JSON failures are passed to errorHandler or
 * handleStrictReadFailure.
 */
package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Database {
	/**
	 * One mapper per Database instance, shared by every read to turn the categories and teams JSON
	 * columns into lists.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Sets the two sports exclusion values only when the result set actually has those columns,
	 * matched by label ignoring case, so a table without them still loads and the group keeps the
	 * values its constructor gave. It reads the cursor's current row, so it must be called before
	 * next() moves on.
	 */
	private static void readSportsExclusions(ResultSet resultSet, LayoutGroup group) throws SQLException {
		ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
		// JDBC column indexes start at 1, hence the inclusive range from 1 to getColumnCount.
		for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
			String columnName = resultSetMetaData.getColumnLabel(i);
			if ("sportsexclusionsenabled".equalsIgnoreCase(columnName)) {
				group.setSportsExclusionsEnabled(resultSet.getBoolean(i));
			} else if ("sportsexclusions".equalsIgnoreCase(columnName)) {
				group.setSportsExclusionsString(resultSet.getString(i));
			}
		}
	}

	/**
	 * Builds a map from category type to that layout's groups, keeping the order the result set
	 * returns within each type. As a side effect it adds every group id to whatever the layout's
	 * getLayoutGroupIds returns, so a second call for the same Layout adds them again. On any SQL
	 * or JSON failure the map comes back empty, because the row reader throws before any group is
	 * added.
	 */
	public HashMap<Category.Type, ArrayList<LayoutGroup>> getLayoutGroups(Layout layout) {
		HashMap<Category.Type, ArrayList<LayoutGroup>> layoutgroups = new HashMap<Category.Type, ArrayList<LayoutGroup>>();

		StringBuilder sb = new StringBuilder();
		// The table name is built from the layout id, so layout 3 reads LAYOUTGROUPS3; JDBC
		// parameters cannot stand for a table name, and the id is an int, so only its digits are
		// appended.
		sb.append("SELECT * FROM ").append("LAYOUTGROUPS").append(layout.getLayoutId());

		String query = sb.toString();

		try (Connection connection = this.getConnection();
			 PreparedStatement preparedStatement = connection.prepareStatement(query)) {
			// The inner try covers running the query and mapping rows; the outer catch covers
			// getting the connection and preparing the statement, and both send the exception to
			// errorHandler.
			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				ArrayList<LayoutGroup> groups = getLayoutGroups(resultSet, layout);
				for (LayoutGroup group : groups) {
					// computeIfAbsent creates the list the first time a type is seen, so the get
					// on the next line never returns null.
					layoutgroups.computeIfAbsent(group.getType(), k -> new ArrayList<LayoutGroup>());
					layoutgroups.get(group.getType()).add(group);
					layout.getLayoutGroupIds().add(group.getGroupId());
				}
			} catch (SQLException | JsonProcessingException exception) {
				errorHandler(exception);
			}
		} catch (SQLException e) {
			errorHandler(e);
		}

		return layoutgroups;
	}

	/**
	 * Turns every remaining row of the result set into a group for the given layout, taking the
	 * layout id from the argument rather than from any column. A missing column, bad JSON or SQL
	 * error aborts the whole read, so the caller gets either every row or an exception.
	 */
	private ArrayList<LayoutGroup> getLayoutGroups(ResultSet resultSet, Layout layout)
			throws SQLException, JsonProcessingException {
		ArrayList<LayoutGroup> groups = new ArrayList<LayoutGroup>();
		// Column indexes are resolved once before the loop, and findColumn throws SQLException if
		// a name is absent. The sports name, padding, logo and override columns further down are
		// read by label on every row instead, and they are just as required.
		int groupIdColumnIndex = resultSet.findColumn("groupid");
		int groupNameColumnIndex = resultSet.findColumn("name");
		int groupOrderColumnIndex = resultSet.findColumn("grouporder");
		int groupEnabledColumnIndex = resultSet.findColumn("enabled");
		int categoriesColumnIndex = resultSet.findColumn("categories");
		int type = resultSet.findColumn("categorytype");
		int autoepg = resultSet.findColumn("autoepg");
		int autoadvancedepg = resultSet.findColumn("autoadvancedepg");
		int epgItems = resultSet.findColumn("epgid");
		int linkedLayout = resultSet.findColumn("linkedlayoutid");
		int linkedGroupColumnIndex = resultSet.findColumn("linkedgroupid");
		int sportsGroupColumnIndex = resultSet.findColumn("sportsgroup");
		int leaguesColumnIndex = resultSet.findColumn("teams");
		int removeInactiveColumnIndex = resultSet.findColumn("removeInactive");
		int teamsFirstColumnIndex = resultSet.findColumn("teamsFirst");
		int sportsSortPresetColumnIndex = resultSet.findColumn("sportssortpreset");
		int sportsSortOrderColumnIndex = resultSet.findColumn("sportssortorder");
		int includeAwayColumnIndex = resultSet.findColumn("includeAway");
		int onlytodayColumnIndex = resultSet.findColumn("onlytoday");
		int sortbytimeColumnIndex = resultSet.findColumn("sortbytime");
		int onlyTodayEventsColumnIndex = resultSet.findColumn("onlytodayevents");
		int endedEventsLastColumnIndex = resultSet.findColumn("endedeventslast");
		int teamChannelsAsEventsColumnIndex = resultSet.findColumn("teamchannelsasevents");
		int ignoreEmptyGroupHealthColumnIndex = resultSet.findColumn("ignoreemptygrouphealth");

		while (resultSet.next()) {

			int groupId = resultSet.getInt(groupIdColumnIndex);
			String name = resultSet.getString(groupNameColumnIndex);
			int layoutId = layout.getLayoutId();
			int order = resultSet.getInt(groupOrderColumnIndex);
			boolean enabled = resultSet.getBoolean(groupEnabledColumnIndex);
			boolean autoEPG = resultSet.getBoolean(autoepg);
			boolean autoAdvancedEPG = resultSet.getBoolean(autoadvancedepg);
			String epgid = resultSet.getString(epgItems);
			String categories = resultSet.getString(categoriesColumnIndex);
			// The target type is a list of Category, so the categories column must hold a JSON
			// array that Jackson can map to Category objects.
			CollectionType stringList = mapper.getTypeFactory().constructCollectionType(ArrayList.class, Category.class);
			ArrayList<Category> groupCategories = mapper.readValue(categories, stringList);
			// valueOf needs the stored text to match a Category.Type constant exactly. An unknown
			// value throws IllegalArgumentException and a null one throws NullPointerException,
			// and neither is covered by the SQLException and JsonProcessingException catches of
			// the callers.
			Category.Type groupType = Category.Type.valueOf(resultSet.getString(type));
			// getInt turns a NULL linkedlayoutid into 0, which is not -1, so such a row is built
			// as a linked group below.
			int linkedLayoutId = resultSet.getInt(linkedLayout);
			int linkedGroupId = resultSet.getInt(linkedGroupColumnIndex);
			boolean sportsGroup = resultSet.getBoolean(sportsGroupColumnIndex);
			// A null or empty teams column yields an immutable empty list; otherwise the text is
			// parsed as a JSON array of strings, so ["A","B"] becomes a two-element list.
			List<String> leagues = (resultSet.getString(leaguesColumnIndex) != null && !resultSet.getString(leaguesColumnIndex).isEmpty()) ? mapper.readValue(resultSet.getString(leaguesColumnIndex), mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class)) : List.of();
			boolean removeInactive = resultSet.getBoolean(removeInactiveColumnIndex);
			boolean teamsFirst = resultSet.getBoolean(teamsFirstColumnIndex);
			// The stored preset text is resolved together with the teamsFirst flag, which is why
			// teamsFirst is read first.
			LayoutGroup.SportsChannelSortPreset sportsSortPreset = LayoutGroup.SportsChannelSortPreset.fromStorage(resultSet.getString(sportsSortPresetColumnIndex), teamsFirst);
			String sportsSortOrder = resultSet.getString(sportsSortOrderColumnIndex);
			boolean includeAway = resultSet.getBoolean(includeAwayColumnIndex);
			boolean sortbytime = resultSet.getBoolean(sortbytimeColumnIndex);
			boolean onlytoday = resultSet.getBoolean(onlytodayColumnIndex);
			boolean onlyTodayEvents = resultSet.getBoolean(onlyTodayEventsColumnIndex);
			boolean endedEventsLast = resultSet.getBoolean(endedEventsLastColumnIndex);
			boolean teamChannelsAsEvents = resultSet.getBoolean(teamChannelsAsEventsColumnIndex);
			String sportsNamePrefix = resultSet.getString("sportsnameprefix");
			// A NULL padding reads as 0 and a NULL flag in the boolean columns reads as false,
			// following JDBC getInt and getBoolean.
			int sportsPadding = resultSet.getInt("sportspadding");
			String sportsLogoSet = resultSet.getString("sportslogoset");
			String sportsLogoTemplate = resultSet.getString("sportslogotemplate");
			boolean overrideAedName = resultSet.getBoolean("overrideaedname");
			boolean overrideAedLogo = resultSet.getBoolean("overrideaedlogo");
			boolean excludeLinearChannels = resultSet.getBoolean("excludelinearchannels");
			boolean ignoreEmptyGroupHealth = resultSet.getBoolean(ignoreEmptyGroupHealthColumnIndex);

			// A linked layout id of -1 marks a group that is not linked to another layout
			if (linkedLayoutId == -1) {
				// Unlinked groups carry the full sports configuration. The constructor takes the
				// sorting and filtering flags, and the naming, logo, override and exclusion
				// settings are applied afterwards through setters.
				LayoutGroup groupLayout = new LayoutGroup(groupId, name, layoutId, order, enabled, groupCategories,
						groupType, autoEPG, autoAdvancedEPG, epgid, sportsGroup, leagues, removeInactive, teamsFirst, sportsSortPreset, includeAway, sortbytime, onlytoday, onlyTodayEvents, endedEventsLast, teamChannelsAsEvents);
				groupLayout.setSportsSortOrder(sportsSortOrder);
				groupLayout.setSportsNamePrefix(sportsNamePrefix);
				groupLayout.setSportsNamePadding(sportsPadding);
				groupLayout.setSportsLogoSet(sportsLogoSet);
				groupLayout.setSportsLogoTemplate(sportsLogoTemplate);
				groupLayout.setOverrideAedName(overrideAedName);
				groupLayout.setOverrideAedLogo(overrideAedLogo);
				groupLayout.setExcludeLinearChannels(excludeLinearChannels);
				// Both readers look at the current row, so they must run before the loop calls
				// next() again.
				readSportsExclusions(resultSet, groupLayout);
				groupLayout.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
				readHealthOptions(resultSet, groupLayout);
				groups.add(groupLayout);
			} else {
				// Linked groups keep only the shared fields plus the target layout and group ids.
				// The sports columns read above are ignored for them, except the empty-group
				// health flag and the health options.
				LinkedLayoutGroup groupLayout = new LinkedLayoutGroup(groupId, name, layoutId, order, enabled,
						groupCategories, groupType, autoEPG, autoAdvancedEPG, epgid, linkedLayoutId, linkedGroupId);
				groupLayout.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
				readHealthOptions(resultSet, groupLayout);
				groups.add(groupLayout);
			}
		}

		return groups;
	}

	/**
	 * Looks up one group by id in the given layout's table and builds it the same way the row
	 * reader does. Returns null when no row matches, and also when a failure is handed to
	 * handleStrictReadFailure and that call returns normally.
	 */
	public LayoutGroup getLayoutGroup(int layoutId, int groupid) {
		StringBuilder sb = new StringBuilder();
		// Only groupid is bound as a parameter and the layout id goes into the table name, so
		// layout 5 and group 12 query LAYOUTGROUPS5 with groupid bound to 12.
		sb.append("SELECT * FROM ").append("LAYOUTGROUPS").append(layoutId).append(" WHERE ")
				.append("groupid").append(" = ?");
		String query = sb.toString();
		try (Connection connection = this.getConnection();
			 PreparedStatement preparedStatement = connection.prepareStatement(query);) {
			preparedStatement.setInt(1, groupid);
			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				int groupIdColumnIndex = resultSet.findColumn("groupid");
				int groupNameColumnIndex = resultSet.findColumn("name");
				int groupOrderColumnIndex = resultSet.findColumn("grouporder");
				int groupEnabledColumnIndex = resultSet.findColumn("enabled");
				int categoriesColumnIndex = resultSet.findColumn("categories");
				int type = resultSet.findColumn("categorytype");
				int linkedLayoutColumnIndex = resultSet.findColumn("linkedlayoutid");
				int linkedGroupColumnIndex = resultSet.findColumn("linkedgroupid");
				int autoepg = resultSet.findColumn("autoepg");
				int autoadvancedepg = resultSet.findColumn("autoadvancedepg");
				int epgItems = resultSet.findColumn("epgid");
				int sportsGroupColumnIndex = resultSet.findColumn("sportsgroup");
				int leaguesColumnIndex = resultSet.findColumn("teams");
				int removeInactiveColumnIndex = resultSet.findColumn("removeInactive");
				int teamsFirstColumnIndex = resultSet.findColumn("teamsFirst");
				int sportsSortPresetColumnIndex = resultSet.findColumn("sportssortpreset");
				int sportsSortOrderColumnIndex = resultSet.findColumn("sportssortorder");
				int includeAwayColumnIndex = resultSet.findColumn("includeAway");
				int sortbytimeColumnIndex = resultSet.findColumn("sortbytime");
				int onlytodayColumnIndex = resultSet.findColumn("onlytoday");
				int onlyTodayEventsColumnIndex = resultSet.findColumn("onlytodayevents");
				int endedEventsLastColumnIndex = resultSet.findColumn("endedeventslast");
				int teamChannelsAsEventsColumnIndex = resultSet.findColumn("teamchannelsasevents");
				int ignoreEmptyGroupHealthColumnIndex = resultSet.findColumn("ignoreemptygrouphealth");

				// An if rather than a while means at most one row is read, and any further rows
				// with the same group id are ignored.
				if (resultSet.next()) {
					int group_Id = resultSet.getInt(groupIdColumnIndex);
					String name = resultSet.getString(groupNameColumnIndex);
					int order = resultSet.getInt(groupOrderColumnIndex);
					boolean enabled = resultSet.getBoolean(groupEnabledColumnIndex);
					String categories = resultSet.getString(categoriesColumnIndex);
					CollectionType stringList = mapper.getTypeFactory().constructCollectionType(ArrayList.class,
							Category.class);
					ArrayList<Category> categoriesList = mapper.readValue(categories, stringList);
					Category.Type groupType = Category.Type.valueOf(resultSet.getString(type));
					int linkedLayoutId = resultSet.getInt(linkedLayoutColumnIndex);
					int linkedGroupId = resultSet.getInt(linkedGroupColumnIndex);
					boolean autoEpg = resultSet.getBoolean(autoepg);
					boolean autoAdvEpg = resultSet.getBoolean(autoadvancedepg);
					String epgid = resultSet.getString(epgItems);
					boolean sportsGroup = resultSet.getBoolean(sportsGroupColumnIndex);
					List<String> leagues = (resultSet.getString(leaguesColumnIndex) != null && !resultSet.getString(leaguesColumnIndex).isEmpty()) ? mapper.readValue(resultSet.getString(leaguesColumnIndex), mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class)) : List.of();
					boolean removeInactive = resultSet.getBoolean(removeInactiveColumnIndex);
					boolean teamsFirst = resultSet.getBoolean(teamsFirstColumnIndex);
					LayoutGroup.SportsChannelSortPreset sportsSortPreset = LayoutGroup.SportsChannelSortPreset.fromStorage(resultSet.getString(sportsSortPresetColumnIndex), teamsFirst);
					String sportsSortOrder = resultSet.getString(sportsSortOrderColumnIndex);
					boolean includeAway = resultSet.getBoolean(includeAwayColumnIndex);
					boolean sortByTime = resultSet.getBoolean(sortbytimeColumnIndex);
					boolean onlyToday = resultSet.getBoolean(onlytodayColumnIndex);
					boolean onlyTodaysEvents = resultSet.getBoolean(onlyTodayEventsColumnIndex);
					boolean endedEventsLast = resultSet.getBoolean(endedEventsLastColumnIndex);
					boolean teamChannelsAsEvents = resultSet.getBoolean(teamChannelsAsEventsColumnIndex);
					String sportsNamePrefix = resultSet.getString("sportsnameprefix");
					int sportsPadding = resultSet.getInt("sportspadding");
					String sportsLogoSet = resultSet.getString("sportslogoset");
					String sportsLogoTemplate = resultSet.getString("sportslogotemplate");
					boolean overrideAedName = resultSet.getBoolean("overrideaedname");
					boolean overrideAedLogo = resultSet.getBoolean("overrideaedlogo");
					boolean excludeLinearChannels = resultSet.getBoolean("excludelinearchannels");
					boolean ignoreEmptyGroupHealth = resultSet.getBoolean(ignoreEmptyGroupHealthColumnIndex);
					// A linked layout id of -1 marks a group that is not linked to another layout
					if (linkedLayoutId == -1) {

						// layoutId here is the method argument, so the group records the table it
						// was read from, not a column value.
						LayoutGroup layoutGroup = new LayoutGroup(group_Id, name, layoutId, order, enabled,
								categoriesList, groupType, autoEpg, autoAdvEpg, epgid, sportsGroup, leagues, removeInactive, teamsFirst, sportsSortPreset, includeAway, sortByTime, onlyToday, onlyTodaysEvents, endedEventsLast, teamChannelsAsEvents);
						layoutGroup.setSportsSortOrder(sportsSortOrder);
						layoutGroup.setSportsNamePrefix(sportsNamePrefix);
						layoutGroup.setSportsNamePadding(sportsPadding);
						layoutGroup.setSportsLogoSet(sportsLogoSet);
						layoutGroup.setSportsLogoTemplate(sportsLogoTemplate);
						layoutGroup.setOverrideAedName(overrideAedName);
						layoutGroup.setOverrideAedLogo(overrideAedLogo);
						layoutGroup.setExcludeLinearChannels(excludeLinearChannels);
						readSportsExclusions(resultSet, layoutGroup);
						layoutGroup.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
						readHealthOptions(resultSet, layoutGroup);

						return layoutGroup;
					} else {
						LinkedLayoutGroup linkedLayoutGroup = new LinkedLayoutGroup(group_Id, name, layoutId, order,
								enabled, categoriesList, groupType, autoEpg, autoAdvEpg, epgid, linkedLayoutId, linkedGroupId);
						linkedLayoutGroup.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
						readHealthOptions(resultSet, linkedLayoutGroup);
						return linkedLayoutGroup;
					}

				}
			}
		} catch (SQLException | JsonProcessingException e) {
			handleStrictReadFailure(e);
		}

		// Reached when no row matched, or after a read failure once handleStrictReadFailure
		// returns.
		return null;
	}

	/**
	 * Returns the groups of one layout whose categorytype column equals type.toString(), in result
	 * set order. An empty list means either no match or a failure passed to
	 * handleStrictReadFailure. Unlike the Layout overload, it does not add ids to any Layout.
	 */
	public ArrayList<LayoutGroup> getLayoutGroups(int layoutId, Category.Type type) {
		ArrayList<LayoutGroup> layouts = new ArrayList<LayoutGroup>();
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM ").append("LAYOUTGROUPS").append(layoutId).append(" WHERE ")
				.append("categorytype").append(" = ?");
		String query = sb.toString();
		try (Connection connection = this.getConnection();
			 PreparedStatement preparedStatement = connection.prepareStatement(query);) {

			// Rows match only where the stored text equals type.toString(), while each row is
			// decoded again with valueOf below, so both conversions must agree for a row to load.
			preparedStatement.setString(1, type.toString());

			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				int groupIdColumnIndex = resultSet.findColumn("groupid");
				int groupNameColumnIndex = resultSet.findColumn("name");
				int groupOrderColumnIndex = resultSet.findColumn("grouporder");
				int groupEnabled = resultSet.findColumn("enabled");
				int categoriesColumnIndex = resultSet.findColumn("categories");
				// Named type1 because the method parameter already uses the name type.
				int type1 = resultSet.findColumn("categorytype");
				int linkedLayoutColumnIndex = resultSet.findColumn("linkedlayoutid");
				int linkedGroupColumnIndex = resultSet.findColumn("linkedgroupid");
				int autoepg = resultSet.findColumn("autoepg");
				int autoadvancedepg = resultSet.findColumn("autoadvancedepg");
				int epgItems = resultSet.findColumn("epgid");
				int sportsGroupColumnIndex = resultSet.findColumn("sportsgroup");
				int leaguesColumnIndex = resultSet.findColumn("teams");
				int removeInactiveColumnIndex = resultSet.findColumn("removeInactive");
				int teamsFirstColumnIndex = resultSet.findColumn("teamsFirst");
				int sportsSortPresetColumnIndex = resultSet.findColumn("sportssortpreset");
				int sportsSortOrderColumnIndex = resultSet.findColumn("sportssortorder");
				int includeAwayColumnIndex = resultSet.findColumn("includeAway");
				int sortbytimeColumnIndex = resultSet.findColumn("sortbytime");
				int onlytodayColumnIndex = resultSet.findColumn("onlytoday");
				int onlyTodayEventsColumnIndex = resultSet.findColumn("onlytodayevents");
				int endedEventsLastColumnIndex = resultSet.findColumn("endedeventslast");
				int teamChannelsAsEventsColumnIndex = resultSet.findColumn("teamchannelsasevents");
				int ignoreEmptyGroupHealthColumnIndex = resultSet.findColumn("ignoreemptygrouphealth");
				while (resultSet.next()) {

					int groupId = resultSet.getInt(groupIdColumnIndex);
					String name = resultSet.getString(groupNameColumnIndex);
					int order = resultSet.getInt(groupOrderColumnIndex);
					boolean enabled = resultSet.getBoolean(groupEnabled);
					String categories = resultSet.getString(categoriesColumnIndex);
					CollectionType stringList = mapper.getTypeFactory().constructCollectionType(ArrayList.class,
							Category.class);
					ArrayList<Category> categoriesList = mapper.readValue(categories, stringList);
					// The decoded groupType comes from the row, not from the parameter, though the
					// WHERE clause makes them correspond.
					Category.Type groupType = Category.Type.valueOf(resultSet.getString(type1));
					int linkedLayoutId = resultSet.getInt(linkedLayoutColumnIndex);
					int linkedGroupId = resultSet.getInt(linkedGroupColumnIndex);
					boolean autoEpg = resultSet.getBoolean(autoepg);
					boolean autoAdvEpg = resultSet.getBoolean(autoadvancedepg);
					String epgid = resultSet.getString(epgItems);
					boolean sportsGroup = resultSet.getBoolean(sportsGroupColumnIndex);
					List<String> leagues = (resultSet.getString(leaguesColumnIndex) != null && !resultSet.getString(leaguesColumnIndex).isEmpty()) ? mapper.readValue(resultSet.getString(leaguesColumnIndex), mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class)) : List.of();
					boolean removeInactive = resultSet.getBoolean(removeInactiveColumnIndex);
					boolean teamsFirst = resultSet.getBoolean(teamsFirstColumnIndex);
					LayoutGroup.SportsChannelSortPreset sportsSortPreset = LayoutGroup.SportsChannelSortPreset.fromStorage(resultSet.getString(sportsSortPresetColumnIndex), teamsFirst);
					String sportsSortOrder = resultSet.getString(sportsSortOrderColumnIndex);
					boolean includeAway = resultSet.getBoolean(includeAwayColumnIndex);
					boolean sortByTime = resultSet.getBoolean(sortbytimeColumnIndex);
					boolean onlyToday = resultSet.getBoolean(onlytodayColumnIndex);
					boolean onlyTodaysEvents = resultSet.getBoolean(onlyTodayEventsColumnIndex);
					boolean endedEventsLast = resultSet.getBoolean(endedEventsLastColumnIndex);
					boolean teamChannelsAsEvents = resultSet.getBoolean(teamChannelsAsEventsColumnIndex);
					String sportsNamePrefix = resultSet.getString("sportsnameprefix");
					int sportsPadding = resultSet.getInt("sportspadding");
					String sportsLogoSet = resultSet.getString("sportslogoset");
					String sportsLogoTemplate = resultSet.getString("sportslogotemplate");
					boolean overrideAedName = resultSet.getBoolean("overrideaedname");
					boolean overrideAedLogo = resultSet.getBoolean("overrideaedlogo");
					boolean excludeLinearChannels = resultSet.getBoolean("excludelinearchannels");
					boolean ignoreEmptyGroupHealth = resultSet.getBoolean(ignoreEmptyGroupHealthColumnIndex);
					// A linked layout id of -1 marks a group that is not linked to another layout
					if (linkedLayoutId == -1) {
						LayoutGroup layoutGroup = new LayoutGroup(groupId, name, layoutId, order, enabled,
								categoriesList, groupType, autoEpg, autoAdvEpg, epgid, sportsGroup, leagues, removeInactive, teamsFirst, sportsSortPreset, includeAway, sortByTime, onlyToday, onlyTodaysEvents, endedEventsLast, teamChannelsAsEvents);
						layoutGroup.setSportsSortOrder(sportsSortOrder);
						layoutGroup.setSportsNamePrefix(sportsNamePrefix);
						layoutGroup.setSportsNamePadding(sportsPadding);
						layoutGroup.setSportsLogoSet(sportsLogoSet);
						layoutGroup.setSportsLogoTemplate(sportsLogoTemplate);
						layoutGroup.setOverrideAedName(overrideAedName);
						layoutGroup.setOverrideAedLogo(overrideAedLogo);
						layoutGroup.setExcludeLinearChannels(excludeLinearChannels);
						// As in the other readers, the exclusions and health options are read from
						// the current row before the loop advances.
						readSportsExclusions(resultSet, layoutGroup);
						layoutGroup.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
						readHealthOptions(resultSet, layoutGroup);
						layouts.add(layoutGroup);
					} else {
						LinkedLayoutGroup linkedLayoutGroup = new LinkedLayoutGroup(groupId, name, layoutId, order,
								enabled, categoriesList, groupType, autoEpg, autoAdvEpg, epgid, linkedLayoutId, linkedGroupId);
						linkedLayoutGroup.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
						readHealthOptions(resultSet, linkedLayoutGroup);
						layouts.add(linkedLayoutGroup);
					}
				}
			}
		} catch (SQLException | JsonProcessingException e) {
			// Groups added before a failure stay in the list, so a failure partway through returns
			// a partial result once handleStrictReadFailure returns, unlike the Layout overload,
			// which returns an empty map.
			handleStrictReadFailure(e);
		}
		return layouts;
	}
}
