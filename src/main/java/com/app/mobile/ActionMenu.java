/*
 * Keeps a ContextActionMode's menu as a flat list of ActionMenuItem objects sorted by their order
 * values, with each new item placed after all items of equal or lower order. Group operations walk
 * the list and change each item with a matching group id, and lookups by id return the first
 * match. Submenus, intent options and shortcuts are not supported and return null, 0 or false.
 */
package com.app.mobile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/** The menu of a ContextActionMode: a flat list of items kept in the order of their order values. */
public final class ActionMenu implements Menu {
	public final Context context;
	public final ArrayList<ActionMenuItem> items = new ArrayList<ActionMenuItem>();

	public ActionMenu(Context context) {
		this.context = context;
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		// Scans back from the end past items with a larger order, so equal orders keep insertion
		// order: adding order 2 to orders [1,3,3] inserts at index 1, while another order 3 goes
		// to the end.
		int i = items.size();
		while (i > 0 && items.get(i - 1).order > order) i--;
		ActionMenuItem item = new ActionMenuItem(context, groupId, itemId, order, title);
		items.add(i, item);
		return item;
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		return add(groupId, itemId, order, context.getString(titleRes));
	}

	@Override
	public MenuItem add(CharSequence title) {
		return add(NONE, NONE, NONE, title);
	}

	@Override
	public MenuItem add(int titleRes) {
		return add(NONE, NONE, NONE, titleRes);
	}

	// The toolbar shows no submenus.
	@Override
	public SubMenu addSubMenu(CharSequence title) {
		return null;
	}

	@Override
	public SubMenu addSubMenu(int titleRes) {
		return null;
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		return null;
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
		return null;
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
		return 0;
	}

	@Override
	public void removeItem(int id) {
		// findItem gives null for an unknown id, and the list holds no null entries, so remove
		// then changes nothing; only the first item with the id is removed.
		items.remove(findItem(id));
	}

	@Override
	public void removeGroup(int groupId) {
		// Walks backwards so that removing an item does not shift the indices still to be visited.
		for (int i = items.size() - 1; i >= 0; i--) if (items.get(i).groupId == groupId) items.remove(i);
	}

	@Override
	public void clear() {
		items.clear();
	}

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
		// The exclusive flag is not kept; only checkable is set on the group's items.
		for (ActionMenuItem item : items) if (item.groupId == group) item.setCheckable(checkable);
	}

	@Override
	public void setGroupVisible(int group, boolean visible) {
		for (ActionMenuItem item : items) if (item.groupId == group) item.setVisible(visible);
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled) {
		for (ActionMenuItem item : items) if (item.groupId == group) item.setEnabled(enabled);
	}

	@Override
	public boolean hasVisibleItems() {
		for (ActionMenuItem item : items) if (item.visible) return true;
		return false;
	}

	@Override
	public MenuItem findItem(int id) {
		for (ActionMenuItem item : items) if (item.id == id) return item;
		return null;
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public MenuItem getItem(int index) {
		return items.get(index);
	}

	@Override
	public void close() {
	}

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
		return false;
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean performIdentifierAction(int id, int flags) {
		return false;
	}

	@Override
	public void setQwertyMode(boolean isQwerty) {
	}
}
