/*
 * An Android text field that mirrors an edit control owned by native code, identified by the
 * handle in nativeView. Native code pushes state in batches through doSync and doEditSync, or new
 * text through the three-argument setText. The field reports back through the private natives:
 * input filtering, key presses, focus, touches, and a snapshot of scroll, selection and caret
 * geometry that run() sends on the main looper. Background, border, size and position are
 * emulated: a GradientDrawable, a stroke drawn in draw(), and the translation set in applyLayout.
 * While a batch of changes is applied, filters and the text watcher are detached, and suspendCount
 * makes sure every detach is paired with attachFilters.
 */
package com.app.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.TextView;

import com.e1c.mobile.anim.AnimationSet;

import java.lang.reflect.Method;

public class UIEdit extends EditText implements IView, InputFilter, Runnable, TextView.OnEditorActionListener
{
	/**
	 * Shared zero-length array that turns off all filtering while text is replaced
	 * programmatically.
	 */
	public static final InputFilter[] EMPTY_FILTERS = new InputFilter[0];
	
	/**
	 * Scratch rectangle that draw() reuses for the border, so no rectangle is allocated per frame;
	 * it is shared by all instances.
	 */
	public static final RectF tmpRect = new RectF();
	
	/**
	 * Cleared for every instance the first time clipPath throws in draw(); after that,
	 * setCornerRadius ignores further radii.
	 */
	public static boolean cornerRadiusSupported = true;
	/**
	 * Runs run() and the key-press runnables on the main looper. Calling removeCallbacks(this)
	 * before post(this) merges repeated requests into a single pending run().
	 */
	public static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Reused per-event buffers for NativeOnTouchEvent, filled with one entry per pointer in
	 * onTouchEvent.
	 */
	public static final int[] pointerIds = new int[10];
	public static final float[] pointerX = new float[10];
	public static final float[] pointerY = new float[10];
	/**
	 * Scratch objects that run() uses to measure the caret line or the selection path.
	 */
	public static final Path tmpPath = new Path();
	public static final Rect tmpLineBounds = new Rect();
	public static final RectF tmpSelectionBounds = new RectF();
	
	/**
	 * Created lazily by setBorderColor and shared by all instances; draw() sets its width and
	 * color every time it strokes a border.
	 */
	public static Paint borderPaint;
	
	/**
	 * Handle passed to every native call. detachNative sets it to 0, after which focus callbacks
	 * and touch forwarding stop calling native code.
	 */
	public long nativeView;
	/**
	 * Set from the interactive flag in doSync. It gates dispatchTouchEvent and isEnabledRecursive,
	 * independently of View.setEnabled.
	 */
	public boolean enabledFlag;
	public boolean multiLine;
	public boolean scrollEnabled = true;
	public boolean editing;
	
	// text and selection to be applied asynchronously in the main thread
	public String pendingText;
	/**
	 * Selection applied with pendingText; a later setText call before run() overwrites both
	 * values.
	 */
	public int pendingSelStart;
	public int pendingSelEnd;
	
	/**
	 * Is 1 while filters and the watcher are attached and 0 while they are suspended. Each
	 * decrement to 0 detaches them and the next attachFilters reattaches them.
	 */
	public int suspendCount;
	/**
	 * Filter chain that attachFilters installs. Android applies the filters in array order, so the
	 * native filter (this) sees text that the length filter has already trimmed.
	 */
	public InputFilter[] filters;
	/**
	 * Animation kept across a detach and reattach to the window.
	 */
	public Animation savedAnimation;
	public final MaxLengthFilter maxLengthFilter;
	public final EditTextWatcher textWatcher;
	/**
	 * Focus request stored by requestFocus while the view is unfocused, consumed and reset by
	 * getFocus.
	 */
	public Rect focusRect;
	public int focusDirection = View.FOCUS_DOWN;
	
	// used for touch processing
	public int touchSlop;
	/**
	 * Runs flings that start in onTouchEvent on ACTION_UP and advance in computeScroll.
	 */
	public Scroller scroller;
	public FlingVelocityTracker flingTracker;
	/**
	 * Last pointer position in screen space (status bar excluded). ACTION_MOVE updates it, so each
	 * move's delta is measured from the previous event.
	 */
	public float touchDownX;
	public float touchDownY;
	public long touchDownTime;
	/**
	 * Deltas summed before scrolling starts, compared with touchSlop in handleScrollTouch.
	 */
	public float scrollAccumX;
	public float scrollAccumY;
	public boolean scrolling;
	public boolean touchActive;
	/**
	 * Set when a drag becomes a scroll. The next forwarded event goes to native code as
	 * ACTION_CANCEL, then forwarding stops until the next ACTION_DOWN.
	 */
	public boolean movedBeyondSlop;
	public int activePointerId = MotionEvent.INVALID_POINTER_ID;
	/**
	 * Set once the view's screen position changes during a gesture; after that, further events of
	 * the gesture skip TextView's handling.
	 */
	public boolean windowMoved;
	/**
	 * Screen position recorded on ACTION_DOWN to detect that the view moved.
	 */
	public final int[] viewLocation = new int[2];
	
	/**
	 * Cached input settings. doEditSync rebuilds the whole input type from these fields whenever
	 * any one of them changes.
	 */
	public int inputClass = 0;
	public int capitalization = 0;
	/**
	 * Last autofill index applied, so setAutofillHint skips repeated values.
	 */
	public int autofillHintIndex = 0;
	public boolean password = false;
	// 1 turns suggestions off, 2 (the default) auto-corrects
	public int suggestionMode = 2;
	public boolean noSuggestions;
	// set by MaxLengthFilter when a pasted text's final newline is dropped
	public boolean dirty;
	
	// Emulation of background, border and bounds.
	
	public int backgroundColor;
	/**
	 * Stroke width in pixels; draw() insets both the clip and the border by half of it.
	 */
	public int borderWidth;
	public int borderColor;
	public float cornerRadius;
	
	/**
	 * boundsLeft and boundsTop become scroll offsets in setBounds, while boundsRight and
	 * boundsBottom are used as the width and height in applyLayout.
	 */
	public float boundsLeft;
	public float boundsTop;
	public float boundsRight;
	public float boundsBottom;
	
	/**
	 * Centre of the view in its parent; applyLayout turns it into a translation.
	 */
	public float pivotX;
	public float pivotY;
	
	// clip drawing to the view bounds
	public boolean clipToBounds;
	
	/**
	 * Created lazily from App.sActivity by the first create call and reused after that.
	 */
	public static LayoutInflater inflater;
	
	public UIEdit(Context ctx, AttributeSet attributeSet)
	{
		super(ctx, attributeSet);
		
		// The filters and the watcher are only built here; create attaches them through
		// attachFilters.
		maxLengthFilter = new MaxLengthFilter(this);
		filters = new InputFilter[]{maxLengthFilter, this};
		textWatcher = new EditTextWatcher(this);
	}
	
