/*
 * Checks the engine's text field UIEdit. Each test makes the field as the engine does, sends input
 * through an InputConnection, key events or editor actions, and idles the main looper so the
 * posted engine calls get recorded. Engine.data entries keyed by call name and handle supply the
 * engine's answers, such as refusing a filter or listing context menu items. The handle given to
 * field is the first argument of every recorded call.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Selection;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import engine.Engine;
import engine.EngineViews;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's text field. */
@RunWith(RobolectricTestRunner.class)
public class UIEditTest {

	/** A field made and placed as the engine does: create (private, reached through JNI), sync, hint, max length 5. */
	private static UIEdit field(long handle) throws Exception {
		// Reflection is needed because create is private. The new field becomes the only child of
		// the app's root view before its look and edit settings are applied.
		App app = EngineViews.start().get();
		Method create = UIEdit.class.getDeclaredMethod("create", long.class);
		create.setAccessible(true);
		UIEdit edit = (UIEdit) create.invoke(null, handle);
		((UIView) app.appView).doSyncChildren(new IView[] { edit });
		EngineViews.sync(edit, true, Color.WHITE, 10, 10, 200, 40, Color.BLACK, 1, null, null, 0);
		// The arguments are positional. Among them are the max length 5 and the hint "Name" that
		// the tests rely on.
		edit.doEditSync(true, Color.BLACK, null, Typeface.DEFAULT, 20f, false, 0, false, 0, 0, true, 5, false, false, false, false,
				false, false, "Name", false, false, false, false, -1, -1, -1, -1, -1, -1);
		// Idling runs the work that setup posted. Clearing afterwards leaves each test with only
		// the calls its own input causes.
		idle();
		Engine.calls.clear();
		return edit;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(UIEdit edit, String text) {
		// A new connection is made for each call. commitText with 1 leaves the cursor after the
		// inserted text.
		InputConnection connection = edit.onCreateInputConnection(new EditorInfo());
		connection.commitText(text, 1);
		idle();
	}

	/** The selection start and end of the first NativePostChanges recorded (handle, scroll x, y, start, end, ...). */
	private static String selectionPosted() {
		// The call's text is split on ", ", so index 0 is "NativePostChanges[handle" and indexes 3
		// and 4 are the selection start and end.
		String[] args = Engine.calls("NativePostChanges").get(0).split(", ");
		return args[3] + ", " + args[4];
	}

	@Test
	public void engineFieldFiltersPostsChangesKeysAndFocus() throws Exception {
		UIEdit edit = field(51);
		assertEquals("Name", edit.getHint().toString());

		// Seven characters are cut to the max length of five. The filter is reported with "abcde",
		// and both the text change and the posted selection end at 5.
		type(edit, "abcdefg");
		assertEquals("abcde", edit.getText().toString());
		assertEquals("NativeOnFilter[51, abcde, 0, 0]", Engine.calls("NativeOnFilter").get(0));
		assertEquals("NativeOnTextChanged[51, abcde, 5, 5]", Engine.calls("NativeOnTextChanged").get(0));
		assertEquals("5, 5", selectionPosted());

		// Enter is reported with key code 66.
		edit.onKeyPreIme(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
		assertEquals("NativeOnKeyPressed[51, 66, 0, 0]", Engine.calls("NativeOnKeyPressed").get(0));

		assertTrue(edit.getFocus());
		// The field starts focused. dismissFocus reports focus true and then false.
		assertTrue(edit.dismissFocus());
		assertEquals("[NativeOnFocusChanged[51, true], NativeOnFocusChanged[51, false]]", Engine.calls("NativeOnFocusChanged").toString());

		Engine.calls.clear();
		// Setting text with a selection must post that selection, here 1 to 3.
		edit.setText("hello", 1, 3);
		idle();
		assertEquals("hello", edit.getText().toString());
		assertEquals(1, edit.getSelectionStart());
		assertEquals(3, edit.getSelectionEnd());
		assertEquals("1, 3", selectionPosted());
	}

	@Test
	public void refusedEditsAndTheMaxLengthLeaveTheText() throws Exception {
		UIEdit edit = field(52);
		type(edit, "abc");
		// False under "NativeOnFilter:52" makes the engine refuse the edit, so "x" is dropped.
		Engine.data.put("NativeOnFilter:52", Boolean.FALSE);
		type(edit, "x");
		assertEquals("abc", edit.getText().toString());
		Engine.data.remove("NativeOnFilter:52");
		// After the refusal is removed, "de" fills the field to five characters and "f" is cut by
		// the max length.
		type(edit, "de");
		type(edit, "f");
		assertEquals("abcde", edit.getText().toString());
		// a pasted text ending in a newline loses it in the field that the engine's flag left single-line
		edit.setText("", 0, 0);
		idle();
		type(edit, "ab\n");
		assertEquals("ab", edit.getText().toString());
	}

	@Test
	public void keysAndImeActionsReachTheEngineAsKeyCodeThenAction() throws Exception {
		UIEdit edit = field(53);
		// A Tab key-up gives 61, and IME_ACTION_DONE is reported as key code 66. Both share the
		// same third argument, 1, and are recorded in that order.
		edit.onKeyPreIme(KeyEvent.KEYCODE_TAB, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB));
		edit.onEditorAction(edit, EditorInfo.IME_ACTION_DONE, null);
		idle();
		assertEquals("[NativeOnKeyPressed[53, 61, 1, 0], NativeOnKeyPressed[53, 66, 1, 0]]", Engine.calls("NativeOnKeyPressed").toString());

		// in multi-line mode Enter stays in the field
		Engine.calls.clear();
		// This sync turns on multi-line mode. An Enter key-down then stays in the field and sends
		// no NativeOnKeyPressed.
		edit.doEditSync(false, 0, null, null, 0f, false, 0, false, 0, 0, false, 0, false, false, true, true, false, false, null, false,
				false, false, false, -1, -1, -1, -1, -1, -1);
		edit.onKeyPreIme(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
		assertTrue(Engine.calls("NativeOnKeyPressed").isEmpty());
	}

	@Test
	public void aBackwardSelectionIsReportedInOrder() throws Exception {
		UIEdit edit = field(54);
		type(edit, "abcde");
		Engine.calls.clear();
		// The selection is set backwards, anchor 4 and cursor 1, but must be posted with the
		// smaller end first, as 1, 4.
		Selection.setSelection(edit.getText(), 4, 1);
		idle();
		assertEquals("1, 4", selectionPosted());
	}

	@Test
	public void theSelectionMenuCarriesTheEngineItemsAndReportsTheirClicks() throws Exception {
		UIEdit edit = field(55);
		// The engine's menu texts and ids are read per handle. Texts and ids pair up by position,
		// so "Paste special" gets id 7.
		Engine.data.put("NativeGetContextMenuItemsText:55", new String[] { "Paste special" });
		Engine.data.put("NativeGetContextMenuItemsID:55", new int[] { 7 });
		ActionMode.Callback selection = new ActionMode.Callback() {
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				menu.add(Menu.NONE, android.R.id.copy, 0, "Copy");
				return true;
			}

			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return true;
			}

			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}

			public void onDestroyActionMode(ActionMode mode) {
			}
		};
		// The system's Copy item and the engine's one item give two items in all.
		ContextActionMode mode = (ContextActionMode) edit.startActionMode(selection, ActionMode.TYPE_FLOATING);
		assertEquals(2, mode.getMenu().size());
		assertEquals("Paste special", mode.getMenu().findItem(7).getTitle().toString());
		// A click on an engine item returns true and is reported with its id.
		assertTrue(mode.callback.onActionItemClicked(mode, mode.getMenu().findItem(7)));
		assertEquals("[NativeActionItemClicked[55, 7]]", Engine.calls("NativeActionItemClicked").toString());
	}
}
