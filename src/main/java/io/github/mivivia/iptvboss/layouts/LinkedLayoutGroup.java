package io.github.mivivia.iptvboss.layouts;

import io.github.mivivia.iptvboss.sources.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * A group that shows the channels of a group in another layout. It keeps only the shared group
 * settings and the target layout and group ids; its sports settings stay at the values a linked
 * row is stored with.
 */
public class LinkedLayoutGroup extends LayoutGroup {
	private final int linkedLayoutId;
	private final int linkedGroupId;

	public LinkedLayoutGroup(int groupId, String name, int layoutId, int order, boolean enabled, ArrayList<Category> newChannelCategories,
			Category.Type type, boolean autoChannelEPG, boolean autoAdvanceEpg, String epgid, int linkedLayoutId, int linkedGroupId) {
		super(groupId, name, layoutId, order, enabled, newChannelCategories, type, autoChannelEPG, autoAdvanceEpg, epgid,
				false, List.of(), false, false, null, false, false, false, false, true, false);
		this.linkedLayoutId = linkedLayoutId;
		this.linkedGroupId = linkedGroupId;
	}

	public int getLinkedLayoutId() {
		return linkedLayoutId;
	}

	public int getLinkedGroupId() {
		return linkedGroupId;
	}
}
