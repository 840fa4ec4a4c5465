/*
 * Builds and shows a popup for a Menu. Visible, enabled leaf items are laid out left to right in
 * one row as text or icon buttons until the width runs out, and the rest go into an overflow list
 * whose measured size becomes the overlay's expandedSize. A label signature of the items, together
 * with forceRefresh, decides whether refreshMenu rebuilds the content or only shows or moves the
 * popup to visibleBounds. The AnimatedOverlay holds the popup views, flags and animators, and the
 * constructor registers the layout listener on the decor view.
 */
package com.app.mobile;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ndu.IE2024timing.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import metrics.PopupMetrics;

public final class MenuPopupController {
	/**
	 * Default click listener, used until itemClickListener is replaced.
	 */
	public static final DefaultMenuItemClickListener EMPTY_LISTENER = new DefaultMenuItemClickListener();

	/**
	 * Area the popup is positioned against; it is compared with lastBounds on each refresh.
	 */
	public final Rect visibleBounds = new Rect();
	/**
	 * Bounds used on the previous refresh, so a showing popup is moved only when visibleBounds has
	 * changed.
	 */
	public final Rect lastBounds = new Rect();

	public final Window window;
	public final AnimatedOverlay popupPresenter;
	public Menu menu;
	/**
	 * Labels (titles or icons) of the items last laid out; an equal list on the next refresh means
	 * the content can be kept.
	 */
	public ArrayList lastSignature = new ArrayList();
	/**
	 * Starts true so the first refresh always builds the content; refreshMenu clears it at the
	 * end.
	 */
	public boolean forceRefresh = true;
	/** Click handler handed to the popup on each rebuild. */
	public MenuItem.OnMenuItemClickListener itemClickListener = EMPTY_LISTENER;

	public final LayoutChangeListener layoutListener = new LayoutChangeListener(this);

	public MenuPopupController(App activity, Window window, UIView anchorView) {
		this.window = window;
		this.popupPresenter = new AnimatedOverlay(activity, anchorView);
		window.getDecorView().addOnLayoutChangeListener(layoutListener);
	}

	/**
	 * Builds, but does not start, a 100 ms fade to alpha 0; the caller starts it.
	 */
	public static AnimatorSet createFadeOutAnimator(ViewGroup target, int startDelay, AnimatorListener listener) {
		final AnimatorSet anim = new AnimatorSet();
		anim.playTogether(ObjectAnimator.ofFloat(target, View.ALPHA, 1, 0).setDuration(100));
		anim.setStartDelay(startDelay);
		anim.addListener(listener);
		return anim;
	}

	/**
	 * Flattens the menu depth-first. A visible, enabled item with a submenu contributes that
	 * submenu's items instead of itself, and a hidden or disabled parent drops its whole submenu.
	 * A null menu gives an empty list.
	 */
	public static ArrayList collectVisibleItems(Menu menu) {
		final ArrayList visible = new ArrayList();
		for (int i = 0; menu != null && i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (!item.isVisible() || !item.isEnabled()) continue;
			final SubMenu sub = item.getSubMenu();
			if (sub != null) {
				visible.addAll(collectVisibleItems(sub));
			} else {
				visible.add(item);
			}
		}
		return visible;
	}

	/**
	 * Icon-only items contribute their icon and the others their title; refreshMenu compares these
	 * lists to detect changed content.
	 */
	public static ArrayList extractLabels(ArrayList items) {
		final ArrayList labels = new ArrayList();
		for (Iterator it = items.iterator(); it.hasNext(); ) {
			final MenuItem menuItem = (MenuItem) it.next();
			labels.add(isIconOnly(menuItem) ? menuItem.getIcon() : menuItem.getTitle());
		}
		return labels;
	}

	/**
	 * An item counts as icon-only when its title is null or empty and it has an icon; an item with
	 * neither is shown as a text button.
	 */
	public static boolean isIconOnly(MenuItem menuItem) {
		return TextUtils.isEmpty(menuItem.getTitle()) && menuItem.getIcon() != null;
	}

