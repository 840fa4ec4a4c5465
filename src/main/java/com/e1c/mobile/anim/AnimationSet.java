/*
 * Groups per-property child animations on one view and holds the values callers set while those
 * children run. The static addAnimation configures a child's timing, repeat mode and interpolator.
 * It creates an AnimationSet when the view has none, then hands the child to the instance
 * addAnimation. That method replaces a running child of the same class, parks the view's alpha,
 * rotation or scale at identity while saving the old value, and updates the kind bits in flags.
 * While a kind bit is set, the static setters write into the saved fields, and the remove* methods
 * detach the child, write the saved value back and return its native handle.
 */
package com.e1c.mobile.anim;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.app.mobile.BitmapFrameAnimation;
import com.app.mobile.BorderColorAnimation;
import com.app.mobile.BoundsAnimation;
import com.app.mobile.ColorFadeAnimation;
import com.app.mobile.AnimationDriver;
import com.app.mobile.FadeAnimation;
import com.app.mobile.IView;
import com.app.mobile.PivotRotationAnimation;
import com.app.mobile.PositionAnimation;
import com.app.mobile.ScaleAnimation;
import com.app.mobile.UIView;
import com.app.mobile.Utils;

import interpolator.FastOutSlowInInterpolator;

import java.util.List;

/**
 * Flag bits kept in {@link #flags}:
 * 1 alpha, 2 background color, 4 border color, 8 bounds, 0x10 position, 0x20 rotation, 0x40 scale;
 * 0x2000 / 0x400 transformation matrix (recheck / current; 0x80 is the bitmap frames kind), 0x200 / 0x1000 bounds (recheck / current),
 * 0x100 / 0x800 driver activity (recheck / current).
 */
public class AnimationSet extends android.view.animation.AnimationSet implements Animation.AnimationListener {
    /**
     * Shared interpolator instances chosen by interpolatorType in the static addAnimation: 0
     * linear, 1 accelerate, 2 decelerate, 3 accelerate-decelerate, any other value
     * fast-out-slow-in.
     */
    public static final LinearInterpolator linearInterpolator = new LinearInterpolator();
    public static final AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    public static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    public static final FastOutSlowInInterpolator customInterpolator = new FastOutSlowInInterpolator();

    /**
     * Static scratch objects filled by createBoundsAnimation and createPositionAnimation when they
     * read the view, so their contents are overwritten by the next such call.
     */
    public static final RectF tempBounds = new RectF();
    public static final PointF tempPosition = new PointF();

    /**
     * Saved per-kind values: addAnimation stores the view's alpha, rotation or scale here, the
     * static setters overwrite them while the matching kind bit is set, and the remove* methods
     * write them back to the view.
     */
    public float alpha;
    public int backgroundColor;
    public int borderColor;
    public float scaleX, scaleY, rotation;
    public float boundsLeft, boundsTop, boundsRight, boundsBottom, positionX, positionY;
    /**
     * Kind bits are set by addAnimation and cleared by removeAnimation, while the dirty and cached
     * bits are kept by willChangeTransformationMatrix, willChangeBounds and hasAlpha.
     */
    public int flags;
    /**
     * Child created by setBitmapFrames, kept so a later call with null frames can find and remove
     * it.
     */
    public BitmapFrameAnimation bitmapAnimation;

    public final IView view;

    public AnimationSet(IView view) {
        // false tells the platform AnimationSet not to share one interpolator, so each child keeps
        // the one the static addAnimation gave it.
        super(false);
        this.view = view;
    }

    /**
     * The answer is cached in 0x400 and rebuilt from the children only when 0x2000 marks it dirty.
     * The dirty bit is cleared before the scan, so each rebuild scans at most once.
     */
    @Override
    public final boolean willChangeTransformationMatrix() {
        if ((flags & 0x2000) != 0) {
            flags &= ~(0x2000 | 0x400);
            List<Animation> animations = getAnimations();
            int count = animations.size();
            for (int i = 0; i < count; i++) {
                if (animations.get(i).willChangeTransformationMatrix()) {
                    flags |= 0x400;
                    break;
                }
            }
        }
        // When the dirty bit is clear, the cached answer is returned without looking at the
        // children.
        return (flags & 0x400) != 0;
    }

