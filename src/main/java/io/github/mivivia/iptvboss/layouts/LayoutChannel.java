/*
 * Holds one channel's placement in a layout (ids, group, order, numbers, enabled flag, naming
 * mode) and orders channels by display name. compareTo resolves both names through
 * LayoutChannelNameResolver and the source manager, strips bracketed text when the config asks for
 * it, splits each name into text and number runs with partsOf and compares run by run, so numbers
 * sort by value. equals compares only the id.
 */
package io.github.mivivia.iptvboss.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class LayoutChannel implements Serializable, Comparable<LayoutChannel> {
	public Integer getStreamPriority() {
		return streamPriority;
	}

	public void setStreamPriority(Integer priority) {
		StreamPriority.validate(priority);
		this.streamPriority = priority;
	}

	private Integer streamPriority;
	private int id;
	private int layoutId;
	private int order;
	private final String channelKey;
    private int SourceId;
	private int groupId;
	private boolean enabled;
	private int channelNumber;
	private int customChannelNumber;
	private Category.Type type;
	private String categoryId;
	private LayoutChannelNameMode nameMode;
	private String customName;
	private boolean ignoreCustomPresentation;
	
	public LayoutChannel(int id, int layoutId, String channelKey, int SourceId, int groupId, boolean enabled, int customChannelNumber, Category.Type type, String categoryId) {
		this.id = id;
		this.layoutId = layoutId;
		this.channelKey = channelKey;
		// This constructor takes no order and starts it at -1.
		this.order = -1;
		this.SourceId = SourceId;
		this.groupId = groupId;
		this.enabled = enabled;
		this.customChannelNumber = customChannelNumber;
		this.categoryId = categoryId;
		this.type = type;
		this.nameMode = LayoutChannelNameMode.NAMED_UNIVERSAL;
	}
	
	public LayoutChannel(int id, int layoutId, String channelKey, int SourceId, int groupId, int order, boolean enabled, int customChannelNumber, Category.Type type, String categoryId) {
		this.id = id;
		this.layoutId = layoutId;
		this.channelKey = channelKey;
		this.order = order;
		this.SourceId = SourceId;
		this.groupId = groupId;
		this.enabled = enabled;
		this.customChannelNumber = customChannelNumber;
		this.categoryId = categoryId;
		this.type = type;
		this.nameMode = LayoutChannelNameMode.NAMED_UNIVERSAL;
	}

	public LayoutChannel(int id, int layoutId, String channelKey, int SourceId, int groupId, int order, boolean enabled, int customChannelNumber, Category.Type type, String categoryId, LayoutChannelNameMode nameMode, String customName) {
		// Delegates for the shared fields, then keeps the default name mode unless a non-null one
		// is given.
		this(id, layoutId, channelKey, SourceId, groupId, order, enabled, customChannelNumber, type, categoryId);
		this.nameMode = nameMode == null ? LayoutChannelNameMode.NAMED_UNIVERSAL : nameMode;
		this.customName = customName;
	}
	
	public void setCustomChannelNumber(int x) {
		customChannelNumber = x;
	}
	
	public int getCustomChannelNumber() {
		return customChannelNumber;
	}
	
	public void setChannelNumber(int n) {
		channelNumber = n;
	}

	/**
	 * Returned as text, so a channel never numbered reads "0".
	 */
	public String getChannelNumber() {
		return "" + channelNumber;
	}
	
	public int getOrder() {
		return order;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}
	
	public String getChannelKey() {
		return this.channelKey;
	}
	
	public int getSourceId() {
		return this.SourceId;
	}
	
	public void setSourceId(int SourceId) {
		this.SourceId = SourceId;
	}

	public int getLayoutId() {
		return layoutId;
	}

	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int compareTo(LayoutChannel o) {
        // Names are resolved again on every comparison from the source manager and current config,
        // so results can change between sorts.
        String chan1Name = LayoutChannelNameResolver.resolve(this, IPTVBoss.getSourceManager().getChannel(this));
        String chan2Name = LayoutChannelNameResolver.resolve(o, IPTVBoss.getSourceManager().getChannel(o));
        
        
        if (IPTVBoss.getConfig().isIgnorePrefixesWhenSorting()) {
        	chan1Name = getChannelNameWithoutPrefixSuffix(chan1Name);
        	chan2Name = getChannelNameWithoutPrefixSuffix(chan2Name);
        }
        
        List<Object> parts1 = partsOf(chan1Name);
		List<Object> parts2 = partsOf(chan2Name);
		int cmp;
		// Example: "ESPN 2" and "ESPN 10" split into ["ESPN ", 2] and ["ESPN ", 10]; the text
		// matches ignoring case, then 2 < 10 gives a negative result, where plain string order
		// would put "10" first.
		while (true) {
			// compare each part, we are done when one list runs out of parts
			if (parts1.isEmpty() || parts2.isEmpty())
				break;
			Object part1 = parts1.remove(0);
			Object part2 = parts2.remove(0);
			// With one text part and one number part, the text sorts first, so "Ch" ranks before
			// "5".
			if (part1 instanceof Long && part2 instanceof Long)
				cmp = Long.compare((long) part1, (long)part2);
			else if (part1 instanceof String && part2 instanceof String)
				cmp = ((String) part1).toUpperCase().compareTo(((String) part2).toUpperCase()); // case-insensitive
			else
				// the "first one is lower" rule
				cmp = part1 instanceof String ? -1 : 1;
			if (cmp != 0)
				return cmp;
		}
		// When every shared part ties, the name with fewer parts comes first: "A1" sorts before
		// "A1B".
		if (parts1.isEmpty() && parts2.isEmpty())
			return 0;
		return parts1.isEmpty() ? -1 : 1;
	}
	
	/**
	 * Splits s into maximal runs of digits and non-digits, digits as Long and the rest as String;
	 * "HD2" gives ["HD", 2] and "" gives an empty list. A digit run too long for a long makes
	 * Long.valueOf throw.
	 */
	private List<Object> partsOf(String s) {
		List<Object> parts = new LinkedList<>();
		int pos0 = 0;
		boolean wasDigit = false;
		// The "|| true" runs one step past the last character so the final run is stored; the
		// break below ends the loop.
		for (int pos = 0; pos < s.length() || true; pos++) {
			if (pos < s.length()) {
				char c = s.charAt(pos);
				// wasDigit starts false, so a name beginning with a digit stores nothing at
				// position 0 and just switches to digit mode.
				if (Character.isDigit(c) == wasDigit)
					continue;
			}
			// we just moved to another type of a part (or the end of string) - store the old one
			if (pos > pos0) {
				String part = s.substring(pos0, pos);
				parts.add(wasDigit ? Long.valueOf(part) : part);
				pos0 = pos;
			}
			if (pos >= s.length())
				break;
			wasDigit = !wasDigit;
		}
		return parts;
	}
	
	/**
	 * Removes every {...}, (...) and [...] span, shortest match each, then trims: "ESPN (US) [HD]"
	 * becomes "ESPN". An unclosed bracket stays.
	 */
	private static String getChannelNameWithoutPrefixSuffix(String channelname) {
		String updatedName = channelname;
		
		if (channelname.contains("{")) {
			updatedName = channelname.replaceAll("\\{.*?}", "");
		}	
		if (updatedName.contains("(")) {
			updatedName = updatedName.replaceAll("\\(.*?\\)", "");
		}		
		if (updatedName.contains("[")) {
			updatedName = updatedName.replaceAll("\\[.*?]", "");
		}		
		return updatedName.trim();
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	@Override
	public boolean equals(Object obj) {
	    if (obj == this) {
	        return true;
	    }
	    if (!(obj instanceof LayoutChannel)) {
	        return false;
	    }
	    
        LayoutChannel c = (LayoutChannel) obj;
        // Only the id decides equality, while compareTo can return 0 for unequal channels whose
        // names match.
        return (getId() == c.getId());
        
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Category.Type getType() {
		return type;
	}

	public void setType(Category.Type type) {
		this.type = type;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public LayoutChannelNameMode getNameMode() {
		// Never returns null; a null field reads as NAMED_UNIVERSAL.
		return nameMode == null ? LayoutChannelNameMode.NAMED_UNIVERSAL : nameMode;
	}

	public void setNameMode(LayoutChannelNameMode nameMode) {
		this.nameMode = nameMode == null ? LayoutChannelNameMode.NAMED_UNIVERSAL : nameMode;
	}

	public boolean isIgnoreCustomPresentation() {
		return ignoreCustomPresentation;
	}

	public void setIgnoreCustomPresentation(boolean ignoreCustomPresentation) {
		this.ignoreCustomPresentation = ignoreCustomPresentation;
	}

	public String getCustomName() {
		return customName;
	}

	public void setCustomName(String customName) {
		this.customName = customName;
	}
	
	public void setLayoutId(Integer intger) {
		this.layoutId = intger;
	}
	
	@Override
	public String toString() {
		// Returns "" rather than failing when the source manager is not available or has no
		// channel for this entry.
		if (IPTVBoss.getSourceManager() == null) {
			return "";
		}
		Channel chan = IPTVBoss.getSourceManager().getChannel(this);
		if (chan == null) {
			return "";
		}
		
		return LayoutChannelNameResolver.resolve(this, chan);
	}
}