	/** Fits a menu into one row, or wraps the overflow into a vertical list. */
	public final void refreshMenu() {
		final ArrayList visible = collectVisibleItems(menu);
		final boolean same = lastSignature.equals(extractLabels(visible));

		// A differing label list or forceRefresh triggers a full rebuild; otherwise only the show
		// or move logic below runs.
		if (!same || forceRefresh) {
			// Dismiss the popup before rebuilding its content.
			if (!popupPresenter.dismissed) {
				// Clearing hidden and setting dismissed first keeps a second refresh from
				// restarting the dismiss animation.
				popupPresenter.hidden = false;
				popupPresenter.dismissed = true;
				popupPresenter.hideAnimator.cancel();
				popupPresenter.dismissAnimator.start();
				popupPresenter.touchRegion.setEmpty();
			}

			// Resets the overlay: the new click listener, stopped animations, and no stored sizes
			// until the layout below measures them again.
			popupPresenter.menuItemClickListener = itemClickListener;
			popupPresenter.cancelAnimations();
			popupPresenter.expandedSize = null;
			popupPresenter.collapsedSize = null;
			popupPresenter.expanded = false;
			final FixedWidthLayout popupRow = popupPresenter.mainPanel;
			popupRow.removeAllViews();
			// Drop previous adapter content.
			{
				final MenuListView oldList = popupPresenter.listView;
				ListAdapter la = oldList.getAdapter();
				if (la instanceof ArrayAdapter) ((ArrayAdapter) la).clear();
				// The same adapter object is kept and is filled again with the overflow items
				// below.
				oldList.setAdapter(la);
			}
			popupPresenter.container.removeAllViews();
			final View host = popupPresenter.anchor;
			final Rect visibleFrame = popupPresenter.visibleFrame;
			host.getWindowVisibleDisplayFrame(visibleFrame);
			final int margins = host.getResources().getDimensionPixelSize(R.dimen.st_horizontal_margin) * 2;
			// Row width is the preferred width, capped by the visible frame minus both side
			// margins. With a 360 px preferred width, a 400 px frame and 16 px margins, the cap is
			// 400 - 32 = 368 and the width is 360.
			final int screenWidth = Math.min(host.getResources().getDimensionPixelSize(R.dimen.st_preferred_width), visibleFrame.width() - margins);

			// Working queue: items are peeked, and popped only once they have been placed, so
			// whatever remains after the loop is the overflow.
			final LinkedList iconItems = new LinkedList(visible);
			popupRow.removeAllViews();
			popupRow.setPadding(0, 0, 0, 0);

			int remainingWidth = screenWidth;
			boolean isFirst = true;
			while (!iconItems.isEmpty()) {
				final MenuItem menuItem = (MenuItem) iconItems.peek();
				int maxItemWidth = screenWidth;
				// With more than one item a single button may not take the whole row, leaving room
				// for the overflow button.
				if (visible.size() > 1) maxItemWidth -= popupPresenter.overflowButtonSize.width();

				final boolean isIconOnly = isIconOnly(menuItem);
				final LayoutInflater inflater = LayoutInflater.from(popupPresenter.context);
				View view;
				if (isIconOnly) {
					view = inflater.inflate(R.layout.st_popup_menu_image_button, null);
					((ImageButton) view.findViewById(R.id.st_menu_item_image_button))
							.setImageDrawable(menuItem.getIcon());
				} else {
					final Button btn = (Button) inflater.inflate(R.layout.st_popup_menu_button, null);
					btn.setText(menuItem.getTitle());
					btn.setContentDescription(menuItem.getTitle());
					btn.setEllipsize(TextUtils.TruncateAt.END);
					btn.setMaxWidth(maxItemWidth);
					view = btn;
				}
				if (isFirst) {
					// The first button gets 1.5 times its left padding; for example, 16 px becomes
					// 24.
					view.setPadding((int) (view.getPaddingLeft() * 1.5), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
					isFirst = false;
				}
				if (iconItems.size() == 1) {
					// The last remaining item gets 1.5 times its right padding, so a single item
					// gets both adjustments.
					view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), (int) (view.getPaddingRight() * 1.5), view.getPaddingBottom());
				}
				view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				// Width is measured unconstrained and then capped at maxItemWidth; text buttons
				// are also limited by setMaxWidth and ellipsized.
				final int measuredWidth = Math.min(view.getMeasuredWidth(), maxItemWidth);
				// Every item but the last must leave room for the overflow button; the last may use the full
				// remaining width.
				final boolean fits = measuredWidth <= (remainingWidth - popupPresenter.overflowButtonSize.width());
				// Example: with remainingWidth 100, an overflow button 48 wide and a last item 80
				// wide, 80 > 52 fails the first test, but 80 <= 100 lets the item in because no
				// overflow button is needed.
				final boolean lastFitsInFullWidth = iconItems.size() == 1 && measuredWidth <= remainingWidth;
				if (!fits && !lastFitsInFullWidth) {
					// The overflow stops the row, and the right padding keeps room for the overflow
					// button beside the items that did fit.
					popupRow.setPadding(0, 0, popupPresenter.overflowButtonSize.width(), 0);
					break;
				}
				// Wire click handlers to the inflated button (or its inner ImageButton for icon-only items).
				final View clickable = isIconOnly ? view.findViewById(R.id.st_menu_item_image_button) : view;
				clickable.setTag(menuItem);
				clickable.setOnClickListener(popupPresenter.menuButtonClickListener);
				popupRow.addView(view);
				// addView gives the view default layout params, so lp is not null; fixing the
				// width to the capped measurement matches what is subtracted from remainingWidth.
				final ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.width = measuredWidth;
				view.setLayoutParams(lp);
				remainingWidth -= measuredWidth;
				iconItems.pop();
			}
			// The collapsed size is taken from the row as built, including any right padding
			// reserved for the overflow button.
			popupPresenter.collapsedSize = AnimatedOverlay.measureView(popupRow);
			if (!iconItems.isEmpty()) {
				// Items that did not fit into the row go to the overflow list.
				final int offsetCount = iconItems.size();
				int maxWidth = 0;
				final MenuListView listView = popupPresenter.listView;
				final ArrayAdapter adapter = (ArrayAdapter) listView.getAdapter();
				adapter.clear();
				for (int i = 0; i < offsetCount; i++) {
					adapter.add((MenuItem) iconItems.get(i));
				}
				listView.setAdapter(adapter);
				// The list sits at the top when the popup opens above the anchor, and otherwise
				// below the overflow button's height.
				listView.setY(popupPresenter.above ? 0 : popupPresenter.overflowButtonSize.height());
				final int adapterItems = listView.getAdapter().getCount();
				for (int i = 0; i < adapterItems; i++) {
					final MenuItem menuItemAtPosition = (MenuItem) listView.getAdapter().getItem(i);
					// One helper view is reused to measure every overflow label; the widest
					// measurement sets the list width.
					final CertificateVerifier itemViewHolder = popupPresenter.overflowViewHelper;
					final View labelView;
					if (isIconOnly(menuItemAtPosition)) {
						((ImageView) ((View) itemViewHolder.handle).findViewById(R.id.st_menu_item_image_button)).setImageDrawable(menuItemAtPosition.getIcon());
						labelView = (View) itemViewHolder.handle;
					} else {
						((TextView) itemViewHolder.content).setText(menuItemAtPosition.getTitle());
						labelView = (TextView) itemViewHolder.content;
					}
					labelView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
					maxWidth = Math.max(labelView.getMeasuredWidth(), maxWidth);
				}
				// The list is never narrower than the overflow button, even when every label is empty.
				final int minWidth = Math.max(maxWidth, popupPresenter.overflowButtonSize.width());
				final int listHeight = popupPresenter.computeListHeight(4);
				final PopupMetrics listMetrics = new PopupMetrics(minWidth, listHeight);
				popupPresenter.expandedSize = listMetrics;
				AnimatedOverlay.applyGroupSize(listView, listMetrics);
			}
			popupPresenter.updateSize();
			// Saving the signature after the rebuild lets the next refresh with the same labels
			// skip the rebuild.
			lastSignature = extractLabels(visible);
		}

