/*
 * Holds the state of one menu item of an ActionMenu. Its group, id and order are fixed at
 * construction, and each setter stores its value and returns the item for chaining. Setters that
 * take a resource id resolve the title string or the icon drawable through the context at the time
 * of the call. The item has no submenu, action provider or expandable action view, so those calls
 * return null, false or the item unchanged.
 */
package com.app.mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/** An item of an ActionMenu: it keeps what is set on it. */
public final class ActionMenuItem implements MenuItem {
	public final Context context;
	/**
	 * Fixed at creation: ActionMenu sorts on order and matches findItem, removeItem and the group
	 * calls on id and groupId.
	 */
	public final int groupId, id, order;
	public CharSequence title, titleCondensed;
	public Drawable icon;
	public Intent intent;
	public char numericShortcut, alphabeticShortcut;
	/**
	 * New items are visible and enabled, but neither checkable nor checked.
	 */
	public boolean checkable, checked, visible = true, enabled = true;
	public OnMenuItemClickListener clickListener;
	public View actionView;

	public ActionMenuItem(Context context, int groupId, int id, int order, CharSequence title) {
		this.context = context;
		this.groupId = groupId;
		this.id = id;
		this.order = order;
		this.title = title;
	}

	@Override public int getItemId() { return id; }
	@Override public int getGroupId() { return groupId; }
	@Override public int getOrder() { return order; }
	@Override public MenuItem setTitle(CharSequence title) { this.title = title; return this; }
	/**
	 * Resolves the string resource now and stores the text, so the title does not follow later
	 * resource changes.
	 */
	@Override public MenuItem setTitle(int title) { return setTitle(context.getString(title)); }
	@Override public CharSequence getTitle() { return title; }
	@Override public MenuItem setTitleCondensed(CharSequence title) { titleCondensed = title; return this; }
	/**
	 * Falls back to the full title while no condensed title is set, or after it has been set to
	 * null.
	 */
	@Override public CharSequence getTitleCondensed() { return titleCondensed != null ? titleCondensed : title; }
	@Override public MenuItem setIcon(Drawable icon) { this.icon = icon; return this; }
	/**
	 * Context.getDrawable throws when the resource id is not found, so an invalid id never reaches
	 * the icon field.
	 */
	@Override public MenuItem setIcon(int iconRes) { return setIcon(context.getDrawable(iconRes)); }
	@Override public Drawable getIcon() { return icon; }
	@Override public MenuItem setIntent(Intent intent) { this.intent = intent; return this; }
	@Override public Intent getIntent() { return intent; }
	/**
	 * Sets both shortcut characters at once; ActionMenu's shortcut methods never consult them.
	 */
	@Override public MenuItem setShortcut(char numericChar, char alphaChar) { numericShortcut = numericChar; alphabeticShortcut = alphaChar; return this; }
	@Override public MenuItem setNumericShortcut(char numericChar) { numericShortcut = numericChar; return this; }
	@Override public char getNumericShortcut() { return numericShortcut; }
	@Override public MenuItem setAlphabeticShortcut(char alphaChar) { alphabeticShortcut = alphaChar; return this; }
	@Override public char getAlphabeticShortcut() { return alphabeticShortcut; }
	@Override public MenuItem setCheckable(boolean checkable) { this.checkable = checkable; return this; }
	@Override public boolean isCheckable() { return checkable; }
	@Override public MenuItem setChecked(boolean checked) { this.checked = checked; return this; }
	@Override public boolean isChecked() { return checked; }
	@Override public MenuItem setVisible(boolean visible) { this.visible = visible; return this; }
	@Override public boolean isVisible() { return visible; }
	@Override public MenuItem setEnabled(boolean enabled) { this.enabled = enabled; return this; }
	@Override public boolean isEnabled() { return enabled; }
	@Override public boolean hasSubMenu() { return false; }
	@Override public SubMenu getSubMenu() { return null; }
	@Override public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) { clickListener = listener; return this; }
	@Override public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }
	/**
	 * Show-as-action flags are accepted but not stored.
	 */
	@Override public void setShowAsAction(int actionEnum) { }
	@Override public MenuItem setShowAsActionFlags(int actionEnum) { return this; }
	@Override public MenuItem setActionView(View view) { actionView = view; return this; }
	/**
	 * Unlike setActionView(View), a layout resource id is ignored and the previous action view
	 * stays.
	 */
	@Override public MenuItem setActionView(int resId) { return this; }
	@Override public View getActionView() { return actionView; }
	@Override public MenuItem setActionProvider(ActionProvider actionProvider) { return this; }
	@Override public ActionProvider getActionProvider() { return null; }
	/**
	 * With no expandable view, expand and collapse both report that nothing happened.
	 */
	@Override public boolean expandActionView() { return false; }
	@Override public boolean collapseActionView() { return false; }
	@Override public boolean isActionViewExpanded() { return false; }
	@Override public MenuItem setOnActionExpandListener(OnActionExpandListener listener) { return this; }
}
