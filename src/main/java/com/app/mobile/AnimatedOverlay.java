/*
 * Shows a floating toolbar in a PopupWindow near an anchor view: a row of items (mainPanel) and,
 * when expandedSize is set, an overflow button that swaps the row for a scrolling list. The
 * constructor builds the window, container, icons, interpolators and animations once. populate()
 * and layoutViews() read collapsedSize, and expandedSize when present, to size and place the
 * children for the current expanded, above and RTL state. updatePosition() picks a side of the
 * target rectangle, sizes the list through setOverflowHeight() and stores the window offset.
 * openOverflow() and closeOverflow() animate between the two sizes, and touchRegion, shared with
 * the touch interceptor, follows the container bounds.
 */
package com.app.mobile;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.ndu.IE2024timing.R;

import interpolator.FastOutSlowInInterpolator;
import metrics.PopupMetrics;
import style.FastOutLinearInInterpolator;
import style.LinearOutSlowInInterpolator;

import java.lang.reflect.Method;

/**
 * Floating toolbar popup tied to an anchor view, with a collapsed row (mainPanel) and an expandable
 * list (listView) toggled by overflowButton; expandedSize is null when there is no overflow list.
 */
public final class AnimatedOverlay {
    /**
     * Diagonal distance in dp between the collapsed and expanded sizes, set by updateSize;
     * getAnimationDuration maps it to 200, 250 or 300 ms.
     */
    public int transitionDistance;
    public final View anchor;
    public final Drawable arrowAnimIcon;
    public final Drawable arrowIcon;
    public boolean hidden;
    public PopupMetrics collapsedSize;
    public final Context context;
    /**
     * Starts true so a new overlay does not count as showing; isShowing needs both this and hidden
     * to be false.
     */
    public boolean dismissed = true;
    public PopupMetrics expandedSize;
    public final AnimatorSet fadeInAnimator;
    public final AnimatorSet hideAnimator;
    public final AnimationSet closeOverflowAnimation;
    public final int horizontalMargin;
    public final CertificateVerifier overflowViewHelper;
    public MenuItem.OnMenuItemClickListener menuItemClickListener;
    public final FixedWidthLayout mainPanel;
    /**
     * Window offset computed by updatePosition, with both coordinates clamped to at least 0.
     */
    public final Point offset = new Point();
    public final int verticalMargin;
    public final ClickHandler menuButtonClickListener = new ClickHandler(3, this);
    public final AnimatorSet dismissAnimator;
    public final AnimationSet openOverflowAnimation;
    public final Drawable overflowAnimIcon;
    public final Drawable overflowIcon;
    public final ImageButton overflowButton;
    public final PopupMetrics overflowButtonSize;
    public final ViewGroup container;
    public final PopupWindow popupWindow;
    public final MenuListView listView;
    /**
     * True when the popup extends upward from the target; layoutViews then pins the row and button
     * to the container bottom and puts the list above them.
     */
    public boolean above;
    public boolean expanded;
    public final LogAccelerateInterpolator logAccelerate;
    /**
     * visibleFrame and location are scratch objects overwritten on each updatePosition call.
     */
    public final Rect visibleFrame;
    public final int[] location;
    /**
     * The same Region object is handed to TouchPassthroughListener, so updateTouchRegion changes
     * what the interceptor checks without registering it again.
     */
    public final Region touchRegion;
    public final ActionRunnable layoutAction;
    public final FastOutSlowInInterpolator fastOutSlowIn;
    public final LinearOutSlowInInterpolator linearOutSlowIn;
    public final FastOutLinearInInterpolator fastOutLinearIn;