    /**
     * Same caching scheme with 0x200 as the dirty bit and 0x1000 as the cached answer of the
     * children's willChangeBounds().
     */
    @Override
    public final boolean willChangeBounds() {
        if ((flags & 0x200) != 0) {
            flags &= ~(0x200 | 0x1000);
            List<Animation> animations = getAnimations();
            int count = animations.size();
            for (int i = 0; i < count; i++) {
                if (animations.get(i).willChangeBounds()) {
                    flags |= 0x1000;
                    break;
                }
            }
        }
        return (flags & 0x1000) != 0;
    }

    /**
     * This works like the matrix check, using 0x100 as the dirty bit and 0x800 as the cached answer
     * of the children's changesAlpha().
     */
    @Override
    public final boolean hasAlpha() {
        if ((flags & 0x100) != 0) {
            flags &= ~(0x100 | 0x800);
            List<Animation> animations = getAnimations();
            for (int i = 0; i < animations.size(); i++) {
                // Every child is cast to AnimationDriver here, so each child held by this set must
                // implement it.
                if (((AnimationDriver) animations.get(i)).changesAlpha()) {
                    flags |= 0x800;
                    break;
                }
            }
        }
        return (flags & 0x800) != 0;
    }

    @Override
    public final void addAnimation(Animation animation) {
        // A null animation returns at once, leaving flags, the child list and the view untouched.
        if (animation == null) {
            return;
        }
        // getKind() supplies this animation's kind bits (1 to 0x40), which are matched
        // against the kind bits in this.flags.
        final AnimationDriver driver = (AnimationDriver) animation;
        final int flags = driver.getKind();
        final Class<? extends Animation> type = animation.getClass();
        // An animation of the same kind replaces the running one
        if ((this.flags & flags) != 0) {
            List<Animation> animations = getAnimations();
            for (int i = 0, length = animations.size(); i < length; i++) {
                Animation a = animations.get(i);
                if (type.equals(a.getClass())) {
                    removeAnimation(a);
                    ((AnimationDriver)a).finish(this, false);
                    break;
                }
            }
        }
        // Only the first of alpha, rotation and scale whose bit is in the kind gets parked. The
        // saved field is what the matching remove* method later writes back, and what the static
        // setter updates meanwhile.
        final IView view = this.view;
        if ((flags & 1) != 0) {
            final float value = ((View) view).getAlpha();
            // The value is stored even when the view is already at identity, so no value from an
            // earlier call or the field's default is put back at the end.
            this.alpha = value;
            if (value != 1.0f) {
                ((View) view).setAlpha(1.0f);
            }
        } else if ((flags & 0x20) != 0) {
            final float value = ((View) view).getRotation();
            this.rotation = value;
            if (value != 0.0f) {
                ((View) view).setRotation(0f);
            }
        } else if ((flags & 0x40) != 0) {
            final float scaleX = ((View) view).getScaleX(), scaleY = ((View) view).getScaleY();
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            if (scaleX != 1.0f || scaleY != 1.0f) {
                ((View) view).setScaleX(1f);
                ((View) view).setScaleY(1f);
            }
        }
        // Kind bits are set only after the old child of the same class is gone, because
        // removeAnimation clears the kind bits of whatever it removes.
        this.flags |= flags;
        super.addAnimation(animation);
        // A dirty bit is raised only when the cached answer is false and the new child would make
        // it true. Adding a child cannot turn a cached true into false, so no rescan is needed
        // then.
        if ((this.flags & 0x400) == 0 && animation.willChangeTransformationMatrix()) {
            this.flags |= 0x2000;
        }
        if ((this.flags & 0x1000) == 0 && animation.willChangeBounds()) {
            this.flags |= 0x200;
        }
        if ((this.flags & 0x800) == 0 && driver.changesAlpha()) {
            this.flags |= 0x100;
        }
        // The set is attached to the view only once; later children join the set that is already
        // attached.
        if (view.getAnimation() != this) {
            view.setAnimation(this);
        }
        // Each child is started as it is added, apart from when the set itself was started.
        animation.start();
    }

