/*
 * Each callback logs one Engine.record entry. NativeCanCopy, like NativeOnFilter, answers true for
 * any stored value except Boolean.FALSE. NativeOnKeyPressed always answers true. The context menu
 * getters log nothing and return null when nothing was stored.
 */
package engine;

import com.app.mobile.UIEdit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextView;

/**
 * Engine stand-in for UIEdit's natives: records the callbacks; NativeOnFilter accepts each edit unless a run put
 * Boolean.FALSE into {@link Engine#data} under "NativeOnFilter:" + handle; NativeCanCopy and the context menu items
 * answer what a run put there under "NativeCanCopy:", "NativeGetContextMenuItemsText:", "NativeGetContextMenuItemsID:".
 */
@Implements(UIEdit.class)
public class ShadowUIEdit extends ShadowTextView {
	@Implementation
	protected static boolean NativeOnFilter(long handle, String text, int destStart, int destEnd) {
		Engine.record("NativeOnFilter", handle, text, destStart, destEnd);
		return !Boolean.FALSE.equals(Engine.data.get("NativeOnFilter:" + handle));
	}

	@Implementation
	protected static boolean NativeOnKeyPressed(long handle, int keyCode, int action, int metaState) {
		Engine.record("NativeOnKeyPressed", handle, keyCode, action, metaState);
		return true;
	}

	@Implementation
	protected static void NativeOnTextChanged(long handle, String text, int selectStart, int selectEnd) {
		Engine.record("NativeOnTextChanged", handle, text, selectStart, selectEnd);
	}

	@Implementation
	protected static void NativeOnFocusChanged(long handle, boolean hasFocus) {
		Engine.record("NativeOnFocusChanged", handle, hasFocus);
	}

	@Implementation
	protected static boolean NativeCanCopy(long handle) {
		Engine.record("NativeCanCopy", handle);
		return !Boolean.FALSE.equals(Engine.data.get("NativeCanCopy:" + handle));
	}

	@Implementation
	protected static void NativePostChanges(long handle, int scrollX, int scrollY, int selectStart, int selectEnd, int width, int height,
			float caretLeft, float caretTop, float caretRight, float caretBottom, int caretHeight, int selectionHeight) {
		Engine.record("NativePostChanges", handle, scrollX, scrollY, selectStart, selectEnd, width, height, caretLeft, caretTop,
				caretRight, caretBottom, caretHeight, selectionHeight);
	}

	@Implementation
	protected static String[] NativeGetContextMenuItemsText(long handle) {
		return (String[]) Engine.data.get("NativeGetContextMenuItemsText:" + handle);
	}

	@Implementation
	protected static int[] NativeGetContextMenuItemsID(long handle) {
		return (int[]) Engine.data.get("NativeGetContextMenuItemsID:" + handle);
	}

	@Implementation
	protected static void NativeActionItemClicked(long handle, int actionId) {
		Engine.record("NativeActionItemClicked", handle, actionId);
	}
}