	/**
	 * Factory that native code calls with its handle. It inflates the layout, installs the
	 * emulated background, sets up touch scrolling and attaches the filters, which leaves
	 * suspendCount at 1.
	 */
	@SuppressWarnings("unused")
	private static IView create(long nativeView)
	{
		if(inflater == null)
			inflater = (LayoutInflater) App.sActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The cast requires the inflated root of the layout to be a UIEdit.
		UIEdit edit = (UIEdit) inflater.inflate(com.ndu.IE2024timing.R.layout.uiedit, null);
		
		// Emulation of background and border
		
		GradientDrawable background = new GradientDrawable();
		background.setShape(GradientDrawable.RECTANGLE);
		background.setColor(Color.TRANSPARENT);
		edit.setBackgroundDrawable(background);
		
		// set default padding to 0 because default themes have a small padding between the background and the text
		
		edit.setPadding(0, 0, 0, 0);
		
		// no extra space between lines
		
		edit.setLineSpacing(0.0f, 1.0f);
		
		Context context = edit.getContext();
		ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
		// The scaled touch slop is the distance a finger must move before handleScrollTouch treats
		// the drag as a scroll.
		edit.touchSlop = viewConfiguration.getScaledTouchSlop();
		edit.scroller = new Scroller(context);
		edit.flingTracker = new FlingVelocityTracker(viewConfiguration);
		
		edit.setVerticalScrollBarEnabled(false);
		edit.setVerticalFadingEdgeEnabled(false);
		// New fields are single-line, so the horizontal fading edge starts on; doEditSync turns it
		// off when multi-line is set.
		edit.setHorizontalFadingEdgeEnabled(true);
		
		// Soft-keyboard actions are routed to onEditorAction, which turns them into Enter key
		// presses for native code.
		edit.setOnEditorActionListener(edit);
		
		edit.nativeView = nativeView;
		
		// attach the input filters and the text watcher
		
		edit.attachFilters();
		return edit;
	}
	
	/**
	 * The handle is cleared before removal. A focus change caused by dismissFocus then finds
	 * nativeView at 0 in onFocusChanged and makes no native call.
	 */
	@Override
	public final void detachNative()
	{
		nativeView = 0L;
		removeFromParent();
	}
	
	/**
	 * Sizes the view to boundsRight × boundsBottom at the origin and centres it on the pivot
	 * through translation. For example, bounds 200 × 40 with pivot (150, 100) give a translation
	 * of (50, 80), so the view covers 50–250 horizontally and 80–120 vertically. A geometry
	 * snapshot is posted only when no further layout is pending, because run() reads the Layout.
	 */
	@Override
	public final void applyLayout()
	{
		int width = Math.round(boundsRight);
		int height = Math.round(boundsBottom);
		measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		layout(0, 0, width, height);
		setTranslationX(pivotX - boundsRight / 2.0f);
		setTranslationY(pivotY - boundsBottom / 2.0f);
		if(!isLayoutRequested())
		{
			mainHandler.removeCallbacks(this);
			mainHandler.post(this);
		}
	}
	
	@Override
	public int getBackgroundColor()
	{
		return backgroundColor;
	}
	
	@Override
	public int getBorderColor()
	{
		return borderColor;
	}
	
	/**
	 * Always hides the soft keyboard. Focus is cleared only if the view has it, and the result is
	 * true only when App.clearViewFocus also reports true.
	 */
	public final boolean dismissFocus()
	{
		hideSoftInput();
		return hasFocus() && App.clearViewFocus(this);
	}
	
	/**
	 * Only the call that raises the count from 0 to 1 installs the saved filters and adds the
	 * watcher. A call made while the count is already 1 only raises it to 2, so no second watcher
	 * is added.
	 */
	public final void attachFilters()
	{
		if(suspendCount++ == 0)
		{
			setFilters(filters);
			addTextChangedListener(textWatcher);
		}
	}
	
	/**
	 * Requests a relayout only when the gravity actually changes.
	 */
	public void setGravityInternal(int value)
	{
		int oldValue = super.getGravity();
		if(oldValue != value)
		{
			super.setGravity(value);
			requestLayout();
		}
	}
	
	/**
	 * Needs the local flag, visibility, an alpha of at least 0.1, and a parent that is an IView
	 * and enabled in turn. With no parent, or a parent of another kind, the result is false.
	 */
	@Override
	public final boolean isEnabledRecursive()
	{
		return enabledFlag && (getVisibility() == View.VISIBLE) && (getAlpha() >= .1f) &&
			getParent() instanceof IView && ((IView) getParent()).isEnabledRecursive();
	}
	
	/**
	 * Maps native return-key codes to IME actions: 1 Go, 4 Search, 5 Send, 3 and 7 Next, 6 Done,
	 * anything else Unspecified. Only the action bits are replaced, so the other IME option flags
	 * are kept.
	 */
	public void setReturnKeyAction(int action)
	{
		int value;
		switch(action)
		{
			case 1:
				value = EditorInfo.IME_ACTION_GO;
				break;
			case 4:
				value = EditorInfo.IME_ACTION_SEARCH;
				break;
			case 5:
				value = EditorInfo.IME_ACTION_SEND;
				break;
			case 3:
			case 7:
				value = EditorInfo.IME_ACTION_NEXT;
				break;
			case 6:
				value = EditorInfo.IME_ACTION_DONE;
				break;
			default:
				value = EditorInfo.IME_ACTION_UNSPECIFIED;
				break;
		}
		setImeOptions((getImeOptions() & ~EditorInfo.IME_MASK_ACTION) | value);
	}
	
	/**
	 * Text is not applied here. It is stored and applied by run() on the main thread; if several
	 * calls come before run(), only the last text and selection are applied.
	 */
	public void setText(String text, int selStart, int selEnd)
	{
		pendingText = text;
		pendingSelStart = selStart;
		pendingSelEnd = selEnd;
		mainHandler.removeCallbacks(this);
		mainHandler.post(this);
	}
	
	/**
	 * Back and Escape: the down event is consumed without side effects, and because of the
	 * short-circuit, dismissFocus runs only on the up event. Tab and Enter in an enabled
	 * single-line field are posted to native code as key presses for both down and up and
	 * consumed. In a multi-line field they keep their normal handling, so Enter can insert a line
	 * break.
	 */
	@Override
	public final boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		boolean handled = super.onKeyPreIme(keyCode, event);
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ESCAPE:
				handled |= event.getAction() == KeyEvent.ACTION_DOWN || dismissFocus();
				break;
			
			case KeyEvent.KEYCODE_TAB:
			case KeyEvent.KEYCODE_ENTER:
				if(isEnabled() && !multiLine)
				{
					mainHandler.post(new KeyPressRunnable(this, event.getAction(), keyCode, event.getMetaState()));
					handled = true;
				}
				break;
			