    /**
     * The listener is cleared first, so a removed child no longer reaches onAnimationEnd. A cache
     * bit is marked dirty only when the cached answer was true and this child could have produced
     * it, since only then can the answer become false. Removal does not finish the child; callers
     * that need it call finish themselves.
     */
    public final void removeAnimation(Animation animation) {
        if (animation == null) {
            return;
        }
        animation.setAnimationListener(null);
        getAnimations().remove(animation);
        // Example: flags 0x411 with a removed kind of 0x10 becomes 0x401, which keeps the alpha
        // kind and the cached matrix answer.
        flags &= ~((AnimationDriver)animation).getKind();
        if ((flags & 0x400) == 0x400 && animation.willChangeTransformationMatrix()) {
            flags |= 0x2000;
        }
        if ((flags & 0x1000) == 0x1000 && animation.willChangeBounds()) {
            flags |= 0x200;
        }
        if ((flags & 0x800) == 0x800 && ((AnimationDriver)animation).changesAlpha()) {
            flags |= 0x100;
        }
    }

    /**
     * Returns the first child whose class equals type exactly, so subclasses do not match. It
     * returns null when the kind bit flag is clear or no child has that class; the bit test skips
     * the scan when no child of that kind was added.
     */
    public final Animation getAnimationOfType(int flag, Class<? extends Animation> type) {
        if ((this.flags & flag) != 0) {
            List<Animation> animations = getAnimations();
            for (int i = 0, size = animations.size(); i < size; i++) {
                Animation animation = animations.get(i);
                if (type.equals(animation.getClass())) {
                    return animation;
                }
            }
        }
        return null;
    }

    @Override
    public final void cancel() {
        // With no kind bit from 0x01 to 0x80 set, the view's animation is cleared straight away.
        if ((flags & 0xff) != 0) {
            final List<Animation> animations = getAnimations();
            boolean positionDrop = true, transformDrop = true, sizeDrop = true;
            // Walks from the last index down, so removing the current child by identity does not
            // shift the indices still to visit. Each non-null child is removed, which clears its
            // kind bits, then finished with false.
            for (int i = animations.size() - 1; i >= 0; i--) {
                Animation a = animations.get(i);
                if (a == null) {
                    positionDrop = false;
                } else {
                    if (a == null) {
                        transformDrop = false;
                    } else {
                        if (a == null) {
                            sizeDrop = false;
                        } else {
                            removeAnimation(a);
                            ((AnimationDriver)a).finish(this, false);
                        }
                    }
                }
            }
            if (positionDrop) {
                addAnimation(null);
            }
            if (transformDrop) {
                addAnimation(null);
            }
            if (sizeDrop) {
                addAnimation(null);
            }
            // The view's animation is cleared only when the list ends up empty; otherwise the set
            // stays attached.
            if (animations.size() != 0) {
                return;
            }
        }
        ((View) view).clearAnimation();
    }

    /**
     * Nothing is done at start or repeat; only a child's end is handled.
     */
    @Override
    public final void onAnimationStart(Animation animation) {

    }

    @Override
    public final void onAnimationRepeat(Animation animation) {

    }

    /**
     * A child that ends by itself is removed, and its kind bits are dropped before it is finished
     * with finish(this, true).
     */
    @Override
    public final void onAnimationEnd(Animation animation) {
        removeAnimation(animation);
        ((AnimationDriver)animation).finish(this, true);
    }

    /**
     * Creates and starts a set when the view has none, and restarts an existing set that has
     * ended. Non-null frames add a new BitmapFrameAnimation, which passes through the same-class
     * replacement in addAnimation. Null frames remove the saved one, if any, without finishing it.
     */
    public static void setBitmapFrames(UIView view, Bitmap[] frames, int[] delays) {
        Animation animation = view.getAnimation();
        if (!(animation instanceof AnimationSet)) {
            animation = new AnimationSet(view);
            view.setAnimation(animation);
            animation.start();
        } else if (animation.hasEnded()) {
            animation.start();
        }
        AnimationSet animations = (AnimationSet) animation;
        if (frames != null) {
            animations.addAnimation(animations.bitmapAnimation = new BitmapFrameAnimation(view, frames, delays));
        } else {
            if (animations.bitmapAnimation != null) {
                animations.removeAnimation(animations.bitmapAnimation);
                animations.bitmapAnimation = null;
            }
        }
    }