		// Show the popup if needed.
		if (!popupPresenter.isShowing()) {
			// When the popup is not showing, the flags are cleared and pending dismiss and hide
			// animations are cancelled; the window is then positioned, populated and shown at the
			// computed offset with a fade-in.
			popupPresenter.hidden = false;
			popupPresenter.dismissed = false;
			popupPresenter.dismissAnimator.cancel();
			popupPresenter.hideAnimator.cancel();
			popupPresenter.cancelAnimations();
			popupPresenter.updatePosition(visibleBounds);
			popupPresenter.populate();
			final Point offset = popupPresenter.offset;
			popupPresenter.popupWindow.showAtLocation(popupPresenter.anchor, Gravity.NO_GRAVITY, offset.x, offset.y);
			popupPresenter.fadeInAnimator.start();
		} else if (!lastBounds.equals(visibleBounds)
				&& popupPresenter.isShowing()
				&& popupPresenter.popupWindow.isShowing()) {
			// The visible bounds changed while the popup is showing: move it.
			popupPresenter.cancelAnimations();
			popupPresenter.updatePosition(visibleBounds);
			popupPresenter.populate();
			final PopupWindow popupWindow = popupPresenter.popupWindow;
			final Point offset = popupPresenter.offset;
			// update keeps the window's current size and changes only its position.
			popupWindow.update(offset.x, offset.y, popupWindow.getWidth(), popupWindow.getHeight());
		}

		// Recording the bounds here makes the move branch run only when visibleBounds has changed
		// since the previous call.
		forceRefresh = false;
		lastBounds.set(visibleBounds);
	}
}