			default:
				break;
		}
		return handled;
	}
	
	/**
	 * Every listed IME action becomes a synthetic Enter key for native code. A null event, as sent
	 * by soft-keyboard action buttons, counts as ACTION_UP. In a disabled or multi-line field,
	 * execution falls through into default and returns false.
	 */
	@Override
	public final boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		switch(actionId)
		{
			case EditorInfo.IME_ACTION_GO:
			case EditorInfo.IME_ACTION_SEARCH:
			case EditorInfo.IME_ACTION_SEND:
			case EditorInfo.IME_ACTION_NEXT:
			case EditorInfo.IME_ACTION_DONE:
			case EditorInfo.IME_ACTION_UNSPECIFIED:
				if(isEnabled() && !multiLine)
				{
					int action = event != null ? event.getAction() : KeyEvent.ACTION_UP;
					mainHandler.post(new KeyPressRunnable(this, action, KeyEvent.KEYCODE_ENTER, 0));
					return true;
				}
			default:
				return false;
		}
	}
	
	/**
	 * Replaces the whole text with pendingText without passing it through the length filter, the
	 * native filter or the watcher, so native code is not told about text it supplied itself.
	 */
	public final void applyPendingText(Editable editable)
	{
		if(pendingText != null)
		{
			// turn off filters and text watcher while the text is replaced
			
			if(--suspendCount == 0)
			{
				filters = getFilters();
				setFilters(EMPTY_FILTERS);
				removeTextChangedListener(textWatcher);
			}
			
			try
			{
				// remove filters, set the supplied text and re-attach filters
				
				InputFilter[] oldFilters = editable.getFilters();
				editable.setFilters(EMPTY_FILTERS);
				
				editable.clear();
				editable.append(pendingText);
				
				editable.setFilters(oldFilters);
				// pendingText is cleared before the selection is applied. If setSelection throws
				// on an out-of-range offset, the text stays replaced and is not applied again.
				pendingText = null;
				
				Selection.setSelection(editable, pendingSelStart, pendingSelEnd);
				
				// reset IME completions and selection
				
				InputMethodManager imeManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imeManager != null)
				{
					imeManager.displayCompletions(this, null);
					// Passing -1 for the composing range tells the IME that no composition is
					// active over the new text.
					imeManager.updateSelection(this, pendingSelStart, pendingSelEnd, -1, -1);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			// Runs after the try block even when it fails, so the count always returns to 1.
			attachFilters();
		}
	}
	
	/**
	 * Applies one batch of native-side settings while filters and the watcher are suspended. A
	 * value of -1 for returnKeyAction, keyboardType, capitals, autofillHint or suggestionMode, a
	 * null text or hint, or a false sync flag leaves that setting unchanged.
	 */
	public void doEditSync(
		boolean syncTextColor, int textColor,
		String text, Typeface typeface, float textSize, boolean gravity, int value,
		boolean selection, int selectStart, int selectEnd, boolean maxLength, int length,
		boolean focusable, boolean focus, boolean syncMultiLine, boolean multiLine,
		boolean syncPassword, boolean password, String hint,
		boolean scrollEnabled, boolean isScrollFlag,
		boolean syncNoSuggestions, boolean noSuggestions, int capitals, int autofillHint,
		int suggestionMode, int keyboardAppearance, int keyboardType, int returnKeyAction
	)
	{
		if(--suspendCount == 0)
		{
			// turn off filters and text watcher while the changes are applied
			
			filters = getFilters();
			setFilters(EMPTY_FILTERS);
			removeTextChangedListener(textWatcher);
		}
		
		if(syncTextColor)
			setTextColor(textColor);
		
		// The text size is applied only together with a typeface, and always in pixels.
		if(typeface != null)
		{
			setTypeface(typeface);
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		
		if(gravity)
			setGravityInternal(value);
		
		if(returnKeyAction != -1)
			setReturnKeyAction(returnKeyAction);
		
		boolean updateInputType = false;
		
		if(syncNoSuggestions)
		{
			this.noSuggestions = noSuggestions;
			updateInputType = true;
		}
		
		if(keyboardType != -1)
		{
			this.inputClass = keyboardType;
			updateInputType = true;
		}
		
		if(capitals != -1)
		{
			this.capitalization = capitals;
			updateInputType = true;
		}
		
		// setAutofillHints exists from API 26 on, so older systems skip the autofill hint.
		if(autofillHint != -1 && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			setAutofillHint(autofillHint);
		}
		
		if(syncPassword)
		{
			this.password = password;
			updateInputType = true;
		}
		
		if(suggestionMode != -1)
		{
			this.suggestionMode = suggestionMode;
			updateInputType = true;
		}
		
		if(syncMultiLine)
		{
			this.multiLine = multiLine;
			// A single-line field gets a horizontal fading edge and selects all of its text on
			// focus; a multi-line field gets neither.
			boolean showFadingEdge = !multiLine;
			setHorizontalFadingEdgeEnabled(showFadingEdge);
			setSelectAllOnFocus(showFadingEdge);
			updateInputType = true;
		}
		
		// The input type is rebuilt from every cached field, not only the changed ones, so
		// changing one setting keeps the others.
		if(updateInputType)
		{
			int oldInputType = getInputType();
			
			int typeClass;
			int flags = 0;
			int variation;
			
			// Native keyboard codes: 2 URI, 3 email, 4 phone, 5 signed number; any other value
			// gives plain text.
			switch(this.inputClass)
			{
				case 2:
					typeClass = InputType.TYPE_CLASS_TEXT;
					variation = InputType.TYPE_TEXT_VARIATION_URI;
					break;
				
				case 3:
					typeClass = InputType.TYPE_CLASS_TEXT;
					variation = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
					break;
				
				case 4:
					typeClass = InputType.TYPE_CLASS_PHONE;
					variation = InputType.TYPE_NULL;
					break;
				
				case 5:
					typeClass = InputType.TYPE_CLASS_NUMBER;
					flags = InputType.TYPE_NUMBER_FLAG_SIGNED;
					variation = InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
					break;
				
				default:
					typeClass = InputType.TYPE_CLASS_TEXT;
					variation = InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
					break;
			}
			
			// Capitalization flags apply only to the text class: 1 words, 2 sentences, 3 all
			// characters.
			if(typeClass == InputType.TYPE_CLASS_TEXT)
			{
				switch(capitalization)
				{
					case 1:
						flags |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
						break;
					case 2:
						flags |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
						break;
					case 3:
						flags |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
						break;
					default:
						break;
				}
			}
			
			if(this.multiLine)
				flags |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			
			// A password field switches the variation of the text or number class; a phone field
			// keeps its type. Suggestion flags apply only to text fields that are not passwords:
			// noSuggestions or mode 1 turns suggestions off, mode 2 auto-corrects, and other modes
			// set neither flag.
			if(this.password)
			{
				if(typeClass == InputType.TYPE_CLASS_TEXT)
					variation = InputType.TYPE_TEXT_VARIATION_PASSWORD;
				else if(typeClass == InputType.TYPE_CLASS_NUMBER)
					variation = InputType.TYPE_NUMBER_VARIATION_PASSWORD;
			}
			else if(typeClass == InputType.TYPE_CLASS_TEXT)
			{
				if(this.noSuggestions || this.suggestionMode == 1)
					flags |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
				else if(this.suggestionMode == 2)
					flags |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
			}
			
			// Example: keyboard 3, capitals 0, single-line, no password, mode 2 gives
			// TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS | TYPE_TEXT_FLAG_AUTO_CORRECT.
			int newInputType = typeClass | flags | variation;
			
			// setInputType is skipped when the combined value is unchanged, which avoids resetting
			// the input connection for nothing.
			if(newInputType != oldInputType)
				setInputType(newInputType);
		}
		
		// The parameter shadows the field and means "a scroll value is supplied". The new value is
		// stored only for multi-line fields; a single-line field keeps the value it has.
		if(scrollEnabled && this.multiLine)
			this.scrollEnabled = isScrollFlag;
		
		// The vertical scroll bar and fading edge appear only on a multi-line field whose
		// scrolling is enabled.
		if(syncMultiLine || scrollEnabled)
		{
			setVerticalScrollBarEnabled(this.scrollEnabled && this.multiLine);
			setVerticalFadingEdgeEnabled(this.scrollEnabled && this.multiLine);
		}
		
		if(maxLength)
			setMaxLength(length);
		
		// This is TextView's one-argument setText, applied at once with filters off, unlike the
		// posted three-argument overload.
		if(text != null)
			setText(text);
		
		// An empty hint removes the hint; a non-empty one is shown in a fixed opaque light grey.
		if(hint != null)
		{
			if(hint.length() > 0)
			{
				setHint(hint);
				setHintTextColor(0xFFC8C8C8);
			}
			else
			{
				setHint(null);
			}
		}
		
		// An out-of-range selection throws; the exception is caught so the focus step and
		// attachFilters still run.
		if(selection)
		{
			try
			{
				setSelection(selectStart, selectEnd);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		if(focusable)
		{
			if(focus)
				getFocus();
			else
				dismissFocus();
		}
		
		// re-apply filters and text changed listener
		
		attachFilters();
	}
	
	/**
	 * Maps native indexes to autofill hint strings; index 0 sets an empty hint. An unknown index
	 * is recorded but sets no hint, so repeating it does nothing.
	 */
	private void setAutofillHint(int hintType)
	{
		if(hintType == autofillHintIndex)
			return;
		
		autofillHintIndex = hintType;
		
		switch(hintType)
		{
			case 0:
				setAutofillHints("");
				break;
			
			case 1:
				setAutofillHints("name");
				break;
			case 2:
				setAutofillHints("personGivenName");
				break;
			case 3:
				setAutofillHints("personFamilyName");
				break;
			case 4:
				setAutofillHints("personMiddleName");
				break;
			case 5:
				setAutofillHints("personNamePrefix");
				break;
			case 6:
				setAutofillHints("personNameSuffix");
				break;
			case 7:
				setAutofillHints("streetAddress");
				break;
			case 8:
				setAutofillHints("addressLocality");
				break;
			case 9:
				setAutofillHints("addressRegion");
				break;
			case 10:
				setAutofillHints("addressCountry");
				break;
			case 11:
				setAutofillHints("postalCode");
				break;
			case 12:
				setAutofillHints("username");
				break;
			case 13:
				setAutofillHints("password");
				break;
			case 14:
				setAutofillHints("newPassword");
				break;
			case 15:
				setAutofillHints("smsOTPCode");
				break;
			case 16:
				setAutofillHints("emailAddress");
				break;
			case 17:
				setAutofillHints("phone");
				break;
			case 18:
				setAutofillHints("creditCardNumber");
				break;
			
			default:
				break;
		}
	}
	
	/**
	 * Negative lengths are clamped to 0 before they reach the length filter.
	 */
	public void setMaxLength(int value)
	{
		value = Math.max(value, 0);
		maxLengthFilter.maxLength = value;
	}
	
	/**
	 * Stores the color for getBackgroundColor and pushes it into the GradientDrawable that create
	 * installed.
	 */
	@Override
	public void setBackgroundColor(int value)
	{
		GradientDrawable background = (GradientDrawable) getBackground();
		backgroundColor = value;
		background.setColor(value);
	}
	
	/**
	 * Has no effect once cornerRadiusSupported is false. draw() calls this with 0 before clearing
	 * the flag, so the radius is actually reset first.
	 */
	public void setCornerRadius(float cornerRadius)
	{
		if(cornerRadiusSupported && this.cornerRadius != cornerRadius)
		{
			GradientDrawable background = (GradientDrawable) getBackground();
			
			this.cornerRadius = cornerRadius;
			background.setCornerRadius(cornerRadius);
		}
	}
	
	/**
	 * Only stores the color and requests a redraw; draw() strokes the border. Setting a color with
	 * non-zero alpha here creates the paint that draw() needs.
	 */
	@Override
	public void setBorderColor(int value)
	{
		if(borderColor != value)
		{
			if(borderPaint == null)
			{
				borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				borderPaint.setStyle(Paint.Style.STROKE);
			}
			
			borderColor = value;
			
			invalidate();
		}
	}
	
	/**
	 * With clipToBounds on, content is clipped to the view rectangle inset by half the border
	 * width, shifted by the scroll offset because the canvas uses scrolled coordinates. The canvas
	 * is saved only when a border will be drawn, so the clip can be undone before stroking. The
	 * stroke is centred on its rectangle: a width of 4 insets the rectangle by 2, so the outer
	 * edge of the stroke meets the view edge.
	 */
	@Override
	public final void draw(Canvas canvas)
	{
		int restoreCount = 0;
		if(clipToBounds)
		{
			int scrollX = getScrollX();
			int scrollY = getScrollY();
			
			if(borderWidth > 0 && Color.alpha(borderColor) != 0)
				restoreCount = canvas.save();
			
			// clip to bounds, possibly rounded corners
			
			if(cornerRadius > 0.0f)
			{
				float borderSizeOffset = borderWidth / 2.0f;
				
				try
				{
					Path path = Utils
						.createRoundRectPath(borderSizeOffset + scrollX, borderSizeOffset + scrollY, getWidth() - borderSizeOffset + scrollX,
							getHeight() - borderSizeOffset + scrollY, cornerRadius);
					canvas.clipPath(path);
				}
				catch(UnsupportedOperationException ex)
				{
					setCornerRadius(0.0f);
					cornerRadiusSupported = false;
					canvas.clipRect(borderSizeOffset + scrollX, borderSizeOffset + scrollY, getWidth() - borderSizeOffset + scrollX, getHeight() - borderSizeOffset + scrollY);
				}
			}
			else
			{
				float borderSizeOffset = borderWidth / 2.0f;
				canvas.clipRect(borderSizeOffset + scrollX, borderSizeOffset + scrollY, getWidth() - borderSizeOffset + scrollX, getHeight() - borderSizeOffset + scrollY);
			}
		}
		
		super.draw(canvas);
		
		if(borderWidth > 0 && Color.alpha(borderColor) != 0)
		{
			if(clipToBounds)
				canvas.restoreToCount(restoreCount);
			
			borderPaint.setStrokeWidth(borderWidth);
			borderPaint.setColor(borderColor);
			
			int scrollX = getScrollX();
			int scrollY = getScrollY();
			
			float borderSizeOffset = borderWidth / 2.0f;
			tmpRect.set(scrollX + borderSizeOffset, scrollY + borderSizeOffset, getWidth() + scrollX - borderSizeOffset, getHeight() + scrollY - borderSizeOffset);
			
			if(cornerRadius > 0)
				canvas.drawRoundRect(tmpRect, cornerRadius, cornerRadius, borderPaint);
			else
				canvas.drawRect(tmpRect, borderPaint);
		}
	}
	
	/**
	 * Ctrl+C and Ctrl+X with no modifier other than Ctrl go to TextView only if NativeCanCopy
	 * allows it. Any other shortcut, or Ctrl+Shift+C, goes straight to TextView.
	 */
	@Override
	public final boolean onKeyShortcut(int keyCode, KeyEvent event)
	{
		return (!KeyEvent.metaStateHasNoModifiers(event.getMetaState() & ~(KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON))
			|| (keyCode != KeyEvent.KEYCODE_C && keyCode != KeyEvent.KEYCODE_X) || NativeCanCopy(nativeView)) && super.onKeyShortcut(keyCode, event);
	}
	
	@Override
	public final void getPosition(PointF outPoint)
	{
		outPoint.x = pivotX;
		outPoint.y = pivotY;
	}
	
	/**
	 * A change requests a layout, and applyLayout converts the new pivot into a translation.
	 */
	@Override
	public final void setPosition(float x, float y)
	{
		if(pivotX != x || pivotY != y)
		{
			pivotX = x;
			pivotY = y;
			requestLayout();
		}
	}
	
	@Override
	public final void getPivot(PointF outPoint)
	{
		outPoint.x = pivotX;
		outPoint.y = pivotY;
	}
	
	@Override
	public final void getBounds(RectF outRect)
	{
		outRect.left = boundsLeft;
		outRect.top = boundsTop;
		outRect.right = boundsRight;
		outRect.bottom = boundsBottom;
	}
	
	/**
	 * A change of size requests a layout. Left and top are applied as the scroll offset every
	 * time, through super.scrollTo, which bypasses this class's scroll restriction.
	 */
	@Override
	public final void setBounds(float left, float top, float right, float bottom)
	{
		if(boundsRight != right || boundsBottom != bottom)
		{
			boundsRight = right;
			boundsBottom = bottom;
			
			requestLayout();
		}
		boundsLeft = left;
		super.scrollTo(Math.round(left), Math.round(boundsTop = top));
	}
	
	/**
	 * Blocks scrolling only for a multi-line field with scrolling disabled; single-line fields
	 * always scroll.
	 */
	@Override
	public final void scrollTo(int x, int y)
	{
		if(scrollEnabled || !multiLine)
			super.scrollTo(x, y);
	}
	
	/**
	 * Static bridges that let other classes reach the private natives for this handle.
	 */
	public static void notifyKeyPressed(long nativeView, int keyCode, int action, int metaState)
	{
		NativeOnKeyPressed(nativeView, keyCode, action, metaState);
	}
	
	public static void notifyTextChanged(long nativeView, String text, int selectStart, int selectEnd)
	{
		NativeOnTextChanged(nativeView, text, selectStart, selectEnd);
	}
	
	public static String[] getContextMenuItemsText(long nativeView)
	{
		return NativeGetContextMenuItemsText(nativeView);
	}
	
	public static int[] getContextMenuItemsID(long nativeView)
	{
		return NativeGetContextMenuItemsID(nativeView);
	}
	
	public static void actionItemClicked(int position, long nativeView)
	{
		NativeActionItemClicked(nativeView, position);
	}
	
	private static native boolean NativeOnKeyPressed(long handle, int keyCode, int action, int metaState);
	
	private static native void NativeOnTextChanged(long handle, String text, int selectStart, int selectEnd);
	
	private static native void NativeOnFocusChanged(long handle, boolean hasFocus);
	
	private static native boolean NativeCanCopy(long handle);
	
	private static native void NativePostChanges(long handle, int scrollX, int scrollY, int selectStart, int selectEnd, int width, int height, float caretLeft, float caretTop, float caretRight, float caretBottom, int caretHeight,
		int selectionHeight);
	
	/**
	 * Returns true to accept the inserted text as it is.
	 */
	private static native boolean NativeOnFilter(long handle, String text, int destStart, int destEnd);
	
	private static native String[] NativeGetContextMenuItemsText(long handle);
	
	private static native int[] NativeGetContextMenuItemsID(long handle);
	
	private static native void NativeActionItemClicked(final long handle, final int actionId);
	
	@Override
	public final void traceViews(int level)
	{
		String pad = "";
		for(int i = 0; i < level; i++)
			pad += "|";
		toString();
		Long.toHexString(nativeView);
		getVisibility();
		getLeft();
		getTop();
		getRight();
		getBottom();
		boolean allwinner = Utils.isAllwinner;
	}
	
	/**
	 * The interactive flag controls touch dispatch, while enabled goes to View.setEnabled. Border
	 * color, background, bounds, position, rotation, scale and alpha are routed through
	 * AnimationSet. Any pending animation is then started, or cleared when the low eight bits of
	 * its AnimationSet flags are all zero.
	 */
	@Override
	public final void doSync(
		boolean interactiveSet, boolean interactive,
		boolean enabledSet, boolean enabled,
		boolean borderColorSet, int borderColor,
		int borderWidth,
		boolean cornerRadiusSet, float cornerRadius,
		boolean backgroundColorSet, int backgroundColor,
		boolean boundsSet, float boundsLeft, float boundsTop, float boundsRight, float boundsBottom,
		boolean positionSet, float positionX, float positionY,
		boolean rotationSet, float angle,
		boolean sxSet, float sx, float sy,
		boolean alphaSet, float alpha,
		boolean shadowSet, boolean shadowEnabled, float shadowOffsetX, float shadowOffsetY,
		float shadowRadius, float shadowOpacity,
		boolean contentSet, Object image,
		int[] frameIndices, boolean tinted, int tintColor,
		int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
		boolean ninePatch, int stretchLeft,
		int stretchTop, int stretchRight, int stretchBottom, boolean kindSet, int kind,
		boolean viewClipsToBoundsCalled, boolean viewClipsToBounds,
		boolean invalidateRequested, float reservedValue, int reservedFlags, boolean clipChildrenSet, boolean clipChildren
	)
	{
		if(interactiveSet)
			enabledFlag = interactive;
		if(enabledSet)
			setEnabled(enabled);
		
		if(viewClipsToBoundsCalled)
		{
			this.clipToBounds = viewClipsToBounds;
			invalidate();
		}
		
		// background, border, bounds and transformations are applied through animations
		
		if(borderColorSet)
		{
			// The border width is assigned directly, while the color goes through AnimationSet.
			this.borderWidth = borderWidth;
			AnimationSet.setBorderColor(this, borderColor);
		}
		
		if(cornerRadiusSet)
			setCornerRadius(cornerRadius);
		
		if(backgroundColorSet)
			AnimationSet.setBackgroundColor(this, backgroundColor);
		
		if(boundsSet)
			AnimationSet.setBounds(this, boundsLeft, boundsTop, boundsRight, boundsBottom);
		
		if(positionSet)
			AnimationSet.setPosition(this, positionX, positionY);
		
		if(rotationSet)
			AnimationSet.setRotation(this, angle);
		if(sxSet)
			AnimationSet.setScale(this, sx, sy);
		if(alphaSet)
			AnimationSet.setAlpha(this, alpha);
		
		// The cast assumes that any animation on this view is an AnimationSet.
		Animation animation = getAnimation();
		if(animation != null)
		{
			if(!animation.hasStarted())
				startAnimation(animation);
			else if((((AnimationSet) animation).flags & 0xff) == 0)
				clearAnimation();
		}
	}
	
	/**
	 * A text field has no child views, so there is nothing to sync.
	 */
	@Override
	public final void doSyncChildren(IView[] views)
	{
	}
	
	/**
	 * Reinstates the animation that was saved and cancelled when the view left the window.
	 */
	@Override
	public final void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if(savedAnimation != null)
			setAnimation(savedAnimation);
	}
	
	/**
	 * Saves and cancels the running animation and drops focus before TextView finishes the detach.
	 */
	@Override
	public final void onDetachedFromWindow()
	{
		savedAnimation = getAnimation();
		if(savedAnimation != null)
			savedAnimation.cancel();
		dismissFocus();
		super.onDetachedFromWindow();
	}
	
	/**
	 * Losing focus always hides the keyboard. The cursor and the native focus callback follow
	 * focus only while a native handle is attached.
	 */
	@Override
	public final void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if(!focused)
			hideSoftInput();
		if(nativeView != 0)
		{
			setCursorVisible(focused);
			NativeOnFocusChanged(nativeView, focused);
		}
	}
	
	/**
	 * Does nothing unless focus was granted. InputMethodManager.viewClicked is looked up by
	 * reflection, and any failure there is ignored before the keyboard is requested.
	 */
	public final void showSoftInput(boolean focused)
	{
		if(focused)
		{
			InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null)
			{
				try
				{
					// notify the input method that the view was clicked
					Method method = InputMethodManager.class.getMethod("viewClicked", View.class);
					method.invoke(imm, this);
				}
				catch(Throwable ignored)
				{
				}
				imm.showSoftInput(this, 0);
			}
		}
	}
	
	/**
	 * Hides the keyboard only when the IME is serving this view.
	 */
	public final void hideSoftInput()
	{
		InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null && imm.isActive(this))
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}
	
	/**
	 * Applies pending text, then reports scroll, selection, content size and caret geometry to
	 * native code; nothing is sent while the view has no Layout.
	 */
	@Override
	public final void run()
	{
		Editable editable = getEditableText();
		applyPendingText(editable);
		
		int scrollx = getScrollX();
		int scrolly = getScrollY();
		
		int selectionStart = getSelectionStart();
		int selectionEnd = getSelectionEnd();
		// The selection can be reversed when its anchor lies after the cursor; swapping makes the
		// start at most the end.
		if(selectionStart > selectionEnd)
		{
			int temp = selectionStart;
			selectionStart = selectionEnd;
			selectionEnd = temp;
		}
		
		Layout layout = getLayout();
		if(layout != null)
		{
			int firstSelectedLine = layout.getLineForOffset(selectionStart);
			int caretHeight = layout.getLineTop(firstSelectedLine + 1) - layout.getLineTop(firstSelectedLine);
			
			int lastSelectedLine = layout.getLineForOffset(selectionEnd);
			int selectionHeight = layout.getLineTop(lastSelectedLine + 1) - layout.getLineTop(lastSelectedLine);
			
			int contentWidth = layout.getWidth();
			int contentHeight = layout.getHeight();
			
			float caretLeft, caretTop, caretRight, caretBottom;
			// A collapsed selection reports the bounds of the whole line, which span the layout
			// width, instead of the caret's x position.
			if(selectionStart == selectionEnd)
			{
				// a single caret position uses the bounds of its line
				
				layout.getLineBounds(firstSelectedLine, tmpLineBounds);
				
				caretLeft = tmpLineBounds.left;
				caretTop = tmpLineBounds.top;
				caretRight = tmpLineBounds.right;
				caretBottom = tmpLineBounds.bottom;
			}
			else
			{
				Path path = tmpPath;
				path.reset();
				
				// compute the bounds of the selection path
				
				layout.getSelectionPath(selectionStart, selectionEnd, path);
				// Passing true makes computeBounds measure the exact path rather than its control
				// points.
				path.computeBounds(tmpSelectionBounds, true);
				
				caretLeft = tmpSelectionBounds.left;
				caretTop = tmpSelectionBounds.top;
				caretRight = tmpSelectionBounds.right;
				caretBottom = tmpSelectionBounds.bottom;
			}
			
			NativePostChanges(nativeView, scrollx, scrolly, selectionStart, selectionEnd, contentWidth, contentHeight, caretLeft, caretTop, caretRight, caretBottom, caretHeight, selectionHeight);
		}
	}
	
	/**
	 * Selection and text changes schedule a single merged geometry report, unless a layout is
	 * still pending.
	 */
	@Override
	public final void onSelectionChanged(int selectionStart, int selectionEnd)
	{
		super.onSelectionChanged(selectionStart, selectionEnd);
		if(!isLayoutRequested())
		{
			mainHandler.removeCallbacks(this);
			mainHandler.post(this);
		}
	}
	
	@Override
	public final void onTextChanged(CharSequence charSequence, int start, int lengthBefore, int lengthAfter)
	{
		if(!isLayoutRequested())
		{
			mainHandler.removeCallbacks(this);
			mainHandler.post(this);
		}
	}
	
	/**
	 * The fifth and sixth arguments are the start and end of the replaced range in the
	 * destination. Returning null keeps the input unchanged, while "" rejects all of it.
	 */
	@Override
	public final CharSequence filter(CharSequence sequence, int sequenceStart, int sequenceEnd, Spanned destBuffer, int destOffset, int destLength)
	{
		return NativeOnFilter(nativeView, TextUtils.substring(sequence, sequenceStart, sequenceEnd), destOffset, destLength) ? null : "";
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{
		int pointerCount = event.getPointerCount();
		
		int action = event.getActionMasked();
		int index = event.getActionIndex();
		
		long eventTime = event.getEventTime();
		
		// dx and dy are the view's screen offset minus the status bar, so every stored position is
		// in screen space below the status bar. Example: a touch at local y 30 with raw y 530 and
		// a 24-pixel status bar gives dy 476 and a stored y of 506.
		float dx = event.getRawX() - event.getX();
		float dy = event.getRawY() - event.getY() - Utils.getStatusBarHeight();
		
		switch(action)
		{
			// A new gesture resets the fling tracker and the slop accumulators, stops a running
			// fling and records the view's screen position.
			case MotionEvent.ACTION_DOWN:
				touchDownX = event.getX();
				touchDownY = event.getY();
				
				touchDownX += dx;
				touchDownY += dy;
				
				activePointerId = event.getPointerId(0);
				touchDownTime = eventTime;
				
				scrollAccumY = scrollAccumX = 0;
				flingTracker.lastTime = flingTracker.startTimeY = flingTracker.startTimeX = eventTime;
				flingTracker.distanceX = flingTracker.distanceY = 0.0f;
				flingTracker.tracking = true;
				
				if(!scroller.isFinished())
					scroller.abortAnimation();
				
				windowMoved = movedBeyondSlop = scrolling = false;
				touchActive = true;
				
				getLocationOnScreen(viewLocation);
				break;
			
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			
			// When the tracked finger lifts, tracking moves to the other pointer of the first two.
			// The reference point and velocity timing restart, so the jump between fingers does
			// not count as motion.
			case MotionEvent.ACTION_POINTER_UP:
				int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				int pointerId = event.getPointerId(pointerIndex);
				
				if(pointerId == activePointerId)
				{
					int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					touchDownX = event.getX(newPointerIndex) + dx;
					touchDownY = event.getY(newPointerIndex) + dy;
					
					activePointerId = event.getPointerId(newPointerIndex);
					
					long pointerUpTime = event.getEventTime();
					flingTracker.lastTime = flingTracker.startTimeY = flingTracker.startTimeX = pointerUpTime;
					flingTracker.distanceX = flingTracker.distanceY = 0.0f;
					flingTracker.tracking = true;
				}
				break;
			
			case MotionEvent.ACTION_MOVE:
			{
				if(activePointerId != MotionEvent.INVALID_POINTER_ID)
				{
					int actionIndex = event.findPointerIndex(activePointerId);
					
					float eventX = event.getX(actionIndex);
					float eventY = event.getY(actionIndex);
					
					eventX += dx;
					eventY += dy;
					
					float deltaX = eventX - touchDownX;
					float deltaY = eventY - touchDownY;
					
					Layout layout = getLayout();
					if(layout != null)
					{
						// A multi-line field is as wide as its layout, a single-line one as wide as its
						// only line.
						int contentWidth = multiLine ? layout.getWidth() : (int) layout.getLineWidth(0);
						// The maximum scroll is the content size minus the view's inner size. A
						// negative result means the content fits, and handleScrollTouch then
						// claims nothing.
						handleScrollTouch(deltaX, deltaY, contentWidth - (getWidth() - getPaddingRight() - getPaddingLeft()), layout.getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop()), eventTime);
					}
					
					flingTracker.addMovement(eventX - touchDownX, eventY - touchDownY, eventTime);
					touchDownX = eventX;
					touchDownY = eventY;
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				if(activePointerId != MotionEvent.INVALID_POINTER_ID)
				{
					int actionIndex = event.findPointerIndex(activePointerId);
					
					float eventX = event.getX(actionIndex);
					float eventY = event.getY(actionIndex);
					
					eventX += dx;
					eventY += dy;
					
					flingTracker.addMovement(eventX - touchDownX, eventY - touchDownY, eventTime);
					
					// fling velocities, limited to the maximum fling velocity
					
					long durationX = flingTracker.lastTime - flingTracker.startTimeX;
					int maxVelocityX = flingTracker.maxVelocity;
					// Velocity is distance × 2000 / duration in milliseconds, clamped to
					// ±maxVelocity. At or below minVelocity it becomes 0. The sign is inverted
					// because the scroll offset moves opposite to the finger.
					float vX = durationX > 0L ? flingTracker.distanceX * 2000.0f / durationX : maxVelocityX;
					if(Math.abs(vX) > maxVelocityX)
						vX = vX > 0.0f ? maxVelocityX : -maxVelocityX;
					int startVelocityX = -(int) (Math.abs(vX) <= flingTracker.minVelocity ? 0.0f : vX);
					
					long durationY = flingTracker.lastTime - flingTracker.startTimeY;
					int maxVelocityY = flingTracker.maxVelocity;
					float vY = durationY > 0L ? flingTracker.distanceY * 2000.0f / durationY : maxVelocityY;
					if(Math.abs(vY) > maxVelocityY)
						vY = vY > 0.0f ? maxVelocityY : -maxVelocityY;
					int startVelocityY = -(int) (Math.abs(vY) <= flingTracker.minVelocity ? 0.0f : vY);
					
					if(startVelocityX != 0 || startVelocityY != 0)
					{
						Layout layout = getLayout();
						if(layout != null)
						{
							int contentWidth = (multiLine ? layout.getWidth() : (int) layout.getLineWidth(0)) - (getWidth() - getPaddingRight() - getPaddingLeft());
							int contentHeight = layout.getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop());
							// The velocities are passed as deltas only to check that the fling
							// direction has content left. The fling is then bounded to 0 through
							// max(0, content).
							if(handleScrollTouch(startVelocityX, startVelocityY, contentWidth, contentHeight, eventTime))
							{
								scroller.fling(getScrollX(), getScrollY(), startVelocityX, startVelocityY, // startX, startY, velocityX, velocityY
									0, Math.max(0, contentWidth), 0, Math.max(0, contentHeight) // minX, maxX, minY, maxY
								);
								invalidate();
							}
						}
					}
					
					touchDownX = eventX;
					touchDownY = eventY;
				}
				
				activePointerId = MotionEvent.INVALID_POINTER_ID;
				flingTracker.tracking = false;
				
				scrolling = false;
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			{
				activePointerId = MotionEvent.INVALID_POINTER_ID;
				flingTracker.tracking = false;
				
				scrolling = false;
				break;
			}
		}
		
		// Events go to native code unless a scroll of this field is in progress. The first event
		// after a scroll starts is sent as ACTION_CANCEL, and touchActive is cleared so the native
		// side sees nothing more until the next ACTION_DOWN.
		if(nativeView != 0 && touchActive && (!scrolling || !scrollEnabled || movedBeyondSlop))
		{
			for(int i = 0; i < pointerCount; i++)
			{
				pointerIds[i] = event.getPointerId(i);
				
				float x = event.getX(i);
				pointerX[i] = x + dx;
				
				float y = event.getY(i);
				pointerY[i] = y + dy;
			}
			
			if(movedBeyondSlop)
			{
				movedBeyondSlop = touchActive = false;
				action = MotionEvent.ACTION_CANCEL;
			}
			UIView.NativeOnTouchEvent(nativeView, action, event.getEventTime(), pointerIds[index], pointerCount, pointerIds, pointerX, pointerY, false);
		}
		
		// The first time the view's screen position differs from the one recorded on ACTION_DOWN,
		// TextView gets a synthetic cancel; after that it receives nothing until the next
		// ACTION_DOWN. Exceptions thrown by TextView's handling are swallowed, and the method
		// returns false.
		if(!windowMoved)
		{
			int[] screenOffset = new int[2];
			getLocationOnScreen(screenOffset);
			try
			{
				// cancel the touch when the view moved on the screen during the gesture
				if(touchActive && (viewLocation[0] != screenOffset[0] || viewLocation[1] != screenOffset[1]))
				{
					activePointerId = MotionEvent.INVALID_POINTER_ID;
					flingTracker.tracking = false;
					scrolling = false;
					windowMoved = true;
					
					MotionEvent canceled = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
					super.onTouchEvent(canceled);
					canceled.recycle();
					
					return false;
				}
				return super.onTouchEvent(event);
			}
			catch(Throwable ex)
			{
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Returns true when the field can scroll in the finger's direction and scrolling is enabled,
	 * even before the slop is crossed. Example: maxYScroll 300, scrollY 300, deltaY −10 leaves 0
	 * remaining, so nothing is claimed and scrolling is reset. A claim stops the parent from
	 * intercepting; scrolling starts once the summed deltas exceed touchSlop or the tap timeout
	 * has passed.
	 */
	public final boolean handleScrollTouch(float deltaX, float deltaY, int maxXScroll, int maxYScroll, long eventTime)
	{
		int scrollX;
		int scrollY;
		
		boolean willScroll = false;
		
		// A multi-line field scrolls vertically and a single-line one
		// horizontally. Scrolling is
		// claimed only if content remains in the finger's direction; a positive delta needs a
		// current offset above 0.
		if(multiLine && maxYScroll > 0 && deltaY != 0)
		{
			scrollY = getScrollY();
			int remainingYScroll = deltaY > 0 ? scrollY : maxYScroll - scrollY;
			willScroll = remainingYScroll > 0;
		}
		else if(!multiLine && maxXScroll > 0 && deltaX != 0)
		{
			scrollX = getScrollX();
			int remainingXScroll = deltaX > 0 ? scrollX : maxXScroll - scrollX;
			willScroll = remainingXScroll > 0;
		}
		
		if(willScroll && scrollEnabled)
		{
			ViewParent parent = getParent();
			if(parent != null)
				parent.requestDisallowInterceptTouchEvent(true);
			
			if(!scrolling)
			{
				boolean deltaIsBeyondTouchSlopX, deltaIsBeyondTouchSlopY;
				scrollAccumX += deltaX;
				float accumulatedDeltaX = scrollAccumX;
				scrollAccumY += deltaY;
				float accumulatedDeltaY = scrollAccumY;
				deltaIsBeyondTouchSlopX = Math.abs(accumulatedDeltaX) > touchSlop;
				deltaIsBeyondTouchSlopY = Math.abs(accumulatedDeltaY) > touchSlop;
				// prevent click action when drag scrolling if the user moved the finger beyond touch slop,
				// or the touch time interval is over the view configuration tap timeout
				if(deltaIsBeyondTouchSlopX || deltaIsBeyondTouchSlopY
					|| (eventTime - touchDownTime) > ViewConfiguration.getTapTimeout())
				{
					movedBeyondSlop = true;
					scrolling = true;
				}
			}
			return true;
		}
		scrolling = false;
		return false;
	}
	
	/**
	 * Advances a running fling. super.scrollTo is used because the same restriction is already
	 * checked above, and postInvalidate keeps the next frame coming.
	 */
	@Override
	public final void computeScroll()
	{
		if(scrollEnabled || !multiLine)
		{
			super.computeScroll();
			if(scroller.computeScrollOffset())
			{
				super.scrollTo(scroller.getCurrX(), scroller.getCurrY());
				postInvalidate();
			}
		}
	}
	
	/**
	 * Refuses focus unless the view already has it and stores the direction and rectangle instead.
	 * Focus is actually taken by getFocus, which doEditSync calls when native code asks for it.
	 */
	@Override
	public final boolean requestFocus(int direction, Rect rect)
	{
		if(isFocused())
		{
			boolean requested = super.requestFocus(direction, rect);
			showSoftInput(requested);
			return requested;
		}
		focusDirection = direction;
		focusRect = rect;
		return false;
	}
	
	/**
	 * Uses the stored request, then resets it to FOCUS_DOWN with no rectangle, and shows the
	 * keyboard only if focus was granted.
	 */
	public boolean getFocus()
	{
		boolean requested = super.requestFocus(focusDirection, focusRect);
		focusDirection = View.FOCUS_DOWN;
		focusRect = null;
		showSoftInput(requested);
		return requested;
	}
	
	/**
	 * Cancels any pending geometry report and drops focus before leaving the parent; the cast
	 * assumes the parent is a ViewGroup.
	 */
	@Override
	public final void removeFromParent()
	{
		mainHandler.removeCallbacks(this);
		dismissFocus();
		ViewParent parent = getParent();
		if(parent != null)
			((ViewGroup) parent).removeView(this);
	}
	
	/**
	 * Each action mode callback is wrapped in a MenuCallback bound to this view.
	 */
	@Override
	public final ActionMode startActionMode(ActionMode.Callback callback)
	{
		return super.startActionMode(new MenuCallback(this, callback));
	}
	
	@Override
	public final ActionMode startActionMode(ActionMode.Callback callback, int type)
	{
		return super.startActionMode(new MenuCallback(this, callback), type);
	}
	
	/**
	 * Touches are ignored unless the field is interactive and visible.
	 */
	@Override
	public final boolean dispatchTouchEvent(MotionEvent ev)
	{
		return enabledFlag && getVisibility() == View.VISIBLE && super.dispatchTouchEvent(ev);
	}
	
	@Override
	public long getNativeView()
	{
		return nativeView;
	}
	
	/**
	 * Hidden fields become INVISIBLE rather than GONE, so they keep their layout space.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
}