    public AnimatedOverlay(App app, UIView uIView) {
        Rect rect = new Rect();
        this.visibleFrame = rect;
        this.location = new int[2];
        this.touchRegion = new Region();
        this.layoutAction = new ActionRunnable(6, this);
        this.anchor = uIView;
        this.context = app;
        // Inflated with a null parent, so wrap-content layout params are set by hand.
        ViewGroup viewInflate = (ViewGroup) LayoutInflater.from(app).inflate(R.layout.st_popup_container, (ViewGroup) null);
        viewInflate.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.container = viewInflate;
        LinearLayout linearLayout = new LinearLayout(viewInflate.getContext());
        // The LinearLayout is the popup content; container sits inside it so layoutViews can move
        // it with setX and setY within the window.
        linearLayout.addView(viewInflate);
        PopupWindow popupWindow = new PopupWindow(linearLayout);
        // Style 0 turns off the window's own enter and exit animations; the fade animators built
        // below take their place.
        popupWindow.setAnimationStyle(0);
        // With clipping off the window may be placed partly outside the screen bounds.
        popupWindow.setClippingEnabled(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not focusable, so showing the popup does not take input focus from the app window.
        popupWindow.setFocusable(false);
        // Show the popup as a panel window attached to the application window.
        try {
            // The method is looked up by reflection; any failure is caught and ignored, and the
            // window keeps its default type.
            Method method = PopupWindow.class.getDeclaredMethod("setWindowLayoutType", Integer.TYPE);
            method.setAccessible(true);
            method.invoke(popupWindow, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        } catch (Exception unused) {
        }
        // Touches are checked against touchRegion, which updateTouchRegion keeps equal to the
        // container bounds.
        popupWindow.setTouchInterceptor(new TouchPassthroughListener(this.touchRegion));
        this.popupWindow = popupWindow;
        Resources resources = uIView.getResources();
        // Both margins pad each side of the window in updateSize and offset the container in
        // layoutViews.
        this.horizontalMargin = resources.getDimensionPixelSize(R.dimen.st_horizontal_margin);
        this.verticalMargin = uIView.getResources().getDimensionPixelSize(R.dimen.st_vertical_margin);
        this.logAccelerate = new LogAccelerateInterpolator();
        this.fastOutSlowIn = new FastOutSlowInInterpolator();
        this.linearOutSlowIn = new LinearOutSlowInInterpolator();
        this.fastOutLinearIn = new FastOutLinearInInterpolator();
        this.overflowIcon = app.getResources().getDrawable(R.drawable.st_tooverflow, app.getTheme());
        this.arrowIcon = app.getResources().getDrawable(R.drawable.st_toarrow, app.getTheme());
        this.arrowAnimIcon = app.getResources().getDrawable(R.drawable.st_toarrow_anim, app.getTheme());
        this.overflowAnimIcon = app.getResources().getDrawable(R.drawable.st_tooverflow_anim, app.getTheme());
        ImageButton imageButton = (ImageButton) LayoutInflater.from(this.context).inflate(R.layout.st_popup_overflow_button, (ViewGroup) null);
        imageButton.setImageDrawable(this.arrowIcon);
        imageButton.setOnClickListener(new OverflowClickListener(this, imageButton));
        this.overflowButton = imageButton;
        // measureView throws if the view has a parent; the button was just inflated with a null
        // parent and not yet added, so the call succeeds.
        this.overflowButtonSize = measureView(imageButton);
        this.mainPanel = new FixedWidthLayout(this, this.context);
        this.overflowViewHelper = new CertificateVerifier(app);
        MenuListView menuListView = new MenuListView(this);
        // MATCH_PARENT both ways; the real size is forced later through applyGroupSize.
        menuListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        menuListView.setDivider(null);
        menuListView.setDividerHeight(0);
        menuListView.setAdapter(new MenuItemAdapter(this, this.context));
        menuListView.setOnItemClickListener(new ItemClickListener(this, menuListView));
        this.listView = menuListView;
        AnimationStateListener animationStateListener = new AnimationStateListener(this);
        this.openOverflowAnimation = new AnimationSet(true);
        // The open and close sets share one listener, which gets the start and end events of both.
        this.openOverflowAnimation.setAnimationListener(animationStateListener);
        this.closeOverflowAnimation = new AnimationSet(true);
        this.closeOverflowAnimation.setAnimationListener(animationStateListener);
        AnimatorSet animatorSet = new AnimatorSet();
        // Fades the container from transparent to opaque over 150 ms.
        animatorSet.playTogether(ObjectAnimator.ofFloat(viewInflate, View.ALPHA, 0.0f, 1.0f).setDuration(150L));
        this.fadeInAnimator = animatorSet;
        this.dismissAnimator = MenuPopupController.createFadeOutAnimator(viewInflate, 150, new AnimatorListener(0, this));
        // Same factory as dismissAnimator but with no start delay, so the hide fade starts at once.
        this.hideAnimator = MenuPopupController.createFadeOutAnimator(viewInflate, 0, new AnimatorListener(1, this));
    }

    public final boolean isShowing() {
        return !this.dismissed && !this.hidden;
    }

    /**
     * Rebuilds the container's children, lays them out and refreshes the touch region. In RTL the
     * container is hidden at alpha 0 and layoutAction is posted to the UI thread to run later.
     */
    public final void populate() {
        // Child order is list, mainPanel, button; list and button are added only when an overflow
        // list exists.
        this.container.removeAllViews();
        if (this.expandedSize != null) {
            this.container.addView(this.listView);
        }
        this.container.addView(this.mainPanel);
        if (this.expandedSize != null) {
            this.container.addView(this.overflowButton);
        }
        // layoutViews must run first, because updateTouchRegion reads the container X and Y that
        // it sets.
        layoutViews();
        updateTouchRegion();
        if (isRtl()) {
            this.container.setAlpha(0.0f);
            this.container.post(this.layoutAction);
        }
    }

    /**
     * Builds the region from the metrics, not the measured size, so it is correct before the next
     * layout pass. Example: container at (16, 8) collapsed to 200 by 48 gives (16, 8, 216, 56).
     * Needs expandedSize when expanded and collapsedSize otherwise.
     */
    public final void updateTouchRegion() {
        View view = this.container;
        int width = this.expanded ? this.expandedSize.width() : this.collapsedSize.width();
        int height = this.expanded ? this.expandedSize.height() : this.collapsedSize.height();
        this.touchRegion.set((int) view.getX(), (int) view.getY(), (int) view.getX() + width, (int) view.getY() + height);
    }

    /**
     * Snaps everything to the resting state for the current expanded flag: container size, which
     * of row and list is visible and opaque, the button icon, then X and Y of each child.
     */
    public final void layoutViews() {
        this.overflowButton.setEnabled(true);
        this.listView.awakenScrollBars();
        if (this.expanded) {
            applyGroupSize(this.container, this.expandedSize);
            this.mainPanel.setAlpha(0.0f);
            this.mainPanel.setVisibility(View.GONE);
            this.listView.setAlpha(1.0f);
            this.listView.setVisibility(View.VISIBLE);
            this.overflowButton.setImageDrawable(this.overflowIcon);
            if (isRtl()) {
                this.container.setX(this.horizontalMargin);
                this.mainPanel.setX(0.0f);
                this.overflowButton.setX(this.expandedSize.width() - this.overflowButtonSize.width());
            } else {
                // Right-aligns the container inside the margin. Example: window width 332,
                // expanded width 300, margin 16 gives x = 16.
                this.container.setX((this.popupWindow.getWidth() - this.expandedSize.width()) - this.horizontalMargin);
                this.mainPanel.setX(-this.container.getX());
                this.overflowButton.setX(0.0f);
            }
            this.listView.setX(0.0f);
            // Above: the list sits at the top and the button is pinned to the bottom of the
            // expanded area.
            if (this.above) {
                this.container.setY(this.verticalMargin);
                this.mainPanel.setY(this.expandedSize.height() - this.container.getHeight());
                this.overflowButton.setY(this.expandedSize.height() - this.overflowButtonSize.height());
                this.listView.setY(0.0f);
                return;
            }
        } else {
            applyGroupSize(this.container, this.collapsedSize);
            this.mainPanel.setAlpha(1.0f);
            this.mainPanel.setVisibility(View.VISIBLE);
            this.listView.setAlpha(0.0f);
            this.listView.setVisibility(View.GONE);
            this.overflowButton.setImageDrawable(this.arrowIcon);
            // Without an overflow list only mainPanel is shown, at the top-left inside the margins.
            if (this.expandedSize == null) {
                this.container.setX(this.horizontalMargin);
                this.container.setY(this.verticalMargin);
                this.mainPanel.setX(0.0f);
                this.mainPanel.setY(0.0f);
                return;
            }
            if (isRtl()) {
                this.container.setX(this.horizontalMargin);
                this.mainPanel.setX(0.0f);
                this.overflowButton.setX(0.0f);
                this.listView.setX(0.0f);
            } else {
                // LTR collapsed example: collapsed width 200, expanded 300, button 48 puts the
                // button at x = 152 and the hidden list at x = -100, so the list's right edge
                // lines up with the row's.
                this.container.setX((this.popupWindow.getWidth() - this.collapsedSize.width()) - this.horizontalMargin);
                this.mainPanel.setX(0.0f);
                this.overflowButton.setX(this.collapsedSize.width() - this.overflowButtonSize.width());
                this.listView.setX(this.collapsedSize.width() - this.expandedSize.width());
            }
            if (this.above) {
                // The container drops so its bottom matches where the expanded popup's bottom
                // would be: expanded 216, margin 8, collapsed 48 gives y = 176; the list at 48 -
                // 216 = -168 then sits above the row.
                this.container.setY((this.expandedSize.height() + this.verticalMargin) - this.collapsedSize.height());
                this.mainPanel.setY(0.0f);
                this.overflowButton.setY(0.0f);
                this.listView.setY(this.collapsedSize.height() - this.expandedSize.height());
                return;
            }
        }
        // Below case for both states: row and button at the top, list starting under the button.
        this.container.setY(this.verticalMargin);
        this.mainPanel.setY(0.0f);
        this.overflowButton.setY(0.0f);
        this.listView.setY(this.overflowButtonSize.height());
    }

    /**
     * In the above case only, re-pins row, button and list to the container's current bottom edge
     * using its actual height: row at height minus collapsed height, list at height minus expanded
     * height.
     */
    public static void updateYPositions(AnimatedOverlay animatedOverlay) {
        if (animatedOverlay.above) {
            View view = animatedOverlay.container;
            animatedOverlay.mainPanel.setY(view.getHeight() - animatedOverlay.collapsedSize.height());
            View button = animatedOverlay.overflowButton;
            button.setY(view.getHeight() - button.getHeight());
            animatedOverlay.listView.setY(view.getHeight() - animatedOverlay.expandedSize.height());
        }
    }

    /**
     * Computes the window offset for rect; x centers the popup over rect but keeps its right
     * edge inside the visible frame.
     */
    public final void updatePosition(Rect rect) {
        int y;
        this.anchor.getWindowVisibleDisplayFrame(this.visibleFrame);
        // Example: centerX 500, window width 300, frame right 720 gives min(350, 420) = 350; with
        // centerX 650 it becomes 420, keeping the right edge at 720. The left side is limited only
        // by the 0 clamp at the end.
        int x = Math.min(rect.centerX() - (this.popupWindow.getWidth() / 2), this.visibleFrame.right - this.popupWindow.getWidth());
        int spaceAbove = rect.top - this.visibleFrame.top;
        int spaceBelow = this.visibleFrame.bottom - rect.bottom;
        // One row plus top and bottom margins; with item 48 and margin 8 this is 64.
        int itemHeight = getItemHeight(this.context) + (this.verticalMargin * 2);
        // No overflow list: above the target if a row fits, else below, else overlapping. Example
        // with itemHeight 64: spaceAbove 40 and spaceBelow 50, which is at least the bare item
        // height 48, give y = rect.bottom - 8, so the top margin overlaps the target. above is
        // left unchanged in this branch.
        if (this.expandedSize == null) {
            if (spaceAbove < itemHeight) {
                if (spaceBelow < itemHeight) {
                    y = spaceBelow >= getItemHeight(this.context) ? rect.bottom - this.verticalMargin : Math.max(this.visibleFrame.top, rect.top - itemHeight);
                } else {
                    y = rect.bottom;
                }
            } else {
                y = rect.top - itemHeight;
            }
        } else {
            // Height of a list of at least two rows plus margins, the least the expanded popup
            // needs.
            int minListHeight = computeListHeight(2) + (this.verticalMargin * 2);
            // Room available if the popup top is one row above rect.top and it runs down to the
            // frame bottom.
            int heightThroughRectDown = (this.visibleFrame.bottom - rect.top) + itemHeight;
            // Room available if the popup bottom is one row below rect.bottom and it runs up to
            // the frame top.
            int heightThroughRectUp = (rect.bottom - this.visibleFrame.top) + itemHeight;
            // Tried in order: whole popup above; row above with the list reaching down over the
            // target; whole popup below; row below with the list reaching up over the target; else
            // fill the frame from its top. Each branch sizes the list before computing y, because
            // setOverflowHeight resizes the window whose getHeight is then read.
            if (spaceAbove < minListHeight) {
                if (spaceAbove >= itemHeight && heightThroughRectDown >= minListHeight) {
                    setOverflowHeight(heightThroughRectDown - (this.verticalMargin * 2));
                    y = rect.top - itemHeight;
                    this.above = false;
                } else if (spaceBelow >= minListHeight) {
                    setOverflowHeight(spaceBelow - (this.verticalMargin * 2));
                    y = rect.bottom;
                    this.above = false;
                } else if (spaceBelow >= itemHeight && this.visibleFrame.height() >= minListHeight) {
                    setOverflowHeight(heightThroughRectUp - (this.verticalMargin * 2));
                    y = (rect.bottom + itemHeight) - this.popupWindow.getHeight();
                    this.above = true;
                } else {
                    setOverflowHeight(this.visibleFrame.height() - (this.verticalMargin * 2));
                    y = this.visibleFrame.top;
                    this.above = false;
                }
            } else {
                setOverflowHeight(spaceAbove - (this.verticalMargin * 2));
                y = rect.top - this.popupWindow.getHeight();
                this.above = true;
            }
        }
        View rootView = this.anchor.getRootView();
        rootView.getLocationOnScreen(this.location);
        // screenX - windowX is where the anchor's window starts on screen; subtracting it turns x
        // and y into window coordinates. Example: root at screen y 80 and window y 0 turns y 400
        // into 320.
        int screenX = this.location[0];
        int screenY = this.location[1];
        rootView.getLocationInWindow(this.location);
        int windowX = this.location[0];
        int windowY = this.location[1];
        this.offset.set(Math.max(0, x - (screenX - windowX)), Math.max(0, y - (screenY - windowY)));
    }

    /**
     * Resizes the expanded list to fit the given height; does nothing without an overflow list.
     */
    public final void setOverflowHeight(int height) {
        if (this.expandedSize != null) {
            // Rows = (height - buttonHeight) / itemHeight, rounded down; computeListHeight then clamps
            // it to 2..4.
            int listHeight = computeListHeight((height - this.overflowButtonSize.height()) / getItemHeight(this.context));
            // Example: height 300, button 48, item 48 gives 252 / 48 = 5 rows, clamped to 4; with
            // 6 items that is 48 + 192 + 24 = 264. A new PopupMetrics is built only when the
            // height changes.
            if (this.expandedSize.height() != listHeight) {
                this.expandedSize = new PopupMetrics(this.expandedSize.width(), listHeight);
            }
            // The list always takes the expanded size; the container takes whichever size is
            // current.
            applyGroupSize(this.listView, this.expandedSize);
            if (this.expanded) {
                applyGroupSize(this.container, this.expandedSize);
                if (this.above) {
                    int heightChange = this.expandedSize.height() - listHeight;
                    this.container.setY(this.container.getY() + heightChange);
                    this.overflowButton.setY(this.overflowButton.getY() - heightChange);
                }
            } else {
                applyGroupSize(this.container, this.collapsedSize);
            }
            // updateSize then resizes the window and recomputes transitionDistance from the new
            // metrics.
            updateSize();
        }
    }

    /**
     * Example: item 48, button 48, 6 items, rows = 3 gives 3 rows plus half a row: 48 + 144 + 24 =
     * 216.
     */
    public final int computeListHeight(int rows) {
        // At least two rows are requested.
        int minRows = Math.max(2, rows);
        // At most four rows and never more than the list holds; with a single item this is 1, no
        // half row is added, and the result is button plus one item, 96 for 48 each.
        int shownRows = Math.min(4, Math.min(minRows, this.listView.getCount()));
        // Show half of the next row when not all items fit.
        int partialRow = shownRows < this.listView.getCount() ? (int) (getItemHeight(this.context) * 0.5f) : 0;
        return this.overflowButtonSize.height() + (getItemHeight(this.context) * shownRows) + partialRow;
    }

    /**
     * Stops the container's view animation, the row and list alpha animations and both animated
     * icons. The casts require both icons to be AnimatedVectorDrawable, or a ClassCastException is
     * thrown.
     */
    public final void cancelAnimations() {
        this.container.clearAnimation();
        this.mainPanel.animate().cancel();
        this.listView.animate().cancel();
        ((AnimatedVectorDrawable) this.arrowAnimIcon).stop();
        ((AnimatedVectorDrawable) this.overflowAnimIcon).stop();
    }

    /**
     * Opens the overflow list: the container grows from the row to the list size, the button slides
     * to the list's edge and the row fades out (after the Android floating toolbar, Apache License
     * 2.0).
     */
    public final void openOverflow() {
        // Start width and positions are read before expanded flips, so they come from the
        // collapsed layout.
        int startWidth = this.container.getWidth();
        float left = this.container.getX(), buttonX = this.overflowButton.getX();
        // Distance the button travels, expanded width minus button width, for example 300 - 48 =
        // 252; it moves left in LTR and right in RTL.
        int slide = this.expandedSize.width() - this.overflowButton.getWidth();
        startOverflowAnimation(this.openOverflowAnimation, new WidthSlideAnimation(this, this.expandedSize.width(), startWidth, left, left + startWidth, 0), this.logAccelerate,
                new HeightSlideAnimation(this, this.expandedSize.height(), this.container.getHeight(), this.container.getY(), 0), this.fastOutSlowIn,
                new EdgeSlideAnimation(this, buttonX, isRtl() ? buttonX + slide : buttonX - slide, startWidth, 0));
        // expanded becomes true as the animation starts, so layoutViews or updateTouchRegion
        // called meanwhile use the expanded size.
        this.expanded = true;
        this.mainPanel.animate().alpha(0.0f).withLayer().setInterpolator(this.linearOutSlowIn).setDuration(250).start();
        // The list turns opaque at once while the row fades out over 250 ms.
        this.listView.setAlpha(1.0f);
    }

    /**
     * Closes the overflow list: the reverse of openOverflow, back to the row size.
     */
    public final void closeOverflow() {
        int startWidth = this.container.getWidth(), startHeight = this.container.getHeight();
        float left = this.container.getX(), buttonX = this.overflowButton.getX();
        // The slide uses the current wide container and undoes the open slide: the button moves
        // left in RTL and right in LTR.
        int slide = startWidth - this.overflowButton.getWidth();
        // The height animation gets the container bottom, Y plus height, here but its top Y in
        // openOverflow.
        startOverflowAnimation(this.closeOverflowAnimation, new WidthSlideAnimation(this, this.collapsedSize.width(), startWidth, left, left + startWidth, 1), this.fastOutSlowIn,
                new HeightSlideAnimation(this, this.collapsedSize.height(), startHeight, this.container.getY() + startHeight, 1), this.logAccelerate,
                new EdgeSlideAnimation(this, buttonX, isRtl() ? buttonX - slide : buttonX + slide, startWidth, 1));
        // expanded turns false at once; the row then fades in over 100 ms while the list fades out
        // over 150 ms.
        this.expanded = false;
        this.mainPanel.animate().alpha(1.0f).withLayer().setInterpolator(this.fastOutLinearIn).setDuration(100).start();
        this.listView.animate().alpha(0.0f).withLayer().setInterpolator(this.linearOutSlowIn).setDuration(150).start();
    }

    /**
     * Reuses a stored set: the width, height and button animations get their interpolators and the
     * duration from getAnimationDuration, then run together on the container.
     */
    public final void startOverflowAnimation(AnimationSet set, Animation width, Interpolator widthInterpolator, Animation height, Interpolator heightInterpolator, Animation button) {
        width.setInterpolator(widthInterpolator);
        height.setInterpolator(heightInterpolator);
        button.setInterpolator(this.fastOutSlowIn);
        // Clearing drops the previous run's children, which would otherwise pile up in the reused
        // set.
        set.getAnimations().clear();
        for (Animation animation : new Animation[]{width, height, button}) {
            animation.setDuration(getAnimationDuration());
            set.addAnimation(animation);
        }
        this.container.startAnimation(set);
    }

    /**
     * True only while the overflow list's open or close animation has started and not yet ended.
     */
    public static boolean isAnimating(AnimatedOverlay animatedOverlay) {
        boolean opening = animatedOverlay.openOverflowAnimation.hasStarted() && !animatedOverlay.openOverflowAnimation.hasEnded();
        boolean closing = animatedOverlay.closeOverflowAnimation.hasStarted() && !animatedOverlay.closeOverflowAnimation.hasEnded();
        if (opening || closing) {
            return true;
        }
        return false;
    }

    /**
     * Sets both the minimum size and the layout params to the same values; a view with no params
     * yet gets new ones, and setLayoutParams requests a new layout.
     */
    public static void setGroupSize(ViewGroup viewGroup, int width, int height) {
        viewGroup.setMinimumWidth(width);
        viewGroup.setMinimumHeight(height);
        ViewGroup.LayoutParams layoutParams = viewGroup.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(0, 0);
        }
        layoutParams.width = width;
        layoutParams.height = height;
        viewGroup.setLayoutParams(layoutParams);
    }

    public static void applyGroupSize(ViewGroup viewGroup, PopupMetrics popupMetrics) {
        setGroupSize(viewGroup, popupMetrics.width(), popupMetrics.height());
    }

    public final boolean isRtl() {
        // RTL counts only when the app declares it and the configuration direction is RTL.
        if ((this.context.getApplicationInfo().flags & ApplicationInfo.FLAG_SUPPORTS_RTL) == 0 || this.context.getResources().getConfiguration().getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
            return false;
        }
        return true;
    }

    public final void updateSize() {
        // The window is the larger of the two metrics plus a margin on each side. Example:
        // collapsed 200 by 48, expanded 300 by 216, margins 16 and 8 give a 332 by 232 window.
        int height = this.collapsedSize != null ? Math.max(0, this.collapsedSize.height()) : 0;
        int width = this.collapsedSize != null ? Math.max(0, this.collapsedSize.width()) : 0;
        if (this.expandedSize != null) {
            width = Math.max(width, this.expandedSize.width());
            height = Math.max(height, this.expandedSize.height());
        }
        this.popupWindow.setWidth((this.horizontalMargin * 2) + width);
        this.popupWindow.setHeight((this.verticalMargin * 2) + height);
        if (this.collapsedSize != null && this.expandedSize != null) {
            int widthChange = this.collapsedSize.width() - this.expandedSize.width();
            int heightChange = this.expandedSize.height() - this.collapsedSize.height();
            // Example with those sizes: width change -100, height change 168, sqrt(38224) is about
            // 195 px; at density 2 that is 97 dp, so getAnimationDuration returns 200 ms.
            this.transitionDistance = (int) (Math.sqrt((heightChange * heightChange) + (widthChange * widthChange)) / this.container.getContext().getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Thresholds in dp: under 150 gives 200 ms, over 300 gives 300 ms, and 150 to 300 inclusive
     * gives 250 ms.
     */
    public final int getAnimationDuration() {
        if (this.transitionDistance < 150) {
            return 200;
        }
        if (this.transitionDistance > 300) {
            return 300;
        }
        return 250;
    }

    /**
     * Reads the row height dimension in pixels on every call.
     */
    public static int getItemHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.st_height);
    }

    /**
     * Measures with no constraints to get the natural size; the view must not be attached yet.
     */
    public static PopupMetrics measureView(View view) {
        if (view.getParent() != null) {
            throw new IllegalStateException();
        }
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return new PopupMetrics(view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