    /**
     * While an alpha child runs (kind bit 1), the value is only saved, for removeAlphaAnimation to
     * apply; otherwise it goes to the view directly.
     */
    public static void setAlpha(View view, float value) {
        AnimationSet animation = (AnimationSet) view.getAnimation();
        if (animation != null && (animation.flags & 1) != 0) {
            animation.alpha = value;
        } else {
            // On API levels 24 and 25 only, before an alpha below 1 is applied, a parent with no
            // layer is switched to a hardware layer if any child lies partly left of the screen or
            // past its right edge. Example: screen width 1080, child at x 900 with width 300 gives
            // 1200 > 1080, so the parent gets the layer and the scan stops.
            if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT <= 25) {
                if (value < 1.0f) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    if (parent != null && parent.getLayerType() == View.LAYER_TYPE_NONE) {
                        int children = parent.getChildCount();
                        int[] location = new int[2];
                        final int screenWidth = Utils.getScreenSize().x;
                        for (int i = children - 1; i >= 0; i--) {
                            final View child = parent.getChildAt(i);
                            child.getLocationOnScreen(location);
                            if (location[0] < 0 || location[0] + child.getWidth() > screenWidth) {
                                parent.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                break;
                            }
                        }
                    }
                }
            }
            view.setAlpha(value);
        }
    }

    /**
     * With a border-color child running, the new value is saved for removeBorderColorAnimation. If
     * that child has no start delay, the view is also set to the child's current color, not to the
     * new value.
     */
    public static void setBorderColor(View view, int value) {
        AnimationSet animation = (AnimationSet) view.getAnimation();
        if (animation != null && (animation.flags & 4) != 0) {
            BorderColorAnimation colorAnimation = (BorderColorAnimation) animation.getAnimationOfType(4, BorderColorAnimation.class);
            if (colorAnimation.getStartOffset() == 0) {
                ((IView)view).setBorderColor(colorAnimation.currentColor);
            }
            animation.borderColor = value;
        } else {
            ((IView)view).setBorderColor(value);
        }
    }

    /**
     * Same scheme as setBorderColor for the background, using kind bit 2 and the
     * ColorFadeAnimation child; the saved value waits for removeBackgroundColorAnimation.
     */
    public static void setBackgroundColor(View view, int value) {
        AnimationSet animation = (AnimationSet) view.getAnimation();
        if (animation != null && (animation.flags & 2) != 0) {
            ColorFadeAnimation colorAnimation = (ColorFadeAnimation) animation.getAnimationOfType(2, ColorFadeAnimation.class);
            if (colorAnimation.getStartOffset() == 0) {
                ((IView)view).setBackgroundColor(colorAnimation.currentColor);
            }
            animation.backgroundColor = value;
        } else {
            view.setBackgroundColor(value);
        }
    }

    /**
     * Same scheme for bounds with kind bit 8: a running BoundsAnimation without start delay pushes
     * its current rectangle to the view, and the four new edges wait for removeBoundsAnimation.
     */
    public static void setBounds(View view, float left, float top, float right, float bottom) {
        AnimationSet animation = (AnimationSet) view.getAnimation();
        if (animation != null && (animation.flags & 8) != 0) {
            BoundsAnimation boundsAnimation = (BoundsAnimation) animation.getAnimationOfType(8, BoundsAnimation.class);
            if (boundsAnimation.getStartOffset() == 0) {
                ((IView)view).setBounds(boundsAnimation.currentLeft, boundsAnimation.currentTop, boundsAnimation.currentRight, boundsAnimation.currentBottom);
            }
            animation.boundsLeft = left;
            animation.boundsTop = top;
            animation.boundsRight = right;
            animation.boundsBottom = bottom;
        } else {
            ((IView)view).setBounds(left, top, right, bottom);
        }
    }

    /**
     * Same scheme for position with kind bit 0x10; the new point waits for
     * removePositionAnimation.
     */
    public static void setPosition(View view, float x, float y) {
        AnimationSet animation = (AnimationSet) view.getAnimation();
        if (animation != null && (animation.flags & 0x10) != 0) {
            PositionAnimation anim = (PositionAnimation) animation.getAnimationOfType(0x10, PositionAnimation.class);
            if (anim.getStartOffset() == 0) {
                ((IView)view).setPosition(anim.curX, anim.curY);
            }
            animation.positionX = x;
            animation.positionY = y;
        } else {
            ((IView)view).setPosition(x, y);
        }
    }

    /**
     * Unlike the color, bounds and position setters, rotation and scale write nothing to the view
     * while their child runs; the saved value appears only when the remove method applies it.
     */
    public static void setRotation(View view, float angle) {
        AnimationSet animation = (AnimationSet) view.getAnimation();
        if (animation != null && (animation.flags & 0x20) != 0) {
            animation.rotation = angle;
        } else {
            view.setRotation(angle);
        }
    }

    public static void setScale(View view, float sx, float sy) {
        AnimationSet animation = (AnimationSet) view.getAnimation();
        if (animation != null && (animation.flags & 0x40) != 0) {
            animation.scaleX = sx;
            animation.scaleY = sy;
        } else {
            view.setScaleX(sx);
            view.setScaleY(sy);
        }
    }

    /**
     * Each remove* method detaches the child of its kind without finishing it, writes the value
     * saved in the set back to the view, and returns the child's native handle. It returns 0 when
     * the view has no animation or no child of that kind.
     */
    public static long removeAlphaAnimation(IView view) {
        AnimationSet animation = (AnimationSet) view.getAnimation();
        if (animation != null) {
            final FadeAnimation a = (FadeAnimation) animation.getAnimationOfType(1, FadeAnimation.class);
            if (a != null) {
                animation.removeAnimation(a);
                ((View)animation.view).setAlpha(animation.alpha);
                return a.nativeHandle;
            }
        }
        return 0;
    }

    /**
     * Writes back the set's backgroundColor field, which only setBackgroundColor assigns.
     */
    public static long removeBackgroundColorAnimation(IView view) {
        AnimationSet animation = (AnimationSet) view.getAnimation();
        if (animation != null) {
            ColorFadeAnimation a = (ColorFadeAnimation) animation.getAnimationOfType(2, ColorFadeAnimation.class);
            if (a != null) {
                animation.removeAnimation(a);
                animation.view.setBackgroundColor(animation.backgroundColor);
                return a.nativePtr;
            }
        }
        return 0;
    }

    /**
     * Writes back the set's borderColor field, which only setBorderColor assigns.
     */
    public static long removeBorderColorAnimation(IView view) {
        AnimationSet animation = (AnimationSet) view.getAnimation();
        if (animation != null) {
            BorderColorAnimation a = (BorderColorAnimation)  animation.getAnimationOfType(4, BorderColorAnimation.class);
            if (a != null) {
                animation.removeAnimation(a);
                animation.view.setBorderColor(animation.borderColor);
                return a.nativePtr;
            }
        }
        return 0;
    }

    /**
     * Writes back the four bounds fields, which only setBounds assigns.
     */
    public static long removeBoundsAnimation(IView view) {
        AnimationSet animation = (AnimationSet) view.getAnimation();
        if (animation != null) {
            BoundsAnimation a = (BoundsAnimation)  animation.getAnimationOfType(8, BoundsAnimation.class);
            if (a != null) {
                animation.removeAnimation(a);
                final float left = animation.boundsLeft, top = animation.boundsTop, right = animation.boundsRight, bottom = animation.boundsBottom;
                animation.view.setBounds(left, top, right, bottom);
                return a.nativeHandle;
            }
        }
        return 0;
    }

    /**
     * Writes back positionX and positionY, which only setPosition assigns.
     */
    public static long removePositionAnimation(IView view) {
        AnimationSet animation = (AnimationSet) view.getAnimation();
        if (animation != null) {
            PositionAnimation a = (PositionAnimation)  animation.getAnimationOfType(0x10, PositionAnimation.class);
            if (a != null) {
                animation.removeAnimation(a);
                final float left = animation.positionX, top = animation.positionY;
                animation.view.setPosition(left, top);
                return a.nativePtr;
            }
        }
        return 0;
    }

    /**
     * rotation holds the angle addAnimation saved when the child was added, unless setRotation
     * replaced it since.
     */
    public static long removeRotateAnimation(IView view) {
        AnimationSet animation = (AnimationSet) view.getAnimation();
        if (animation != null) {
            PivotRotationAnimation a = (PivotRotationAnimation)  animation.getAnimationOfType(0x20, PivotRotationAnimation.class);
            if (a != null) {
                animation.removeAnimation(a);
                ((View)animation.view).setRotation(animation.rotation);
                return a.nativeHandle;
            }
        }
        return 0;
    }

    /**
     * scaleX and scaleY hold what addAnimation saved, unless setScale replaced them since.
     */
    public static long removeScaleAnimation(IView view) {
        AnimationSet animation = (AnimationSet) view.getAnimation();
        if (animation != null) {
            ScaleAnimation a = (ScaleAnimation)  animation.getAnimationOfType(0x40, ScaleAnimation.class);
            if (a != null) {
                animation.removeAnimation(a);
                View v = (View)animation.view;
                v.setScaleX(animation.scaleX);
                v.setScaleY(animation.scaleY);
                return a.nativeHandle;
            }
        }
        return 0;
    }

    /**
     * Configures a child from native parameters and puts it into the view's set. A new set is
     * created when the view's current animation is not an AnimationSet. lockId becomes the child's
     * native handle, which the remove* methods later return.
     */
    public static void addAnimation(IView view, Animation animation, long time, long startDelay, int repeatCount, boolean repeatMode, int interpolatorType, long lockId) {
        Animation a = ((View)view).getAnimation();
        boolean first = !(a instanceof AnimationSet);
        ((AnimationDriver)animation).setNativeHandle(lockId);
        animation.setDuration(time);
        animation.setStartOffset(startDelay);
        // Any negative repeatCount becomes -1, the platform's infinite repeat; 0 plays once.
        animation.setRepeatCount(repeatCount >= 0 ? repeatCount : -1);
        // true reverses direction on each repeat, false restarts from the beginning.
        animation.setRepeatMode(repeatMode ? REVERSE : RESTART);
        final android.view.animation.Interpolator interpolator;
        // Example: interpolatorType 2 picks decelerateInterpolator, while 4 or -1 falls to the
        // default fast-out-slow-in one.
        switch (interpolatorType) {
            case 0:
                interpolator = linearInterpolator;
                break;
            case 1:
                interpolator = accelerateInterpolator;
                break;
            case 2:
                interpolator = decelerateInterpolator;
                break;
            case 3:
                interpolator = accelerateDecelerateInterpolator;
                break;
            default:
                interpolator = customInterpolator;
                break;
        }
        animation.setInterpolator(interpolator);
        // The new set is not attached here; the instance addAnimation attaches it because
        // view.getAnimation() is not yet this set.
        if (first) {
            a = new AnimationSet(view);
        }
        // The set listens for the child's end, so onAnimationEnd can remove and finish it.
        animation.setAnimationListener((AnimationSet)a);
        ((AnimationSet)a).addAnimation(animation);
    }

    /**
     * With currentValue true, from is replaced by the running fade child's current alpha, or by
     * the view's alpha when no fade child runs. The child is read first because addAnimation parks
     * the view at alpha 1 while a fade runs.
     */
    public static Animation createAlphaAnimation(boolean currentValue, float from, float to, View view) {
        if (currentValue) {
            AnimationSet animation = (AnimationSet) view.getAnimation();
            if (animation != null) {
                FadeAnimation fade = (FadeAnimation) animation.getAnimationOfType(1, FadeAnimation.class);
                from = fade != null ? fade.currentAlpha : view.getAlpha();
            } else {
                from = view.getAlpha();
            }
        }
        return new FadeAnimation(from, to);
    }

    /**
     * With currentValue true, from comes from the running ColorFadeAnimation's current color, else
     * from the view's background color.
     */
    public static Animation createBackgroundColorAnimation(boolean currentValue, int from, int to, IView view) {
        if (currentValue) {
            AnimationSet animation = (AnimationSet) view.getAnimation();
            if (animation != null) {
                ColorFadeAnimation fade = (ColorFadeAnimation) animation.getAnimationOfType(2, ColorFadeAnimation.class);
                from = fade != null ? fade.currentColor : view.getBackgroundColor();
            } else {
                from = view.getBackgroundColor();
            }
        }
        return new ColorFadeAnimation(from, to, view);
    }

    /**
     * With currentValue true, from comes from the running BorderColorAnimation's current color,
     * else from the view's border color.
     */
    public static Animation createBorderColorAnimation(boolean currentValue, int from, int to, IView view) {
        if (currentValue) {
            AnimationSet animation = (AnimationSet) view.getAnimation();
            if (animation != null) {
                BorderColorAnimation fade = (BorderColorAnimation) animation.getAnimationOfType(4, BorderColorAnimation.class);
                from = fade != null ? fade.currentColor : view.getBorderColor();
            } else {
                from = view.getBorderColor();
            }
        }
        return new BorderColorAnimation(from, to, view);
    }

    /**
     * With currentValue true, all four start edges come from the running bounds child, else from
     * the view through the shared tempBounds.
     */
    public static Animation createBoundsAnimation(boolean currentValue, float fl, float ft, float fr, float fb, float tl, float tt, float tr, float tb, IView view) {
        if (currentValue) {
            AnimationSet animation = (AnimationSet) view.getAnimation();
            RectF r = tempBounds;
            if (animation != null) {
                BoundsAnimation anim = (BoundsAnimation) animation.getAnimationOfType(8, BoundsAnimation.class);
                if (anim != null) {
                    fl = anim.currentLeft;
                    ft = anim.currentTop;
                    fr = anim.currentRight;
                    fb = anim.currentBottom;
                } else {
                    view.getBounds(r);
                    fl = r.left;
                    ft = r.top;
                    fr = r.right;
                    fb = r.bottom;
                }
            } else {
                view.getBounds(r);
                fl = r.left;
                ft = r.top;
                fr = r.right;
                fb = r.bottom;
            }
        }
        return new BoundsAnimation(fl, ft, fr, fb, tl, tt, tr, tb, view);
    }

    /**
     * With currentValue true, both start coordinates come from the running position child, else
     * from the view through the shared tempPosition.
     */
    public static Animation createPositionAnimation(boolean currentValue, float fromX, float toX, float fromY, float toY, IView view) {
        if (currentValue) {
            AnimationSet animation = (AnimationSet) view.getAnimation();
            PointF r = tempPosition;
            if (animation != null) {
                PositionAnimation anim = (PositionAnimation) animation.getAnimationOfType(0x10, PositionAnimation.class);
                if (anim != null) {
                    fromX = anim.curX;
                    fromY = anim.curY;
                } else {
                    view.getPosition(r);
                    fromX = r.x;
                    fromY = r.y;
                }
            } else {
                view.getPosition(r);
                fromX = r.x;
                fromY = r.y;
            }
        }
        return new PositionAnimation(fromX, toX, fromY, toY, view);
    }

    /**
     * The running child's angle is read first because addAnimation parks the view's rotation at 0
     * while a rotation child runs.
     */
    public static Animation createRotateAnimation(boolean currentValue, float from, float to, View view) {
        if (currentValue) {
            AnimationSet animation = (AnimationSet) view.getAnimation();
            if (animation != null) {
                PivotRotationAnimation fade = (PivotRotationAnimation) animation.getAnimationOfType(0x20, PivotRotationAnimation.class);
                from = fade != null ? fade.currentAngle : view.getRotation();
            } else {
                from = view.getRotation();
            }
        }
        return new PivotRotationAnimation((IView)view, from, to);
    }

    /**
     * Both start factors come from the same source: the running scale child, else the view, which
     * addAnimation keeps at 1 while a scale child runs.
     */
    public static Animation createScaleAnimation(boolean currentValue, float fromX, float toX, float fromY, float toY, View view) {
        if (currentValue) {
            AnimationSet animation = (AnimationSet) view.getAnimation();
            if (animation != null) {
                ScaleAnimation fade = (ScaleAnimation) animation.getAnimationOfType(0x40, ScaleAnimation.class);
                fromX = fade != null ? fade.currentScaleX : view.getScaleX();
                fromY = fade != null ? fade.currentScaleY : view.getScaleY();
            } else {
                fromX = view.getScaleX();
                fromY = view.getScaleY();
            }
        }
        return new ScaleAnimation(fromX, toX, fromY, toY, (IView)view);
    }

    /**
     * The set keeps its end state while any kind bit from 0x01 to 0x80 is set; once every child is
     * removed, this becomes false.
     */
    @Override
    public final boolean getFillAfter() {
        return (flags & 0xff) != 0;
    }
}
