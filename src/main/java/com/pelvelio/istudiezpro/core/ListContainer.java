package com.pelvelio.istudiezpro.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A list that the screens read: stored entities in groups, flat indices in group
 * order. It is rebuilt on the changes it depends on (and when the day rolls over), then its
 * listeners fire with this object as their source.
 */
public abstract class ListContainer extends YObject {
	/** One group: its items, a type (day assignments) and a header text where the core gives one. */
	public static class Group {
		public final ArrayList<Entity> items = new ArrayList<>();
		public final int type;
		public final String header;

		public Group(int type, String header) {
			this.type = type;
			this.header = header;
		}
	}

	private static final ArrayList<WeakReference<ListContainer>> sLive = new ArrayList<>();
	private static final Changes.Observer sObserver = new Changes.Observer() {
		@Override
		public void onModelChanged(long entityMask, Set<Integer> settings) {
			for (ListContainer c : live())
				if (c.dependsOn(entityMask, settings))
					c.reload();
		}
	};

	private final long mMask;
	/** false: the screens see one flat list (0 groups). */
	private final boolean mGrouped;
	private ArrayList<Group> mGroups;
	private int mBuiltDay;

	/** entityMask: OR of 1 << typeId of the entities the list shows or reads. */
	protected ListContainer(long entityMask, boolean grouped) {
		mMask = entityMask;
		mGrouped = grouped;
		synchronized (sLive) {
			sLive.add(new WeakReference<>(this));
		}
		Changes.addObserver(sObserver);
	}

	private static ArrayList<ListContainer> live() {
		ArrayList<ListContainer> r = new ArrayList<>();
		synchronized (sLive) {
			for (int i = sLive.size() - 1; i >= 0; i--) {
				ListContainer c = sLive.get(i).get();
				if (c == null) sLive.remove(i);
				else r.add(0, c);
			}
		}
		return r;
	}

	/** Whether a change of these entity types or settings changes the list. */
	protected boolean dependsOn(long entityMask, Set<Integer> settings) {
		return (entityMask & mMask) != 0;
	}

	/** Fills the groups from the stored entities; empty groups are dropped afterwards. */
	protected abstract void build(ArrayList<Group> groups);

	/** Re-queries now and tells the listeners on the next tick. */
	public void reload() {
		rebuild();
		Listeners.post(this);
	}

	private void rebuild() {
		ArrayList<Group> groups = new ArrayList<>();
		mBuiltDay = Dates.today();
		if (Core.db() != null) build(groups);
		for (int i = groups.size() - 1; i >= 0; i--)
			if (groups.get(i).items.isEmpty()) groups.remove(i);
		mGroups = groups;
	}

	/** The groups as built, after the first build or a day change. */
	protected ArrayList<Group> groups() {
		if (mGroups == null) rebuild();
		else if (mBuiltDay != Dates.today()) reload();
		return mGroups;
	}

	public int count() {
		int n = 0;
		for (Group g : groups()) n += g.items.size();
		return n;
	}

	public Entity objectAt(int index) {
		if (index < 0) return null;
		for (Group g : groups()) {
			if (index < g.items.size()) return g.items.get(index);
			index -= g.items.size();
		}
		return null;
	}

	public int groupsCount() {
		return mGrouped ? groups().size() : 0;
	}

	public int groupCount(int group) {
		if (!mGrouped) return group == 0 ? count() : 0;
		ArrayList<Group> gs = groups();
		return group >= 0 && group < gs.size() ? gs.get(group).items.size() : 0;
	}

	public Entity objectInGroup(int group, int index) {
		if (!mGrouped) return group == 0 ? objectAt(index) : null;
		ArrayList<Group> gs = groups();
		if (group < 0 || group >= gs.size()) return null;
		List<Entity> items = gs.get(group).items;
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	/** The group, or null when out of range. */
	public Group group(int group) {
		ArrayList<Group> gs = groups();
		return group >= 0 && group < gs.size() ? gs.get(group) : null;
	}

	public boolean contains(Entity e) {
		if (e == null) return false;
		for (Group g : groups())
			if (g.items.contains(e)) return true;
		return false;
	}

	/** Drag reorder by flat index; only lists with a stored order support it. */
	public boolean tryMove(int from, int to) {
		return false;
	}

	/** stringsForModelStringsContainer: the distinct texts of a stored value (10200 class names), sorted. */
	public static String[] distinctStrings(int prop) {
		TreeSet<String> r = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (Kind k : Kind.all()) {
			Kind.Column c = k.columnFor(prop);
			if (c == null || c.type != Kind.Type.STRING) continue;
			for (Entity e : Core.db().all(k.typeId)) {
				String v = (String) e.stored(prop);
				if (v != null && v.trim().length() > 0) r.add(v.trim());
			}
		}
		return r.toArray(new String[0]);
	}

	// ---- helpers for the lists

	/** Stored entities of a type; with refProp, those whose reference points at owner. */
	protected static ArrayList<Entity> stored(int type, int refProp, Entity owner) {
		ArrayList<Entity> r = new ArrayList<>();
		for (Entity e : Core.db().all(type))
			if (refProp == 0 || e.stored(refProp) == owner) r.add(e);
		return r;
	}

	protected static Comparator<Entity> byInt(int prop, int dflt) {
		return (a, b) -> Integer.compare(a.getInt(prop, dflt), b.getInt(prop, dflt));
	}

	protected static Comparator<Entity> byText(int prop) {
		return (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(text(a, prop), text(b, prop));
	}

	private static String text(Entity e, int prop) {
		Object v = e.get(prop);
		return v != null ? v.toString() : "";
	}
}
